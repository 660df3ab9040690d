/*
 * Checks how keys are routed: the focus owner hears a key first, the system acts on what the owner
 * passes on, and state filters drop keys during a call or while asleep. Focuser writes each focus
 * change and key it hears as text, and answers every key with a fixed result. One instance
 * therefore takes keys and the other passes them. Key focus acts as a stack: a new request takes
 * focus from the holder, and abandoning it hands keys back to the one before.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.eltenix.key.KeyDef.KeyType;
import com.eltenix.key.keyFocuser;
import com.eltenix.state.JacStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    /**
     * Action value sent with every key here; it shows up as the trailing 3 in the heard strings.
     */
    static final int UP = 3;

    /**
     * handles is what every OnKeyEvent returns, true meaning the key is taken and goes no further;
     * heard is copy-on-write because keys may arrive off the test thread.
     */
    static class Focuser extends keyFocuser {
        final List<String> heard = new CopyOnWriteArrayList<>();
        final boolean handles;

        Focuser(boolean handles) {
            this.handles = handles;
        }

        @Override
        public boolean OnKeyEvent(int key, int action) {
            heard.add("key " + key + " " + action);
            return handles;
        }

        @Override
        public void OnKeyFocusChange(int focus) {
            heard.add("focus " + focus);
        }
    }

    @Test
    public void focusOwnerFirstThenSystemThenFilters() throws Exception {
        McuRig rig = new McuRig().start();
        EltenixManager manager = rig.manager();
        Focuser first = new Focuser(false), second = new Focuser(true);

        manager.requestKeyFocus(first);
        assertEquals(List.of("focus 1"), first.heard);
        manager.requestKeyFocus(second);
        assertEquals("focus 0", first.heard.get(1));
        assertEquals(List.of("focus 1"), second.heard);

        // an MCU key frame goes to the owner, which takes it
        rig.send(0x20, KeyType.KEY_NEXT.nativeInt, UP);
        // The heard text holds the key's native number and action, so "key 10 3" is the KEY_NEXT
        // frame arriving at the owner.
        rig.until(() -> second.heard.contains("key 10 3"), "the key at its owner");
        assertFalse(first.heard.contains("key 10 3"));

        manager.abandonKeyFocus(second);
        assertEquals("focus 0", second.heard.get(2));
        // the owner passes KEY_FM on: the system opens the fm page
        manager.sendKeyEvent(KeyType.KEY_FM.nativeInt, UP);
        Intent fm = rig.nextActivity();
        assertEquals("fm", fm.getStringExtra("page"));
        assertEquals("fm", fm.getStringExtra("device"));
        // first heard KEY_FM, so focus went back to it when second left; it returned false, so the
        // system went on to start the fm page.
        assertTrue(first.heard.contains("key 30 3"));
        assertFalse(second.heard.contains("key 30 3"));
        manager.abandonKeyFocus(first);

        // global keys: 279 is volume up, 300 wakes, home passes unless on a call or in reverse
        manager.requestKeyFocus(second);
        assertTrue(manager.handleGlobalKey(279, KeyEvent.ACTION_UP));
        rig.until(() -> second.heard.contains("key 7 3"), "volume up from the global key");
        assertFalse(manager.handleGlobalKey(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP));
        manager.abandonKeyFocus(second);

        // on a call, only the call keys pass
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(JacStateManager.StateReceiver.PERMISSION_STATE);
        rig.broadcast(new Intent("com.eltenix.call.state.change").putExtra("call_type", 3));
        // On a call home is taken rather than passed, which tells the test the call state has
        // arrived.
        rig.until(() -> manager.handleGlobalKey(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP), "the call");
        assertFalse(manager.sendKeyEvent(KeyType.KEY_FM.nativeInt, UP));
        assertTrue(manager.sendKeyEvent(KeyType.KEY_VOL_DEC.nativeInt, UP));
        rig.broadcast(new Intent("com.eltenix.call.state.change").putExtra("call_type", 4));

        // asleep, only power, play and pause pass
        manager.sendKeyEvent(KeyType.KEY_POWER.nativeInt, UP);
        // The power key makes the service send 0x0D 0x00 to the MCU; the sleep state then takes a
        // moment, hence the wait before FM is refused.
        rig.expect(0x0D, 0x00);
        rig.until(() -> !manager.sendKeyEvent(KeyType.KEY_FM.nativeInt, UP), "sleep");
        assertTrue(manager.sendKeyEvent(KeyType.KEY_PLAY.nativeInt, UP));
    }
}
