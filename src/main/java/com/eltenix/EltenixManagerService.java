/*
 * Runs a vehicle head unit's system logic as a binder service, handling it one message at a time
 * on a single background thread. Inputs are MCU reports (through McuParse listeners), key events,
 * a polled reverse GPIO line and binder calls. Each is turned into a JacMessage and pushed onto
 * the JacSystem queue, whose run loop handles messages in order and also runs a roughly 100 ms
 * GPIO poll and a once-per-second heartbeat, time and standby pass. The power state held by
 * JacStateManager decides which messages are handled and which keys reach KeyManager. The
 * constructor starts the thread and queues MSG_CMD_INIT; notifySystemReady must come later to
 * enable volume calls and signal boot completion.
 */
package com.eltenix;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.eltenix.audio.AudioImpl;
import com.eltenix.audio.AudioInc.JacAudioStream;
import com.eltenix.common.ExtraData;
import com.eltenix.common.ListThread;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.data.DataStore;
import com.eltenix.key.KeyDef;
import com.eltenix.key.KeyManager;
import com.eltenix.key.KeyManager.OnPowerListener;
import com.eltenix.mcu.McuClient;
import com.eltenix.mcu.McuManager;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;
import com.eltenix.prompt.PromptManager;
import com.eltenix.protocol.CmdDef;
import com.eltenix.protocol.McuParse;
import com.eltenix.protocol.McuParse.BackCarListener;
import com.eltenix.protocol.McuParse.BrakeListener;
import com.eltenix.protocol.McuParse.KeyListener;
import com.eltenix.protocol.McuParse.LampListener;
import com.eltenix.protocol.McuParse.McuVersionListener;
import com.eltenix.protocol.McuParse.MuteListener;
import com.eltenix.protocol.McuParse.PowerListener;
import com.eltenix.protocol.McuParse.SystemTimeListener;
import com.eltenix.source.JacMediaSession;
import com.eltenix.source.JacMessage;
import com.eltenix.source.JacMessage.PhoneExtra;
import com.eltenix.source.JacMessage.eMessage;
import com.eltenix.source.SourceMgr;
import com.eltenix.state.JacState.eBTState;
import com.eltenix.state.JacState.eCallState;
import com.eltenix.state.JacState.ePowerState;
import com.eltenix.state.JacStateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class EltenixManagerService extends IEltenixManager.Stub {

	private final static String TAG = "ElteNixManagerService";
	/**
	 * Static, so execInit does its work once per process until execDeInit sets it back to true.
	 */
	private static boolean mbFirstRun = true;
	public final static int SECOND = 1 * 1000;
	public final static int GPIO_BACKCAR = 51;
	public final static int GPIO_BOOT_FINISH = 54;
	public final static int GPIO_HIGH = 1;
	public final static int GPIO_LOW = 0;
	private Context context;
	private static McuClient mcuClient = new McuClient("JacKernel");
	/**
	 * MCU command codes registered with mcuClient in execMcuInit and unregistered in
	 * execMcuDeInit; both use this same array, so registration and removal stay matched.
	 */
	private static byte cmds[] = { CmdDef.CMD_M2A_KEY, CmdDef.CMD_M2A_MUTE, CmdDef.CMD_M2A_BACKCAR, CmdDef.CMD_M2A_BRAKE,
			CmdDef.CMD_M2A_LAMP, CmdDef.CMD_M2A_BATTERY, CmdDef.CMD_M2A_POWER, CmdDef.CMD_M2A_TIME,
			CmdDef.CMD_M2A_VERSION, CmdDef.CMD_M2A_HEATBEAT, (byte) 0x1F, (byte) 0x2F };
	private McuSender mcuSender = new McuSender(mcuClient);
	private McuParse mcuParse = new McuParse();
	private KeyManager keyManager;
	private McuManager mcuManager = new McuManager();
	private JacStateManager jacStateManager;
	private AudioImpl audioImpl;
	private JacMediaSession jacMediaSession;
	private static SourceMgr sourceManager;
	private JacNdk mJacNdk = new JacNdk();
	/**
	 * Debounces the reverse GPIO; it is polled only when the MCU does not report reverse itself.
	 */
	private BackCarEliminateJitter bcMonitor = new BackCarEliminateJitter();
	private DataStore mDS;
	private PromptManager promptManager = new PromptManager();
	/**
	 * Static; set once by execSystemReady. Until then, setStreamVolume and adjustStreamVolume
	 * return true and do nothing.
	 */
	private static boolean mbSystemReady = false;
	/**
	 * Stays null until execInit runs; the mute toggle and the sleep path in _execPower read it.
	 */
	private AudioManager mAM;
	/**
	 * Sends MCU key reports through sendKeyEvent, so they pass the same power, call and reverse
	 * filters as keys arriving over binder.
	 */
	private KeyListener keyListener = new KeyListener() {
		@Override
		public void onKeyClick(KeyDef.KeyType keyType, KeyDef.KeyAction keyAction) {
			try {
				sendKeyEvent(keyType.nativeInt, keyAction.nativeInt);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

    private PowerListener mcuPowerListener = new PowerListener() {
        @Override
        public void updatePower(boolean bOn) {
            LogUtils.LOGE(TAG, "updatePower:" + (bOn ? "power on" : "standby"));
            // The flag is inverted: MCU power off queues standby entry (true), and power on queues
            // standby exit (false).
            jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_STANDBY, !bOn));
        }

        @Override
        public void updateArmReadyFeedBack() {
            // The MCU confirmed ARM ready; execMcuReady answers by starting the heartbeat.
            jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_MCU_READY));
        }

    };

	private BrakeListener brakeListener = new BrakeListener() {
		@Override
		public void onBrake(boolean bBrake) {
			LogUtils.LOGE(TAG, "onBrake:" + bBrake);
			jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_BRAKE, bBrake));
		}
	};

	private MuteListener muteListener = new MuteListener() {
		@Override
		public void onMute(boolean bMute) {
			LogUtils.LOGE(TAG, "onMute:" + bMute);
			jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_MUTE, bMute));
		}

	};


	private BackCarListener backCarListener = new BackCarListener() {
		@Override
		public void onBackCar(boolean bBackCar) {
			LogUtils.LOGE(TAG, "onBackCar:" + bBackCar);
            // Reverse reports from the MCU are ignored unless DataStore says the MCU is the
            // reverse source; otherwise the GPIO poller is the source.
            if(DataStore.isMcuBackCar()) {
                if (bBackCar) {
                    // The source request is queued before the state message, so it is handled
                    // while isBackCar() is still false. If the order were swapped, MSG_CMD_SOURCE
                    // would find reverse active and go into the action cache instead of opening
                    // the page.
                    jacSystem.CmdSource("backcar");
                }
                jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_BACKCAR, bBackCar));
            }
		}
	};

	private LampListener lampListener = new LampListener() {
		@Override
		public void onLamp(boolean bLight) {
			LogUtils.LOGE(TAG, "onLamp:" + bLight);
			jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_LAMP, bLight));
		}

	};

	private McuVersionListener mcuVersionListener = new McuVersionListener() {
		@Override
		public void updateMcuVersion(String version) {
			LogUtils.LOGE(TAG, "updateMcuVersion:" + version);
			// The version is stored only once the DataStore instance exists.
			if (mDS != null) {
				mDS.setMcuVersion(version);
			}
		}

	};

	private JacSysTime jacSysTime = new JacSysTime();

	/**
	 * Collects the MCU clock, which arrives as two callbacks. The date callback only stores its
	 * values; the time callback applies them together with the last stored date. A date that
	 * arrives after the time therefore takes effect only at the next time update.
	 */
	private class JacSysTime implements SystemTimeListener {
		private int year;
		private int mon;
		private int day;
		private int hour;
		private int min;
		private int sec;
		/**
		 * Once true, Timer1sProc also sends CmdSystemTime to the MCU each second.
		 */
		private boolean bSynced = false;

		public boolean isSynced() {
			return bSynced;
		}

		@Override
		public void updateSystemDate(int year, int mon, int day) {
			this.year = year;
			this.mon = mon;
			this.day = day;
		}

		@Override
		public void updateSystemTime(int hour, int min, int sec) {
			this.hour = hour;
			this.min = min;
			this.sec = sec;

			setSystemTime();
		}

		private void setSystemTime() {
			try {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, mon);
				c.set(Calendar.DAY_OF_MONTH, day);
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, min);
				c.set(Calendar.SECOND, sec);
				LogUtils.LOGE(TAG, "setSystemTime:" + c);
				final long when = c.getTimeInMillis();

				// The clock is set only if the time in seconds fits in an int. A time whose
				// seconds count exceeds 2147483647 is skipped, but bSynced still becomes true.
				if (when / 1000 < Integer.MAX_VALUE) {
					((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(when);
				}
				bSynced = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The power key from KeyManager queues MSG_CMD_POWER, which toggles between on and sleep in
	 * execPower.
	 */
	private OnPowerListener powerListener = new OnPowerListener() {

		@Override
		public void OnPowerKey() {
			jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_POWER));
		}
	};

	private JacSystem jacSystem;

	/**
	 * Counter clamped to [iMin, iMax]; reset puts it at the integer midpoint, for example 4 for
	 * 0..8.
	 */
	class RangeNumber {
		int iMin = 0, iMax = 10, num = 0;

		public RangeNumber(int min, int max) {
			iMin = min;
			iMax = max;
			reset();
		}

		public int Inc() {
			// Saturating increment: at iMax the counter stays at iMax, so repeated low reads
			// cannot pass the limit.
			num = ++num > iMax ? iMax : num;
			return num;
		}

		public int Dec() {
			num = --num < iMin ? iMin : num;
			return num;
		}

		public void reset() {
			num = (iMin + iMax) / 2;
		}
	}

	/**
	 * Turns raw GPIO reads into a stable reverse flag. Low means reversing and high means not. Any
	 * change of the raw level resets the counter to 4. Take a switch to low: that read resets to 4
	 * and increments to 5, and the next three reads give 6, 7, 8. At 8 bBackCar becomes true, so
	 * four matching reads are needed to flip the flag.
	 */
	class BackCarEliminateJitter extends RangeNumber {
		private final static int BC_MIN = 0;
		private final static int BC_MAX = 8;
		/**
		 * Starts high (not reversing), so a first read of high does not count as a change.
		 */
		private long lastState = 1;
		private boolean bBackCar = false;

		public BackCarEliminateJitter() {
			super(BC_MIN, BC_MAX);
		}

		public void TimerProc() throws Exception {
			long state = mJacNdk.nativeReadGPIO(GPIO_BACKCAR);
			if (lastState != state) {
				lastState = state;
				reset();
			}
			if (state == GPIO_HIGH) {
				if (Dec() == BC_MIN) {
					bBackCar = false;
				}
			} else if (state == GPIO_LOW) {
				if (Inc() == BC_MAX) {
					bBackCar = true;
				}
			} else {
				// A read that is neither high nor low leaves the counter and the flag untouched.
				return;
			}

			// A message is queued only when the debounced flag differs from the state manager's,
			// so a steady level produces no repeat messages.
			if (bBackCar != jacStateManager.isBackCar()) {
				LogUtils.LOGE(TAG, "OnBackCar:" + bBackCar);
				jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_BACKCAR, bBackCar));
			}
		}
	};

	/**
	 * Handles messages and timers on one thread. Push queues a message, and run drains the queue
	 * and then runs the timer procs. Every exec/do method below runs on this thread, so they need
	 * no locking among themselves.
	 */
	public class JacSystem extends ListThread {

		/**
		 * Guards heartBeat, which setHeartBeat writes and isHeartBeatAlive reads.
		 */
		public final Object HB_LOCK =new Object();
		/**
		 * Read once when the thread object is built, so a later change to the DataStore setting
		 * does not switch the reverse source.
		 */
		private boolean isMcuBC = DataStore.isMcuBackCar();
		private McuSender.HeartBeat heartBeat= McuSender.HeartBeat.HB_STOP;
		private long secondTimer = SystemClock.uptimeMillis();
		/**
		 * action cache when bt use or backcar
		 */
		TreeMap<eMessage, JacMessage> mActionCache = new TreeMap<>();
		/**
		 * The last phone info received; execBackCar pushes it again so listeners re-evaluate the
		 * call when reverse changes.
		 */
		private PhoneExtra phoneExtra;
		/**
		 * Seconds left before shutdown; 0 means no countdown is running.
		 */
		private long standbyTimer = 0;


        private void  startStandbyTimer(){
	        // The value is counted down once per Timer1sProc pass, so the stored delay is a number
	        // of seconds.
	        standbyTimer = DataStore.getStandbyTimeDelay();
        }

        private void stopStandbyTimer(){
            standbyTimer = 0;
        }

        /**
         * WARNING: timer process in 1S cycle
         */
        public void TimerStandbyProc(){
	        // With a delay of 3, the passes see 3, 2 and 1; the third pass queues MSG_CMD_SHUTDOWN
	        // and stops the countdown.
	        if( standbyTimer > 0 ){
	            LogUtils.LOGD(TAG,"standby counter: "+standbyTimer);
	            if(standbyTimer == 1){
	                LogUtils.LOGE(TAG,"standby timeout, cmd shutdown!");
                    jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_SHUTDOWN));
                    stopStandbyTimer();
                }
	            standbyTimer--;
            }
        }

		//heart beat mcu
        public void setHeartBeat(McuSender.HeartBeat state){
            // HB_START and HB_STOP go to the MCU at once. Any other state is only recorded;
            // Timer1sProc then sends HB_ALIVE for as long as the state is not HB_STOP.
            synchronized (HB_LOCK) {
                heartBeat = state;
                if (state == McuSender.HeartBeat.HB_START || state == McuSender.HeartBeat.HB_STOP) {
                    mcuSender.CmdHeartbeat(state);
                }
            }
        }

        private boolean isHeartBeatAlive(){
            synchronized (HB_LOCK) {
                return heartBeat != McuSender.HeartBeat.HB_STOP;
            }
        }

        /**
         * The CmdSource overloads only queue MSG_CMD_SOURCE. The actual page switch happens on
         * this thread, where it can be cached during a call or reverse.
         */
        public void CmdSource(String page, ExtraData extraData, int flag){
			try {
				Push(JacMessage.Obtain(eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page, extraData, flag)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void CmdSource(String page, ExtraData extraData){
			try {
				Push(JacMessage.Obtain(eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page, extraData)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void CmdSource(String page) {
			try {
				Push(JacMessage.Obtain(eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs after every loop pass, which the 100 ms wait in run paces; GPIO polling is skipped
		 * when the MCU reports reverse.
		 */
		private void Timer100msProc() throws Exception {
            if (!isMcuBC) {
                bcMonitor.TimerProc();
            }

		}

		private void Timer1sProc() {
		    // Keepalive and time sync go out only after the heartbeat has started (execMcuReady)
		    // and only outside pure debug mode; the standby countdown runs in every case.
		    if(!LogDebug.IS_DEBUG_PURE() && isHeartBeatAlive()) {
				mcuSender.CmdHeartbeat(McuSender.HeartBeat.HB_ALIVE);
				if(jacSysTime.isSynced()) {
					mcuSender.CmdSystemTime();
				}
			}

			TimerStandbyProc();
		}

		private boolean bFilter = false;

		/**
		 * While the system is not powered on, only power messages, state messages and the display
		 * command during sleep with reverse are handled; other messages are dropped, not cached.
		 */
		private void JacMessageProc(JacMessage msg) throws Exception {
			if (msg != null) {
				bFilter = false;

				if(!jacStateManager.isPowerOn()){
					bFilter = true;

					if(isPowerMessage(msg.iWhat) ||isStateMessage(msg.iWhat) || isSleepBCMessage(msg.iWhat)){
						bFilter = false;
					}
				}

				if (bFilter) {
					LogUtils.LOGE(TAG, "JacMessage: " + msg.iWhat + ", system is:"+jacStateManager.getPowerState());
					return;
				}

				LogUtils.LOGE(TAG, "JacMessage: " + msg.iWhat + ", extraData:" + msg.getExtra() + " ++");
				switch (msg.iWhat) {
				case MSG_CMD_INIT:
					execInit();
					break;
				case MSG_CMD_DEINIT:
					execDeInit();
					break;
				case MSG_CMD_SYSTEM_READY:
					execSystemReady();
					break;
				case MSG_CMD_STANDBY:
					execStandby(msg.getBooleanExtra());
					break;
					case MSG_CMD_SHUTDOWN :
						execShutDown();
						break;
				case MSG_CMD_POWER:
					execPower();
					break;
				case MSG_STATE_MCU_READY:
					execMcuReady();
					break;
				case MSG_STATE_BACKCAR:
					execBackCar(msg.getBooleanExtra());
					break;
				case MSG_STATE_BRAKE:
					jacStateManager.setBrake(msg.getBooleanExtra());
					break;
				case MSG_STATE_DISPLAY:
					jacStateManager.setDisplay(msg.getBooleanExtra());
					break;
				case MSG_STATE_LAMP:
					jacStateManager.setLamp(msg.getBooleanExtra());
					break;
				case MSG_STATE_MUTE:
					jacStateManager.setMute(msg.getBooleanExtra());
					break;

				case MSG_STATE_BTCONNECT:
					// Any BT connection change first marks the call as terminated, so the phone
					// state is cleared before the new BT state is applied.
					jacStateManager.setPhone(new PhoneExtra(eCallState.eCall_Terminated));
					jacStateManager.setBtState((eBTState) msg.getExtra());
					break;
				case MSG_STATE_PHONE:
					execPhone(msg);
					break;

				case MSG_STATE_PACKAGE:
				    sourceManager.notifyTopPackage(msg.getStringExtra());
				    break;
                    case MSG_STATE_NAVIGATION:
                        // The string DataStore.NULL means no navigation is visible; anything else
                        // marks GPS as visible and is stored.
                        jacStateManager.setGpsVisable(!msg.getStringExtra().equals(DataStore.NULL));
                        DataStore.setGpsVisible(msg.getStringExtra() );
                        break;
				case MSG_CMD_RESETARM:
				    // Audio is muted and the heartbeat stopped before the MCU is asked to reset
				    // the ARM after the configured delay; the reboot case below follows the same
				    // order.
				    doMute(true);
					setHeartBeat(McuSender.HeartBeat.HB_STOP);
					mcuSender.CmdArmReSet(DataStore.getResetTimeDelay());
					break;
                case MSG_CMD_REBOOT:
					doMute(true);
                    setHeartBeat(McuSender.HeartBeat.HB_STOP);
                    mcuSender.CmdArmReboot(DataStore.getRebootDuration());
                    break;
				case MSG_CMD_SOURCE:
					// During a call or reverse the request is cached by message type, so only the
					// latest source request survives. It is replayed when MSG_CMD_EXEC_CACHE runs.
					if (jacStateManager.isPhone() || jacStateManager.isBackCar()) {
						mActionCache.put(msg.iWhat, msg);
						break;
					}

                    // requestDisplay only queues MSG_CMD_DISPLAY, which therefore runs after this
                    // source switch.
                    if(jacStateManager.isDisplayClose()){
                        requestDisplay(true);
                    }

					JacMessage.Source source = msg.getSource();

                    if(source!=null){
                        // A "gps" request is dropped while navigation is already visible.
                        if(source.page.equals("gps") && jacStateManager.isGpsVisable()){
                            LogUtils.LOGE(TAG, "page:" + source.page + " is foreground!");
                            break;
                        }
                        sourceManager.launcherAppEx(source);
                    } else{
                        // With no page given, sourceManager.switchSource picks the target.
                        sourceManager.switchSource();
                    }
					break;
				case MSG_CMD_DISPLAY:
					// Without an extra the display is toggled; with one it is set. doDisplay runs
					// only when the target differs from the current state.
					boolean bDisplay = !jacStateManager.isDisplay();
					if (msg.getExtra() != null) {
						bDisplay = msg.getBooleanExtra();
					}
					if (bDisplay != jacStateManager.isDisplay()) {
						doDisplay(bDisplay);
					}
					break;
				case MSG_CMD_MUTE:
					if (msg.getExtra() != null) {
						doMute(msg.getBooleanExtra());
					} else {
						// A mute message without an extra toggles mute through AudioManager on the
						// current stream type and shows the volume UI.
						mAM.adjustStreamVolume(getStreamType(), (jacStateManager.isMute() ? AudioManager.ADJUST_UNMUTE
								: AudioManager.ADJUST_MUTE), AudioManager.FLAG_SHOW_UI);
					}
					break;
				case MSG_CMD_KEY:
					KeyDef.KeyType key = (KeyDef.KeyType) msg.getExtra();
					switch (key) {
					case KEY_BT:
						jacSystem.CmdSource("btdial");
						break;

					case KEY_ANSWER:
						// The answer key opens the "btdial" page only when no call is active.
						if (!jacStateManager.isPhone()) {
							jacSystem.CmdSource("btdial");
						}
						break;

					default:
						break;
					}
					break;

				case MSG_CMD_LASTMEMORY:
					String packageName = msg.getStringExtra();
					LogUtils.LOGE(TAG, "setLastMemory:" + packageName);
					// A null package is stored as an empty string.
					if (packageName != null) {
						DataStore.setLastSource(packageName);
					} else {
						DataStore.setLastSource("");
					}

					break;

				case MSG_CMD_EXEC_CACHE:
					if (!mActionCache.isEmpty()) {
						// Cached messages are copied in TreeMap key order. The cache is cleared
						// before MergetoFirst, so any replayed message that is cached again lands
						// in an empty cache and is not lost.
						Iterator<Map.Entry<eMessage, JacMessage>> iter = mActionCache.entrySet().iterator();
						ArrayList<Object> arrayList = new ArrayList<Object>(mActionCache.size());

						while (iter.hasNext()) {
							Map.Entry<eMessage, JacMessage> entry = iter.next();
							arrayList.add(entry.getValue());
						}
						mActionCache.clear();
						jacSystem.MergetoFirst(arrayList);
					}

					break;
				}
			}
			LogUtils.LOGI(TAG, "JacMessage: " + msg.iWhat + " --");
		}

		/**
		 * These pass the power filter, so state stays current while asleep or in standby.
		 */
		private boolean isStateMessage(eMessage msg){
			switch (msg){
				case MSG_STATE_MCU_READY:
				case MSG_STATE_DEVICE:
				case MSG_STATE_BACKCAR:
				case MSG_STATE_BRAKE:
				case MSG_STATE_DISPLAY:
				case MSG_STATE_LAMP:
				case MSG_STATE_MUTE:
				case MSG_STATE_BTCONNECT:
				case MSG_STATE_PHONE:
				case MSG_STATE_PACKAGE:
				case MSG_STATE_NAVIGATION:
					return true;
				default:
					return false;
			}
		}

		private boolean isPowerMessage(eMessage msg){
			switch (msg){
				case MSG_CMD_STANDBY:
				case MSG_CMD_SHUTDOWN:
				case MSG_CMD_POWER:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Lets the display command through only when asleep and reversing, so reverse can light
		 * the screen during sleep.
		 */
		private boolean isSleepBCMessage(eMessage msg){
			if(jacStateManager.isSleep() && jacStateManager.isBackCar()){
				switch (msg){
					case MSG_CMD_DISPLAY:
						return true;
				}
			}

			return false;

		}

		/**
		 * Commands are registered and all listeners attached before setMcuParse hands the parser
		 * to the client.
		 */
		private void execMcuInit(Context context) {
			LogUtils.LOGE(TAG, "execMcuInit++");
			mcuClient.Init(context);
			for (byte cmd : cmds) {
				mcuClient.Register(cmd);
			}
			mcuParse.setKeyListener(keyListener);
            mcuParse.setPowerListener(mcuPowerListener);
			mcuParse.setSystemTimeListener(jacSysTime);
			mcuParse.setBrakeListener(brakeListener);
			mcuParse.setBackCarListener(backCarListener);
			mcuParse.setLampListener(lampListener);
			mcuParse.setMcuVersionListener(mcuVersionListener);
			mcuParse.setMuteListener(muteListener);
			mcuClient.setMcuParse(mcuParse);
			LogUtils.LOGE(TAG, "execMcuInit--");
		}

		private void execMcuDeInit(Context context) {
			try {
				for (byte cmd : cmds) {
					mcuClient.UnRegister(cmd);
				}
				mcuClient.DeInit(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Fixed order: MCU manager, boot services, display on, prompt listener, MCU client,
		 * AudioManager. An exception stops the remaining steps, but mbFirstRun is already false,
		 * so a repeated MSG_CMD_INIT does not retry.
		 */
		private void execInit() throws Exception {

			if (mbFirstRun) {
				LogUtils.LOGE(TAG, "execInit: sdk " + Build.VERSION.SDK_INT);
				mbFirstRun = false;
					try {
						mcuManager.Init(EltenixManagerService.this.context);
						sourceManager.runBootService(context);
						jacStateManager.setDisplay(true);
						jacStateManager.registerJacStateListener(promptManager.asBinder());
						execMcuInit(context);
						mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}

        /**
         * Reverses execInit and clears both static flags, so a new service instance can initialise
         * again; exit ends this thread's loop.
         */
        private void execDeInit() throws Exception {
			execMcuDeInit(context);
			jacStateManager.unregisterJacStateListener(promptManager.asBinder());
			jacStateManager.stopObserve();
			if (jacMediaSession != null) {
                jacMediaSession.release();
            }

            mcuManager.DeInit(context);

			mbFirstRun = true;
			mbSystemReady = false;
			jacSystem.exit();
		}
		

		/**
		 * Runs once per process until execDeInit. Launching apps happens on a separate thread so
		 * the message loop is not blocked by the sleeps.
		 */
		private void execSystemReady() throws Exception {
			if (mbSystemReady == false) {
				mbSystemReady = true;
				jacStateManager.startObserve();
				audioImpl.loadDefault();

                new Thread(new Runnable() {
				    @Override
				    public void run() {
                        String naviPath = DataStore.getGpsPath();
                        try {
                            int iCounter = 0;
                            // The loop polls at most 9 times, for counter values 1 to 9, with 200
                            // ms sleeps. That is about 1.8 s of waiting, after which the last
                            // source is launched anyway.
                            while( ++iCounter <10 && !sourceManager.runBootServiceComplete()){
                                LogUtils.LOGI(TAG,"waiting for core service running complete "+iCounter);
                                Thread.sleep(200);
                            }
                            sourceManager.launcherLastSource();
                            LogUtils.LOGE(TAG, "navigation is "+naviPath);
                            if (!naviPath.equals(DataStore.NULL)) {
                                // The navigation path has the form "package/activity", split into
                                // keys[0] and keys[1]; it is launched after the configured delay.
                                String[] keys = naviPath.split("/");
                                String packageName = keys[0];
                                String activityName = keys[1];
                                Thread.sleep(DataStore.getNaviDelay());
                                sourceManager.launcherApp(packageName,activityName);
                            }
                        }catch (Exception e){
				            e.printStackTrace();
                        }
				    }
                }).start();

				// init finished, pull the boot-finish gpio down
				mJacNdk.nativeWriteGPIO(GPIO_BOOT_FINISH, GPIO_LOW);
				// tell the mcu the arm side is ready
				mcuSender.CmdArmReady();
			}
		}

		/**
		 * Heartbeat start goes out first; the MCU's version reply comes back through
		 * mcuVersionListener.
		 */
		private void execMcuReady() {
			setHeartBeat(McuSender.HeartBeat.HB_START);
			mcuSender.CmdMcuVersion();
		}

		/**
		 * Updates the call state and audio routing, turns the display on for an active call, then
		 * replays the cache if neither a call nor reverse is active.
		 */
		private void execPhone(JacMessage msg) throws Exception {
			phoneExtra = msg.getPhoneExtra();
			if (phoneExtra != null) {
				jacStateManager.setPhone(phoneExtra);
				audioImpl.onCallActive(jacStateManager.isPhone());
				if (jacStateManager.isPhone() && jacStateManager.isDisplayClose()) {
					jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_DISPLAY, true));
				}
				notifyCache();
			}
		}

		private void notifyCache() throws Exception {
			if (!jacStateManager.isBackCar() && !jacStateManager.isPhone()) {
				jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_EXEC_CACHE));
			}
		}

		/**
		 * mbPowerOn lets the power key toggle between on and sleep; mbPaused records that music
		 * was paused by a power-down, so power-up can resume it.
		 */
		private boolean mbPowerOn = true;
		private boolean mbPaused = false;

		private void execPower() throws Exception {
			_execPower((!mbPowerOn ? ePowerState.ePowerOn : ePowerState.ePowerSleep));
		}

		/**
		 * On power-up the state is set before simulateKey, and on power-down it is set after.
		 * dispatchKey drops keys in standby or shutdown, so this order lets the play and pause
		 * keys through. On power-up, display and mute messages are handled because the state is
		 * already on.
		 */
		private void _execPower(ePowerState ePower){
			try {
				mbPowerOn = (ePower == ePowerState.ePowerOn);

				if (mbPowerOn) {
                    DataStore.Enable();
					jacStateManager.setPowerState(ePower);
					if (mbPaused) {
						simulateKey(KeyDef.KeyType.KEY_PLAY.nativeInt);
						mbPaused = false;
					}
					doMute(false);
					doDisplay(true);
				} else {
                    DataStore.Disable();
					doDisplay(false);
					doMute(true);
					if (mAM.isMusicActive()) {
						mbPaused = true;
						simulateKey(KeyDef.KeyType.KEY_PAUSE.nativeInt);
					}
					jacStateManager.setPowerState(ePower);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		/**
		 * Pushes the phone state again during a call, turns the display back off when reverse ends
		 * during sleep, then replays cached actions.
		 */
		private void execBackCar(boolean bBackCar) throws Exception {
			jacStateManager.setBackCar(bBackCar);

			if (jacStateManager.isPhone()) {
				jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_PHONE, phoneExtra));
			}

			if (!bBackCar && jacStateManager.isSleep()) {
				doDisplay(false);
			}
			notifyCache();
		}

		/**
		 * Mute applies to local audio before the MCU; unmute goes in the opposite order, MCU
		 * first.
		 */
		private void doMute(boolean bMute) throws Exception {
			jacStateManager.setMute(bMute);
			if (bMute) {
				audioImpl.setMute(true);
				mcuSender.CmdMute(true);
			} else {
				mcuSender.CmdMute(false);
				audioImpl.setMute(false);

			}
		}

		/**
		 * Entering standby powers down with the standby state, gives the MCU the delay and starts
		 * a countdown of the same length that ends in shutdown. Leaving stops the countdown and
		 * powers on.
		 */
		private void execStandby(boolean bEntry){
            if(bEntry){
                int iDelay = DataStore.getStandbyTimeDelay();
                _execPower( ePowerState.ePowerStandby );
                mcuSender.CmdStandby(iDelay);
                LogUtils.LOGE(TAG, "cmd entry standby:"+ iDelay );
                startStandbyTimer();
            }else{
                stopStandbyTimer();
                LogUtils.LOGE(TAG, "cmd leave standby" );
                _execPower( ePowerState.ePowerOn );
            }


        }

		private void execShutDown(){
			LogUtils.LOGE(TAG, "++execShutDown++");

			// The heartbeat stops first, so Timer1sProc sends no keepalive during shutdown.
			setHeartBeat(McuSender.HeartBeat.HB_STOP);

			try {
				_execPower( ePowerState.ePowerOff);
				jacStateManager.setPowerState(ePowerState.ePowerOff);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String INTENT_ACTION_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN";
			String INTENT_EXTRA_CONFIRM = "android.intent.extra.KEY_CONFIRM";

			try {
				final Intent intent = new Intent(INTENT_ACTION_SHUTDOWN);
				// Asks the platform to shut down without showing a confirmation.
				intent.putExtra(INTENT_EXTRA_CONFIRM, false);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int countdown = DataStore.SHUTDOWN_DELAY;
			mcuSender.CmdShutDown(countdown);
			LogUtils.LOGE(TAG, "--execShutDown--");
		}

		/**
		 * nativeDisableTp receives 0 when the display turns on, before the backlight, and 1 when
		 * it turns off, after the backlight.
		 */
		private void doDisplay(boolean bDisplay) {
			if (bDisplay) {
				mJacNdk.nativeDisableTp(0);
				jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_DISPLAY, true));
				mcuSender.CmdLightDisplay(true);
			} else {
				mcuSender.CmdLightDisplay(false);
				mJacNdk.nativeDisableTp(1);
				jacSystem.Push(JacMessage.Obtain(eMessage.MSG_STATE_DISPLAY, false));
			}

		}

		@Override
		public void run() {
			super.run();
			while (isRuning()) {
				WaitforSignalObject(100);
				try {
					JacMessage msg = (JacMessage) Pop();
					while (msg != null) {
						JacMessageProc(msg);
						msg = (JacMessage) Pop();
					}

					if ((SystemClock.uptimeMillis() - secondTimer) >= SECOND) {
						secondTimer = SystemClock.uptimeMillis();
						Timer1sProc();
					}
					Timer100msProc();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The thread starts before the managers are built, but MSG_CMD_INIT is queued last, so
	 * execInit sees every manager already assigned.
	 */
	public EltenixManagerService(Context context) {
		LogUtils.LOGE(TAG, "construct!++ : context:" + context);
		try {
			this.context = context;
			jacSystem = new JacSystem();
			jacSystem.start();
			jacStateManager = new JacStateManager(context, jacSystem);
			sourceManager = new SourceMgr(context, jacSystem);
			audioImpl = new AudioImpl(context);
			keyManager = new KeyManager(context, jacSystem);
			keyManager.setPowerlistener(powerListener);
			mDS = new DataStore(context);
			jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_INIT));
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogUtils.LOGE(TAG, "construct!-- : context:" + context);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		LogUtils.LOGE(TAG, "destruct!++");
		jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_DEINIT));
		jacSystem.exit();
		LogUtils.LOGE(TAG, "destruct!--");
	}

	@Override
	public String getVersion() throws RemoteException {
		return "build@2018-8-22 09:20:49";
	}

	/**
	 * The media session is created on the binder thread before MSG_CMD_SYSTEM_READY is queued.
	 */
	@Override
	public void notifySystemReady() throws RemoteException {
		try {
			jacMediaSession = new JacMediaSession(context);
			jacMediaSession.active();
		} catch (Exception e) {
			e.printStackTrace();
		}

		jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_SYSTEM_READY));
	}

	@Override
	public void notifyAudioFocus(int durationHint, int stream, String packetName, String clientID) throws RemoteException {
		try {
			audioImpl.onAudioFocus(durationHint, stream, sourceManager.queryPageName(packetName, clientID));
			String key = sourceManager.getMediaByAudioFocus(durationHint, stream, packetName, clientID);
			if (key != null && !key.isEmpty()) {
				if (!jacStateManager.isPhone() && !jacStateManager.isBackCar()) {
					if (jacStateManager.isPowerOn()) {
						jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_LASTMEMORY, key));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void requestKeyFocus(IBinder binder) throws RemoteException {
		keyManager.requestKeyFocus(binder);
	}

	@Override
	public void abandonKeyFocus(IBinder binder) throws RemoteException {
		keyManager.abandonKeyFocus(binder);
	}

	@Override
	public boolean sendKeyEvent(int keyCode, int keyAction) throws RemoteException {
		try {
			return dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.nativeToType(keyAction));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean simulateKey(int keyCode) throws RemoteException {
		try {
			dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT);
			dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_UP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Drops the key in standby or shutdown, for sleep-filtered keys while asleep, for
	 * phone-filtered keys during a call, and during reverse when asleep or the key is
	 * reverse-filtered; otherwise KeyManager decides.
	 */
	private boolean dispatchKey(KeyDef.KeyType key, KeyDef.KeyAction action) {
		try {
			if(jacStateManager.isStandby() || jacStateManager.isShutDown()){
				LogUtils.LOGW(TAG, "system is " + (jacStateManager.isStandby()?"standby":"shutdown") + ", ignore key:" + key);
				return false;
			}

			if (jacStateManager.isSleep() && keyManager.isSleepFilterKey(key)) {
				LogUtils.LOGW(TAG, "system is sleep, ignore key:" + key);
				return false;
			}

			if (jacStateManager.isPhone() && keyManager.isPhoneFilterKey(key)) {
				LogUtils.LOGW(TAG, "system is under calling, ignore key:" + key);
				return false;
			}

			if (jacStateManager.isBackCar() && (jacStateManager.isSleep() || keyManager.isBackCarFilterKey(key))) {
				LogUtils.LOGW(TAG, "system is under backcar, ignore key:" + key);
				return false;
			}

			return keyManager.sendKeyEvent(key, action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean handleGlobalKey(int keyCode, int keyAction) throws RemoteException {
		boolean bRet = true;
		KeyDef.KeyType keyType = KeyDef.KeyType.KEY_UNKNOWN;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			if (!jacStateManager.isPhone() && !jacStateManager.isBackCar()) {
				bRet = false;
				break;
			}
			LogUtils.LOGE(TAG, "system under bt(" + jacStateManager.isPhone() + ") backcar(" + jacStateManager.isBackCar()
					+ "), ignore key:" + keyCode);
			bRet = true;
			break;

		case KeyDef.KEYCODE_M_JERRY_POWER:
		case KeyDef.KEYCODE_O_JERRY_POWER:
			keyType = KeyDef.KeyType.KEY_POWER;
			break;

		case KeyDef.KEYCODE_M_JERRY_HOME:
		case KeyDef.KEYCODE_O_JERRY_HOME:
			keyType = KeyDef.KeyType.KEY_HOME;
			break;

		case KeyDef.KEYCODE_M_JERRY_BACK:
		case KeyDef.KEYCODE_O_JERRY_BACK:
			keyType = KeyDef.KeyType.KEY_BACK;
			break;

		case KeyDef.KEYCODE_M_JERRY_VOLUME_UP:
		case KeyDef.KEYCODE_O_JERRY_VOLUME_UP:
			keyType = KeyDef.KeyType.KEY_VOL_INC;
			break;

		case KeyDef.KEYCODE_M_JERRY_VOLUME_DOWN:
		case KeyDef.KEYCODE_O_JERRY_VOLUME_DOWN:
			keyType = KeyDef.KeyType.KEY_VOL_DEC;
			break;

		case KeyDef.KEYCODE_JERRY_WAKEUP:
			if (keyAction == KeyEvent.ACTION_UP) {
				if (jacStateManager.isDisplayClose()) {
					jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_DISPLAY, true));
				}
			}
			break;
		default:
			bRet = false;
			break;
		}

		LogUtils.LOGD(TAG, "handleGlobalKey: key:" + keyCode + " action:" + keyAction);

		// Only down and up actions are forwarded, as a short-press down or an up.
		if (keyType != KeyDef.KeyType.KEY_UNKNOWN) {
			if (keyAction == KeyEvent.ACTION_DOWN) {
				sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT.nativeInt);
			} else if (keyAction == KeyEvent.ACTION_UP) {
				sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_UP.nativeInt);
			}
		}

		return bRet;
	}

	@Override
	public boolean registerMcuListener(String user, byte cmds[], IBinder binder) throws RemoteException {
		return mcuManager.Register(user, cmds, binder);
	}

	@Override
	public boolean unregisterMcuListener(String user, byte cmds[], IBinder binder) throws RemoteException {
		return mcuManager.UnRegister(user, cmds, binder);
	}

	@Override
	public boolean send2Mcu(String user, byte cmd, byte data[], byte data_len, boolean bNeedAck, int iMask) {
		// data_len is converted with XUtils.Byte2Int before being passed on.
		return mcuManager.Send2Mcu(user, cmd, data, XUtils.Byte2Int(data_len), bNeedAck, iMask);
	}

	@Override
	public boolean monopolize(String user, boolean bEntry, byte[] cmds) throws RemoteException {
		return mcuManager.Monopoly(user, bEntry, cmds);
	}

	@Override
	public boolean registerPage(String pageID, String packageName, String activityName, boolean bSource, boolean bMedia) throws RemoteException {
		return sourceManager.registerSource(pageID, packageName, activityName, bSource, bMedia);
	}

	@Override
	public boolean requestPage(String pageID, int flag, ExtraData extra) throws RemoteException {
		// Only queues the request, so true means queued, not opened.
		jacSystem.CmdSource(pageID, extra, flag);
		LogUtils.LOGE(TAG, "requestPage:" + pageID + " flag:" + flag + " extraData:" + extra);
		return true;
	}

	@Override
	public boolean registerJacStateListener(IBinder binder) throws RemoteException {
		return jacStateManager.registerJacStateListener(binder);
	}

	@Override
	public boolean unregisterJacStateListener(IBinder binder) throws RemoteException {
		return jacStateManager.unregisterJacStateListener(binder);
	}

	@Override
	public boolean requestDisplay(boolean bDisplay) throws RemoteException {
		jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_DISPLAY, bDisplay));
		return true;
	}

	@Override
	public boolean registerPrompt(IBinder binder) throws RemoteException {
		return promptManager.registerPrompt(binder);
	}

	@Override
	public boolean unregisterPrompt(IBinder binder) throws RemoteException {
		return promptManager.unregisterPrompt(binder);
	}

	@Override
	public boolean requestPrompt(int type, int param, ExtraData extraData) throws RemoteException {
		return promptManager.requestPrompt(type, param, extraData);
	}

	@Override
	public IBinder getAudioImpl() throws RemoteException {
		return audioImpl.asBinder();
	}

	@Override
	public boolean adjustStreamVolume(int stream, int adjustFlag) throws RemoteException {
		try {
			LogUtils.LOGD(TAG, "adjustStreamVolume:" + stream + " adjustFlag:" + adjustFlag + " systemReady:" + mbSystemReady);
			// Before system ready nothing is changed and true is returned. Mute flags are queued
			// on the message thread, then the adjustment also goes to audioImpl.
			if (mbSystemReady) {

				switch (adjustFlag) {
				case AudioManager.ADJUST_MUTE:
					setMute(true);
					break;

				case AudioManager.ADJUST_UNMUTE:
					setMute(false);
					break;

				case AudioManager.ADJUST_TOGGLE_MUTE:
					jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_MUTE));
					break;
				}

				return audioImpl.adjustStreamVolume(JacAudioStream.nativeToType(stream), adjustFlag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean setStreamVolume(int stream, int index) throws RemoteException {
		try {
			LogUtils.LOGD(TAG, "setStreamVolume:" + stream + " index:" + index + " systemReady:" + mbSystemReady);
			if (mbSystemReady) {
				return audioImpl.setStreamVolume(JacAudioStream.nativeToType(stream), index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean setMute(boolean bMute) throws RemoteException {
		jacSystem.Push(JacMessage.Obtain(eMessage.MSG_CMD_MUTE, bMute));
		return true;
	}

	@Override
	public int getStreamMaxVolume(int stream) throws RemoteException {
		// The volume getters return -1 when audioImpl throws.
		int vol = -1;
		try {
			vol = audioImpl.getStreamMaxVolume(JacAudioStream.nativeToType(stream));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vol;
	}

	@Override
	public int getStreamMinVolume(int stream) throws RemoteException {
		int vol = -1;
        try {
            vol = audioImpl.getStreamMinVolume(JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
	}

	@Override
	public int getStreamVolume(int stream) throws RemoteException {
		int vol = -1;
        try {
            vol = audioImpl.getStreamVolume(JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
	}

	@Override
	public int getStreamType() throws RemoteException{
		// Falls back to STREAM_MUSIC when audioImpl throws.
		int stream = AudioManager.STREAM_MUSIC;
		try {
			stream = audioImpl.getStreamType();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stream;
	}
}
