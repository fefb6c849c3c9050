/*
 * Static helpers for a byte protocol and a small binary file format. They read and write
 * little-endian shorts and ints, and GB2312 strings with a one-byte length prefix; their return
 * values feed running checksums. Frame checksums treat byte 0 as the frame length and the last
 * byte as the unsigned sum of the other bytes modulo 256. Other helpers validate and convert
 * dotted IPv4 strings, read the WLAN address, format dates, show toasts and copy an asset to a
 * file. The stream helpers catch and print their own exceptions, so callers see only a default
 * result such as 0 or null.
 */
package Data;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Common
{
	/**
	 * Entry i has only bit 7-i set, so index 0 is the top bit 0x80 and index 7 the lowest bit;
	 * m_bit0 holds the complement of each entry, for clearing that bit with &.
	 */
	public static byte[] m_bit1 = { -128, 64, 32, 16, 8, 4, 2, 1 };
	public static byte[] m_bit0 = { 127, -65, -33, -17, -9, -5, -3, -2 };
	public static byte[] mCodeBit = { -128, 64, 32, 16, 8, 4, 2, 1 };

	/**
	 * Scratch buffer shared by readString calls; readString writes a 0 at index length, so lengths
	 * must stay below 256.
	 */
	public static byte[] mBuffer = new byte[256];// 读取缓冲区
	public static byte[] mByteBuf = new byte[256];

	public static int byte2int(byte byValue)
	{
		// Gives the byte as unsigned 0..255, e.g. -1 becomes 255.
		return byValue & 0xff;
	}

	public static byte synByte(byte hi, byte low)
	{
		// Packs two nibbles, e.g. hi 3 and low 5 give 0x35; a low value above 15 carries into the
		// high nibble.
		return (byte) ((hi << 4) + low);
	}

	public static int short2int(short value)
	{
		return value & 0xffff;
	}

	public static short readShort(DataInputStream dis)
	{
		short value0;
		short value1;
		short valueShort = 0;
		try
		{
			value0 = (short) byte2int(dis.readByte());
			value1 = (short) byte2int(dis.readByte());
			// Little-endian: the first byte read is the low byte, so 0x34 then 0x12 give 0x1234;
			// if either read fails the result stays 0.
			valueShort = (short) ((value1 << 8) | value0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return valueShort;
	}

	public static void writeShort(DataOutputStream dos, short wValue)
	{
		// The low byte goes out first, matching readShort.
		byte value0 = (byte) wValue;
		byte value1 = (byte) (wValue >>> 8);
		try
		{
			dos.writeByte(value0);
			dos.writeByte(value1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public static short synShort(byte data0, byte data1)
	{
		short value0 = (short) byte2int(data0);
		short value1 = (short) byte2int(data1);
		// Big-endian, unlike readShort: data0 is the high byte, so 0x12 and 0x34 give 0x1234.
		short valueShort = (short) ((value0 << 8) | value1);
		return valueShort;
	}

	public static int readInt(DataInputStream dis)
	{
		int value = 0;
		int value0;
		int value1;
		int value2;
		int value3;
		try
		{
			value0 = byte2int(dis.readByte());
			value1 = byte2int(dis.readByte());
			value2 = byte2int(dis.readByte());
			value3 = byte2int(dis.readByte());
			// Little-endian like readShort; value is assigned only after all four reads, so a
			// stream that ends early yields 0.
			value = (value3 << 24) | (value2 << 16) | (value1 << 8) | value0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public static void writeInt(DataOutputStream dos, int value)
	{
		int value0 = value;
		// writeByte keeps only the low 8 bits of each shifted value, so the bytes go out lowest
		// first, matching readInt.
		int value1 = value >> 8;
		int value2 = value >> 16;
		int value3 = value >> 24;
		try
		{
			dos.writeByte(value0);
			dos.writeByte(value1);
			dos.writeByte(value2);
			dos.writeByte(value3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** 从dis中按指定长度读取GB2312编码的字符串 */
	public static String readString(DataInputStream dis, int length)
	{
		String value = null;
		try
		{
			dis.read(mBuffer, 0, length);
			// This write throws for a length of 256 or more, and a negative length also fails;
			// both are caught and the method returns null.
			mBuffer[length] = 0;
			value = new String(mBuffer, 0, length, "GB2312");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public static int writeString(DataOutputStream dos, String name)
	{
		assert (dos != null && name != null);
		int checkCount = 0;
		try
		{
			byte[] data = name.getBytes("GB2312");
			// Only the low 8 bits of the encoded length are stored as the prefix, so a string
			// reads back correctly only up to 255 GB2312 bytes.
			dos.writeByte(data.length);
			checkCount = data.length;
			dos.write(data);
			// The result is the length plus the unsigned byte sum, the same amount the loaders add
			// after reading a string; e.g. "AB" writes 2, 0x41, 0x42 and returns 2 + 65 + 66 =
			// 133.
			checkCount += Common.calculateCheckSum(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return checkCount;
	}

	/**
	 * Treats byte 0 as the frame length including the trailing checksum byte. Bytes 0..length-2
	 * are summed unsigned modulo 256 and compared with the last byte, e.g. {4, 1, 2, 7} passes
	 * because 4 + 1 + 2 = 7. The assert expects 0x4C in byte 0.
	 */
	public static boolean checkSum(byte[] rcvBuf)
	{
		boolean result = false;
		assert (rcvBuf != null && 0x4C == rcvBuf[0]);
		// 校验和检查
		int iSum = 0;
		int iTemp;
		int length = rcvBuf[0];
		for (int i = 0; i < length - 1; i++)
		{
			if (rcvBuf[i] >= 0)
			{
				iSum += rcvBuf[i];
			}
			else
			{
				iTemp = rcvBuf[i] & 0xff;
				iSum += iTemp;
			}
		}
		iSum %= 256;
		iTemp = Common.byte2int(rcvBuf[length - 1]);

		if (iSum == iTemp)
		{
			result = true;
		}
		return result;
	}

	public static int calculateCheckSum(byte[] arValue)
	{
		int iCheckSumCount = 0;
		// The sum is not reduced; callers take it modulo 256 themselves.
		for (int i = 0; i < arValue.length; i++)
		{
			iCheckSumCount += Common.byte2int(arValue[i]);
		}
		return iCheckSumCount;
	}

	/**
	 * The same sum accumulates in a byte, so it wraps modulo 256 as it goes; iLength is clamped to
	 * the array size.
	 */
	public static byte calculateCheckSum(byte[] arValue, int iLength)
	{
		if (iLength > arValue.length)
		{
			iLength = arValue.length;
		}
		byte byCheckSumCount = 0;
		for (int i = 0; i < iLength; i++)
		{
			byCheckSumCount += Common.byte2int(arValue[i]);
		}
		return byCheckSumCount;
	}

	public static int calculateCheckSum(String value)
	{
		assert (value != null);
		int checkCount = 0;
		try
		{
			// Returns 0 if the encoding fails.
			byte[] data = value.getBytes("GB2312");
			checkCount += Common.calculateCheckSum(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return checkCount;
	}

	/**
	 * Stores in the last byte of the frame the checksum that checkSum verifies, with byte 0 as the
	 * frame length; an index error is caught before anything is written, leaving the buffer
	 * unchanged.
	 */
	public static void caculateChecksum(byte[] buffer)
	{
		assert (buffer != null);
		try
		{
			int iSum = 0;
			int iTemp;
			int length = buffer[0];
			for (int i = 0; i < length - 1; i++)
			{
				if (buffer[i] >= 0)
				{
					iSum += buffer[i];
				}
				else
				{
					iTemp = buffer[i] & 0xff;
					iSum += iTemp;
				}
			}
			iSum %= 256;
			buffer[length - 1] = (byte) iSum;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 获取SD卡安装路径
	public static String getSDPath()
	{
		String sdPath;
		// 判断SDCard是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Gives null when external storage is not mounted.
		if (!sdCardExist)
		{
			sdPath = null;
		}
		else
		{
			// 获取根目录
			File sdDir = Environment.getExternalStorageDirectory();
			sdPath = sdDir.toString();
		}
		return sdPath;
	}

	public static void Notify(Context context, String string)
	{
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * 检查IP地址是否合理 正确的IP应该为：X.X.X.X的 格式，X应该在0-255之间
	 */
	public static boolean checkIpaddress(Context context, String strIp)
	{
		boolean result = false;
		if (!strIp.isEmpty())
		{
			int iLength = strIp.length();
			// First pass: only digits and dots may appear.
			for (int i = 0; i < iLength; i++)
			{
				char ch = strIp.charAt(i);
				if (ch >= '0' && ch <= '9')
				{

				}
				else
				{
					if ('.' == ch)
					{

					}
					else
					{
						Common.Notify(context, "IP 地址不合理！");
						return result;
					}
				}
			}
			// Leading or trailing dots are rejected before segments are parsed.
			if ('.' == strIp.charAt(0) || '.' == strIp.charAt(iLength - 1))
			{
				Common.Notify(context, "IP 地址不合理！");
				return result;
			}
			int iCount = 0;
			// 检查点数量
			int iPos = strIp.indexOf('.');
			while (-1 != iPos)
			{
				iCount++;
				iPos = strIp.indexOf('.', iPos + 1);
			}
			// Exactly three dots are required, giving four segments.
			if (3 != iCount)
			{
				Common.Notify(context, "IP 地址不合理！");
				return result;
			}

			// 检查分段数值
			int iLastPos = 0;
			iPos = strIp.indexOf('.');
			while (-1 != iPos)
			{
				String strT = strIp.substring(iLastPos, iPos);
				int iValue;
				try
				{
					// An empty segment, as in "1..2.3", or a digit run too long for int makes
					// parseInt throw.
					iValue = Integer.parseInt(strT);
				}
				catch (NumberFormatException e)
				{
					// 空段或数值过大
					Common.Notify(context, "IP 地址不合理！");
					return result;
				}
				if (iValue >= 0 && iValue <= 255)
				{

				}
				else
				{
					Common.Notify(context, "点分十进制中的数值范围为：0-255");
					return result;
				}
				iLastPos = iPos + 1;
				iPos = strIp.indexOf('.', iLastPos);
			}

			String strT = strIp.substring(iLastPos, strIp.length());
			int iValue;
			try
			{
				iValue = Integer.parseInt(strT);
			}
			catch (NumberFormatException e)
			{
				Common.Notify(context, "IP 地址不合理！");
				return result;
			}
			if (iValue >= 0 && iValue <= 255)
			{
				result = true;
			}
			else
			{
				Common.Notify(context, "点分十进制中的数值范围为：0-255");
				return result;
			}

		}
		return result;
	}

	public static boolean isEsCommand(byte[] msg)
	{
		boolean result = true;
		// Byte 1 must be a command id from 0 to 2; the byte 2 test always holds, since byte2int
		// returns 0..255.
		int commId = Common.byte2int(msg[1]);
		int terId = Common.byte2int(msg[2]);

		if (commId >= 0 && commId <= 0x2 && terId >= 0 && terId <= 0xFF)
		{
			int iSum = 0;
			int iTemp;
			// Unlike checkSum, this reads the length byte unsigned; the checksum rule is otherwise
			// the same.
			int length = Common.byte2int(msg[0]);
			for (int i = 0; i < length - 1; i++)
			{
				if (msg[i] >= 0)
				{
					iSum += msg[i];
				}
				else
				{
					iTemp = msg[i] & 0xff;
					iSum += iTemp;
				}
			}
			iSum %= 256;
			iTemp = Common.byte2int(msg[length - 1]);

			if (iSum != iTemp)
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	public static boolean isNumberString(String sValue)
	{
		// null gives false, but an empty string gives true because the loop never runs.
		boolean result = false;
		if (null != sValue)
		{
			for (int i = 0; i < sValue.length(); i++)
			{
				char ch = sValue.charAt(i);
				if (ch < '0' || ch > '9')
				{
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	public static String getWifiAddress(Activity activity)
	{
		// s stays null for a null activity or if any step throws.
		String s = null;
		if (null != activity)
		{
			try
			{
				WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				// 打开Wifi
				if (!wm.isWifiEnabled())
				{
					// WiFi is switched on if it is off before the address is read.
					wm.setWifiEnabled(true);
				}
				WifiInfo wi = wm.getConnectionInfo();

				// 获取32位整型IP地址
				int ipAdd = wi.getIpAddress();

				// 把整型地址转换成“*.*.*.*”地址
				s = intToIpAddress(ipAdd);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return s;
	}

	private static String intToIpAddress(int ip)
	{
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * Scratch state reused by iplongToStr and ipStrToLong on every call.
	 */
	private static StringBuffer m_sb = new StringBuffer(16);
	private static long[] m_ip = new long[4];

	public static String iplongToStr(long ipaddress)
	{
		m_sb.setLength(0);
		m_sb.append(String.valueOf((ipaddress >>> 24)));
		m_sb.append(".");
		m_sb.append(String.valueOf((ipaddress & 0x00FFFFFF) >>> 16));
		m_sb.append(".");
		m_sb.append(String.valueOf((ipaddress & 0x0000FFFF) >>> 8));
		m_sb.append(".");
		m_sb.append(String.valueOf(ipaddress & 0x000000FF));
		return m_sb.toString();
	}

	/** 输入一个IP的字符串形式，如“196.168.0.241”，返回其对应的32位 */
	public static long ipStrToLong(String ipaddress)
	{

		// Expects three dots; with fewer, substring or parseLong throws to the caller.
		int position1 = ipaddress.indexOf(".");

		int position2 = ipaddress.indexOf(".", position1 + 1);

		int position3 = ipaddress.indexOf(".", position2 + 1);

		m_ip[0] = Long.parseLong(ipaddress.substring(0, position1));

		m_ip[1] = Long.parseLong(ipaddress.substring(position1 + 1, position2));

		m_ip[2] = Long.parseLong(ipaddress.substring(position2 + 1, position3));

		m_ip[3] = Long.parseLong(ipaddress.substring(position3 + 1));

		return (m_ip[0] << 24) + (m_ip[1] << 16) + (m_ip[2] << 8) + m_ip[3];

	}

	/** 取当前系统日期 */
	public static String getCurrentDate()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		// java.sql.Date extends java.util.Date, so the formatter accepts it; only the date part is
		// printed.
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		return str;
	}

	/** 取当前系统时间 */
	public static String getCurDatetime()
	{
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sDateFormat.format(new java.util.Date());
	}

	public static String getLocalAddress()
	{
		String networkIp = "";

		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface iface : interfaces)
			{
				// The interface is matched by the display name "wlan0", and the last IPv4 address
				// found on it is kept; the result is "" when there is none or when listing throws
				// SocketException.
				if (iface.getDisplayName().equals("wlan0"))
				{
					List<InetAddress> addresses = Collections.list(iface.getInetAddresses());

					for (InetAddress address : addresses)
					{
						if (address instanceof Inet4Address)
						{
							networkIp = address.getHostAddress();
						}
					}
				}
			}
			return networkIp;
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		return networkIp;
	}

	public static void copyBigDataToSD(Context context, String strOutFileName, String strInFileName) throws IOException
	{
		OutputStream myOutput = new FileOutputStream(strOutFileName);
		InputStream myInput = context.getAssets().open(strInFileName);
		byte[] buffer = new byte[1024];
		// Copies in 1 KB chunks until read returns -1; the output file is created or truncated at
		// strOutFileName.
		int length = myInput.read(buffer);
		while (length > 0)
		{
			myOutput.write(buffer, 0, length);
			length = myInput.read(buffer);
		}

		myOutput.flush();
		myInput.close();
		myOutput.close();

	}
}
