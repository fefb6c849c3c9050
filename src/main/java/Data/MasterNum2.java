/*
 * Uses the same header as MasterNum1 (default, flag, min and max bytes), but each sub value takes
 * a whole byte instead of a nibble. loadDetail reads exactly subNum bytes, matching saveSubValue's
 * one byte per list entry.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterNum2 extends MasterNum1 {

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
			int iNeedBytes = subNum / 2;
			if (iNeedBytes % 2 > 0)
			{
				++iNeedBytes;
			}
			iCheckSumCount = m_defaultValue + m_addsubIdFlag + mMinValue + mMaxValue;
			if (subNum != 0)
			{
                // One byte per value, added signed to the checksum to match saveSubValue.
                for (int i=0; i<subNum; ++i)
                {
                    byte bySubValue = dis.readByte();
                    m_valueList.add(bySubValue);
                    iCheckSumCount += bySubValue;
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
			for (int i=0;i<subNum;++i)
			{
				// Bytes are summed signed, so a stored 0xC8 adds -56.
				dos.writeByte(m_valueList.get(i));
				iCheckSumCount += m_valueList.get(i);
			}
		}catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
}
