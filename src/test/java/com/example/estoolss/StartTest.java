/*
 * Checks app start: on a first start the data and sound files are copied, only functions 0 and 2
 * are listed, and one log holds 新的开始. It also covers restoring a deleted remote.data, a missing SD
 * card, a truncated local.data that must not be saved over, and a receive port already taken.
 */
package com.example.estoolss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase
{
	/**
	 * Unlike the base class's text, the row text is not trimmed.
	 */
	static String text(ListView list, int pos, int id)
	{
		return ((TextView)row(list, pos).findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartCopiesDataAndListsVisibleFunctions() throws Exception
	{
		startMain();
		assertTrue(appFile("local.data").exists());
		assertEquals(140, appFile("remote.data").length());
		assertTrue(appFile("s_file1.wav").exists());
		ListView list = (ListView)m_main.findViewById(R.id.lstCode);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("0", text(list, 0, R.id.tvCodeId));
		assertEquals("按键设置", text(list, 0, R.id.tvCodeName));
		assertEquals("2", text(list, 1, R.id.tvCodeId));
		assertEquals("系统设置", text(list, 1, R.id.tvCodeName));
		// Exactly one log file named log plus one digit is expected.
		File[] logs = new File(Environment.getExternalStorageDirectory(), "EsToolInfo/log").listFiles((d, n) -> n.matches("log\\d\\.txt"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("新的开始"));
	}

	@Test
	public void laterStartRestoresDeletedFile()
	{
		startMain();
		assertTrue(appFile("remote.data").delete());
		startMain();
		assertEquals(140, appFile("remote.data").length());
		assertTrue(ShadowToast.showedToast("你的配置数据已被删除，系统将自动恢复到默认数据"));
	}

	@Test
	public void noSdCardGivesNoticeAndEmptyList()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startMain();
		assertTrue(ShadowToast.showedToast("你的手机没有SD卡！"));
		assertEquals(0, ((ListView)m_main.findViewById(R.id.lstCode)).getAdapter().getCount());
		menu(1);
		assertTrue(ShadowToast.showedToast("没有可发送的语音"));
	}

	@Test
	public void truncatedLocalDataFailsToLoadAndIsNotSavedOver() throws Exception
	{
		startMain();
		try (RandomAccessFile local = new RandomAccessFile(appFile("local.data"), "rw"))
		{
			// Cutting local.data to 30 bytes makes the next load fail. saveDevice must then
			// refuse, leaving remote.data at 140 bytes.
			local.setLength(30);
		}
		startMain();
		assertTrue(ShadowToast.showedToast("载入数据失败!"));
		assertFalse(MainActivity.m_Device.saveDevice());
		assertEquals(140, appFile("remote.data").length());
	}

	@Test
	public void takenReceivePortEndsTheStart() throws Exception
	{
		// Holding port 4035 makes the app's network start fail and finish the activity. m_main is
		// cleared so freePort leaves this failed start's receiver alone.
		try (DatagramSocket taken = new DatagramSocket(4035))
		{
			startMain();
			assertTrue(ShadowToast.showedToast("网络启动失败!"));
			assertTrue(m_main.isFinishing());
			m_main = null;
		}
	}
}
