/*
 * Holds one event's result code, command, payload and sequence byte, with a setter and getter for
 * each. The payload is copied into the packet on the way in, and mDatalength tracks its length, or
 * 0 when there is none. The constructor also zeroes the caller's array after copying, while
 * setAllvalue and setData leave it untouched.
 */
package co.kr.veldazo.android.epayment.serial;

@SuppressWarnings("unused")
class EventPacket {

    // TAG
    private final static String TAG = EventPacket.class.getSimpleName();
    private static final boolean D = true;

    //Member value
    private byte mResult;
    private int mDatalength;
    private byte mSeq;

    private byte mCmd;
    private byte[] mData;

    /**
     * Leaves every field at its default, so getData returns null until data is set.
     */
    protected EventPacket() {

        LogUtil.log(LogUtil.LV_D, LogUtil.EP, TAG, "EventPacket");
    }
    protected EventPacket(byte result, byte cmd, byte[] data, byte seq) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "EventPacket");
        mResult = result;
        mCmd = cmd;
        mData = null;
        mDatalength = 0x00;

        if(data != null) {
            // An empty array is treated like null here and in setAllvalue, leaving mData null;
            // setData instead stores an empty copy.
            if(data.length > 0){
                mData = new byte[data.length];
                System.arraycopy(data, 0, mData, 0, data.length);
                mDatalength = data.length;

                // clear the caller's buffer after copying
                for (int i = 0; i < data.length; i++){
                    // After this loop the caller's array no longer holds the payload, so callers
                    // must not reuse it.
                    data[i] = 0x00;
                }
            }
        }

        mSeq = seq;
    }

    protected void setAllvalue(byte result, byte cmd, byte[] data, byte seq) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "setAllvalue");
        mResult = result;
        mCmd = cmd;
        mData = null;
        mDatalength = 0x00;

        if(data != null) {
            if(data.length > 0){
                mData = new byte[data.length];
                System.arraycopy(data, 0, mData, 0, data.length);
                mDatalength = data.length;
            }
        }
        mSeq = seq;

    }

    protected void setResult(byte result) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "setResult");
        this.mResult = result;
    }

    protected void setCmd(byte cmd) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "setCmd");
        this.mCmd = cmd;
    }

    protected void setData(byte[] data) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "setData");
        mData = null;
        mDatalength = 0x00;

        if(data != null){
            mData = new byte[data.length];
            mDatalength = data.length;
            System.arraycopy(data, 0, mData, 0, data.length);
        }
    }

    protected void setSeq(byte seq) {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "setSeq");
        this.mSeq = seq;
    }

    protected byte getResult() {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "getResult");
        return mResult;
    }

    protected byte getCmd() {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "getCmd");
        return mCmd;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's writes change this packet's
     * payload. Unlike the other getters, it does no logging.
     */
    protected byte[] getData() {
        return mData;
    }

    protected byte getSeq() {
        LogUtil.log(LogUtil.LV_D,LogUtil.EP, TAG, "getSeq");
        return mSeq;
    }

}
