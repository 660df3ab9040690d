/*
 * Checks that call, Bluetooth and GIS broadcasts reach a client's JacState. The screen is first
 * turned off, and a call later turns it back on with a 0x0D 0x01 frame to the MCU. Only senders
 * holding the state permission are heard. GIS audio is counted, so it stays on until every on has
 * been matched by an off.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eltenix.key.KeyDef.KeyType;
import com.eltenix.state.JacStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void callBtAndGisBroadcastsSetTheState() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        // The backlight key sends 0x0D 0x00 and the display goes off, so the call below has a
        // closed screen to open.
        rig.manager().sendKeyEvent(KeyType.KEY_BGLIGHT.nativeInt, 3);
        rig.expect(0x0D, 0x00);
        rig.until(() -> "display false".equals(states.last("display")), "display off");

        // a call state from a sender without the permission is not taken
        Intent incoming = new Intent("com.eltenix.call.state.change").putExtra("call_type", 1).putExtra("call_number", "10086");
        rig.broadcast(incoming);
        // Extra clock time, so a late delivery would show before the assert.
        rig.idle(200);
        assertFalse(states.has("phone eCall_Incoming 10086"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(JacStateManager.StateReceiver.PERMISSION_STATE);

        // a call turns a closed screen on
        rig.broadcast(incoming);
        rig.until(() -> states.has("phone eCall_Incoming 10086"), "the call");
        rig.expect(0x0D, 0x01);
        rig.broadcast(new Intent("com.eltenix.call.state.change").putExtra("call_type", 4));
        // The end of a call carries no number, so the text ends in null.
        rig.until(() -> "phone eCall_Terminated null".equals(states.last("phone")), "the call's end");

        rig.broadcast(new Intent("com.eltenix.bt.state.change").putExtra("type_bt_connect_state", 2));
        rig.until(() -> states.has("bt eBT_Connected"), "BT connected");

        // GIS audio counts in and out
        Intent gis = new Intent("android.media.GIS_AUDIO_STATUS_ACTION");
        rig.broadcast(new Intent(gis).putExtra("android.media.EXTRA_GIS_AUDIO_STATUS_TYPE", true));
        // Two ons and one off leave one open, so GIS is still on after 200 ms more.
        rig.broadcast(new Intent(gis).putExtra("android.media.EXTRA_GIS_AUDIO_STATUS_TYPE", true));
        rig.broadcast(new Intent(gis).putExtra("android.media.EXTRA_GIS_AUDIO_STATUS_TYPE", false));
        rig.until(() -> states.has("gis true"), "GIS on");
        rig.idle(200);
        assertEquals("gis true", states.last("gis"));
        rig.broadcast(new Intent(gis).putExtra("android.media.EXTRA_GIS_AUDIO_STATUS_TYPE", false));
        rig.until(() -> "gis false".equals(states.last("gis")), "GIS off");
    }
}
