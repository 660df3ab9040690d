/*
 * Checks reverse detection from GPIO_BACKCAR. Without persist.eltenix.mcu_bc, the MCU's reverse
 * frame is ignored. A 50 ms low pulse is dropped as jitter, a held low level turns reverse on, and
 * going high turns it off.
 */
package com.eltenix;

import static org.junit.Assert.assertFalse;

import com.eltenix.ndk.JacNdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReverseGpioTest {

    @Test
    public void gpioHeldLowTurnsReverseOnAfterTheDebounce() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        JacNdk gpio = new JacNdk();

        // the MCU's reverse frame counts only with persist.eltenix.mcu_bc
        rig.send(0x05, 0x01);
        // A fixed wait, so that a late reaction would still show up.
        rig.idle(500);
        assertFalse(states.has("backcar true"));

        // a short low blip is jitter
        gpio.nativeWriteGPIO(EltenixManagerService.GPIO_BACKCAR, 0);
        McuRig.sleep(50);
        // Back high after 50 ms, shorter than the debounce.
        gpio.nativeWriteGPIO(EltenixManagerService.GPIO_BACKCAR, 1);
        rig.idle(1000);
        assertFalse(states.has("backcar true"));

        gpio.nativeWriteGPIO(EltenixManagerService.GPIO_BACKCAR, 0);
        rig.until(() -> states.has("backcar true"), "reverse from GPIO 51");
        gpio.nativeWriteGPIO(EltenixManagerService.GPIO_BACKCAR, 1);
        // last is needed because "backcar true" stays in the history.
        rig.until(() -> "backcar false".equals(states.last("backcar")), "reverse off from GPIO 51");
    }
}
