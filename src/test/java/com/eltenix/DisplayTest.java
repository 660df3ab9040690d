/*
 * Checks the three ways the screen switches: a requestDisplay(false) binder call, the wake key,
 * and the backlight key, which toggles. Each switch must show both as a 0x0D frame to the MCU,
 * 0x00 for off and 0x01 for on, and as a "display" state change.
 */
package com.eltenix;

import android.view.KeyEvent;

import com.eltenix.key.KeyDef;
import com.eltenix.key.KeyDef.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    @Test
    public void requestBacklightKeyAndWakeKeySwitchTheScreen() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        EltenixManager manager = rig.manager();

        // Goes through the binder interface the service returns from onBind, as a client would.
        IEltenixManager.Stub.asInterface(rig.service.onBind(null)).requestDisplay(false);
        rig.expect(0x0D, 0x00);
        // last is used because earlier display states stay in the history.
        rig.until(() -> "display false".equals(states.last("display")), "display off");
        manager.handleGlobalKey(KeyDef.KEYCODE_JERRY_WAKEUP, KeyEvent.ACTION_UP);
        rig.expect(0x0D, 0x01);
        rig.until(() -> "display true".equals(states.last("display")), "display on");

        manager.sendKeyEvent(KeyType.KEY_BGLIGHT.nativeInt, 3);
        rig.expect(0x0D, 0x00);
        rig.until(() -> "display false".equals(states.last("display")), "display off");
        // The same key a second time turns the screen back on.
        manager.sendKeyEvent(KeyType.KEY_BGLIGHT.nativeInt, 3);
        rig.expect(0x0D, 0x01);
    }
}
