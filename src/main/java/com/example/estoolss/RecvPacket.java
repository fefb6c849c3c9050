/*
 * Serializable holder for one received datagram: its bytes, sender address and port, and a
 * pool-use flag.
 */
package com.example.estoolss;

import java.io.Serializable;

class RecvPacket implements Serializable {
	private static final long serialVersionUID = 6727142124213832446L;

	static final int BUFFER_SIZE = 128;
	
	boolean using = false;
	
	long remoteIp = 0;
	
	int remotePort = 0;
	
	byte[] buffer = new byte[BUFFER_SIZE];
	
	public RecvPacket() {
		
	}
}
