/*
 * Checks that a media button broadcast carrying a key event is logged with the key's name, here
 * KEYCODE_MEDIA_NEXT after a "JacMediaSession: " prefix.
 */
package com.eltenix;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {

    @Test
    public void mediaButtonIsLoggedWithItsKeyName() throws Exception {
        McuRig rig = new McuRig().start();
        rig.broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // The match is on the whole message, so prefix and name must be exact.
        rig.until(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("JacMediaSession: KEYCODE_MEDIA_NEXT")),
                "the media button in the log");
    }
}
