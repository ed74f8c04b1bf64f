/*
 * Runs each BBReader command against the loopback EpaymentManager from ReaderTestBase. By default
 * that reader answers every command packet with result 0, echoing the request data after 100 ms,
 * and reader.answer replaces the result and data for one command code. The echo shows what a call
 * sends, and a per-code answer shows which code it sends. Other tests cover timing cases: a
 * response already due before the library waits, a StopTransaction admitted while a transaction
 * waits, and a response split over two reads.
 */
package co.kr.veldazo.android.epayment.serial;

import com.bluebird.epayment.EpaymentManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CommandsTest extends ReaderTestBase {
	private static final byte[] DATA = { 1, 2, 3 };

	@Test
	public void aResponseThatComesBeforeTheWaitStillCompletesTheCommand() {
		// the reader answers while the write is still returning
		init(new EpaymentManager() {
			@Override
			public int BBEpaymentWrite(byte[] data) {
				// super queues the response to be due 100 ms later, so sleeping 200 ms makes it
				// readable before the library gets back from the write and starts waiting.
				int written = super.BBEpaymentWrite(data);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException cleared.
					Thread.currentThread().interrupt();
				}
				return written;
			}
		});
		assertEquals(0, bb.GetSerialNumber().getResult());
	}

	@Test
	public void readerInformationQueries() {
		open(new EpaymentManager());
		// GetCustomerID only gets this data back if it sends code 0x26; 187 needs the cast because
		// it is above the byte range of -128..127.
		reader.answer(0x26, 0, new byte[] { (byte) 187 });
		BBReader.ReaderTestCmdResult cid = bb.GetCustomerID();
		assertEquals(0, cid.getResult());
		assertArrayEquals(new byte[] { (byte) 187 }, cid.getData());

		// Each code is answered with its own value as data, so the byte each getter returns names
		// the code it sent, e.g. {0x1A} from GetImageCode.
		int[] commands = { 0x10, 0x12, 0x1A, 0x25, 0x27, 0x28, 0x1B, 0x29 };
		for (int command : commands) {
			reader.answer(command, 0, new byte[] { (byte) command });
		}
		assertArrayEquals(new byte[] { 0x10 }, bb.GetSystemInformation().getData());
		assertArrayEquals(new byte[] { 0x12 }, bb.GetSerialNumber().getData());
		assertArrayEquals(new byte[] { 0x1A }, bb.GetImageCode().getData());
		assertArrayEquals(new byte[] { 0x25 }, bb.GetMajorDeviceName().getData());
		assertArrayEquals(new byte[] { 0x27 }, bb.GetReleaseDate().getData());
		assertArrayEquals(new byte[] { 0x28 }, bb.GetRevision().getData());
		assertArrayEquals(new byte[] { 0x1B }, bb.CheckIntegrityDev().getData());
		assertArrayEquals(new byte[] { 0x29 }, bb.GetModelType().getData());

		// IsSAMInserted uses 0x10, the same code as GetSystemInformation; the non-zero result 0xA0
		// is passed through and the data comes back null.
		reader.answer(0x10, 0xA0, DATA);
		BBReader.ReaderTestCmdResult sam = bb.IsSAMInserted();
		assertEquals(0xA0, sam.getResult());
		assertNull(sam.getData());
	}

	@Test
	public void paymentCommands() {
		// No answers are set, so each call gets result 0 and its own request data back.
		init();
		Calendar now = Calendar.getInstance();
		// The echoed request holds the year as two bytes, e.g. 2024 as 20 and 24 (20 * 100 + 24),
		// then the 1-based month, then the day; DATA sits at indexes 7 to 9, and indexes 4 to 6
		// are not checked.
		byte[] start = bb.StartTransaction(DATA).getData();
		assertEquals(now.get(Calendar.YEAR), start[0] * 100 + start[1]);
		assertEquals(now.get(Calendar.MONTH) + 1, start[2]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), start[3]);
		assertArrayEquals(DATA, java.util.Arrays.copyOfRange(start, 7, 10));

		// With an argument, GetCardData echoes it; without one, it only gets data from the answer
		// set for 0x12.
		assertArrayEquals(new byte[] { 9 }, bb.GetCardData(new byte[] { 9 }).getData());
		reader.answer(0x12, 0, DATA);
		assertArrayEquals(DATA, bb.GetCardData().getData());
		assertArrayEquals(DATA, bb.CompleteTransaction(DATA).getData());
		assertArrayEquals(DATA, bb.FallBackTransaction(DATA).getData());
		assertArrayEquals(DATA, bb.ReadCardNumber(DATA).getData());
		assertArrayEquals(DATA, bb.ManualKeyEntry(DATA).getData());
	}

	@Test
	public void transactionResultsUpTo20AreDescriptions() {
		init();
		// Reader result 8 is at most 20, so it is reported as LIB_SUCCESS with the description
		// BBEMV_MSR_READ, and the data is kept.
		reader.answer(0x11, 8, DATA);
		BBReader.TransactionCmdResult read = bb.StartTransaction(DATA);
		assertEquals(BBReader.TransactionCmdResult.LIB_SUCCESS, read.getResult());
		assertEquals(BBReader.TransactionCmdResult.Description.BBEMV_MSR_READ, read.getResultDescription());
		assertArrayEquals(DATA, read.getData());

		// 162 is above 20 and becomes ERR_TRANSACTION_STATE with an empty description and null
		// data.
		reader.answer(0x11, 162, DATA);
		BBReader.TransactionCmdResult refused = bb.StartTransaction(DATA);
		assertEquals(BBReader.TransactionCmdResult.ERR_TRANSACTION_STATE, refused.getResult());
		assertEquals(BBReader.TransactionCmdResult.Description.EMPTY_DESCRIPTION, refused.getResultDescription());
		assertNull(refused.getData());
	}

	@Test
	public void stopTransactionIsAdmittedWhileATransactionWaits() throws Exception {
		// Holds back the 0x11 response until a StopTransaction (code 0x14) has been written, so
		// StartTransaction stays waiting.
		class HoldingReader extends EpaymentManager {
			private volatile boolean stopped;
			private volatile byte[] held;

			@Override
			public int BBEpaymentWrite(byte[] data) {
				// Index 2 of a written packet is its command byte.
				stopped |= data[2] == 0x14;
				return super.BBEpaymentWrite(data);
			}

			@Override
			public byte[] BBEpaymentRead() {
				// Once the stop is written, the held reply is returned before anything else, so it
				// comes ahead of the stop's own response.
				if (held != null && stopped) {
					byte[] reply = held;
					held = null;
					return reply;
				}
				byte[] reply = super.BBEpaymentRead();
				// The transaction response is kept back and the read reports nothing, as if the
				// reader had not answered yet.
				if (reply != null && reply[2] == 0x11) {
					held = reply;
					return null;
				}
				return reply;
			}
		}
		HoldingReader holding = new HoldingReader();
		init(holding);
		// The reader returns the value BBEMV_CT_CANCEL as its result, and the waiting call is
		// expected to show it as result 0 with that description.
		reader.answer(0x11, BBReader.TransactionCmdResult.Description.BBEMV_CT_CANCEL, null);
		ExecutorService other = Executors.newSingleThreadExecutor();
		// StartTransaction runs on another thread so this thread can send commands while it waits.
		Future<BBReader.TransactionCmdResult> waiting = other.submit(() -> bb.StartTransaction(DATA));
		// Once the response is held, the transaction command has been written and is waiting.
		await(() -> holding.held != null);

		// While that wait lasts, a second transaction and an unrelated query are both refused, but
		// StopTransaction goes through with 0.
		assertEquals(BBReader.TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR, bb.StartTransaction(DATA).getResult());
		assertEquals(BBReader.ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.StopTransaction().getResult());
		// The 5-second bound turns a wait that never ends into a failed test.
		BBReader.TransactionCmdResult result = waiting.get(5, TimeUnit.SECONDS);
		assertEquals(0, result.getResult());
		assertEquals(BBReader.TransactionCmdResult.Description.BBEMV_CT_CANCEL, result.getResultDescription());
		other.shutdown();
	}

	@Test
	public void securityCommands() {
		init();
		assertArrayEquals(DATA, bb.RequestKeyInformation(DATA).getData());
		assertArrayEquals(DATA, bb.RequestKeyDownload(DATA).getData());
		assertArrayEquals(DATA, bb.CheckIntegrity(DATA).getData());
		// Without an argument, CheckIntegrity sends 0x70, and the reader's result is passed
		// through unchanged.
		reader.answer(0x70, BBReader.SecureCmdResult.ERR_SEC_INTEGRITY_APP, null);
		assertEquals(BBReader.SecureCmdResult.ERR_SEC_INTEGRITY_APP, bb.CheckIntegrity().getResult());
	}

	@Test
	public void msrTestChecksTheThreeTracks() {
		init();
		// The argument 0 is refused before anything is sent, while 5 is accepted.
		assertEquals(BBReader.ReaderTestCmdResult.LIB_INVALID_PARAMETER, bb.MSRTest(0).getResult());
		// Three length-prefixed tracks: 1 'a', 2 'b' 'c', 1 'd'.
		byte[] tracks = { 1, 'a', 2, 'b', 'c', 1, 'd' };
		reader.answer(0x0A, 0, tracks);
		BBReader.ReaderTestCmdResult read = bb.MSRTest(5);
		assertEquals(0, read.getResult());
		assertArrayEquals(tracks, read.getData());
		// Here the middle track has length 0 (1 'a' | 0 | 1 'd'), and the call reports
		// LIB_CARD_DATA_ERROR.
		reader.answer(0x0A, 0, new byte[] { 1, 'a', 0, 1, 'd' });
		assertEquals(BBReader.ReaderTestCmdResult.LIB_CARD_DATA_ERROR, bb.MSRTest(5).getResult());
	}

	@Test
	public void icTest() {
		init();
		// ICTest also sends 0x12.
		reader.answer(0x12, 0, DATA);
		assertArrayEquals(DATA, bb.ICTest().getData());
	}

	@Test
	public void tasimKeyLoadingSteps() {
		init();
		// TasimFinalize sends 0x80; the IPEK and IPK steps below echo their arguments, and
		// UpdateIPKVerify passes the 0x89 result through.
		reader.answer(0x80, 0, DATA);
		assertArrayEquals(DATA, bb.TasimFinalize().getData());
		assertArrayEquals(new byte[] { 1 }, bb.DownloadIPEKAuth(new byte[] { 1 }).getData());
		assertArrayEquals(new byte[] { 2 }, bb.DownloadIPEKPrepare(new byte[] { 2 }).getData());
		assertArrayEquals(new byte[] { 3 }, bb.DownloadIPEKApply(new byte[] { 3 }).getData());
		assertArrayEquals(new byte[] { 7 }, bb.UpdateIPKPrepare(new byte[] { 7 }).getData());
		assertArrayEquals(new byte[] { 8 }, bb.UpdateIPKApply(new byte[] { 8 }).getData());
		reader.answer(0x89, BBReader.ReaderTasimCmdResult.ERR_IPK_VERIFY, DATA);
		assertEquals(BBReader.ReaderTasimCmdResult.ERR_IPK_VERIFY, bb.UpdateIPKVerify(DATA).getResult());
	}

	@Test
	public void l1CommandsTakeSlotsZeroToTwo() {
		init();
		// Slots 3 and -1 are rejected without sending.
		assertEquals(BBReader.DeviceContactCmdResult.LIB_INVALID_PARAMETER, bb.L1ContactInit(3).getResult());
		assertEquals(BBReader.DeviceContactCmdResult.LIB_INVALID_PARAMETER, bb.L1ContactTransmit(-1, DATA).getResult());
		for (Supplier<BBReader.DeviceContactCmdResult> command : java.util.List.<Supplier<BBReader.DeviceContactCmdResult>>of(
				() -> bb.L1ContactInit(0), () -> bb.L1ContactPowerUp(1), () -> bb.L1ContactReset(2),
				() -> bb.L1ContactCheckInserted(0), () -> bb.L1ContactPowerDown(1), () -> bb.L1ContactDeinit(2))) {
			assertEquals(0, command.get().getResult());
		}
		// The echo shows the slot sent as a 4-byte big-endian int. Transmit adds the length as
		// another 4-byte int and then the data: 0,0,0,1 | 0,0,0,3 | 1,2,3.
		assertArrayEquals(new byte[] { 0, 0, 0, 2 }, bb.L1ContactGetATR(2).getData());
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 3, 1, 2, 3 }, bb.L1ContactTransmit(1, DATA).getData());
	}

	@Test
	public void clearPacketDataZeroesTheLastResultOfThatType() {
		init();
		reader.answer(0x12, 0, DATA);
		byte[] serial = bb.GetSerialNumber().getData();
		byte[] atr = bb.L1ContactGetATR(1).getData();
		// After clearing reader-test results, the array GetSerialNumber handed out is zeroed,
		// while the ATR from the contact command keeps its bytes.
		bb.clearPacketData(BBReader.CMD_RESULT_READER_TEST);
		assertArrayEquals(new byte[3], serial);
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, atr);
	}

	@Test
	public void crc16CheckValue() {
		// The nine ASCII digits are the usual CRC check input. 0xFEE8 is the CRC-16 for polynomial
		// 0x8005 with initial value 0, the same parameters the loopback reader's crc16 uses.
		assertEquals((short) 0xFEE8, CRC.CRC16("123456789".getBytes(StandardCharsets.US_ASCII), 9));
	}

	@Test
	public void aResponseInTwoReadsIsPutBackTogether() {
		init(new EpaymentManager() {
			private byte[] rest;

			@Override
			public byte[] BBEpaymentRead() {
				if (rest != null) {
					byte[] second = rest;
					rest = null;
					return second;
				}
				byte[] reply = super.BBEpaymentRead();
				// Only the 0x28 response is split, so other packets arrive whole.
				if (reply == null || reply[2] != 0x28) return reply;
				// The first read returns only indexes 0 to 3 (type, result, command and the high
				// length byte); the next read returns the rest, which the library has to join.
				rest = java.util.Arrays.copyOfRange(reply, 4, reply.length);
				return java.util.Arrays.copyOf(reply, 4);
			}
		});
		reader.answer(0x28, 0, DATA);
		BBReader.ReaderTestCmdResult revision = bb.GetRevision();
		assertEquals(0, revision.getResult());
		assertArrayEquals(DATA, revision.getData());
	}
}
