/*
 * Receives UDP datagrams on a fixed port on its own thread. Each one that passes the length and
 * checksum tests goes to a Handler as a MSG_RECV_COMMAND message holding a pooled RecvPacket.
 * startModule binds the socket and builds the buffer and pool before starting the thread, since
 * run uses all of them. To stop, prepareClose sets the exit flag and sends a short datagram to the
 * local port so the blocking receive returns; run then posts MSG_CLOSE_COMPLETE and closes the
 * socket. Pool entries stay marked in use until freePacket is called, and the pool grows when all
 * are taken.
 */
package com.example.estoolss;

import Data.Common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class RecvModule extends Thread {
	
	static final int DEFAULT_PACKET_NUM = 10;
	
	static final int MSG_RECV_COMMAND = 110;
	
	static final int MSG_CLOSE_COMPLETE = 111;
	
	DatagramSocket m_socket;
	
	byte[] m_rcvBuffer;
	
	DatagramPacket m_rcvPacket;
	
	int m_rcvPort;
	
	List<RecvPacket> m_packetList;
	
	Handler m_messageHandler;
	
	private Object m_lockStatus;
	
	private Object m_lockExit;
	
	Object m_lockActivity; 
	
	boolean m_isStart;
	
	boolean m_canExit;
	
	RecvModule m_recvModule;
	
	Runnable m_repeatRcvRunnable;
	
	Handler m_repeatRcvHandler;
	
	boolean m_lastActivity = false;
	
	public RecvModule() {
	}
	
	/**
	 * Binds port 4035 and returns false only when that bind fails; otherwise it returns true.
	 */
	public boolean startModule(Handler msgHandler) {
		
		try {
			
			boolean bRet = false;
			
			m_rcvPort = 4035;
			
			bRet = bindPortReal(m_rcvPort);
			
			if (false == bRet) {
				return bRet;
			}
			
			m_isStart = false;
			
			m_canExit = false;
			
			m_messageHandler = msgHandler;	
			
			m_lockExit = new Object();
			
			m_lockStatus = new Object();
			
			m_rcvBuffer = new byte[RecvPacket.BUFFER_SIZE];
			
			m_rcvPacket = new DatagramPacket(m_rcvBuffer, m_rcvBuffer.length);
			
			m_packetList = new ArrayList<RecvPacket>(DEFAULT_PACKET_NUM);
			
			for (int i = 0; i < DEFAULT_PACKET_NUM; i++) {
				RecvPacket rcvPacket = new RecvPacket();
				m_packetList.add(rcvPacket);
			}
			
			this.start();
			
			m_isStart = true;
			
		} catch (Exception e) {
			RecordLog.printExceptionStack(e);
		}
		return true;
	}
	
	
	private boolean bindPortReal(int port){		
		boolean bRet = false;		
		try {			
			m_socket = new DatagramSocket(port);			
			bRet = true;
			
		} catch (SocketException e) {			
			e.printStackTrace();
			bRet = false;
			
		}		
		return bRet;
	}
	
	public DatagramSocket getSocket() {
		return m_socket;
	}
	
	public int getRcvPort() {
		return m_rcvPort;
	}
	
	
	/**
	 * Returns null before startModule has set the start flag and after run has closed the socket,
	 * since run clears m_isStart when it exits.
	 */
	public String getLocalAddress() {
		
		if ((null == m_socket)||(!isStart())) {
			return null;
		}
		
		return m_socket.getLocalAddress().toString();

	}
	
	public boolean isStart() {
		return m_isStart;
	}
	
	/**
	 * Does nothing unless started. The wake-up datagram carries length byte 1, but run tests the
	 * exit flag before the length, so it still ends the loop. If Common.getLocalAddress returns an
	 * empty string, nothing is sent and receive keeps waiting.
	 */
	public void prepareClose(Activity activity) {
		
		if (false == isStart()) {
			return;
		}
		
		setExitFlag(true);
		
		// send a packet to ourselves so the blocking receive() wakes up and sees the exit flag
		new Thread(){
			public void run(){
				try {
					
					
					byte[] info = new byte[2];
					info[0]=1;
					
				
					String address = Common.getLocalAddress();	

					
					if (address.length() > 0) {
						DatagramPacket dp = new DatagramPacket(info, info.length);
						dp.setAddress(InetAddress.getByName(address));
						dp.setPort(m_rcvPort);
						dp.setData(info);
						m_socket.send(dp);
					}					

				} catch (Exception e) {
					RecordLog.printExceptionStack(e);
				}
			}	
		}.start();	
	}
	
	
	
	/**
	 * Scans for the first entry not in use, under m_lockStatus. When all are taken it adds ten
	 * more and returns the first new one: with 10 busy, the list grows to 20 and index 10 is
	 * returned.
	 */
	RecvPacket getIdlePacket() {
		
		synchronized(m_lockStatus) {
			final int count = m_packetList.size();			
			for (int i = 0; i < count; i++) {
				RecvPacket packet = m_packetList.get(i);
				if (false == packet.using) {
					packet.using = true;
					return packet;
				}
			}		
			additionPacket();
			assert(count < m_packetList.size());
			RecvPacket packet = m_packetList.get(count);
			packet.using = true;
			
			return packet;
		}
	}
	
	void freePacket(RecvPacket rcvPacket) {
		synchronized(m_lockStatus) {
			assert( rcvPacket != null);
			rcvPacket.using = false;
		}		
	}
	
	private void additionPacket() {
		
		for (int i = 0; i < DEFAULT_PACKET_NUM; i++) {
			RecvPacket packet = new RecvPacket();
			m_packetList.add(packet);
		}
	}
	
	public void setExitFlag(boolean bExit) {
		synchronized(m_lockExit) {
			m_canExit = bExit;
		}
	}
	
	private boolean canExit() {
		synchronized(m_lockExit) {
			return m_canExit;
		}		
	}
	
	public void run() {
		try {
			
			while (true) {
				
				// Blocks until a datagram arrives; its bytes land in m_rcvBuffer, which is reused
				// for every receive.
				m_socket.receive(m_rcvPacket);
				
				if (canExit()) {
					
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("reason", 0);
					msg.setData(b);
					msg.what = MSG_CLOSE_COMPLETE;
					m_messageHandler.sendMessage(msg);
					
					
					m_isStart = false;
					
					m_socket.close();
					
					return;
				}
				
				// The first byte holds the datagram length. Java bytes are signed, so values above
				// 127 read as negative and, like anything under 8, are dropped. At most 127 bytes
				// are then copied, which fits the 128-byte RecvPacket buffer.
				final int length = m_rcvBuffer[0];
				
				if (length < 8) {
					continue;
				}
				
				boolean bRet = Common.checkSum(m_rcvBuffer);
				
				if (bRet) {
					
					RecvPacket recvPacket = getIdlePacket();
					assert(recvPacket != null);
					recvPacket.remotePort = m_rcvPacket.getPort();
					String ip = m_rcvPacket.getAddress().getHostAddress();
					recvPacket.remoteIp = Common.ipStrToLong(ip);
					System.arraycopy(m_rcvBuffer, 0, recvPacket.buffer, 0, length);
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putSerializable("packet", recvPacket);
					msg.setData(bundle);
					msg.what = MSG_RECV_COMMAND;
					m_messageHandler.sendMessage(msg);
				}				
			}
		
		} catch (Exception e) {
			RecordLog.printExceptionStack(e);
		}		
	}
}
