/*
 * Receives hardware media-button presses and logs which transport key was pressed. Before Lollipop
 * it registers ElteNixMediaReceiver with AudioManager by component name. On Lollipop and later it
 * creates a MediaSession whose callback forwards button intents. On both paths a
 * context-registered receiver also listens for ACTION_MEDIA_BUTTON, and every path extracts the
 * KeyEvent and calls handleMediaButton. Construct the object, call active to start receiving and
 * release to stop; release depends on state that active sets.
 */
package com.eltenix.source;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.view.KeyEvent;

import com.eltenix.common.LogUtils;

public class JacMediaSession {
    private static final String TAG = "JacMediaSession";
    private Context mContext;
    private MediaSession mMediaSession;
    private ComponentName mCNMediaButton;
    private AudioManager mAudioManager;
    /**
     * Registered in active and unregistered in release; both calls must use this same instance so
     * unregisterReceiver can match it.
     */
    private ElteNixMediaReceiver mMediaButtonReceiver = new ElteNixMediaReceiver();

    class ElteNixMediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a key event extra yield null and are ignored.
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(key!=null){
                handleMediaButton(key);
            }
        }
    };
    public JacMediaSession(Context context){
        mContext = context;
        // The pre-Lollipop path needs only a component name for AudioManager and creates no
        // session, so mMediaSession stays null on that path.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            mCNMediaButton = new ComponentName(mContext, ElteNixMediaReceiver.class);
        }else{
            mMediaSession = new MediaSession(mContext,mContext.getPackageName());
            // These flags ask the system to route button and transport-control events to this
            // session.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSession.Callback() {
                @SuppressLint("Override")
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                        KeyEvent key = mediaButtonIntent
                                .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if(key!=null){
                            handleMediaButton(key);
                        }
                    }
                    // Returning the superclass result keeps its default handling, so each button
                    // event is both logged here and processed by the base callback.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
        }
    }
    public void active(){
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        mContext.registerReceiver(mMediaButtonReceiver, filter);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            mAudioManager.registerMediaButtonEventReceiver(mCNMediaButton);
        }else{
            // A session receives media buttons only while active; the isActive check skips setting
            // it again when active is already true.
            if (!mMediaSession.isActive())mMediaSession.setActive(true);
        }
    }
    
    public void release(){
       // On pre-Lollipop devices mAudioManager is assigned only in active, so release must come
       // after active there.
       if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            mAudioManager.unregisterMediaButtonEventReceiver(mCNMediaButton);
        }else{
            mMediaSession.release();
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second release; the catch keeps that exception from reaching the
        // caller.
        try{
           mContext.unregisterReceiver(mMediaButtonReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps seven known key codes to their constant names and logs one line; it takes no playback
     * action. Other codes leave the builder empty, so an empty message is logged. The key event's
     * action is not checked, so a press and its release are each logged.
     */
    public void handleMediaButton(KeyEvent key){
        int keyCode = key.getKeyCode();
        StringBuilder sb = new StringBuilder();
        if(KeyEvent.KEYCODE_MEDIA_NEXT==keyCode){
            sb.append("KEYCODE_MEDIA_NEXT");
        }else if(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE==keyCode){
            sb.append("KEYCODE_MEDIA_PLAY_PAUSE");
        }else if(KeyEvent.KEYCODE_HEADSETHOOK==keyCode){
            sb.append("KEYCODE_HEADSETHOOK");
        }else if(KeyEvent.KEYCODE_MEDIA_PREVIOUS==keyCode){
            sb.append("KEYCODE_MEDIA_PREVIOUS");
        }else if(KeyEvent.KEYCODE_MEDIA_STOP==keyCode){
            sb.append("KEYCODE_MEDIA_STOP");
        }else if(KeyEvent.KEYCODE_MEDIA_PAUSE==keyCode){
            sb.append("KEYCODE_MEDIA_PAUSE");
        }else if(KeyEvent.KEYCODE_MEDIA_PLAY==keyCode){
            sb.append("KEYCODE_MEDIA_PLAY");
        }
        LogUtils.LOGI(TAG,sb.toString());
    }
}
