/*
 * Process-wide singleton that owns one SerialController and a background WorkerThread which reads
 * the port and hands each received chunk to an IModuleRecvCallback. getSerial creates it on first
 * use and on later calls rebinds context and callback; the Handler argument is only checked for
 * null. open must succeed before write sends anything, because write requires STATE_OPENED; open
 * starts a fresh worker, which first drains stale input and then reads while the state stays
 * opened. close stops and joins the worker before closing the port, and writes longer than 200
 * bytes go out in 200-byte blocks.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * WorkerThread module
 */
class SerialInterface {
	/* static */
	private static final String TAG = SerialInterface.class.getSimpleName();
	private static final boolean D = true;

	/* members */
	private Context mContext;
	private SerialController mController;
	private WorkerThread mWorkerThread;
	
	protected static final int STATE_INVALID = -1;
	protected static final int STATE_CLOSED = 0;
	protected static final int STATE_OPENED = 1;
	private int mState;
	
	private IModuleRecvCallback mModuleRecvCallback;

	/* methods */
	/* Singleton instance, reinitialized on later calls */
	private static SerialInterface sInstance = null;
	
	public synchronized static SerialInterface getSerial(Context ctx, Handler handler, IModuleRecvCallback recvCallback) 
	{
		LogUtil.log(LogUtil.LV_D, D, TAG, "getSerial");
		// Any null argument returns null and leaves an existing instance as it was.
		if (ctx == null || handler == null || recvCallback == null) 
		{
			LogUtil.log(LogUtil.LV_E, D, TAG, "getReader argument Error");
			return null;
		}
		if (sInstance == null) 
		{
			sInstance = new SerialInterface(ctx, handler, recvCallback);
		} else {
			// Rebinding is done under the instance's own lock, separate from the class lock held
			// by this method.
			synchronized (sInstance) 
			{
				sInstance.reinit(ctx, handler, recvCallback);
			}
		}
		return sInstance;
	}
	
	private SerialInterface(Context ctx, Handler handler,IModuleRecvCallback recvCallback) 
	{
		LogUtil.log(LogUtil.LV_D, D, TAG, "SerialInterface");
		mContext = ctx;

		mController = new SerialController(mContext);

		setState(STATE_CLOSED);
		mModuleRecvCallback = recvCallback;
	}
	
	private void reinit(Context ctx, Handler handler, IModuleRecvCallback recvCallback) 
	{
		mContext = ctx;
		if ( mController != null ) 
			mController.reinit(mContext);
		else 
			mController = new SerialController(mContext);

		mModuleRecvCallback = recvCallback;
	}
	
	private synchronized void setState(int state) 
	{
		LogUtil.log(LogUtil.LV_D, D, TAG, "setState");
		mState = state;
	}

	public synchronized int getState() 
	{
		return mState;
	}
	

	protected boolean open() 
	{
		LogUtil.log(LogUtil.LV_D, D, TAG, "open");
		
		if ( mController == null ) 
			return false;
		if( mController.open() ) 
		{
			// A worker left from an earlier open is cancelled and joined first, so this path never
			// leaves two workers reading the port together.
			if ( mWorkerThread != null ) 
			{
				try {
					mWorkerThread.cancel();
					if (mWorkerThread.isAlive()) 
						mWorkerThread.join();
				} catch (InterruptedException e) {};
				mWorkerThread = null;
			}
			
			// The state must be opened before the worker starts, since its read loop exits as soon
			// as getState() is not STATE_OPENED.
			setState(STATE_OPENED);

			mWorkerThread = new WorkerThread();
			mWorkerThread.setName("EpayWorker");
			mWorkerThread.start();
			return true;
		}
		
		return false;
	}
	
	protected boolean close() 
	{
		LogUtil.log(LogUtil.LV_D, D, TAG, "close");
		
		// The worker is joined before the port closes so it is not inside read() while the device
		// shuts.
		if ( mWorkerThread != null ) 
		{
			try {
				mWorkerThread.cancel();
				if ( mWorkerThread.isAlive() ) 
					mWorkerThread.join();
			} catch (InterruptedException e) { };
			mWorkerThread = null;
		}
		
		if ( mController == null ) 
		{
			setState(STATE_CLOSED);
			return false;
		}
		boolean b = mController.close();
		// The state changes only when the controller reports success; after a failed close the
		// worker is already gone but the state stays opened.
		if ( b ) 
			setState(STATE_CLOSED);
		return b;
	}
	
	
	/**
	 * Reader thread: drains leftover bytes, then forwards every non-empty read to the callback on
	 * this thread until cancelled, closed or interrupted.
	 */
	private class WorkerThread extends Thread {
		private volatile boolean mLoopFlag;
		private volatile boolean mClearBuffer;
		private Timer mClearTimer;
		private TimerTask mClearTimerTask;
		
		WorkerThread()
		{
			LogUtil.log(LogUtil.LV_D, D, TAG, "WorkerThread");
			mLoopFlag = true;
			mClearBuffer = false;

		}

		public void run() 
		{
			LogUtil.log(LogUtil.LV_D, D, TAG, "WorkerThread run +");

			try 
			{
				// drain stale input until nothing arrives for the clear timeout
				byte[] received = null;
				// Drain phase: each non-empty read restarts a 60 ms timer, and when 60 ms pass
				// with no data the timer thread clears the volatile mClearBuffer, ending the loop;
				// input that keeps arriving keeps the drain running.
				mClearBuffer = true;
				startClearTimer();
				while ( true )
				{
					received =  mController.read();					
					if ( received != null && received.length > 0 )
						startClearTimer();
					if ( !mClearBuffer)
						break;
				}
				stopClearTimer();
				received = null;
				
				if ( mController == null ) 
					mLoopFlag = false;
				
				// The loop reads back to back without sleeping; each chunk is copied, the read
				// buffer zeroed, and the copy passed to the callback.
				while( mLoopFlag && (SerialInterface.this.getState() == STATE_OPENED) && !isInterrupted() )
				{
					received = mController.read();
					if ( received != null && received.length > 0 )
					{
						byte[] resArr = new byte[received.length];
						System.arraycopy(received, 0, resArr, 0, received.length);
						for (int i=0; i<received.length; i++) {
							received[i] = 0;
						}
						received = null;
						mModuleRecvCallback.recvPacket(resArr);
					}
				}
				mLoopFlag = false;
			} catch ( Exception ex ) {				
				interrupt();
			}
			LogUtil.log(LogUtil.LV_D, D, TAG, "WorkerThread run -");
		}

		protected void cancel() 
		{
			mLoopFlag = false;
		}
		private void startClearTimer() 
		{
			// Cancelling the previous Timer first means only the latest schedule can end draining;
			// each Timer runs its own thread, which cancel() stops.
			stopClearTimer();
			
			mClearTimerTask = new TimerTask(){
                public void run(){
                	clearTimeout();
                }
            };
            
            mClearTimer = new Timer();
            mClearTimer.schedule(mClearTimerTask, 60);
		}
		private void stopClearTimer() 
		{
			if ( mClearTimer != null ) 
			{
				mClearTimer.cancel();
				mClearTimer = null;
			}
		}
		private void clearTimeout() 
		{
			mClearBuffer = false;
		}
	}
	
	protected int write(byte[] buffer, int offset, int count) 
	{
		int ret = -1;
		synchronized (buffer) 
		{
			// Rejected with -1 when offset is negative, the buffer is empty, offset plus count
			// runs past the end, the port is not opened, or there is no controller.
			if ( offset < 0 ) 
				return ret;
			if ( buffer == null || buffer.length <= 0 )
				return ret;
			if ( buffer.length < (offset + count) )
				return ret;
			if ( (mState != STATE_OPENED) )
				return ret;
			if ( mController == null ) 
				return ret;
			
			// write in blocks of 200 bytes
			if ( count > 200 ) 
			{
				// E.g. count 450 at offset 10: two blocks from 10 and 210, then the remaining 50
				// bytes from 410; ret keeps only the last block's result, so an earlier block's
				// error code is overwritten.
				int nNumCycle = count/200;
				int nRemain = count%200;
				
				for ( int i=0; i<nNumCycle; i++ ) 
				{
					byte[] data = new byte[200];
					System.arraycopy(buffer, (i*200)+offset, data, 0, data.length);
                    ret = mController.write(data);
                    // A 3 ms pause follows every full block, including the one just before the
                    // remainder.
                    Utils.delay(3);
				}
				if ( nRemain != 0 ) 
				{
					byte[] data = new byte[nRemain];
					System.arraycopy(buffer, (nNumCycle*200)+offset, data, 0, data.length);
                    ret = mController.write(data);
				}
			}
			else 
			{
				byte[] data = new byte[count];
				System.arraycopy(buffer, offset, data, 0, count);
				ret = mController.write(data);
			}
	
		}
		
		return ret;
	}


    protected boolean wakeup() 
    {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "wakeup");
    	if ( mController == null ) return false;
		return mController.wakeupDevice();
	}
    
    protected boolean on() 
    {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "on2");
    	if ( mController == null ) return false;
		return mController.on();
	}
    
    protected boolean off() 
    {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "off2");
    	if ( mController == null ) return false;
		return mController.off();
	}
    
    protected boolean reset() 
    {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "reset2");
    	if ( mController == null ) return false;
		return mController.reset();
	}
    
    protected int getPinpadStatus() 
    {
    	LogUtil.log(LogUtil.LV_D, D, TAG, "getPinpadStatus");
    	if ( mController == null ) return -1;
		return mController.getPinpadStatus();
	}
}
