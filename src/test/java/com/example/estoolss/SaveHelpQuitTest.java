/*
 * Exercises the main menu's save (item 2), help (item 3) and quit (item 4), and the back key,
 * checking the saved files and what a restart of MainActivity loads from them. Edits go through
 * editFirstNumbers or are made directly on m_valueList, with m_deviceChanged set by hand in the
 * latter case.
 */
package com.example.estoolss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Data.Master;
import Data.MasterLink;
import Data.MasterNum1;
import Data.MasterNumString;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Save, help and quit from the main screen's menu. */
public class SaveHelpQuitTest extends AppTestBase
{
	/**
	 * Sets rows 0 and 1 of master 1 of function row 0 to 7.
	 */
	void editFirstNumbers()
	{
		AlertDialog edit = tapSub(openSub(0, 1), 0);
		type(edit, R.id.etValue, "7");
		type(edit, R.id.etNumber, "2");
		ok(edit);
	}

	@Test
	public void saveWritesBothFilesAndARestartShowsTheEdit() throws Exception
	{
		startMain();
		editFirstNumbers();
		menu(2);
		advance(300);
		assertFalse(MainActivity.m_deviceChanged);
		byte[] remote = Files.readAllBytes(appFile("remote.data").toPath());
		// The values are packed two to a byte, the first in the high nibble: 7, 7, 2, 3, 4, 5 give
		// 0x77, 0x23, 0x45.
		assertArrayEquals(new byte[] { 0x77, 0x23, 0x45 }, Arrays.copyOfRange(remote, 2, 5));
		// A restart reloads the device from the saved files.
		startMain();
		assertEquals(Arrays.asList((byte)7, (byte)7, (byte)2), ((MasterNum1)MainActivity.m_Device.m_funcList.get(0).m_masterList.get(1)).m_valueList.subList(0, 3));
	}

	@Test
	public void negativeLinkAndShortPasswordKeepTheLayoutThroughASave()
	{
		startMain();
		List<Master> masters = MainActivity.m_Device.m_funcList.get(2).m_masterList;
		((MasterNumString)masters.get(0)).m_valueList.set(0, "12");
		((MasterLink)masters.get(3)).m_valueList.set(0, "-5-3");
		// The direct edits bypass the dialog, so the change flag is set by hand to let the save
		// run.
		MainActivity.m_deviceChanged = true;
		menu(2);
		advance(300);
		startMain();
		assertFalse(ShadowToast.showedToast("载入数据失败!"));
		masters = MainActivity.m_Device.m_funcList.get(2).m_masterList;
		// A short password is reloaded padded with zeros, and the negative left side of the link
		// survives.
		assertEquals("120000", ((MasterNumString)masters.get(0)).m_valueList.get(0));
		assertEquals(Arrays.asList("-5-3", "3-4", "5-6"), ((MasterLink)masters.get(3)).m_valueList);
	}

	@Test
	public void saveWithNothingChanged()
	{
		startMain();
		menu(2);
		// With m_deviceChanged false, save only shows 数据没有变化.
		assertTrue(ShadowToast.showedToast("数据没有变化"));
	}

	static void swipe(HelpActivity help, float from, float to)
	{
		// One down/up pair at y 100; from < to is a rightward swipe.
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void helpPagesFollowSwipesWithinTheFivePages()
	{
		startMain();
		menu(3);
		HelpActivity help = next(m_main, HelpActivity.class);
		ViewFlipper pages = (ViewFlipper)help.findViewById(R.id.viewFlipper);
		assertEquals(5, pages.getChildCount());
		// A right swipe on the first page stays on page 0; six left swipes stop at the last page,
		// index 4.
		swipe(help, 100, 300);
		assertEquals(0, pages.getDisplayedChild());
		for(int i = 0; i < 6; i++)
			swipe(help, 300, 100);
		assertEquals(4, pages.getDisplayedChild());
		swipe(help, 100, 300);
		assertEquals(3, pages.getDisplayedChild());
	}

	@Test
	public void quitConfirmsSavesTheEditAndClosesTheReceiver() throws Exception
	{
		startMain();
		editFirstNumbers();
		menu(4);
		assertEquals("确定要退出吗？", shadowOf(dialog()).getTitle().toString());
		ok(dialog());
		// Quit saves the unsaved edit first, which is expected to put 0x77 in byte 2 of
		// remote.data, and stops the receiver.
		advance(600);
		assertTrue(waitFor(() -> m_main.isFinishing()));
		assertFalse(m_main.m_recvModule.isStart());
		assertEquals(0x77, Files.readAllBytes(appFile("remote.data").toPath())[2]);
	}

	@Test
	public void backAsksToConfirm()
	{
		startMain();
		// The back key shows the same confirmation as the menu's quit.
		m_main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", shadowOf(dialog()).getTitle().toString());
		ok(dialog());
		assertTrue(waitFor(() -> m_main.isFinishing()));
	}
}
