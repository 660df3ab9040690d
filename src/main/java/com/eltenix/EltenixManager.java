/*
 * Wraps a binder interface to a remote service so callers can query its version, report audio
 * focus, claim and release key focus, send or route key events, exchange commands with an MCU,
 * register and open pages, and listen for state changes. The constructor stores the interface
 * once, and each method forwards its arguments to it unchanged. Most methods catch a
 * RemoteException, print its stack trace and return false, so false can mean either the service's
 * own answer or a failed call. getVersion and notifyAudioFocus instead let the exception reach the
 * caller.
 */
package com.eltenix;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.eltenix.common.LogUtils;
import com.eltenix.key.keyFocuser;
import com.eltenix.state.JacState;

/**
 * Client-side wrapper over the IEltenixManager binder interface; each call forwards to the service
 * held in mEltenixManager.
 */
public class EltenixManager {
    private static final String TAG = "EltenixManager";
    public final static String JAC_SERVICE = "eltenix_manager";
    IEltenixManager mEltenixManager;

    /**
     * The context is not kept; only the interface is stored, and every later call dereferences it.
     */
    public EltenixManager(Context context, IEltenixManager jac) {
        LogUtils.LOGE(TAG,"construct EltenixManager!");
        mEltenixManager = jac;
    }

    /**
     * Unlike most methods here, a RemoteException propagates, so callers must catch it.
     */
    public String getVersion() throws RemoteException {
        return mEltenixManager.getVersion();
    }

    public void notifyAudioFocus(int focusChange, int stream, String packageName, String clientID) throws RemoteException {
        mEltenixManager.notifyAudioFocus(focusChange, stream, packageName, clientID);
    }

    public void requestKeyFocus(keyFocuser kf) {
        try {
            // The focuser is sent as its binder, not as the object itself.
            mEltenixManager.requestKeyFocus(kf.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void abandonKeyFocus(keyFocuser kf) {
        try {
            mEltenixManager.abandonKeyFocus(kf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean sendKeyEvent(int keyCode, int keyAction) {
        try {
            // Returns the service's answer, or false when the remote call fails.
            return mEltenixManager.sendKeyEvent(keyCode, keyAction);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean handleGlobalKey(int keyCode, int keyAction) {
        try {
            return mEltenixManager.handleGlobalKey(keyCode, keyAction);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean registerMcuListener(String pck, byte[] cmd, IBinder notifycb) {
        try {
            return mEltenixManager.registerMcuListener(pck, cmd, notifycb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean unregisterMcuListener(String pck, byte[] cmd, IBinder notifycb) {
        try {
            return mEltenixManager.unregisterMcuListener(pck, cmd, notifycb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The length travels as a separate byte beside the array, and nothing here checks it against
     * data.length.
     */
    public boolean send2Mcu(String pck, byte commd, byte[] data, byte datalen, boolean needack, int iMask) {
        try {
            return mEltenixManager.send2Mcu(pck, commd, data, datalen, needack, iMask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean monopoly(String pck, boolean bEntry, byte[] cmds) {
        try {
            // The public name monopoly forwards to monopolize; bEntry and cmds pass through
            // unchanged.
            return mEltenixManager.monopolize(pck, bEntry, cmds);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as the full overload with bSource and bMedia both false.
     */
    public boolean registerPage(String name, String appPack, String activityName) {
        return registerPage(name, appPack, activityName, false, false);
    }

    public boolean registerPage(String name, String appPack, String activityName, boolean bSource, boolean bMedia) {

        try {
            return mEltenixManager.registerPage(name, appPack, activityName, bSource, bMedia);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean requestSource(String name) {
        try {
            // Requests the named page with the new-task flag and null for the last argument.
            return mEltenixManager.requestPage(name, Intent.FLAG_ACTIVITY_NEW_TASK, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean registerJacStateListener(JacState jacState) {
        try {
            // Registration and removal both send jacState.asBinder(), so unregistering with the
            // same JacState sends the same binder.
            return mEltenixManager.registerJacStateListener(jacState.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unregisterJacStateListener(JacState jacState) {
        try {
            return mEltenixManager.unregisterJacStateListener(jacState.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

}
