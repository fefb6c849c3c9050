package com.example.estoolss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Data.Common;

import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the terminal stand-in (stubs/hosts.sh). */
public class ConnectTest extends AppTestBase
{
	@Test
	public void sendTapAsksToConnectAndRightPasswordConnects()
	{
		startMain();
		row((ListView)m_main.findViewById(R.id.lstCode), 0).findViewById(R.id.btnSend).performClick();
		assertEquals("是否要连接设备", shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		type(dialog(), R.id.etPassword, "123456");
		ok(dialog());
		// Once m_connecting clears, m_connectOk is still false; it is expected to turn true only
		// after 2000 ms of looper time, with the title 连接成功.
		assertTrue(waitFor(() -> !Command.m_connecting));
		assertFalse(Command.m_connectOk);
		advance(2000);
		assertTrue(Command.m_connectOk);
		assertEquals("连接成功", progressTitle());
	}

	@Test
	public void fiveDigitsAreRefusedAndNothingIsSent()
	{
		startMain();
		// A five-digit password is refused by a toast before anything is queued, so no remote
		// appears in m_remoteList.
		connect("12345");
		assertTrue(ShadowToast.showedToast("密码要为4位或6位数字串"));
		assertFalse(Command.m_connecting);
		assertTrue(m_main.m_sendModule.m_remoteList.isEmpty());
	}

	@Test
	public void wrongPasswordIsTheDevicesPasswordError()
	{
		startMain();
		connect("654321");
		assertTrue(waitFor(() -> "提示".equals(progressTitle())));
		assertEquals("密码错误，与设备连接断开", ProgressControl.m_progressControl.m_tvMessage.getText().toString());
		advance(2000);
		assertFalse(Command.m_connectOk);
	}

	@Test
	public void noTerminalResendsThenBroadcastsThenFails() throws Exception
	{
		startMain();
		killTerminal();
		try
		{
			connect("123456");
			// 9 s in, the app is still resending to the known address; by 18 s it has switched to
			// broadcast, and the low byte of m_terminalIp is 0xFF.
			advance(9000);
			assertFalse(Command.m_broadcast);
			advance(9000);
			assertTrue(Command.m_broadcast);
			assertEquals(0xFF, Command.m_terminalIp & 0xFF);
			advance(90000);
			assertEquals("连接失败", progressTitle());
		}
		finally
		{
			startTerminal();
		}
	}

	@Test
	public void quitWhileConnectedSendsType7AndTheReceiverClosesOnItsOwnPacket() throws Exception
	{
		startMain();
		connectOk();
		// The log length taken here lets terminalLogSince check only the lines written after this
		// point.
		int mark = terminalLog().length();
		// Menu item 4 is quit; the extra ok confirms its dialog.
		menu(4);
		ok(dialog());
		assertTrue(waitFor(() -> m_main.isFinishing()));
		assertFalse(m_main.m_recvModule.isStart());
		assertTrue(waitFor(() -> terminalLogSince(mark).contains("type 7")));
		String log = new String(Files.readAllBytes(appFile("log/log0.txt").toPath()), "UTF-8");
		// The app's own log must show the type 0 connect, the 0xb7 answer and the type 7 sent on
		// quit.
		assertTrue(log.contains("发送：命令字-37, 类型0") && log.contains("收到：b7") && log.contains("发送：命令字-37, 类型7"));
	}

	/**
	 * Byte 0 is set to 16 as the frame length and byte 1 carries an id, so each datagram can be
	 * identified at the receiving socket.
	 */
	static DstPacket packet(SendModule send, int id, int port, int waitRsp)
	{
		DstPacket packet = send.getIdleReqPacket();
		packet.buffer[0] = 16;
		packet.buffer[1] = (byte)id;
		packet.dstPort = port;
		packet.waitRsp = (byte)waitRsp;
		return packet;
	}

	static int received(DatagramSocket socket) throws Exception
	{
		DatagramPacket in = new DatagramPacket(new byte[16], 16);
		socket.receive(in);
		return in.getData()[1];
	}

	/**
	 * Twenty packets that wait for no reply must give twenty distinct ids. Packet 50 waits for a
	 * reply that the bare socket never sends, so after 2000 ms the resend on that socket must be
	 * packet 50 again, not packet 60, which was queued for a second address.
	 */
	@Test
	public void eachQueuedPacketGoesOutOnceAndAResendRepeatsItsOwnRequest() throws Exception
	{
		startMain();
		SendModule send = m_main.m_sendModule;
		try (DatagramSocket first = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			DatagramSocket second = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")))
		{
			first.setSoTimeout(2000);
			for(int i = 0; i < 20; i++)
				send.send(Common.ipStrToLong("127.0.0.1"), packet(send, i, first.getLocalPort(), 0));
			Set<Integer> ids = new HashSet<Integer>();
			for(int i = 0; i < 20; i++)
				ids.add(received(first));
			assertEquals(20, ids.size());

			send.send(Common.ipStrToLong("127.0.0.1"), packet(send, 50, first.getLocalPort(), 1));
			assertEquals(50, received(first));
			send.send(Common.ipStrToLong("127.0.0.2"), packet(send, 60, second.getLocalPort(), 0));
			advance(2000);
			assertEquals(50, received(first));
		}
	}
}
