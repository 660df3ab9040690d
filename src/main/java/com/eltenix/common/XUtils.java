package com.eltenix.common;

/**
 * Byte helpers for the MCU frames and their logs; multi-byte values are stored high byte first.
 */
public class XUtils {

	public static String Byte2Hex(byte value) {
		// The byte is masked to 0..255, so (byte) -1 prints FF.
		return String.format("%02X", value & 0xFF);
	}

	public static String ByteArrToHex(byte[] data) {
		return ByteArrToHex(data, 0, data.length);
	}

	/**
	 * start is the first byte shown and end the one after the last, e.g. (buf, 0, 3) shows three.
	 */
	public static String ByteArrToHex(byte[] data, int start, int end) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			sb.append(Byte2Hex(data[i])).append(' ');
		}
		// trim drops the trailing space. An empty range gives an empty string.
		return sb.toString().trim();
	}

	public static int Byte2Int(byte value) {
		return value & 0xFF;
	}

	public static String IntToHex(int value) {
		return String.format("%08X", value);
	}

	public static int getInt(byte[] data, int pos) {
		// Four bytes are read high first, e.g. 00 00 01 02 gives 258.
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
				| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	public static void putInt(byte[] data, int pos, int value) {
		// This is the reverse of getInt. pos..pos+3 must lie inside data.
		data[pos] = (byte) (value >> 24);
		data[pos + 1] = (byte) (value >> 16);
		data[pos + 2] = (byte) (value >> 8);
		data[pos + 3] = (byte) value;
	}
}
