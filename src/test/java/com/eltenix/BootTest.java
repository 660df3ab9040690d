/*
 * Checks the boot path end to end against the rig. It verifies the frame 0x1F 0x01 to the MCU, a
 * low boot-finish GPIO and the version string. It then checks that the package from the service
 * list file was started, and that the stored source and navigation activities are started again,
 * in that order.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import org.robolectric.RuntimeEnvironment;

import com.eltenix.ndk.JacNdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void startOpensUartStartsServicesAndTellsMcuArmReady() throws Exception {
        File list = new File("eltenix/config/service_list.xml"); // under target/, the tests' working folder
        list.getParentFile().mkdirs();
        // A single entry with isBase 0; the test expects exactly this class as the next started
        // service.
        Files.writeString(list.toPath(), "<list><item package=\"com.eltenix.media\" class=\"com.eltenix.media.MediaService\" isBase=\"0\"/></list>");
        // Both properties are set before start so the service finds them while booting.
        SystemProperties.set("persist.eltenix.source", "com.music/com.music.Main");
        SystemProperties.set("persist.eltenix.gps_visible", "com.nav/com.nav.Map");
        McuRig rig = new McuRig();
        rig.start();

        // Waits for the frame the test name calls telling the MCU that the ARM is ready.
        rig.expect(0x1F, 0x01);
        assertEquals(EltenixManagerService.GPIO_LOW, new JacNdk().nativeReadGPIO(EltenixManagerService.GPIO_BOOT_FINISH));
        assertEquals("build@2018-8-22 09:20:49", rig.manager().getVersion());

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.eltenix.media.MediaService", started.getComponent().getClassName());
        // Deleting also proves the file was there, and keeps it from reaching later tests.
        assertTrue(list.delete());

        // the last source and the stored navigation come back
        assertEquals(new ComponentName("com.music", "com.music.Main"), rig.nextActivity().getComponent());
        // The navigation activity comes after the source one.
        assertEquals(new ComponentName("com.nav", "com.nav.Map"), rig.nextActivity().getComponent());
    }
}
