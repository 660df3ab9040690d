package com.eltenix.key;

public class KeyDef
{
    public enum KeyAction {
        KEY_ACTION_IDLE(0),
        KEY_ACTION_DOWN_SHORT(1),
        KEY_ACTION_DOWN_LONG(2),
        KEY_ACTION_UP(3),
        KEY_ACTION_DOWN_DURATION(4);   //持续按下

        public int nativeInt;
        private static KeyAction[] sTypes = new KeyAction[]{
                KEY_ACTION_IDLE, KEY_ACTION_DOWN_SHORT, KEY_ACTION_DOWN_LONG,
                KEY_ACTION_UP, KEY_ACTION_DOWN_DURATION
        };
        public static KeyAction nativeToType(int ni)
        {
            // The index is the native value and must lie in 0..4; anything else throws
            // ArrayIndexOutOfBoundsException. Array order must match the nativeInt values.
            return sTypes[ni];
        }

        KeyAction(int ni)
        {
            nativeInt = ni;
        }
    }

  /**
   * Values 0..49 in declaration order; nativeInt equals the ordinal for every constant.
   */
  public enum KeyType
  {
	KEY_POWER(0),    //电源键
	KEY_DISP_CLK(1), //DISP&CLK
	KEY_AS(2),       //选台&选曲
	KEY_MODE(3),     //切换按键
	KEY_BAND(4),     //波段按键
	KEY_PPAUSE(5),   //音乐暂停/播放
	KEY_VOL_DEC(6),  //音量减
	KEY_VOL_INC(7),  //音量加
	KEY_EJECT(8),    //弹出
	KEY_PREV(9),     //上一首&快退
	KEY_NEXT(10),    //下一首&快进
	KEY_FB(11),      //快退
	KEY_FF(12),      //快进
	KEY_SPEECH(13),  //语音
	KEY_SETTING(14), //系统设置
	KEY_HOME(15),    //主页
	KEY_MENU(16),    //菜单
	KEY_BACK(17),    //返回

	KEY_BGLIGHT(18), //背光
	KEY_GPS(19),    //GPS
	KEY_DVD(20),     //DVD
	KEY_AUDIO(21),   //AUDIO
	KEY_VIDEO(22),   //VIDEO
	KEY_TV(23),      //TV
	KEY_BT(24),      //蓝牙
	KEY_ANSWER(25), //接听
	KEY_HANGUP(26), //挂断
	KEY_RDS_TA(27),  //RDS-TA功能
	KEY_RDS_AF(28),  //RDS-AF功能
	KEY_EQ(29),      //EQ
	KEY_FM(30),      //FM
	KEY_LINK(31),    //互联模式/互联设置
	KEY_SYSINFO(32),   //车机信息
	KEY_ENTER(33),   //回车
	KEY_LIST(34),    //放大&缩小
	KEY_REPEAT(35),  //音乐收藏
	KEY_RDS_EON(36), //RDS-EON功能
	KEY_AM(37),      //AM
	KEY_AUX(38),     //AUX
	KEY_SCAN(39),    //FORMAT/SCAN
	KEY_RECORD(40),  //记录/回放
	KEY_APP(41),
	KEY_PHOTO(42),  //photo
	KEY_MUTE(43),  //mute
	KEY_BTMUSIC(44),   //蓝牙音乐
	KEY_DVR(45),   //DVR
	KEY_PLAY(46),   //播放
	KEY_PAUSE(47),   //暂停
	KEY_SHUFFLE(48),   //随机播放
	KEY_UNKNOWN(49);


	public int nativeInt; //传递给native

	/**
	 * Lookup table indexed by native value, 0..49.
	 */
	private static KeyType[] sTypes = new KeyType[] {
		KEY_POWER, KEY_DISP_CLK, KEY_AS, KEY_MODE, KEY_BAND,
		KEY_PPAUSE, KEY_VOL_DEC, KEY_VOL_INC, KEY_EJECT, KEY_PREV,
		KEY_NEXT, KEY_FB, KEY_FF, KEY_SPEECH, KEY_SETTING,
		KEY_HOME, KEY_MENU, KEY_BACK, KEY_BGLIGHT, KEY_GPS,
		KEY_DVD, KEY_AUDIO, KEY_VIDEO, KEY_TV, KEY_BT,
		KEY_ANSWER, KEY_HANGUP, KEY_RDS_TA, KEY_RDS_AF, KEY_EQ,
		KEY_FM, KEY_LINK, KEY_SYSINFO, KEY_ENTER, KEY_LIST,
		KEY_REPEAT, KEY_RDS_EON, KEY_AM, KEY_AUX, KEY_SCAN,
		KEY_RECORD, KEY_APP, KEY_PHOTO,KEY_MUTE,KEY_BTMUSIC,KEY_DVR
		,KEY_PLAY,KEY_PAUSE,KEY_SHUFFLE,KEY_UNKNOWN
	};

	public static KeyType nativeToType(int ni)
	{
		// Valid input is 0..49; anything outside that range throws
		// ArrayIndexOutOfBoundsException.
		return sTypes[ni];
	}

	KeyType(int ni)
	{
		nativeInt = ni;
	}
  }

  public KeyDef()
  {
  }

/**
 * Raw key codes that sit outside the KeyType table; each group of five keeps the same order, with
 * the second group at the first plus 10 (276 -> 286).
 */
public static final int KEYCODE_M_JERRY_POWER = 276;
public static final int KEYCODE_M_JERRY_HOME = 277;
public static final int KEYCODE_M_JERRY_BACK = 278;
public static final int KEYCODE_M_JERRY_VOLUME_UP = 279;
public static final int KEYCODE_M_JERRY_VOLUME_DOWN = 280;

public static final int KEYCODE_O_JERRY_POWER = 286;
public static final int KEYCODE_O_JERRY_HOME = 287;
public static final int KEYCODE_O_JERRY_BACK = 288;
public static final int KEYCODE_O_JERRY_VOLUME_UP = 289;
public static final int KEYCODE_O_JERRY_VOLUME_DOWN = 290;
//唤醒键值
public static final int KEYCODE_JERRY_WAKEUP = 300;
}
