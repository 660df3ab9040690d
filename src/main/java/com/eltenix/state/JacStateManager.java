/*
 * Tracks a set of vehicle and system flags (brake, reverse, mute, display, lamp, GIS audio, GPS
 * visibility, call, Bluetooth, power and mounted storage) and pushes each change to remote
 * IJacState clients registered by binder. Every value has its own lock, and every setter compares
 * and assigns under that lock, then notifies outside it only when the value really changed.
 * Clients are kept in a list guarded by LIST_LOCK and are removed by explicit unregistration or by
 * binder death. Three broadcast receivers feed the state: storage intents set the storage mask
 * directly, GIS intents set the GIS flag, and call, Bluetooth, reset and shutdown intents are
 * forwarded as messages to jacSystem. startObserve registers the receivers and stopObserve removes
 * them.
 */
package com.eltenix.state;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.ExtraData;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.data.DataStore;
import com.eltenix.mediaprovider.CustomMediaStore;
import com.eltenix.source.JacMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JacStateManager {

    /**
     * Besides tagging log lines, this string is the monitor that serializes
     * ReceiverStorage.onReceive.
     */
    private final static String TAG = "JacStateManager";
    /**
     * Guards listJacStateListener; registration, unregistration and the copy taken by listeners()
     * all hold it.
     */
    private final Object LIST_LOCK = new Object();

    /**
     * Receivers queue messages through Push and start autoplay through CmdSource on this object.
     */
    private EltenixManagerService.JacSystem jacSystem = null;

    /**
     * Only stores the references; no receiver is registered until startObserve is called.
     */
    public JacStateManager(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
    }

    /**
     * Wraps one client binder together with its IJacState proxy, and removes that client from the
     * list when its process dies.
     */
    class JacStateDeathHandler implements IBinder.DeathRecipient {
        IBinder binder;
        IJacState jacState;

        public JacStateDeathHandler(IBinder binder) {
            this.binder = binder;
            // The proxy is built once here and reused by every notify method.
            jacState = IJacState.Stub.asInterface(this.binder);
        }

        /**
         * A failure to link is printed and ignored, so the client is still added to the list but
         * will not be removed automatically when its process dies.
         */
        public void linkDeath() {
            try {
                this.binder.linkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unlinkDeath() {
            // Uses the same flags value 0 as linkDeath.
            this.binder.unlinkToDeath(this, 0);
        }

        @Override
        public boolean equals(Object obj) {
            // Matches a raw IBinder rather than another handler, by comparing toString results;
            // unregisterJacStateListener relies on this by passing the client's binder to
            // handler.equals.
            if (obj instanceof IBinder && obj.toString().equals(binder.toString()))
                return true;
            return false;
        }

        @Override
        public void binderDied() {
            // Runs when the client process dies and removes this entry through the same path as an
            // explicit unregistration.
            unregisterJacStateListener(binder);
        }

        public IBinder getBinder() {
            return binder;
        }

        public IJacState getJacState() {
            return jacState;
        }
    }

    /**
     * push adds at the head, so the newest client comes first.
     */
    private LinkedList<JacStateDeathHandler> listJacStateListener = new LinkedList<>();

    private Context context = null;
    /**
     * One lock per value, so updating one flag never blocks readers of another; isDisplayClose is
     * the only method that holds two, taking LOCK_POWER before LOCK_DISPLAY.
     */
    private final Object LOCK_BRAKE = new Object();
    private final Object LOCK_BACKCAR = new Object();
    private final Object LOCK_MUTE = new Object();
    private final Object LOCK_DISPLAY = new Object();
    private final Object LOCK_LAMP = new Object();
    private final Object LOCK_GIS = new Object();
    private final Object LOCK_GPSVISABLE = new Object();
    private final Object LOCK_PHONE = new Object();
    private final Object LOCK_BT = new Object();
    private final Object LOCK_POWER = new Object();
    private final Object LOCK_STORAGE = new Object();

    private boolean bBrake = false;
    private boolean bBackCar = false;
    private boolean bMute = false;
    private boolean bDisplay = false;
    private boolean bLamp = false;
    private boolean bGis = false;
    private boolean bGpsVisable = false;
    /**
     * ePhone and callNumber are guarded together by LOCK_PHONE and are only ever changed together.
     */
    private JacState.eCallState ePhone = JacState.eCallState.eCall_Idle;
    private String callNumber = "";
    private JacState.eBTState ebtState = JacState.eBTState.eBT_Close;


    /**
     * Bit mask of mounted storages built by setStorageState and guarded by LOCK_STORAGE.
     */
    private JacState.StorageState storageState = new JacState.StorageState();
    private JacState.ePowerState powerState = JacState.ePowerState.ePowerOn;


    public boolean isBrake() {
        synchronized (LOCK_BRAKE) {
            return bBrake;
        }
    }

    /**
     * The compare and assign happen under the lock, while the remote callbacks run after it is
     * released, so a slow client never holds LOCK_BRAKE. Setting the same value twice sends one
     * notification: setBrake(true) from false sends OnBrake(1), and a second setBrake(true) sends
     * nothing.
     */
    public void setBrake(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_BRAKE) {
            if (bBrake != value) {
                bBrake = value;
                bChanged = true;
            }
        }

        if (bChanged) {
            // Booleans reach clients as 1 for true and 0 for false.
            notifyBrake(value ? 1 : 0);
        }
    }

    public boolean isBackCar() {
        synchronized (LOCK_BACKCAR) {
            return bBackCar;
        }
    }

    public void setBackCar(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_BACKCAR) {
            if (bBackCar != value) {
                bBackCar = value;
                bChanged = true;
            }
        }

        if (bChanged) {
            notifyBackCar(value ? 1 : 0);
        }
    }

    public boolean isMute() {
        synchronized (LOCK_MUTE) {
            return bMute;
        }
    }

    public void setMute(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_MUTE) {
            if (bMute != value) {
                bMute = value;
                bChanged = true;
            }
        }

        if (bChanged)
            notifyMute(value ? 1 : 0);
    }

    public boolean isDisplay() {
        synchronized (LOCK_DISPLAY) {
            return bDisplay;
        }
    }

    public void setDisplay(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_DISPLAY) {
            if (bDisplay != value) {
                bDisplay = value;
                bChanged = true;
            }
        }

        if (bChanged)
            notifyDisplay(value ? 1 : 0);
    }

    public JacState.eCallState getPhone() {
        synchronized (LOCK_PHONE) {
            return ePhone;
        }
    }

    /**
     * True for every call state except Terminated and Idle; the switch has no default, so any
     * other state keeps bRet true.
     */
    public boolean isPhone() {
        boolean bRet = true;

        synchronized (LOCK_PHONE) {
            switch (ePhone) {
                case eCall_Terminated:
                case eCall_Idle:
                    bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Only a change of call state counts: a new number arriving with the same state is dropped,
     * because the number is stored only alongside a state change. phone must not be null.
     */
    public void setPhone(JacMessage.PhoneExtra phone) {
        boolean bChanged = false;

        synchronized (LOCK_PHONE) {
            if (ePhone != phone.callState) {
                ePhone = phone.callState;
                callNumber = phone.callNumber;
                bChanged = true;
            }
        }

        if (bChanged) {
            // Clients receive the state's native int code along with the stored number.
            notifyPhone(ePhone.nativeInt, callNumber);
        }
    }

    public JacState.eBTState getBtState() {
        synchronized (LOCK_BT) {
            return ebtState;
        }
    }

    /**
     * Same change-then-notify pattern; clients receive the state's nativeInt through OnBtConnect.
     */
    public void setBtState(JacState.eBTState state) {
        boolean bChanged = false;

        synchronized (LOCK_BT) {
            if (ebtState != state) {
                ebtState = state;
                bChanged = true;
            }
        }

        if (bChanged) {
            notifyBtState(ebtState.nativeInt);
        }
    }

    public boolean isLamp() {
        synchronized (LOCK_LAMP) {
            return bLamp;
        }
    }

    public void setLamp(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_LAMP) {
            if (bLamp != value) {
                bLamp = value;
                bChanged = true;
            }
        }

        if (bChanged)
            notifyLamp(value ? 1 : 0);
    }

    public boolean isGis() {
        synchronized (LOCK_GIS) {
            return bGis;
        }
    }

    public void setGis(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_GIS) {
            if (bGis != value) {
                bGis = value;
                bChanged = true;
            }
        }

        if (bChanged) {
            notifyGis(value ? 1 : 0);
        }
    }


    public boolean isGpsVisable() {
        synchronized (LOCK_GPSVISABLE) {
            return bGpsVisable;
        }
    }

    public void setGpsVisable(boolean value) {
        boolean bChanged = false;

        synchronized (LOCK_GPSVISABLE) {
            if (bGpsVisable != value) {
                bGpsVisable = value;
                bChanged = true;
            }
        }

        if (bChanged) {
            notifyGpsVisable(value ? 1 : 0);
        }

    }

    /**
     * True only while powered on with the display flag false; in any other power state it returns
     * false whatever the display flag holds.
     */
    public boolean isDisplayClose() {
        synchronized (LOCK_POWER) {
            synchronized (LOCK_DISPLAY) {
                if (powerState == JacState.ePowerState.ePowerOn) {
                    return !bDisplay;
                }
            }
        }
        return false;
    }

    /**
     * Maps the path to one bit by the first matching substring, applies it through
     * StorageState.setStorageState and notifies only when toInteger differs before and after. A
     * null or unrecognised path returns without any change.
     */
    public void setStorageState(String storagePath, boolean bInsert) {
        boolean bChanged = false;

        synchronized (LOCK_STORAGE) {
            int istorage = 0;

            // Returning from inside the synchronized block still releases LOCK_STORAGE.
            if (storagePath == null)
                return;

            // each known mount point has its own bit in the storage state
            if (storagePath.contains("/storage/ext_sdcard1")) {
                // Matching uses contains, so "/storage/ext_sdcard1/Music" also maps to 2, and any
                // path containing "/storage/udisk1", such as "/storage/udisk10", maps to 8.
                istorage = 2;
            } else if (storagePath.contains("/storage/ext_sdcard2")) {
                istorage = 4;
            } else if (storagePath.contains("/storage/udisk1")) {
                istorage = 8;
            } else if (storagePath.contains("/storage/udisk2")) {
                istorage = 16;
            } else if (storagePath.contains("/storage/udisk3")) {
                istorage = 32;
            } else if (storagePath.contains("/storage/udisk4")) {
                istorage = 64;
            } else if (storagePath.contains("/storage/udisk5")) {
                istorage = 128;
            } else if (storagePath.contains("/storage/emulated/0")) {
                // The internal storage path is tested last, after all the removable mount points.
                istorage = 1;
            } else {
                return;
            }

            int oldStorage = storageState.toInteger();
            this.storageState.setStorageState(istorage, bInsert);

            if (oldStorage != storageState.toInteger()) {
                bChanged = true;
            }
        }

        if (bChanged) {
            // Clients receive the whole mask, not just the bit that changed.
            notifyStorageState(storageState.toInteger());
        }
    }


    public JacState.ePowerState getPowerState() {
        synchronized (LOCK_POWER) {
            return powerState;
        }
    }

    public boolean isSleep() {
        synchronized (LOCK_POWER) {
            return powerState == JacState.ePowerState.ePowerSleep;
        }
    }


    public boolean isStandby() {
        synchronized (LOCK_POWER) {
            return powerState == JacState.ePowerState.ePowerStandby;
        }
    }

    public boolean isShutDown() {
        synchronized (LOCK_POWER) {
            return powerState == JacState.ePowerState.ePowerOff;
        }

    }

    public boolean isPowerOn() {
        synchronized (LOCK_POWER) {
            return powerState == JacState.ePowerState.ePowerOn;
        }
    }


    /**
     * Same change-then-notify pattern; clients receive the state's nativeInt through OnPower.
     */
    public void setPowerState(JacState.ePowerState state) {
        boolean bNotify = false;
        synchronized (LOCK_POWER) {
            if (powerState != state) {
                powerState = state;
                bNotify = true;
            }
        }

        if (bNotify)
            notifyPower(state);
    }

    /**
     * Sends a newly registered client the current brake, reverse, mute, display, Bluetooth, call,
     * lamp, GIS, GPS and storage values, reading the fields without their per-value locks. An
     * exception from any callback aborts the remaining calls for that client only.
     */
    private void notifyAllState(IJacState jacStateCB) {

        try {
            jacStateCB.OnBrake(bBrake ? 1 : 0);
            jacStateCB.OnBackCar(bBackCar ? 1 : 0);
            jacStateCB.OnMute(bMute ? 1 : 0);
            jacStateCB.OnDisplay(bDisplay ? 1 : 0);
            jacStateCB.OnBtConnect(ebtState.nativeInt);
            jacStateCB.OnPhone(ePhone.nativeInt, callNumber);
            jacStateCB.OnLamp(bLamp ? 1 : 0);
            jacStateCB.OnGis(bGis ? 1 : 0);
            jacStateCB.OnGpsVisable(bGpsVisable ? 1 : 0);
            jacStateCB.OnStorage(storageState.toInteger());

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // a copy, so a client may register or leave while the others are told
    private LinkedList<JacStateDeathHandler> listeners() {
        synchronized (LIST_LOCK) {
            return new LinkedList<>(listJacStateListener);
        }
    }

    /**
     * Each notify method walks a copy of the list; a failing client is printed and skipped, so one
     * broken callback never stops delivery to the others.
     */
    private void notifyBrake(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnBrake(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyBackCar(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnBackCar(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyDisplay(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnDisplay(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyMute(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnMute(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyPhone(int iState, String arg) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnPhone(iState, arg);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    private void notifyBtState(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnBtConnect(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    private void notifyLamp(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnLamp(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyGis(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnGis(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyGpsVisable(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnGpsVisable(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyStorageState(int iState) {
        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnStorage(iState);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void notifyPower(JacState.ePowerState eState) {

        for (JacStateDeathHandler handler : listeners()) {
            try {
                handler.getJacState().OnPower(eState.nativeInt);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Rejects a binder already present (compared by reference) and returns false. Otherwise it
     * links death, adds the handler at the head of the list and sends the full snapshot while
     * still holding LIST_LOCK, so a concurrent setter waiting in listeners() cannot notify until
     * that snapshot is done. Returns true only when all of this completes.
     */
    public boolean registerJacStateListener(IBinder binder) {
        boolean ret = false;
        try {

            synchronized (LIST_LOCK) {
                for (JacStateDeathHandler handler : listJacStateListener) {
                    if (handler.getBinder() == binder) {
                        LogUtils.LOGE(TAG, "this binder has been registered!");
                        return ret;
                    }
                }

                JacStateDeathHandler deathHandler = new JacStateDeathHandler(binder);
                deathHandler.linkDeath();

                listJacStateListener.push(deathHandler);
                LogUtils.LOGD(TAG, "register JacState:" + binder.toString());

                notifyAllState(deathHandler.getJacState());
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Removes the first handler whose equals matches binder, after unlinking its death recipient,
     * and returns false when none matches. It is used both by clients and by binderDied.
     */
    public boolean unregisterJacStateListener(IBinder binder) {
        boolean ret = false;
        try {

            synchronized (LIST_LOCK) {
                Iterator<JacStateDeathHandler> iter = listJacStateListener.iterator();

                while (iter.hasNext()) {
                    JacStateDeathHandler handler = iter.next();
                    if (handler.equals(binder)) {
                        // Unlinking first means binderDied will not fire later for an entry that
                        // has already been removed.
                        handler.unlinkDeath();
                        ret = true;
                        LogUtils.LOGD(TAG, "unregister JacState:" + binder.toString());

                        iter.remove();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private ReceiverStorage mReceiverStorage = new ReceiverStorage();

    /**
     * Listens for media mount and removal broadcasts, keeps the storage mask in step with them,
     * and starts music playback for mounts that arrive after the steady window has passed.
     */
    private class ReceiverStorage extends BroadcastReceiver {
        /**
         * Uptime of the last register call, or -1 while unregistered; -1 turns autoplay off.
         */
        private long mRecoveryTime = -1;
        public static final int MOUNT_STEADY = 10 * 1000;
        /**
         * Wait time in milliseconds, read from a system property with MOUNT_STEADY (10000) as the
         * default.
         */
        private final int MOUNT_WAIT_STEADY = android.os.SystemProperties.getInt(DataStore.PERSIST_KEY_MOUNTSTEADY, MOUNT_STEADY);

        /**
         * Records the registration time, registers the filter, then seeds the mask from the paths
         * already mounted, so storage mounted before registration is counted and clients are
         * notified even without a broadcast.
         */
        public void register() {
            try {
                mRecoveryTime = android.os.SystemClock.uptimeMillis();

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                // Media broadcasts carry a file: URI for the mount point, and an IntentFilter with
                // no data scheme would not match intents that carry data.
                filter.addDataScheme("file");
                context.registerReceiver(this, filter);

                String[] disks = CustomMediaStore.getStorageMountedPaths(context);

                for (String disk : disks) {
                    setStorageState(disk, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unregister() {
            try {
                mRecoveryTime = -1;
                context.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (JacStateManager.TAG) {
                try {
                    if (intent != null) {
                        String action = intent.getAction();
                        Uri uri = intent.getData();
                        String sPath = CustomMediaStore.getStoragePath(uri.getPath());

                        if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                                || action.equals(Intent.ACTION_MEDIA_EJECT)
                                || action.equals(Intent.ACTION_MEDIA_REMOVED)
                                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                            LogUtils.LOGD(TAG, sPath + " eject!!!");
                            setStorageState(sPath, false);
                        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            LogUtils.LOGD(TAG, sPath + " mount!!!");
                            setStorageState(sPath, true);

                            //only autoplay once the receiver has been registered longer than the steady wait
                            if (mRecoveryTime != -1 && (android.os.SystemClock.uptimeMillis() - mRecoveryTime) > MOUNT_WAIT_STEADY) {
                                //autoplay
                                if (DataStore.getAutoPlay()) {
                                    jacSystem.CmdSource("music", new ExtraData().put("device", sPath));
                                }
                            } else
                                LogUtils.LOGE(TAG, "wait mount service steady! ignore:" + sPath);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private StateReceiver stateReceiver = new StateReceiver();

    /**
     * Handles GIS audio counting, call and Bluetooth state, debug serial, master clear,
     * pre-shutdown and factory entry. Call and Bluetooth changes are queued to jacSystem as
     * messages rather than applied directly.
     */
    public class StateReceiver extends BroadcastReceiver {
        /**
         * Count of GIS-on broadcasts not yet matched by a GIS-off broadcast.
         */
        private int mGis = 0;
        private static final String ACTION_GIS_STATUS = "android.media.GIS_AUDIO_STATUS_ACTION";
        private static final String EXTRA_GIS_STATE = "android.media.EXTRA_GIS_AUDIO_STATUS_TYPE";

        private static final String ACTION_CALL_STATUS = "com.eltenix.call.state.change";
        public static final String EXTRA_CALL_STATE = "call_type";
        public static final String EXTRA_CALL_NUMBER = "call_number";
        public static final String EXTRA_FULL_DISPLAY = "full_display";

        private static final String ACTION_BT_STATUS = "com.eltenix.bt.state.change";
        private static final String EXTRA_BT_STATE = "type_bt_connect_state";

        private static final String ACTION_DEBUG_SERIAL = "android.debug.serial";
        public static final String ACTION_MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
        public static final String EXTRA_REASON = "android.intent.extra.REASON";
        public static final String ACTION_PRE_SHUTDOWN = "android.intent.action.ACTION_PRE_SHUTDOWN";
        public static final String ACTION_FACTORY_DEBUG = "android.debug.factory";
        public static final String EXTRA_FACTORY = "factory.entry";
        public static final String PERMISSION_STATE = "com.eltenix.permission.SEND_STATE";
        /**
         * Set once a confirmed master clear is seen, so the pre-shutdown broadcast that follows
         * does not also push a reboot command.
         */
        private boolean bResetArm = false;


        /**
         * Registers the same receiver twice: once openly, and once with a permission filter for
         * the state actions. It also restarts the GIS count at zero.
         */
        public void register() {
            try {
                mGis = 0;

                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_GIS_STATUS);
                filter.addAction(ACTION_DEBUG_SERIAL);
                filter.addAction(ACTION_MASTER_CLEAR);
                filter.addAction(ACTION_PRE_SHUTDOWN);
                context.registerReceiver(this, filter);

                // the call, BT and factory states are taken only from senders that hold PERMISSION_STATE
                IntentFilter stateFilter = new IntentFilter();
                stateFilter.addAction(ACTION_CALL_STATUS);
                stateFilter.addAction(ACTION_BT_STATUS);
                stateFilter.addAction(ACTION_FACTORY_DEBUG);
                context.registerReceiver(this, stateFilter, PERMISSION_STATE, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A single unregisterReceiver removes both registrations. A positive count is cleared and
         * GIS is set false, so the flag does not stay on once nothing can turn it off.
         */
        public void unregister() {
            try {
                context.unregisterReceiver(this);
                if (mGis > 0) {
                    mGis = 0;
                    setGis(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LogUtils.LOGD(TAG, intent.toString());
                // Example: on, on, off gives mGis 2 then 1, and GIS stays true; another off gives
                // 0 and sets GIS false; a further off is clamped at 0.
                if (intent.getAction().equals(ACTION_GIS_STATUS)) {
                    // GIS audio is reference counted, it stays on while any source holds it
                    boolean state = intent.getBooleanExtra(EXTRA_GIS_STATE, false);
                    if (state) {
                        mGis++;
                    } else {
                        mGis--;
                        if (mGis < 0)
                            mGis = 0;
                    }

                    LogUtils.LOGE(TAG, "OnGis:" + (mGis > 0));
                    setGis(mGis > 0);

                } else if (intent.getAction().equals(ACTION_CALL_STATUS)) {
                    // A missing extra defaults to the Idle native code before nativeToType
                    // converts it.
                    JacState.eCallState state = JacState.eCallState.nativeToType(intent.getIntExtra(EXTRA_CALL_STATE, JacState.eCallState.eCall_Idle.nativeInt));
                    String number = intent.getStringExtra(EXTRA_CALL_NUMBER);

                    // The state and number are queued to jacSystem as a phone message instead of
                    // calling setPhone here.
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PHONE, new JacMessage.PhoneExtra(state, number)));

                } else if (intent.getAction().equals(ACTION_BT_STATUS)) {
                    JacState.eBTState state = JacState.eBTState.nativeToType(intent.getIntExtra(EXTRA_BT_STATE, JacState.eBTState.eBT_Close.nativeInt));

                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BTCONNECT, state));

                } else if (intent.getAction().equals(ACTION_DEBUG_SERIAL)) {

                    LogDebug.updateDebug();

                } else if (intent.getAction().equals(ACTION_MASTER_CLEAR)) {
                    String r = intent.getStringExtra(EXTRA_REASON);
                    // Only the exact reason "MasterClearConfirm" arms the reset flag and pushes
                    // the reset command; a null or other reason is ignored.
                    if (r != null && r.equals("MasterClearConfirm")) {
                        bResetArm = true;
                        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_RESETARM));
                    }
                } else if (intent.getAction().equals(ACTION_PRE_SHUTDOWN)) {
                    // The extra is read in its own try block, so a bad extra leaves reboot false
                    // instead of skipping the rest of the branch.
                    boolean reboot = false;
                    try {
                        reboot = intent.getBooleanExtra("reboot", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A reboot message is pushed only for a reboot with no master clear pending
                    // and no upgrade in progress; during an upgrade the upgrade flag is cleared
                    // instead.
                    if (reboot && !bResetArm) {
                        if (!DataStore.isUnderUpgrade())
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_REBOOT));
                        else
                            DataStore.setUpgrade(false);
                    }

                } else if (intent.getAction().equals(ACTION_FACTORY_DEBUG)) {
                    // A true factory extra pushes a standby command with the value false; false or
                    // a missing extra does nothing.
                    if (intent.getBooleanExtra(EXTRA_FACTORY, false))
                        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_STANDBY, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private TopPackageReceiver packageReceiver = new TopPackageReceiver();

    /**
     * Watches activity state broadcasts and pushes a package message only when the foreground
     * package differs from the last one reported.
     */
    private class TopPackageReceiver extends BroadcastReceiver {
        private String topPackage = "";
        private static final String ACTION_ACTIVITY_STATE_CHANGED = "android.activity.action.STATE_CHANGED";
        private ActivityManager activityManager = null;

        public void register() {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_ACTIVITY_STATE_CHANGED);
                context.registerReceiver(this, filter);

                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unregister() {
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear search of the running processes for pId; returns null when the list is null,
         * empty or has no match. Depends on register having set activityManager.
         */
        private String getPackageName(int pId) {
            String pName = null;
            List<ActivityManager.RunningAppProcessInfo> processesList = activityManager.getRunningAppProcesses();

            // Guards against a null or empty process list before searching it.
            if (processesList == null || processesList.size() == 0)
                return pName;

            for (int i = 0; i < processesList.size(); i++) {

                try {
                    ActivityManager.RunningAppProcessInfo appProcess = processesList.get(i);
                    if (appProcess.pid == pId) {
                        pName = appProcess.processName;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            return pName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_ACTIVITY_STATE_CHANGED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String strpackage = bundle.getString("package");
                    String strclass = bundle.getString("class");
                    String strstate = bundle.getString("state");
                    int pid = bundle.getInt("pid");

                    if (strstate.equals("foreground")) {
                        String pName = getPackageName(pid);
                        // The process name is compared with the package only for logging; on a
                        // mismatch the broadcast's package is logged as well.
                        if (!strpackage.equals(pName))
                            LogUtils.LOGD(TAG, "package:" + strpackage);

                        LogUtils.LOGD(TAG, "show: package:" + pName + " class:" + strclass + " pid:" + pid);

                        // topPackage starts empty, so the first foreground broadcast always
                        // pushes; the same package coming to the foreground again pushes nothing.
                        if (!topPackage.equals(strpackage)) {
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PACKAGE, strpackage));
                            topPackage = strpackage;
                        }
                    } else if (strstate.equals("background")) {
                        // Background transitions are only logged and never change topPackage.
                        LogUtils.LOGD(TAG, "hide: package:" + strpackage + " class:" + strclass + " pid:" + pid);
                    }
                }
            }
        }
    }

    /**
     * Registers the storage receiver first, which also seeds the storage mask, then the package
     * and state receivers.
     */
    public void startObserve() {
        mReceiverStorage.register();
        packageReceiver.register();
        stateReceiver.register();
    }

    /**
     * Unregisters in the same order; the state receiver also clears a GIS flag that is still held.
     */
    public void stopObserve() {
        mReceiverStorage.unregister();
        packageReceiver.unregister();
        stateReceiver.unregister();
    }
}
