/*
 * Walks the MCU state exchange. The state frame 0x1F 0x80 brings the 0x0C heartbeat and a 0x0A
 * version request, and the answer lands in persist.eltenix.mcu_version. Brake, lamp and mute
 * frames reach the state listener. Time frames and a 0x2F log frame close the test.
 */
package com.eltenix;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class McuStateTest {

    @Test
    public void stateStartsHeartbeatAndTimeAndStatesFollowTheMcu() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        rig.drain();

        rig.send(0x1F, 0x80);
        rig.expect(0x0C, 0x00);
        rig.expect(0x0A, 0x00);
        // The version arrives as ASCII bytes and is stored as the string "V2.1".
        rig.send(0x0A, 'V', '2', '.', '1');
        rig.until(() -> "V2.1".equals(SystemProperties.get("persist.eltenix.mcu_version")), "the MCU version");
        rig.expect(0x0C, 0x02);

        rig.send(0x04, 0x01);
        rig.send(0x0B, 0x01);
        rig.send(0x07, 0x01);
        rig.until(() -> states.has("brake true") && states.has("lamp true") && states.has("mute true"), "brake, lamp, mute");

        // a time frame sets the clock; from then on each heartbeat comes with the time
        rig.send(0x09, 0x00, 20, 26, 3, 15);
        // The second time frame carries three values, the first carries four after the leading
        // byte.
        rig.send(0x09, 0x01, 10, 20, 30);
        rig.expect(0x0C, 0x02);
        rig.expect(0x09, 0x00);
        rig.expect(0x09, 0x01);

        rig.send(0x2F, 'h', 'e', 'l', 'l', 'o');
        // The 0x2F data bytes must appear as the whole message under the JacMcu tag.
        rig.until(() -> ShadowLog.getLogsForTag("JacMcu").stream().anyMatch(l -> l.msg.equals("hello")), "the MCU log");
    }
}
