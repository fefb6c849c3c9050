package com.example.estoolss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase
{
	static String text(ListView list, int pos, int id)
	{
		return ((TextView)row(list, pos).findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartCopiesDataAndListsVisibleFunctions()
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
		File[] logs = new File(Environment.getExternalStorageDirectory(), "EsToolInfo/log").listFiles((d, n) -> n.matches("log\\d\\.txt"));
		assertEquals(1, logs.length);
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
	}
}
