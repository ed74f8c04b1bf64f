/*
 * Routes the package's log messages to logcat and, while mIsWriteToFile is set, appends them to a
 * daily text file under external storage. Callers pass one of the LV_ levels plus one of the
 * per-area boolean switches, which all follow ALL_DEBUG_SWITCH; log does nothing when the switch
 * is false. The class also offers hex-dump helpers that log at error level, and two int/byte-array
 * converters built on ByteBuffer.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
class LogUtil {
	private final static String TAG = LogUtil.class.getSimpleName();
	private static final boolean ALL_DEBUG_SWITCH = true;

	protected static final boolean LU = ALL_DEBUG_SWITCH;
	protected static final boolean R	= ALL_DEBUG_SWITCH;
	protected static final boolean MC = ALL_DEBUG_SWITCH;
	protected static final boolean RP = ALL_DEBUG_SWITCH;
	protected static final boolean EP = ALL_DEBUG_SWITCH;
	protected static final boolean SC = ALL_DEBUG_SWITCH;
	protected static final boolean U = ALL_DEBUG_SWITCH;
	protected static final boolean SI = ALL_DEBUG_SWITCH;
	protected static final boolean C = ALL_DEBUG_SWITCH;
	protected static final boolean CR = ALL_DEBUG_SWITCH;

	protected static final boolean RT = ALL_DEBUG_SWITCH;

	protected static final boolean UT = ALL_DEBUG_SWITCH;
	protected static final boolean UTM = ALL_DEBUG_SWITCH;

	private static final boolean D = true;

	private static final String mLogDir = "/XCOSMOS/Log";
	private static final String mLogFileName = "/bbpayment.txt";
	/**
	 * Starts from D, so file writing is on from the first call.
	 */
	private static boolean mIsWriteToFile = D;
	
	protected final static int LV_E = 0x00;
	protected final static int LV_W = 0x01;
	protected final static int LV_I = 0x02;
	protected final static int LV_D = 0x03;

	public static void log(int level, boolean option, String tag, String msg)
	{
		if(option) {
			switch (level) {
				case LV_E:
					Log.e(tag, msg);
					break;

				case LV_W:
					Log.w(tag, msg);
					break;

				case LV_I:
					Log.i(tag, msg);
					break;

				case LV_D:
					Log.d(tag, msg);
					break;
			}

			// An unrecognised level skips logcat but is still written to the file, with an empty
			// level tag.
			if(mIsWriteToFile) {
				String lv = "";
				switch (level) {
					case LV_E: lv = "E"; break;
					case LV_W: lv = "W"; break;
					case LV_I: lv = "I"; break;
					case LV_D: lv = "D"; break;
				}

				writeToFile("[" + tag + "][" + lv + "] " + msg);
			}
		}
	}

	private static void writeToFile(String msg)
	{
		try {
			// Opens the file, appends one timestamped line and closes it on every call. Any
			// exception is caught and reported to logcat only, so write failures are not passed to
			// the caller.
			String storage = Environment.getExternalStorageDirectory().getPath();
			File dir = new File(storage + mLogDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, makeFileName());
			PrintWriter pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true), 8192));
			pWriter.println(new Date().toString() + " : " + msg);
			pWriter.flush();
			pWriter.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception = " + e.toString());
		}
	}

	private static String makeFileName()
	{
		Date currentTime = Calendar.getInstance().getTime();
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		// Names the file after the current day: bbpayment_ followed by eight yyyyMMdd digits, so a
		// new file starts each day.
		return "/bbpayment_" + date.format(currentTime) + ".txt";
	}

	protected static void printReadByte(byte[] b, int length) {
		int i = 0;

		StringBuilder sb = new StringBuilder();
		// A null or empty array, or one shorter than length, logs an empty dump instead of
		// throwing.
		if(b != null && b.length > 0 && b.length >= length ){
			for(i = 0; i < length; i++) {
				sb.append(String.format("%02X", b[i] & 0xFF));
			}
		}
		LogUtil.log(LogUtil.LV_E, LogUtil.RP, TAG, "printReadtByte = " + sb.toString());
	}

	protected static void printWriteByte(byte[] b, int length) {
		int i = 0;

		StringBuilder sb = new StringBuilder();
		if(b != null && b.length > 0 && b.length >= length ){
			for(i = 0; i < length; i++) {
				sb.append(String.format("%02X", b[i] & 0xFF));
			}
		}

		LogUtil.log(LogUtil.LV_E, LogUtil.SC, TAG, "printWriteByte = " + sb.toString());
	}

	protected static void printByte(byte[] b, int length) {
		int i = 0;

		StringBuilder sb = new StringBuilder();
		if(b != null && b.length > 0 && b.length >= length ){
			for(i = 0; i < length; i++) {
				sb.append(String.format("%02X", b[i] & 0xFF));
			}
		}

		LogUtil.log(LogUtil.LV_E, LogUtil.SC, TAG, "printByte = " + sb.toString());
	}

	protected static byte[] intToByteArray(int integer) {
		// A new ByteBuffer is already big-endian, so 0x01020304 gives {1, 2, 3, 4}; the later
		// order call does not change the written bytes.
		ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE/8);

		buff.putInt(integer);
		buff.order(ByteOrder.BIG_ENDIAN);

		return buff.array();
	}

	protected static int byteArrayToInt(byte[] bytes) {
		ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE/8);

		// Takes up to four bytes: more makes put throw BufferOverflowException, and fewer make
		// getInt throw BufferUnderflowException after flip.
		buff.put(bytes);
		buff.flip();

		return buff.getInt();
	}
}
