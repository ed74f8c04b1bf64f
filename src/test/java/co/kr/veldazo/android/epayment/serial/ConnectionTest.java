/*
 * Covers BBReader's connection lifecycle over the loopback reader. It checks the Init argument,
 * the closed state after Deinit until the next Init, that Init still succeeds when the day's log
 * file cannot be written, and that a ModuleCommunication stopped from another thread ends closed.
 * It also checks software and hardware reset, and the version and pinpad status queries.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.Environment;

import com.bluebird.epayment.EpaymentManager;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends ReaderTestBase {

	@Test
	public void initChecksTheCustomerIdBeforeSending() {
		// Counting writes shows that customer ID 99 is refused without sending anything, and that
		// CID_GENERAL sends exactly one packet.
		AtomicInteger writes = new AtomicInteger();
		open(new EpaymentManager() {
			@Override
			public int BBEpaymentWrite(byte[] data) {
				writes.incrementAndGet();
				return super.BBEpaymentWrite(data);
			}
		});
		assertEquals(BBReader.ReaderCmdResult.LIB_INVALID_PARAMETER, bb.Init(99).getResult());
		assertEquals(0, writes.get());
		assertEquals(0, bb.Init(BBReader.CID_GENERAL).getResult());
		assertEquals(1, writes.get());
	}

	@Test
	public void deinitClosesUntilTheNextInit() {
		init();
		assertEquals(0, bb.Deinit().getResult());
		// After Deinit, commands fail with LIB_CONNECTION_ERROR until Init runs again, here with
		// CID_KICC.
		assertEquals(BBReader.ReaderTestCmdResult.LIB_CONNECTION_ERROR, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.Init(BBReader.CID_KICC).getResult());
		assertEquals(0, bb.GetSerialNumber().getResult());
	}

	@Test
	public void aLogFileThatCannotBeWrittenDoesNotStopInit() {
		// a folder where today's (and, near midnight, tomorrow's) log file should go
		File dir = new File(Environment.getExternalStorageDirectory(), "XCOSMOS/Log");
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		long now = System.currentTimeMillis();
		File[] blocked = { new File(dir, "bbpayment_" + day.format(new Date(now)) + ".txt"),
				new File(dir, "bbpayment_" + day.format(new Date(now + 60000)) + ".txt") };
		try {
			for (File file : blocked) {
				file.delete();
				// A directory at the log file's path makes the file unwritable; mkdirs also
				// creates the parent folders.
				assertTrue(file.mkdirs());
			}
			init();
			assertEquals(0, bb.Deinit().getResult());
		} finally {
			for (File file : blocked) {
				// delete removes these directories because they are empty.
				file.delete();
			}
		}
	}

	@Test
	public void thePortClosesWhileItsStaleInputIsStillDraining() throws Exception {
		open(new EpaymentManager());
		ModuleCommunication module = new ModuleCommunication(context, handler);
		module.start();
		// stop runs on its own thread and the join is bounded at 5 seconds, so a hang shows up as
		// a failed state check rather than a test that never ends.
		Thread stop = new Thread(module::stop);
		stop.start();
		stop.join(5000);
		assertEquals(SerialInterface.STATE_CLOSED, module.getState());
	}

	@Test
	public void softwareResetTakesOneByteOfSeconds() {
		init();
		// The seconds value must fit in one byte: 255 is accepted and 256 is refused. The 0xA1
		// result from code 0x02 is passed through.
		assertEquals(0, bb.Reset(255, true).getResult());
		assertEquals(BBReader.ReaderCmdResult.LIB_INVALID_PARAMETER, bb.Reset(256, true).getResult());
		reader.answer(0x02, 0xA1, null);
		assertEquals(0xA1, bb.Reset(1, true).getResult());
	}

	@Test
	public void hardwareResetDeinitsThenResetsTheDevice() {
		init(new EpaymentManager() {
			@Override
			public int BBEpaymentReset() {
				return -1;
			}
		});
		// When BBEpaymentReset fails, a hardware reset reports LIB_CONNECTION_ERROR and later
		// commands fail too. After a reset that succeeds, the reader is also left closed.
		assertEquals(BBReader.ReaderCmdResult.LIB_CONNECTION_ERROR, bb.Reset(0, false).getResult());
		assertEquals(BBReader.ReaderCmdResult.LIB_CONNECTION_ERROR, bb.GetRevision().getResult());
		init();
		assertEquals(0, bb.Reset(0, false).getResult());
		assertEquals(BBReader.ReaderCmdResult.LIB_CONNECTION_ERROR, bb.GetRevision().getResult());
	}

	@Test
	public void libraryVersion() {
		open(new EpaymentManager());
		assertEquals("BBEPAY-B1.3.4.1", bb.GetLibraryVersion());
	}

	@Test
	public void pinpadStatusAttachedAndDetached() {
		open(new EpaymentManager());
		// BBEpaymentGetStatus returning 0 maps to PINPAD_ATTACH, and returning 1 maps to
		// PINPAD_DETACH.
		assertEquals(BBReader.PinpadState.PINPAD_ATTACH, bb.GetPinpadStatus());
		open(new EpaymentManager() {
			@Override
			public int BBEpaymentGetStatus() {
				return 1;
			}
		});
		assertEquals(BBReader.PinpadState.PINPAD_DETACH, bb.GetPinpadStatus());
	}
}
