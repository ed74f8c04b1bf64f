package co.kr.veldazo.android.epayment.serial;

import com.bluebird.epayment.EpaymentManager;

import org.junit.Test;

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
					reply[reply.length - 4] ^= 0x01;
				}
				return reply;
			}
		});
		assertEquals(BBReader.ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.GetSerialNumber().getResult());
		assertEquals(0, bb.Deinit().getResult());
	}
}
