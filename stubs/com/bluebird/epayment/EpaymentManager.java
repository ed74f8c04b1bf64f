/*
 * Stand-in for the device maker's "epayment" system service, which reaches the card-payment reader
 * over a serial line. It is not served by any registry and the reader is a device, so this plain
 * stand-in lets the library run without one: a loopback reader that frames a response to every
 * whole command packet written to it. It is compiled for builds and tests only and is kept out of
 * the library's jar; on the device the system supplies the real class.
 */
package com.bluebird.epayment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class EpaymentManager {
	private static final byte SEND_COMMAND = 0x03;
	private static final byte RECEIVE_RESPONSE = 0x04;
	private static final byte EVENT_RECEIVE = 0x06;
	private static final byte END_PACKET = 0x02;
	private static final int PACKET_MIN_SIZE = 9;
	/** The reader's response time after a command's last byte. */
	private static final long RESPONSE_DELAY_MS = 100;
	/** How long a read waits when nothing is due, like a serial read with a timeout. */
	private static final long READ_WAIT_MS = 5;

	private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
	private final ArrayDeque<Object[]> mOutput = new ArrayDeque<Object[]>(); // {due time, packet}
	private final Map<Integer, Object[]> mAnswers = new HashMap<Integer, Object[]>(); // {result, data}
	private byte mLastSequence;

	public int BBEpaymentOpen() {
		synchronized (this) {
			mInput.reset();
			mOutput.clear();
		}
		return 0;
	}

	public int BBEpaymentClose() {
		return 0;
	}

	public int BBEpaymentWakeup() {
		return 0;
	}

	public int BBEpaymentOn() {
		return 0;
	}

	public int BBEpaymentOff() {
		return 0;
	}

	public int BBEpaymentReset() {
		return 0;
	}

	/** 0: pinpad attached. */
	public int BBEpaymentGetStatus() {
		return 0;
	}

	/** Sets the result and data the reader answers to later commands with this command code. */
	public synchronized void answer(int command, int result, byte[] data) {
		mAnswers.put(command & 0xFF, new Object[] { result, data });
	}

	/** Queues an unsolicited event packet, carrying the sequence of the last command received. */
	public synchronized void event(int command, int result, byte[] data) {
		queue(EVENT_RECEIVE, result, command, data, mLastSequence, 0);
	}

	/** Takes the bytes as a serial stream and answers each whole command packet in it. */
	public synchronized int BBEpaymentWrite(byte[] data) {
		mInput.write(data, 0, data.length);
		byte[] in = mInput.toByteArray();
		int start = 0;
		while (start < in.length) {
			if (in[start] != SEND_COMMAND) {
				start++;
				continue;
			}
			if (in.length - start < PACKET_MIN_SIZE) break;
			int len = ((in[start + 3] & 0xFF) << 8) | (in[start + 4] & 0xFF);
			if (in.length - start < PACKET_MIN_SIZE + len) break;
			byte[] request = new byte[len];
			System.arraycopy(in, start + 5, request, 0, len);
			int command = in[start + 2] & 0xFF;
			mLastSequence = in[start + 7 + len];
			Object[] answer = mAnswers.getOrDefault(command, new Object[] { 0, request });
			queue(RECEIVE_RESPONSE, (Integer) answer[0], command, (byte[]) answer[1], mLastSequence, RESPONSE_DELAY_MS);
			start += PACKET_MIN_SIZE + len;
		}
		mInput.reset();
		mInput.write(in, start, in.length - start);
		return data.length;
	}

	/** Returns the next packet that is due, or null after a short wait when none is. */
	public byte[] BBEpaymentRead() {
		synchronized (this) {
			Object[] next = mOutput.peek();
			if (next != null && (Long) next[0] <= System.currentTimeMillis()) {
				return (byte[]) mOutput.poll()[1];
			}
		}
		try {
			Thread.sleep(READ_WAIT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private void queue(byte type, int result, int command, byte[] data, byte sequence, long delay) {
		int len = (data == null) ? 0 : data.length;
		byte[] packet = new byte[PACKET_MIN_SIZE + len];
		packet[0] = type;
		packet[1] = (byte) result;
		packet[2] = (byte) command;
		packet[3] = (byte) (len >> 8);
		packet[4] = (byte) len;
		if (len > 0) System.arraycopy(data, 0, packet, 5, len);
		int crc = crc16(packet, 1, 4 + len);
		packet[5 + len] = (byte) (crc >> 8);
		packet[6 + len] = (byte) crc;
		packet[7 + len] = sequence;
		packet[8 + len] = END_PACKET;
		mOutput.add(new Object[] { System.currentTimeMillis() + delay, packet });
	}

	/** CRC-16, polynomial 0x8005, initial value 0, most significant bit first. */
	private static int crc16(byte[] buf, int offset, int count) {
		int crc = 0;
		for (int i = offset; i < offset + count; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x8005 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
