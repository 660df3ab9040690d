/*
 * Arbitrates key focus among binder clients and routes hardware key events to them or to the
 * system. Clients call requestKeyFocus and abandonKeyFocus. Each client is wrapped in a
 * KeyFocusDeathHandler and kept in stackKeyListener under LOCK_KEYFOCUS. The top entry is the
 * current focus holder, and it is told 1 on gain and 0 on loss. sendKeyEvent only queues an event
 * on mKeyDispatcher, the thread started in the constructor. That thread offers each event first to
 * the top holder, then, for UP actions, to handleByJacSystem, and finally to Android as a
 * synthetic key code. A client whose process dies has its focus abandoned through its death
 * handler.
 */
package com.eltenix.key;

import android.app.Instrumentation;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.ExtraData;
import com.eltenix.common.ListThread;
import com.eltenix.common.LogUtils;
import com.eltenix.common.Stack;
import com.eltenix.key.KeyDef.KeyAction;
import com.eltenix.key.KeyDef.KeyType;
import com.eltenix.source.JacMessage;
import com.eltenix.source.SourceMgr;

import java.util.Iterator;

/**
 * Manage the key.
 *
 * 	1. manage key focus.
 * 	2. distribution key.
 */
public class KeyManager
{
	private static final String TAG = "KeyManager";

	/**
	 * Called from the dispatcher thread when a KEY_POWER UP event was not consumed by the focus
	 * holder.
	 */
	public interface OnPowerListener
	{
		public abstract void OnPowerKey();
	}

	//监听powerkey事件
	private OnPowerListener mPowerlistener;
	/**
	 * A null listener turns power handling into a no-op, but handleByJacSystem still reports
	 * KEY_POWER as handled.
	 */
	public void setPowerlistener(OnPowerListener listener){
		mPowerlistener = listener;
	}

	/**
	 * Wraps one client binder, and getId gives the handler's identity. Handlers are registered for
	 * death notification so that a dying client's focus entry is removed.
	 */
	protected class KeyFocusDeathHandler implements IBinder.DeathRecipient
	{
		private IBinder mCb;
		private String packageName = "";		//package name of binder
		/**
		 * If the binder is already dead, packageName stays empty; it is only used in log lines.
		 * The package name is resolved from the value the client returns from getDescriptor, which
		 * is a remote call.
		 */
		KeyFocusDeathHandler(IBinder cb)
		{
			mCb = cb;
			//ping binder
			if (!mCb.pingBinder())
			{
				return;
			}
			try
			{
				packageName = SourceMgr.getProssNameByPid(context, getKeyFocusCallback().getDescriptor());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * abandonKeyFocus finds the entry whether it is the top of the stack or lower down.
		 */
		public void binderDied()
		{
			LogUtils.LOGE(TAG, "key focus client died:" + getId());
			try
			{
				abandonKeyFocus(mCb);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Skipped for a dead binder, which cannot be linked.
		 */
		public void linkDeath()
		{
			if (mCb == null || !mCb.pingBinder())
			{
				return;
			}
			try
			{
				mCb.linkToDeath(this, 0);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void unlinkDeath()
		{
			if (mCb == null || !mCb.pingBinder())
			{
				return;
			}
			try
			{
				mCb.unlinkToDeath(this, 0);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public IKeyFocusCallback getKeyFocusCallback()
		{
			return IKeyFocusCallback.Stub.asInterface(mCb);
		}

		public String getId()
		{
			return getIdForKeyFocusListener(mCb);
		}

		public String getPackageName()
		{
			return packageName;
		}

		/**
		 * Returns false on a dead binder or a RemoteException, so the dispatcher falls through to
		 * system handling.
		 */
		public boolean OnKeyEvent(int nKeyType, int nKeyAction)
		{
			if (!mCb.pingBinder())
			{
				return false;
			}
			try
			{
				return getKeyFocusCallback().OnKeyEvent(nKeyType, nKeyAction);
			} catch (RemoteException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * This class passes 1 when focus is gained and 0 when it is lost.
		 */
		public void OnKeyFocusChange(int ifocus)
		{
			if (!mCb.pingBinder())
			{
				return;
			}
			try
			{
				getKeyFocusCallback().OnKeyFocusChange(ifocus);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The id is this manager's toString followed by the binder's toString, so two handlers match
	 * when their binders print the same. A null binder yields the manager string alone.
	 */
	private String getIdForKeyFocusListener(IBinder l)
	{
		if (l == null)
		{
			return toString();
		}
		return toString() + l.toString();
	}

	private Context context;

	public KeyManager(Context context, EltenixManagerService.JacSystem jacSystem)
	{
		this.context = context;
		this.jacSystem = jacSystem;
		//init key dispatcher
		mKeyDispatcher.start();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		mKeyDispatcher.exit();
	}

	/**
	 * Guards stackKeyListener. Focus callbacks are made after the lock is released, so remote
	 * calls never run while it is held.
	 */
	private final Object LOCK_KEYFOCUS = new Object();
	private Stack<KeyFocusDeathHandler> stackKeyListener = new Stack<KeyFocusDeathHandler>();

	/**
	 * 申请key焦点
	 *
	 * @param cb 会回调接口OnKeyFocusChange通知用户获得key焦点了
	 * @throws RemoteException
	 */
	public void requestKeyFocus(IBinder cb) throws RemoteException
	{
		String strId = getIdForKeyFocusListener(cb);
		LogUtils.LOGD(TAG, "requestKeyFocus: ++" + strId);
		KeyFocusDeathHandler nKeyFocusOld = null;
		KeyFocusDeathHandler nKeyFocusNew = null;
		synchronized (LOCK_KEYFOCUS)
		{
			// Only a match at the top counts as "already has focus"; a match lower down is moved
			// to the top instead.
			nKeyFocusNew = stackKeyListener.peek();
			//这里一定得是栈顶
			if (nKeyFocusNew != null && nKeyFocusNew.getId().equals(strId))
			{
				LogUtils.LOGE(TAG, "requestKeyFocus: has been requested. " + nKeyFocusNew.getPackageName());
			}
			else {
				// Example: with stack [A, B] and B on top, a request from A removes A and pushes
				// it, giving [B, A]. B is then told 0 and A is told 1.
				nKeyFocusOld = nKeyFocusNew;
				nKeyFocusNew = null;
				Iterator<KeyFocusDeathHandler> iter = stackKeyListener.iterator();
				KeyFocusDeathHandler pKFNeedNotify = null;
				while (iter.hasNext())
				{
					pKFNeedNotify = iter.next();
					if (pKFNeedNotify.getId().equals(strId))
					{
						stackKeyListener.remove(iter);
						break;
					} else
					{
						pKFNeedNotify = null;
					}
				}
				// A non-matching entry resets this to null, so it is null here only if no entry
				// matched. In that case a fresh handler is created and linked for death
				// notification.
				if (pKFNeedNotify == null)
				{
					pKFNeedNotify = new KeyFocusDeathHandler(cb);
					pKFNeedNotify.linkDeath();
				}

				stackKeyListener.push(pKFNeedNotify);
				nKeyFocusNew = pKFNeedNotify;
			}
		}
		// When there was no previous holder, only the new holder is notified.
		if (nKeyFocusOld != null)
		{
			nKeyFocusOld.OnKeyFocusChange(0);
			LogUtils.LOGE(TAG, "loss key focus: " + nKeyFocusOld.getPackageName());
		}
		if (nKeyFocusNew != null)
		{
			nKeyFocusNew.OnKeyFocusChange(1);
			LogUtils.LOGE(TAG, "gain key focus: " + nKeyFocusNew.getPackageName());
		}
		LogUtils.LOGD(TAG, "requestKeyFocus:--" + strId);
	}

	public void abandonKeyFocus(IBinder cb) throws RemoteException
	{
		// An unknown id changes nothing and notifies no one. Only the removed client is told 0;
		// the entry that becomes the new top receives no OnKeyFocusChange call here.
		String strId = getIdForKeyFocusListener(cb);
		LogUtils.LOGD(TAG, "abandonKeyFocus: ++" + strId);
		KeyFocusDeathHandler pKFLossFocus = null;
		synchronized (LOCK_KEYFOCUS)
		{
			pKFLossFocus = stackKeyListener.peek();
			if (pKFLossFocus == null || !pKFLossFocus.getId().equals(strId))
			{
				pKFLossFocus = null;
				Iterator<KeyFocusDeathHandler> iter = stackKeyListener.iterator();
				KeyFocusDeathHandler pTmp = null;
				while (iter.hasNext())
				{
					pTmp = iter.next();
					if (pTmp.getId().equals(strId))
					{
						pKFLossFocus = pTmp;
						iter.remove();
						break;
					}
				}
			} else
			{
				stackKeyListener.pop();
			}
		}
		if (pKFLossFocus != null)
		{
			LogUtils.LOGE(TAG, "abandonKeyFocus: " + pKFLossFocus.getPackageName());
			pKFLossFocus.OnKeyFocusChange(0);
			// Unlinking after removal keeps a later process death from calling abandonKeyFocus
			// again for this entry.
			pKFLossFocus.unlinkDeath();
		}

		LogUtils.LOGD(TAG, "abandonKeyFocus: --" + strId);
	}

	/**
	 * Returns true once the event is queued, not once it is handled. It returns false only if the
	 * dispatcher is null or Push throws.
	 */
	public boolean sendKeyEvent(KeyType keyType, KeyAction keyAction) throws RemoteException
	{
		boolean bRet = false;
		try
		{
			if (mKeyDispatcher != null)
			{
				mKeyDispatcher.Push(new JacKeyEvent(keyType, keyAction));
				bRet = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * A queued key event. The single-argument constructor defaults the action to KEY_ACTION_UP.
	 */
	class JacKeyEvent
	{
		KeyType keyType;
		KeyAction keyAction;

		JacKeyEvent(KeyType _keyType, KeyAction _keyAction)
		{
			this.keyType = _keyType;
			this.keyAction = _keyAction;
		}

		JacKeyEvent(KeyType _keyType)
		{
			this.keyType = _keyType;
			this.keyAction = KeyAction.KEY_ACTION_UP;       //默认是键盘抬起
		}
	}

	private EltenixManagerService.JacSystem jacSystem;

	/**
	 * Field initializers run before the constructor body, so this thread already exists when the
	 * constructor starts it.
	 */
	private ListThread mKeyDispatcher = new ListThread()   //key事件分发
	{
		@Override
		public void run()
		{
			super.run();
			while (isRuning())
			{
				//取出消息，直接执行，不需要新线程
				WaitforSignalObject(1000);
				try
				{
					JacKeyEvent keyObj = (JacKeyEvent) Pop();
					while (keyObj != null)
					{
						boolean bExecute = false;
						//keyFocus
						KeyFocusDeathHandler keyFocus = null;
						synchronized (LOCK_KEYFOCUS)
						{
							// Only the peek is locked; the remote OnKeyEvent call below runs
							// outside the lock.
							keyFocus = stackKeyListener.peek();
						}
						LogUtils.LOGD(TAG, "dispatch key:" + keyObj.keyType + " action:" + keyObj.keyAction);
						if (keyFocus != null)
						{
							bExecute = keyFocus.OnKeyEvent(keyObj.keyType.nativeInt, keyObj.keyAction.nativeInt);
							if (bExecute)
							{
								LogUtils.LOGD(TAG, "key:" + keyObj.keyType + " has been handled by " + keyFocus.getPackageName());
							}
						}
						if (!bExecute)
						{
							// Only UP actions reach JacSystem. IDLE, DOWN_SHORT and DOWN_LONG
							// events that the holder does not consume are dropped.
							if (keyObj.keyAction == KeyAction.KEY_ACTION_UP)
							{
								bExecute = handleByJacSystem(keyObj.keyType);
								if (bExecute)
								{
									LogUtils.LOGD(TAG, "key:" + keyObj.keyType + " has been handled by JacSystem");
								}
							}
						}
						if (!bExecute)
						{
							if (keyObj.keyAction == KeyAction.KEY_ACTION_UP)
							{
								dispatch2Android(keyObj.keyType);
							} else if (keyObj.keyAction == KeyAction.KEY_ACTION_DOWN_DURATION)
							{  //长按的话 只支持上下键
								// Each DOWN_DURATION event for a supported key sends a full
								// down-up pair to Android. Repeated duration events therefore give
								// repeated volume steps.
								if (isDurationSupportKey(keyObj.keyType))
								{
									dispatch2Android(keyObj.keyType);
								}
							}
						}
						keyObj = (JacKeyEvent) Pop();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Returns true when the key was consumed. Keys without a case return false, so they go on
		// to dispatch2Android.
		private boolean handleByJacSystem(KeyType keyType) throws Exception
		{
			boolean bExcuted = true;
			switch (keyType)
			{
				case KEY_POWER:  //电源键
					if(mPowerlistener!=null){
						mPowerlistener.OnPowerKey();
					}
					break;

				case KEY_MODE:
					jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE));
					break;

				case KEY_DISP_CLK:  //时钟
					jacSystem.CmdSource("home",
							new ExtraData().put("device",
									"clock"));
					break;

				case KEY_BAND: //切换频道
					jacSystem.CmdSource("fm",
							new ExtraData().put("device",
									"band"));
					break;

				case KEY_FM:
					jacSystem.CmdSource("fm",
							new ExtraData().put("device",
									"fm"));
					break;
				case KEY_AM:
					jacSystem.CmdSource("fm",
							new ExtraData().put("device",
									"am"));
					break;
				case KEY_SETTING: //跳转设置界面
					jacSystem.CmdSource(
							"setting");
					break;
				case KEY_BGLIGHT: //切换背光
					jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY));
					break;
				case KEY_PHOTO:
					jacSystem.CmdSource(
							"image");
					break;
				case KEY_GPS:
					jacSystem.CmdSource(
							"gps");
					break;
				case KEY_AUDIO:
					jacSystem.CmdSource(
							"music");
					break;
				case KEY_VIDEO:
					jacSystem.CmdSource(
							"video");
					break;
				case KEY_BT:
					jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_KEY, keyType));
					break;
				case KEY_MUTE:
					jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_MUTE));
					break;
				case KEY_BTMUSIC:
					jacSystem.CmdSource(
							"a2dp");
					break;
				case KEY_SYSINFO:
					jacSystem.CmdSource(
							"sysinfo");
					break;
				// Both call keys are forwarded but reported as unhandled, so they also reach
				// dispatch2Android. It has no mapping for them, so nothing is sent.
				case KEY_ANSWER:  //接听电话,放给电话处理
				case KEY_HANGUP: //挂断电话，放给电话处理
					jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_KEY, keyType));
					bExcuted = false;
					break;
				case KEY_EQ:
					jacSystem.CmdSource(
							"eq");
					break;
				case KEY_AUX:
					jacSystem.CmdSource(
							"avin");
					break;
				case KEY_SPEECH://语音助手
					jacSystem.CmdSource(
							"speech");
					break;
				case KEY_TV:
					jacSystem.CmdSource(
							"dtv");
					break;
				case KEY_DVR:
					jacSystem.CmdSource(
							"dvr");
					break;
				case KEY_DVD:
					jacSystem.CmdSource(
							"dvd");
					break;
				case KEY_LINK:
					jacSystem.CmdSource(
							"elink");
					break;
				case KEY_MENU:
					jacSystem.CmdSource(
							"app");
					break;
				default:
					bExcuted = false;
					break;
			}
			return bExcuted;
		}

	    // Sends synthetic events from the dispatcher thread. sendKeyDownUpSync must not be called
	    // on the application's main thread.
	    Instrumentation inst = new Instrumentation();
		//给Android发送按键事件
		private void dispatch2Android(KeyType keyType) throws Exception
		{
			int keyCode = 0;
			LogUtils.LOGD(TAG, "dispatch key to android system:" + keyType);
			switch (keyType)
			{

				case KEY_MUTE:
					keyCode = KeyEvent.KEYCODE_MUTE;
					break;

				case KEY_HOME:
					keyCode = KeyEvent.KEYCODE_HOME;
					break;

				case KEY_BACK:
					keyCode = KeyEvent.KEYCODE_BACK;
					break;

				case KEY_PPAUSE:    //暂停/播放
					keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
					break;

				case KEY_PLAY:    //播放
					keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
					break;

				case KEY_PAUSE:    //暂停
					keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
					break;

				case KEY_NEXT:
					keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
					break;

				case KEY_PREV:
					keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
					break;

				case KEY_FB:
					keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
					break;

				case KEY_FF:
					keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
					break;

				case KEY_VOL_INC:
					keyCode = KeyEvent.KEYCODE_VOLUME_UP;
					break;

				case KEY_VOL_DEC:
					keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
					break;

				case KEY_LIST:
					keyCode = KeyEvent.KEYCODE_TAB;
					break;

				default:
					break;
			}
			// 0 means no mapping for this key type, so no event is injected.
			if (keyCode != 0)
			{
				inst.sendKeyDownUpSync(keyCode);
			}
		}
	};

	/**
	 * 倒车是否遮蔽该Key
	 */
	public boolean isBackCarFilterKey(KeyType keyType)
	{
		// With only a default case, every key type returns true.
		switch (keyType)
		{
			default:
				return true;
		}
	}

	/**
	 * 电话过滤
	 */
	public boolean isPhoneFilterKey(KeyType keyType)
	{
		// Power, Bluetooth, mute, answer, hang-up and volume keys return false; every other key
		// returns true.
		switch (keyType)
		{
			case KEY_POWER:
			case KEY_BT:
			case KEY_MUTE:
			case KEY_ANSWER:
			case KEY_HANGUP:
			case KEY_VOL_INC:
			case KEY_VOL_DEC:
				return false;
			default:
				return true;
		}
	}

	/**
	 * 休眠过滤
	 */
	public boolean isSleepFilterKey(KeyType keyType)
	{
		// Only power, play and pause return false.
		switch (keyType)
		{
			case KEY_POWER:
			case KEY_PLAY:
			case KEY_PAUSE:
				return false;
			default:
				return true;
		}
	}


	/**
	 * 是否支持长按事件
	 */
	public boolean isDurationSupportKey(KeyType keyType)
	{
		// The dispatcher uses this to decide which DOWN_DURATION events are forwarded to Android.
		switch (keyType)
		{
			case KEY_VOL_INC:
			case KEY_VOL_DEC:
				return true;
			default:
				return false;
		}
	}

}
