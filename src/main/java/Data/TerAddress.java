/*
 * Keeps a static list of terminal addresses keyed by comm id and terminal id, refreshed from
 * received UDP packets. Under mUpdateAddressLock, updateIpAddress reads the ids from bytes 1 and 2
 * of a command. It either overwrites a matching entry's host and port with the packet's sender or
 * appends a new entry.
 */
package Data;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

public class TerAddress
{
	public int commId;
	public int terId;
	public StringBuffer sIpBuffer;
	public int port;
	
	public static List<TerAddress> mTerAddresses = new ArrayList<TerAddress>();
	public static Object mUpdateAddressLock = new Object();
	public TerAddress()
	{
		sIpBuffer = new StringBuffer(32);
	}
	public static boolean updateIpAddress(byte [] cmds, DatagramPacket packet)
	{
		boolean result = true;
		synchronized(mUpdateAddressLock){
			// Commands shorter than 8 bytes, or a null packet, return false.
			if(cmds.length < 8 || packet == null || mTerAddresses == null)
				return false;
			int iCommId = Common.byte2int(cmds[1]);
			int iTerId = Common.byte2int(cmds[2]);
			TerAddress terAddress;
			for(int i = 0; i < mTerAddresses.size(); i++) {
				terAddress = mTerAddresses.get(i);
				if(iCommId == terAddress.commId
				&& iTerId == terAddress.terId)
				{
					// Clears and refills the entry's existing buffer instead of replacing it.
					terAddress.sIpBuffer.setLength(0);
					terAddress.sIpBuffer.insert(0, packet.getAddress().getHostAddress());
					terAddress.port = packet.getPort();
					return result;
				}
			}
			terAddress = new TerAddress();
			terAddress.commId = iCommId;
			terAddress.terId = iTerId;
			terAddress.sIpBuffer.setLength(0);
			terAddress.sIpBuffer.insert(0, packet.getAddress().getHostAddress());
			terAddress.port = packet.getPort();
			mTerAddresses.add(terAddress);
		}
		return result;
	}
	
}
