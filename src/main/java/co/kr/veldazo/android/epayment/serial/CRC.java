/*
 * Computes checksums over the first len bytes of an array: a 16-bit and a 32-bit CRC, both
 * table-driven, starting from zero and working most-significant bit first, plus a one-byte LRC.
 * Each CRC builds its 256-entry table on its first call, guarded by a static flag. For each byte,
 * the top byte of the running value XOR the data byte picks a table entry, which is XORed into the
 * running value shifted left one byte.
 */
package co.kr.veldazo.android.epayment.serial;

@SuppressWarnings("unused")
class CRC {

	private final static String TAG = CRC.class.getSimpleName();
	private static final boolean D = true;

	private final static short CRC16_POLYNOMIAL = (short)0x8005;
	private static short[] crc16Table = new short[256];
	private static boolean isInitializedTableForCRC16 = false;
	
	private final static long CRC32_POLYNOMIAL = 0x04c11db7;
	private static long[] crc32Table = new long[256];
	private static boolean isInitializedTableForCRC32 = false;
	
	private static void GenerateCRC16Table()
	{
		LogUtil.log(LogUtil.LV_I, LogUtil.CR, TAG, "GenerateCRC16Table");
		// Logging comes before this check, so every call logs, even after the table exists.
		if(isInitializedTableForCRC16 == true) return;
		
		for ( int i = 0; i < 256; i++ ){
			short temp = (short)(i << 8);
			for ( int j = 0; j < 8; j++){
				if ( (temp & 0x8000) > 0 )
					temp = (short)((temp << 1) ^ CRC16_POLYNOMIAL);	//나눔 연산하여 그 나머지를 임시 변수에 넣는다.
				else
					temp = (short)(temp << 1);
			}
			crc16Table[i] = temp;
		}
		isInitializedTableForCRC16 = true;
	}
	
	private static void GenerateCRC32Table()
	{
		LogUtil.log(LogUtil.LV_I, LogUtil.CR, TAG, "GenerateCRC32Table");
		if(isInitializedTableForCRC32 == true) return;
		
		for ( int i = 0; i < 256; i++ ){
			long temp = i << 24;
			for ( int j = 0; j < 8; j++){
				if ( (temp & 0x80000000L) > 0 )
				{
					temp = (temp << 1) ^ CRC32_POLYNOMIAL;	//나눔 연산하여 그 나머지를 임시 변수에 넣는다.
				}else{
					temp = temp << 1;
				}
			}
			crc32Table[i] = temp;
		}
		isInitializedTableForCRC32 = true;
	}
	
	public static short CRC16(byte[] data, int len)
	{
		LogUtil.log(LogUtil.LV_I, LogUtil.CR, TAG, "CRC16");
		short wOrgCRC = 0x0000;
		short wCRC = 0x0000;
		GenerateCRC16Table();
		int nIndex = 0;
		
		for ( int i = 0; i < len; i++ )
		{
			wCRC = (short)(((wOrgCRC >> 8) ^ data[nIndex++]) & 0xFF);
			wOrgCRC = (short)((wOrgCRC<<8) ^ crc16Table[wCRC]);
		}
		
		// clear the input buffer after use
		if ( data.length != 0)  {
			// Zeroes every element of data, not just the first len, so callers that need the bytes
			// afterwards must pass a copy.
			for ( int i = 0; i < data.length; i++)  {
				data[i] = 0;
			}
		}
		return wOrgCRC;
	}
	
	public static long CRC32(byte[] data, int len)
	{
		LogUtil.log(LogUtil.LV_I, LogUtil.CR, TAG, "CRC32");
		long dwOrgCRC = 0x00000000;
		int dwCRC = 0x00000000;
		int nIndex = 0;
		GenerateCRC32Table();
		
		for ( int i = 0; i < len; i++ )
		{
			dwCRC = (int)(((dwOrgCRC >> 24) ^ data[nIndex++]) & 0xFF);
			dwOrgCRC = (dwOrgCRC << 8) ^ crc32Table[dwCRC];
		}
		
		return dwOrgCRC;
	}
	
	public static byte LRC(byte[] data, int len)
	{
		LogUtil.log(LogUtil.LV_I, LogUtil.CR, TAG, "LRC");
		byte byLRC = 0x00;
		int nIndex = 0;
		
		while(len-- > 0)
		{
			// Subtracting each byte from zero yields the negated byte sum, so the sum plus the LRC
			// is 0 mod 256: bytes 01 02 give FD.
			byLRC -= data[nIndex++];
		}
		
		return byLRC;
	}

}
