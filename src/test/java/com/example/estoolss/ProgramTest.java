package com.example.estoolss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Data.Common;
import Data.MasterString;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Programming data, sub values and sounds, and the terminal's requests, with the stand-in. */
public class ProgramTest extends AppTestBase
{
	static byte[] image(int address, int length) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(new File(TERMINAL_DIR, "image.bin"), "r"))
		{
			byte[] data = new byte[length];
			file.seek(address);
			file.readFully(data);
			return data;
		}
	}

	/**
	 * Bytes from (inclusive) to to (exclusive) of the app's remote.data.
	 */
	static byte[] remote(int from, int to) throws Exception
	{
		return Arrays.copyOfRange(Files.readAllBytes(appFile("remote.data").toPath()), from, to);
	}

	boolean sent()
	{
		return waitFor(() -> "发送完成".equals(progressTitle()));
	}

	@Test
	public void functionAllDataAndMasterGoOutFrameByFrame() throws Exception
	{
		startMain();
		connectOk();
		// Image addresses are offsets from the device's start address.
		int start = MainActivity.m_Device.m_startAddress;
		row((ListView)m_main.findViewById(R.id.lstCode), 1).findViewById(R.id.btnSend).performClick();
		assertTrue(sent());
		// The function's 119 bytes span remote.data offsets 21 to 140; the bar is expected at
		// 11000 / 119 = 92.
		assertEquals(110 * 100 / 119, ProgressControl.m_progressControl.m_progressBar.getProgress());
		assertArrayEquals(remote(21, 140), image(start + 21, 119));

		// Menu item 0 sends all 140 bytes.
		menu(0);
		assertTrue(sent());
		assertArrayEquals(remote(0, 140), image(start, 140));

		tapRow((ListView)m_main.findViewById(R.id.lstCode), 0);
		MasterActivity master = next(m_main, MasterActivity.class);
		// Master 3 of function row 0 covers the 8 bytes at offsets 9 to 17.
		row((ListView)master.findViewById(R.id.lstMaster), 3).findViewById(R.id.btnSend).performClick();
		assertTrue(sent());
		assertArrayEquals(remote(9, 17), image(start + 9, 8));
	}

	@Test
	public void subValueIsSentThenReadBack()
	{
		startMain();
		connectOk();
		SubActivity sub = openSub(1, 1);
		((RadioButton)sub.findViewById(R.id.rbSend)).performClick();
		tapSub(sub, 0);
		assertTrue(sent());
		((RadioButton)sub.findViewById(R.id.rbMod)).performClick();
		AlertDialog edit = tapSub(sub, 0);
		type(edit, R.id.etValue, "键");
		ok(edit);
		// m_deviceChanged is reset after the local edit, so waitFor reacts only to the read-back.
		// The read must replace 键 with the stored 名称1.
		MainActivity.m_deviceChanged = false;
		((RadioButton)sub.findViewById(R.id.rbRead)).performClick();
		tapSub(sub, 0);
		assertTrue(waitFor(() -> MainActivity.m_deviceChanged));
		assertEquals("名称1", ((MasterString)sub.m_master).m_valueList.get(0));
		assertEquals("名称1", text(row(subs(sub), 0), R.id.tvSubValue));
	}

	@Test
	public void programWaitAndOverFromTheTerminalAreAnswered()
	{
		startMain();
		connectOk();
		int mark = terminalLog().length();
		SubActivity sub = openSub(1, 4);
		((RadioButton)sub.findViewById(R.id.rbSend)).performClick();
		tapSub(sub, 0);
		assertTrue(waitFor(() -> Command.m_notifyDialog != null));
		assertFalse(ProgressControl.isShow());
		assertEquals("要退出编程吗？", shadowOf(Command.m_notifyDialog).getTitle().toString());
		ok(Command.m_notifyDialog);
		assertTrue(waitFor(() -> ShadowToast.showedToast("当前编程结束")));
		assertTrue(shadowOf(Command.m_notifyDialog).getMessage().toString().startsWith("功能2主码4从码0"));
		assertTrue(waitFor(() -> terminalLogSince(mark).matches("(?s).*type 4.*type 5.*recv b7.*type 6.*type 6.*recv b7.*")));
	}

	@Test
	public void inquiryResultShowsTheTerminalsText()
	{
		startMain();
		connectOk();
		SubActivity sub = openSub(1, 4);
		((RadioButton)sub.findViewById(R.id.rbRead)).performClick();
		// In read mode, row 1 sends an inquiry (type 9); the type 10 answer text must appear under
		// 查询结果.
		tapSub(sub, 1);
		assertTrue(waitFor(() -> Command.m_notifyDialog != null));
		assertEquals("查询结果", shadowOf(Command.m_notifyDialog).getTitle().toString());
		assertTrue(shadowOf(Command.m_notifyDialog).getMessage().toString().startsWith("功能2主码4从码1值"));
	}

	@Test
	public void otherRequestsGetTheCommonAnswer() throws Exception
	{
		startMain();
		try (DatagramSocket peer = new DatagramSocket())
		{
			// An 8-byte frame with command 0x21 at byte 6; caculateChecksum fills the last byte
			// before it is sent straight to the app's port 4035.
			byte[] frame = { 8, 1, 2, 0, 0, 0, 0x21, 0 };
			Common.caculateChecksum(frame);
			peer.send(new DatagramPacket(frame, 8, InetAddress.getByName(Common.getLocalAddress()), 4035));
			// The 20 ms timeout makes each poll in waitFor return instead of blocking the looper.
			peer.setSoTimeout(20);
			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			assertTrue(waitFor(() -> {
				try
				{
					peer.receive(answer);
					return true;
				}
				catch (IOException e)
				{
					return false;
				}
			}));
			assertEquals(8, answer.getLength());
			// The answer keeps the command with the top bit set (0x21 | 0x80) and carries a valid
			// checksum.
			assertEquals((byte)0xa1, answer.getData()[6]);
			assertTrue(Common.checkSum(answer.getData()));
		}
	}

	@Test
	public void soundGoesOutWithItsLengthInEachFrame() throws Exception
	{
		startMain();
		connectOk();
		int mark = terminalLog().length();
		m_main.findViewById(R.id.ivMenu).performClick();
		// Menu item 1 opens the sound list, which holds only 欢迎语音.
		shadowOf(dialog()).clickOnItem(1);
		ok(dialog());
		assertEquals(Arrays.asList("欢迎语音"), Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		ok(dialog());
		assertTrue(sent());
		byte[] wav = Files.readAllBytes(appFile("s_file1.wav").toPath());
		assertArrayEquals(wav, image(460, wav.length));
		int total = 0;
		Matcher m = Pattern.compile("data (\\d+) bytes").matcher(terminalLogSince(mark));
		while(m.find())
			total += Integer.parseInt(m.group(1));
		assertEquals(wav.length, total);
	}

	@Test
	public void soundErrors() throws Exception
	{
		startMain();
		connectOk();
		// With the wav deleted, sending fails to open the file.
		assertTrue(appFile("s_file1.wav").delete());
		menu(1);
		shadowOf(dialog()).clickOnItem(0);
		ok(dialog());
		assertTrue(ShadowToast.showedToast("打开语音文件失败!"));

		// Clearing show on the first SoundConfig through reflection leaves no sound to send.
		Field show = Class.forName("Data.SoundConfig").getDeclaredField("show");
		show.setAccessible(true);
		show.setByte(MainActivity.m_Device.m_arSoundConfigs[0], (byte)0);
		menu(1);
		assertTrue(ShadowToast.showedToast("没有可发送的语音"));
	}

	@Test
	public void noAnswerDuringASendTimesOutAndTapsMeanwhileAreIgnored() throws Exception
	{
		startMain();
		connectOk();
		killTerminal();
		try
		{
			menu(0);
			// A second send while the first is pending is ignored, so one packet stays queued.
			menu(0);
			assertEquals(1, m_main.m_sendModule.getRemote(Command.m_terminalIp).m_packetList.size());
			// With no answer, 8000 ms ends the send as 发送超时 and clears m_dataSending; after the
			// restart a new send completes.
			advance(8000);
			assertEquals("发送超时", progressTitle());
			assertFalse(Command.m_dataSending);
		}
		finally
		{
			startTerminal();
		}
		menu(0);
		assertTrue(sent());
	}
}
