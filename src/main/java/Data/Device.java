/*
 * Holds one remote-control configuration and moves it between a local binary file and a remote
 * file. loadLocalData reads a name, three address ints, SOUND_NUM sound entries, a function count
 * and each Function record, then checks a trailing byte against the running sum modulo 256.
 * saveLocalData writes the same layout and sum, and saveRemoteData writes only each function's
 * master data in list order. The sound helpers map positions among visible sounds (show == 1) to
 * 1-based ids and byte offsets, and they need m_arSoundConfigs to have been filled by a load.
 */
package Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Device
{
	public int m_startAddress; // 下载起始地址
	public int m_lastAddress; // 可下载的最后地址
	public int m_soundOffsetAddress; // 语音首偏移地址
	public String m_name; // 遥控器名称
	public List<Function> m_funcList = null; // 功能项列表
	public SoundConfig[] m_arSoundConfigs; // 5个固定的音库配置信息
	public String m_localFile; // 本地配置文件名（全路径）
	public String m_remoteFile; // 远程配置文件名（全路径）

	public Device(String localFile, String remoteFile)
	{
		m_localFile = localFile;
		m_remoteFile = remoteFile;
		// The array entries stay null until loadLocalData fills them, so the sound methods and
		// saving need a prior load.
		m_arSoundConfigs = new SoundConfig[SoundConfig.SOUND_NUM];
		m_funcList = new ArrayList<Function>();
	}

	public boolean saveDevice()
	{
		// && stops early, so the remote file is not written when the local save fails.
		return saveLocalData() && saveRemoteData();
	}

	public boolean loadLocalData()
	{
		boolean result = false;
		if (!new File(m_localFile).exists())
		{
			return result;
		}
		// The sum adds lengths, string byte sums and the full int and short values rather than
		// their bytes, and only its low 8 bits are compared. Function records carry their own
		// checksum and add nothing here.
		int iCheckSumCount = 0;
		try
		{
			FileInputStream fileInputStream = new FileInputStream(new File(m_localFile));
			DataInputStream dis = new DataInputStream(fileInputStream);

			int length = dis.readByte();
			iCheckSumCount += length;
			m_name = Common.readString(dis, length);
			iCheckSumCount += Common.calculateCheckSum(m_name);

			m_startAddress = Common.readInt(dis);
			iCheckSumCount += m_startAddress;

			m_lastAddress = Common.readInt(dis);
			iCheckSumCount += m_lastAddress;

			m_soundOffsetAddress = Common.readInt(dis);
			iCheckSumCount += m_soundOffsetAddress;

			SoundConfig soundConfig;
			for (int i = 0; i < SoundConfig.SOUND_NUM; i++)
			{
				soundConfig = new SoundConfig();
				m_arSoundConfigs[i] = soundConfig;
				soundConfig.show = dis.readByte();
				soundConfig.soundSize = Common.readShort(dis);
				iCheckSumCount += (soundConfig.show + soundConfig.soundSize);

				length = dis.readByte();
				iCheckSumCount += length;
				soundConfig.typeName = Common.readString(dis, length);
				iCheckSumCount += Common.calculateCheckSum(soundConfig.typeName.getBytes("GB2312"));
			}

			// The count is read unsigned, 0..255, matching the single byte saveLocalData writes.
			int codeNum = Common.byte2int(dis.readByte());
			iCheckSumCount += codeNum;

			Function function;
			for (int i = 0; i < codeNum; i++)
			{
				function = new Function();
				// Each function is added before it loads, so a failed load leaves it and earlier
				// entries in m_funcList; entries are appended to whatever the list already holds.
				m_funcList.add(function);
				if (!function.loadLocal(dis))
				{
					dis.close();
					return result;
				}
			}
			byte byCheckSum = dis.readByte();
			// The cast keeps the low 8 bits, which match those of iCheckSumCount even when the sum
			// is negative, so load and save agree.
			byte byCalCheckSum = (byte) (iCheckSumCount % 256);
			if (byCalCheckSum != byCheckSum)
			{
				dis.close();
				return result;
			}

			dis.close();
			fileInputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return result;
		}
		result = true;
		return result;
	}

	private boolean saveLocalData()
	{
		boolean result = false;
		// Saving only overwrites an existing file; a missing file returns false.
		if (!new File(m_localFile).exists())
		{
			return result;
		}
		int iCheckSumCount = 0;
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(new File(m_localFile));
			DataOutputStream dos = new DataOutputStream(fileOutputStream);

			// writeString returns the length plus the byte sum, the same amount loadLocalData adds
			// for the name.
			iCheckSumCount += Common.writeString(dos, m_name);

			Common.writeInt(dos, m_startAddress);
			iCheckSumCount += m_startAddress;

			Common.writeInt(dos, m_lastAddress);
			iCheckSumCount += m_lastAddress;

			Common.writeInt(dos, m_soundOffsetAddress);
			iCheckSumCount += m_soundOffsetAddress;

			SoundConfig soundConfig;
			for (int i = 0; i < SoundConfig.SOUND_NUM; i++)
			{
				soundConfig = m_arSoundConfigs[i];
				dos.writeByte(soundConfig.show);
				Common.writeShort(dos, soundConfig.soundSize);
				iCheckSumCount += (soundConfig.show + soundConfig.soundSize);

				iCheckSumCount += Common.writeString(dos, soundConfig.typeName);
			}

			int funcNum = m_funcList.size();
			// Only the low 8 bits of the count are stored.
			dos.writeByte(funcNum);
			iCheckSumCount += funcNum;

			Function function;
			for (int i = 0; i < funcNum; i++)
			{
				function = m_funcList.get(i);
				if (!function.saveLocal(dos))
				{
					dos.close();
					return result;
				}
			}

			byte byCheckSum = (byte) (iCheckSumCount % 256);
			dos.writeByte(byCheckSum);

			dos.close();
			fileOutputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return result;
		}
		result = true;
		return result;
	}

	private boolean saveRemoteData()
	{
		boolean result = false;
		if (!new File(m_remoteFile).exists())
		{
			return result;
		}

		try
		{
			// result starts true and turns false at the first function that fails, which also ends
			// the loop.
			result = true;
			File remoteFile = new File(m_remoteFile);
			FileOutputStream fileOutputStream = new FileOutputStream(remoteFile);
			DataOutputStream dos = new DataOutputStream(fileOutputStream);
			for (int i = 0; i < m_funcList.size(); i++)
			{
				if (!m_funcList.get(i).saveRemoteData(dos))
				{
					result = false;
					break;
				}
			}
			dos.close();
			fileOutputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public CharSequence[] getSoundNames()
	{
		// Collects the typeName of each entry with show == 1, in array order; returns null when
		// none is visible.
		int count = 0;
		for (int i = 0; i < SoundConfig.SOUND_NUM; i++)
		{
			if (1 == m_arSoundConfigs[i].show)
			{
				count++;
			}
		}
		CharSequence[] soundNames = null;
		if (count <= 0)
		{
			return soundNames;
		}
		soundNames = new CharSequence[count];
		count = 0;
		for (int i = 0; i < SoundConfig.SOUND_NUM; i++)
		{
			if (1 == m_arSoundConfigs[i].show)
			{
				soundNames[count] = m_arSoundConfigs[i].typeName;
				count++;
			}
		}
		return soundNames;
	}

	/**
	 * Maps a position in the getSoundNames list to a 1-based index into m_arSoundConfigs, e.g.
	 * show flags 1, 0, 1 make pos 1 return 3; returns -1 when pos is past the visible entries.
	 */
	public int getSoundId(int pos)
	{
		int count = 0;
		for (int i = 0; i < SoundConfig.SOUND_NUM; i++)
		{
			if (1 == m_arSoundConfigs[i].show)
			{
				if (pos == count)
				{
					return (i + 1);
				}
				count++;
			}
		}
		return -1;
	}

	/**
	 * The offset is the sum of soundSize * 1024 over all entries before the given one, e.g. id 3
	 * with sizes 4 and 8 gives 12288; m_soundOffsetAddress is not added.
	 */
	public int getSoundOffset(int soundId)
	{
		assert (soundId > 0 && soundId <= SoundConfig.SOUND_NUM);

		soundId--;
		int offset = 0;
		for (int i = 0; i < soundId; i++)
		{
			offset += (m_arSoundConfigs[i].soundSize * 1024);
		}
		return offset;
	}
}
