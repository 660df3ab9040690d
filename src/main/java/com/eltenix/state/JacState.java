/*
 * Turns state notifications arriving over a Binder into calls on overridable hooks, run on one
 * Handler thread. Each IJacState.Stub method packs its int, plus the number for phone calls, into
 * a Message whose what is a JSMSG code. The Handler callback maps that code back to a JSMSG. It
 * turns the payload into a boolean (any nonzero value is true), one of the nested enums, or a raw
 * int, and calls the matching On method. The hooks here are empty, so a subclass supplies the
 * behaviour, and asBinder hands the stub to the remote side.
 */
package com.eltenix.state;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.eltenix.common.LogUtils;

public class JacState {

    /**
     * Each JSMSG constant increments this once while that enum initializes, so the codes run from
     * 0 to 10 in declaration order: STATE_BRAKE is 0 and STATE_STORAGE is 10.
     */
    private static int STATE_POS = 0;

    public enum JSMSG{
        STATE_BRAKE(STATE_POS++),
        STATE_BACKCAR(STATE_POS++),
        STATE_DISPLAY(STATE_POS++),
        STATE_MUTE(STATE_POS++),
        STATE_PHONE(STATE_POS++),
        STATE_LAMP(STATE_POS++),
        STATE_POWER(STATE_POS++),
        STATE_GIS(STATE_POS++),
        STATE_BT(STATE_POS++),
        STATE_GPSVISABLE(STATE_POS++),
        STATE_STORAGE(STATE_POS++),
        ;

        public int nativeInt;

        /**
         * The array lists the constants in declaration order, so index n holds the constant whose
         * nativeInt is n. It must stay in step if constants are added or reordered.
         */
        private static JSMSG[] sTypes = new JSMSG[]{
                STATE_BRAKE,
                STATE_BACKCAR,
                STATE_DISPLAY,
                STATE_MUTE,
                STATE_PHONE,
                STATE_LAMP,
                STATE_POWER,
                STATE_GIS,
                STATE_BT,
                STATE_GPSVISABLE,
                STATE_STORAGE,
        };
        static public JSMSG nativeToType(int ni){
            // A code outside 0 to 10 throws ArrayIndexOutOfBoundsException. Inside handleMessage,
            // the catch block absorbs it.
            return sTypes[ni];
        }

        JSMSG(int ni){
            nativeInt = ni;
        }
    }

    /**
     * The Handler is built without an explicit Looper, so it uses the Looper of the thread that
     * constructs JacState. That thread needs one, and every hook runs on it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            try {
                JSMSG type = JSMSG.nativeToType(msg.what);
                LogUtils.LOGE("JacState:","update: " + type + " state:" + msg.obj);
                switch (type){
                    case STATE_BRAKE:
                        // msg.obj holds the Integer boxed by obtainMessage, and the cast unboxes
                        // it. A state of 2, for example, becomes true.
                        OnBrake((int)msg.obj != 0);
                        break;
                    case STATE_BACKCAR:
                        OnBackCar((int)msg.obj != 0);
                        break;
                    case STATE_DISPLAY:
                        OnDisplay((int)msg.obj != 0);
                        break;
                    case STATE_MUTE:
                        OnMute((int)msg.obj != 0);
                        break;
                    case STATE_PHONE:
                        // Phone is the only message that carries its state in arg1, because obj
                        // holds the number string.
                        OnPhone(eCallState.nativeToType(msg.arg1), (String)msg.obj);
                        break;
                    case STATE_LAMP:
                        OnLamp((int)msg.obj != 0);
                        break;
                    case STATE_POWER:
                        OnPower(ePowerState.nativeToType((int)msg.obj));
                        break;
                    case STATE_GIS:
                        OnGis((int)msg.obj != 0);
                        break;
                    case STATE_BT:
                        OnBtConnect(eBTState.nativeToType((int)msg.obj));
                        break;
                    case STATE_GPSVISABLE:
                        OnGpsVisable((int)msg.obj != 0);
                        break;
                    case STATE_STORAGE:
                        // The storage value is passed on unchanged as a bitmask, in the form
                        // StorageState builds.
                        OnStorage((int)msg.obj);
                        break;
                }
            } catch (Exception e) {
                // A bad code or an unexpected payload type is printed and the message is dropped,
                // so no hook runs for it.
                e.printStackTrace();
            }
            // Returning false lets Handler also run its own handleMessage, which this plain
            // Handler leaves empty.
            return false;
        }
    });


    /**
     * Stub methods run on Binder threads. Posting each call to the handler moves the work onto the
     * handler's thread and delivers calls one at a time, in the order they were queued.
     */
    private Binder jacState =  new IJacState.Stub() {

        @Override
        public void OnBrake(int state) throws RemoteException {
            // obtainMessage(what, obj) boxes the int state into an Integer, which the callback
            // casts back.
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BRAKE.nativeInt,state));
        }

        @Override
        public void OnBackCar(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BACKCAR.nativeInt,state));
        }

        @Override
        public void OnDisplay(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_DISPLAY.nativeInt,state));
        }

        @Override
        public void OnMute(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_MUTE.nativeInt,state));

        }

        @Override
        public void OnPhone(int state, String number) throws RemoteException {
            // This overload sets arg1 to the call state, arg2 to 0 (which is unused), and obj to
            // the number.
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_PHONE.nativeInt,state,0,number));

        }

        @Override
        public void OnLamp(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_LAMP.nativeInt,state));

        }

        @Override
        public void OnPower(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_POWER.nativeInt,state));

        }

        @Override
        public void OnGis(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_GIS.nativeInt,state));

        }

        @Override
        public void OnBtConnect(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_BT.nativeInt,state));
        }

        @Override
        public void OnGpsVisable(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_GPSVISABLE.nativeInt,state));
        }

        @Override
        public void OnStorage(int state) throws RemoteException {
            handler.sendMessage(handler.obtainMessage(JSMSG.STATE_STORAGE.nativeInt,state));
        }
    };


    /**
     * Each code equals the constant's index in sTypes, so nativeToType(2) returns ePowerOff. Any
     * value outside 0 to 3 throws.
     */
    public enum ePowerState {
        ePowerOn(0),
        ePowerSleep(1),
        ePowerOff(2),
        ePowerStandby(3),
        ;

        public int nativeInt;

        private static ePowerState[] sTypes = new ePowerState[]{
                ePowerOn,
                ePowerSleep,
                ePowerOff,
                ePowerStandby,
        };
        static public ePowerState nativeToType(int ni){
            return sTypes[ni];
        }

        ePowerState(int ni){
            nativeInt = ni;
        }
    }


    /**
     * nativeToType works by index as with ePowerState. A phone state of 3 maps to eCall_Active.
     */
    public enum eCallState {
        eCall_Idle(0),
        eCall_Incoming(1),
        eCall_Outgoing(2),
        eCall_Active(3),
        eCall_Terminated(4),
        ;

        public int nativeInt;

        private static eCallState[] sTypes = new eCallState[]{
                eCall_Idle,
                eCall_Incoming,
                eCall_Outgoing,
                eCall_Active,
                eCall_Terminated,
        };
        static public eCallState nativeToType(int ni){
            return sTypes[ni];
        }

        eCallState(int ni){
            nativeInt = ni;
        }
    }

    /**
     * Only the codes 0, 1 and 2 map to a state. Any other value makes nativeToType throw.
     */
    public enum eBTState {
        eBT_Close(0),
        eBT_Open(1),
        eBT_Connected(2),
        ;

        public int nativeInt;

        private static eBTState[] sTypes = new eBTState[]{
                eBT_Close,
                eBT_Open,
                eBT_Connected,
        };
        static public eBTState nativeToType(int ni){
            return sTypes[ni];
        }

        eBTState(int ni){
            nativeInt = ni;
        }
    }

    /**
     * One bit a storage device, as JacStateManager numbers them.
     */
    public static class StorageState {
        private int storage = 0;

        public void setStorageState(int bit, boolean bInsert){
            // bit is a mask. Starting from 0b01, setStorageState(0b10, true) gives 0b11, and
            // setStorageState(0b01, false) then gives 0b10.
            storage = bInsert ? (storage | bit) : (storage & ~bit);
        }

        /**
         * Returns the combined mask, the same form that OnStorage receives.
         */
        public int toInteger(){
            return storage;
        }
    }


    /**
     * These hooks do nothing here. Overrides run on the handler's thread, one message at a time.
     */
    public void OnBrake(boolean bState){

    }
    public void OnBackCar(boolean bState){

    }
    public void OnDisplay(boolean bState){

    }
    public void OnMute(boolean bState){

    }
    public void OnPhone(eCallState eState, String number){

    }
    public void OnBtConnect(eBTState eState){

    }
    public void OnGpsVisable(boolean bState){

    }
    public void OnStorage(int storage){

    }
    public void OnLamp(boolean bState){

    }
    public void OnPower(ePowerState eState){

    }

    public void OnGis(boolean bState){

    }

    /**
     * The remote side registers this Binder to deliver state changes into this object.
     */
    public IBinder asBinder(){
        return jacState;
    };
}
