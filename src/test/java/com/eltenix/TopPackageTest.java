/*
 * Sends activity state broadcasts through McuRig to EltenixService and checks two cases. With a
 * navigation app in front, it must report "gps true" and store the app in
 * persist.eltenix.gps_visible; with another app in front, it must report "gps false" and store the
 * text "null".
 */
package com.eltenix;

import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopPackageTest {

    /**
     * Builds a foreground state broadcast for pkg, with the class pkg.Main and pid 42.
     */
    static Intent front(String pkg) {
        return new Intent("android.activity.action.STATE_CHANGED").putExtra("package", pkg)
                .putExtra("class", pkg + ".Main").putExtra("state", "foreground").putExtra("pid", 42);
    }

    @Test
    public void navigationInFrontIsStoredAndReported() throws Exception {
        McuRig rig = new McuRig().start();
        McuRig.States states = rig.listen();

        rig.broadcast(front("com.autonavi.amapauto"));
        rig.until(() -> states.has("gps true"), "navigation in front");
        // The stored name is MainMapActivity, not the com.autonavi.amapauto.Main class that the
        // broadcast carries.
        rig.until(() -> "com.autonavi.amapauto/com.autonavi.amapauto.MainMapActivity".equals(
                SystemProperties.get("persist.eltenix.gps_visible")), "the stored navigation");

        rig.broadcast(front("com.eltenix.music"));
        rig.until(() -> "gps false".equals(states.last("gps")), "navigation behind");
        rig.until(() -> "null".equals(SystemProperties.get("persist.eltenix.gps_visible")), "no stored navigation");
    }
}
