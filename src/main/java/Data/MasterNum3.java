/*
 * Stores 16-bit values: default, minimum and maximum shorts around a one-byte flag, then one short
 * per entry of m_valueList. saveDetail and loadDetail keep the order default, flag, min, max,
 * values, and both add the signed values to the checksum. It extends Master directly and keeps its
 * own list of shorts.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MasterNum3 extends Master {
	
	public short wMinValue;
	public short wMaxValue;
	public short wDefaultValue;
	public byte m_addsubIdFlag;
	/**
	 * Created empty; loadDetail appends to it, and getSubNumber returns its size.
	 */
	public List<Short>  m_valueList = null;
	
	public MasterNum3()
	{
		super();
		m_valueList = new ArrayList<Short>();
	}

	@Override
	public int saveDetail(DataOutputStream dos)
	{
		int iCheckSumCount = 0;
		try
		{
			//计算校验和
			Common.writeShort(dos, wDefaultValue);
			dos.writeByte(m_addsubIdFlag);
			Common.writeShort(dos, wMinValue);
			Common.writeShort(dos, wMaxValue);
			iCheckSumCount = wDefaultValue+m_addsubIdFlag+wMinValue+wMaxValue;
			iCheckSumCount += saveSubValue(dos);
	
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
	
	/**
	* 加载细节,返回校验和值
	* @param  dis 输入流
	* @param  subNum 辅助值个数
	* @return 校验码
	*/
	@Override
	int loadDetail(DataInputStream dis,int subNum)
	{
		assert(dis != null);
		int iCheckSumCount = 0;
		try
		{
			wDefaultValue = Common.readShort(dis);
			m_addsubIdFlag = dis.readByte();
			wMinValue = Common.readShort(dis);
			wMaxValue = Common.readShort(dis);
			iCheckSumCount = wDefaultValue+m_addsubIdFlag+wMinValue+wMaxValue;
			// subNum shorts follow the header; each is appended and summed signed.
			for (int i=0;i<subNum;++i)
			{
				short wValue = Common.readShort(dis);
				m_valueList.add(wValue);
				iCheckSumCount += wValue;
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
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
		int iCheckSumCount = 0;
		try
		{
			int subNum = getSubNumber();
			for (int i=0;i<subNum;++i)
			{
				Common.writeShort(dos, m_valueList.get(i));
				// Example: values 1000 and -1 add 999 to the checksum.
				iCheckSumCount += m_valueList.get(i);
			}
		}catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
}
