/*
 * Stores a list of 0/1 values packed eight to a byte, after a default value byte and a flag byte.
 * saveDetail writes the two bytes and then calls saveSubValue. loadDetail reads them back and
 * unpacks the rounded-up number of bytes with the masks in Common.m_bit1, appending to
 * m_valueList.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MasterBit extends Master{
	
	public byte     m_addsubIdFlag;
	public byte   m_defaultValue;
	/**
	 * Created empty by the constructor; getSubNumber returns its size, and loadDetail appends to
	 * it without clearing.
	 */
	public List<Byte> m_valueList = null;

    public MasterBit()
	{
		super();
		m_valueList = new ArrayList<Byte>();
	}

	@Override
	public int getSubNumber()
	{
		return m_valueList.size();
	}
	
	@Override
	public int saveSubValue(DataOutputStream dos)
	{
		assert(dos != null);
		byte subValue = 0;
		int iCheckSumCount = 0;
		try
		{
			byte k = 0;
			int subNum = getSubNumber();//取出后面的附属值个数
			for (int i = 0; i < subNum; ++i)
			{
				// Only an entry equal to 1 sets its bit; any other value is stored as 0.
				if (1 == m_valueList.get(i))
				{
					subValue |= Common.m_bit1[k];
				}
				k++;
				// After every eighth value the byte is written and k restarts, and a leftover
				// partial byte is written after the loop. Example: 10 values give one full byte
				// plus one byte with two bits used.
				if (k % 8 == 0)
				{
					dos.writeByte(subValue);
					// Bytes are summed as signed values, as loadDetail does.
					iCheckSumCount += subValue;
					subValue = 0;//每8个bit清0
					k = 0;
				}
			}

			if (subNum % 8 > 0)
			{
				dos.writeByte(subValue);
				iCheckSumCount += subValue;
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
	
	
	@Override
	public int saveDetail(DataOutputStream dos)
	{
		assert(dos != null);
		int iCheckSumCount = 0;
		try
		{
			//计算校验和
			dos.writeByte(m_defaultValue);
			dos.writeByte(m_addsubIdFlag);
			iCheckSumCount = m_defaultValue+m_addsubIdFlag;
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
			iCheckSumCount = m_defaultValue+m_addsubIdFlag;
			// The byte count rounds up: 10 values need 2 bytes, and 0 values read none.
			int needBytes = subNum / 8;
			if (subNum % 8 > 0)
			{
				needBytes++;
			}

			for (int i = 0; i < needBytes; ++i)
			{
				//每个字节拆成8个bit值
				byte value = dis.readByte();
				iCheckSumCount += value;
				for (int j = 0; j<8; ++j)
				{
					byte subValue;
					if ((Common.m_bit1[j] & value) != 0)
					{
						subValue = 1;
					}
					else
					{
						subValue = 0;
					}
					m_valueList.add(subValue);
					--subNum;
					// Stops once the requested count is reached, so unused bits of the last byte
					// are ignored.
					if (subNum <= 0)
						break;
				}
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
}
