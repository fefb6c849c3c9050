/*
 * Drives the exchange with a terminal through the shared SendModule. It builds byte frames
 * (length, comm and terminal ids, control code, password, checksum), connects with a password the
 * user types, and pushes either single sub-values or byte ranges read from a data file. The
 * preparation methods getSendInfo, getSoundInfo and getSubSendData fill the static counters
 * m_waitSendBytes, m_alreadySendBytes and m_startWriteAddress. The send methods then use those
 * counters up chunk by chunk. Incoming requests are acknowledged first, then shown as dialogs or
 * written back into MainActivity.m_Device. All state is static and shared by every caller.
 */
package com.example.estoolss;

import Data.Common;
import Data.Device;
import Data.Function;
import Data.Master;
import Data.MasterBit;
import Data.MasterLink;
import Data.MasterNum1;
import Data.MasterNum2;
import Data.MasterNum3;
import Data.MasterNumString;
import Data.MasterString;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class Command 
{
	//发送命令类
	static final int SINGLE_BYTES_NUM = 48;
	
	/**
	 * Single-frame types, carried in byte 14 of a frame and in the type of each sent packet.
	 */
	static final byte e_single_connect_req = 0;
	static final byte e_single_read_program = 1;
	static final byte e_single_recv_program = 2;
	static final byte e_single_send_program = 3;
	static final byte e_single_start_program = 4;
	static final byte e_single_program_wait = 5;
	static final byte e_single_program_over = 6;
	static final byte e_single_quit_program = 7;
	static final byte e_single_psw_error = 8;
	static final byte e_single_inquery_req = 9;
	static final byte e_single_inquery_result = 10;
	/**
	 * Type recorded on packets that carry bulk data from the open file.
	 */
	static final byte e_program_data = 30;
	
	static int m_terminalPort = 4035;
	static long m_terminalIp = 0;
	static long m_localIp = 0;
	/**
	 * Ids sent in bytes 1 and 2 of every frame; they stay at -14 until doConnectRsp copies the ids
	 * from the terminal's reply.
	 */
	static byte m_commId = -14;
	static byte m_terId = -14;
	/**
	 * Three bytes packed from the password digits, two digits per byte; doConnect overwrites it
	 * and init leaves it alone.
	 */
	static byte []m_terPsw = {0x12,0x34,0x56};
	static boolean m_connectOk = false;
	static boolean m_connecting = false;
	static boolean m_broadcast = false;
	static int m_connectCount = 0;
	static byte m_codeId = 0;
	static short m_masterId = 0;
	static byte m_subId = 0;
	static boolean m_dataSending = false;
	static boolean m_soundSending = false;
	/**
	 * Encoded value of one sub-item, filled by getSubSendData and sent 32 bytes at a time by
	 * sendSingleReq.
	 */
	static byte []m_waitSendBuffer;
	/**
	 * Transfer counters: m_waitSendBytes is the total to send, m_alreadySendBytes how much has
	 * gone, and m_startWriteAddress the device address of the first byte.
	 */
	static int m_waitSendBytes;
	static int m_alreadySendBytes;
	static int m_startWriteAddress;
	static SendModule m_sendModule;
	static Handler m_connHandler;
	static Runnable m_connRunnable;
	static AlertDialog m_notifyDialog;
	/**
	 * Open data or sound file; sendProgramData reads from m_dis, which wraps this stream.
	 */
	static FileInputStream m_fileInputStream;
	static DataInputStream m_dis;
	
	/**
	 * Clears the connection flags and ids and recomputes the terminal address; m_terPsw and the
	 * transfer counters are not touched.
	 */
	static void init()
	{
		m_connectOk = false;
		m_connecting = false;
		m_broadcast = false;
		m_dataSending = false;
		m_connectCount = 0;
		m_commId = -14;
		m_terId = -14;
		m_terminalPort = 4035;
		
		String sLocal = Common.getLocalAddress();
		// If no local address is found, the previous m_localIp and m_terminalIp are kept.
		if(!sLocal.isEmpty())
		{
			m_localIp = Common.ipStrToLong(sLocal);
			//终端地址 = 本机网段 + 0xe1
			m_terminalIp = m_localIp & ~0xffL | 0xe1L;
		}
	}
	
	static byte getSendType(Master master)
	{
		// Wireless or required masters are sent with a start request; all others are sent with the
		// value-sending request.
		if(master.IsWirelessOrRequire())
		{
			return e_single_start_program;
		}
		else
		{
			return e_single_send_program;
		}
	}
	
	/**
	 * Builds a 48-byte single request of the given type from the current ids, password and
	 * code/master/sub ids, and sends it to m_terminalIp. It expects a reply with code 0xb7, which
	 * is 0x37 with bit 0x80 set, as sendCommonRsp does.
	 */
	static void sendSingleReq(byte type)
	{
		try
		{
			DstPacket packet = m_sendModule.getIdleReqPacket();
		
			byte []send = packet.buffer;
			//要清零，不然后面的都是乱码
			Arrays.fill(send, (byte)0);
			// The sequence number is always sent as zero.
			byte []Index = {0,0};
			//从开始“序号”到结束“消息体结束符”，共SINGLE_BYTES_NUM字节
			send[0] = SINGLE_BYTES_NUM;
			send[1] = m_commId;
			send[2] = m_terId;
			send[3] = Index[0];
			send[4] = Index[1];
			send[5] = 0x00;
			send[6] = 0x37;
			send[7] = m_terPsw[0];
			send[8] = m_terPsw[1];
			send[9] = m_terPsw[2];
			send[10] = m_codeId;//功能码编号
			// The master id goes out big-endian: 0x0102 becomes bytes 0x01, 0x02.
			send[11] = (byte)(m_masterId>>8);
			send[12] = (byte)m_masterId;
			send[13] = m_subId;
			send[14] = type;
			
			// Only value-sending frames carry payload, at most 32 bytes from the current position.
			// A 40-byte value goes out as 32 bytes, then 8 bytes after the first response.
			if(e_single_send_program == type)
			{
				int bytes = m_waitSendBytes - m_alreadySendBytes;
				if(bytes>32)
				{
					bytes = 32;
				}
				System.arraycopy(m_waitSendBuffer, m_alreadySendBytes, send, 15, bytes);
				m_alreadySendBytes += bytes;
			}
			// The checksum is calculated only after every field is written, so it covers the final
			// frame.
			Common.caculateChecksum(send);
			
			packet.dstPort = m_terminalPort;
			packet.waitRsp = (byte)0xb7;
			packet.type = type;
			packet.id = 0;
			m_sendModule.send(m_terminalIp, packet);
		}
		catch (Exception e) 
		{
			RecordLog.printExceptionStack(e);
		}
	}
	
	/**
	 * Acknowledges a request from the terminal with an 8-byte frame, control code 0xb7, and no
	 * reply expected.
	 */
	static void sendSingleRsp()
	{
		try
		{
			DstPacket packet = m_sendModule.getIdleReqPacket();
		
			byte []send = packet.buffer;
			//要清零，不然后面的都是乱码
			Arrays.fill(send, (byte)0);
			byte []Index = {0,0};
			send[0] = 8;		//应答帧共8字节
			send[1] = m_commId;
			send[2] = m_terId;
			send[3] = Index[0];
			send[4] = Index[1];
			send[5] = 0x00;
			send[6] = (byte)0xb7;	
		
			Common.caculateChecksum(send);
			
			packet.dstPort = m_terminalPort;
			packet.waitRsp = DstPacket.IDLE_PACKET;
			packet.type = e_single_connect_req;
			packet.id = 0;
			m_sendModule.send(m_terminalIp, packet);
		}
		catch (Exception e) 
		{
			RecordLog.printExceptionStack(e);
		}
	}
	
	/**
	 * Echoes the first 8 bytes of a received frame back to its sender as an acknowledgement, with
	 * the high bit of the control byte set.
	 */
	static void sendCommonRsp(RecvPacket packet)
	{
		try
		{
			byte []rec = packet.buffer;
			
			int con = Common.byte2int(rec[6]);
			// >= 0x80，已经回了
			if(con<128)
			{
				DstPacket send = m_sendModule.getIdleReqPacket();
			
				byte []sbuffer = send.buffer;
				//拷贝前8个字节
				System.arraycopy(rec, 0, sbuffer, 0, 8);
				sbuffer[0] = 8;
				sbuffer[6] |= 0x80;
			
				Common.caculateChecksum(sbuffer);
			
				send.dstPort = packet.remotePort;
				send.waitRsp = DstPacket.IDLE_PACKET;
				send.type = e_single_connect_req;
				send.id = 0;
				m_sendModule.send(packet.remoteIp, send);
			}
		}
		catch (Exception e) 
		{
			RecordLog.printExceptionStack(e);
		}
	}
	
	
	/**
	 * Sends the next chunk of the open file as a data frame written to m_startWriteAddress +
	 * m_alreadySendBytes. The write address goes in bytes 10–13, high byte first. Example: start
	 * 0x1000 with 220 bytes already sent gives address 0x10DC.
	 */
	public static void sendProgramData(boolean hasSoundData)
	{
		m_soundSending = hasSoundData;
		try
		{
			DstPacket packet = m_sendModule.getIdleReqPacket();
		
			byte []send = packet.buffer;
			//帧长最后设置
			//要清零，不然后面的都是乱码
			Arrays.fill(send, (byte)0);
			byte []Index = {0,0};
			int bytes;
			send[0] = 0;
			send[1] = m_commId;
			send[2] = m_terId;
		
			send[3] = Index[0];
			send[4] = Index[1];
			send[5] = 0;
			send[6] = 0x2a;
			send[7] = m_terPsw[0];
			send[8] = m_terPsw[1];
			send[9] = m_terPsw[2];
			int address = m_startWriteAddress + m_alreadySendBytes;
			send[10] = (byte)(address>>24);
			send[11] = (byte)(address>>16);
			send[12] = (byte)(address>>8);
			send[13] = (byte)address;
			if(!hasSoundData)
			{
				// Plain data takes up to 110 bytes per frame, starting at offset 14.
				bytes = m_waitSendBytes - m_alreadySendBytes;
				if(bytes>110)
				{
					bytes = 110;
				}
			
				m_dis.read(send, 14, bytes);
				m_alreadySendBytes += bytes;
			}
			else
			{
				// In sound frames, bytes 14–17 carry the remaining sound length, low byte first.
				// The payload starts at 18 and is capped at 106 bytes.
				int nSound = m_waitSendBytes - m_alreadySendBytes;
				bytes = nSound;
				//前4个字节放声音总长度，可发的数据少4个字节
				if(bytes>106)
				{
					bytes = 106;
				}
			
				//LSB
				send[14] = (byte)nSound;
				send[15] = (byte)(nSound>>8);
				send[16] = (byte)(nSound>>16);
				send[17] = (byte)(nSound>>24);
			
				m_dis.read(send, 18, bytes);
				m_alreadySendBytes += bytes;
			}
			//总的发送字节数：声音帧多4个字节的长度头
			send[0] = (byte)(hasSoundData ? bytes+19 : bytes+15);
			Common.caculateChecksum(send);
			
			packet.dstPort = m_terminalPort;
			packet.waitRsp = (byte)0xaa;
			packet.type = e_program_data;
			packet.id = 0;
			m_sendModule.send(m_terminalIp, packet);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Opens EsToolInfo/<name> on the external storage path into m_fileInputStream and m_dis.
	 * Returns false if there is no storage path, the file is missing, or opening throws.
	 */
	private static boolean openDataFile(String name)
	{
		try {
			String sSDPath = Common.getSDPath();
			if(null==sSDPath)
			{
				return false;
			}
			String localPath = sSDPath +"/EsToolInfo/"+name;
			
			File file = new File(localPath);
			if(!file.exists())
			{
				return false;
			}
			
			m_fileInputStream = new FileInputStream(new File(localPath));
			m_dis = new DataInputStream(m_fileInputStream);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	static boolean openRemoteDataFile()
	{
		return openDataFile("remote.data");
	}
	
	/**
	 * Only ids 1 to 5 are accepted, mapping to s_file1.wav through s_file5.wav.
	 */
	static boolean openSoundFile(int fileId)
	{
		if(fileId<=0 || fileId>5)
		{
			return false;
		}
		
		String sName = "s_file"+fileId+".wav";
		return openDataFile(sName);
	}
	
	/**
	 * Closes m_dis and then the file stream; any exception is only printed.
	 */
	static void closeDataFile()
	{
		try
		{
			m_dis.close();
			m_fileInputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prepares a sound transfer. The target address lies past the device's program area (start +
	 * last address) plus the general and per-sound offsets. The size is whatever the file stream
	 * reports as available.
	 */
	public static boolean getSoundInfo(Device device, int soundId)
	{
		try
		{
			if(!openSoundFile(soundId))
			{
				return false;
			}
			
			m_startWriteAddress = device.m_startAddress + device.m_lastAddress + device.m_soundOffsetAddress + device.getSoundOffset(soundId);
			m_alreadySendBytes = 0;
			m_waitSendBytes = m_fileInputStream.available();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Prepares sending the whole remote data file: m_lastAddress bytes, written from the device
	 * start address.
	 */
	public static boolean getSendInfo(Device device)
	{
		try
		{
			if(!openRemoteDataFile())
			{
				return false;
			}
			m_startWriteAddress = device.m_startAddress;
			m_alreadySendBytes = 0;
			m_waitSendBytes = device.m_lastAddress;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Prepares sending one function's slice of the data file. The slice runs from the function's
	 * remote address to the next function's address, or to m_lastAddress for the last function.
	 * Example: a function at 0x40 with the next at 0x100 sends 192 bytes, as one 110-byte frame
	 * and then 82.
	 */
	public static boolean getSendInfo(Device device, Function function)
	{
		try
		{
			if(!openRemoteDataFile())
			{
				return false;
			}
			
			int startAddress = function.m_remoteAddress;
			int endAddress;
			// The function id is used directly as its index in m_funcList.
			int funcId = Common.byte2int(function.m_id);
			if(funcId==device.m_funcList.size()-1)
			{
				//最后一个功能码
				endAddress = device.m_lastAddress;
			}
			else
			{
				//下一个功能码地址
				Function nextFunction = device.m_funcList.get(funcId+1);
				endAddress = nextFunction.m_remoteAddress;
			}
			
			// The stream is moved forward to the slice start, so sendProgramData reads from there.
			m_dis.skipBytes(startAddress);
			m_startWriteAddress = device.m_startAddress + startAddress;
			m_alreadySendBytes = 0;
			m_waitSendBytes = endAddress-startAddress;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Same as the function version, narrowed to one master. A master ends where the next master
	 * starts; the last master of a function ends where the next function starts, or at
	 * m_lastAddress.
	 */
	public static boolean getSendInfo(Device device, Function function, Master master)
	{
		try
		{
			if(!openRemoteDataFile())
			{
				return false;
			}
			
			int startAddress = master.m_remoteAddress;
			int endAddress;
			int masterid = master.m_id;
			if(masterid==function.m_masterList.size()-1)
			{
				//该功能码的最后一个主功能
				int funcId = Common.byte2int(function.m_id);
				if(funcId==device.m_funcList.size()-1)
				{
					//最后一个功能码
					endAddress = device.m_lastAddress;
				}
				else
				{
					//下一个功能码地址
					Function nextFunction = device.m_funcList.get(funcId+1);
					endAddress = nextFunction.m_remoteAddress;
				}
			}
			else
			{
				//下一个主功能地址
				Master nextMaster = function.m_masterList.get(masterid+1);
				endAddress = nextMaster.m_remoteAddress;
			}
			
			m_dis.skipBytes(startAddress);
			m_startWriteAddress = device.m_startAddress + startAddress;
			m_alreadySendBytes = 0;
			m_waitSendBytes = endAddress-startAddress;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * Encodes one sub-value of a master into m_waitSendBuffer and resets the counters for
	 * sendSingleReq. It returns false if subId is out of range or encoding throws. A master type
	 * not listed here keeps the previous buffer.
	 */
	public static boolean getSubSendData(Master master,int subId)
	{
		if(subId>=master.getSubNumber())
		{
			return false;
		}
		try
		{
			switch(master.m_type)
			{
			case Master.e_type_bit:
				{
					MasterBit masterBit = (MasterBit)master;
					m_waitSendBuffer = new byte[1];
					m_waitSendBuffer[0] = masterBit.m_valueList.get(subId);
				}
				break;
			case Master.e_type_num1:
				{
					MasterNum1 masterNum1 = (MasterNum1)master;
					m_waitSendBuffer = new byte[1];
					m_waitSendBuffer[0] = masterNum1.m_valueList.get(subId);
				}
				break;
			case Master.e_type_num2:
				{
					MasterNum2 masterNum2 = (MasterNum2)master;
					m_waitSendBuffer = new byte[1];
					m_waitSendBuffer[0] = masterNum2.m_valueList.get(subId);
				}
				break;
			// Num3 to num5 values are shorts, sent low byte first: 300 becomes 0x2C, 0x01.
			case Master.e_type_num3:
			case Master.e_type_num4:
			case Master.e_type_num5:
				{
					MasterNum3 masterNum3 = (MasterNum3)master;
					short value = masterNum3.m_valueList.get(subId);
					m_waitSendBuffer = new byte[2];
					//LSB
					m_waitSendBuffer[0] = (byte)value;
					m_waitSendBuffer[1] = (byte)(value>>8);
				}
				break;
			case Master.e_type_psw:
			case Master.e_type_numstring:
				{
					MasterNumString masterNumString = (MasterNumString)master;
					String sValue = masterNumString.m_valueList.get(subId);
					m_waitSendBuffer = MasterNumString.decodeSubValue(sValue);
				}
				break;
			case Master.e_type_string:
			case Master.e_type_ip:
				{
					MasterString masterString = (MasterString)master;
					// Text values are encoded as GB2312, and the byte count follows the encoded
					// length.
					m_waitSendBuffer = masterString.m_valueList.get(subId).getBytes("GB2312");
				}
				break;
			case Master.e_type_link:
				{
					short leftValue,rightValue;
					MasterLink masterLink = (MasterLink)master;
					String sValue = masterLink.m_valueList.get(subId);
					
					// The search starts at index 1, so a leading minus sign on the left value is
					// not taken as the separator: "-5-10" gives left -5 and right 10.
					int iPos = sValue.indexOf('-', 1);
					String sLeft = sValue.substring(0, iPos);
					String sRight = sValue.substring(iPos+1,sValue.length());
					leftValue = (short)Integer.parseInt(sLeft);
					rightValue = (short)Integer.parseInt(sRight);
					// Both link values are sent as 2-byte little-endian shorts, 4 bytes in all.
					m_waitSendBuffer = new byte[4];
					//LSB
					m_waitSendBuffer[0] = (byte)leftValue;
					m_waitSendBuffer[1] = (byte)(leftValue>>8);
					m_waitSendBuffer[2] = (byte)rightValue;
					m_waitSendBuffer[3] = (byte)(rightValue>>8);
				}
				break;
			}
			
			m_alreadySendBytes = 0;
			m_waitSendBytes = m_waitSendBuffer.length;
			Device device = MainActivity.m_Device;
			m_startWriteAddress = device.m_startAddress;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	//尚未连接，提示是否连接
	public static void handleConnect(final Context context)
	{
		// While a connect request is still pending, no new prompt is shown.
		if(m_connecting)
			return ;
		
		final Context finalContext = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppTheme));
		builder.setTitle("未连接设备，请先连接再发送");
		builder.setMessage("是否要连接设备");
		
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() 
	     {
	         public void onClick(DialogInterface dialog, int whichButton) 
	         {
	        	 doConnect(finalContext);
	         }
	     });
		
		 builder.setNegativeButton("否", null);
	     builder.create();
	     builder.show();
	}
	
	//弹出连接对话框，输入密码
	private static void doConnect(final Context context)
	{
		if(m_connecting)
			return ;
		final Context finalContext = context;
		//连接
				AlertDialog.Builder builderSub = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppTheme));
				final LayoutInflater inflaterSub = LayoutInflater.from(context);
				
				//通过LayoutInflater来加载一个xml的布局文件作为一个View对象
				final View connView = inflaterSub.inflate(R.layout.connect_layout, null);
				builderSub.setView(connView);
				builderSub.setTitle("连接设备");
				 
				builderSub.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				 { 
				     @Override 
				     public void onClick(DialogInterface dialog, int which) { 
	
				    	 //获取EditText对象里的内容
				    	 EditText etPsw = (EditText)connView.findViewById(R.id.etPassword);
				    	 String sPsw = etPsw.getText().toString();
				    	 // Each digit pair fills one byte as two nibbles: "123456" gives 0x12 0x34
				    	 // 0x56. With 4 digits, the third byte is 0xff.
				    	 if(6==sPsw.length() || 4==sPsw.length())
				    	 {
				    		 try
				    		 {
				    			 byte nValue1 = (byte)(sPsw.charAt(0)-'0');
				    			 byte nValue2 = (byte)(sPsw.charAt(1)-'0');
				    			 m_terPsw[0] = (byte)((nValue1<<4)|nValue2);
				    			 nValue1 = (byte)(sPsw.charAt(2)-'0');
				    			 nValue2 = (byte)(sPsw.charAt(3)-'0');
				    			 m_terPsw[1] = (byte)((nValue1<<4)|nValue2);
				    			 if(6==sPsw.length())
				    			 {
				    				 nValue1 = (byte)(sPsw.charAt(4)-'0');
				    				 nValue2 = (byte)(sPsw.charAt(5)-'0');
				    				 m_terPsw[2] = (byte)((nValue1<<4)|nValue2);
				    			 }
				    			 else
				    			 {
				    				 m_terPsw[2] = (byte) 0xff;
				    			 }
				    		 }
				    		 catch(Exception e)
				    		 {
				    			 e.printStackTrace();
				    		 }
				    		 	// init() runs after the password is packed because it leaves
				    		 	// m_terPsw alone. m_connecting is set after init() because init
				    		 	// clears it.
				    		 	init();
				    		 	m_connecting = true;
								sendSingleReq(e_single_connect_req);
								ProgressControl.showConnecting(finalContext);
				    	 }
				    	 else
				    	 {
				    		 Common.Notify(finalContext, "密码要为4位或6位数字串");
				    	 }
				     } 
				 }); 
				 builderSub.setNegativeButton("取消", null); 
				 builderSub.create( ); 
				 builderSub.show();
	}
	
	
	/**
	 * Handles a request frame from the terminal. The request type is read from byte 14.
	 */
	public static void handleSingleReq(Context context, byte buffer[])
	{
		//先回应答包，再处理请求
		sendSingleRsp();
		
		byte singleType = buffer[14];
		String showString = null;
		switch(singleType)
		{
			// When the terminal waits in programming, a cancellable dialog appears; confirming it
			// sends e_single_program_over back.
			case e_single_program_wait:
				showString = getStringFromSingleReq(buffer);
				startNotify(context,"要退出编程吗？",showString, true,true);
			break;
			case e_single_program_over:
				Common.Notify(context,"当前编程结束");
				showString = getStringFromSingleReq(buffer);
				startNotify(context,"当前编程结束",showString, false,false);
			break;
			case e_single_psw_error:
				// Cancels the delayed connect-ok callback, so a password error is not followed by
				// a connected state.
				if(null!=m_connHandler)
				{
					m_connHandler.removeCallbacks(m_connRunnable);
				}
				if(ProgressControl.isShow())
				{
					ProgressControl.showPswError();
				}
				else
				{
					ProgressControl.showPswErrorEx(context);
				}
				
				init();
			break;
			case e_single_inquery_result:
			{
				showString = getStringFromSingleReq(buffer);
				startNotify(context,"查询结果",showString, false,false);
			}
			break;
			case e_single_recv_program:
			{
				boolean bChanged = doRecvProgram(context, buffer);
				// The sub screen is refreshed only if a value actually changed and that screen
				// exists.
				if(bChanged && null!=SubActivity.m_subActivity)
				{
					//刷新数据
					SubActivity.m_subActivity.updateForChanged();
				}
			}
			break;
		}
	}
	
	/**
	 * Handles the terminal's reply to one of our requests, keyed by the type stored on the sent
	 * packet.
	 */
	public static void handleSingleRsp(Context context, RecvPacket packet, byte singleType)
	{
		switch(singleType)
		{
			case e_single_connect_req:
				doConnectRsp(packet);
			break;
			case e_single_send_program:
				// Each reply to a value frame triggers the next 32-byte chunk until all bytes are
				// sent. m_alreadySendBytes < m_waitSendBytes implies m_waitSendBytes > 0, so the
				// division is safe. Example: 32 of 40 bytes gives 80%.
				if(m_alreadySendBytes < m_waitSendBytes)
				{
					int percent = m_alreadySendBytes*100/m_waitSendBytes;
					ProgressControl.setProgress(percent);
					//继续发送
					sendSingleReq(e_single_send_program);	
				}
				else
				{
					//发送完成
					m_dataSending = false;
					ProgressControl.showSendComplete();
				}
			break;
			case e_single_start_program:
				ProgressControl.quitProgress();
			break;
			case e_single_quit_program:
				Common.Notify(context, "退出成功");
			default:break;
		}
	}
	
	/**
	 * Adopts the comm id, terminal id and IP from the reply. It reports the connection as ok only
	 * after a 2-second delay, which a password error can cancel.
	 */
	private static void doConnectRsp(RecvPacket packet)
	{
		byte []buffer = packet.buffer;
		m_commId = buffer[1];
		m_terId = buffer[2];
		m_connecting = false;
		m_terminalIp = packet.remoteIp;
		
		m_connHandler = new Handler();
		m_connRunnable = new Runnable() 
		{
            public void run() 
            {
            	m_connectOk = true;
            	m_connHandler.removeCallbacks(m_connRunnable);
            	ProgressControl.showConnectOk();
            }
        };
        m_connHandler.postDelayed(m_connRunnable, 2000);//延时2s执行
	}
	
	/**
	 * Writes a value received from the terminal into the matching master of MainActivity.m_Device.
	 * Byte 10 holds the function id, bytes 11–12 the master id, and byte 13 the sub id. The value
	 * starts at byte 15. It returns true only when the stored value differed.
	 */
	private static boolean doRecvProgram(Context context, byte []buffer)
	{
		String str;
		boolean changed = false;
		int functionId = Common.byte2int(buffer[10]);
		int masterId = Common.synShort(buffer[11], buffer[12]);
		int subId = Common.byte2int(buffer[13]);
		Common.Notify(context, "收到编程值");
		Device device = MainActivity.m_Device;
		assert(device!=null);
		// A frame whose ids fall outside the device's lists is ignored and returns false.
		if(functionId>=0 && functionId<device.m_funcList.size())
		{
			Function function = device.m_funcList.get(functionId);
			if(masterId>=0 && masterId<function.m_masterList.size())
			{
				//说明收到主功能编程编辑框的值
				Master master = function.m_masterList.get(masterId);
				if(subId>=0 && subId<master.getSubNumber())
				{
					switch(master.m_type)
					{
						case Master.e_type_bit:
							{
								MasterBit masterBit = (MasterBit)master;
								if(masterBit.m_valueList.get(subId).byteValue()!=buffer[15])
								{
									masterBit.m_valueList.set(subId, buffer[15]);
									changed = true;
								}
							}
							break;
						case Master.e_type_num1:
							{
								MasterNum1 masterNum1 = (MasterNum1)master;
								if(masterNum1.m_valueList.get(subId).byteValue()!=buffer[15])
								{
									masterNum1.m_valueList.set(subId, buffer[15]);
									changed = true;
								}
							}
							break;
						case Master.e_type_num2:
							{
								MasterNum2 masterNum2 = (MasterNum2)master;
								if(masterNum2.m_valueList.get(subId).byteValue()!=buffer[15])
								{
									masterNum2.m_valueList.set(subId, buffer[15]);
									changed = true;
								}
							}
							break;
						case Master.e_type_num3:
						case Master.e_type_num4:
						case Master.e_type_num5:
							{
								short value = Common.synShort(buffer[15], buffer[16]);
								MasterNum3 masterNum3 = (MasterNum3)master;
								if(masterNum3.m_valueList.get(subId).shortValue()!=value)
								{
									masterNum3.m_valueList.set(subId, value);
									changed = true;
								}
							}
							break;
						case Master.e_type_psw:
						case Master.e_type_numstring:
							try
							{
								MasterNumString masterNumString = (MasterNumString)master;
								// Number-string values have a fixed length, taken from the
								// master's mLength rather than from the frame.
								int masterLength = masterNumString.mLength;
								
								str = new String(buffer,15, masterLength, "GB2312");
								
								if(!masterNumString.m_valueList.get(subId).equals(str))
								{
									masterNumString.m_valueList.set(subId, str);
									changed = true;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case Master.e_type_string:
						case Master.e_type_ip:
							try
							{
								int realLength = 0;
								// A text value ends at the first zero byte or at the frame length
								// in byte 0, whichever comes first.
								int length = Common.byte2int(buffer[0]);
								for(int i=15;i<length;i++)
								{
									if(0==buffer[i])
									{
										break;
									}
									realLength++;
								}
								
								str = new String(buffer,15, realLength, "GB2312");
								
								MasterString masterString = (MasterString)master;
								if(!masterString.m_valueList.get(subId).equals(str))
								{
									masterString.m_valueList.set(subId, str);
									changed = true;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case Master.e_type_link:
							{
								short leftValue,rightValue;
								leftValue = Common.synShort(buffer[15], buffer[16]);
								rightValue = Common.synShort(buffer[17], buffer[18]);
								// A link value is rebuilt as "left-right" so it matches the stored
								// format that getSubSendData parses.
								str = leftValue+"-"+rightValue;
								MasterLink masterLink = (MasterLink)master;
								if(!masterLink.m_valueList.get(subId).equals(str))
								{
									masterLink.m_valueList.set(subId, str);
									changed = true;
								}
							}
							break;
					}
					if(changed)
					{
						MainActivity.m_deviceChanged = changed;
					}
				}
			}
		}
		return changed;
	}
	
	
	/**
	 * Decodes the GB2312 text that starts at byte 15. It stops at a zero byte, the frame length,
	 * or the array end. It returns null if decoding throws.
	 */
	static String getStringFromSingleReq(byte buffer[])
	{
		String showString = null;
		try
		{
			int realLength = 0;
			int length = Common.byte2int(buffer[0]);
			for(int i=15;i<length;i++)
			{
				if(i>=buffer.length || 0==buffer[i])
				{
					break;
				}
				realLength++;
			}
			
			showString = new String(buffer, 15, realLength, "GB2312");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return showString;
	}
	
	
	/**
	 * Shows one notice dialog at a time: any earlier one is dismissed first. Every button clears
	 * m_notifyDialog. When bSendOver is true, confirming also sends e_single_program_over.
	 */
	static void startNotify(final Context context, String titleString, String contentString, boolean bCancelable,final boolean bSendOver)
	{
		if(null!=m_notifyDialog)
		{
			m_notifyDialog.dismiss();
			m_notifyDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppTheme));
		builder.setTitle(titleString);
		builder.setMessage(contentString);
		//不能点别的地方让它消失
		builder.setCancelable(false);
		
		if(bSendOver)
		{
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
			 {
			     public void onClick(DialogInterface dialog, int whichButton) 
			     {
			    	sendSingleReq(e_single_program_over);
			    	m_notifyDialog = null;
			     }
			 }); 
		}
		else
		{
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
			 {
			     public void onClick(DialogInterface dialog, int whichButton) 
			     {
			    	 m_notifyDialog = null;
			     }
			 }); 
		}
		
		if(bCancelable)
		{
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
			 {
			     public void onClick(DialogInterface dialog, int whichButton) 
			     {
			    	 m_notifyDialog = null;
			     }
			 });
		}
         
		builder.create();
		m_notifyDialog =builder.show();
	}
	
	/**
	 * Shows text for a long duration in a toast built from the toast_custom layout.
	 */
	static void Notify(Activity context,String show)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_custom,
		                               (ViewGroup) context.findViewById(R.id.llGroupView));
		TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
		tvTitle.setText("提示");
		TextView tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
		tvMessage.setText(show);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
