package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bluebird.epayment.EpaymentManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Joins BBReader to a stand-in reader the way the device does: as the "epayment" system service. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
	protected EpaymentManager reader;
	protected BBReader bb;
	protected Context context;
	protected Handler handler;
	/** Copies of the messages the library dispatched to the app's handler. */
	protected final List<Message> messages = new CopyOnWriteArrayList<Message>();

	protected BBReader open(EpaymentManager stand) {
		reader = stand;
		context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				return "epayment".equals(name) ? reader : super.getSystemService(name);
			}
		};
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// the library wipes the card data once the handler returns
				Message copy = Message.obtain(msg);
				if (msg.obj instanceof byte[]) copy.obj = ((byte[]) msg.obj).clone();
				messages.add(copy);
			}
		};
		bb = new BBReader(context, handler);
		return bb;
	}

	/** A connected reader on the plain stand-in. */
	protected BBReader init() {
		return init(new EpaymentManager());
	}

	protected BBReader init(EpaymentManager stand) {
		open(stand);
		assertTrue(bb.Init(BBReader.CID_GENERAL).getResult() == 0);
		return bb;
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Leaves the reader closed: the serial port and the thread manager are singletons. */
	@After
	public void closeReader() throws Exception {
		if (bb != null) {
			bb.Deinit();
		}
	}
}
