/*
 * Describes a message as a kind from eMessage plus one untyped extra payload, created only through
 * the Obtain factories. eMessage lists command kinds followed by state kinds, each numbered in
 * declaration order, and nativeToType maps a number back to its kind. The typed getters cast the
 * extra, so a caller must know which payload type goes with each kind, such as Source, PhoneExtra,
 * Boolean, Integer or String.
 */
package com.eltenix.source;

import android.content.Intent;

import com.eltenix.common.ExtraData;
import com.eltenix.state.JacState;

public class JacMessage {
	
	/**
	 * Page target payload: a page name, optional extra data, and Intent flags that default to
	 * FLAG_ACTIVITY_NEW_TASK when none are given.
	 */
	public static class Source {
		public String page;
		public ExtraData extraData;
		public int flag;
		public Source(String page) {
			this(page, null);
		}
		public Source(String page, ExtraData extraData){
			this(page, extraData, Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		public Source(String page, ExtraData extraData, int flag) {
			this.page = page;
			this.extraData = extraData;
			this.flag = flag;
		}
	}
	
	public static enum eMessage {
		/**
		 * Each constant takes eMessagePOS and then increments it, so numbers follow declaration
		 * order: MSG_CMD_INIT is 0, MSG_STATE_MCU_READY is 14 and MSG_STATE_NAVIGATION is 24.
		 */
		MSG_CMD_INIT(eMessagePOS++),
		MSG_CMD_DEINIT(eMessagePOS++),
		
		MSG_CMD_SYSTEM_READY(eMessagePOS++),
		MSG_CMD_POWER(eMessagePOS++),
		MSG_CMD_STANDBY(eMessagePOS++),
		MSG_CMD_SHUTDOWN(eMessagePOS++),
		MSG_CMD_RESETARM(eMessagePOS++),
		MSG_CMD_REBOOT(eMessagePOS++),
		MSG_CMD_SOURCE(eMessagePOS++),
		MSG_CMD_DISPLAY(eMessagePOS++),
		MSG_CMD_MUTE(eMessagePOS++),
        MSG_CMD_KEY(eMessagePOS++),
		MSG_CMD_LASTMEMORY(eMessagePOS++),
        MSG_CMD_EXEC_CACHE(eMessagePOS++),

		MSG_STATE_MCU_READY(eMessagePOS++),
		MSG_STATE_DEVICE(eMessagePOS++),
		MSG_STATE_BACKCAR(eMessagePOS++),
		MSG_STATE_BRAKE(eMessagePOS++),
		MSG_STATE_DISPLAY(eMessagePOS++),
		MSG_STATE_MUTE(eMessagePOS++),
		MSG_STATE_BTCONNECT(eMessagePOS++),
		MSG_STATE_PHONE(eMessagePOS++),
		MSG_STATE_LAMP(eMessagePOS++),
		MSG_STATE_PACKAGE(eMessagePOS++),
		MSG_STATE_NAVIGATION(eMessagePOS++);
		
		/**
		 * Must list the constants in declaration order so that sTypes[n].nativeInt equals n; a new
		 * constant has to be inserted here at the same position.
		 */
		private static eMessage[] sTypes = { MSG_CMD_INIT, MSG_CMD_DEINIT,
				
                MSG_CMD_SYSTEM_READY, MSG_CMD_POWER, MSG_CMD_STANDBY,
                MSG_CMD_SHUTDOWN, MSG_CMD_RESETARM, MSG_CMD_REBOOT,
                MSG_CMD_SOURCE, MSG_CMD_DISPLAY, MSG_CMD_MUTE,MSG_CMD_KEY,
                MSG_CMD_LASTMEMORY,MSG_CMD_EXEC_CACHE,
                
                MSG_STATE_MCU_READY, MSG_STATE_DEVICE, MSG_STATE_BACKCAR, MSG_STATE_BRAKE, MSG_STATE_DISPLAY, MSG_STATE_MUTE,
				MSG_STATE_BTCONNECT, MSG_STATE_PHONE, MSG_STATE_LAMP, MSG_STATE_PACKAGE, MSG_STATE_NAVIGATION};

		public int nativeInt;
		
		/**
		 * Looks up by array index, so any value outside 0 to 24 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static eMessage nativeToType(int nativeState) {
			return sTypes[nativeState];
		}

		eMessage(int nativeState) {
			nativeInt = nativeState;
		}
	}
	
	/**
	 * Read and advanced by each eMessage constructor; it is 0 when the enum initializes, which
	 * gives the first constant the number 0.
	 */
	private static int eMessagePOS = 0;
	
	public eMessage iWhat;
	private Object extra;
	private JacMessage(eMessage iwhat, Object extra) { 
		this.iWhat = iwhat;
		this.extra = extra;
	}
	
	public static JacMessage Obtain(eMessage iwhat, Object arg) {
		return new JacMessage(iwhat, arg);
	}
	
	public static JacMessage Obtain(eMessage iwhat) {
		return new JacMessage(iwhat, null);
	}
	/**
	 * Unboxing cast: throws ClassCastException if the extra holds another type, and
	 * NullPointerException if it is null, as after Obtain(iwhat) with no argument.
	 */
	public boolean getBooleanExtra() {
		return (Boolean) extra;
	}
	public int getIntExtra() {
		return (Integer) extra;
	}
	public String getStringExtra() {
		return (String) extra;
	}

	public Object getExtra() {
        return extra;
    }

	/**
	 * Plain cast; returns null when the message was obtained without an extra.
	 */
	public Source getSource() {
		return (Source) extra;
	}
	
	/**
	 * Phone payload pairing a call state with a number; the one-argument constructor sets
	 * callNumber to an empty string.
	 */
	public static class PhoneExtra {
        public String callNumber = "";
        public JacState.eCallState callState;

        public PhoneExtra(JacState.eCallState callState, String callNumber) {
			this.callNumber = callNumber;
			this.callState = callState;
        }

        public PhoneExtra(JacState.eCallState callState) {
            this.callNumber = "";
            this.callState = callState;
        }
    }
	
	public PhoneExtra getPhoneExtra() {
		return (PhoneExtra) extra;
	}
}
