/*
 * Drives the audio path through the binder and checks what reaches the device object mAudioDevice,
 * reached by reflection through mService, audioImpl and mAudioPlatform. Volume calls, focus
 * changes and effect parameters go in through IEltenixManager and IAudioImpl. The test then reads
 * the device's fields, Settings.System and the CommonSettings preferences back. The iBass
 * preference is written right after start() and before the core-ready broadcast, because the
 * parameters are loaded on that broadcast.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.eltenix.audio.AudioDevice;
import com.eltenix.audio.AudioEffectParam;
import com.eltenix.audio.AudioInc;
import com.eltenix.audio.AudioInfo;
import com.eltenix.audio.IAudioImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    static final int MUSIC = AudioManager.STREAM_MUSIC;

    @Test
    public void volumesFocusAndEffectParamsReachTheDsp() throws Exception {
        McuRig rig = new McuRig().start();
        rig.service.getSharedPreferences("CommonSettings", Context.MODE_PRIVATE).edit().putInt("iBass", 5).commit();
        IEltenixManager manager = IEltenixManager.Stub.asInterface(rig.service.onBind(null));
        Object platform = McuRig.field(McuRig.field(McuRig.field(rig.service, "mService"), "audioImpl"), "mAudioPlatform");
        AudioDevice device = McuRig.field(platform, "mAudioDevice");
        assertTrue(device.mPowerOn);

        assertEquals(40, manager.getStreamMaxVolume(MUSIC));
        assertEquals(0, manager.getStreamMinVolume(MUSIC));
        manager.setStreamVolume(MUSIC, 12);
        // Raising from 12 gives 13, and the device's own volume follows the stream level.
        manager.adjustStreamVolume(MUSIC, AudioManager.ADJUST_RAISE);
        assertEquals(13, manager.getStreamVolume(MUSIC));
        assertEquals(13, device.mVolume);
        // 41 is past the maximum of 40, so the call returns false; raising at 40 then stays at 40.
        assertFalse(manager.setStreamVolume(MUSIC, 41));
        manager.setStreamVolume(MUSIC, 40);
        manager.adjustStreamVolume(MUSIC, AudioManager.ADJUST_RAISE);
        assertEquals(40, manager.getStreamVolume(MUSIC));
        // The level reaches Settings.System only after a delay, so the clock moves 1100 ms before
        // the read.
        rig.idle(1100);
        assertEquals(40, Settings.System.getInt(rig.service.getContentResolver(), "eltenix_stream_music", -1));

        // a focus gain of the fm page switches the DSP to the radio input
        manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, MUSIC, "com.eltenix.radio", "com.eltenix.radio.RadioActivity");
        rig.until(() -> device.mInput == 2, "the radio input");
        manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.STREAM_VOICE_CALL, "com.eltenix.bluetooth", "x");
        assertEquals(AudioManager.STREAM_VOICE_CALL, manager.getStreamType());
        manager.setMute(true);
        rig.until(() -> device.mSoftMute, "the DSP muted");

        // the call's end brings back the music level of the call's channel, before and after a
        // short mute
        AudioInfo info = McuRig.field(McuRig.field(McuRig.field(rig.service, "mService"), "audioImpl"), "mAudioInfo");
        // With the BT channel's compensation at -3, the call's end puts the music level of 40 plus
        // -3, that is 37, on the device.
        info.setCompensationVolume(AudioInc.Channel.CHANNEL_BT, -3);
        manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_LOSS, AudioManager.STREAM_VOICE_CALL, "com.eltenix.bluetooth", "x");
        // Running the main looper applies the change at once with the fix mute set; the mute
        // clears after the next 1100 ms while the level stays 37.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.mFixMute);
        assertEquals(37, device.mVolume);
        rig.idle(1100);
        assertFalse(device.mFixMute);
        assertEquals(37, device.mVolume);

        // effect parameters load when the core service is ready, and the binder sets and reads them
        rig.broadcast(new Intent(BaseManager.ELTENIX_CORE_SERVICE_READY));
        assertEquals(5, device.mParams.get(AudioEffectParam.Id.BASS));
        IAudioImpl audio = IAudioImpl.Stub.asInterface(manager.getAudioImpl());
        assertTrue(audio.setParam(AudioEffectParam.Id.MIDDLE, -3));
        // 16 is not taken: both reads below still give -3.
        audio.setParam(AudioEffectParam.Id.MIDDLE, 16);
        assertEquals(-3, audio.getParam(AudioEffectParam.Id.MIDDLE));
        assertEquals(-3, device.mParams.get(AudioEffectParam.Id.MIDDLE));
        // The iMiddle preference is written on a short delay, so the clock moves 50 ms first.
        rig.idle(50);
        assertEquals(-3, rig.service.getSharedPreferences("CommonSettings", Context.MODE_PRIVATE).getInt("iMiddle", 0));
        int balance = AudioEffectParam.getBalanceFadeCombine(-7, 7);
        assertTrue(audio.setParam(AudioEffectParam.Id.BALANCE_FADE, balance));
        // A balance of 8 is not taken, so the combined value read back is still the one for -7 and
        // 7.
        audio.setParam(AudioEffectParam.Id.BALANCE_FADE, AudioEffectParam.getBalanceFadeCombine(8, 0));
        assertEquals(balance, audio.getParam(AudioEffectParam.Id.BALANCE_FADE));
    }
}
