/*
 * Checks three things about state listeners: a listener gets every state once on registering; a
 * client that unregisters itself during delivery does not stop delivery to the others; and after
 * unregistering, no more states arrive.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;

import android.os.RemoteException;

import com.eltenix.state.IJacState;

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
        // Waits before reading, so the snapshot sent on registering has arrived.
        rig.idle(50);
        // all states at once on registering
        assertEquals(List.of("brake false", "backcar false", "mute false", "display true", "bt eBT_Close",
                "phone eCall_Idle ", "lamp false", "gis false", "gps false", "storage 0"), states.heard);

        // a client that leaves while it is told does not cut the others off
        IEltenixManager manager = IEltenixManager.Stub.asInterface(rig.service.onBind(null));
        manager.registerJacStateListener(new IJacState.Stub() {
            @Override public void OnBrake(int state) throws RemoteException {
                // Unregisters from inside OnBrake, while the service is still delivering that
                // brake change to its listeners.
                if (state != 0) manager.unregisterJacStateListener(this);
            }
            @Override public void OnBackCar(int state) {}
            @Override public void OnDisplay(int state) {}
            @Override public void OnMute(int state) {}
            @Override public void OnPhone(int state, String number) {}
            @Override public void OnBtConnect(int state) {}
            @Override public void OnLamp(int state) {}
            @Override public void OnPower(int state) {}
            @Override public void OnGis(int state) {}
            @Override public void OnGpsVisable(int state) {}
            @Override public void OnStorage(int state) {}
        });

        rig.send(0x04, 0x01);
        // The listener from rig.listen() still hears the brake change after the other client
        // dropped out.
        rig.until(() -> states.has("brake true"), "brake");
        rig.manager().unregisterJacStateListener(states);
        int heard = states.heard.size();
        rig.send(0x04, 0x00);
        rig.send(0x0B, 0x01);
        // Uses a fixed wait instead of until(), because the check is that nothing arrives.
        rig.idle(500);
        assertEquals(heard, states.heard.size());
    }
}
