/*
 * A thread that spins on the elapsed-realtime clock until the timeout passes or cancel() is
 * called, and records in mIsTimeout which of the two ended the loop. A timeout of 0 is replaced by
 * the 200 ms default. The owner starts the thread and then polls isTimeout(); the volatile flags
 * let cancel() and isTimeout() from another thread see the loop's state.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.SystemClock;

/**
 * Busy-wait timeout timer
 */
class ResponseThread extends Thread {
    /* static */
	private static final String TAG = ResponseThread.class.getSimpleName();
	private static final boolean D = true;
	public static final long RESPONSE_TIME_LIMIT = 200;
	
	/* members */
	private long mTimeout;
	private volatile boolean mIsLoop;
	private volatile boolean mIsTimeout;

	public ResponseThread(long timeout) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "ResponseThread");
		mIsTimeout = false;
		mIsLoop = true;
		if ( timeout == 0 ) {
			mTimeout = RESPONSE_TIME_LIMIT;
		} else {
			mTimeout = timeout;
		}
	}
	
	public void setTimeout(long timeout) {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setTimeout");
		if ( timeout == 0 ) {
			mTimeout = RESPONSE_TIME_LIMIT;
		} else {
			mTimeout = timeout;
		}
	}
	
	public void setTimeoutDefault() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "setTimeoutDefault");
		mTimeout = RESPONSE_TIME_LIMIT;
	}

	/**
	 * Stopping by cancel reports no timeout, so isTimeout() stays false after a cancelled wait.
	 */
	public void cancel() {
		mIsLoop = false;
		mIsTimeout = false;
	}

	public void run() {
		LogUtil.log(LogUtil.LV_D, D, TAG, "ResponseThread::run...");
		long nStartTick = SystemClock.elapsedRealtime();
		long nElapsed = 0;
		// Both the reset here and the check below use a strict comparison: with the 200 ms
		// default, the loop ends at the first clock reading of 201 ms or more after start.
		mIsTimeout  = false;
		LogUtil.log(LogUtil.LV_D, D, TAG, "Enter ResponseThread loop");
		while (mIsLoop) {
			nElapsed = SystemClock.elapsedRealtime() - nStartTick;
			if (nElapsed > mTimeout) {
				mIsLoop = false;
				mIsTimeout  = true;
				break;
			}
		}
		LogUtil.log(LogUtil.LV_D, D, TAG, "Escape ResponseThread loop");
	}
	
	public boolean isTimeout() {
		return mIsTimeout;
	}
}
