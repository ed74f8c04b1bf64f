/*
 * Converts between numbers, byte arrays and text for the serial layer: hex strings for display,
 * big-endian byte splitting and joining, and two-digit packed BCD for years and times. The
 * fixed-width hex formatters take nibbles from the shared HexChar table in upper case and put a
 * space after every two digits. The byte-array formatters use Integer.toHexString and give lower
 * case. The methods are static and independent, except byTimeTointTime, which formats through
 * ByteToHexString before parsing.
 */
package co.kr.veldazo.android.epayment.serial;

@SuppressWarnings("unused")
class Conversion {


	private final static String TAG = Conversion.class.getSimpleName();
	private static final boolean D = true;

	/**
	 * Upper-case digit lookup, indexed by a nibble value from 0 to 15.
	 */
	private static char[] HexChar = { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/* Short Type To hex type String Case*/
	protected static String ShortToHexString(short v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ShortToHexString");

		/**************************************************
		 *short type : 2 byte : 4 hex digits
		***************************************************/
		StringBuffer sb = new StringBuffer();
		// Shifts are unsigned and masked to one nibble, and a space follows the second digit, so
		// 0x1A2B gives "1A 2B".
		sb.append(HexChar[(v >>> 12) & 0xf]);
		sb.append(HexChar[(v >>> 8) & 0xf] + " ");
		sb.append(HexChar[(v >>> 4) & 0xf]);
		sb.append(HexChar[v & 0xf]);
		return sb.toString();
	}

	/* Int Type To hex type String Case*/
	protected static String IntToHexString(int v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "IntToHexString");

		/**************************************************
		 *int type : 4 byte : 8 hex digits
		***************************************************/
		StringBuffer sb = new StringBuffer();
		// Eight digits in four space-separated pairs, with no trailing space: 0x12345678 gives "12
		// 34 56 78".
		sb.append(HexChar[(v >>> 28) & 0xf]);
		sb.append(HexChar[(v >>> 24) & 0xf] + " ");
		sb.append(HexChar[(v >>> 20) & 0xf]);
		sb.append(HexChar[(v >>> 16) & 0xf] + " ");
		sb.append(HexChar[(v >>> 12) & 0xf]);
		sb.append(HexChar[(v >>> 8) & 0xf] + " ");
		sb.append(HexChar[(v >>> 4) & 0xf]);
		sb.append(HexChar[v & 0xf]);
		return sb.toString();
	}

	/* Long Type To hex type String Case*/
	protected static String LongToHexString(long v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "LongToHexString");

		/**************************************************
		*long type : 8 byte : 16 hex digits
		***************************************************/

		StringBuffer sb = new StringBuffer();
		// Sixteen digits in eight pairs, most significant first, with a space after each pair
		// except the last.
		sb.append(HexChar[(int) (v >>> 60) & 0xf]);
		sb.append(HexChar[(int) (v >>> 56) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 52) & 0xf]);
		sb.append(HexChar[(int) (v >>> 48) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 44) & 0xf]);
		sb.append(HexChar[(int) (v >>> 40) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 36) & 0xf]);
		sb.append(HexChar[(int) (v >>> 32) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 28) & 0xf]);
		sb.append(HexChar[(int) (v >>> 24) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 20) & 0xf]);
		sb.append(HexChar[(int) (v >>> 16) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 12) & 0xf]);
		sb.append(HexChar[(int) (v >>> 8) & 0xf] + " ");

		sb.append(HexChar[(int) (v >>> 4) & 0xf]);
		sb.append(HexChar[(int) (v & 0xf)]);
		return sb.toString();
	}

	protected static String ByteToHexString(byte v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteToHexString");
		/**************************************************
		 *byte type : 1 byte : 2 hex digits
		 ***************************************************/
		StringBuffer sb = new StringBuffer();
		// The byte is sign-extended when promoted, but the 0xf mask keeps only the high nibble, so
		// (byte)0xF3 gives "F3".
		sb.append(HexChar[(v >>> 4) & 0xf]);
		sb.append(HexChar[v & 0xf]);
		return sb.toString();
	}

	protected static String ByteArrayToHexString(byte[] v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToHexString 1");
		// Null and empty input give null, not an empty string, here and in the other three
		// overloads.
		if(v == null || v.length == 0){
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length; i++) {
			// Prefixing "0" and keeping the last two characters zero-pads the digit: 0x0A gives
			// "0a" and 0xFF gives "ff".
			String hexNumber = "0" + Integer.toHexString(0xff & v[i]);
			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}

		return sb.toString();
	}

	protected static String ByteArrayToHexString(byte[] v, int length) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToHexString 2");
		if(v == null || v.length == 0){
			return null;
		}

		StringBuffer sb = new StringBuffer();
		// Reads exactly length bytes, so length must not exceed v.length or indexing throws.
		for (int i = 0; i < length; i++) {
			String hexNumber = "0" + Integer.toHexString(0xff & v[i]);
			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	protected static String ByteArrayToHexString(byte[] v, boolean space) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToHexString 3");
		if(v == null || v.length == 0){
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length; i++) {
			String hexNumber = "0" + Integer.toHexString(0xff & v[i]);
			// With space set, every byte gets a trailing space, the last one included: {0x01,
			// (byte)0xFF} gives "01 ff ".
			if(space == true) sb.append(hexNumber.substring(hexNumber.length() - 2) + " ");
			else sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	protected static String ByteArrayToHexString(byte[] v, int length, boolean space) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToHexString 4");
		if(v == null || v.length == 0){
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String hexNumber = "0" + Integer.toHexString(0xff & v[i]);
			if(space == true) sb.append(hexNumber.substring(hexNumber.length() - 2) + " ");
			else sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	protected static String HexStringToNbitBinaryString(String str, int nbit) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "HexStringToNbitBinaryString");
		String strBinary;
		long lDecimalResult = 0;
		char[] buffer;

		int nLength = str.length(), i = 0;

		while(nLength > 0) {
			// Each hex character adds four bits to the accumulator, so input longer than sixteen
			// characters shifts the earliest digits out of the long.
			lDecimalResult = (lDecimalResult << 4) | Character.digit(str.charAt(i), 16);
			nLength--; i++;
		}

		strBinary = Long.toBinaryString(lDecimalResult);
		nLength = strBinary.length();

		// Pads the binary form on the left with zeros to exactly nbit digits, and throws if it
		// needs more: "A" with nbit 8 gives "1010", then "00001010".
		if(nLength == nbit) return strBinary;
		else if(nLength < nbit)
		{
			// left-pad with '0' up to nbit digits
			int nDifference = nLength;
			buffer = new char[nbit];

			for(i=0; i < (nbit - nDifference); i++) buffer[i] =  '0';
			strBinary.getChars(0, nLength, buffer, (nbit - nDifference));
			strBinary = new String(buffer);

			return strBinary;
		}
		else throw new IllegalArgumentException("Hex String is not a N bitNumber");
	}


	protected static byte[] shortToByteArray(short v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "shortToByteArray");
		// Big-endian: 0x1234 gives {0x12, 0x34}.
		return new byte[] {(byte)((v & 0xFF00) >> 8), (byte)(v & 0xFF) };
	}

	protected static short ByteArrayToShort(byte[] v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToShort");
		short sReturn = 0;

		// v[0] is the high byte, and masking each part drops sign extension; v needs at least two
		// elements.
		sReturn |= ((v[0] << 8) & 0xFF00);
		sReturn |= (v[1] & 0xFF);
		return sReturn;
	}


	protected static byte[] longToByteArray(long v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "longToByteArray");
		// Keeps only the low 32 bits, as four big-endian bytes; higher bits of v are dropped.
		return new byte[] {	(byte)((v & 0xFF000000L) >> 24), (byte)((v & 0xFF0000L) >> 16),
                (byte)((v & 0xFF00L) >> 8), (byte)(v & 0xFFL) };
	}

	protected static long ByteArrayToLong(byte[] v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "ByteArrayToLong");
		long ret = 0L;

		// The long masks make the result unsigned: {0xFF, 0, 0, 0} gives 0xFF000000L rather than a
		// negative value.
		ret |= ((v[0] << 24) & 0xFF000000L);
		ret |= ((v[1] << 16) & 0xFF0000L);
		ret |= ((v[2] << 8) & 0xFF00L);
		ret |= (v[3] & 0xFFL);

		return ret;
	}

	protected static int byteYearTointYear(byte[] v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "byteYearTointYear");
		int nYear = 0, preYear = 0, surYear = 0;

		// Each byte holds two decimal digits as nibbles, so {0x12, 0x34} gives 12*100 + 34 = 1234.
		preYear = ((v[0] >> 4) & 0x0F) * 10 + (v[0] & 0x0F);
		surYear = ((v[1] >> 4) & 0x0F) * 10 + (v[1] & 0x0F);

		nYear = preYear*100 + surYear;
		return nYear;
	}

	protected static byte[] intYearTobyteYear(int v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "intYearTobyteYear");
		byte[] byYear = new byte[2];
		int nYearHigh, nYearLow;
		byte byYearHigh, byYearLow;

		// Inverse of byteYearTointYear for 0 to 9999: 1234 splits into 12 and 34, which are packed
		// as 0x12 and 0x34.
		nYearHigh = v/100;
		nYearLow = v%100;

		byYearHigh = (byte)(((nYearHigh/10) << 4) | (nYearHigh%10));
		byYearLow = (byte)(((nYearLow/10) << 4) | (nYearLow%10));

		byYear[0] = byYearHigh;
		byYear[1] = byYearLow;

		return byYear;
	}

	protected static byte[] intToHexNibble(int v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "intToHexNibble");
		byte[] _buffer = null;
		// Below 100, the value packs into one BCD byte (45 gives 0x45). Otherwise it takes two
		// bytes, hundreds first (1234 gives 0x12 0x34), valid up to 9999.
		if( v < 100 ) {
			_buffer = new byte[1];
			v %= 100;
			_buffer[0] = (byte)(((v/10) << 4) | (v%10));
		}else {
			_buffer = new byte[2];
			_buffer[0] = (byte)((v/100 / 10 << 4) | (((v/100) % 10)));
			_buffer[1] = (byte)(((v%100 / 10) << 4) | ((v%100 % 10)));
		}
		return _buffer;
	}

	protected static byte[] intTohalfByteArray(int v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "intTohalfByteArray");
		byte[] retBuffer = new byte[2];

		// Keeps only the low 16 bits, big-endian: 0x12345 gives {0x23, 0x45}.
		retBuffer[0] = (byte)((v >> 8) & 0xff);
		retBuffer[1] = (byte)(v & 0xff);

		return retBuffer;
	}

	protected static byte[] intToByteArray(int v, int length) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "intToByteArray");
		byte[] retBuffer = new byte[length];

		for(int i=0; i<length; i++) {
			// Byte i takes the bits starting at (length - i - 1) * 8, so output is big-endian:
			// 0x1234 with length 2 gives {0x12, 0x34}. The result is meaningful for length up to
			// 4.
			retBuffer[i] = (byte)((v >> ((length - (i+1)) * 8) & 0xff));
		}

		return retBuffer;
	}

	protected static int byTimeTointTime(byte v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "byTimeTointTime");
		int nTime = 0;    //00 ~ 60

		// Reads the byte's hex digits as a decimal number, so 0x59 gives 59; a nibble above 9
		// makes Integer.valueOf throw NumberFormatException.
		nTime = Integer.valueOf(ByteToHexString(v));
		return nTime;
	}

	protected static byte intTimeTobyTime(int v) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "intTimeTobyTime");
		byte byTime = 0; //byte 02 => 0x02

		// Packs the tens into the high nibble and the units into the low, so 59 gives 0x59;
		// expects 0 to 99.
		byTime = (byte) (((v / 10) << 4) | (v % 10));
		return byTime;
	}

	protected static void CalcXOR(byte[] output, byte[] data1, byte[] data2, int  length) {
		LogUtil.log(LogUtil.LV_I, LogUtil.C, TAG, "CalcXOR");
		// Each index is read before it is written, so output may be the same array as data1 or
		// data2; all three need at least length elements.
		for(int step = 0; step < length; step++) {
			output[step] = (byte) (data1[step] ^ data2[step]);
		}
		return;
	}

}
