/*
 * Holds a text field of fixed byte length, with a default value and a list of sub-entry values,
 * all in GB2312. saveDetail writes a length byte, then the default and each sub-value, each padded
 * with zeros to mLength bytes. loadDetail reads the same layout back and appends the values to
 * m_valueList. Both return a checksum made of the length plus the value bytes. The number of
 * sub-values is not stored and must be passed to loadDetail.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MasterString extends Master
{
	public String sDefaultValue;
	/**
	 * Slot size in bytes here; MasterNumString treats it as a digit count.
	 */
	public int mLength;
	public List<String> m_valueList = null;
	
	public MasterString()
	{
		super();
		m_valueList = new ArrayList<String>();
	}
	
	//存储
	public int saveDetail(DataOutputStream dos)
	{
		int iCheckSumCount = 0;
		try
		{
			dos.writeByte(mLength);
			iCheckSumCount += mLength;
			int iLength = sDefaultValue.getBytes("GB2312").length;
			dos.write(sDefaultValue.getBytes("GB2312"));
			// A value of mLength bytes or more gets no padding.
			complementZero(dos, mLength-iLength);
			// The checksum uses the unpadded value bytes.
			iCheckSumCount += Common.calculateCheckSum(sDefaultValue.getBytes("GB2312"));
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
			mLength = Common.byte2int(byValue);
			iCheckSumCount = mLength;
			dis.read(Common.mBuffer, 0, mLength);
			// Writes a terminator at index mLength, so Common.mBuffer must hold more than mLength
			// bytes.
			Common.mBuffer[mLength] = 0;
			// All mLength bytes are decoded, so any zero padding stays in the string.
			sDefaultValue = new String(Common.mBuffer, 0, mLength, "GB2312");
			iCheckSumCount += Common.calculateCheckSum(sDefaultValue.getBytes("GB2312"));
			for(int i = 0; i < subNum; i++) {
				dis.read(Common.mBuffer, 0, mLength);
				Common.mBuffer[mLength] = 0;
				String sValue = new String(Common.mBuffer, 0, mLength, "GB2312");
				m_valueList.add(sValue);
				iCheckSumCount += Common.calculateCheckSum(sValue.getBytes("GB2312"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iCheckSumCount;
	}
	
	public int saveSubValue(DataOutputStream dos)
	{
		assert(dos != null);
		int iCheckSumCount = 0;
		try
		{
			int subNum = getSubNumber();
			for(int i = 0; i < subNum; i++) {
				String sValue = m_valueList.get(i);
				int iLength = sValue.getBytes("GB2312").length;
				dos.write(sValue.getBytes("GB2312"));
				complementZero(dos, mLength-iLength);
				iCheckSumCount += Common.calculateCheckSum(sValue.getBytes("GB2312"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iCheckSumCount;
	}
	
	public int getSubNumber()
	{
		return m_valueList.size();
	}
	
	// Pads the field with zero bytes up to its fixed length
	private void complementZero(DataOutputStream dos, int iNumber)
	{
		byte byValue = 0;
		for(int i = 0; i < iNumber; i++) {
			try
			{
				dos.writeByte(byValue);
			} catch(Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
