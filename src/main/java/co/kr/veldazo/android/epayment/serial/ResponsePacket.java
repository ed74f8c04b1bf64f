/*
 * Holds one response as a result byte, a command byte, a sequence byte and a private copy of the
 * payload with its length. The four-argument constructor copies the payload and then zeroes the
 * caller's array, while setAllvalue and setData copy without touching the caller's array. Nearly
 * every call is logged through LogUtil, and getData hands back the internal array itself rather
 * than a copy, so changes made through it change the packet.
 */
package co.kr.veldazo.android.epayment.serial;

/**
 * handle Response buffer
 */
class ResponsePacket {

	/* static */
	private static final String TAG = ResponsePacket.class.getSimpleName();
	private static final boolean D = true;
	
	/* members */
	private byte mResult;
	private byte mCmd;
	private byte[] mData;
	private int mDatalength;
	private byte mSeq; 
	
	/* Constructor */
	protected ResponsePacket() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "ResponsePacket");
	}
	
	/**
	 * Formats each byte as two lowercase hex digits followed by a space, e.g. {0x0A, (byte)0xFF}
	 * becomes "0a ff "; masking with 0xff keeps negative bytes from being sign-extended into
	 * longer output.
	 */
	private String byteArrayToHex(byte[] a) {
	    StringBuilder sb = new StringBuilder();
	    for(final byte b : a)
	        sb.append(String.format("%02x ", b&0xff));
	    return sb.toString();
	}
	protected ResponsePacket(byte result, byte cmd, byte[] data, byte seq) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "ResponsePackets");
		// For command 0x12 the log line leaves out the payload; any other command dumps the
		// payload as hex, or "null".
		if ( cmd == (byte)0x12)
		{
			LogUtil.log(LogUtil.LV_I, D, TAG, "ResponsePackets - result : " + String.format("%02X",result) +
								  " // cmd : " + String.format("%02X",cmd) +
								  " // seq : " + String.format("%02X",seq) );
		}
		else
		{
			LogUtil.log(LogUtil.LV_I, D, TAG, "ResponsePackets - result : " + String.format("%02X",result) +
								  " // cmd : " + String.format("%02X",cmd) +
								  " // data : " + ( data != null?byteArrayToHex(data):"null" ) +
								  " // seq : " + String.format("%02X",seq) );
		}
		
		mResult = result;
		mCmd = cmd;
		mData = null;
		mDatalength = 0;
		// A null or zero-length payload leaves mData null and the length 0; otherwise the bytes
		// are copied and the caller's array is overwritten with zeros, so the caller must not
		// expect its buffer to keep the data after constructing a packet.
		if ( data != null && data.length > 0) {
			mData = new byte[data.length];
			System.arraycopy(data, 0, mData, 0, data.length);
			mDatalength = data.length;
			for (int i=0; i<data.length; i++) {
				data[i] = 0;
			}
		}
		
		mSeq = seq;
	}
	
	/* methods */
	protected void setAllvalue(byte result, byte cmd, byte[] data, byte seq) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setAllvalue");
		mResult = result;
		mCmd = cmd;
		mData = null;
		mDatalength = 0;
		// Same copy rule as the constructor, but the source array is left as it was.
		if ( data != null && data.length > 0) {
			mData = new byte[data.length];
			System.arraycopy(data, 0, mData, 0, data.length);
			mDatalength = data.length;
		}
		mSeq = seq;
	}
	
	protected void setResult(byte result) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setResult : " + (result & 0xFF) );
		mResult = result;
	}

	protected void setCmd(byte cmd) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setCmd");
		mCmd = cmd;
	}
	protected void setData(byte[] data) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setData");
		mData = null;
		mDatalength = 0;
		// Unlike setAllvalue, a zero-length array here gives an empty mData instead of null.
		if ( data != null) {
			mData = new byte[data.length];
			mDatalength = data.length;
			System.arraycopy(data, 0, mData, 0, data.length);
		}
	}
	protected void setSeq(byte seq) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setSeq");
		mSeq = seq;
	}

	protected byte getResult() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "getResult : " + (mResult & 0xFF));
		return mResult;
	}
	protected byte getCmd() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "getCmd");
		return mCmd;
	}
	
	protected byte[] getData() {
		return mData;
	}
	
	protected byte getSeq() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "getSeq");
		return mSeq;
	}
}
