package com.eltenix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateListenerTest {

    @Test
    public void listenerHearsAllStatesThenChangesUntilUnregistered() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        // Registering delivers every state at once, and 50 ms lets them all arrive.
        rig.idle(50);
        // all states at once on registering
        assertEquals(List.of("brake false", "backcar false", "mute false", "display true", "bt eBT_Close",
                "phone eCall_Idle ", "lamp false", "gis false", "gps false", "storage 0"), states.heard);

        rig.send(0x04, 0x01);
        rig.until(() -> states.has("brake true"), "brake");
        // Once unregistered, the brake and 0x0B changes below must add nothing in 500 ms.
        rig.manager().unregisterJacStateListener(states);
        int heard = states.heard.size();
        rig.send(0x04, 0x00);
        rig.send(0x0B, 0x01);
        rig.idle(500);
        assertEquals(heard, states.heard.size());
    }
}
