/*
 * Sends media broadcasts for /storage/udisk1 through McuRig to EltenixService and checks what it
 * reports: a mount gives "storage 8" and opens no activity, an eject leaves "storage 0" as the
 * last storage state, and a later mount opens the music page.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void mountAndEjectSetTheBitsAndALateMountStartsMusic() throws Exception {
        SystemProperties.set("persist.eltenix.mountsteady", "1000");
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();
        Uri udisk = Uri.parse("file:///storage/udisk1");

        rig.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, udisk));
        rig.until(() -> states.has("storage 8"), "udisk1 mounted");
        assertNull(rig.nextActivity());
        rig.broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, udisk));
        rig.until(() -> "storage 0".equals(states.last("storage")), "udisk1 ejected");

        // Idles for 1000 ms, the same value set in persist.eltenix.mountsteady, before the next
        // mount is sent.
        rig.idle(1000);
        rig.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/udisk1/music")));
        Intent music = rig.nextActivity();
        assertEquals("music", music.getStringExtra("page"));
        // The device extra must be the mount root, not the /music path that the broadcast URI
        // carries.
        assertEquals("/storage/udisk1", music.getStringExtra("device"));
    }
}
