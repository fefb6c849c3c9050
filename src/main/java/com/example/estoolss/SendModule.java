/*
 * Routes outgoing requests to one Remote per peer address, all sharing one socket and one
 * DatagramPacket, and keeps a pool of DstPacket objects. init must run first. It also posts a 500
 * ms repeating tick on a Handler bound to the calling thread's Looper, and each tick drives
 * resend, timeout and repeat expiry for every Remote. Callers take a pool packet, fill it and pass
 * it to send; replies are matched with checkWaitRsp.
 */
package com.example.estoolss;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class SendModule {
	
	final static int RESEND_ONCE_CHECK_TIME = 500;
	
	final static int DEFAULT_POOL_PACKET_NUM = 10;
	
	byte[] m_rspBuffer;
	
	DatagramPacket m_dstPacket;
	
	DatagramPacket m_rsPacket;
	
	DatagramSocket m_socket;
	
	List<Remote> m_remoteList;
	
	List<DstPacket> m_packetList;
	
	SendModule m_module;
	
	Runnable m_resendRunnable;
	
	Handler m_resendHandler;
	
	Handler m_msgHandler;
	
	void init(SendModule module, DatagramSocket socket, Handler msghandler) {
		try {
			m_socket = socket;
			m_msgHandler = msghandler;
			m_module = module;
			
			m_rspBuffer = new byte[RecvPacket.BUFFER_SIZE];			
			m_dstPacket = new DatagramPacket(m_rspBuffer, m_rspBuffer.length);
			m_rsPacket = new DatagramPacket(m_rspBuffer, m_rspBuffer.length);
			
			m_remoteList = new ArrayList<Remote>();
			
			m_packetList = new ArrayList<DstPacket>(DEFAULT_POOL_PACKET_NUM);
			
			for (int i = 0; i < DEFAULT_POOL_PACKET_NUM; i++) {
				DstPacket pack = new DstPacket();
				m_packetList.add(pack);
			}
			
			m_resendHandler = new Handler();
			
			m_resendRunnable = new Runnable() {
				public void run() {	
					m_module.checkResendAndRepeatValid();	
					m_resendHandler.postDelayed(this, RESEND_ONCE_CHECK_TIME);
				}
			};		
			
			m_resendHandler.postDelayed(m_resendRunnable, RESEND_ONCE_CHECK_TIME);
			
		} catch (Exception e) {
			RecordLog.printExceptionStack(e);
		}
		
	}
	
	/**
	 * Returns the first packet whose waitRsp is IDLE_PACKET without changing it, so the caller
	 * must set waitRsp before asking again or it gets the same object. When none is idle, the pool
	 * grows by ten.
	 */
	DstPacket getIdleReqPacket() {		
		int count = m_packetList.size();
		for (int i = 0; i < count; i++) {
			DstPacket per = m_packetList.get(i);
			if (DstPacket.IDLE_PACKET == per.waitRsp) {
				return per;
			}
		}
		
		additionPacket();
		
		assert(m_packetList.size() > count);
		
		DstPacket per = m_packetList.get(count);
		
		return per;
	}
	
	private void additionPacket() {
		for (int i = 0; i < DEFAULT_POOL_PACKET_NUM; i++) {
			DstPacket pack = new DstPacket();
			m_packetList.add(pack);
		}

	}
	
	/**
	 * Prefers an exact address match, then reuses a Remote whose idleCount has reached
	 * FREE_IDLE_TIMES. idleCount rises once per four 500 ms ticks, so 500 counts is about 1000 s
	 * without traffic. Otherwise it creates a new one, so it never returns null.
	 */
	Remote getRemote(long dstIp) {
		
		Remote remote = null;
		
		int count = m_remoteList.size();
		
		for (int i = 0; i < count; i++) {
			remote = m_remoteList.get(i);
			if (dstIp == remote.remoteIp) {
				return remote;					
			}				
		}
		
		for (int i = 0; i < count; i++) {
			remote = m_remoteList.get(i);
			if (remote.idleCount >= Remote.FREE_IDLE_TIMES) {
				remote.idleCount = 0;
				remote.remoteIp = dstIp;
				return remote;
			}
		}
		
		remote = new Remote();
		remote.init(m_socket, m_dstPacket, m_msgHandler, dstIp);
		m_remoteList.add(remote);
		
		return remote;
	}
	
	Remote findRemote(long dstIp) {
		for (int i = 0; i < m_remoteList.size(); i++) {
			Remote remote = m_remoteList.get(i);
			
			if (dstIp == remote.remoteIp) {	
				return remote;
			}
		}
		return null;
	}
	
	/**
	 * Without an exact match it retries with the low eight bits set, so 0x0A000005 becomes
	 * 0x0A0000FF. A Remote is returned only if its queue head waits for dstTag, and then its idle
	 * count is cleared.
	 */
	Remote checkWaitRsp(long dstIp, byte dstTag) {
		Remote remote = findRemote(dstIp);
		if (null == remote) {
			dstIp |= 0x000000FF;
			remote = findRemote(dstIp);
		}
		
		if ((remote != null) && (remote.isWaitRsp(dstTag))) {
			remote.idleCount = 0;
		} else {
			remote = null;
		}
		return remote;
	}
	
	boolean send(long dstIp, DstPacket packet) {
		boolean ret = false;

		assert(packet != null);
		Remote remote = getRemote(dstIp);
		if (null == remote) {
			packet.waitRsp = DstPacket.IDLE_PACKET;
			ret = false;
		} 
		else {
			remote.addPacket(packet);
			ret = true;
		}
		
		return ret;
	}
	
	void checkResendAndRepeatValid() {
		int count = m_remoteList.size();
		for (int i = 0; i<count; i++) {
			Remote remote = m_remoteList.get(i);
			remote.checkResend();
			remote.checkRepeatValid();
		}
	}
}
