/*
 * Sleeps the calling thread for the given milliseconds; negative values skip the sleep, and an
 * interruption is only logged, with the thread's interrupt flag left cleared.
 */
package co.kr.veldazo.android.epayment.serial;

class Utils {
		/* Static */
		private static final String TAG = Utils.class.getSimpleName();
		private static final boolean D = true;
	
		/* methods */
		protected static void delay(long millisecond) 
		{
			if ( millisecond >= 0 ) 
			{
				try { Thread.sleep(millisecond); } 
				catch (InterruptedException e) {
					LogUtil.log(LogUtil.LV_E, D, TAG, e.toString());
				}
			}
		}
}
