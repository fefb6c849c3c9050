/*
 * Adds minimum and maximum bytes to the bit layout and stores sub values as 4-bit nibbles, two per
 * byte, high nibble first. saveDetail writes the default, flag, min and max bytes, then the packed
 * values. loadDetail reads the same header and unpacks the rounded-up number of bytes into
 * m_valueList.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterNum1 extends MasterBit{

	public byte mMinValue;
	public byte mMaxValue;
	
	@Override
	public int saveDetail(DataOutputStream dos)
	{
		int iCheckSumCount = 0;
		try
		{
			//计算校验和
			dos.writeByte(m_defaultValue);
			dos.writeByte(m_addsubIdFlag);
			dos.writeByte(mMinValue);
			dos.writeByte(mMaxValue);
			iCheckSumCount = m_defaultValue+m_addsubIdFlag+mMinValue+mMaxValue;
			iCheckSumCount += saveSubValue(dos);
	
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
	
	@Override
	int loadDetail(DataInputStream dis,int subNum)
	{
		assert(dis != null);
		int iCheckSumCount = 0;
		try
		{
			m_defaultValue = dis.readByte();
			m_addsubIdFlag = dis.readByte();
			mMinValue = dis.readByte();
			mMaxValue = dis.readByte();
			// Rounds up: 3 values need 2 bytes.
			int iNeedBytes = subNum / 2;
			if (subNum % 2 > 0)
			{
				++iNeedBytes;
			}
			iCheckSumCount = m_defaultValue+m_addsubIdFlag+mMinValue+mMaxValue;
			if (subNum!=0)
			{
                for (int i=0; i<iNeedBytes; ++i)
                {
                    Byte byValue = dis.readByte();
                    iCheckSumCount += byValue;
                    //先要高位，再是低位
                    Byte bySubValue = (byte)((byValue >>4) & 0x0F);
                    m_valueList.add(bySubValue);
                    --subNum;
                    if (subNum<=0)
                        return iCheckSumCount;
                    bySubValue = (byte)(byValue & 0x0F);
                    m_valueList.add(bySubValue);
                    --subNum;
                    if (subNum<=0)
                        return iCheckSumCount;
                }
            }
		}
		catch (Exception e)
        {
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
			int subNum = getSubNumber();
			int i = 0;
			// Each pair is packed as first<<4 plus second, so every value must lie in 0 to 15 or
			// it spills into its neighbour's nibble. Example: 3, 10, 5 give 0x3A (58), then 0x50
			// (80) for the odd tail, for a checksum of 138.
			while (i<(subNum-1))
			{
				int iValue = m_valueList.get(i) << 4;
				iValue +=m_valueList.get(i+1);
				byte byValue = (byte)iValue;
				dos.writeByte(byValue);
				iCheckSumCount += byValue;
				i += 2;
			}
			if (subNum % 2 > 0)
			{
				// Odd tail: the last value goes in the high nibble and the low nibble is zero.
				byte byValue = (byte)(m_valueList.get(i)<<4);
				dos.writeByte(byValue);
				iCheckSumCount += byValue;
			}
		}catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
}
