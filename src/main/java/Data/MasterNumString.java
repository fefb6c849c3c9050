/*
 * Stores numeric strings as packed BCD (binary-coded decimal) digits: a length byte giving the
 * digit count, then the default value, then one value per sub-entry. Each value sits in a fixed
 * slot of (mLength+1)/2 bytes. saveDetail writes this layout and sums a checksum over it.
 * loadDetail reads it back into sDefaultValue and m_valueList. While a slot is decoded it passes
 * through the shared static buffers Common.mBuffer and Common.mByteBuf. decodeSubValue packs a
 * single string the same way but adds no padding.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterNumString extends MasterString
{
	//存储
	public int saveDetail(DataOutputStream dos)
	{
		int iCheckSumCount = 0;
		try
		{
			// mLength is written as one byte and added to the checksum as is, then the default
			// slot and the sub-value slots follow.
			dos.writeByte(mLength);
			iCheckSumCount += mLength;
			iCheckSumCount += saveNumString(dos, sDefaultValue);
			iCheckSumCount += saveSubValue(dos);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iCheckSumCount;
	}
	
	//加载
	int loadDetail(DataInputStream dis, int subNum)
	{
		assert(dis != null);
		int iCheckSumCount = 0;
		try
		{
			byte byValue = dis.readByte();
			// mLength here is a digit count, not a byte count.
			mLength = Common.byte2int(byValue);
			iCheckSumCount = mLength;
			// Rounds the digit count up to whole bytes, so 5 digits need 3 bytes.
			int iNeedBytes = mLength/2;
			if(mLength%2 > 0) {
				iNeedBytes++;
			}
			dis.read(Common.mBuffer, 0, iNeedBytes);
			sDefaultValue = makeNumString(Common.mBuffer);
			iCheckSumCount += Common.calculateCheckSum(Common.mBuffer, iNeedBytes);
			
			// Every sub-value takes the same slot size as the default, so subNum must match the
			// number of values that were saved.
			for(int i = 0; i < subNum; i++) {
				dis.read(Common.mBuffer, 0, iNeedBytes);
				String sValue = makeNumString(Common.mBuffer);
				m_valueList.add(sValue);
				// The checksum covers the raw packed bytes of each slot.
				iCheckSumCount += Common.calculateCheckSum(Common.mBuffer, iNeedBytes);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iCheckSumCount;
	}
	
	@Override
	public int saveSubValue(DataOutputStream dos)
	{
		assert(dos != null);
		int iCheckSumCount = 0;
		try
		{
			// Only sub-values go out here; saveDetail has already written the length and the
			// default.
			int subNum = getSubNumber();
			for(int i = 0; i < subNum; i++) {
				iCheckSumCount += saveNumString(dos, m_valueList.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iCheckSumCount;
	}
	
	// Packs two decimal digits per byte (BCD), odd trailing digit goes in the high nibble. Zero
	// bytes fill the field up to mLength digits, the fixed size that loadDetail reads.
	private int saveNumString(DataOutputStream dos, String sValue)
	{
		try
		{
			int iCheckSumCount = 0;
			if(null == sValue)
				sValue = "";
			byte [] arBuf = sValue.getBytes("GB2312");
			int iLength = arBuf.length;
			byte byLeft;
			byte byRight;
			byte byValue;
			int i = 0;
			while(i < iLength-1)
			{
				// Subtracting '0' from each character gives its digit value, and two digits share
				// one byte, so "12" becomes 0x12.
				byLeft = (byte)(arBuf[i] - '0');
				byRight = (byte)(arBuf[i+1] - '0');
				byValue = (byte)((byLeft<<4) + byRight);
				dos.writeByte(byValue);
				i += 2;
				// The checksum adds the signed byte values and leaves out the padding bytes.
				iCheckSumCount += byValue;
			}
			// With an odd length, "123" becomes 0x12 and then 0x30.
			if(iLength % 2 > 0) {
				byLeft = (byte)(arBuf[iLength-1] - '0');
				byValue = (byte)(byLeft << 4);
				dos.writeByte(byValue);
				iCheckSumCount += byValue;
			}
			// Pads the slot to (mLength+1)/2 bytes; "123" with mLength 5 gets one zero byte, 3
			// bytes in all.
			for(i = (iLength+1)/2; i < (mLength+1)/2; i++) {
				dos.writeByte(0);
			}
			return iCheckSumCount;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returns -1 when encoding throws.
		return -1;
	}
	
	/**
	 * Returns ceil(length/2) packed bytes, or null if encoding throws before the array exists.
	 */
	public static byte[] decodeSubValue(String sValue)
	{
		byte[] valueArray = null;
		try {
			byte [] arBuf = sValue.getBytes("GB2312");
			int iLength = arBuf.length;
			int valueBytes = iLength/2;
			if(iLength % 2 > 0) {
				valueBytes++;
			}
			valueArray = new byte[valueBytes];
			byte byLeft;
			byte byRight;
			byte byValue;
			int i = 0;
			int valuePos = 0;
			while(i < iLength-1)
			{
				byLeft = (byte)(arBuf[i] - '0');
				byRight = (byte)(arBuf[i+1] - '0');
				byValue = (byte)((byLeft<<4) + byRight);
				valueArray[valuePos] = byValue;
				i += 2;
				valuePos++;
			}
			if(iLength % 2 > 0) {
				byLeft = (byte)(arBuf[iLength-1] - '0');
				byValue = (byte)(byLeft << 4);
				valueArray[valuePos] = byValue;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return valueArray;
	}

	/**
	 * Unpacks the first ceil(mLength/2) bytes of arBuf into mLength digit characters; with mLength
	 * 3, the bytes 0x12 0x30 give "123".
	 */
	private String makeNumString(byte [] arBuf)
	{
		if(arBuf == null)
			return null;
		try
		{
			int ilength = mLength / 2;
			if(mLength % 2 > 0) {
				ilength++;
			}
			int iCount = 0;
			for(int i = 0; i < ilength-1; i++)
			{
				int value = Common.byte2int(arBuf[i]);
				Common.mByteBuf[iCount] = (byte)((value >> 4) + '0');
				Common.mByteBuf[iCount+1] = (byte)((value & 0x0f) + '0');
				iCount += 2;
			}
			// With an odd digit count, only the high nibble of the last byte is used.
			if(mLength % 2 > 0) {
				int value = Common.byte2int(arBuf[ilength-1]);
				Common.mByteBuf[iCount] = (byte)((value >> 4) + '0');
				iCount++;
			} else {
				int value = Common.byte2int(arBuf[ilength-1]);
				Common.mByteBuf[iCount] = (byte)((value >> 4) + '0');
				Common.mByteBuf[iCount+1] = (byte)((value & 0x0f) + '0');
				iCount += 2;
			}
			return (new String(Common.mByteBuf, 0, iCount, "GB2312"));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
