/*
 * Checks pages and sources. The service reads a source list from eltenix/config/source_list.xml,
 * relative to the working directory, when it starts. The file is therefore written before start()
 * and removed right after. Pages then open as activities that carry the page name and extras, the
 * mode key steps through the sources, and an audio focus gain of a listed activity is stored in a
 * system property as the last source.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;

import com.eltenix.common.ExtraData;
import com.eltenix.key.KeyDef.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void pagesFromTheListOpenStepAndRememberTheSource() throws Exception {
        File list = new File("eltenix/config/source_list.xml");
        list.getParentFile().mkdirs();
        // The mode key is later expected to open fm, music, then dvr, which follows isSrc 1, 2, 3
        // rather than the order the items are written in.
        Files.writeString(list.toPath(), "<list>"
                + "<item name=\"avin\" isSrc=\"4\" isMedia=\"0\" package=\"com.avin\" activity=\"com.avin.Main\"/>"
                + "<item name=\"dvr\" isSrc=\"3\" isMedia=\"0\" package=\"com.dvr\" activity=\"com.dvr.Main\"/>"
                + "<item name=\"fm\" isSrc=\"1\" isMedia=\"1\" package=\"com.radio\" activity=\"com.radio.Main\"/>"
                + "<item name=\"music\" isSrc=\"2\" isMedia=\"2\" package=\"com.music\" activity=\"com.music.Main\"/>"
                + "<item name=\"clock\" isSrc=\"0\" isMedia=\"0\" package=\"com.clock\" activity=\"com.clock.Main\"/>"
                + "</list>");
        McuRig rig = new McuRig().start();
        // start() has returned, so the list has been read by now.
        list.delete();
        EltenixManager manager = rig.manager();

        // A page registered at run time, next to those from the list.
        manager.registerPage("nav", "com.nav", "com.nav.Map", false, false);
        IEltenixManager binder = IEltenixManager.Stub.asInterface(rig.service.onBind(null));
        // The binder's requestPage carries flags and ExtraData; the extras come out on the started
        // intent beside the page name.
        binder.requestPage("nav", Intent.FLAG_ACTIVITY_NEW_TASK, new ExtraData().put("dest", "home"));
        Intent nav = rig.nextActivity();
        assertEquals(new ComponentName("com.nav", "com.nav.Map"), nav.getComponent());
        assertEquals("nav", nav.getStringExtra("page"));
        assertEquals("home", nav.getStringExtra("dest"));

        manager.requestSource("clock");
        assertEquals("com.clock.Main", rig.nextActivity().getComponent().getClassName());
        // the built-in pages are not there when the list is
        manager.requestSource("home");
        assertNull(rig.nextActivity());

        // the mode key opens the head of the source cycle, or the next one while it runs; the
        // cycle follows the places in the list
        manager.sendKeyEvent(KeyType.KEY_MODE.nativeInt, 3);
        assertEquals("com.radio.Main", rig.nextActivity().getComponent().getClassName());
        // The running task list is set through the ActivityManager shadow, so the service sees
        // radio running and moves on to music.
        ActivityManager.RunningTaskInfo radio = new ActivityManager.RunningTaskInfo();
        radio.baseActivity = new ComponentName("com.radio", "com.radio.Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(List.of(radio));
        manager.sendKeyEvent(KeyType.KEY_MODE.nativeInt, 3);
        assertEquals("com.music.Main", rig.nextActivity().getComponent().getClassName());
        ActivityManager.RunningTaskInfo music = new ActivityManager.RunningTaskInfo();
        music.baseActivity = new ComponentName("com.music", "com.music.Main");
        shadowOf(am).setTasks(List.of(music));
        manager.sendKeyEvent(KeyType.KEY_MODE.nativeInt, 3);
        assertEquals("com.dvr.Main", rig.nextActivity().getComponent().getClassName());

        // a focus gain of a known page becomes the last source
        manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, AudioManager.STREAM_MUSIC, "com.music", "com.music.Main");
        // The property holds package/activity and is written on the service's own time, hence the
        // wait.
        rig.until(() -> "com.music/com.music.Main".equals(SystemProperties.get("persist.eltenix.source")), "the last source");
    }
}
