/*
 * Acts as the service-side hub between the serial link and client callbacks. McuSerial delivers
 * each packet to Send2App, which looks up the listeners registered for that command byte in
 * mMapBinder and calls each one still alive. Register links a death handler to every callback, so
 * a client that dies is unregistered automatically. Outgoing Send2Mcu calls pass through a
 * monopoly filter guarded by MONOPOLY_LOCK. Init and DeInit share a static reference count, so the
 * serial port and the optional socket server start with the first Init and stop with the last
 * DeInit.
 */
package com.eltenix.mcu;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.eltenix.atc.LocalSocketServer;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class McuManager implements McuSerial.AppCallback {

	static private final String TAG = "McuServer";

	private McuSerial mcuSerial;

	// @brief:for safe callback
	protected class McuCallbackDeathHandler implements IBinder.DeathRecipient {
		private IBinder mBinder;
		private IMcuCallback mCb;
		private String id;
		private byte[] cmds;
		
		public McuCallbackDeathHandler(String id, byte[] cmds, IBinder binder) {
			this.id = id;
			this.mBinder = binder;
			this.cmds = cmds;
			this.mCb = IMcuCallback.Stub.asInterface(binder);
		}
		
		public void linkDeath() throws RemoteException {
			mBinder.linkToDeath(this, 0);
		}

		public void unlinkDeath() {
			mBinder.unlinkToDeath(this, 0);
		}
		
		@Override
		public void binderDied() {		
			UnRegister(id, cmds, mBinder);
		}

		public IBinder getBinder() {
			return mBinder;
		}
		
		public IMcuCallback getMcuCallback() {
			return mCb;
		}

		public String getId(){
			return id;
		}
	}

	// 分发协议
	TreeMap<Integer,LinkedList<McuCallbackDeathHandler>> mMapBinder = new TreeMap<Integer,LinkedList<McuCallbackDeathHandler>>();

	LocalSocketServer localSocket4Atc;
	// @brief: 注册监听
	// @remark: 只处理第一个命令
	public boolean Register(String id, byte[] cmds, IBinder binder) {
		synchronized (mMapBinder) {
			try {
				// Only the first command is processed: both branches below return inside the loop.
				// An empty array skips the loop and returns false.
				for (int itcmd : cmds) {
					LinkedList<McuCallbackDeathHandler> list;
					if (!mMapBinder.containsKey(itcmd)) {
						list = new LinkedList<McuCallbackDeathHandler>();
						mMapBinder.put(itcmd, list);
					} else {
						list = mMapBinder.get(itcmd);
					}

					// check if registered
					Iterator<McuCallbackDeathHandler> iterator = list.iterator();
					while (iterator.hasNext()) {
						McuCallbackDeathHandler it = iterator.next();
						// A binder already listed for this command counts as success and is not
						// linked a second time.
						if (it.getBinder().equals(binder)) {
							LogUtils.LOGE(TAG, id+".Register: repeat cmd:" + XUtils.Byte2Hex((byte) (itcmd & 0xff)));
							return true;
						}
					}

					LogUtils.LOGE(TAG, id+".Register:" + XUtils.Byte2Hex((byte) (itcmd & 0xff)));
					McuCallbackDeathHandler element = new McuCallbackDeathHandler( id, cmds, binder );
					element.linkDeath();
					// push adds at the head of the list, so the newest listener is called first in
					// Send2App.
					list.push(element);
					
					// return
					return true;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	// @brief: 移除监听
	// @return: 返回true表示实际移除
	public boolean UnRegister(String id, byte[] cmds, IBinder iBinder) {
		boolean bRet = false;
		synchronized (mMapBinder) {
			try {
				// A binder listed under several commands is removed from each one and unlinked
				// once per entry.
				for (int itcmd : cmds) {
					LogUtils.LOGE(TAG, id+".UnRegister:" + XUtils.Byte2Hex((byte) (itcmd & 0xff)));
					if (mMapBinder.containsKey(itcmd)) {
						LinkedList<McuCallbackDeathHandler> list = mMapBinder.get(itcmd);

						Iterator<McuCallbackDeathHandler> iterator = list.iterator();
						while (iterator.hasNext()) {
							McuCallbackDeathHandler it = iterator.next();
							if (it.getBinder().equals(iBinder)) {
								it.unlinkDeath();
								iterator.remove();
								bRet = true;
							}
						}

						// An empty list is dropped so that containsKey in Send2App and Register
						// reflects only live registrations.
						if (list.isEmpty()) {
							mMapBinder.remove(itcmd);
							bRet = true;
						}
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}

	Boolean mbMonopoly = false;
	byte[] mCmdsMonopoly;
	private final Object MONOPOLY_LOCK = new Object();

	public boolean Monopoly( String id, boolean bEntry, byte[] cmds ) {
		try {
			synchronized (MONOPOLY_LOCK) {
				mbMonopoly = bEntry;
				// A null cmds always leaves monopoly mode, even when bEntry is true.
				if (cmds!=null) {
					LogUtils.LOGE(id+".Monopoly", "cmds: " + XUtils.ByteArrToHex(cmds));
					mCmdsMonopoly = cmds;
				} else {
					mCmdsMonopoly = null;
					mbMonopoly = false;
				}
				LogUtils.LOGE(id+".Monopoly", mbMonopoly ? "Entry" : "Leave");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return mbMonopoly;
	}

	
	public boolean Send2Mcu(String id, byte cmd, byte[] arrData, int len, boolean need_ack, int mask) {
		try {
			if (id==null) return false;
			if (LogDebug.IS_DEBUG_WRITE()) 
				LogUtils.LOGE(id+".App2Mcu", "cmd:" + XUtils.Byte2Hex(cmd) + " data_len:" + arrData.length + " len:" + len + " need ack:" + need_ack + " mask:" + mask);
			
			// The lock is held through the serial send, so the monopoly mode cannot change between
			// the check and the write.
			synchronized( MONOPOLY_LOCK ) {
				// 独占模式下只发送指定的命令
				if (mbMonopoly && mCmdsMonopoly!=null) {
					// For example, with monopoly set to {0x10} a send of 0x10 goes out, while 0x20
					// is logged and returns false.
					for( byte itMCmd : mCmdsMonopoly ) {
						if ( itMCmd==cmd ) {
							mcuSerial.Send2Mcu(cmd, arrData, len, need_ack, mask);
							return true;
						}
					}
					LogUtils.LOGE(TAG, "Under Monopoly Mode ignore Cmd:" + XUtils.Byte2Hex(cmd));
					return false;
				}else {
					mcuSerial.Send2Mcu(cmd, arrData, len, need_ack, mask);
				}
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Static, so it counts Init calls across every McuManager instance, while each instance holds
	 * its own McuSerial.
	 */
	private static AtomicInteger giReference = new AtomicInteger(0);

	public McuManager() {
		// The property chooses the UART device and falls back to ttyMT1; the baud rate is always
		// 115200.
		this.mcuSerial = new McuSerial( SystemProperties.get("persist.eltenix.uartport", UART_TTY1),UART_BAUD );
		if (SystemProperties.getBoolean("persist.eltenix.supportics", false)) {
			localSocket4Atc = new LocalSocketServer();
		}
	}

	private static final String UART_TTY1 = "/dev/ttyMT1";
	private static final String UART_TTY2 = "/dev/ttyMT2";
	private static final int UART_BAUD = 115200;

	public void Init(Context context) {
		// getAndIncrement returns the old count, so only the call that finds zero opens the serial
		// link.
		if (giReference.getAndIncrement() == 0) {
			LogUtils.LOGE(TAG, "ElteNix McuManager Running!!!");

			this.mcuSerial.Init(this);
			if (localSocket4Atc != null) {
				localSocket4Atc.Init( context );
			}
		}
	}

	public void DeInit(Context context) {
		// Teardown runs when the last Init is matched; an extra DeInit resets the count to zero.
		if (giReference.decrementAndGet() <= 0) {
			if (localSocket4Atc != null) {
				localSocket4Atc.DeInit( context );
			}
			this.mcuSerial.DeInit();
			giReference.set(0);
		}
	}

	// @brief: 发送到应用;
	@Override
	public void Send2App(final byte byCmd, final byte[] byCmdDatas, final byte byDataLen, final int iMask) {
		if (LogDebug.IS_DEBUG_READ())
			McuDef.LogHex("Send2App", byCmd, byCmdDatas, byDataLen);

		// 分发协议
		int key = byCmd;
		LinkedList<McuCallbackDeathHandler> list = null;
		// a copy, so Register and UnRegister may change the map while the packet is handed out
		synchronized (mMapBinder) {
			if (mMapBinder.containsKey(key)) list = new LinkedList<McuCallbackDeathHandler>(mMapBinder.get(key));
		}
		if (list != null) {
			// Dead binders are skipped rather than removed; their removal is left to binderDied.
			// An exception from one callback is caught, so the remaining listeners still receive
			// the packet.
			Iterator<McuCallbackDeathHandler> iter = list.iterator();
			while (iter.hasNext()) {
				McuCallbackDeathHandler it = iter.next();
				try {
					if (it.getBinder().isBinderAlive()) {
						// The mask with 0xff turns the signed byte length into 0..255, so
						// (byte)0xC8 arrives as 200 instead of -56.
						it.getMcuCallback().OnMcuData(byCmd, byCmdDatas, byDataLen & 0xff, iMask);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
