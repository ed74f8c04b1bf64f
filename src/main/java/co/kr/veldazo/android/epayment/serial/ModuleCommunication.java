/*
 * Frames commands for a serial card module, sends them one at a time, and matches the module's
 * replies and unsolicited events back to the code waiting for them. makePacket builds a command
 * frame with a header, a CRC16, a rolling sequence byte and an end marker. sendCommand then runs a
 * UnitThread that writes the frame and blocks until it is notified or times out. Incoming bytes
 * reach the callback's recvPacket, which reassembles the stream, splits it into frames, checks
 * each CRC, stores responses by command byte and wakes the sender using the frame's sequence byte.
 * Event frames go into one of two maps, chosen by mEventType, where an EventThread or
 * ICEventThread polls them and forwards them to the Handler. start must open the port before any
 * send; stop shuts the thread manager down and clears the stored responses.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class ModuleCommunication {
	private static final String TAG = ModuleCommunication.class.getSimpleName();

	private static final boolean D = true;

	/**
	 * 150000 ms is 150 seconds, the wait that SendCommandNoResponse passes to sendCommand.
	 */
	protected static final int TIMEOUT_RECV					= 150000; // ms
	protected static final int COMMAND_DATA_MAX				= 9992; /* command data length max */
	protected static final int RESPONSE_DATA_MAX			= 9992;

	protected static final int RECV_BUFFER_MAX				= 10024;
	protected static final int SEND_BUFFER_MAX				= 10024;
	protected static final int RECV_TIMEOUT					= 100;
	protected static final int SEND_RETRY_MAX				= 2;

	/**
	 * Sequence bytes run from 0 through 49 and then wrap back to 0, so 50 values are in rotation.
	 */
	protected static final int MAX_CMD_PACKET_SEQ			= 49;
	/**
	 * The smallest frame is type, result or category, cmd, two length bytes, two CRC bytes,
	 * sequence and end marker: 1+1+1+2+2+1+1 = 9. A frame with n payload bytes is therefore 9 + n
	 * bytes long.
	 */
	private static final int PACKET_MIN_SIZE				= 9;

	private static final int PACKET_CRC_SIZE				= 2;
	private static final int PACKET_SEQ_SIZE				= 1;
	private static final int PACKET_END_SIZE				= 1;

	/**
	 * END_PACKET closes every frame in both directions, and SEND_COMMAND opens outgoing frames.
	 * RECEIVE_RESPONSE and EVENT_RECEIVE are the only bytes that recvPacket treats as the start of
	 * an incoming frame.
	 */
	private static final byte END_PACKET					= (byte) 0x02;
	private static final byte SEND_COMMAND					= (byte) 0x03;
	private static final byte RECEIVE_RESPONSE				= (byte) 0x04;
	private static final byte EVENT_RECEIVE					= (byte) 0x06;
	/**
	 * Command key that ICEventThread looks up in mICEventPacket.
	 */
	private static final byte IC_EVENT_READ					= (byte) 0x24;

	/**
	 * Also compared with the unsigned result byte of event packets; only a zero result puts the
	 * payload into the Message.
	 */
	private static final int LIB_SUCCESS					= 0x0000;

	// library result codes ------------------------------------------------
	private static final int LIB_SERIAL_FAIL				= 0x1009;
	/**
	 * Values left in UnitThread.mResult: 0x1009 when the serial write fails, 0x1003 on a timeout
	 * or when the thread did not start in STATE_NONE, and 0x1010 as the default and when waiting
	 * throws.
	 */
	private static final int LIB_UNKNOWN_EXCEPTION			= 0x1010;
	private static final int LIB_SENDCOMMAND_ERROR			= 0x1003;
	// --------------------------------------------------------------------

	private static final int UPDATE_DATA_MAX_SIZE			= 1024 * 7; /* 7168 */

	/**
	 * Stays null if SerialInterface.getSerial returns null; touchSerialObject asks again before
	 * opening, closing, waking and each send.
	 */
	private SerialInterface mSerial;
	/**
	 * Holds the latest response for each command byte; a newer response for the same cmd replaces
	 * the older one. Callers read it with getResponsePacket after sendCommand returns.
	 */
	private ConcurrentHashMap<Byte, ResponsePacket> mResponsePacket;
	/**
	 * Filled by processMSRPacket only after the end marker and CRC check, and drained by
	 * EventThread.
	 */
	private ConcurrentHashMap<Byte, EventPacket> mMSREventPacket;
	/**
	 * The IC counterpart of mMSREventPacket: filled by processICPacket and drained by
	 * ICEventThread.
	 */
	private ConcurrentHashMap<Byte, EventPacket> mICEventPacket;
	/**
	 * Progress and event Messages reach this Handler through dispatchMessage, which runs
	 * handleMessage on the calling thread rather than on the Handler's looper.
	 */
	private Handler mHandler;
	private Context mContext;

	/**
	 * Next sequence byte to stamp into an outgoing frame; makePacket reads it and incSequence then
	 * advances it.
	 */
	private AtomicInteger mPacketSequence = new AtomicInteger(0);

	/* used by recvPacket */
	private CopyOnWriteArrayList<byte[]> mRemainData;

	///// eventstart() - EventThread use field ///////////////////////////////////////////////////
	private static final byte MSR_EVENT_READ				= (byte) 0x21;
	/**
	 * Chooses whether recvPacket hands event frames to processMSRPacket or processICPacket; any
	 * other value drops them. The MSR and IC start and stop methods all write this one field.
	 */
	private int mEventType;	/* MSREventRead = 1, ICEventRead = 2 */
	private EventThread mEventThread;
	private ICEventThread mICEventThread;
	/**
	 * Loop conditions for the two event threads; setting either to STOP ends that thread's loop.
	 * Read and written only through the synchronized accessors.
	 */
	private int mEventState;
	private int mICEventState;
	protected static final int EVENT_STATE_INVALID = -1;
	protected static final int EVENT_STATE_STOP	= 0;
	protected static final int EVENT_STATE_START	= 1;
	//////////////////////////////////////////////////////////////////////////////////////////////

	protected ModuleCommunication(Context context, Handler controlHandler) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "ModuleCommunication");
		}

		mContext = context;
		mHandler = controlHandler;
		// mCallback is assigned by its field initializer, which runs before this constructor body,
		// so the callback handed to getSerial below is already built.
		mResponsePacket = new ConcurrentHashMap<Byte, ResponsePacket>();
		mMSREventPacket = new ConcurrentHashMap<Byte, EventPacket>();
		mICEventPacket	= new ConcurrentHashMap<Byte, EventPacket>();
		// to acquire instance for mSerial Object
		mSerial = SerialInterface.getSerial(mContext, mHandler, mCallback);
		mRemainData = new CopyOnWriteArrayList<byte[]>();
		mRemainData.clear();

		mEventType = 0;
	}

	/**
	 * Asks for the serial object only while mSerial is null; repeated calls leave an existing
	 * object in place.
	 */
	private void touchSerialObject() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "touchSerialObject");
		}

		if (mSerial == null) {
			mSerial = SerialInterface.getSerial(mContext, mHandler, mCallback);
		}
	}

	/*
	 * Packet Recv Callback
	 */

	private IModuleRecvCallback mCallback = new IModuleRecvCallback() {

		// Parses one complete event frame cut out by recvPacket; a frame whose first byte is not
		// EVENT_RECEIVE is ignored. The packet is stored in mMSREventPacket only when the end
		// marker and the CRC both check; otherwise the earlier entry for cmd stays removed.
		private void processMSRPacket(byte[] recvData) {
			if (D) {
				LogUtil.log(LogUtil.LV_I, D, TAG,  "processPacket - MSR");
			}

			int index = 0;
			byte result;
			byte cmd;
			byte buf[] = null;
			int len;
			byte crc0, crc1;
			byte seq;

			if (recvData[index++] == EVENT_RECEIVE) {
				if (D) {
					LogUtil.log(LogUtil.LV_W, D, TAG,  "EVENT_RECEIVE");
				}
			} else {
				return;
			}

			synchronized (this) {
				result = recvData[index++];
				cmd = recvData[index++];
				// The length is big-endian: bytes 0x01 0x02 give 1*256 + 2 = 258 payload bytes. A
				// zero length leaves buf null, so the EventPacket carries no data.
				len = ((recvData[index++] & 0xFF) * 256) + (recvData[index++] & 0xFF);
				if (len > 0) {
					buf = new byte[len];
					System.arraycopy(recvData, index, buf, 0, buf.length);
					index += buf.length;
				}

				crc0 = recvData[index++];
				crc1 = recvData[index++];
				seq = recvData[index++];
				// end packet : 02

				// the event packet is stored for the event thread once its CRC checks
				mMSREventPacket.remove(Byte.valueOf(cmd));
				EventPacket resp = new EventPacket(result, cmd, buf, seq);

				// end marker check, then CRC compare
				if (END_PACKET == recvData[index]) {
					// bytes between the type byte and the CRC
					byte[] checkCrc = new byte[recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE)];
					// The CRC input is the frame minus the type byte and the trailing CRC,
					// sequence and end bytes. A 3-byte payload makes a 12-byte frame, which gives
					// 12 - 1 - 4 = 7 bytes: result, cmd, two length bytes and the payload.
					System.arraycopy(recvData, 1, checkCrc, 0, recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE));

					short crc = CRC.CRC16(checkCrc, checkCrc.length);
					byte[] cmp_org = { crc0, crc1 };
					// putShort writes big-endian by default, so crc0 must be the high byte: a
					// computed CRC of 0x1234 matches only the frame bytes 0x12 0x34.
					byte[] cmp_crc = ByteBuffer.allocate(2).putShort(crc).array();

					if (Arrays.equals(cmp_org, cmp_crc)) {
						mMSREventPacket.put(Byte.valueOf(cmd), resp);
						// The frame's sequence byte is passed on even for events, so a UnitThread
						// whose id equals it is woken as well.
						notifyUnitThread(seq);

						// Both arrays zeroed here are copies that recvPacket made for this frame,
						// so clearing them does not touch any other buffer.
						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						for (int i = 0; i < checkCrc.length; i++) {
							checkCrc[i] = 0;
						}
						checkCrc = null;

					} else {
						// On a CRC mismatch nothing is stored, but the sequence is still notified,
						// so a matching sender does not sit out its full timeout.
						mMSREventPacket.remove(Byte.valueOf(cmd));
						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						notifyUnitThread(seq);
					}
				} else { 

					// When the byte after the sequence is not the end marker, the frame is dropped
					// the same way as a CRC failure.
					mMSREventPacket.remove(Byte.valueOf(cmd));

					for (int i = 0; i < recvData.length; i++) {
						recvData[i] = 0;
					}
					recvData = null;

					notifyUnitThread(seq);
				}
			}
		}

		// Same frame parsing and checks as processMSRPacket, but validated packets go into
		// mICEventPacket, which ICEventThread polls.
		private void processICPacket(byte[] recvData) {
			if(D){
				LogUtil.log(LogUtil.LV_I, D, TAG,  "processPacket - IC");
			}

			int index = 0;
			byte result;
			byte cmd;
			byte buf[] = null;
			int len;
			byte crc0, crc1;
			byte seq;

			if (recvData[index++] == EVENT_RECEIVE) {
				if (D) {
					LogUtil.log(LogUtil.LV_W, D, TAG,  "IC_EVENT_RECEIVE");
				}
			} else {
				return;
			}

			synchronized (this) {
				result = recvData[index++];
				cmd = recvData[index++];
				len = ((recvData[index++] & 0xFF) * 256) + (recvData[index++] & 0xFF);
				if (len > 0) {
					buf = new byte[len];
					System.arraycopy(recvData, index, buf, 0, buf.length);
					index += buf.length;
				}

				crc0 = recvData[index++];
				crc1 = recvData[index++];
				seq = recvData[index++];
				// end packet : 02

				// the event packet is stored for the event thread once its CRC checks
				mICEventPacket.remove(Byte.valueOf(cmd));
				EventPacket resp = new EventPacket(result, cmd, buf, seq);

				// end marker check, then CRC compare
				if (END_PACKET == recvData[index]) {
					// bytes between the type byte and the CRC
					byte[] checkCrc = new byte[recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE)];
					System.arraycopy(recvData, 1, checkCrc, 0, recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE));

					short crc = CRC.CRC16(checkCrc, checkCrc.length);

					byte[] cmp_org = { crc0, crc1 };
					byte[] cmp_crc = ByteBuffer.allocate(2).putShort(crc).array();

					if (Arrays.equals(cmp_org, cmp_crc)) {
						mICEventPacket.put(Byte.valueOf(cmd), resp);
						notifyUnitThread(seq);

						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						for (int i = 0; i < checkCrc.length; i++) {
							checkCrc[i] = 0;
						}
						checkCrc = null;
					} else {
						mICEventPacket.remove(Byte.valueOf(cmd));
						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						notifyUnitThread(seq);
					}
				} else {
					mICEventPacket.remove(Byte.valueOf(cmd));
					for (int i = 0; i < recvData.length; i++) {
						recvData[i] = 0;
					}
					recvData = null;

					notifyUnitThread(seq);
				}
			}
		}

		// Unlike the event parsers, this stores the ResponsePacket before validating the frame and
		// removes it again when the end marker or the CRC fails. The waiting sender is woken in
		// every case, and after a rejected frame it finds no entry for cmd.
		private void processResponsePacket(byte[] recvData) {
			if (D) {
				LogUtil.log(LogUtil.LV_I, D, TAG,  "processPacket - packet : " + byteArrayToHex(recvData));
			}

			int index = 0;
			byte result;
			byte cmd;
			byte buf[] = null;
			int len;
			byte crc0, crc1;
			byte seq;

			if (recvData[index++] == RECEIVE_RESPONSE) {
				if (D) {
					LogUtil.log(LogUtil.LV_W, D, TAG,  "RECEIVE_RESPONSE");
				}
			} else {
				return;
			}

			synchronized (this) {
				result = recvData[index++];
				cmd = recvData[index++];
				len = ((recvData[index++] & 0xFF) * 256) + (recvData[index++] & 0xFF);
				if (len > 0) {
					buf = new byte[len];
					System.arraycopy(recvData, index, buf, 0, buf.length);
					index += buf.length;
				}

				crc0 = recvData[index++];
				crc1 = recvData[index++];
				seq = recvData[index++];
				// end packet : 02

				mResponsePacket.remove(Byte.valueOf(cmd));
				ResponsePacket resp = new ResponsePacket(result, cmd, buf, seq);
				mResponsePacket.put(Byte.valueOf(cmd), resp);

				// end marker check, then CRC compare
				if (END_PACKET == recvData[index]) {
					// bytes between the type byte and the CRC
					byte[] checkCrc = new byte[recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE)];
					System.arraycopy(recvData, 1, checkCrc, 0, recvData.length - 1 - (PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE));

					short crc = CRC.CRC16(checkCrc, checkCrc.length);

					byte[] cmp_org = { crc0, crc1 };
					byte[] cmp_crc = ByteBuffer.allocate(2).putShort(crc).array();

					if (Arrays.equals(cmp_org, cmp_crc)) {
						// The packet is already in the map at this point, so the sender can read
						// it as soon as its join returns.
						notifyUnitThread(seq);

						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						for (int i = 0; i < checkCrc.length; i++) {
							checkCrc[i] = 0;
						}
						checkCrc = null;
					} else {
						mResponsePacket.remove(Byte.valueOf(cmd));
						for (int i = 0; i < recvData.length; i++) {
							recvData[i] = 0;
						}
						recvData = null;

						notifyUnitThread(seq);
					}
				} else { // no end marker

					mResponsePacket.remove(Byte.valueOf(cmd));
					for (int i = 0; i < recvData.length; i++) {
						recvData[i] = 0;
					}
					recvData = null;

					notifyUnitThread(seq);
				}
			}
		}

		/*
		 * recv packet Receive & Notify
		 */
		@Override
		public void recvPacket(byte[] recvData) {
			// The incoming bytes may hold part of a frame, one frame or several. Bytes saved in
			// mRemainData by the previous call are placed in front of them. The buffer is then
			// scanned for frame starts: each complete frame is copied out and parsed, and an
			// incomplete tail is saved for the next call.
			if (D) {
				LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket");
			}

			int recvDataLen = recvData.length;
			int prev_remainDataLen = 0;

			if (mRemainData.size() > 0) {

				if (D) {
					LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - mRemainData.size() : " + mRemainData.size());

					int idx = 0;

					for (byte[] data : mRemainData) {
						if(D){
							LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - mRemainData [ " + idx + " ] : " + byteArrayToHex(data));
						}
						// Totals the saved bytes so that totalData can hold them followed by
						// recvData; for example, 4 saved bytes plus 8 new ones give a 12-byte
						// buffer.
						prev_remainDataLen += data.length;
					}
				}
			}

			byte[] totalData = new byte[recvDataLen + prev_remainDataLen];

			/*
			 * merge remain data and received new data 
			 */
			if (prev_remainDataLen > 0) {
				int idx = 0;

				// Saved fragments are copied in list order, and the new bytes follow at offset
				// prev_remainDataLen.
				for (byte[] data : mRemainData) {
					System.arraycopy(data, 0, totalData, idx, data.length);
					idx += data.length;
				}
				System.arraycopy(recvData, 0, totalData, prev_remainDataLen, recvDataLen);
			} else {
				System.arraycopy(recvData, 0, totalData, 0, recvDataLen);
			}

			if (D) {
				LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - totalData : " + byteArrayToHex(totalData));
			}

			// Once merged, the saved fragments and the caller's recvData are zeroed; the caller's
			// array is overwritten in place.
			if (mRemainData != null) {
				if (mRemainData.size() > 0) {
					for (int idx = 0; idx < mRemainData.size(); idx++) {
						if (mRemainData.get(idx) != null) {
							if (mRemainData.get(idx).length > 0) {
								for (int i = 0; i < mRemainData.get(idx).length; i++) {
									mRemainData.get(idx)[i] = 0;
								}
							}
						}
					}
				}
			}

			// Emptied so that only a tail saved by the scan below survives to the next call.
			mRemainData.clear();

			if (recvData != null) {
				for (int i = 0; i < recvData.length; i++) {
					recvData[i] = 0;
				}
				recvData = null;
			}

			int remainDataIdx = 0;
			int packetStartIdx = 0;

			/* split packet & notify recv data */
			if (totalData != null) {
				if (totalData.length > 0) {
					if (D){
						LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - totalData.length : " + totalData.length);
					}

					// Bytes other than the two frame types are skipped one at a time, which
					// discards noise between frames. The loop ends at the end of the buffer or as
					// soon as a partial frame has been saved.
					while ((totalData.length - remainDataIdx) > 0) {
						if (totalData[remainDataIdx] == RECEIVE_RESPONSE) {

							if (D) {
								LogUtil.log(LogUtil.LV_W, D, TAG,  "RECEIVE_RESPONSE");
							}

							packetStartIdx = remainDataIdx;

							// header (type, result, cmd, length) available
							if ((totalData.length - remainDataIdx) >= 5) {
								// Skips the type, result and cmd bytes; the two increments that
								// follow read the length and leave remainDataIdx 5 bytes past
								// packetStartIdx.
								remainDataIdx += 3;
								int payloadSize = ((totalData[remainDataIdx++] & 0xFF) * 256) + (totalData[remainDataIdx++] & 0xFF);

								// The frame is complete only if PACKET_MIN_SIZE + payload bytes
								// are present from its start; a 3-byte payload needs 12.
								if ((totalData.length - packetStartIdx) >= (PACKET_MIN_SIZE + payloadSize))/* packet size & remainedData size compare */
								{
									if (D) {
										LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - totalData.length - 5 >= idx - totalData.length - startPos &&  PACKET_MIN_SIZE >= payloadLength");
									}
									byte[] responsePacket = new byte[payloadSize + PACKET_MIN_SIZE];
									System.arraycopy(totalData, packetStartIdx, responsePacket, 0, responsePacket.length);
									processResponsePacket(responsePacket);

									// Adds the payload plus the CRC, sequence and end bytes: 5 + 3
									// + 4 = 12 past the start for a 3-byte payload, which lands on
									// the byte after the end marker.
									remainDataIdx += (payloadSize + PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE);
								} else {// set remainedData

									if (D){ 
										LogUtil.log(LogUtil.LV_I, D, TAG,  "recvPacket - totalData.length - 5 >= idx - totalData.length - startPos");
									}

									// Incomplete frame: everything from its type byte to the end
									// of the buffer is kept for the next call, and scanning stops.
									byte[] newMergeData = new byte[totalData.length - packetStartIdx];
									System.arraycopy(totalData, packetStartIdx, newMergeData, 0, newMergeData.length);
									mRemainData.add(newMergeData);
									break;
								}
							} else {
								if (D) {
									LogUtil.log(LogUtil.LV_I, D, TAG,   "recvPacket - else");
								}

								// Fewer than 5 bytes remain, so even the header is incomplete; the
								// tail is saved the same way.
								byte[] newMergeData = new byte[totalData.length - packetStartIdx];
								System.arraycopy(totalData, packetStartIdx, newMergeData, 0, newMergeData.length);
								mRemainData.add(newMergeData);
								break;
							}
						} else if (totalData[remainDataIdx] == EVENT_RECEIVE) {
							if (D) {
								LogUtil.log(LogUtil.LV_W, D, TAG,  "EVENT_RECEIVE");
							}
							
							packetStartIdx = remainDataIdx;
							// header (type, result, cmd, length) available
							if (((totalData.length - remainDataIdx) >= 5)) {
								remainDataIdx += 3;
								int payloadSize = ((totalData[remainDataIdx++] & 0xFF) * 256) + (totalData[remainDataIdx++] & 0xFF);
								// Event frames use the same layout and completeness rule as
								// responses.
								if (((totalData.length - packetStartIdx) >= (PACKET_MIN_SIZE + payloadSize)))
								{
									byte[] eventPacket = new byte[payloadSize + PACKET_MIN_SIZE];
									System.arraycopy(totalData, packetStartIdx, eventPacket, 0, eventPacket.length);

									// When mEventType is neither 1 nor 2, the frame is still
									// consumed by the index step below, so it is dropped rather
									// than saved.
									if (mEventType == 1) {
										processMSRPacket(eventPacket);
									} else if (mEventType == 2){
										processICPacket(eventPacket);
									}

									remainDataIdx += (payloadSize + PACKET_CRC_SIZE + PACKET_SEQ_SIZE + PACKET_END_SIZE);				
								} else { // set remainedData
									byte[] newMergeData = new byte[totalData.length - packetStartIdx];
									System.arraycopy(totalData, packetStartIdx, newMergeData, 0, newMergeData.length);
									mRemainData.add(newMergeData);
									break;
								}
							} else {
								byte[] newMergeData = new byte[totalData.length - packetStartIdx];
								System.arraycopy(totalData, packetStartIdx, newMergeData, 0, newMergeData.length);
								mRemainData.add(newMergeData);
								break;
							}
						} else {
							remainDataIdx++;
						}
					}

					// The merged buffer is zeroed after every frame has been copied out of it or
					// saved.
					if (totalData != null) {
						for (int i = 0; i < totalData.length; i++) {
							totalData[i] = 0;
						}
						totalData = null;
					}
				}
			}
		}
	};


	/*
	 * Packet Send & Waiting for response packet
	 */

	private int sendCommand(byte category, byte cmd, short len, byte[] data, long timeout) {
		// Blocks the caller until the command's UnitThread finishes and returns that thread's
		// code; LIB_SUCCESS means a wake-up for its sequence arrived before the timeout. An
		// interrupt during join is swallowed, and whatever mResult holds at that moment is
		// returned.
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "sendCommand");
			LogUtil.log(LogUtil.LV_I, D, TAG,  "sendCommand - category : " + String.format("%02X", category)
														+ " // cmd : " + String.format("%02X", cmd) 
														+ " // dataLength : " + len 
														+ " // data : " + ((data != null) ? byteArrayToHex(data) : "null")
														+ " // timeout : " + timeout);
		}

		// makePacket takes a sequence number here, so every call advances the sequence, whether or
		// not the send succeeds.
		UnitThread ut = new UnitThread(makePacket(category, cmd, len, data, timeout), timeout);

		ut.setName("UnitThread");

		UnitThreadManager.getInstance().execute(ut);

		try {
			ut.join();
		} catch (InterruptedException e) {
		}

		return ut.getSendResult();
	}

	/**
	 * Passes a received sequence byte to UnitThreadManager; UnitThread ids come from the same byte
	 * of the frames they sent.
	 */
	protected void notifyUnitThread(int id) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "notifyModuleComm id = " + id);
		}

		UnitThreadManager.getInstance().notifyThread(id);
	}

	/**
	 * checkOn, checkOff and checkReset delegate to mSerial and return false when no serial object
	 * exists; unlike wakeup, they do not ask for one first.
	 */
	protected boolean checkOn() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "on3");
		}

		if (mSerial != null) {
			return mSerial.on();
		}
		return false;
	}

	protected boolean checkOff() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "off3");
		}

		if (mSerial != null) {
			return mSerial.off();
		}
		return false;
	}

	protected boolean checkReset() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "reset3");
		}

		if (mSerial != null) {
			return mSerial.reset();
		}
		return false;
	}

	/**
	 * Returns -1 when there is no serial object; otherwise it returns whatever the serial object
	 * reports.
	 */
	protected int checkGetPinpadStatus() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "checkGetPinpadStatus");
		}

		if (mSerial != null) {
			return mSerial.getPinpadStatus();
		}
		return -1;
	}

	/**
	 * The only query among these that retries getting the serial object first.
	 */
	protected boolean wakeup() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "wakeup");
		}

		touchSerialObject();
		if (mSerial != null) {
			return mSerial.wakeup();
		} else {
			return false;
		}
	}

	protected int getState() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "getState");
		}
		if (mSerial != null) {
			return mSerial.getState();
		} else {
			return -1;
		}
	}

	/**
	 * Opens the port only when its state is not STATE_OPENED, and resets the sequence to 0 on each
	 * fresh open; calling this on an open port changes nothing.
	 */
	protected void start() {

		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "start");
		}

		touchSerialObject();

		if (mSerial != null) {
			// open only when not already connected
			if (mSerial.getState() != SerialInterface.STATE_OPENED) {
				mSerial.open();
				initSequence();
			}
		}
	}

	protected void stop() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "stop");
		}

		touchSerialObject();

		// The thread manager is shut down before the port closes. Only the response map is
		// cleared; the event maps are left as they are.
		UnitThreadManager.getInstance().shutdown();

		if (mSerial != null) {
			mSerial.close();
		}
		mResponsePacket.clear();
	}

	/**
	 * Any earlier EventThread is cancelled and joined before a new one starts, so at most one
	 * thread polls mMSREventPacket. mEventType is set first, so event frames from this point on
	 * reach processMSRPacket.
	 */
	protected void eventStart() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "eventStart");
		}

		mEventType = 1;

		if (mEventThread != null) {
			try {
				mEventThread.cancel();
				if (mEventThread.isAlive()) {
					mEventThread.join();
				}
			} catch (InterruptedException e) {
			}
			mEventThread = null;
		}
		mEventThread = new EventThread();
		mEventThread.setName("EpayEvent");
		mEventThread.start();
	}

	protected void eventStop() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "eventStart");
		}

		// mEventType is shared with the IC path, so this also stops routing IC event frames until
		// icEventStart runs again.
		mEventType = 0;

		if (mEventThread != null) {
			try {
				mEventThread.cancel();
				if (mEventThread.isAlive()) {
					mEventThread.join();
				}
			} catch (InterruptedException e) {
			}
			mEventThread = null;
		}
		mMSREventPacket.clear();
	}

	protected void icEventStart() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "icEventStart");
		}

		// Setting mEventType to 2 sends every event frame to the IC map, even while an EventThread
		// is still polling the MSR map.
		mEventType = 2;

		if (mICEventThread != null) {
			try {
				mICEventThread.cancel();
				if (mICEventThread.isAlive()) {
					mICEventThread.join();
				}
			} catch (InterruptedException e) {
			}
			mICEventThread = null;
		}
		mICEventThread = new ICEventThread();
		mICEventThread.setName("ICEpayEvent");
		mICEventThread.start();
	}

	protected void icEventStop() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "icEventStop");
		}

		mEventType = 0;

		if (mICEventThread != null) {
			try {
				mICEventThread.cancel();
				if (mICEventThread.isAlive()) {
					mICEventThread.join();
				}
			} catch (InterruptedException e) {
			}
			mICEventThread = null;
		}
		mICEventPacket.clear();
	}

	/**
	 * Builds SEND_COMMAND, category, cmd, length, data, CRC16, sequence and END_PACKET into a
	 * buffer of len + 9 bytes. Returns null when the length is above SEND_BUFFER_MAX, and that
	 * case consumes no sequence number.
	 */
	private byte[] makePacket(byte category, byte cmd, short len, byte[] data, long timeout) {

		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "makePacket");
			LogUtil.log(LogUtil.LV_I, D, TAG,  "makePacket - category : " + String.format("%02X", category)
														+ " // cmd : " + String.format("%02X", cmd) 
														+ " // dataLength : " + len 
														+ " // data : " + ((data != null) ? byteArrayToHex(data) : "null")
														+ " // timeout : " + timeout);
		}

		int index = 0;
		int real_len = 0;
		byte[] len_bytearray = new byte[2];

		byte[] buf = new byte[len + PACKET_MIN_SIZE];
		byte[] temp = new byte[len + PACKET_MIN_SIZE];
		short crc;
		byte[] crc_len;

		// Reads len as unsigned 16-bit; for example, 20000 is above 10024, so the method returns
		// null.
		real_len = len & 0xffff;

		if (real_len > SEND_BUFFER_MAX){
			return null;
		}

		/*
		 * setting packet header
		 */
		buf[index++] = SEND_COMMAND;
		buf[index++] = category;
		buf[index++] = cmd;

		// The two length bytes come from Conversion.shortToByteArray.
		len_bytearray = Conversion.shortToByteArray(len);

		System.arraycopy(len_bytearray, 0, buf, index, 2);
		index += 2;

		// When len is positive, data must hold at least len bytes.
		if (len > 0) {
			System.arraycopy(data, 0, buf, index, len);
			index += len;
		}

		// CRC covers everything after the type byte
		System.arraycopy(buf, 1, temp, 0, (index - 1));

		// The CRC covers index - 1 bytes, which for 3 data bytes is 8 - 1 = 7: category, cmd, two
		// length bytes and the data.
		crc = CRC.CRC16(temp, (index - 1));

		// The CRC is written explicitly big-endian, the order that the receive side compares.
		crc_len = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc).array();
		System.arraycopy(crc_len, 0, buf, index, crc_len.length);
		index += crc_len.length;

		// This byte sits at length - 2, where UnitThread reads its id. After 49 is stamped, the
		// next frame gets 0.
		buf[index++] = (byte) mPacketSequence.get();
		buf[index++] = END_PACKET;

		incSequence();

		LogUtil.log(LogUtil.LV_I, D, TAG,  "makePacket - return value : " + byteArrayToHex(buf));

		return buf;
	}

	/**
	 * Returns true only for LIB_SUCCESS after waiting up to TIMEOUT_RECV; any response that
	 * arrived stays in mResponsePacket.
	 */
	protected boolean SendCommandNoResponse(byte category, byte cmd, short len, byte[] data) {
		if(D){
			LogUtil.log(LogUtil.LV_I, D, TAG,  "SendCommandNoResponse");
		}

		int ret = sendCommand(category, cmd, len, data, TIMEOUT_RECV);

		if (ret != LIB_SUCCESS) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the raw code; on LIB_SUCCESS the caller fetches the reply with
	 * getResponsePacket(cmd).
	 */
	protected int SendCommandResponse(byte category, byte cmd, short len, byte[] data, long timeout) {
		if(D){
			LogUtil.log(LogUtil.LV_I, D, TAG,  "SendCommandResponse");
			LogUtil.log(LogUtil.LV_I, D, TAG,  "SendCommandResponse - category : " + String.format("%02X", category)
														+ " // cmd : " + String.format("%02X", cmd) 
														+ " // dataLength : " + len 
														+ " // data : " + ((data != null) ? byteArrayToHex(data) : "null")
														+ " // timeout : " + timeout);
		}

		return sendCommand(category, cmd, len, data, timeout);
	}

	/**
	 * Reads the whole file and sends it as consecutive blocks of at most UPDATE_DATA_MAX_SIZE
	 * bytes under the same category and cmd. It stops with false at the first failed send, missing
	 * response or nonzero result byte. A missing or unreadable file also returns false.
	 */
	protected boolean UpdateFirmware(String filename, byte category, byte cmd, short len, byte[] data, long timeout) {
		if(D){
			LogUtil.log(LogUtil.LV_I, D, TAG,  "UpdateFirmware");
		}

		int firmware_len = 0;
		byte[] firmware_block = null;

		try {
			File binaryFile = new File(filename);
			if (!binaryFile.exists()) {
				return false;
			}
			firmware_len = (int) binaryFile.length();

			firmware_block = new byte[firmware_len];
			InputStream is = new FileInputStream(binaryFile);
			is.read(firmware_block);
			is.close();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LV_E, D, TAG,  "Exception = " + e.toString());
			return false;
		}

		if ((firmware_len > 0) && (firmware_block != null)) {
			byte[] sendMsg = new byte[UPDATE_DATA_MAX_SIZE];	// send data size.
			int counter = 0;
			int remain = firmware_len;

			// Rounds the block count up: a 20000-byte file gives 2 full blocks plus one of 5664
			// bytes, so pktCount is 3.
			int pktCount = firmware_len / UPDATE_DATA_MAX_SIZE;

			if((firmware_len % UPDATE_DATA_MAX_SIZE) > 0){
				pktCount++;
			}

			// One Message object is reused for every progress report.
			Message msg = new Message();
			msg.what = BBReader.MSG_WHAT_BBREADER;

			while (remain > 0) {
				// Full blocks reuse the 7168-byte array; the final short block gets an array of
				// its own size, so sendMsg.length matches the bytes copied.
				if (remain < UPDATE_DATA_MAX_SIZE) {
					len = (short) remain;
					remain -= len;
					sendMsg = null;
					sendMsg = new byte[len];
				} else {
					len = UPDATE_DATA_MAX_SIZE;
					remain -= len;
				}

				// Block offsets step by 7168: 0, 7168 and 14336 for the 20000-byte example.
				int progress = UPDATE_DATA_MAX_SIZE * counter;
				System.arraycopy(firmware_block, progress, sendMsg, 0, len);

				int ret = sendCommand(category, cmd, (short) sendMsg.length, sendMsg, timeout);

				if (ret != LIB_SUCCESS) {
					return false;
				}

				// check the module's response to this block
				ResponsePacket response = getResponsePacket(cmd);

				// Null means no validated response for cmd was stored after this block's send.
				if (response == null) {
					LogUtil.log(LogUtil.LV_E, D, TAG,  "response error");
					return false;
				} else {
					if (response.getResult() != 0x00) {
						return false;
					}
				}

				counter++;

				msg.arg1 = BBReader.MSG_ARG1_UPDATE_PROGRESS_PERCENT;
				// Truncated percentage: 1/3 gives 33, 2/3 gives 66 and 3/3 gives 100.
				msg.arg2 = (int) (((double) counter / pktCount) * 100);

				// report progress every 12 blocks and at 100 percent
				if ((counter % 12) == 0 || (msg.arg2 == 100)) {
					// Reports every 12th block (12 * 7168 = 86016 bytes) and the last one;
					// dispatchMessage runs the handler on this thread before the next block is
					// sent.
					mHandler.dispatchMessage(msg);
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Called by start on each fresh open, so the first frame after opening carries sequence 0.
	 */
	protected void initSequence() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "initSequence");
		}

		mPacketSequence.set(0);
	}

	private void incSequence() {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "incSequence");
		}

		// At 49 the next value is 0; below that, it is the current value plus 1.
		if (mPacketSequence.get() >= MAX_CMD_PACKET_SEQ)
			mPacketSequence.set(0);
		else
			mPacketSequence.getAndIncrement();
	}

	/**
	 * Returns the current MSR event for cmd, or null, without removing it.
	 */
	protected final EventPacket getEventPacket(byte cmd) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "getEventPacket - cmd : " + String.format("%02X", cmd));
		}

		return mMSREventPacket.get(Byte.valueOf(cmd));
	}

	/**
	 * Zeroes the payload of the packet that was handed out, then removes the map entry only if it
	 * still holds that same packet.
	 */
	protected void removeEventPacket(byte cmd, EventPacket packet) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "removeEventPacket - cmd : " + String.format("%02X", cmd));
		}

		// only the packet that was dispatched: a newer one may have been stored meanwhile
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) {
				packet.getData()[i] = 0;
			}
		}
		mMSREventPacket.remove(Byte.valueOf(cmd), packet);
	}

	/**
	 * The IC counterpart of getEventPacket: it reads mICEventPacket without removing anything.
	 */
	protected final EventPacket getICEventPacket(byte cmd) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "getEventPacket - cmd : " + String.format("%02X", cmd));
		}

		return mICEventPacket.get(Byte.valueOf(cmd));
	}

	protected void removeICEventPacket(byte cmd, EventPacket packet) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "removeEventPacket - cmd : " + String.format("%02X", cmd));
		}

		// only the packet that was dispatched: a newer one may have been stored meanwhile
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) {
				packet.getData()[i] = 0;
			}
		}
		mICEventPacket.remove(Byte.valueOf(cmd), packet);
	}

	/**
	 * Lowercase hex, each byte followed by a space: bytes 0x04 and 0x1A give "04 1a ".
	 */
	private String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a)
			sb.append(String.format("%02x ", b & 0xff));
		return sb.toString();
	}

	/**
	 * Returns the stored response for cmd, or null, without removing it. For cmd 0x12 the payload
	 * is not written to the log.
	 */
	protected final ResponsePacket getResponsePacket(byte cmd) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "getResponsePacket");
			LogUtil.log(LogUtil.LV_I, D, TAG,  "getResponsePacket - cmd : " + String.format("%02X", cmd));
		}

		ResponsePacket packet = mResponsePacket.get(Byte.valueOf(cmd));

		if (packet != null) {
			if (cmd == 0x12) { // pinpad status

				if (D) {
					LogUtil.log(LogUtil.LV_I, D, TAG,  "getResponsePacket - packet - getResult : " + String.format("%02X", packet.getResult())
															+ " // getCmd : " + String.format("%02X", packet.getCmd())
															+ " // getSeq : " + String.format("%02X", packet.getSeq()));
				} 
			} else { // non status

				if (D) {
					LogUtil.log(LogUtil.LV_I, D, TAG,  "getResponsePacket - packet - data : " + ((packet.getData() != null) ? byteArrayToHex(packet.getData()) : "null")
															+ " //  getResult : " + String.format("%02X", packet.getResult())
															+ " // getCmd : " + String.format("%02X", packet.getCmd())
															+ " // getSeq : " + String.format("%02X", packet.getSeq()));
				} 
			}
		} else {
			if (D) {
				LogUtil.log(LogUtil.LV_I, D, TAG,  "getResponsePacket - packet is null");
			}
		}

		return packet;
	}

	/**
	 * Expects a stored response for cmd, since the lookup is dereferenced directly; it zeroes that
	 * response's payload and then removes the entry.
	 */
	protected void removeResponsePacket(byte cmd) {
		if (D) {
			LogUtil.log(LogUtil.LV_I, D, TAG,  "removeResponsePacket - cmd : " + String.format("%02X", cmd));
		}

		if (mResponsePacket.get(Byte.valueOf(cmd)).getData() != null) {
			for (int i = 0; i < mResponsePacket.get(Byte.valueOf(cmd)).getData().length; i++) {
				mResponsePacket.get(Byte.valueOf(cmd)).getData()[i] = 0;
			}
		}
		mResponsePacket.remove(Byte.valueOf(cmd));
	}

	/*
	 * Sends one packet and waits for its response
	 */

	protected class UnitThread extends Thread {

		public static final boolean D = true;

		/**
		 * State goes from NONE to RUNNING at the start, to WAITING while blocked, back to RUNNING
		 * when notified, and ends at NONE; STATE_UNKNOWN is never assigned in this class.
		 */
		public static final int STATE_UNKNOWN = -1;
		public static final int STATE_NONE = 0;
		public static final int STATE_RUNNING = 1;
		public static final int STATE_WAITING = 2;

		/**
		 * The sequence byte of the frame this thread sends; a received frame with the same
		 * sequence wakes it.
		 */
		private int mId;
		private byte[] mSendData;
		private long mTimeout;
		private IUnitThreadCallback mCallback;
		private IStateCallback mStateCallback;
		private Object LOCK_OBJECT;
		private int mState;
		private boolean mIsLooping;
		/**
		 * notifyThread acts only while this is true; it is cleared by a notify or when the wait
		 * ends.
		 */
		private volatile boolean mIsWait;
		/**
		 * Stays at this default when run neither finishes nor fails by one of its own paths.
		 */
		private int mResult = LIB_UNKNOWN_EXCEPTION;

		public UnitThread(byte[] data, long timeout) {

			if (D) {
				LogUtil.log(LogUtil.LV_D, D, TAG,  "UnitThread");
			}

			mCallback = null;
			mIsLooping = false;
			mIsWait = false;
			mSendData = data;
			mTimeout = timeout;
			LOCK_OBJECT = new Object();

			// the sequence byte identifies the thread
			if ((data != null) && (data.length > 3)) {
				// The second-to-last byte is the sequence byte; data of 3 bytes or fewer leaves
				// mId at 0.
				mId = data[data.length - 2];
			}

			setUnitThreadState(STATE_NONE);
		}

		public int getUnitThreadId() {
			if (D) {
				LogUtil.log(LogUtil.LV_D, D, TAG,  "getUnitThreadId");
			}

			return mId;
		}

		/**
		 * Takes this thread object's monitor, which run holds from its mIsWait check until wait
		 * releases it, so a notify cannot fall between that check and the wait.
		 */
		public void notifyThread() {
			if (D) {
				LogUtil.log(LogUtil.LV_D, D, TAG,  "notifyThread***");
			}

			synchronized (this) {
				// also before the wait begins: the response may come before the thread waits
				if (mIsWait) {
					mIsWait = false;
					setUnitThreadState(STATE_RUNNING);
					this.notifyAll();
				}
			}
		}

		public int getUnitThreadState() {
			synchronized (LOCK_OBJECT) {
				return mState;
			}
		}

		private void setUnitThreadState(int state) {
			if (D) {
				LogUtil.log(LogUtil.LV_D, D, TAG,  "setUnitThreadState : " + state);
			}

			// The state callback gets the old and new values under LOCK_OBJECT, before mState
			// changes.
			synchronized (LOCK_OBJECT) {
				if (mStateCallback != null) {
					mStateCallback.onStateChanged(mId, mState, state);
				}
				mState = state;
			}
		}

		public void setStateChangeCallback(IStateCallback callback) {
			mStateCallback = callback;
		}

		public boolean isLoopingThread() {
			return mIsLooping;
		}

		public int getSendResult() {
			return mResult;
		}

		@Override
		public void run() {
			// Only a thread still in STATE_NONE sends anything, so a UnitThread writes its frame
			// at most once.
			if (getUnitThreadState() == STATE_NONE) {
				setUnitThreadState(STATE_RUNNING);
				// make sure the serial object exists
				touchSerialObject();

				// Set before writing so that a notify arriving between the write and the wait
				// clears it, and the check under the monitor then skips waiting.
				mIsWait = true;
				// A write result of zero or less ends the thread with LIB_SERIAL_FAIL, without
				// waiting.
				if (mSerial.write(mSendData, 0, mSendData.length) <= 0) {
					if (D) {
						LogUtil.log(LogUtil.LV_E, D, TAG,  "Write Error");
					}
					setUnitThreadState(STATE_NONE);
					mResult = LIB_SERIAL_FAIL;
					return ;
				}

				try {
					synchronized (this) {
						if (mIsWait && getUnitThreadState() == STATE_RUNNING) { // check Waiting
							// condition
							long timer = System.currentTimeMillis();

							setUnitThreadState(STATE_WAITING);
							// wait can return on a notify, on its timeout or spuriously; the
							// elapsed time measured below decides between success and timeout.
							this.wait(mTimeout);
							long chktimer = System.currentTimeMillis() - timer;
							// With mTimeout 3000, a wake-up after 800 ms counts as success, while
							// one at 3000 ms or later counts as a timeout, even if a notify caused
							// it.
							if (chktimer >= mTimeout) {

								if (D) {
									LogUtil.log(LogUtil.LV_E, D, TAG,  "Timeout");
								}

								setUnitThreadState(STATE_NONE);
								mIsWait = false;
								mResult = LIB_SENDCOMMAND_ERROR;
								return ;
							}
						}
						mIsWait = false;
					}
				} catch (Exception e) {
					setUnitThreadState(STATE_NONE);
					Thread.currentThread().interrupt();
					mResult = LIB_UNKNOWN_EXCEPTION;
					return ;
				}finally{
					// Runs on every exit from the try, including the timeout and exception
					// returns, so the state always ends at STATE_NONE.
					setUnitThreadState(STATE_NONE);
				}

				if (mCallback != null) {
					mCallback.onThreadFinishedCallback(mId, new Object());
				}
				setUnitThreadState(STATE_NONE);
				// Reached only after a notify or a wake-up before the timeout.
				mResult = LIB_SUCCESS;
				return ;
			} else {
				// The thread was not in STATE_NONE at the start, so nothing is written.
				setUnitThreadState(STATE_NONE);
				mResult = LIB_SENDCOMMAND_ERROR;
				mIsWait = false;
			}
		}
	}

	/*
	 *  eventThread mState set/get
	 */
	private synchronized void setEventState(int state) {
		if (D){
			LogUtil.log(LogUtil.LV_D, D, TAG,  "setEventState = " + state);
		}
		mEventState = state;
	}
	private synchronized void setICEventState(int state) {
		if (D){
			LogUtil.log(LogUtil.LV_D, D, TAG,  "setICEventState = " + state);
		}
		mICEventState = state;
	}

	protected synchronized int getEventState() {
		return mEventState;
	}
	protected synchronized int getICEventState() {
		return mICEventState;
	}

	/*
	 * EVENT_READ(MODE_MSR) : 0x21
	 */
	private class EventThread extends Thread {
		/**
		 * Cleared by cancel; the loop also reads the synchronized event state, which cancel sets
		 * to STOP.
		 */
		private boolean mLoopFlag;

		EventThread() {
			if (D) {
				LogUtil.log(LogUtil.LV_D, D, TAG,  "EventThread");
			}

			/* Event thread init */
			mLoopFlag = false;
		}

		@Override
		public void run() {
			if(D){
				LogUtil.log(LogUtil.LV_W, D, TAG,  "EventThread run +");
			}

			mLoopFlag = true;
			setEventState(EVENT_STATE_START);

			// Polls the map continuously, without sleeping, until cancelled, until the state
			// leaves START, or until interrupted.
			while (mLoopFlag && getEventState() == EVENT_STATE_START && !Thread.currentThread().isInterrupted()) {
				EventPacket packet = getEventPacket(MSR_EVENT_READ);

				if (packet != null) {
					// The result byte is read as unsigned; only 0 attaches the payload as msg.obj.
					int result = (packet.getResult() & 0xFF);
					Message msg = new Message();
					msg.what = BBReader.MSG_WHAT_BBREADER;
					msg.arg1 = BBReader.MSG_ARG1_MSR_EVENT;
					msg.arg2 = result;
					if (result == LIB_SUCCESS) {
						msg.obj = packet.getData();
					}

					// handleMessage runs on this thread and returns before removeEventPacket
					// zeroes the payload, so a handler that keeps msg.obj should copy it during
					// dispatch.
					mHandler.dispatchMessage(msg);
					removeEventPacket(MSR_EVENT_READ, packet);
				}
			}
		}

		protected void cancel() {
			if (D) {
				LogUtil.log(LogUtil.LV_W, D, TAG,  "EventThread cancel -");
			}

			mLoopFlag = false;
			// Neither interrupts nor joins the thread; eventStart and eventStop do the join.
			setEventState(EVENT_STATE_STOP);
		}

	}

	/*
	 * EVENT_READ(MODE_IC) : 0x24
	 */
	private class ICEventThread extends Thread {
		private boolean mLoopFlag;

		ICEventThread() {
			if (D){
				LogUtil.log(LogUtil.LV_D, D, TAG,  "ICEventThread");
			}

			/* Event thread init */
			mLoopFlag = false;
		}

		@Override
		public void run() {
			if (D) {
				LogUtil.log(LogUtil.LV_W, D, TAG,  "ICEventThread run +");
			}

			mLoopFlag = true;
			setICEventState(EVENT_STATE_START);

			// Same polling loop as EventThread, over mICEventPacket and keyed by IC_EVENT_READ.
			while (mLoopFlag && getICEventState() == EVENT_STATE_START && !Thread.currentThread().isInterrupted()) {
				EventPacket packet = getICEventPacket(IC_EVENT_READ);

				if (packet != null) {
					if (D){
						LogUtil.log(LogUtil.LV_W, D, TAG,  "ICEvent Packet is not null");
					}

					int result = (packet.getResult() & 0xFF);
					Message msg = new Message();
					msg.what = BBReader.MSG_WHAT_BBREADER;
					msg.arg1 = BBReader.MSG_ARG1_IC_EVENT;
					msg.arg2 = result;
					if (result == LIB_SUCCESS) {
						msg.obj = packet.getData();
					}

					// handleMessage runs here and returns before removeICEventPacket zeroes the
					// payload, so a handler that keeps msg.obj should copy it first.
					mHandler.dispatchMessage(msg);
					removeICEventPacket(IC_EVENT_READ, packet);
				}
			}
		}

		protected void cancel() {
			if (D) {
				LogUtil.log(LogUtil.LV_W, D, TAG,  "EventThread cancel -");
			}

			mLoopFlag = false;
			// Stops the loop through the IC state only; joining is left to icEventStart and
			// icEventStop.
			setICEventState(EVENT_STATE_STOP);
		}
	}

}
