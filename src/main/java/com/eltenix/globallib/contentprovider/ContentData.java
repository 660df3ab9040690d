/*
 * Holds the shared constants of a content provider: table names, column names, data-type labels,
 * content URIs built from one authority, and a UriMatcher that turns a URI into a numeric code.
 * Each of the seven tables has three identifiers that must stay aligned: its TablName string, the
 * path in its NOTIFY URI, and a pair of MatchCode values registered in the static block. A caller
 * resolves a request with uriMatcher.match and gets an ALL code for a table path or a ONE code for
 * a single-row path.
 */
package com.eltenix.globallib.contentprovider;

import android.content.UriMatcher;
import android.net.Uri;

public class ContentData {
	/**
	 * Sizes are paired by name with the _key, _datatype, _data and _save columns of KeyName; _id
	 * has no entry.
	 */
	public static class KeyStrSize {
		public static final int KEY = 20;
		public static final int DATATYPE = 10;
		public static final int DATA = 128;
		public static final int SAVE = 6;
	}

	/**
	 * Key strings grouped by subsystem. Every string here is distinct, including near pairs such
	 * as byBrightness in CommSettingParam and byBrightnessDS in DisPlayParam, and new keys must
	 * stay distinct so a lookup by key cannot confuse two settings.
	 */
	public static class Keyword {
		public static class FirstRun {
			public static final String IS_THE_FIRST_RUN = "iFirstRun";
		}

		public static class Can {
			public static final String BOX = "iCanBox";
			public static final String LINE = "iCarLine";
			public static final String TYPE = "iCarType";
			public static final String CFG = "iCarCfg";
			public static final String INFOICON = "bCarInfoIcon";
			public static final String AIRICONSTATUS = "bAirIconStatus";
		}

		public static class CanParamSet {
			public static final String BACKCAR_TRACK = "bBackCarTrack";
			public static final String BACKCAR_RADAR = "bBackCarRadar";
			public static final String BACKCAR_SCREEN = "byBackCarScreen";
			public static final String AVIN_RESET = "byAvin";
			public static final String CAN_WHELL = "bCanWheel";
			public static final String CAN_SUBLINE = "bBackCarSubline";
		}

		public static class DisPlayParam {
			public static final String DISPLAY_CHROMA = "byChromaDS";
			public static final String DISPLAY_BRIGHTNESS = "byBrightnessDS";
			public static final String DISPLAY_CONTRAST = "byContrastDS";
			public static final String DISPLAY_VEDIO_CHROMA = "byVedioChromaDS";
			public static final String DISPLAY_VEDIO_BRIGHTNESS = "byVedioBrightnessDS";
			public static final String DISPLAY_VEDIO_CONTRAST = "byVedioContrastDS";
			public static final String DISPLAY_BACKCAR_CHROMA = "byBackCarChromaDS";
			public static final String DISPLAY_BACKCAR_BRIGHTNESS = "byBackCarBrightnessDS";
			public static final String DISPLAY_BACKCAR_CONTRAST = "byBackCarContrastDS";
			public static final String DISPLAY_AVDD = "byAVDDDS";
			public static final String DISPLAY_VCOM = "byVCOMDS";
		}

		public static class UsbParam {
			public static final String USB_RATE = "byUsbRate";
			public static final String USB_MODE = "byUsbMode";
			public static final String USB_IS_NEED_AUTO_PLAY_MUSIC = "bIsNeedAutoPlayMusic";
		}

		public static class SystemParam {
			public static final String SYSTEM_LOGO_INDEX = "byLogoIndex";
			public static final String SYSTEM_BUTTON_LIGHT = "bButtonLight";
			public static final String SYSTEM_BUTTON_LIGHT_COLOR = "byButtonLightColor";
			public static final String SYSTEM_RADIO_LOCAL_SETTING = "byRadioLocal";
		}

		public static class BluetoothParam {
			public static final String BT_CONNECT_STATE = "byBTConnectState";
			public static final String BT_NAME = "sBTName";
			public static final String BT_HIS_CONNECT_DEV = "sBTHisConnectDev";
			public static final String BT_IS_DISCOVERING = "bBTIsDiscovering";
			public static final String BT_IS_NEED_AUTO_OPNE = "bBTIsNeedAutoOpen";
		}

		public static class DeviceStateParam {
			public static final String DEV_STATE = "iDevState";
		}

		public static class VersionParam {
			public static final String VERSION_MCU = "sMcuVersion";
		}

		public static class CommSettingParam {
			public static final String COMM_BRIGHTNESS = "byBrightness";
			public static final String COMM_AUTO_SET_BRIGHTNESS = "bAutoSetBrightness";
			public static final String COMM_NIGHT_BRIGHTNESS = "byNightBrightness";
			public static final String COMM_DAY_BRIGHTNESS = "byDayBrightness";

			public static final String COMM_IS_NEED_KEY_SOUND = "bIsNeedKeySound";
			public static final String COMM_NAVI_MIX_VALUE = "byNaviMixValue";
			public static final String COMM_NAVI_MIX = "bNaviMix";
			public static final String COMM_LAN_SETTING = "byLanguage";

			public static final String COMM_VOICE_CALL = "byStream_voice_call";
			public static final String COMM_MUSIC = "byStream_music";
			public static final String COMM_GIS = "byStream_gis";

			public static final String COMM_TAIL_STATE = "bTailState";
			public static final String COMM_STOP_VEDIO = "bStopVedio";
			public static final String COMM_VEDIO_BRIGHTNESS = "byVedioBrightness";

			public static final String COMM_BACKCAR_BRIGHTNESS = "byBackCarBrightness";

			public static final String COMM_NAVI_CONFIG = "sNaviConfig";

			public static final String COMM_STREAM_PHONE_RING = "iStream_phone_ring";
			public static final String COMM_BALANCE_FADE = "iBalance_fade";
			public static final String COMM_SUBWOOFER = "iSubwoofer";
			public static final String COMM_LOUDNESS = "iLoudness";
			public static final String COMM_BASS = "iBass";
			public static final String COMM_MIDDLE = "iMiddle";
			public static final String COMM_TREBLE = "iTreble";
		}
	}

	/**
	 * Column names shared by the tables. The _id name follows the Android convention that
	 * cursor-backed adapters require a column called _id.
	 */
	public static class KeyName {
		public static final String ID = "_id";
		public static final String KEY = "_key";
		public static final String DATATYPE = "_datatype";
		public static final String DATA = "_data";
		public static final String SAVE = "_save";
	}

	/**
	 * These texts equal what Boolean.toString produces, and Boolean.parseBoolean accepts them, so
	 * flags stored as strings can round-trip.
	 */
	public static class BoolValue {
		public static final String FALSE = "false";
		public static final String TRUE = "true";
	}

	public static class ColumnInfo {
		/**
		 * MAXINDEX is 4, the zero-based index of the fifth of the five columns in KeyName. Each
		 * DATATYPE label fits within KeyStrSize.DATATYPE of 10; the longest, "string", has 6
		 * characters.
		 */
		public static final int MAXINDEX = 4;
		public static final String DATATYPE_INT = "int";
		public static final String DATATYPE_BYTE = "byte";
		public static final String DATATYPE_BOOL = "bool";
		public static final String DATATYPE_STRING = "string";
	}

	/**
	 * These fields read the NOTIFY URIs of the outer class. Reading AllUri first initializes
	 * ContentData, so the values are already set even though the URIs are declared further down.
	 */
	public static class AllUri {
		public static final Uri CUSTOME_DATA = NOTIFY_CUSTOME_DATA_URI;
		public static final Uri FACTORY_SETTINGS = NOTIFY_FACTORY_SETTINGS_URI;
		public static final Uri COMMON_SETTINGS = NOTIFY_COMMON_SETTINGS_URI;
		public static final Uri LAST_MEMORY = NOTIFY_LAST_MEMORY_URI;
		public static final Uri VERSION = NOTIFY_VERSION_URI;
		public static final Uri DEV_STS = NOTIFY_DEV_STS_URI;
		public static final Uri MEDIA_INFO = NOTIFY_MEDIA_INFO_URI;
	}
	
	
	/**
	 * The NOTIFY URIs repeat these names as literal path text, while the matcher builds its
	 * patterns from these fields. Renaming a table here therefore also requires a change to its
	 * literal in the matching NOTIFY URI.
	 */
	public static class TablName {
		public static final String CUSTOME_DATA = "CustomeData";
		public static final String FACTORY_SETTINGS = "FactorySettings";
		public static final String COMMON_SETTINGS = "CommonSettings";
		public static final String LAST_MEMORY = "LastMemory";
		public static final String VERSION = "Version";
		public static final String DEV_STS = "DevSta";
		public static final String MEDIA_INFO = "MediaInfo";
	}

	/**
	 * Being protected, the database file name, schema version and authority are visible only to
	 * this package and to subclasses.
	 */
	protected static final String SAVE_DB_NAME = "savedata.db";
	protected static final int DB_VERSION = 1; // version
	/**
	 * Every URI and matcher pattern below is built on this authority, so incoming URIs only match
	 * if they use exactly this string.
	 */
	protected static final String AUTHORITY = "com.eltenix.GlobaldataContentProvider";

	public static final Uri NOTIFY_CUSTOME_DATA_URI = Uri.parse("content://" + AUTHORITY + "/CustomeData");
	public static final Uri NOTIFY_FACTORY_SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/FactorySettings");
	public static final Uri NOTIFY_COMMON_SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/CommonSettings");
	public static final Uri NOTIFY_LAST_MEMORY_URI = Uri.parse("content://" + AUTHORITY + "/LastMemory");
	public static final Uri NOTIFY_VERSION_URI = Uri.parse("content://" + AUTHORITY + "/Version");
	public static final Uri NOTIFY_DEV_STS_URI = Uri.parse("content://" + AUTHORITY + "/DevSta");
	public static final Uri NOTIFY_MEDIA_INFO_URI = Uri.parse("content://" + AUTHORITY + "/MediaInfo");

	/**
	 * 以下是定义UriMatcher用到的常量
	 */
	public static class MatchCode {
		/**
		 * ALL codes are even and each ONE code is its ALL code plus one, covering 100 to 113 for
		 * the seven tables. All fourteen codes must stay distinct, because match returns only the
		 * code.
		 */
		protected static final int CUSTOME_DATA_ALL_CODE = 100;
		protected static final int CUSTOME_DATA_ONE_CODE = 101;
		protected static final int FACTORY_SETTINGS_ALL_CODE = 102;
		protected static final int FACTORY_SETTINGS_ONE_CODE = 103;
		protected static final int COMMON_SETTINGS_ALL_CODE = 104;
		protected static final int COMMON_SETTINGS_ONE_CODE = 105;
		protected static final int LAST_MEMORY_ALL_CODE = 106;
		protected static final int LAST_MEMORY_ONE_CODE = 107;
		protected static final int VERSION_ALL_CODE = 108;
		protected static final int VERSION_ONE_CODE = 109;
		protected static final int DEV_STS_ALL_CODE = 110;
		protected static final int DEV_STS_ONE_CODE = 111;
		protected static final int MEDIA_INFO_ALL_CODE = 112;
		protected static final int MEDIA_INFO_ONE_CODE = 113;
	}

	/**
	 * Each TAB value has exactly one bit set, at bit positions 0, 4, 8, 12, 16, 20 and 24, so the
	 * values can be ORed into a mask. For example, TAB_CUSTOME_DATA | TAB_LAST_MEMORY is
	 * 0x00001001, and (mask & TAB_VERSION) != 0 tests for one table.
	 */
	public static int TAB_CUSTOME_DATA = 0x00000001;
	public static int TAB_FACTORY_SETTINGS = 0x00000010;
	public static int TAB_COMMON_SETTINGS = 0x00000100;
	public static int TAB_LAST_MEMORY = 0x00001000;
	public static int TAB_VERSION = 0x00010000;
	public static int TAB_DEV_STS = 0x00100000;
	public static int TAB_MEDIA_INFO = 0x01000000;

	/**
	 * Built once during class initialization. match returns UriMatcher.NO_MATCH (-1) for the bare
	 * authority and for any URI that fits no pattern.
	 */
	protected static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// each table matches both its whole path and a single row by numeric id
		uriMatcher.addURI(AUTHORITY, TablName.CUSTOME_DATA, MatchCode.CUSTOME_DATA_ALL_CODE);
		// The # wildcard matches one numeric path segment. CustomeData/42 gives
		// CUSTOME_DATA_ONE_CODE (101), while CustomeData/abc matches nothing.
		uriMatcher.addURI(AUTHORITY, TablName.CUSTOME_DATA + "/#", MatchCode.CUSTOME_DATA_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.FACTORY_SETTINGS, MatchCode.FACTORY_SETTINGS_ALL_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.FACTORY_SETTINGS + "/#", MatchCode.FACTORY_SETTINGS_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.COMMON_SETTINGS, MatchCode.COMMON_SETTINGS_ALL_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.COMMON_SETTINGS + "/#", MatchCode.COMMON_SETTINGS_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.LAST_MEMORY, MatchCode.LAST_MEMORY_ALL_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.LAST_MEMORY + "/#", MatchCode.LAST_MEMORY_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.VERSION, MatchCode.VERSION_ALL_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.VERSION + "/#", MatchCode.VERSION_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.DEV_STS, MatchCode.DEV_STS_ALL_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.DEV_STS + "/#", MatchCode.DEV_STS_ONE_CODE);
		uriMatcher.addURI(AUTHORITY, TablName.MEDIA_INFO, MatchCode.MEDIA_INFO_ALL_CODE);
		// No two patterns overlap, so the order of these addURI calls does not change any match
		// result.
		uriMatcher.addURI(AUTHORITY, TablName.MEDIA_INFO + "/#", MatchCode.MEDIA_INFO_ONE_CODE);
	}

}
