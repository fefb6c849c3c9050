/*
 * Describes one register entry and writes it to a binary stream with a one-byte additive checksum.
 * saveLocalData writes a fixed header (id, type, property, remote address, four strings and the
 * sub-value count) and then calls saveDetail, which subclasses override to write their own fields
 * and sub values. loadLocalData mirrors this through loadDetail and compares its recomputed sum
 * with the stored byte. getMaster maps a type code to the subclass that knows that layout, and
 * getTypeName maps the code to a display label. The base detail hooks write nothing and add 0.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Master {

	/**
	 * Type codes 0 to 10, stored in m_type and switched on by getMaster and getTypeName; each code
	 * must stay distinct or those switches will not compile.
	 */
	public static final byte e_type_bit = 0;    // 位类型
	public static final byte e_type_num1 = 1;   // 一个数字
	public static final byte e_type_num2 = 2;   // 两个数字
	public static final byte e_type_num3 = 3;   // 三个数字
	public static final byte e_type_num4 = 4;   // 四个数字
	public static final byte e_type_num5 = 5;   // 五个数字
	public static final byte e_type_psw  = 6;   // 密码类型
	public static final byte e_type_numstring = 7; // 数字字符串
	public static final byte e_type_string = 8;    // 字符串
	public static final byte e_type_ip     = 9;    // ip
	public static final byte e_type_link   = 10;   // 联动类型
	
	public byte           m_type;
	public short    	  m_id;
	public byte    		  m_property;
	public int    		  m_remoteAddress;
	public String         m_name;
	/**
	 * 格式
	 */
	public String         m_format;
	public String         m_description;
	public String         m_macro;
	
	/**
	 * 本地存储信息
	 * @param dos 存放流
	 * @return bool值
	 */
	boolean saveLocalData(DataOutputStream dos)
	{
		assert(dos != null);

		try
		{
			//保存寄存器
			//序列化寄存器值
            Common.writeShort(dos, m_id);//保存寄存器地址
			dos.writeByte(m_type);
			dos.writeByte(m_property);
			Common.writeInt(dos, m_remoteAddress);
			
			//先计算校验和，再存数据
			int iCheckSumCount = m_id+m_type+m_property+m_remoteAddress;
			//写入名字
			iCheckSumCount += Common.writeString(dos, m_name);
			// Each string adds whatever Common.writeString returns. That must equal what
			// loadLocalData adds for the same string (its length byte plus
			// Common.calculateCheckSum of the text), or every load fails the check.
			iCheckSumCount += Common.writeString(dos, m_format);
			iCheckSumCount += Common.writeString(dos, m_description);
			iCheckSumCount += Common.writeString(dos, m_macro);

			int subNum = getSubNumber();//取出后面的附属值个数
			// The count is written as one byte, while the full int is added to the checksum.
			dos.writeByte(subNum);
			iCheckSumCount += subNum;
			iCheckSumCount += saveDetail(dos);
			// Java's % keeps the sign, so a negative sum gives a negative remainder, and the cast
			// keeps the low eight bits. Example: a sum of 300 gives 44, and a sum of -3 gives the
			// byte -3. loadLocalData uses the same expression, so both sides agree.
			byte byCheckSum = (byte)(iCheckSumCount % 256);
			dos.writeByte(byCheckSum);//单字节
		}
		catch (Exception e)
        {
			// A stream error is printed and reported as false; bytes already written stay in the
			// stream.
			e.printStackTrace();
			return false;
        }
		return true;
	}
	
	/**
	 * Hook for subclasses giving how many sub values follow the header; 0 here, so none are
	 * written.
	 */
	public int getSubNumber()
	{
		return 0;
	}

	/**
	 * 存储细节，派生类保存数据或一些连贯信息如无符号，有符号等
	 * @param dos 保存流
	 * @return 校验和值
	 */
	public int saveDetail(DataOutputStream dos)
	{
		// The base layout has no detail bytes. Overrides return the sum of what they write, so it
		// joins the header checksum.
		return 0;
	}
	
	/**
	 * 加载细节
	 * @param dis 输入流
	 * @param  subNum 辅助值总个数
	 * @return 校验和值
	 */
	int loadDetail(DataInputStream dis,int subNum)
	{
		// Nothing is read here. Overrides must read exactly what their saveDetail writes, in the
		// same order, and return the same sum.
		return 0;
	}
	
	/**
	 * 读入信息
	 * @param dis 读入流
	 * @return bool值
	 */
	boolean loadLocalData(DataInputStream dis)
	{
		assert(dis != null);
		
		try
		{
			// m_id and m_type are not read here but enter the checksum, so the caller must set
			// them first; they match the short and byte that saveLocalData writes before
			// m_property.
			m_property = dis.readByte();
			m_remoteAddress = Common.readInt(dis);
			//先求累计值，只是求累计值，而不是从文件直接读取累计值
			int iCheckSumCount = m_id+m_type+m_property+m_remoteAddress;
			// Each string is a length byte followed by its text. Both the length and
			// Common.calculateCheckSum of the decoded text are added.
			int length = dis.readByte();
			iCheckSumCount += length;
            m_name = Common.readString(dis, length);
			int iPS = Common.calculateCheckSum(m_name);
			iCheckSumCount += iPS;
			
			length = dis.readByte();
			iCheckSumCount += length;
			m_format = Common.readString(dis, length);
			iPS = Common.calculateCheckSum(m_format);
			iCheckSumCount += iPS;
			
			length = dis.readByte();
			iCheckSumCount += length;
			m_description = Common.readString(dis, length);
			iPS = Common.calculateCheckSum(m_description);
			iCheckSumCount += iPS;

            length = dis.readByte();
            iCheckSumCount += length;
            m_macro = Common.readString(dis, length);
            iPS = Common.calculateCheckSum(m_macro);
            iCheckSumCount += iPS;

			// The count goes through Common.byte2int and is passed to loadDetail, which decides
			// how many bytes the sub values span.
			int subNum = Common.byte2int(dis.readByte());
			iCheckSumCount += subNum;
			iCheckSumCount += loadDetail(dis,subNum);
			byte byCheckSum = dis.readByte();
			byte byCalCheckSum = (byte)(iCheckSumCount % 256);
			// A mismatch or a read error returns false; fields read so far keep their new values.
			if (byCalCheckSum != byCheckSum)
			{
				return false;
			}
		}
		catch (Exception e)
        {
			e.printStackTrace();
			return false;
        }
		return true;
	}

	boolean saveRemoteData(DataOutputStream dos)
	{
		// Writes only the sub values, with no header, count or checksum, and discards their sum.
		// The result is true even when saveSubValue caught an error.
		saveSubValue(dos);
		return true;
	}

	public int saveSubValue(DataOutputStream dos)
	{
		return 0;
	}
	
	public boolean IsWirelessOrRequire()
	{
		// True for property 10 through 29 inclusive: 10 and 29 give true, while 9 and 30 give
		// false.
		return ((m_property>=10)&&(m_property<=29));
	}
	
	public static Master getMaster(byte byType)
	{
		// Stays null for any code outside 0 to 10, so callers must check the result.
		Master pMaster = null;
		switch(byType)
		{
		case e_type_bit:
			pMaster = new MasterBit();
			break;
		case e_type_num1:
			pMaster = new MasterNum1();
			break;
		case e_type_num2:
			pMaster = new MasterNum2();
			break;
		case e_type_num3:
			pMaster = new MasterNum3();
			break;
		case e_type_num4:
			pMaster = new MasterNum4();
			break;
		case e_type_num5:
			pMaster = new MasterNum5();
			break;
		case e_type_psw:
			pMaster = new MasterPsw();
			break;
		case e_type_string:
			pMaster = new MasterString();
			break;
		case e_type_numstring:
			pMaster = new MasterNumString();
			break;
		case e_type_ip:
			pMaster = new MasterIp();
			break;
		case e_type_link:
			pMaster = new MasterLink();
			break;
		default:
			break;
		}
		return pMaster;
	}
	
	public static String getTypeName(int iType)
	{
		// Unknown codes get the fixed label 未知 rather than null.
		String sName;
		switch(iType)
		{
		case e_type_bit:
			sName = "bit";
			break;
		case e_type_num1:
			sName = "1个数字";
			break;
		case e_type_num2:
			sName = "2个数字";
			break;
		case e_type_num3:
			sName = "3个数字";
			break;
		case e_type_num4:
			sName = "4个数字";
			break;
		case e_type_num5:
			sName = "5个数字";
			break;
		case e_type_psw:
			sName = "密码";
			break;
		case e_type_numstring:
			sName = "数字字符串";
			break;
		case e_type_string:
			sName = "字符串";
			break;
		case e_type_ip:
			sName = "ip";
			break;
		case e_type_link:
			sName = "联动类型";
			break;
		default:
			sName = "未知";
			break;
		}
		return sName;
	}
}
