package com.example.estoolss;

/**
 * One outgoing packet: where it goes, what kind it is and a fixed BUFFER_SIZE payload.
 */
class DstPacket
{
	static final int BUFFER_SIZE			= 128;			//数据缓冲区大小
	static final byte IDLE_PACKET			= 0;			//无效包类型

	byte waitRsp							= 0;			//发送数据的请求类型
	int dstPort								= 0;			//目的地端口
	byte type								= 0;			//发送的数据类型
	short id								= 0;			//发送的终端对象
	byte[] buffer							= new byte[BUFFER_SIZE];	//发送数据的请求值
	
	public DstPacket()
	{		
	}
}
