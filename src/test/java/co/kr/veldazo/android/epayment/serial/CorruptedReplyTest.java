/*
 * Checks that a packet with a bad CRC spoils only itself. A response that fails the check fails
 * that one command, and the next command and Deinit still succeed. A corrupted card event is
 * dropped while the following event still reaches the handler.
 */
package co.kr.veldazo.android.epayment.serial;

import com.bluebird.epayment.EpaymentManager;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CorruptedReplyTest extends ReaderTestBase {

	@Test
	public void aReplyWithABadCrcFailsOnlyItsCommand() {
		init(new EpaymentManager() {
			private boolean flipped;

			@Override
			public byte[] BBEpaymentRead() {
				byte[] reply = super.BBEpaymentRead();
				if (reply != null && reply[2] == 0x12 && !flipped) {
					flipped = true;
					// In the packet layout (data, CRC high, CRC low, sequence, end byte), length -
					// 4 is the CRC high byte; flipping one bit breaks the check for the first 0x12
					// response only.
					reply[reply.length - 4] ^= 0x01;
				}
				return reply;
			}
		});
		assertEquals(BBReader.ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.Deinit().getResult());
	}

	@Test
	public void aCorruptedCardEventIsDroppedAndTheNextOneArrives() throws Exception {
		init(new EpaymentManager() {
			@Override
			public byte[] BBEpaymentRead() {
				byte[] packet = super.BBEpaymentRead();
				// events carrying the data byte 0 come in with a bad CRC
				if (packet != null && packet[0] == 0x06 && packet[5] == 0) {
					packet[packet.length - 4] ^= 0x01;
				}
				return packet;
			}
		});
		assertEquals(0, bb.MSREventStart().getResult());
		reader.event(0x21, 0, new byte[] { 0 });
		reader.event(0x21, 0, new byte[] { 1 });
		// Only the event carrying 1 gets through.
		await(() -> messages.size() == 1);
		assertEquals(0, bb.MSREventStop().getResult());
		assertEquals(0, bb.ICEventStart().getResult());
		reader.event(0x24, 0, new byte[] { 0 });
		reader.event(0x24, 0, new byte[] { 2 });
		await(() -> messages.size() == 2);
		assertEquals(0, bb.ICEventStop().getResult());
		assertArrayEquals(new byte[] { 1 }, (byte[]) messages.get(0).obj);
		// The second message is the IC event carrying 2, so both event kinds survive a dropped
		// packet.
		assertEquals(BBReader.MSG_ARG1_IC_EVENT, messages.get(1).arg1);
		assertArrayEquals(new byte[] { 2 }, (byte[]) messages.get(1).obj);
	}
}
