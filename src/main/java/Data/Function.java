/*
 * Holds one function entry: id, hide flag, remote address, name, macro and a list of Master
 * objects, read from and written to the stream of Device's local file. The record is the id and
 * hide bytes, a little-endian int address, the length-prefixed name and macro, a little-endian
 * short master count, the masters, then a checksum byte. That checksum covers the header, strings
 * and count, and no master data. saveRemoteData passes the stream to each master in turn.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Function
{
	public byte m_id; // 字节0
	public byte m_hide; // 字节1
	public String m_name;
	public String m_macro; // 宏码数据
	public int m_remoteAddress; // 远程下载起始地址
	public List<Master> m_masterList = null; // 主类型列表

	public Function()
	{
		m_masterList = new ArrayList<Master>();
	}

	boolean saveLocal(DataOutputStream dos)
	{
		assert (null != dos);
		try
		{
			dos.writeByte(m_id);
			dos.writeByte(m_hide);
			Common.writeInt(dos, m_remoteAddress);
			// The signed id and hide bytes are summed with the full address value, the same way
			// loadLocal sums them.
			int iCheckSumCount = m_id + m_hide + m_remoteAddress;

			iCheckSumCount += Common.writeString(dos, m_name);
			iCheckSumCount += Common.writeString(dos, m_macro);

			int masterNum = m_masterList.size();
			Common.writeShort(dos, (short) masterNum);
			iCheckSumCount += masterNum;

			Master master;
			for (int i = 0; i < masterNum; i++)
			{
				master = m_masterList.get(i);
				if (!master.saveLocalData(dos))
				{
					return false;
				}
			}
			// Written after the masters; a failing master returns false before this byte is
			// written.
			byte byCheckSum =  (byte)(iCheckSumCount % 256);
			dos.writeByte(byCheckSum);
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
		for (int i = 0; i < m_masterList.size(); i++)
		{
			if (!m_masterList.get(i).saveRemoteData(dos))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false on a bad master, a read error or a checksum mismatch; the header fields and
	 * strings are already set by then.
	 */
	boolean loadLocal(DataInputStream dis)
	{
		boolean result = false;
		assert (null != dis);
		try
		{
			m_id = dis.readByte();
			m_hide = dis.readByte();
			m_remoteAddress = Common.readInt(dis);
			int iCheckSumCount = m_id + m_hide + m_remoteAddress;
			
			int length = dis.readByte();
			iCheckSumCount += length;
			m_name = Common.readString(dis, length);
			iCheckSumCount += Common.calculateCheckSum(m_name);
			
			length = dis.readByte();
			iCheckSumCount += length;
			m_macro = Common.readString(dis, length);
			iCheckSumCount += Common.calculateCheckSum(m_macro);

			int masterNum = Common.readShort(dis);
			iCheckSumCount += masterNum;
			
			// The masters lie between the count and the checksum byte, so all of them must be
			// consumed before the checksum can be read.
			if (!loadMasterBase(dis, masterNum))
			{
				return result;
			}
			byte byCheckSum = dis.readByte();
			byte byCalCheckSum = (byte) (iCheckSumCount % 256);
			if (byCalCheckSum != byCheckSum)
			{
				return result;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return result;
		}
		result = true;
		return result;
	}

	private boolean loadMasterBase(DataInputStream dis, int masterNum)
	{
		boolean result = false;
		assert (null != dis);
		for (int i = 0; i < masterNum; i++)
		{
			try
			{
				// On load each master starts with a little-endian short id and a type byte;
				// Master.getMaster picks the instance from the type, and a null result ends
				// loading with false.
				short masterId = Common.readShort(dis);
				byte masterType = dis.readByte();
				Master master = Master.getMaster(masterType);
				if (null != master)
				{
					master.m_id = masterId;
					master.m_type = masterType;
					// The master is listed before its data loads, so a master that fails stays in
					// m_masterList.
					m_masterList.add(master);
					if (!master.loadLocalData(dis))
					{
						return result;
					}
				}
				else
				{
					return result;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return result;
			}
		}
		return true;
	}
}
