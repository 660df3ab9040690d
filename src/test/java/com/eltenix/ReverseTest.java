/*
 * Checks reverse reported by the MCU with persist.eltenix.mcu_bc on. Frame 0x05 0x01 starts
 * BackCarActivity and sets the state. A source request during reverse starts nothing, and 0x05
 * 0x00 ends reverse and then opens the held page.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReverseTest {

    @Test
    public void mcuReverseOpensBackcarAndHoldsSourcesUntilItEnds() throws Exception {
        // Set before start so the service reads it while starting.
        SystemProperties.set("persist.eltenix.mcu_bc", "true");
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();

        rig.send(0x05, 0x01);
        Intent backcar = rig.nextActivity();
        assertEquals("com.eltenix.avin.BackCarActivity", backcar.getComponent().getClassName());
        rig.until(() -> states.has("backcar true"), "reverse");

        rig.manager().requestSource("music");
        // The request is held, not dropped: it returns once reverse ends.
        assertNull(rig.nextActivity());

        rig.send(0x05, 0x00);
        rig.until(() -> "backcar false".equals(states.last("backcar")), "reverse off");
        // The held page name travels as the "page" extra.
        assertEquals("music", rig.nextActivity().getStringExtra("page"));
    }
}
