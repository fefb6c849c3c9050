/*
 * Stores its default, minimum, maximum and each sub value as a pair of shorts parsed from text of
 * the form left-right, for example "12-34". saveDetail writes the default, the flag byte, min and
 * max, then the sub values. loadDetail reads them in the same order and rebuilds each string with
 * '-' between the two numbers. It uses sDefaultValue and m_valueList inherited from MasterString,
 * and each pair adds both shorts to the checksum.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterLink extends MasterString{
	
	public byte   m_addsubIdFlag;
	public String mMinValue;
	public String mMaxValue;
	
	//存储细节，派生类保存数据或一些连贯信息如无符号，有符号等
	@Override
	public int saveDetail(DataOutputStream dos)
	{
		int iCheckSumCount = 0;
		try
		{
			iCheckSumCount += saveSingleValue(dos,sDefaultValue);
			dos.writeByte(m_addsubIdFlag);
			iCheckSumCount += m_addsubIdFlag;
			iCheckSumCount += saveSingleValue(dos,mMinValue);
			iCheckSumCount += saveSingleValue(dos,mMaxValue);
		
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
			// Strings are rebuilt as wLeft+"-"+wRight, so shorts -5 and 3 come back as "-5-3",
			// which saveSingleValue splits at the same place.
			short wLeft = Common.readShort(dis);
			short wRight = Common.readShort(dis);
			sDefaultValue = wLeft+"-"+wRight;
			m_addsubIdFlag = dis.readByte();
			iCheckSumCount = wLeft + wRight + m_addsubIdFlag;
			
			wLeft = Common.readShort(dis);
			wRight = Common.readShort(dis);
			mMinValue = wLeft+"-"+wRight;
			iCheckSumCount += wLeft + wRight;
			
			wLeft = Common.readShort(dis);
			wRight = Common.readShort(dis);
			mMaxValue = wLeft+"-"+wRight;
			iCheckSumCount += wLeft+wRight;

			// Appends to m_valueList; subNum is the count that Master.loadLocalData read.
			for (int i=0;i<subNum;++i)
			{
				wLeft = Common.readShort(dis);
				wRight = Common.readShort(dis);
				String sValue = wLeft+"-"+wRight;
				m_valueList.add(sValue);
				iCheckSumCount += wLeft+wRight;
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
	
	/**
	 * 存储单个值，如缺省值，mMinValue，mMaxValue,sValue都是这样子组成
	 * @param dos 存储文件流
	 * @param sValue 要存储的值
	 * @return 校验码
	 */
	private int saveSingleValue(DataOutputStream dos,String sValue)
	{
		int iCheckCount = 0;
		try
		{
			assert (sValue!=null);
			// The separator is the first '-' after the first character, so a negative left value
			// such as "-5-3" keeps its sign. Without text on both sides nothing is written and 0 is
			// added.
			int iPos = sValue.indexOf("-", 1);
			if (iPos>0 && iPos<(sValue.length()-1))
			{
				String sLeft = sValue.substring(0, iPos);
				String sRight = sValue.substring(iPos+1, sValue.length());
				// parseInt followed by a narrowing cast, so text beyond the short range wraps:
				// "70000" becomes 4464. Both parts are parsed before anything is written, so a
				// parse error writes nothing.
				short wLeft = (short) Integer.parseInt(sLeft);
				short wRight = (short) Integer.parseInt(sRight);
				Common.writeShort(dos, wLeft);
				Common.writeShort(dos, wRight);
				// Example: "12-34" writes 12 and 34 and returns 46.
				iCheckCount = wLeft+wRight;
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckCount;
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
			for(int i=0;i<subNum;++i)
			{
				// Each entry uses the same split as the default and range values.
				iCheckSumCount += saveSingleValue(dos, m_valueList.get(i));
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		return iCheckSumCount;
	}
}
