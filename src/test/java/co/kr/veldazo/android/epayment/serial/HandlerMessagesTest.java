/*
 * Checks what BBReader delivers to the app's handler. Card events arrive as MSG_WHAT_BBREADER
 * messages with an arg1 for each mode, but only between a successful start and the stop. A
 * firmware update posts progress that ends at 100 percent. The update's file, mode and
 * reader-result refusals are checked as well.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.Message;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HandlerMessagesTest extends ReaderTestBase {
	/**
	 * Three length-prefixed tracks: 2 'a' 'b', 1 'c', 1 'd'.
	 */
	private static final byte[] TRACKS = { 2, 'a', 'b', 1, 'c', 1, 'd' };

	/** An event reaches the handler as one message, and none arrives after the mode is stopped. */
	private void assertEventsUntilStopped(int command, int arg1, Supplier<BBReader.TransactionCmdResult> stop)
			throws InterruptedException {
		reader.event(command, 0, TRACKS);
		await(() -> messages.size() == 1);
		Message msg = messages.get(0);
		assertEquals(BBReader.MSG_WHAT_BBREADER, msg.what);
		assertEquals(arg1, msg.arg1);
		assertEquals(0, msg.arg2);
		assertArrayEquals(TRACKS, (byte[]) msg.obj);

		assertEquals(0, stop.get().getResult());
		reader.event(command, 0, TRACKS);
		// A 200 ms pause gives a late event time to arrive, so the count shows that none was
		// delivered after the stop.
		Thread.sleep(200);
		assertEquals(1, messages.size());
	}

	@Test
	public void msrEventModeSendsSwipesToTheHandler() throws Exception {
		init();
		// If the reader refuses MSR event mode, its error is returned and later swipe events reach
		// no handler.
		reader.answer(0x20, BBReader.TransactionCmdResult.ERR_MSR_EVENT_MODE, null);
		assertEquals(BBReader.TransactionCmdResult.ERR_MSR_EVENT_MODE, bb.MSREventStart().getResult());
		reader.event(0x21, 0, TRACKS);
		Thread.sleep(200);
		assertEquals(0, messages.size());

		reader.answer(0x20, 0, null);
		assertEquals(0, bb.MSREventStart().getResult());
		assertEventsUntilStopped(0x21, BBReader.MSG_ARG1_MSR_EVENT, bb::MSREventStop);
	}

	@Test
	public void icEventModeSendsEventsToTheHandler() throws Exception {
		init();
		assertEquals(0, bb.ICEventStart().getResult());
		assertEventsUntilStopped(0x24, BBReader.MSG_ARG1_IC_EVENT, bb::ICEventStop);
	}

	@Test
	public void firmwareUpdateReportsProgress() throws Exception {
		init();
		File image = File.createTempFile("firmware", ".bin");
		image.deleteOnExit();
		Files.write(image.toPath(), new byte[7168 * 2 + 100]);
		// The last progress message must report 100 percent.
		assertEquals(0, bb.UpdateFirmware(image.getPath(), 1).getResult());
		Message last = messages.get(messages.size() - 1);
		assertEquals(BBReader.MSG_ARG1_UPDATE_PROGRESS_PERCENT, last.arg1);
		assertEquals(100, last.arg2);
	}

	@Test
	public void firmwareUpdateRefusals() throws Exception {
		init();
		File image = File.createTempFile("firmware", ".bin");
		image.deleteOnExit();
		// An empty image and a missing file both give LIB_FILE_ERROR, and mode 2 is refused as a
		// parameter.
		assertEquals(BBReader.UpdateCmdResult.LIB_FILE_ERROR, bb.UpdateFirmware(image.getPath(), 0).getResult());
		assertEquals(BBReader.UpdateCmdResult.LIB_FILE_ERROR, bb.UpdateFirmware(image.getPath() + ".none", 0).getResult());
		Files.write(image.toPath(), new byte[100]);
		assertEquals(BBReader.UpdateCmdResult.LIB_INVALID_PARAMETER, bb.UpdateFirmware(image.getPath(), 2).getResult());
		// Code 0x21 is answered with ERROR_INVALID_IMAGE, and the update reports it as
		// LIB_SENDCOMMAND_ERROR.
		reader.answer(0x21, BBReader.UpdateCmdResult.ERROR_INVALID_IMAGE, null);
		assertEquals(BBReader.UpdateCmdResult.LIB_SENDCOMMAND_ERROR, bb.UpdateFirmware(image.getPath(), 0).getResult());
	}
}
