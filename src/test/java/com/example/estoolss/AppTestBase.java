package com.example.estoolss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host would: SD card mounted, MainActivity launched. Each test frees UDP
 * port 4035 and the command log when it ends, since the app's statics outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	MainActivity m_main;

	@Before
	public void mountSdCard()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity.m_deviceChanged = false;
		SubActivity.m_subActivity = null;
		MasterActivity.m_masterActivity = null;
		Command.m_notifyDialog = null;
	}

	@After
	public void freePort()
	{
		if(m_main != null && m_main.m_recvModule != null)
			m_main.m_recvModule.getSocket().close();
		RecordLog.close();
	}

	MainActivity startMain()
	{
		freePort();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_main = controller.get();
		return m_main;
	}

	static File appFile(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "EsToolInfo/" + name);
	}

	static View row(ListView list, int pos)
	{
		return list.getAdapter().getView(pos, null, list);
	}

	static void tapRow(ListView list, int pos)
	{
		list.performItemClick(row(list, pos), pos, pos);
	}

	static String text(View row, int id)
	{
		return ((android.widget.TextView)row.findViewById(id)).getText().toString().trim();
	}

	/** Function row, then master row, as a user taps them: the sub values' screen. */
	SubActivity openSub(int codePos, int masterPos)
	{
		tapRow((ListView)m_main.findViewById(R.id.lstCode), codePos);
		MasterActivity master = next(m_main, MasterActivity.class);
		tapRow((ListView)master.findViewById(R.id.lstMaster), masterPos);
		return next(master, SubActivity.class);
	}

	static ListView subs(SubActivity sub)
	{
		return (ListView)sub.findViewById(R.id.lstSub);
	}

	/** Taps sub value pos in the current mode; in mode 修改 the edit dialog opens. */
	static AlertDialog tapSub(SubActivity sub, int pos)
	{
		tapRow(subs(sub), pos);
		return dialog();
	}

	/** The menu (ivMenu), item which, 确定. */
	void menu(int which)
	{
		m_main.findViewById(R.id.ivMenu).performClick();
		shadowOf(dialog()).clickOnItem(which);
		ok(dialog());
	}

	/** The activity that the last tap started, running. */
	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Where stubs/hosts.sh keeps the terminal stand-in's log, pid and memory image. */
	static final File TERMINAL_DIR = new File(System.getenv().getOrDefault("TERMINAL_DIR", "/tmp/estools-terminal"));

	static String terminalLog()
	{
		try
		{
			return new String(Files.readAllBytes(new File(TERMINAL_DIR, "terminal.log").toPath()), "UTF-8");
		}
		catch (java.io.IOException e)
		{
			return "";
		}
	}

	/** The stand-in's log lines written after mark, a length of the log taken before. */
	static String terminalLogSince(int mark)
	{
		return terminalLog().substring(mark);
	}

	static void killTerminal() throws Exception
	{
		String pid = new String(Files.readAllBytes(new File(TERMINAL_DIR, "terminal.pid").toPath())).trim();
		new ProcessBuilder("kill", pid).start().waitFor();
		Thread.sleep(500);
	}

	static void startTerminal() throws Exception
	{
		new ProcessBuilder("bash", "stubs/hosts.sh").inheritIO().start().waitFor();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void type(AlertDialog dialog, int id, String text)
	{
		((EditText)dialog.findViewById(id)).setText(text);
	}

	static String progressTitle()
	{
		return ProgressControl.m_progressControl.m_tvTitle.getText().toString();
	}

	/** A send tap while not connected: 是 to connect, then the password; the terminal's answer. */
	void connect(String password)
	{
		row((ListView)m_main.findViewById(R.id.lstCode), 0).findViewById(R.id.btnSend).performClick();
		ok(dialog());
		type(dialog(), R.id.etPassword, password);
		ok(dialog());
	}

	void connectOk()
	{
		connect("123456");
		waitFor(() -> !Command.m_connecting);
		advance(2000);
	}

	static void advance(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, answers from the network arriving in real time. */
	static boolean waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 5000;
		while(System.currentTimeMillis() < end)
		{
			idle();
			if(condition.getAsBoolean())
				return true;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}
}
