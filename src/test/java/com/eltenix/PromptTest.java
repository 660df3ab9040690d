/*
 * Drives the prompt service through the manager binder with two prompts: a mute prompt that
 * records each updateDisplayParam call, and a volume prompt whose liveness the test flips. Direct
 * requests are asserted at once, while rig frames are awaited with until(), since their callbacks
 * can come from another thread.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import com.eltenix.common.ExtraData;
import com.eltenix.prompt.IPromptCallback;
import com.eltenix.prompt.PromptController.DisplayParam;
import com.eltenix.prompt.PromptController.DisplayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {

    @Test
    public void promptIsShownUpdatedHiddenAndToldOfReverse() throws Exception {
        SystemProperties.set("persist.eltenix.mcu_bc", "true");
        McuRig rig = new McuRig().start();
        // Bound in the same process, asInterface returns the service's own stub, so manager calls
        // run on the test thread and their callbacks are recorded before the next line runs.
        IEltenixManager manager = IEltenixManager.Stub.asInterface(rig.service.onBind(null));
        List<String> heard = new CopyOnWriteArrayList<>();
        IPromptCallback.Stub prompt = new IPromptCallback.Stub() {
            @Override
            public int getPropDescribe() {
                return DisplayType.DT_MUTE.nativeInt;
            }

            @Override
            public void updateDisplayParam(int param, boolean visible, ExtraData extra) {
                // Each record reads as type, visibility and extra; the second request below gives
                // "DP_SHOW true {level=3}".
                heard.add(DisplayParam.nativeToType(param) + " " + visible + " " + extra);
            }
        };
        int mute = DisplayType.DT_MUTE.nativeInt;
        boolean[] volumeAlive = {true};
        IPromptCallback.Stub volume = new IPromptCallback.Stub() {
            @Override
            public int getPropDescribe() {
                return DisplayType.DT_VOLUME.nativeInt;
            }

            @Override
            public void updateDisplayParam(int param, boolean visible, ExtraData extra) {
            }

            @Override
            public boolean isBinderAlive() {
                return volumeAlive[0];
            }
        };
        manager.registerPrompt(volume);

        manager.registerPrompt(prompt);
        // An update sent before any show is expected to be dropped, since the asserted list starts
        // with DP_SHOW.
        manager.requestPrompt(mute, DisplayParam.DP_UPDATE.nativeInt, null);
        manager.requestPrompt(mute, DisplayParam.DP_SHOW.nativeInt, new ExtraData().put("level", "3"));
        manager.requestPrompt(mute, DisplayParam.DP_UPDATE.nativeInt, null);
        // Showing the volume prompt over the shown mute prompt sends the mute prompt nothing, as
        // the two-entry assertion requires.
        manager.requestPrompt(DisplayType.DT_VOLUME.nativeInt, DisplayParam.DP_SHOW.nativeInt, null);
        assertEquals(List.of("DP_SHOW true {level=3}", "DP_UPDATE true null"), heard);

        // the shown volume prompt has died: it leaves, and the mute prompt is still told
        volumeAlive[0] = false;
        rig.send(0x05, 0x01);
        rig.until(() -> heard.contains("DP_UPDATE false null"), "the prompt hidden from view in reverse");
        rig.send(0x05, 0x00);
        // The last entry is checked instead of using contains(), because an identical "DP_UPDATE
        // true null" is already in the list from earlier.
        rig.until(() -> heard.get(heard.size() - 1).equals("DP_UPDATE true null"), "the prompt back in view");

        manager.requestPrompt(mute, DisplayParam.DP_HIDE.nativeInt, null);
        manager.requestPrompt(mute, DisplayParam.DP_SHOW.nativeInt, null);
        manager.unregisterPrompt(prompt);
        int count = heard.size();
        // The show after the hide is expected to leave no record, so the hide stays the last
        // entry.
        assertEquals("DP_HIDE true null", heard.get(count - 1));
        manager.requestPrompt(mute, DisplayParam.DP_SHOW.nativeInt, null);
        assertEquals(count, heard.size());
    }
}
