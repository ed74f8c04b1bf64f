/*
 * Drives a serial card reader. Each public command method follows the same steps: take a slot in
 * the shared command state, wake the reader, and send one category/command byte pair with optional
 * parameters through ModuleCommunication. It then fetches the response packet by command byte and
 * wraps either the masked result byte or a library error code in a per-family result object.
 * setState and clearState guard mState under LOCK_OBJECT, so one synchronous command runs at a
 * time, while an asynchronous command still admits a wild or complete command beside it. Init and
 * GetCustomerID call mModuleComm.start(); most other commands fail fast with LIB_CONNECTION_ERROR
 * while IsSerialInited is false. Results that carry data copy it and zero the source array, and
 * the last stored result of each family can later be wiped by clearPacketData.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The command methods call SendCommandResponse with a timeout and read the response within the
 * same call, so they are meant to run off the main thread; isMainThread only logs a warning when
 * they do not and never stops the command.
 */
public class BBReader {
	/**
	 * TAG is passed to every LogUtil.log call in this class and in its inner result classes,
	 * despite the unused warning being suppressed.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = BBReader.class.getSimpleName();	
	
	// Define Command Timeout Value.
	/** 결제 관련 명령어 Timeout */
	private static final int TRANSACTION_CMD_TIMEOUT     = 105 * 1000;
	/** 펌웨어 업데이트 종료 명령어 Timeout */
	private static final int UPDATE_END_CMD_TIMEOUT      = 6 * 1000;
	/** 이미지 업데이트 요청 Timeout */
	private static final int IMAGE_UPDATE_CMD_TIMEOUT    = 12 * 1000;
	/** Test용 카드 Read 명령어 Timeout */
	private static final int READER_TEST_CMD_TIMEOUT     = 10 * 1000;
	/** TASIM 관련 명령어 Timeout */
	private static final int TASIM_CMD_TIMEOUT           = 10 * 1000;
	/** Smart Card L1 제어 명령어 Timeout */
	private static final int DEVICE_CONTACT_CMD_TIMEOUT = 5000;
	/** 일발적인 커맨드의 기준 Timeout */
	private static final int NORMAL_CMD_TIMEOUT = 2000;
	/** Integrity 체크 관련 명령어 Timeout */
	private static final int INTEGRITY_CMD_TIMEOUT      = 5 * 1000;

	 private static final int READER_TEST_TEMP = 1;
	 private static final int DEVICE_CONTACT_TEMP = 4;

	// Define
	private static final int YEAR_LENGTH = 4;
	/**
	 * Size of the date-time prefix that getDatetime builds and StartTransaction puts ahead of the
	 * caller's data: century digits, year-in-century digits, month, day, hour, minute and second,
	 * one byte each.
	 */
	private static final int DATE_TIME_LENGTH = 7;
	/**
	 * getFilesize returns exactly this many bytes, the big-endian file size that UpdateFirmware
	 * sends as the parameter of UPDATE_FW_BEGIN.
	 */
	private static final int FILE_SIZE_LENGTH = 4;
	
	private static final int JOIN_TICK = 100;
	/** 상태 관련 변수 : 커맨드 신규 등록 가능 상태 */
	private static final int STATE_NONE						= 0;
	
	// Define SDK result callback value.
	public static final int CMD_RESULT_DEVICE_CONTACT = 0;
	/**
	 * These selectors, together with CMD_RESULT_DEVICE_CONTACT above, tell clearPacketData which
	 * stored result field to wipe; any other int passed to clearPacketData makes it do nothing.
	 */
	public static final int CMD_RESULT_READER = 1;
	public static final int CMD_RESULT_READER_TASIM = 2;
	public static final int CMD_RESULT_READER_TEST = 3;
	public static final int CMD_RESULT_SECURE = 4;
	public static final int CMD_RESULT_TRANSACTION = 5;
	public static final int CMD_RESULT_UPDATE = 6;
	
	/** 상태 관련 변수 : sync 명령일 경우의 상태값 */
	private static final int STATE_SYNC_CMD					= 2;
	/** 상태 관련 변수 : Async 명령일 경우의 상태값 */
	private static final int STATE_ASYNC_CMD				= 4;
	/** 상태 관련 변수 : Async 명령 수행 중에도 수행할 수 있는 명령어의 상태값 */
	private static final int STATE_WILD_CMD					= 8;
	/** 상태 관련 변수 : 결제 완료 명령 수행 시 설정되는 상태값  */
	private static final int STATE_COMPLETE_CMD				= 1;
	// Define error message.
	/** WakeUp 과정에서 실패했을 경우에 호출 */
	private static final String STR_WAKEUP_FAILED = "Wakeup failed";
	/** 다른 명령어가 수행 중일 경우에 호출 */
	private static final String STR_RETRY_AGAIN = "Other command is processing. please retry again, after complete to previous task.";
	/** 명령 결과가 비정상 적일 경우에 호출 */
	private static final String STR_RESPONSE_ERR = "Response error";
	/** 명령 전송 결과가 비정상 적일 때 호출 */
	private static final String STR_SEND_ERR = "Send error";
	/** CID 파라미터가 범위를 벗어날 경우에 호출 */
	private static final String STR_CID_ERR = "CID error";
	/** 접속 자체가 끊어졌을 경우에 호출 */
	private static final String STR_CONNECTION_ERR = "Connection is not established";
	/** 명령 인자가 범위를 벗어날 때의 에러 메세지 */
	private static final String STR_ARG_ERR = "Argument error";
	/** 입력 데이터가 비정상일때 호출 */
	private static final String STR_DATA_ERR = "Data error";
	/** MSR 테스트 명령에서 카드 데이터가 이상할 경우에 호출 */
	private static final String STR_CARD_DATA_ERR = "Card data error";

	// Variables relate state and lock object.
	/** 명령 수행 상태 */
	private int mState;
	/** 상태 동기화에 필요한 lock Object*/
	private Object LOCK_OBJECT;
	private boolean mIsTimeout;
	private boolean mWakeupError;

	// Define MessageHandler 
	/** 비동기식 메시지 핸들러 관련 - what은 30으로 고정 */
	public static final int MSG_WHAT_BBREADER = 30;
	/** For Update - progress percent */
	public static final int MSG_ARG1_UPDATE_PROGRESS_PERCENT = 101;
	/** For MSR EventData receive */
	public static final int MSG_ARG1_MSR_EVENT = 102;
	/** For IC EventData receive */
	public static final int MSG_ARG1_IC_EVENT = 103;
	
	/** L1 데이터의 길이 필드 크기 */
	private static final int L1_DATA_LENGTH = 4;

	/** CID, 만능 CID 넘버 */
	public static final int CID_GENERAL = 187;
	/** 고객사 별 CID 넘버 */
	public static final int CID_LOTTE = 1;
	/**
	 * Init accepts the contiguous block 1 to 13 of these customer values plus CID_GENERAL (187); a
	 * value added outside 1..13 would be rejected with LIB_INVALID_PARAMETER unless Init's range
	 * test changes with it.
	 */
	public static final int CID_HYUNDAI = 2;
	public static final int CID_KICC = 3;
	public static final int CID_KSNET = 4;
	public static final int CID_FIRSTDATA = 5;
	public static final int CID_NICE = 6;
	public static final int CID_LG = 7;
	public static final int CID_NICE_CARD_EMART = 8;
	public static final int CID_KORAIL = 9;
	public static final int CID_DELTA = 10;
	public static final int CID_ICC_L1 = 11;
	public static final int CID_KOREAN_AIR = 12;
	public static final int CID_MODA = 13;

	// Variables of real operation
	/** 실제 상용 핸들러 레프런스 */
	private Handler mHandler;

	/** 커맨드 클래스 레퍼런스 */
	private ModuleCommunication mModuleComm;
	/** 커맨드 클래스와 메시지 핸들러와 연결하기 위한 레퍼런스 */
	private Context mContext;
	/** 명령어 */
	private byte mCommand;
	/** 명령 카테고리 */
	private byte mCategory;
	/** 명령 Timeout */
	private int mTimeout;
	/** 명령 파라미터 */
	private byte[] mParam;
	/** 명령 파라미터 길이 */
	private int mLength;

	/** Init 성공 시 설정된 CID */
	private int mCId;
	
	/**
	 * Each field holds the last result object of its family that a command method chose to store;
	 * they start null, and clearPacketData checks for null before reading the data array of the
	 * one it is asked to wipe.
	 */
	private DeviceContactCmdResult deviceContactCmdResult;
	private ReaderCmdResult readerCmdResult;
	private ReaderTasimCmdResult readerTasimCmdResult;
	private ReaderTestCmdResult readerTestCmdResult;
	private SecureCmdResult secureCmdResult;
	private TransactionCmdResult transactionCmdResult;
	private UpdateCmdResult updateCmdResult;

	/** Reader가 가진 Slot의 종류 */
	private class SlotNum {
		/** IC 슬롯 */
		private static final int SLOT_IC = 0;
		/** SAM1 슬롯 */
		private static final int SLOT_SAM1 = 1;
		/** SAM2 슬롯 */
		private static final int SLOT_SAM2 = 2;		
	}
	
	/** 상용 커맨드 관련 Result 전달 및 결과 파싱, 그외 처리 클래스 */
	public class ReaderCmdResult {
		/** 성공 */
		public static final int LIB_SUCCESS = 0;
		/** 연결이 되어 있지 않아 명령어 수행 불가 상태 */
		public static final int LIB_CONNECTION_ERROR = 4097;
		/**
		 * Returned when an argument fails a range check before anything is sent, for example a CID
		 * outside the accepted set in Init or a reset time outside 0..255 in Reset.
		 */
		public static final int LIB_INVALID_PARAMETER = 4098;
		/** 명령어 전송 과정의 오류로 명령어를 전송하지 못한 경우 */
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		/** Response 전달에 실패하였을 경우 */
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		/** Lib 초기화가 이미 된상태에서 다시 초기화 요청한 경우 */
		public static final int LIB_ALREADY_INIT = 4101;
		/** Lib 종료가 이미 된상태에서 다시 종료 요청한 경우 */
		public static final int LIB_ALREAD_DEINIT = 4102;
		/** 파일 처리 관련 오류(업데이트 파일 등의 경우) */
		public static final int LIB_FILE_ERROR = 4103;
		/** 커맨드를 만들기 위한 임시 메모리를 정상적으로 할당하지 못한 경우 */
		public static final int LIB_ALLOC_ERROR = 4104;
		/**
		 * Library-side codes start above 0xFF, so they can never be confused with a device result,
		 * which every command method masks with & 0xFF into 0..255 before storing it.
		 */
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		/**
		 * Each command method returns this when setState refuses its requested state; nothing is
		 * sent to the reader, and the caller is expected to retry after the running command
		 * finishes.
		 */
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;

		
/* Error information related terminal */
		public static final int ERR_TER_NOT_INIT		= 208;
		/**
		 * These ERR_ values, like the common ones below, are device result bytes; the command
		 * methods pass the masked response byte through unchanged, so they appear directly in
		 * getResult.
		 */
		public static final int ERR_TER_IC_FAIL			= 209;
		public static final int ERR_TER_NFC_FAIL		= 210;
		public static final int ERR_TER_MSR_FAIL		= 211;
		public static final int ERR_TER_IFM_FAIL		= 212;
		
/* Error information related common */
		public static final int ERR_NOT_SUPPORTED_API	= 160;  //0xA0
		public static final int ERR_INVALID_DATA		= 161;	//0xA1
		public static final int ERR_TRANSACTION_STATE	= 162;	//0xA2
		public static final int ERR_NOT_TRANSACTION_STATE = 163;//0xA3
		public static final int ERR_INVALID_LENGTH		= 164;  //0xA4
		
		// To return
		private int mResult;
		private byte[] mData;

		/**
		 * Also logs each read; returns the last value given to setResult, and because an int field
		 * defaults to 0 it reads as LIB_SUCCESS if setResult was never called.
		 */
		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR getResult : " + mResult);
			return mResult;
		}

		/**
		 * Returns the internal array itself, not a copy, so the in-place wipe in clearPacketData
		 * reaches any caller still holding it; null when setData never received a non-empty array.
		 */
		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR getData");
			return mData;
		}

		/**
		 * Private, yet called from BBReader's command methods: Java lets an enclosing class reach
		 * the private members of its inner classes, which is why the unused warning is suppressed.
		 */
		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setData");
			// Copies a non-null, non-empty array into a fresh mData and then zeroes every byte of
			// the array passed in, so after setData(packet.getData()) the argument holds only
			// zeros; null or empty input leaves mData unchanged.
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}

	/* Secure related command result data-type */
	public class SecureCmdResult {
		/**
		 * Same LIB_ codes and the same getter and setter behaviour as ReaderCmdResult; only the
		 * device error set below differs, covering integrity and key failures for the SECURE
		 * category commands.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		
/* Error information related security */
		public static final int ERR_SEC_INTEGRITY_APP			= 224;   //0xE0
		/**
		 * Security result bytes reach getResult unchanged after the & 0xFF mask, exactly like the
		 * common codes further down.
		 */
		public static final int ERR_SEC_INTEGRITY_KEY 			= 225; 	 //0xE1
		public static final int ERR_SEC_DIK						= 226;   //0xE2
		public static final int ERR_SEC_PMK						= 227; 	 //0xE3
		public static final int ERR_SEC_CUSTOMER_SECURE_LIB 	= 228;   //0xE4
		public static final int ERR_SEC_KEY_NOT_EXIST			= 229;   //0xE5
		

/* Error information related common */
		public static final int ERR_NOT_SUPPORTED_API			= 160;   //0xA0
		public static final int ERR_INVALID_DATA				= 161;   //0xA1
		public static final int ERR_TRANSACTION_STATE			= 162;   //0xA2
		public static final int ERR_NOT_TRANSACTION_STATE		= 163;   //0xA3
		public static final int ERR_INVALID_LENGTH				= 164;   //0xA4
	
		// To return
		private int mResult;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR getResult : " + mResult);
			return mResult;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR setData");
			// Copies the reply into mData and zeroes the given array in place; null or empty input
			// leaves mData as it was, which is how r.setData(null) at the start of each command
			// keeps it null.
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}

	/* Payment reltaed command result data-type */
	public class TransactionCmdResult {
		/**
		 * Adds a result description to the usual code and data. StartTransaction,
		 * FallBackTransaction, ReadCardNumber and ManualKeyEntry map device results 0..20 to
		 * LIB_SUCCESS and keep the raw value as the description.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		
/* Error information related command, EMV data(0xC7) */
		public static final int ERR_CT_NOT_FALLBACK_CARD			= 199;	//0xC7

/* Error information related MSR data(0xCA) */
		public static final int ERR_MSR_READ_FAIL					= 202;	//0xCA
		public static final int ERR_MSR_READ_TIMEOUT				= 203;	//0xCB
		public static final int ERR_MSR_USE_IC_FIRST				= 204;	//0xCC
		public static final int ERR_MSR_EVENT_MODE					= 205;	//0xCD
		public static final int ERR_MSR_ENC_FAIL					= 206;  //0xCE


/* Error information related common */
		public static final int ERR_NOT_SUPPORTED_API	= 160;  //0xA0
		public static final int ERR_INVALID_DATA		= 161;	//0xA1
		public static final int ERR_TRANSACTION_STATE	= 162;	//0xA2
		public static final int ERR_NOT_TRANSACTION_STATE = 163;//0xA3
		public static final int ERR_INVALID_LENGTH		= 164;  //0xA4

		/**
		 * Bounds and names for the description band. DESCRIPTION_MIN and DESCRIPTION_MAX are
		 * private but read by BBReader's transaction methods through the enclosing-class access
		 * rule.
		 */
		public class Description {
			/**
			 * Inclusive bounds: a masked result r with 0 <= r <= 20 counts as success with
			 * description r; anything from 21 up is reported as the result itself.
			 */
			private static final int DESCRIPTION_MIN = 0;
			private static final int DESCRIPTION_MAX = 20;

/* Result Description Code */
			public static final int EMPTY_DESCRIPTION = -1;
			/**
			 * EMPTY_DESCRIPTION (-1) lies below the band, so an early failure or a result outside
			 * 0..20 is never mistaken for a device description; the named values that follow are
			 * points inside the band.
			 */
			public static final int BBEMV_CT_CANCEL = 4;			
			public static final int BBEMV_CT_FALLBACK = 5;
			public static final int BBEMV_CT_NO_CARD = 6;
			public static final int BBEMV_CT_NO_FALLBACK = 7;
			public static final int BBEMV_MSR_READ = 8;
			public static final int BBEMV_CT_ONLINE = 9;
			public static final int BBEMV_CT_AUTHREQ = 10;
		}
		// To return
		private int mResult;
		/**
		 * Defaults to 0 as an int, which is inside the band, so each command method sets
		 * EMPTY_DESCRIPTION right after construction; otherwise a failed call would appear to
		 * carry description 0.
		 */
		private int mResultDescription;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR getResult : " + mResult);
			return mResult;
		}
		
		/**
		 * Returns -1 unless the masked result fell in 0..20 in one of the band-mapping methods;
		 * the other transaction methods never change it from EMPTY_DESCRIPTION.
		 */
		public final int getResultDescription() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR getResultDescription : " + mResultDescription);
			return mResultDescription;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR setResult : " + result);
			mResult = result;
		}
		
		@SuppressWarnings("unused")
		private void setResultDescription(int resultDescription) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR setResultDescription : " + resultDescription);
			mResultDescription = resultDescription;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "TCR setData");
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}

	/* Update related command result data-type */
	public class UpdateCmdResult {
		/**
		 * Result family for UpdateFirmware. The INVALID_PARAMETER and ERROR_ values below are
		 * device bytes that any of its four stages, begin, body, end and image update, may return.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		
/* Error information related payment update(0x21) */
		public static final int INVALID_PARAMETER		= 	33; //0x21
		public static final int ERROR_IMAGE_LENGTH		= 	39; //0x27
		public static final int ERROR_INVALID_IMAGE		= 	40; //0x28

		// To return
		private int mResult;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "UCR getResult : " + mResult);
			return mResult;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "UCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "UCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "UCR setData");
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}

	/* ETC Test related command result data-type */
	public class ReaderTestCmdResult {
		/**
		 * Same library codes as the other families, spelled LIB_ALREADY_DEINIT here, plus
		 * LIB_CARD_DATA_ERROR, which only MSRTest produces.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREADY_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		/**
		 * Set only by MSRTest when one of the three track lengths in the response is zero; it sits
		 * next to the other library codes above 0xFF so it cannot clash with a device byte.
		 */
		public static final int LIB_CARD_DATA_ERROR = 4355;
		
		
		
		// To return
		private int mResult;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR getResult : " + mResult);
			return mResult;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setData");
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}
	
	/* TASIM related command result data-type */
	public class ReaderTasimCmdResult {
		/**
		 * Result family for the TASIM key-loading commands. Its ERR_ codes are device result bytes
		 * written in hex, and they arrive through getResult after the usual & 0xFF mask.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		
/* Error information related IPEK / IPK */
		public static final int ERR_IPEK_AUTH = 0xB1;
		/**
		 * These values lie between 0xB1 and 0xBE, so they fit one unsigned result byte and compare
		 * equal to the masked value in getResult.
		 */
		public static final int ERR_IPEK_PREPARE1= 0xB2;
		public static final int ERR_IPEK_PREPARE2= 0xB3;
		public static final int ERR_IPEK_APPLY = 0xB4;
		public static final int ERR_IPK_PREPARE = 0xB5;
		public static final int ERR_IPK_APPLY = 0xB6;
		public static final int ERR_IPK_VERIFY = 0xB7;
		public static final int ERR_IPK_RESTORE = 0xB8;
		public static final int ERR_IPEK_TR31 = 0xBA;
		public static final int ERR_IPEK_DECRYPT = 0xBB;
		public static final int ERR_IPEK_MAC = 0xBC;
		public static final int ERR_IPEK_LOAD = 0xBD;
		public static final int ERR_IPEK_GENERATION = 0xBE;
		
		// To return
		private int mResult;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR getResult : " + mResult);
			return mResult;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setData");
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}

	/* SmartCard device control result data-type */
	public class DeviceContactCmdResult {
		/**
		 * Result family for the L1 contact commands. Only L1ContactTransmit and L1ContactGetATR
		 * attach response data and store their result in deviceContactCmdResult; the rest return
		 * the code alone.
		 */
		public static final int LIB_SUCCESS = 0;
		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;
		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;
		public static final int LIB_SERIAL_FAIL = 4105;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;
		
		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		
/* Error information related smart card */
		public static final int ERR_INVALID_FUNCTION		= 1;					
		/**
		 * Small smart-card codes 1..26; they are device result bytes and never overlap the library
		 * codes from 4097 up.
		 */
		public static final int ERR_FILE_NOT_FOUND			= 2;					
		public static final int ERR_ACCESS_DENIED			= 3;					
		public static final int ERR_INVALID_HANDLE			= 4;					
		public static final int ERR_INVALID_DATA			= 5;				
		public static final int ERR_NOT_READY				= 6;					
		public static final int ERR_BAD_COMMAND				= 7;					
		public static final int ERR_NOT_SUPPORTED			= 8;					
		public static final int ERR_INVALID_PARAMETER		= 9;					
		public static final int ERR_OPEN_FAILED				= 10;					
		public static final int ERR_INSUFFICIENT_BUFFER		= 11;					
		public static final int ERR_ALREADY_EXISTS			= 12;					
		public static final int ERR_WAIT_TIMEOUT			= 13;					
		public static final int ERR_DEVICE_NOT_CONNECTED	= 14;					
		public static final int ERR_CANCELLED				= 15;					
		public static final int ERR_RETRY					= 16;					
		public static final int ERR_NO_MORE_DEVICES			= 17;					
		public static final int ERR_FILE_READ				= 18;					
		public static final int ERR_ALREADY_OPEN			= 19;					
		public static final int ERR_IOCTL					= 20;					
		public static final int ERR_CRC						= 21;					
		public static final int ERR_NO_LOGIN				= 22;					
		public static final int ERR_CANNOT_GET_SHM			= 23;					
		public static final int ERR_UNDEFINED				= 24;					
		public static final int ERR_NORMALFAILURE			= 25;					
		public static final int ERR_INACTIVE				= 26;					

		// To return
		private int mResult;
		private byte[] mData;

		public final int getResult() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SCR getResult : " + mResult);
			return mResult;
		}

		public final byte[] getData() {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR getData");
			return mData;
		}

		@SuppressWarnings("unused")
		private void setResult(int result) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setResult : " + result);
			mResult = result;
		}

		@SuppressWarnings("unused")
		private void setData(byte[] data) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "RCR setData");
			if (data != null && data.length > 0) {
				mData = new byte[data.length];
				System.arraycopy(data, 0, mData, 0, data.length);
				
				for (int i = 0; i < data.length; i++)
					data[i] = 0;
				
				data = null;
			}
		}
	}
	
	/** Pin Pad State */
	public class PinpadState {
		/**
		 * GetPinpadStatus returns one of these; any value from checkGetPinpadStatus other than 0
		 * or 1 is turned into PINPAD_STATE_ERROR.
		 */
		public static final int PINPAD_ATTACH		 = 0;
		public static final int PINPAD_DETACH		 = 1;
		
		public static final int PINPAD_STATE_ERROR 	 = -1;
	}
	
	/** 기능 별 카테고리 명 */
	private class Category {
		/** 공통 카테고리 명 */
		private static final byte READER = (byte) 0xB5;
		/** 전자결재 서비스 관련 명령어 */
		private static final byte TRANSACTION = (byte) 0xB6;
		/** Security 기능 관련 명령어 */
		private static final byte SECURE = (byte) 0xB7;
		/** 펌웨어 업데이트 관련 명령어 */
		private static final byte UPDATE = (byte) 0x79;
		/** 시스템 정보 카테고리 */
		private static final byte SYSTEM = (byte) 0x04;
		/** MSR M3 카테고리 */
		private static final byte MSR = (byte) 0x0B;
		/** IC M3 카테고리 */
		private static final byte CARD_READER = (byte) 0x08;
		/** TASIM 카테고리 */
		private static final byte TASIM = (byte) 0xB8;
		/** SAM 카테고리 */
		private static final byte SAM = (byte) 0x0D;
		/** Smart Card L1 카테고리 */
		private static final byte DEVICE_CONTACT = (byte) 0xC0;
	}

	/** 리더 카테고리 관련 명령어 */
	private class ReaderCmd {
		/** 초기화 명령어 - 0x00 */
		private static final byte INIT = 0x00;
		/** 초기화 해제 명령어 - 0x01 */
		private static final byte DEINIT = 0x01;
		/** 리셋 명령어 - 0x02 */
		@SuppressWarnings("unused")
		private static final byte RESET = 0x02;
		/** Terminal 설정 정보 가져오기 명령 - 0x10 */
		private static final byte GET_TERMINAL_INFO = 0x10;
	}
	
	/** 전자결제 카테고리 관련 명령어 */
	private class TransactionCmd {
		/** 결제 시작 명령어 - 0x11 */
		private static final byte START_TRANSACTION = 0x11;
		/** 결제 데이터 가져오기 명령어 - 0x12 */
		private static final byte GET_CARD_DATA = 0x12;
		/** 결제완료 명령어 - 0x13*/
		@SuppressWarnings("unused")
		private static final byte COMPLETE_TRANSACTION = 0x13;
		/** 결제 정지 명령어 - 0x14 */
		private static final byte STOP_TRANSACTION = 0x14;
		/** 폴백 결제 요청 - 0x15 */
		@SuppressWarnings("unused")
		private static final byte FALLBACK_TRANSACTION = 0x15;
		/** 카드 번호 요청 명령어 - 0x16 */
		@SuppressWarnings("unused")
		private static final byte READ_CARD_NUMBER = 0x16;
		/** MSR 이벤트 시작 커맨드 - 0x20 */
		@SuppressWarnings("unused")
		private static final byte MSR_EVENT_START = 0x20;
		/** MSR 이벤트 종료 커맨드 - 0x22 */
		@SuppressWarnings("unused")
		private static final byte MSR_EVENT_END = 0x22;
		/** Manual Key Entry 데이터 */
		@SuppressWarnings("unused")
		private static final byte MANUAL_KEY_ENTRY = 0x17;
		/** IC 이벤트 시작 커맨드 - 0x23 */
		@SuppressWarnings("unused")
		private static final byte IC_EVENT_START = 0x23;
		/** IC 이벤트 종료 커맨드 - 0x25 */
		@SuppressWarnings("unused")
		private static final byte IC_EVENT_END = 0x25;
	}
	
	/** 보안(integrity check 용) 카테고리 명령어 */
	private class SecureCmd {
		/** 무결성 확인 명령어 - 0x70 */
		private static final byte CHECK_INTEGRITY = 0x70;
		/** 키 정보 요청 명령어 - 0x71 */
		@SuppressWarnings("unused")
		private static final byte REQUEST_KEY_INFORMATION = 0x71;
		/** 키 다운로드 요청 명령어 - 0x72*/
		@SuppressWarnings("unused")
		private static final byte REQUEST_KEY_DOWNLOAD = 0x72;
	}
	
	/** 업데이트 카테고리 명령어 */
	private class UpdateCmd {
		/** 펌웨어 업데이트 시작 명령어 - 0x20 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_FW_BEGIN = 0x20;
		/** 펌웨어 파일 내용 전송 명령어 - 0x21 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_FW = 0x21;
		/** 펌웨어 업데이트 완료 명령어 - 0x22 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_FW_END = 0x22;
		/** Return Firmware Version */
		@SuppressWarnings("unused")
		private static final byte GET_FW_VERSION = 0x23;
		/** 이미지 업데이트 명령어 - 0x24 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_IMAGE_FILE = 0x24;
	}
	
	/** 테스트 및 기능을 위한 기타 카테고리 명령어 */
	private class ReaderTestCmd {
		/** SN 가져오기 명령어 - 0x12 */
		@SuppressWarnings("unused")
		private static final byte GET_SN = 0x12;
		/**
		 * GET_SN above and TEST_DEVICE below share 0x12 with TransactionCmd.GET_CARD_DATA.
		 * getResponsePacket receives only the command byte, so replies to these commands are
		 * looked up under the same key, whatever their category.
		 */
		@SuppressWarnings("unused")
		private static final byte GET_IMG_CODE = 0x1A;
		/** MSR 테스트 명령어 - 0x0A */
		@SuppressWarnings("unused")
		private static final byte GET_MSR_PLAINTEXT = 0x0A;
		/** IC 리더 관련 명령어 - 0x12 */
		@SuppressWarnings("unused")
		private static final byte TEST_DEVICE = 0x12;
		/** Major Devices Name Return */
		@SuppressWarnings("unused")
		private static final byte GET_MAJOR_DEVICE_NAME = 0x25;
		/** Customer ID Request */
		@SuppressWarnings("unused")
		private static final byte GET_CID = 0x26;
		/** Release Date  */
		@SuppressWarnings("unused")
		private static final byte GET_RELEASE_DATE = 0x27;
		/** Revision */
		@SuppressWarnings("unused")
		private static final byte GET_REVISION = 0x28;
		/** Integrity Check Status ( for Device ) */
		@SuppressWarnings("unused")
		private static final byte INTEGRITY_CHECK = 0x1B;
		/** Model Type */
		@SuppressWarnings("unused")
		private static final byte GET_MODEL_TYPE = 0x29;
		/** SAM 삽입 확인 */
		@SuppressWarnings("unused")
		private static final byte SAM_TEST = 0x10;
	}
	
	/** TASIM 카테고리 명령어 */
	private class ReaderTasimCmd {
		/** TASIM 종료 - 0x80 */
		@SuppressWarnings("unused")
		private static final byte TASIM_FINALIZE = (byte)0x80;
		/** IPEK 다운로드 인증 - 0x81 */
		@SuppressWarnings("unused")
		private static final byte DOWNLOAD_IPEK_AUTH = (byte)0x81;
		/** Ipek 데이터 준비 - 0x82 */
		@SuppressWarnings("unused")
		private static final byte DOWNLOAD_IPEK_PREPARE = (byte)0x82;
		/** Ipek 다운로드 - 0x83 */
		@SuppressWarnings("unused")
		 private static final byte DOWNLOAD_IPEK_APPLY = (byte)0x83;
		/** IPK 업데이트 준비 - 0x87 */
		@SuppressWarnings("unused")
		 private static final byte UPDATE_IPK_PREPARE = (byte)0x87;
		/** IPK 다운로드 - 0x88 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_IPK_APPLY = (byte)0x88;
		/** IPK 검증 - 0x89 */
		@SuppressWarnings("unused")
		private static final byte UPDATE_IPK_VERIFY = (byte)0x89;
	}
	
	/** Smart Card L1 레벨 제어 명령어 */
	private class DeviceContactCmd {
		/** L1 리더 초기화 요청 - 0x30 */
		private static final byte L1_INIT = 0x30;
		/** L1 리더 초기화 해제 요청 - 0x31 */
		private static final byte L1_DEINIT = 0x31;
		/** L1 리더 Power On 요청 - 0x32 */
		private static final byte L1_POWER_UP = 0x32;
		/** L1 리더 Reset 요청 - 0x33 */
		private static final byte L1_RESET = 0x33;
		/** L1 리더 Power Down 요청 - 0x34 */
		private static final byte L1_POWER_DOWN = 0x34;
		/** L1 Smart Card로 메시지를 전달 하기 위한 명령- 0x35*/
		private static final byte L1_TRANSMIT = 0x35;
		/** L1 리더 상태 조회 명령 - 0x36 */
		private static final byte L1_GET_STATUS = 0x36;
		/** L1 Smart Card로부터 ATR 데이터를 전달받기 위한 요청 - 0x37 */
		private static final byte L1_GET_ATR = 0x37;
	}
	
	/**
	 * 
	 * 전달받은 Context와 메시지 핸들러로 통신 모듈을 생성한다.
	 * 
	 * @param ctx Service로부터 전달받은 Context
	 * @param messageHandler 메시지 핸들러를 연결하기 위한 레퍼런스
	 */
	public BBReader(Context ctx, Handler messageHandler) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "BBReader");

		mContext = ctx;
		mHandler = messageHandler;
		
		// -1 marks that no Init has succeeded yet; Init stores a CID here only when the reader
		// answers with result 0.
		mCId = -1;
		
		// The lock must exist before setState runs further down, because setState synchronizes on
		// it; creating it after that call would make the constructor fail.
		LOCK_OBJECT = new Object();
		
		mIsTimeout = false;
		
		mWakeupError = false;
		
		// 커맨드 전송이 가능한 상태로 변경
		setState(STATE_NONE);

		// 주요 모듈 커뮤니케이션 생성
		mModuleComm = new ModuleCommunication(mContext, mHandler);
	}

	/**
	 * 
	 * 전자결제 리더기로 하여금 Wakeup(절전모드 -> 활성모드) 하라고 명령을 내릴 수 있는 명령 메소드 
	 * 
	 */
	private final boolean Wakeup() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "Wakeup");
		
		// Returns false when there is no module or its wakeup fails; after a successful wakeup it
		// calls Utils.delay(50) before returning. Every command calls this after taking its state
		// and releases the state when it returns false.
		if (mModuleComm != null) {
			if (mModuleComm.wakeup()) {
				Utils.delay(50);
				return true;
			} else {
				return false;
			}
		} else
			return false;
	}

	/**
	 * 
	 * 전달받은 CID로 리더를 초기화한다.
	 * 
	 * @param cid 고객사 CID
	 * @return result 
	 * 
	 */
	public final ReaderCmdResult Init(int cid) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! Init - cid : " + cid + " !!!!!");
		// Only logs a warning when called on the main thread; the boolean is ignored and the
		// command carries on regardless.
		isMainThread();

		ReaderCmdResult r = new ReaderCmdResult();
		// setData ignores null, so this leaves mData null; the result starts with no data and
		// result 0 until a step below sets them.
		r.setData(null);
		  
		// Init takes the sync state before it looks at the serial link, unlike most commands,
		// which check the link first; a busy instance returns LIB_OTHER_CMD_RUNNING_ERROR without
		// opening anything.
		if (  !setState(STATE_SYNC_CMD) ) {
			r.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		// Opens the link only when IsSerialInited is false; Init then goes straight on to the CID
		// check and wakeup without re-checking the link.
		if (!IsSerialInited()) {
			mModuleComm.start();
		}

		// Valid CIDs are 1..13 or 187. For cid 14 both tests hold and it returns
		// LIB_INVALID_PARAMETER; for cid 187 the second test fails, so the CID is accepted.
		if (!(cid >= CID_LOTTE && cid <= CID_MODA) && cid != CID_GENERAL) {
			r.setResult(ReaderCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_CID_ERR);
			
			// Each early return after a successful setState must clear the same state bit;
			// otherwise mState stays busy and every later command gets
			// LIB_OTHER_CMD_RUNNING_ERROR.
			clearState(STATE_SYNC_CMD);
			return r;
		}

		if (!Wakeup()) {
			r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] param = new byte[1];
		// The CID is sent as a single byte; the cast keeps the low 8 bits, which holds every
		// accepted CID because all of them are below 256.
		param[0] = (byte)cid;
		
		int code = mModuleComm.SendCommandResponse(Category.READER, ReaderCmd.INIT, (short) param.length, param, NORMAL_CMD_TIMEOUT);
		
		// Any non-zero return from SendCommandResponse is reported unchanged as the result, so the
		// caller may see a library code here rather than a device byte.
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		// The response is fetched by command byte alone, not by category; a null packet is
		// reported as LIB_RECVRESPONSE_ERROR.
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderCmd.INIT);
		
		if (packet == null) {
			r.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// & 0xFF turns the signed result byte into 0..255; a result byte read as -48 becomes 208
		// (ERR_TER_NOT_INIT) rather than a negative number.
		int result = packet.getResult() & 0xFF;
		r.setResult(result);

		// mCId changes only on a 0 result, so a failed Init keeps the earlier CID, or -1 if none
		// succeeded before.
		if (result == 0) {
			mCId = cid;
		}

		clearState(STATE_SYNC_CMD);
		
		// Stored so clearPacketData(CMD_RESULT_READER) can reach it; Init's own result never
		// carries data, so there is nothing to wipe yet.
		readerCmdResult = r; 
		
		return r;
	}
	
	/**
	 * Reads the reader's terminal settings with READER/GET_TERMINAL_INFO; the response data is
	 * copied into the result only on a 0 result, and the result is stored in readerCmdResult.
	 */
	public final ReaderCmdResult GetSystemInformation() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetSystemInformation !!!!!");
		isMainThread();

		ReaderCmdResult r = new ReaderCmdResult();
		r.setData(null);

		// Unlike Init, this checks the link before taking the state, so a closed port returns
		// LIB_CONNECTION_ERROR without touching mState.
		if (!IsSerialInited()) {
			r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.READER, ReaderCmd.GET_TERMINAL_INFO, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderCmd.GET_TERMINAL_INFO);
		
		if(packet == null) {
			r.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);

		if (result == 0) {
			r.setData(packet.getData());
		}

		clearState(STATE_SYNC_CMD);

		readerCmdResult = r; 
		
		return r;
	}

	/**
	 * 
	 * 리더 시스템에 리셋 명령을 내린다.
	 * @param seconds Software reset 시 리더로 전달하는 시간 값 (0 ~ 255)
	 * @param isSWReset true : Software reset<br>false : Hardware reset<br>
	 * @return  result
	 * 
	 */
	public final ReaderCmdResult Reset(int seconds, boolean isSWReset) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! Reset !!!!!");
		isMainThread();

		ReaderCmdResult r = new ReaderCmdResult();
		r.setData(null);
		
		// The software path sends READER/RESET with a time byte through the normal command steps;
		// the hardware path runs Deinit and then asks the module whether the reader reset.
		if (isSWReset) {
			LogUtil.log(LogUtil.LV_I, true, TAG, "SW Reset");
			
			if (!IsSerialInited()) {
				r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
				LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
				return r;
			}
			
			// Takes the wild state, so a software reset is accepted even while an asynchronous
			// command such as StartTransaction holds STATE_ASYNC_CMD.
			if (!setState(STATE_WILD_CMD)) {
				r.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
				return r;
			}
			
			// seconds must fit one unsigned byte, 0..255; a value such as 300 is rejected here,
			// after the state was already taken, hence the clearState before returning.
			if (seconds < 0 || seconds > 0xFF) {
				r.setResult(ReaderCmdResult.LIB_INVALID_PARAMETER);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_ARG_ERR);
				
				clearState(STATE_WILD_CMD);
				return r;
			}
			
			if (!Wakeup()) {
				r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
				
				clearState(STATE_WILD_CMD);
				return r;
			}
			
			byte[] param = new byte[1];
			param[0] = (byte)seconds;
			
			int code = mModuleComm.SendCommandResponse(Category.READER, ReaderCmd.RESET, (short) param.length, param, NORMAL_CMD_TIMEOUT);
			
			if(code != 0) {
				r.setResult(code);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
				
				clearState(STATE_WILD_CMD);
				return r;
			}

			ResponsePacket packet = mModuleComm.getResponsePacket(ReaderCmd.RESET);
			
			if(packet == null) {
				r.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
				
				clearState(STATE_WILD_CMD);
				return r;
			}

			int result = packet.getResult() & 0xFF;
			r.setResult(result);

			// Reset never stores its result in readerCmdResult, so
			// clearPacketData(CMD_RESULT_READER) still refers to whichever earlier reader result
			// was stored.
			clearState(STATE_WILD_CMD);
		} else {
			// The hardware path takes no state of its own. Deinit's result is discarded, and the
			// returned code depends only on mModuleComm.checkReset(): LIB_SUCCESS when it returns
			// true, LIB_CONNECTION_ERROR otherwise.
			LogUtil.log(LogUtil.LV_I, true, TAG, "HW Reset");
			
			// 먼저 리더 종료
			Deinit();
			
			// 리셋 결과 확인
			if (mModuleComm.checkReset())
				r.setResult(ReaderCmdResult.LIB_SUCCESS);
			else
				r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
		}
		
		return r;
	}

	/**
	 * Tells the reader to end its session and, on a 0 result, closes the link with
	 * mModuleComm.stop(). It uses the wild state so it can run while an asynchronous command is
	 * still in progress.
	 */
	public final ReaderCmdResult Deinit() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! Deinit !!!!!");
		isMainThread();

		ReaderCmdResult r = new ReaderCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_WILD_CMD)) {
			r.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_WILD_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.READER, ReaderCmd.DEINIT, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0){
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_WILD_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderCmd.DEINIT);
		
		if(packet == null) {
			r.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_WILD_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// Result에 의한 Close Serial 처리
		if (result == 0) {
			// The module is stopped only after the reader acknowledged with 0; on any other result
			// the link stays open and commands keep working.
			mModuleComm.stop();
		}

		clearState(STATE_WILD_CMD);

		return r;
	}

	/**
	 * 
	 * 전자결제단말기 카드 리딩을 시작하고, 확인 요청을 하기 위한 명령어
	 * @param data 결제 요청 데이터 (현재 일시 정보 뒤에 붙여서 전송)
	 * @return result
	 * 
	 */
	public final TransactionCmdResult StartTransaction(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! StartTransaction !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		// The description starts as EMPTY_DESCRIPTION so that every early-return path reports no
		// description.
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Takes STATE_ASYNC_CMD. While it holds it, only a wild or complete request can succeed,
		// so StopTransaction, Deinit, software Reset or CompleteTransaction may run beside it, but
		// sync commands are refused.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
	     byte[] param = null; 
	     int code;
	     
	     if (data != null) {
			// Parameters are the 7-byte date-time followed by the caller's data; 10 bytes of data
			// give a 17-byte frame with the data starting at offset 7. With null data nothing is
			// sent, not even the date-time.
			param = new byte[DATE_TIME_LENGTH + data.length];
			byte[] datetime = getDatetime();
			System.arraycopy(datetime, 0, param, 0, datetime.length);
			System.arraycopy(data, 0, param, DATE_TIME_LENGTH, data.length);
			// Uses TRANSACTION_CMD_TIMEOUT (105 * 1000), far longer than NORMAL_CMD_TIMEOUT
			// (2000).
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.START_TRANSACTION, (short) param.length, param, TRANSACTION_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.START_TRANSACTION, (short) 0, param, TRANSACTION_CMD_TIMEOUT);
	     
	     if(code != 0) {
	    	 r.setResult(code);
	    	 LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
	    	 
	    	 clearState(STATE_ASYNC_CMD);
	    	 return r;
	     }
	     
			ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.START_TRANSACTION);
			
			if(packet == null) {
				r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
				
				clearState(STATE_ASYNC_CMD);
				return r;
			}

		// A masked result of 9 gives getResult LIB_SUCCESS, getResultDescription 9
		// (BBEMV_CT_ONLINE) and the packet data. A result of 203 gives getResult 203, no data and
		// description -1.
		int result = packet.getResult() & 0xFF;

		// Description 범위의 결과는 성공으로 처리하고 결과 값을 Description으로 전달
			if (result >= TransactionCmdResult.Description.DESCRIPTION_MIN && result <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
				r.setResult(TransactionCmdResult.LIB_SUCCESS);
				r.setResultDescription(result);
				r.setData(packet.getData());
			} else {
				r.setResult(result);
			}

		clearState(STATE_ASYNC_CMD);
		
		// Replaces any earlier transaction result, so clearPacketData(CMD_RESULT_TRANSACTION)
		// afterwards wipes this result's data.
		transactionCmdResult = r; 
		
		return r;
	}

	/**
	 *
	 * 결제 카드 데이터를 요청한다.
	 * @return result
	 *
	 */
	public final TransactionCmdResult GetCardData() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetCardData !!!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		// Uses the sync state, so it is refused while StartTransaction or any other command holds
		// mState.
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.GET_CARD_DATA, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.GET_CARD_DATA);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			// setData copies the card data into the result and zeroes the array it was handed.
			r.setData(packet.getData());
		}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			// Runs for any non-null packet data, success or not, so card data that arrives with an
			// error code is erased as well before the packet is removed from the module.
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
		
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.GET_CARD_DATA);

		clearState(STATE_SYNC_CMD);
		
		// Stored so the caller can later wipe the card data with
		// clearPacketData(CMD_RESULT_TRANSACTION).
		transactionCmdResult = r; 

		return r;
	}
	
	/**
	 * 
	 * 요청 데이터를 포함하여 결제 카드 데이터를 요청한다.
	 * @param data 요청 데이터
	 * @return result
	 * 
	 */
	public final TransactionCmdResult GetCardData(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetCardData - data !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
	     byte[] param = null; 
	     int code;
	     
	     if (data != null) {
			// The module gets a copy, not the caller's array; with null data the command goes out
			// with length 0 and no parameters.
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.GET_CARD_DATA, (short) param.length, param, NORMAL_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.GET_CARD_DATA, (short) 0, param, NORMAL_CMD_TIMEOUT);
	     
	     if(code != 0) {
	    	 r.setResult(code);
	    	 LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
	    	 
	    	 clearState(STATE_SYNC_CMD);
	    	 return r;
	     }
	     
			ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.GET_CARD_DATA);
			
			if(packet == null) {
				r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
				
				clearState(STATE_SYNC_CMD);
				return r;
			}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
			if (result == 0) {
				r.setData(packet.getData());
			}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			// Same post-read erase and packet removal as the no-argument GetCardData, applied
			// whatever the result.
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
		
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.GET_CARD_DATA);

		clearState(STATE_SYNC_CMD);
		
		transactionCmdResult = r; 

		return r;
	}
	
	/**
	 * 
	 * 결제 완료 요청 명령어
	 * @return result
	 * 
	 */
	public final TransactionCmdResult CompleteTransaction(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! CompleteTransaction !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		// STATE_COMPLETE_CMD is accepted when idle or when mState is exactly STATE_ASYNC_CMD. With
		// mState 4 it becomes 5, and clearState(1) later restores 4 for the running transaction.
		if (!setState(STATE_COMPLETE_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_COMPLETE_CMD);
			return r;
		}
		
	     byte[] param = null; 
	     int code;
	     
	     if (data != null) {
		 param = new byte[data.length];
		 System.arraycopy(data, 0, param, 0, data.length);
		// Uses NORMAL_CMD_TIMEOUT, unlike StartTransaction's long transaction timeout.
		code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.COMPLETE_TRANSACTION, (short) param.length, param, NORMAL_CMD_TIMEOUT);
	     } else
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.COMPLETE_TRANSACTION, (short) 0, param, NORMAL_CMD_TIMEOUT);
	     
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_COMPLETE_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.COMPLETE_TRANSACTION);
		
		if (packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_COMPLETE_CMD);
			return r;
		}

		// There is no description band here: the masked result goes to getResult directly, and
		// data is kept only on 0.
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_COMPLETE_CMD);
		
		transactionCmdResult = r; 
		
		return r;
	}

	/**
	 *
	 * 폴백 결제를 요청한다.
	 * @param data 요청 데이터
	 * @return result
	 *
	 */
	public final TransactionCmdResult FallBackTransaction(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! FallBackTransaction !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Asynchronous like StartTransaction, with the same long timeout and the same 0..20
		// description band, but the caller's bytes are sent without a date-time prefix.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
	    byte[] param = null; 
	    int code;
	    
	    if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.FALLBACK_TRANSACTION, (short) param.length, param, TRANSACTION_CMD_TIMEOUT);
	    } else
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.FALLBACK_TRANSACTION, (short) 0, param, TRANSACTION_CMD_TIMEOUT);
	    
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.FALLBACK_TRANSACTION);
		
		if (packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		
		if (result >= TransactionCmdResult.Description.DESCRIPTION_MIN && result <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
         r.setResult(TransactionCmdResult.LIB_SUCCESS);
         r.setResultDescription(result);
         r.setData(packet.getData());
      } else {
         r.setResult(result);
      }
		clearState(STATE_ASYNC_CMD);
		
      transactionCmdResult = r; 

		return r;
	}
	
	/**
	 * 
	 * 진행 중인 결제를 중지한다.
	 * 
	 */
	public final TransactionCmdResult StopTransaction() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! StopTransaction !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// The wild state lets it interrupt an asynchronous command. With mState 4 it becomes 12,
		// and clearState(8) returns it to 4. A second wild command in that window is refused
		// because mState is no longer exactly 4.
		if (!setState(STATE_WILD_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_WILD_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.STOP_TRANSACTION, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_WILD_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.STOP_TRANSACTION);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_WILD_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// The stop result is not stored in transactionCmdResult, so the last stored transaction
		// result stays unchanged.
		clearState(STATE_WILD_CMD);
		
		return r;
	}
	
	/**
	 * 
	 * 카드 번호 읽기를 요청한다.
	 * 결제 시작 커맨드와 동일하게 타임아웃 설정 수행
	 * @return result
	 *
	 */
	public final TransactionCmdResult ReadCardNumber(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! ReadCardNumber !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Asynchronous and mapped through the 0..20 description band like StartTransaction, with
		// TRANSACTION_CMD_TIMEOUT but without the date-time prefix.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
	    byte[] param = null; 
	    int code;
	    
	    if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.READ_CARD_NUMBER, (short) param.length, param, TRANSACTION_CMD_TIMEOUT);
	    } else
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.READ_CARD_NUMBER, (short) 0, param, TRANSACTION_CMD_TIMEOUT);
	    
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.READ_CARD_NUMBER);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
  		
        if (result >= TransactionCmdResult.Description.DESCRIPTION_MIN && result <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
           r.setResult(TransactionCmdResult.LIB_SUCCESS);
           r.setResultDescription(result);
           r.setData(packet.getData());
        } else {
           r.setResult(result);
        }
        clearState(STATE_ASYNC_CMD);
        
       transactionCmdResult = r; 

		return r;
	}	
	
	/**
	 * 
	 * Request Key Information API allows POS applications to request
	 * SCRM(Secure Card Reading Module) Public Key and DUKPT information.
	 * 
	 */
	public final SecureCmdResult RequestKeyInformation(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! RequestKeyInformation !!!!!");
		isMainThread();
		
		SecureCmdResult r = new SecureCmdResult();
		r.setData(null);

		if (!IsSerialInited()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Key requests are synchronous, so they are refused while a transaction holds the async
		// state.
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
 	     
	     // Copies the request into a new array before sending; with null data the command is sent
	     // with length 0.
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.REQUEST_KEY_INFORMATION, (short) param.length, param, NORMAL_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.REQUEST_KEY_INFORMATION, (short) 0, param, NORMAL_CMD_TIMEOUT);
		
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
			ResponsePacket packet = mModuleComm.getResponsePacket(SecureCmd.REQUEST_KEY_INFORMATION);
		
			if (packet == null) {
				r.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
				
				clearState(STATE_SYNC_CMD);
				return r;
			}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			// Key data is erased from the packet and the packet removed whatever the result, the
			// same treatment GetCardData gives card data.
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(SecureCmd.REQUEST_KEY_INFORMATION);

		clearState(STATE_SYNC_CMD);
		
		// Stored so clearPacketData(CMD_RESULT_SECURE) can wipe the returned key information
		// later.
		secureCmdResult = r;
		return r;
	}
	
	/**
	 * 
	 * 키 다운로드를 요청한다.
	 * 
	 */
	public final SecureCmdResult RequestKeyDownload(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! RequestKeyDownload !!!!!");
		isMainThread();
		
		SecureCmdResult r = new SecureCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
 	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// Sent under Category.SECURE with a copy of the caller's bytes; the reply goes through
			// the same copy, erase and remove steps as RequestKeyInformation.
			code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.REQUEST_KEY_DOWNLOAD, (short) param.length, param, NORMAL_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.REQUEST_KEY_DOWNLOAD, (short) 0, param, NORMAL_CMD_TIMEOUT);
		
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(SecureCmd.REQUEST_KEY_DOWNLOAD);
		
		if (packet == null) {
			r.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(SecureCmd.REQUEST_KEY_DOWNLOAD);

		clearState(STATE_SYNC_CMD);
		
		secureCmdResult = r;
		return r;
	}
	
	/**
	 * 
	 * 리더의 무결성 확인을 수행한다.
	 * 
	 */
	public final SecureCmdResult CheckIntegrity() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! CheckIntegrity !!!!!");
		isMainThread();
		
		SecureCmdResult r = new SecureCmdResult();
		r.setData(null);

		if (!IsSerialInited()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// INTEGRITY_CMD_TIMEOUT (5 * 1000) gives the check more time than NORMAL_CMD_TIMEOUT
		// (2000).
		int code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.CHECK_INTEGRITY, (short) 0, null, INTEGRITY_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(SecureCmd.CHECK_INTEGRITY);
		
		if(packet == null) {
			r.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// Only the result code is returned: response data is dropped and the result is not stored
		// for clearPacketData.
		clearState(STATE_SYNC_CMD);
		
		return r;
	}
	
	/**
	 * 
	 * 전달받은 데이터를 포함하여 무결성 확인을 수행한다.
	 * 
	 * param byte[] data
	 * 
	 */
	public final SecureCmdResult CheckIntegrity(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! CheckIntegrity - data !!!!!");
		isMainThread();
		
		SecureCmdResult r = new SecureCmdResult();
		r.setData(null);

		if (!IsSerialInited()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
 	     
	     // Same command byte and timeout as the no-argument form plus the caller's bytes; unlike
	     // that form it keeps response data on a 0 result and stores the result in
	     // secureCmdResult.
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.CHECK_INTEGRITY, (short) param.length, param, INTEGRITY_CMD_TIMEOUT);
	     } else
					code = mModuleComm.SendCommandResponse(Category.SECURE, SecureCmd.CHECK_INTEGRITY, (short) 0, param, INTEGRITY_CMD_TIMEOUT);
		
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(SecureCmd.CHECK_INTEGRITY);
		
		if (packet == null) {
			r.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}

		clearState(STATE_SYNC_CMD);
		
		secureCmdResult = r;
		return r;
	}
	
	/**
	 *
	 * 입력된 파일 경로의 펌웨어 파일을 단말기에 업데이트 수행한다.
	 * 결과가 수행 완료 또는 오류에 의해 반환된다.
	 *
	 */
	public final UpdateCmdResult UpdateFirmware(String filepath, int cleanStorage) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! UpdateFirmware !!!!!");
		isMainThread();
		
		UpdateCmdResult r = new UpdateCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(UpdateCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Holds the sync state for the whole four-stage update, so no other command, wild ones
		// included, can start until this method returns.
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(UpdateCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		File fwFile = new File(filepath);
		
		// Checks only that the path exists; a missing file gives LIB_FILE_ERROR after the state
		// was taken, hence the clearState.
		if (fwFile == null || !fwFile.exists()) {
			fwFile = null;
			r.setResult(UpdateCmdResult.LIB_FILE_ERROR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// A size of 0 is rejected below, so getFilesize always receives a positive value.
		int filesize = (int) fwFile.length();
		fwFile = null;
		if (filesize <= 0) {
			r.setResult(UpdateCmdResult.LIB_FILE_ERROR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		// Option Flag 설정 -> 해당 플래그에 값에 따라서 Image 영역 초기화 여부 선택 가능함
		// 1 : 영역 값 초기화 O
		// 0 : 영역 값 초기화 X
		if (cleanStorage != 0 && cleanStorage != 1) {
			r.setResult(UpdateCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_ARG_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(UpdateCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = null;
		int result;
		int code;
		
		// Sends the size as 4 big-endian bytes; a 123456-byte file becomes 00 01 E2 40.
		byte[] param = getFilesize(filesize);
		
		code = mModuleComm.SendCommandResponse(Category.UPDATE, UpdateCmd.UPDATE_FW_BEGIN, (short) param.length, param, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		packet = mModuleComm.getResponsePacket(UpdateCmd.UPDATE_FW_BEGIN);
		
		if(packet == null) {
			r.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		// Each stage returns at its first non-zero masked result, leaving that stage's code in the
		// result; the next stage starts only after a 0.
		result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if(result != 0) {
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		/** Firmware Update Packet Transmission */
		if(!mModuleComm.UpdateFirmware(filepath, Category.UPDATE, UpdateCmd.UPDATE_FW, (short) 0, null, NORMAL_CMD_TIMEOUT)) {
			// mModuleComm.UpdateFirmware reports only true or false, so any failure while sending
			// the file body is returned as LIB_SENDCOMMAND_ERROR.
			r.setResult(UpdateCmdResult.LIB_SENDCOMMAND_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			LogUtil.log(LogUtil.LV_E, true, TAG, "minsu test 2");
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		// The body transfer call returns no device result, so the UPDATE_FW response is fetched
		// separately here and its byte decides whether the end stage runs.
		packet = mModuleComm.getResponsePacket(UpdateCmd.UPDATE_FW);
		
		if(packet == null) {
			r.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if(result != 0) {
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		/** Firmware Update End Command */
		code = mModuleComm.SendCommandResponse(Category.UPDATE, UpdateCmd.UPDATE_FW_END, (short) 0, null, UPDATE_END_CMD_TIMEOUT);
		
		// The end stage uses UPDATE_END_CMD_TIMEOUT (6 * 1000) instead of the normal 2000.
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		packet = mModuleComm.getResponsePacket(UpdateCmd.UPDATE_FW_END);
		
		if(packet == null) {
			r.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if(result != 0) {
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		/** Image Update Command */
		byte[] param1 = new byte[1];
		// cleanStorage, already limited to 0 or 1, is the single parameter byte of the image
		// update, which uses IMAGE_UPDATE_CMD_TIMEOUT (12 * 1000).
		param1[0] = (byte)cleanStorage;
		
		code = mModuleComm.SendCommandResponse(Category.UPDATE, UpdateCmd.UPDATE_IMAGE_FILE, (short) param1.length, param1, IMAGE_UPDATE_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		packet = mModuleComm.getResponsePacket(UpdateCmd.UPDATE_IMAGE_FILE);
		
		if(packet == null) {
			r.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// The returned code is the image-update byte, so a 0 here means all four stages returned
		// 0.
		clearState(STATE_SYNC_CMD);
		
	return r;
		
	}
	
	/**
	 * 
	 * Return the Library Version information.
	 * 
	 */
	public final String GetLibraryVersion() {
		// A constant from VersionInfo; needs no link, no state and no wakeup.
		return VersionInfo.LIB_VERSION;
	}
	
	/**
	 * 
	 * Pin Pad 연결 상태를 반환한다.
	 * 
	 */
	public final int GetPinpadStatus() {
		LogUtil.log(LogUtil.LV_I, true, TAG, " !!!!! GetPinpadStatus !!!!!");
		
		// Runs without the serial check, the state lock or a wakeup. Anything from the module
		// other than attach (0) or detach (1) maps to PINPAD_STATE_ERROR (-1).
		int pinpadState = mModuleComm.checkGetPinpadStatus();
		
		if (pinpadState == PinpadState.PINPAD_ATTACH)
			return PinpadState.PINPAD_ATTACH;
		else if (pinpadState == PinpadState.PINPAD_DETACH)
			return PinpadState.PINPAD_DETACH;
		
		return PinpadState.PINPAD_STATE_ERROR;
	}
	
	/**
	 * 
	 * 리더의 시리얼 번호를 요청한다.
	 * 
	 */
	public final ReaderTestCmdResult GetSerialNumber() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetSerialNumber !!!!!");
		isMainThread();
		
		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// Reads the serial number with Category.SYSTEM and command 0x12, the same command byte as
		// GET_CARD_DATA; holding the sync state keeps the two from running at once.
		int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_SN, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_SN);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}

		clearState(STATE_SYNC_CMD);
		
		// Stored so clearPacketData(CMD_RESULT_READER_TEST) can wipe the serial number bytes.
		readerTestCmdResult = r; 
		
		return r;
	}

	/**
	 * Reads the image code with SYSTEM/GET_IMG_CODE using the same sync pattern as
	 * GetSerialNumber, keeping data only on a 0 result and storing the result.
	 */
	public final ReaderTestCmdResult GetImageCode() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetImageCode !!!!!");
		isMainThread();
	
		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);
	
		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
	
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_IMG_CODE, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_IMG_CODE);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
	
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
	
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r; 
		
		return r;
	}

	/**
	 *
	 * MSR 관련 테스트 명령어를 수행한다.
	 * @param seconds msr 테스트 타임아웃 (seconds), 1초 = 1000
	 * @return Struct of msr_data
	 *
	 */
	public final ReaderTestCmdResult MSRTest(int seconds) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! MSRTest !!!!!");
		isMainThread();
		
		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Takes the async state, so StopTransaction or another wild command can still run while
		// this test is outstanding.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
    
        // seconds is turned into milliseconds before the range check, so 15 gives 15000; a value
        // of 0 or less is rejected just below.
        int timeoutInteger = seconds * 1000; 
		byte[] timeoutBuffer = LogUtil.intToByteArray(timeoutInteger);
		
		if (seconds <= 0) {
			r.setResult(ReaderTestCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		// param[0] stays 0, and the timeout bytes from LogUtil.intToByteArray follow from offset
		// 1, so the frame is one byte longer than that array.
		byte[] param = new byte[1 + timeoutBuffer.length];
		
        System.arraycopy(timeoutBuffer, 0, param, 1, timeoutBuffer.length);
        
		// The command itself waits READER_TEST_CMD_TIMEOUT (10 * 1000) whatever seconds was given.
		int code = mModuleComm.SendCommandResponse(Category.MSR, ReaderTestCmd.GET_MSR_PLAINTEXT, (short) param.length, param, READER_TEST_CMD_TIMEOUT);
        
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}	
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_MSR_PLAINTEXT);
		
		if (packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		if(packet.getData() != null) {
			byte[] resultData = packet.getData();
			
			// The response holds three length-prefixed tracks. Data 3,a,b,c,2,d,e,1,f gives track1
			// = 3 at index 0, track2 = 2 at index 1+3 = 4 and track3 = 1 at index 2+3+2 = 7.
			int track1 = resultData[0];
			LogUtil.log(LogUtil.LV_W, true, TAG, "track1 : "+String.valueOf(track1));
			int track2 = resultData[1+track1];
			LogUtil.log(LogUtil.LV_W, true, TAG, "track2 : "+String.valueOf(track2));
			int track3 = resultData[2+track1+track2];
			LogUtil.log(LogUtil.LV_W, true, TAG, "track3 : "+String.valueOf(track3));
			
			// Any empty track fails the test with LIB_CARD_DATA_ERROR before the device result is
			// looked at.
			if (track1 == 0 || track2 == 0 || track3 == 0) {				
				r.setResult(ReaderTestCmdResult.LIB_CARD_DATA_ERROR);
				LogUtil.log(LogUtil.LV_E, true, TAG, STR_CARD_DATA_ERR);
				
				clearState(STATE_ASYNC_CMD);
				return r;
			}
		}
	
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		 
		clearState(STATE_ASYNC_CMD);
		
		readerTestCmdResult = r; 
		
		return r;
	}
	
	/**
	 *
	 * IC 리더 테스트 명령을 수행한다.
	 *
	 */
	public final ReaderTestCmdResult ICTest() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! ICTest !!!!!");
		isMainThread();

		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);

		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// ICTest also holds the async state and sends CARD_READER/TEST_DEVICE with
		// READER_TEST_CMD_TIMEOUT; data is kept only on 0.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.CARD_READER, ReaderTestCmd.TEST_DEVICE, (short) 0, null, READER_TEST_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.TEST_DEVICE);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_ASYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
	}
	
    /**
     * 
     * Major Device Name을 요청한다.
     * 
     */
    public final ReaderTestCmdResult GetMajorDeviceName() {
        LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetMajorDeviceName !!!!!");
        isMainThread();
        
        ReaderTestCmdResult r = new ReaderTestCmdResult();
        r.setData(null);

    	if (!IsSerialInited()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
    		return r;
    	}

    	if (!setState(STATE_SYNC_CMD)) {
    		r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
    		return r;
    	}
    	
    	if (!Wakeup()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
    		
    		clearState(STATE_SYNC_CMD);
    		return r;
    	}
    	
    	// Major device name is read under Category.SYSTEM; data is copied only on a 0 result, and
    	// the result is stored in readerTestCmdResult.
    	int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_MAJOR_DEVICE_NAME, (short) 0, null, NORMAL_CMD_TIMEOUT);
    	
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_MAJOR_DEVICE_NAME);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
			
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r; 
		
		return r;
    }
    
    /**
     * 
     * 리더에 설정된 Customer ID를 요청한다.
     * 
     */
    public final ReaderTestCmdResult GetCustomerID() {
        LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetCustomerID !!!!!");
        isMainThread();
        
        ReaderTestCmdResult r = new ReaderTestCmdResult();
        r.setData(null);
        
        // Calls start() every time and before the link check, unlike Init, which calls it only
        // when the link is closed; the check right after sees whatever state start() left.
        mModuleComm.start();

    	if (!IsSerialInited()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
    		return r;
    	}
    	
    	if (!setState(STATE_SYNC_CMD)) {
    		r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
    		return r;
    	}
    	
    	if (!Wakeup()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
    		
    		clearState(STATE_SYNC_CMD);
    		return r;
    	}
    	
    	// Returns the CID the reader reports; mCId is not touched here, so the two can differ if
    	// Init was never run or used another value.
    	int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_CID, (short) 0, null, NORMAL_CMD_TIMEOUT);
    	
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_CID);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r; 
		
		return r;

    }
    
    /**
     * 
     * 펌웨어 Release Date를 요청한다.
     * 
     */
    public final ReaderTestCmdResult GetReleaseDate() {
        LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetReleaseDate !!!!!");
        isMainThread();
        
        ReaderTestCmdResult r = new ReaderTestCmdResult();
        r.setData(null);

    	if (!IsSerialInited()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
    		return r;
    	}
    	
    	if (!setState(STATE_SYNC_CMD)) {
    		r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
    		return r;
    	}
    	
    	if (!Wakeup()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
    		
    		clearState(STATE_SYNC_CMD);
    		return r;
    	}
    	
    	// Release date and revision below are read the same way: SYSTEM category, normal timeout,
    	// data only on 0, result stored for clearPacketData.
    	int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_RELEASE_DATE, (short) 0, null, NORMAL_CMD_TIMEOUT);
    	
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_RELEASE_DATE);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
    }
    
    /**
     * 
     * 펌웨어 Revision을 요청한다.
     * 
     */
    public final ReaderTestCmdResult GetRevision() {
        LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetRevision !!!!!");
        isMainThread();
        
        ReaderTestCmdResult r = new ReaderTestCmdResult();
        r.setData(null);

    	if (!IsSerialInited()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
    		return r;
    	}
    	
    	if (!setState(STATE_SYNC_CMD)) {
    		r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
    		return r;
    	}
    	
    	if (!Wakeup()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
    		
    		clearState(STATE_SYNC_CMD);
    		return r;
    	}
    	
    	// Same sync read as GetReleaseDate with the GET_REVISION command byte.
    	int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_REVISION, (short) 0, null, NORMAL_CMD_TIMEOUT);
    	
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_REVISION);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
    }
    
    /**
     * 
     * 디바이스의 Integrity Check 상태를 요청한다.
     * 
     */
    public final ReaderTestCmdResult CheckIntegrityDev() {
        LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! CheckIntegrityDev !!!!!");
        isMainThread();
        
        ReaderTestCmdResult r = new ReaderTestCmdResult();
        r.setData(null);

    	if (!IsSerialInited()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
    		return r;
    	}

    	if (!setState(STATE_SYNC_CMD)) {
    		r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
    		return r;
    	}
    	
    	if (!Wakeup()) {
    		r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
    		LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
    		
    		clearState(STATE_SYNC_CMD);
    		return r;
    	}
    	
    	// Device integrity status is read under Category.SYSTEM with NORMAL_CMD_TIMEOUT, unlike
    	// CheckIntegrity, which uses Category.SECURE and INTEGRITY_CMD_TIMEOUT.
    	int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.INTEGRITY_CHECK, (short) 0, null, NORMAL_CMD_TIMEOUT);
    	
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.INTEGRITY_CHECK);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
    }
    
    /**
     * 
     * TASIM 종료 명령을 수행한다.
     * 
     */
    public final ReaderTasimCmdResult TasimFinalize() {
    	LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! DownloadIpekAuth !!!!!");
    	isMainThread();
    	
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);
    	
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
		// TASIM commands use TASIM_CMD_TIMEOUT (10 * 1000) and the sync state; on a 0 result the
		// response data is copied into the result.
		int code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.TASIM_FINALIZE, (short) 0, null, TASIM_CMD_TIMEOUT);

		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.TASIM_FINALIZE);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
			
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 

		return r;
    }
	/**
	 * 
	 * IPEK Authentication
	 * 
	 */
	public final ReaderTasimCmdResult DownloadIPEKAuth(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! DownloadIpekAuth !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);
        
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		// Nothing here enforces an order among the TASIM steps; each call is a separate request
		// that holds the sync state only for its own round trip.
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// The reader gets a copy of the caller's bytes; null data sends the command with
			// length 0.
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_AUTH, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_AUTH, (short) 0, param, TASIM_CMD_TIMEOUT);
        
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.DOWNLOAD_IPEK_AUTH);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 
		
		return r;
	}
	
	/**
	 * 
	 * Ipek 데이터 준비
	 * 
	 */
	public final ReaderTasimCmdResult DownloadIPEKPrepare(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! DownloadIpekPrepare !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);		
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// Same shape as DownloadIPEKAuth, with DOWNLOAD_IPEK_PREPARE as the command byte.
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_PREPARE, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_PREPARE, (short) 0, param, TASIM_CMD_TIMEOUT);
        
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.DOWNLOAD_IPEK_PREPARE);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 
		
		return r;
	}
	
	/**
	 * 
	 * IPEK 다운로드
	 * 
	 */
	public final ReaderTasimCmdResult DownloadIPEKApply(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! DownloadIpekApply !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// Data returned on a 0 result stays in readerTasimCmdResult until
			// clearPacketData(CMD_RESULT_READER_TASIM) wipes it or a later TASIM call replaces it.
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_APPLY, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
					code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.DOWNLOAD_IPEK_APPLY, (short) 0, param, TASIM_CMD_TIMEOUT);
        
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.DOWNLOAD_IPEK_APPLY);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 
		
		return r;
	}
	
	/**
	 * 
	 * IPK 업데이트 준비
	 * 
	 */
	public final ReaderTasimCmdResult UpdateIPKPrepare(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! UpdateIpkPrepare !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
			
        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// IPK preparation follows the same copy, send, check and store steps as the IPEK
			// commands.
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_PREPARE, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_PREPARE, (short) 0, param, TASIM_CMD_TIMEOUT);
        
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.UPDATE_IPK_PREPARE);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 
		
		return r;		
	}
	
	/**
	 * 
	 * IPK 다운로드
	 * 
	 */
	public final ReaderTasimCmdResult UpdateIPKApply(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! UpdateIpkApply !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			// Same TASIM pattern with UPDATE_IPK_APPLY; a device failure comes back as its masked
			// byte, for example one of the ERR_IPK_ codes.
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_APPLY, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
					code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_APPLY, (short) 0, param, TASIM_CMD_TIMEOUT);
        
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.UPDATE_IPK_APPLY);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 

		return r;
	}
	
	/**
	 * Sends TASIM/UPDATE_IPK_VERIFY with a copy of the caller's bytes, keeps response data only on
	 * a 0 result and stores the result in readerTasimCmdResult.
	 */
	public final ReaderTasimCmdResult UpdateIPKVerify(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! UpdateIpkVerify !!!!!");
		isMainThread();
		
        ReaderTasimCmdResult r = new ReaderTasimCmdResult();
        r.setData(null);		
		
		if (!IsSerialInited()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

        byte[] param = null; 
        int code;
	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_VERIFY, (short) param.length, param, TASIM_CMD_TIMEOUT);
	     } else
					code = mModuleComm.SendCommandResponse(Category.TASIM, ReaderTasimCmd.UPDATE_IPK_VERIFY, (short) 0, param, TASIM_CMD_TIMEOUT);

		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTasimCmd.UPDATE_IPK_VERIFY);
		
		if(packet == null) {
			r.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTasimCmdResult = r; 
		
		return r;		
	}
	
	/**
	 * 
	 * 리더의 모델 타입을 요청한다.
	 * 
	 */
	public final ReaderTestCmdResult GetModelType() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! GetModelType !!!!!");
		isMainThread();
	
		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);
	
		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
	
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// Model type is read under Category.SYSTEM; data is kept only on 0 and the result is
		// stored for clearPacketData.
		int code = mModuleComm.SendCommandResponse(Category.SYSTEM, ReaderTestCmd.GET_MODEL_TYPE, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.GET_MODEL_TYPE);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
	}

	/**
	 * 
	 * SAM 확인 관련 명령어
	 * 
	 */
	public final ReaderTestCmdResult IsSAMInserted() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! IsSAMInserted !!!!!");
		isMainThread();

		ReaderTestCmdResult r = new ReaderTestCmdResult();
		r.setData(null);

		if (!IsSerialInited()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if(!Wakeup()) {
			r.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// SAM presence is queried under Category.SAM with SAM_TEST; the answer is the result code
		// and, on 0, the response data.
		int code = mModuleComm.SendCommandResponse(Category.SAM, ReaderTestCmd.SAM_TEST, (short) 0, null, NORMAL_CMD_TIMEOUT);

		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(ReaderTestCmd.SAM_TEST);
		
		if(packet == null) {
			r.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}

		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
		
		readerTestCmdResult = r;
		
		return r;
	}
	
	/**
	 * 
	 * MSR 이벤트 모드를 시작한다.
	 * 
	 */
	public final TransactionCmdResult MSREventStart() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! MSREventStart !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		// The sync state is held only for the request itself and released when this method
		// returns, so later commands are not blocked while event reporting is on.
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.MSR_EVENT_START, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.MSR_EVENT_START);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
			// eventStart() is called only when the reader accepted with 0; on any other result the
			// module is not switched.
			mModuleComm.eventStart();
		}
		
		LogUtil.log(LogUtil.LV_D, true, TAG, "result : " + result + " // packet.getResult() : " + packet.getResult());
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			// The response is erased and the packet removed on every path that got a packet,
			// whatever the result.
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.MSR_EVENT_START);

		clearState(STATE_SYNC_CMD);
		
		transactionCmdResult = r;
		
		return r;
	}
	
	/** 
	 * 
	 * MSR 이벤트 모드를 종료한다.
	 * 
	 */
	public final TransactionCmdResult MSREventStop() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! MSREventStop !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.MSR_EVENT_END, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.MSR_EVENT_END);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
			// eventStop() runs only when the reader accepted the stop with 0; otherwise the module
			// is left as it was.
			mModuleComm.eventStop();
		}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.MSR_EVENT_END);

		clearState(STATE_SYNC_CMD);
		
		transactionCmdResult = r;
		
		return r;
	}
	
	/**
	 * Initialises L1 access to one slot, 0 for IC, 1 for SAM1 or 2 for SAM2, checked after taking
	 * the state. Only the result code is returned and nothing is stored.
	 */
	public final DeviceContactCmdResult L1ContactInit(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactInit !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		// Slot must be 0..2; slot 3 returns LIB_INVALID_PARAMETER and releases the state first.
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		// param is a straight copy of the slot bytes, so its length is whatever
		// LogUtil.intToByteArray returns.
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_INIT, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_INIT);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;
		
	}
	
	/**
	 * Releases L1 access to a slot with L1_DEINIT using the same checks and slot encoding as
	 * L1ContactInit; only the result code is returned.
	 */
	public final DeviceContactCmdResult L1ContactDeinit(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactDeinit !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_DEINIT, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_DEINIT);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;
		
	}

	/**
	 * Powers up the card in a slot with L1_POWER_UP; the slot range check and encoding match
	 * L1ContactInit, and no data is kept.
	 */
	public final DeviceContactCmdResult L1ContactPowerUp(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactPowerUp !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		 
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_POWER_UP, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_POWER_UP);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;
		
	}

	/**
	 * Resets the card in a slot with L1_RESET under DEVICE_CONTACT_CMD_TIMEOUT (5000); only the
	 * result code is returned.
	 */
	public final DeviceContactCmdResult L1ContactReset(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactReset !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		 
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_RESET, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_RESET);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;	
		
	}

	/**
	 * Powers down the card in a slot with L1_POWER_DOWN; same checks and slot bytes as the other
	 * L1 slot commands.
	 */
	public final DeviceContactCmdResult L1ContactPowerDown(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactPowerDown !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		 
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_POWER_DOWN, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_POWER_DOWN);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;
		
	}

	/**
	 * Forwards data to the card in slotNum as slot bytes, a length field and the payload, and
	 * returns the card's reply data on a 0 result, storing the result in deviceContactCmdResult.
	 */
	public final DeviceContactCmdResult L1ContactTransmit(int slotNum, byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactTransmit !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int startPos = 0;
		
		// 슬롯 번호(4byte) + 데이터 길이(4byte) + 데이터
		byte[] slot = LogUtil.intToByteArray(slotNum);
		// data must not be null: its length is read here with no null check.
		byte[] dataLenTemp = LogUtil.intToByteArray(data.length);
		
		// Layout is slot at 0, length at L1_DATA_LENGTH and payload at 2 * L1_DATA_LENGTH. The
		// offsets assume intToByteArray gives 4 bytes; 5 payload bytes then make a 13-byte frame
		// with the payload at 8..12.
		byte[] param = new byte[slot.length + dataLenTemp.length + data.length];
		System.arraycopy(slot, startPos, param, 0, slot.length);
		startPos += L1_DATA_LENGTH;
		System.arraycopy(dataLenTemp, 0, param, startPos, dataLenTemp.length);
		startPos += L1_DATA_LENGTH;
		System.arraycopy(data, 0, param, startPos, data.length);

		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_TRANSMIT, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_TRANSMIT);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
  	    
  	    // Stored so clearPacketData(CMD_RESULT_DEVICE_CONTACT) can wipe the card's reply.
  	    deviceContactCmdResult = r;
  	    
		return r;
		
	}

	/**
	 * Asks for the slot status with L1_GET_STATUS; the answer is only in the result code, since no
	 * response data is kept.
	 */
	public final DeviceContactCmdResult L1ContactCheckInserted(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactCheckInserted !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		 
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_GET_STATUS, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_GET_STATUS);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		clearState(STATE_SYNC_CMD);
  	    
		return r;
		
	}

	/**
	 * Fetches the answer-to-reset bytes for a slot; data is kept on 0, and the result replaces
	 * deviceContactCmdResult.
	 */
	public final DeviceContactCmdResult L1ContactGetATR(int slotNum) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! L1ContactGetATR !!!!!");
		isMainThread();
		
		DeviceContactCmdResult r = new DeviceContactCmdResult();
		r.setData(null);
		
		if (!IsSerialInited()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if ((slotNum < SlotNum.SLOT_IC) || (slotNum > SlotNum.SLOT_SAM2)) {
			r.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_DATA_ERR);
			
			clearState(STATE_SYNC_CMD);
			
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			
			return r;
		}
		
		byte[] slot = LogUtil.intToByteArray(slotNum);
		byte[] param = new byte[slot.length];
		System.arraycopy(slot, 0, param, 0, slot.length);
		
		int code = mModuleComm.SendCommandResponse(Category.DEVICE_CONTACT, DeviceContactCmd.L1_GET_ATR, (short) param.length, param, DEVICE_CONTACT_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(DeviceContactCmd.L1_GET_ATR);
		
		if(packet == null) {
			r.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_SYNC_CMD);
			
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		if (result == 0) {
			r.setData(packet.getData());
		}
		
		clearState(STATE_SYNC_CMD);
  	    
  	    deviceContactCmdResult = r;
  	    
		return r;
		
	}
	
	/**
	 * Manual Key Entry 
	 * 수동으로 카드 정보를 입력하기 위한 요청
	 */
	public final TransactionCmdResult ManualKeyEntry(byte[] data) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "!!!!! ManualKeyEntry !!!!!");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}

		// Asynchronous with TRANSACTION_CMD_TIMEOUT, so a wild command such as StopTransaction can
		// run while this one is outstanding.
		if (!setState(STATE_ASYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
        byte[] param = null; 
        int code;
 	     
	     if (data != null) {
			param = new byte[data.length];
			System.arraycopy(data, 0, param, 0, data.length);
			code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.MANUAL_KEY_ENTRY, (short) param.length, param, TRANSACTION_CMD_TIMEOUT);
	     } else
				code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.MANUAL_KEY_ENTRY, (short) 0, param, TRANSACTION_CMD_TIMEOUT);
		
		if (code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.MANUAL_KEY_ENTRY);
				
		if (packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);
			
			clearState(STATE_ASYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
      
      // Same 0..20 description band as StartTransaction: a masked 8 becomes LIB_SUCCESS with
      // description 8 (BBEMV_MSR_READ) and the packet data.
      if (result >= TransactionCmdResult.Description.DESCRIPTION_MIN && result <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
         r.setResult(TransactionCmdResult.LIB_SUCCESS);
         r.setResultDescription(result);
         r.setData(packet.getData());
      } else {
         r.setResult(result);
      }
		
		clearState(STATE_ASYNC_CMD);
		
		transactionCmdResult = r; 
		
		return r;
	}
	
	
	/** 마지막 명령 결과의 데이터 버퍼를 지운다. */
	public final void clearPacketData(int type) {
		
		byte[] data = null;
		
		// Picks the stored result named by type; an unknown type, or a family with no stored
		// result, leaves data null and nothing happens.
		switch(type) {
			case CMD_RESULT_DEVICE_CONTACT :
				if (deviceContactCmdResult != null)
					data = deviceContactCmdResult.getData();
				break;
			case CMD_RESULT_READER :
				if (readerCmdResult != null)
					data = readerCmdResult.getData();
				break;
			case CMD_RESULT_READER_TASIM :
				if (readerTasimCmdResult != null)
					data = readerTasimCmdResult.getData();
				break;
			case CMD_RESULT_READER_TEST :
				if (readerTestCmdResult != null)
					data = readerTestCmdResult.getData();
				break;
			case CMD_RESULT_SECURE :
				if (secureCmdResult != null)
					data = secureCmdResult.getData();
				break;
			case CMD_RESULT_TRANSACTION :
				if (transactionCmdResult != null)
					data = transactionCmdResult.getData();				
				break;
			case CMD_RESULT_UPDATE :
				if (updateCmdResult != null)
					data = updateCmdResult.getData();
				break;
			default:
				data = null;
				break;
		}

		if (data != null) {
			// Overwrites the array in place with zeros, then 0xFF, then zeros again. Because
			// getData returns the result's own array, any caller reference to it is wiped too and
			// ends as all zeros.
			for (int i = 0; i < data.length; i++)
				data[i] = 0x00;
			
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) 0xFF;
		
			for (int i = 0; i < data.length; i++)
				data[i] = 0x00;
		}
	}
	
	/** Get length of L1 data for transmit. */
	private int getL1DataLen(byte[] buff) {
		// Reads the first L1_DATA_LENGTH (4) bytes as an int through LogUtil.byteArrayToInt; buff
		// must hold at least 4 bytes, and null or empty gives 0.
		if ((buff != null) && (buff.length > 0)) {
			byte[] temp = new byte[L1_DATA_LENGTH];
			System.arraycopy(buff, 0, temp, 0, L1_DATA_LENGTH);
			
			return LogUtil.byteArrayToInt(temp);
		}
		
		return 0;
	}
	
	/** Get L1 data for transmit. */
	private byte[] getL1Data(byte[] buff) {
		// Returns the bytes after the 4-byte length field, so a 10-byte buffer gives 6 bytes; buff
		// must be at least 4 bytes long, and null or empty gives null.
		if ((buff != null) && (buff.length > 0)) {
			byte[] temp = new byte[buff.length - L1_DATA_LENGTH];
			
			System.arraycopy(buff, L1_DATA_LENGTH, temp, 0, buff.length - L1_DATA_LENGTH);
			
			LogUtil.printByte(temp, temp.length);
			return temp;
		}
		
		return null;
	}
	
	/** 통신 모듈이 연결된 상태인지 확인  */
	private final boolean IsSerialInited() {
		// The module counts as connected only when its state is STATE_OPENED. A null module counts
		// as not connected.
		if (mModuleComm != null && mModuleComm.getState() == SerialInterface.STATE_OPENED) {
			return true;
		}
		
		return false;
	}

	/**
	 * 
	 * YYYYMMDD/hh/mm/ss 형태로 타임 정보를 송신하기 위한 정보를 설정
	 * @return Year + Month + DayOfMonth + HourOfDay + Minute + Second
	 * 
	 */
	private byte[] getDatetime() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "getDatetime");

		byte[] d = new byte[DATE_TIME_LENGTH];
		GregorianCalendar gcal = new GregorianCalendar();
		// %04d pads the year to four digits, and the split sends the first two and last two digits
		// as plain decimal values, not BCD; a year that formats to other than four characters is
		// sent as 0, 0.
		String year = String.format("%04d", gcal.get(Calendar.YEAR));
		
		if (year != null && year.length() == YEAR_LENGTH) {
			d[0] = (byte) Integer.parseInt(year.substring(0, 2));
			d[1] = (byte) Integer.parseInt(year.substring(2, 4));
		} else {
			d[0] = 0x00;
			d[1] = 0x00;
		}

		// Calendar.MONTH counts from 0, so the +1 yields 1 for January through 12 for December;
		// all fields come from the default time zone of the device.
		d[2] = (byte) (gcal.get(Calendar.MONTH) + 1);
		d[3] = (byte) gcal.get(Calendar.DAY_OF_MONTH); 					
		// HOUR_OF_DAY is the 24-hour value 0..23, so no AM/PM byte is needed.
		d[4] = (byte) gcal.get(Calendar.HOUR_OF_DAY);  					
		d[5] = (byte) gcal.get(Calendar.MINUTE);  						
		d[6] = (byte) gcal.get(Calendar.SECOND);  							
		
		return d;
	}

	/**
	 * Encodes size as four big-endian bytes by formatting it as eight hex digits and parsing each
	 * pair; 123456 gives "0001e240" and bytes 0x00, 0x01, 0xE2, 0x40, where 0xE2 wraps to a
	 * negative Java byte with the same bits.
	 */
	private byte[] getFilesize(int size) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "getFilesize = " + size);

		byte[] d = new byte[FILE_SIZE_LENGTH];
		
		String filesize = String.format("%08x", size);
		
		d[0] = (byte) Integer.parseInt(filesize.substring(0, 2), 16);
		d[1] = (byte) Integer.parseInt(filesize.substring(2, 4), 16);
		d[2] = (byte) Integer.parseInt(filesize.substring(4, 6), 16);
		d[3] = (byte) Integer.parseInt(filesize.substring(6, 8), 16);
		
		return d;
	}
	
	// 메인 스레드에서 명령어를 호출하는지 확인하여 로그를 남긴다.
	private final boolean isMainThread() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "isMainThread");
		
		Looper mainLooper = Looper.getMainLooper();
		Thread mainLooperThread = mainLooper.getThread();
		Thread currentThread = Thread.currentThread();
		
		// Compares thread identity with the main looper's thread; every caller ignores the
		// boolean, so this is a log warning only.
		if (mainLooperThread == currentThread) {
			LogUtil.log(LogUtil.LV_W, true, TAG, "You should not run command in main thread.");
			return true;
		} else {
			return false;
		}
	}
	
	/** 상태 셋팅 및 동기 처리용 Method  */
	private boolean setState(int state) {
		LogUtil.log(LogUtil.LV_I, true, TAG, "setState");
		
		synchronized(LOCK_OBJECT) {
			// STATE_NONE always wins: it resets mState to 0 without looking at what was running.
			// Only the constructor passes it.
			if(state == STATE_NONE) {
				LogUtil.log(LogUtil.LV_I, true, TAG, "setState : state = STATE_NONE -> return true");
				mState = state;
			
				return true;
			}
			else if(mState == STATE_NONE) {
				// From idle, any requested state is taken as is, for example 0 to 2 for a sync
				// command.
				LogUtil.log(LogUtil.LV_I, true, TAG, "setState : mState ( = " + mState + " ) = STATE_NONE -> return true");
				mState = state;
				
				return true;
			}
			else if(mState == STATE_SYNC_CMD) {
				// A running sync command blocks every other request, wild and complete ones
				// included.
				LogUtil.log(LogUtil.LV_I, true, TAG, "setState : mState ( = " + mState + " ) = STATE_SYNC_CMD -> reuturn false");
				
				return false;
			}
			else if(mState == STATE_ASYNC_CMD) {
				// Only an exact STATE_ASYNC_CMD admits a second command, and only a wild or
				// complete one, by OR-ing its bit in: 4 | 8 = 12, or 4 | 1 = 5. Once a bit is
				// added, mState is no longer 4, so further requests fail until it is cleared.
				if(state == STATE_WILD_CMD) {
					LogUtil.log(LogUtil.LV_I, true, TAG, "setState : mState ( = " + mState + " ) = STATE_ASYNC_CMD && state ( = " + state + " = STATE_WILD_CMD -> return true");
					
					mState |= state;
					
					return true;
				}
				else if(state == STATE_COMPLETE_CMD) {
					LogUtil.log(LogUtil.LV_I, true, TAG, "setState : mState ( = " + mState + " ) = STATE_ASYNC_CMD && state ( = " + state + " = STATE_COMPLETE_CMD -> return true");
					
					mState |= state;
					
					return true;
				}
			}
			
			// Every other combination, such as a sync request during an async command or a wild
			// request while mState is 12, ends here, and the caller reports
			// LIB_OTHER_CMD_RUNNING_ERROR.
			LogUtil.log(LogUtil.LV_I, true, TAG, "setState : mState ( = " + mState + " ) = nothing -> return false");
			return false;
		}
	}
	
	/**
	 * Clears only the given bit under the lock, so a wild command finishing (12 & ~8 = 4) leaves
	 * the async owner's bit in place; clearing a bit that is not set changes nothing.
	 */
	private void clearState(int state) {
		synchronized(LOCK_OBJECT) {
       	 	mState &= ~state;
		}
	}
	
	/**
	 * Reads mState under the same lock that setState and clearState use, so it never sees a
	 * half-applied change.
	 */
	private int getState() {
        synchronized (LOCK_OBJECT) {
           return mState;
        }
    }
	
	/**
	 * Asks the reader to start IC event reporting with TRANSACTION/IC_EVENT_START. On a 0 result
	 * it calls mModuleComm.icEventStart(), then erases and removes the response packet whatever
	 * the result.
	 */
	public final TransactionCmdResult ICEventStart() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "ICEventStart");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.IC_EVENT_START, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.IC_EVENT_START);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
      
      // icEventStart() is reached only on a 0 result; the state is still released when this method
      // returns, so event reporting does not hold mState.
      if (result == 0) {
			r.setData(packet.getData());
			LogUtil.log(LogUtil.LV_D, true, TAG, "IC Card LIB_SUCCESS");
			mModuleComm.icEventStart();
		}
		
		LogUtil.log(LogUtil.LV_D, true, TAG, "result : " + result + " // packet.getResult() : " + packet.getResult() + " // r.getResult() : " +r.getResult());
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.IC_EVENT_START);

		clearState(STATE_SYNC_CMD);
		
		transactionCmdResult = r;
		
		return r;
	}
	
	/**
	 * Counterpart of ICEventStart: icEventStop() runs only on a 0 result, and the response is
	 * erased and removed either way before the sync state is released.
	 */
	public final TransactionCmdResult ICEventStop() {
		LogUtil.log(LogUtil.LV_I, true, TAG, "ICEventStop");
		isMainThread();
		
		TransactionCmdResult r = new TransactionCmdResult();
		r.setData(null);
		r.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);
		
		if (!IsSerialInited()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_I, true, TAG, STR_CONNECTION_ERR);
			return r;
		}
		
		if (!setState(STATE_SYNC_CMD)) {
			r.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RETRY_AGAIN);
			return r;
		}
		
		if (!Wakeup()) {
			r.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_WAKEUP_FAILED);
			
			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int code = mModuleComm.SendCommandResponse(Category.TRANSACTION, TransactionCmd.IC_EVENT_END, (short) 0, null, NORMAL_CMD_TIMEOUT);
		
		if(code != 0) {
			r.setResult(code);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_SEND_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		ResponsePacket packet = mModuleComm.getResponsePacket(TransactionCmd.IC_EVENT_END);
		
		if(packet == null) {
			r.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(LogUtil.LV_E, true, TAG, STR_RESPONSE_ERR);

			clearState(STATE_SYNC_CMD);
			return r;
		}
		
		int result = packet.getResult() & 0xFF;
		r.setResult(result);
		
		// 전자결제 관련 Data 리턴
		if (result == 0) {
			r.setData(packet.getData());
			// If the reader refuses the stop, icEventStop() is skipped and the module stays as
			// ICEventStart left it.
			mModuleComm.icEventStop();
		}
		
		// packet에 저장된 데이터 0으로 초기화
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++)
				packet.getData()[i] = 0;
		}
				
		// packet 제거
		mModuleComm.removeResponsePacket(TransactionCmd.IC_EVENT_END);

		clearState(STATE_SYNC_CMD);
		
		transactionCmdResult = r;
		
		return r;
	}
}
