/*
 * Shows one progress dialog at a time, kept in the static m_progressControl, for connecting,
 * sending data, programming and saving. Each start method that takes a Context builds and shows a
 * new dialog and sets m_isShow. The matching result methods reuse that dialog: they change its
 * text, show the OK button and, in most cases, hide the progress indicator, so they must come
 * after a start call. The OK button or quitProgress dismisses the dialog and clears m_isShow.
 */
package com.example.estoolss;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

//进度显示控制类
public class ProgressControl extends Dialog
{
	TextView m_tvTitle;
	TextView m_tvMessage;
	Button m_btnOk;
	ProgressBar m_progressBar;
	
	String m_title;
	String m_message;
	boolean m_isSmall;
	/**
	 * True from a start call until OK is pressed or quitProgress runs; read through isShow.
	 */
	static boolean m_isShow = false;
	static ProgressControl m_progressControl;//进度显示窗口
	
	public ProgressControl(Context context, String title, String message, boolean isSmall)
	{
		super(context, R.style.MyDialog);
		m_title = title;
		m_message = message;
		m_isSmall = isSmall;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// progress_small is used for the connect, program and save waits, and progress_horizontal
		// for data sending, whose bar setProgress moves.
		if(m_isSmall)
			setContentView(R.layout.progress_small);
		else
			setContentView(R.layout.progress_horizontal);
		// Back cannot close the dialog; only the OK button or quitProgress can.
		setCancelable(false);
		m_tvTitle = (TextView)findViewById(R.id.tvTitle);
		m_tvMessage = (TextView)findViewById(R.id.tvMessage);
		m_btnOk = (Button)findViewById(R.id.btnOk);
		m_progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
		m_tvTitle.setText(m_title);
		m_tvMessage.setText(m_message);
		m_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				m_isShow = false;
			}
		});
		// The button stays hidden until a result method shows it, so the dialog cannot be closed
		// while work is running.
		m_btnOk.setVisibility(Button.GONE);
	}
	
	public void setTitle(String title)
	{
		m_title = title;
		// The view fields are set in onCreate, which runs during the first show(), so these
		// setters need show() to have been called first.
		m_tvTitle.setText(m_title);
	}
	public void setMessage(String message)
	{
		m_message = message;
		m_tvMessage.setText(m_message);
	}
	public void setButtonVisibility(int visibility)
	{
		m_btnOk.setVisibility(visibility);
	}
	public void hideProgress()
	{
		m_progressBar.setVisibility(ProgressBar.INVISIBLE);
	}
	public void showProgress()
	{
		m_progressBar.setVisibility(ProgressBar.VISIBLE);
	}
	
	
	static void quitProgress()
	{
        // Dismisses the dialog last created by a start method.
        m_progressControl.dismiss();
        m_isShow = false;
	}
	
	static boolean isShow()
	{
		return m_isShow;
	}
	
	/*********************************
	 * 连接时的进度控制
	 *********************************/
	static void showConnecting(Context context)
	{
		m_progressControl = new ProgressControl(context, "连接设备", "正在连接设备，请稍候", true);
		m_progressControl.show();
		//设置正在显示
		m_isShow = true;
	}
	
	static void showConnectOk()
	{
		m_progressControl.setTitle("连接成功");
		m_progressControl.setMessage("已经成功连接到设备");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
	
	static void showConnectFailure()
	{
		m_progressControl.setTitle("连接失败");
		m_progressControl.setMessage("请重启设备再连接");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
	
	static void showPswError()
	{
		m_progressControl.setTitle("提示");
		m_progressControl.setMessage("密码错误，与设备连接断开");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
	
	static void showPswErrorEx(Context context)
	{
		// Builds and shows its own dialog instead of reusing an open one, and opens straight in
		// the result state with the button visible.
		m_progressControl = new ProgressControl(context, "提示", "密码错误，与设备连接断开", true);
		m_progressControl.show();
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
		//设置正在显示
		m_isShow = true;
	}
	
	/*********************************
	 * 发送数据时的进度控制
	 *********************************/
	static void showDataSending(Context context)
	{
		m_progressControl = new ProgressControl(context, "发送数据", "正在发送数据，请稍候", false);
		m_progressControl.show();
		//设置正在显示
		m_isShow = true;
	}
	
	static void setProgress(int step)
	{
		// step goes to the bar unchanged; it appears as a bar only in the dialog from
		// showDataSending.
		m_progressControl.m_progressBar.setProgress(step);
	}
	
	static void showSendComplete()
	{
		m_progressControl.setTitle("发送完成");
		m_progressControl.setMessage("数据已经发送完成");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
	
	static void showSendFailure()
	{
		m_progressControl.setTitle("发送超时");
		m_progressControl.setMessage("请重启设备再发送");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
	
	/*********************************
	 * 设备编程控制
	 *********************************/
	static void showProgramStart(Context context)
	{
		m_progressControl = new ProgressControl(context, "编程开始", "正在开始编程...", true);
		m_progressControl.show();
		//设置正在显示
		m_isShow = true;
	}
	static void showProgramWait(String title)
	{
		m_progressControl.setTitle("编程等待");
		m_progressControl.setMessage(title);
		// Unlike the other result methods, the progress indicator stays visible and only the
		// button is shown.
		m_progressControl.setButtonVisibility(Button.VISIBLE);
	}
	
	/*********************************
	 * 参数保存控制
	 *********************************/
	static void showSaveStart(Context context)
	{
		m_progressControl = new ProgressControl(context, "保存数据", "正在保存数据...", true);
		m_progressControl.show();
		//设置正在显示
		m_isShow = true;
	}
	static void showSaveComplete()
	{
		m_progressControl.setTitle("保存数据");
		m_progressControl.setMessage("数据保存完成！");
		m_progressControl.setButtonVisibility(Button.VISIBLE);
		m_progressControl.hideProgress();
	}
}
