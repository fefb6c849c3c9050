/*
 * Keeps the outgoing request queue, resend state and last-request record for one peer address.
 * addPacket queues a request and sends it at once if the queue was empty. checkResend, driven by a
 * periodic tick, resends the head; after MAX_RESEND_TIMES it posts MSG_TIMEOUT_NOTIFY and drops
 * the head through recovePacket, which sends the next one. Incoming answers are matched against
 * the head with isWaitRsp, getReqType and getPacketId, while checkRepeatRecv answers a repeated
 * request from the stored response. Every send resets address, port and data on the DatagramPacket
 * given to init before sendDstPacket copies it.
 */
package com.example.estoolss;

import Data.Common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;

class Remote {
	static final int MAX_REMOTE_PACKET_NUM = 50;
	static final int RESEND_CHECK_TIMES  = 4;
	static final int MAX_RESEND_TIMES = 3;
	static final int FREE_IDLE_TIMES = 500;
	
	static final int MSG_TIMEOUT_NOTIFY = 112;
	
	long remoteIp;
	int resendCount;
	int timerCount;
	int idleCount;
	DatagramSocket m_socket;
	DatagramPacket m_dstPacket;
	LinkedList<DstPacket> m_packetList;
	LastRecv m_lastRecv;
	Handler m_msgHandler;
	
	Remote() {
	}
	
	void init(DatagramSocket socket, DatagramPacket dstPacket, Handler msgHandler, long dstIp) {
		resendCount = 0;
		timerCount = 0;
		idleCount = 0;
		remoteIp = dstIp;
		m_socket = socket;
		m_dstPacket = dstPacket;
		m_msgHandler = msgHandler;
		m_packetList = new LinkedList<DstPacket>();
		m_lastRecv = new LastRecv();
	}
	
	/**
	 * Restarts the resend countdown for the head and sends it, using the length from its first
	 * byte. A head that waits for no answer is dropped right after sending. Since recovePacket
	 * calls back here, a run of such packets goes out in one call.
	 */
	void sendFirst() {
		try {
 
			if (false == m_packetList.isEmpty()) {
				timerCount = 0;
				resendCount = 0;
				DstPacket sndPacket = m_packetList.get(0);
				
				String strIp = Common.iplongToStr(remoteIp);
				m_dstPacket.setAddress(InetAddress.getByName(strIp));
				m_dstPacket.setPort(sndPacket.dstPort);
				
					
				int length = sndPacket.buffer[0];
				m_dstPacket.setData(sndPacket.buffer, 0, length);
					
				sendDstPacket();
				
				if (DstPacket.IDLE_PACKET == sndPacket.waitRsp) {
					recovePacket();
				}
			}		
		
	} catch (Exception e) {
		RecordLog.printExceptionStack(e);
	}	
	}
	
	void resend() {
		try {		

			if (false == m_packetList.isEmpty()) {
				// The packet is shared with other remotes and answers, so it is set again from
				// the request that waits.
				DstPacket sndPacket = m_packetList.get(0);
				m_dstPacket.setAddress(InetAddress.getByName(Common.iplongToStr(remoteIp)));
				m_dstPacket.setPort(sndPacket.dstPort);
				m_dstPacket.setData(sndPacket.buffer, 0, sndPacket.buffer[0]);
				sendDstPacket();
			}

	} catch (Exception e) {
		RecordLog.printExceptionStack(e);
	}	
	}
	
	/**
	 * Returns 0 for no action, 1 for a resend and 2 for a timeout. After a send, ticks 4, 8 and 12
	 * resend, and tick 16 pushes resendCount to 4, past MAX_RESEND_TIMES, so the head is reported
	 * and dropped. idleCount grows once per four empty ticks and is pulled back to 10000 past
	 * 50000, so it stays above FREE_IDLE_TIMES without overflowing.
	 */
	byte checkResend() {
		byte ret = 0;
		timerCount++;
		if (timerCount >= RESEND_CHECK_TIMES) {
			timerCount = 0;
			
			if (m_packetList.isEmpty()) {
				idleCount++;
				if (idleCount > 50000) {
					idleCount = 10000;
				}
				ret = 0;
			} else {
				resendCount++;
				if (resendCount <= MAX_RESEND_TIMES) {
					resend();
					ret =  1;
				} else {
					resendCount = 0;
					timeoutNotify();
					recovePacket();	
					ret = 2;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Once LastRecv.REPEAT_RECV_CHECK_TIMES ticks pass, the last request no longer counts as a
	 * repeat.
	 */
	void checkRepeatValid() {
		if (m_lastRecv.isValid) {
			m_lastRecv.timerCount++;
			if (m_lastRecv.timerCount >= LastRecv.REPEAT_RECV_CHECK_TIMES) {
				m_lastRecv.timerCount = 0;
				m_lastRecv.isValid = false;
			}
		}		
	}
	
	boolean isWaitRsp(byte dstTag) {
		boolean bRet = false;
		if (false == m_packetList.isEmpty()) {
			DstPacket per = m_packetList.get(0);
			if (dstTag == per.waitRsp) {
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	byte getReqType() {
		byte type = 0;
		if (false == m_packetList.isEmpty()) {
			DstPacket per = m_packetList.get(0);
			type = per.type;
		}		
		return type;
	}
	
	short getPacketId() {
		short id = 0;
		if (false == m_packetList.isEmpty()) {
			DstPacket per = m_packetList.get(0);
			id = per.id;
		}
		return id;
	}
	
	/**
	 * Marking the head IDLE_PACKET returns it to the SendModule pool, where getIdleReqPacket can
	 * hand it out again.
	 */
	void recovePacket() {
		assert(false == m_packetList.isEmpty());
		if (false == m_packetList.isEmpty()) {
			DstPacket dstPacket = m_packetList.get(0);
			dstPacket.waitRsp = DstPacket.IDLE_PACKET;
			m_packetList.remove(0);
			
			if (false == m_packetList.isEmpty()) {
				sendFirst();
			}
		}
	}
	
	void timeoutNotify() {
		assert(false == m_packetList.isEmpty());
		
		if (false == m_packetList.isEmpty()) {
			DstPacket dstPacket = m_packetList.get(0);
			
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putByte("type", dstPacket.type);
			b.putShort("terId", dstPacket.id);
			msg.setData(b);
			msg.what = MSG_TIMEOUT_NOTIFY;
			m_msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Resetting idleCount keeps SendModule.getRemote from giving this object to another address.
	 * Past 50 entries, the one at index 1 is dropped rather than the head, because the head is in
	 * flight: 51 entries become 50. A request queued behind others is sent later, when
	 * recovePacket reaches it.
	 */
	void addPacket(DstPacket dstPacket) {
		assert(dstPacket != null);
		
		idleCount = 0;
		m_packetList.add(dstPacket);
		
		if (m_packetList.size() > MAX_REMOTE_PACKET_NUM) {
			DstPacket tmpPacket = m_packetList.get(1);
			tmpPacket.waitRsp = DstPacket.IDLE_PACKET;
			m_packetList.remove(1);
		} else if (1 == m_packetList.size()) {
			sendFirst();
		}
	}
	
	/**
	 * Returns true when LastRecv sees the same request again, so the caller can skip it. The
	 * stored response is resent only when byte 5, read unsigned, is below 128.
	 */
	boolean checkRepeatRecv(int port, byte[] buffer) {
		boolean bRet = false;
		
		if (m_lastRecv.checkRepeat(port, buffer)) {
			RecordLog.printLog(" --------收到重复(前条)" + Integer.toHexString(Common.byte2int(buffer[5])));
			if (Common.byte2int(buffer[5]) < 128) {
				sendRsp(port);
			}		
			bRet = true;
		}
		
		return bRet;
	}
	
	byte[] getRspBuffer() {
		return m_lastRecv.rspBuffer;
	}

	void sendRsp(int port) {
		
		try {
			idleCount = 0;
			
			m_lastRecv.remotePort = port;
			
			String strIp = Common.iplongToStr(remoteIp);
			m_dstPacket.setAddress(InetAddress.getByName(strIp));
			m_dstPacket.setPort(port);
				
			int length = m_lastRecv.rspBuffer[0];
			m_dstPacket.setData(m_lastRecv.rspBuffer, 0, length);
			
			sendDstPacket();			
		} catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Each send runs on a new thread, so the caller never waits on the socket. The log lines read
	 * bytes 6 and 14 from the shared buffer.
	 */
	private void sendDstPacket() {

		// The thread sends a copy, since the caller sets the shared packet again for the next send.
		final DatagramPacket packet = new DatagramPacket(Arrays.copyOfRange(m_dstPacket.getData(), m_dstPacket.getOffset(),
				m_dstPacket.getOffset() + m_dstPacket.getLength()), m_dstPacket.getLength(), m_dstPacket.getSocketAddress());
		new Thread(){
			public void run(){
				try {						

					m_socket.send(packet);					

				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}.start();	
	
		byte[] data = m_dstPacket.getData();
		byte type = data[6];
		if (0x37 == type) {
			RecordLog.printLog(" 发送：命令字-" + Integer.toHexString(Common.byte2int(data[6])) + ", 类型" + data[14]);
		} else {
			RecordLog.printLog(" 发送：" + Integer.toHexString(Common.byte2int(data[6])));
		}
	}
}
