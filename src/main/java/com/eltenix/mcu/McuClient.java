/*
 * Bridges one app process to the MCU service found through EltenixManager: outgoing commands go
 * through the proxy, and incoming packets arrive on a binder callback. Init must run first,
 * because it names the client, starts the worker HandlerThread and fetches the proxy. OnMcuData
 * wraps each packet in a Message and posts it to the worker thread. handleMessage then hands it to
 * the McuParse parser and after that to the McuDataListener, one packet at a time. Register and
 * UnRegister subscribe this client's callback binder to a command byte under the client's TAG.
 */
package com.eltenix.mcu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.eltenix.EltenixManager;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.protocol.McuParse;
import com.eltenix.source.SourceMgr;

public class McuClient implements Handler.Callback {

	/**
	 * Serves both as the log tag and as the id the service keys registrations, sends and monopoly
	 * requests by.
	 */
	private String TAG = "McuClient";
	private Handler mWorkerHandler;
	private HandlerThread mHandlerThread;

	
	// 下面是进程内使用的变量
	private EltenixManager mcuProxy;
	private McuDataListener mMcuDataListener;
	private McuParse mcuParse;
	
	public McuClient() {
	}
	
	public McuClient(String name) {
		if ( name!=null )	TAG = name;
	}

	/**
	 * Replaces the default name with the part of the process name after its last dot, so
	 * "a.b.radio" becomes "radio". With no dot, lastIndexOf gives -1 and the whole name is kept. A
	 * name passed to the constructor is never overwritten.
	 */
	public void getId(Context context) {
		if ( context!=null && TAG.equals("McuClient") ) {
			String currentProcessName = SourceMgr.getProssNameByPid(context, android.os.Process.myPid());
			if ( currentProcessName!=null ) {
				int iidx = currentProcessName.lastIndexOf('.');
				TAG = currentProcessName.substring(iidx + 1);
			}
		}
	}
	
	public boolean Register(byte cmd) {
		// Passes the same callback binder on every call, so the service sees repeated
		// registrations from this client as one listener.
		return mcuProxy.registerMcuListener(TAG, new byte[] { cmd }, callback.asBinder());
	}

	public boolean UnRegister(byte cmd) {
		return mcuProxy.unregisterMcuListener(TAG, new byte[] { cmd }, callback.asBinder());
	}

	// @brief: 发送命令到MCU, 需要应答
	public boolean Send2Mcu(byte cmd, byte[] arrData, byte byDataLen) {
		// Defaults to asking for an acknowledgement with mask 0.
		return Send2Mcu(cmd, arrData, byDataLen, true);
	}
    // @brief: 发送命令到MCU
    // @remark: 可通过参数指定是否需要应答
    public boolean Send2Mcu(byte cmd, byte[] arrData, byte byDataLen, boolean bNeedAck) {
        return Send2Mcu(cmd, arrData, byDataLen, bNeedAck, 0);        
    }
	// @brief: 发送命令到MCU
	// @return: false: 服务未连接或发送失败
	// @remark: 可通过参数指定是否需要应答及mask
	public boolean Send2Mcu(byte cmd, byte[] arrData, byte byDataLen, boolean bNeedAck, int mask) {
		if (mcuProxy != null) {
			return mcuProxy.send2Mcu(TAG, cmd, arrData, byDataLen, bNeedAck, mask);
		}
		return false;
	}
	
	public void EntryMonopolize( byte[] arrCmds ) {
        _Monopolize(true, arrCmds);
	}

	public void LeaveMonopolize() {
        _Monopolize(false, null);
	}
    /**
     * Failures from the proxy are only printed, so callers get no signal that entering or leaving
     * monopoly mode failed.
     */
    private void _Monopolize(boolean bEntry, byte[] arrCmds) {
        try{
            mcuProxy.monopoly(TAG, bEntry , arrCmds);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

	// @brief: 接收MCU过来的命令回调;use worker thread
	// @return: true:正常处理 false:处理异常
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch( msg.what ) {
			// Only MSG_MCU_DATA is handled; any other what falls through and still returns true.
			case McuDef.MSG_MCU_DATA:
				Bundle bd = msg.getData();
				if ( bd!=null ) {
					byte cmd = bd.getByte(McuDef.BUNDLE_KEY_CMD);
					byte[] pkt = bd.getByteArray(McuDef.BUNDLE_KEY_ARR);
					int iLen = bd.getInt(McuDef.BUNDLE_KEY_LEN);
					int iMask = bd.getInt(McuDef.BUNDLE_KEY_MASK);

					if (LogDebug.IS_DEBUG_READ())
						McuDef.LogHex(TAG+":RcvMcu:", cmd, pkt, iLen);
				
					// The parser sees the packet before the listener, so the listener can rely on
					// state the parser has already updated.
					if ( mcuParse != null ) mcuParse.parse(cmd, pkt, iLen);
					if (mMcuDataListener!=null)
						mMcuDataListener.RcvFromMcu(cmd, pkt, iLen, iMask);
				}
			}//switch
			
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// @detail: 分发MCU过来的命令;转到工作线程处理
	// @return: true:成功
	private IMcuCallback callback = new IMcuCallback.Stub() {
		@Override
		public boolean OnMcuData(byte bycmd, byte[] byData, int iLen, int iMask) throws RemoteException {
			
			Message message = Message.obtain();
			message.what = McuDef.MSG_MCU_DATA;
			message.setData(McuDef.newPacketBundle(bycmd, byData, iLen, false, iMask));
			// After DeInit there is no worker, and the packet is not taken.
			Handler handler = mWorkerHandler;
			return handler != null && handler.sendMessage(message);
		}
	};
	
	public interface McuDataListener
	{
		public void RcvFromMcu(byte bycmd, byte[] byData, int iLen, int iMask);
	}
	
	public void setMcuDataListener(McuDataListener mcuDataListener)
	{
		this.mMcuDataListener=mcuDataListener;
	}

	public void setMcuParse(McuParse mcuParse)
	{
		this.mcuParse=mcuParse;
	}
	@SuppressLint("WrongConstant")
	public void Init( Context context ) {

		getId(context);
		
		LogUtils.LOGE(TAG, "McuClient Init++:" + this);
		// Each client gets its own looper thread, named after the object.
		mHandlerThread = new HandlerThread(toString());
		mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
		mWorkerHandler = new Handler(looper, this);
		mcuProxy = (EltenixManager) context.getSystemService(EltenixManager.JAC_SERVICE);
		LogUtils.LOGE(TAG, "McuClient Init--:" + this);
	}

	public void DeInit( Context context ) {
		// quitSafely still delivers messages already queued, so packets received just before
		// teardown reach the listener.
		mHandlerThread.quitSafely();
		mWorkerHandler = null;
	}

}
