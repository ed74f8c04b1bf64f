package co.kr.veldazo.android.epayment.serial;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the running UnitThreads under their packet sequence byte, so that a response wakes the
 * thread that sent its command. Several may wait at once, each woken by its own sequence.
 */
class UnitThreadManager implements IStateCallback {
	private static final String TAG = UnitThreadManager.class.getSimpleName();

	private static final UnitThreadManager sInstance = new UnitThreadManager();

	private final ConcurrentHashMap<Integer, ModuleCommunication.UnitThread> mThreads =
			new ConcurrentHashMap<Integer, ModuleCommunication.UnitThread>();

	private UnitThreadManager() {
	}

	protected static UnitThreadManager getInstance() {
		return sInstance;
	}

	protected void execute(ModuleCommunication.UnitThread thread) {
		LogUtil.log(LogUtil.LV_D, LogUtil.UTM, TAG, "execute id = " + thread.getUnitThreadId());
		thread.setStateChangeCallback(this);
		mThreads.put(thread.getUnitThreadId(), thread);
		thread.start();
	}

	protected void notifyThread(int id) {
		ModuleCommunication.UnitThread thread = mThreads.get(id);
		if (thread != null) {
			thread.notifyThread();
		}
	}

	/** Wakes and forgets every kept thread; the manager goes on serving later commands. */
	protected void shutdown() {
		LogUtil.log(LogUtil.LV_D, LogUtil.UTM, TAG, "shutdown");
		for (Integer id : mThreads.keySet()) {
			ModuleCommunication.UnitThread thread = mThreads.remove(id);
			if (thread != null) {
				thread.notifyThread();
			}
		}
	}

	/** A thread back to STATE_NONE is finished with its command and is forgotten. */
	@Override
	public void onStateChanged(int id, int oldState, int newState) {
		if (newState == ModuleCommunication.UnitThread.STATE_NONE && oldState != newState) {
			mThreads.remove(id);
		}
	}
}
