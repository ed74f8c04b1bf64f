/*
 * Wraps the platform "epayment" system service taken from the Context, turning its integer return
 * codes into booleans and its read buffers into fresh copies. If the EpaymentManager class is
 * missing, NoClassDefFoundError is caught and mManager stays null, so every later call fails
 * through isManagerInited with false, null or -1. open and close treat any code other than -1 as
 * success, while wakeupDevice, on, off and reset need exactly 0. reinit swaps in a new Context and
 * fetches the service again.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;

import com.bluebird.epayment.EpaymentManager;

/**
 * Open, Close, Read, Write module
 */
class SerialController {
	/* static */
	private static final String TAG = SerialController.class.getSimpleName();
	private static final boolean D = true;
	private static final int SERIAL_ERROR = -1;
	
	/* members */
	private EpaymentManager mManager;
	private Context mContext;
		
	protected SerialController(Context ctx) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "SerialController");
		mContext = ctx;
		try {
			// Only NoClassDefFoundError is caught, the case where the device image has no
			// EpaymentManager class; a null service result also leaves mManager null.
			mManager = (EpaymentManager)mContext.getSystemService("epayment");	            
        } catch (NoClassDefFoundError e) {
        	LogUtil.log(LogUtil.LV_E, D, TAG, "Can't find Epayment class");
        }
	}
	
	protected void reinit(Context ctx) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "reinit");
		mContext = ctx;
		try {
			// If the lookup throws here, the earlier mManager is kept and only mContext changes.
			mManager = (EpaymentManager)mContext.getSystemService("epayment");
        } catch (NoClassDefFoundError e) {
        	LogUtil.log(LogUtil.LV_E, D, TAG, "Can't find Epayment class");
        }
	}
	
	/* methods */
	protected boolean open() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "open");
		if ( !isManagerInited() ) return false;
		
		int result = mManager.BBEpaymentOpen();
		if ( result != SERIAL_ERROR ) return true;
		return false;
	}

	protected boolean close() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "close");
		if ( !isManagerInited() ) return false;
		int result = mManager.BBEpaymentClose();
		if ( result != SERIAL_ERROR ) return true;
		return false;
	}
	
    protected final byte[] read() {
    	if ( !isManagerInited() ) return null;
    	byte[] arr = null;
		arr = mManager.BBEpaymentRead();
		// Copies the service's buffer into a fresh array and zeroes the original; a null or empty
		// read both come back as null, so callers test one case for no data.
		if ( arr != null && arr.length > 0 ) {
			byte[] data = new byte[arr.length];
			System.arraycopy(arr, 0, data, 0, arr.length);
			for (int i=0; i<arr.length; i++) {
				arr[i] = 0;
			}
			arr = null;
			return data;
		}
		return null;		
	}

    protected int write(byte[] data) {
    	if ( !isManagerInited() ) return SERIAL_ERROR;
    	// Null or empty data is never sent and returns -1, the same code as an uninitialised
    	// manager; otherwise the service's return code is passed back unchanged.
    	if ( data != null && data.length > 0 ) {
    		return mManager.BBEpaymentWrite(data);
    	} else {
    		LogUtil.log(LogUtil.LV_E, D, TAG, "write data error");
    	}
    	return SERIAL_ERROR;
    }
	

    protected boolean wakeupDevice() {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "wakeupDevice");
		if ( !isManagerInited() ) return false;
		int ret = mManager.BBEpaymentWakeup();
		if ( ret == 0 ) return true;
		return false;
	}
	
    protected boolean on() {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "on1");
		if ( !isManagerInited() ) return false;
		int ret = mManager.BBEpaymentOn();
		if ( ret == 0 ) return true;
		return false;
	}
	
    protected boolean off() {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "off1");
		if ( !isManagerInited() ) return false;
		int ret = mManager.BBEpaymentOff();
		if ( ret == 0 ) return true;
		return false;
	}
	

    protected boolean reset() {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "reset1");
		if ( !isManagerInited() ) return false;
		int ret = mManager.BBEpaymentReset();
		if ( ret == 0 ) return true;
		return false;
	}
    
    protected int getPinpadStatus() {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "getPinpadStatus");
		if ( !isManagerInited() ) return -1;
		int ret = mManager.BBEpaymentGetStatus();
		// Maps 0 to attached and 1 to detached, per the log text; any other code is folded into
		// -1.
		if ( ret == 0 ) {
			LogUtil.log(LogUtil.LV_I, D, TAG, "[getPinpadStatus] ATTACH");
			return 0;
		} else if ( ret == 1 ) {
			LogUtil.log(LogUtil.LV_W, D, TAG, "[getPinpadStatus] DETACH");
			return 1;
		} else {
			LogUtil.log(LogUtil.LV_E, D, TAG, "[getPinpadStatus] Error");
			return -1;
		}
	}
	
	private boolean isManagerInited() {
		if ( mManager == null ) {
			LogUtil.log(LogUtil.LV_E, D, TAG, "Serial is not inited");
			return false;
		}
		return true;
	}

}
