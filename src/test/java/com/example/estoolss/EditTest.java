/*
 * Opens function, master and sub screens with the default data, then fills the edit dialogs and
 * checks each master's m_valueList and the row texts. It covers number steps and counts clamped to
 * the range, empty values, password length, string formats with %d placeholders, the IP check and
 * link pairs. mountSdCard resets m_deviceChanged, so each assert on it sees only that test's
 * edits.
 */
package com.example.estoolss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Data.MasterLink;
import Data.MasterNum1;
import Data.MasterNumString;
import Data.MasterString;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Masters, sub values and their edit dialogs, with the default data. */
public class EditTest extends AppTestBase
{
	@Test
	public void functionRowListsMastersAndMasterRowListsSubValues()
	{
		startMain();
		tapRow((ListView)m_main.findViewById(R.id.lstCode), 1);
		MasterActivity master = next(m_main, MasterActivity.class);
		ListView masters = (ListView)master.findViewById(R.id.lstMaster);
		// Function row 1 is 系统设置 with five masters; master 1 has four sub values.
		assertEquals("系统设置", text(master.getWindow().getDecorView(), R.id.tvName));
		assertEquals(5, masters.getAdapter().getCount());
		assertEquals("名称", text(row(masters, 1), R.id.tvMasterName));
		tapRow(masters, 1);
		SubActivity sub = next(master, SubActivity.class);
		assertEquals(4, subs(sub).getAdapter().getCount());
		assertEquals("名称3", text(row(subs(sub), 2), R.id.tvSubName));
		assertEquals("名称3", text(row(subs(sub), 2), R.id.tvSubValue));
		// Back on the sub screen and ivBack on the master screen must each finish the screen and
		// clear its static.
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sub.isFinishing());
		assertEquals(null, SubActivity.m_subActivity);
		master.findViewById(R.id.ivBack).performClick();
		assertTrue(master.isFinishing());
		assertEquals(null, MasterActivity.m_masterActivity);
	}

	@Test
	public void numberStepsAndCountAreClampedToTheRange()
	{
		startMain();
		SubActivity sub = openSub(0, 1);
		AlertDialog edit = tapSub(sub, 0);
		// Starting at row 0 with value 8, step 2 and count 4, the rows become 8, 10, 12 and 14,
		// with 12 and 14 clamped to 10; row 4 keeps its 4.
		type(edit, R.id.etValue, "8");
		type(edit, R.id.etStep, "2");
		type(edit, R.id.etNumber, "4");
		ok(edit);
		assertEquals(Arrays.asList((byte)8, (byte)10, (byte)10, (byte)10, (byte)4), ((MasterNum1)sub.m_master).m_valueList.subList(0, 5));
		assertEquals("10", text(row(subs(sub), 3), R.id.tvSubValue));
		assertTrue(MainActivity.m_deviceChanged);

		((MasterNum1)sub.m_master).mMaxValue = (byte)200;
		edit = tapSub(sub, 4);
		type(edit, R.id.etValue, "200");
		ok(edit);
		assertEquals("200", text(row(subs(sub), 4), R.id.tvSubValue));
	}

	@Test
	public void emptyValueChangesNothing()
	{
		startMain();
		SubActivity sub = openSub(0, 1);
		// Confirming an empty value only shows a toast: row 0 stays 0 and m_deviceChanged stays
		// false.
		ok(tapSub(sub, 0));
		assertTrue(ShadowToast.showedToast("编程值不能为空！"));
		assertEquals((byte)0, (byte)((MasterNum1)sub.m_master).m_valueList.get(0));
		assertFalse(MainActivity.m_deviceChanged);
	}

	@Test
	public void passwordNeedsItsExactLength()
	{
		startMain();
		// Master 0 of function row 1 holds 6-digit passwords, so "1234" is refused. "654321" with
		// count 2 then fills rows 0 and 1, and row 2 keeps 888888.
		SubActivity sub = openSub(1, 0);
		AlertDialog edit = tapSub(sub, 0);
		type(edit, R.id.etValue, "1234");
		ok(edit);
		assertTrue(ShadowToast.showedToast("编程值的长度不正确!"));
		assertEquals("123456", ((MasterNumString)sub.m_master).m_valueList.get(0));
		edit = tapSub(sub, 0);
		type(edit, R.id.etValue, "654321");
		type(edit, R.id.etNumber, "2");
		ok(edit);
		assertEquals(Arrays.asList("654321", "654321", "888888"), ((MasterNumString)sub.m_master).m_valueList);
	}

	@Test
	public void stringFormatNumbersTheNamesAndIpMustBeAnAddress()
	{
		startMain();
		SubActivity sub = openSub(1, 1);
		AlertDialog edit = tapSub(sub, 1);
		// From row 1, "键%d" with format +1 and count 2 gives 键2 and 键3; the name column keeps 名称2.
		type(edit, R.id.etValue, "键%d");
		type(edit, R.id.etFormat, "+1");
		type(edit, R.id.etNumber, "2");
		ok(edit);
		assertEquals(Arrays.asList("键2", "键3"), ((MasterString)sub.m_master).m_valueList.subList(1, 3));
		assertEquals("名称2", text(row(subs(sub), 1), R.id.tvSubName));

		// Master 2 of function row 1 holds an IP; the three-part "10.0.1" is refused and the
		// stored, padded value stays.
		sub = openSub(1, 2);
		edit = tapSub(sub, 0);
		type(edit, R.id.etValue, "10.0.1");
		ok(edit);
		assertTrue(ShadowToast.showedToast("ip地址的格式不正确"));
		assertEquals("192.168.1.10", ((MasterString)sub.m_master).m_valueList.get(0).trim());
	}

	@Test
	public void stringNamesTooLongOrNotMatchingTheFormatKeepTheRowNames()
	{
		startMain();
		SubActivity sub = openSub(1, 1);
		AlertDialog edit = tapSub(sub, 0);
		// A value too long for the row leaves the name and m_deviceChanged unchanged.
		type(edit, R.id.etValue, "一二三四五六七八%d");
		type(edit, R.id.etFormat, "+1");
		ok(edit);
		assertFalse(MainActivity.m_deviceChanged);
		assertEquals("名称1", text(row(subs(sub), 0), R.id.tvSubName));

		edit = tapSub(sub, 1);
		// A format with no %d in the value is refused as a mismatch.
		type(edit, R.id.etValue, "键");
		type(edit, R.id.etFormat, "+1");
		ok(edit);
		assertTrue(ShadowToast.showedToast("编程值与系列化不匹配。"));
		assertEquals("名称2", text(row(subs(sub), 1), R.id.tvSubName));

		edit = tapSub(sub, 1);
		type(edit, R.id.etValue, "%d键%d");
		type(edit, R.id.etFormat, "+1,*2");
		// A count that does not fit an int leaves row 1 unchanged.
		type(edit, R.id.etNumber, "99999999999");
		ok(edit);
		assertEquals("名称2", ((MasterString)sub.m_master).m_valueList.get(1).trim());
		edit = tapSub(sub, 1);
		type(edit, R.id.etValue, "%d键%d");
		type(edit, R.id.etFormat, "+1,*2");
		// With count 2, "+1,*2" applies one operation to each placeholder: row 1 gives 2键2 and row
		// 2 gives 3键4.
		type(edit, R.id.etNumber, "2");
		ok(edit);
		assertEquals(Arrays.asList("2键2", "3键4"), ((MasterString)sub.m_master).m_valueList.subList(1, 3));
	}

	@Test
	public void linkPairsStayInRangeAndStepPerSide()
	{
		startMain();
		// Master 3 of function row 1 holds left-right pairs; 11-5 is refused as out of range.
		SubActivity sub = openSub(1, 3);
		AlertDialog edit = tapSub(sub, 0);
		type(edit, R.id.etLeftValue, "11");
		type(edit, R.id.etRightValue, "5");
		ok(edit);
		assertTrue(ShadowToast.showedToast("编程值要在最小值和最大值之间!"));
		edit = tapSub(sub, 0);
		type(edit, R.id.etLeftValue, "3");
		type(edit, R.id.etRightValue, "5");
		// An overflowing count leaves row 0 at 1-2.
		type(edit, R.id.etNumber, "99999999999");
		ok(edit);
		assertEquals("1-2", ((MasterLink)sub.m_master).m_valueList.get(0));
		edit = tapSub(sub, 0);
		type(edit, R.id.etLeftValue, "3");
		type(edit, R.id.etRightValue, "5");
		// With left step 2, right step 10 and count 3, the left side runs 3, 5, 7 and the right
		// side 5, 15, 25, with 25 clamped to 20.
		type(edit, R.id.etLeftStep, "2");
		type(edit, R.id.etRightStep, "10");
		type(edit, R.id.etNumber, "3");
		ok(edit);
		assertEquals(Arrays.asList("3-5", "5-15", "7-20"), ((MasterLink)sub.m_master).m_valueList);
	}
}
