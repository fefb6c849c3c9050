/*
 * Remembers the last frame received so that checkRepeat can spot a repeated frame from the same
 * port. When a frame does not match, it replaces the stored one.
 */
package com.example.estoolss;

import Data.Common;

class LastRecv
{
	static final int REPEAT_RECV_CHECK_TIMES		= 12;			//收到相同数据的隔离时间

	boolean isValid						= false;					//有效标志
	int timerCount							= 0;
	int remotePort								= 0;				//接收到的对方的端口号
	byte[] rspBuffer							= new byte[DstPacket.BUFFER_SIZE];	//已发送的响应数据
	byte[] rcvBuffer							= new byte[DstPacket.BUFFER_SIZE];	//刚收到的数据

	public LastRecv()
	{
	}

	//检测是否是前面收过的数据
	boolean checkRepeat(int port, byte[] buffer)
	{
		boolean ret = true;
		// Byte 0 holds the frame length, read as unsigned. A length of 0, or one longer than
		// either buffer, counts as not a repeat and is not stored.
		int len = Common.byte2int(buffer[0]);

		if(len < 1 || len > buffer.length || len > rcvBuffer.length)
			return false;

		// Only the length, byte 6, the port and the last byte are compared. For a length of 20,
		// that last check is index 19.
		if(!isValid)
			ret = false;
		else if(len != Common.byte2int(rcvBuffer[0]))
			ret = false;
		else if(rcvBuffer[6] != buffer[6])
			ret = false;
		else if(remotePort != port)
			ret = false;
		else if(rcvBuffer[len - 1] != buffer[len - 1])
			ret = false;

		if(!ret)
		{
			isValid = true;
			timerCount = 0;
			remotePort = port;
			System.arraycopy(buffer, 0, rcvBuffer, 0, len);
		}

		return ret;
	}
}
