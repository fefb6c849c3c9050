/*
 * Main screen: it loads device data from SD-card files, starts the receive and send network
 * modules, and lists the visible functions with a send button on each row. It also handles
 * sending, the menu, saving and shutdown. Received frames and send timeouts reach the static
 * m_rcvMessageHandler, which passes them to the activity held in m_mainActivity. Command holds the
 * shared connection and transfer state (m_connectOk, m_dataSending and the byte counters); the
 * send paths set it, and the response and timeout handlers advance or clear it. Shutdown runs
 * notifyClose, then the receive module's prepareClose, then handleClose.
 */
package com.example.estoolss;

import Data.Common;
import Data.Device;
import Data.Function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
	/**
	 * Set by loadData. It is null when there is no SD card or an exception occurs before the
	 * Device is built.
	 */
	static public Device m_Device = null;
	/**
	 * Decides whether the save menu item and quitting write the device data before going on.
	 */
	static public boolean m_deviceChanged = false;
	/**
	 * Read by the static handler. It is cleared in handleClose so that messages arriving after
	 * closing are dropped.
	 */
	static MainActivity m_mainActivity = null;
	
	RecvModule m_recvModule;
	SendModule m_sendModule;
	
	/**
	 * Index chosen in whichever single-choice dialog is open. The menu and sound dialogs share it,
	 * and it is read when OK is pressed.
	 */
	int m_selectItem = -1;
	Handler m_closeHandler;
	Runnable m_closeRunnable;

	CodeAdapter m_adapter;
	ListView m_lstCode;
	List<Function> m_codeList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code);

		m_mainActivity = this;
		Command.init();
		// m_isFirstRun is reset before the helper is built and loadGlobal runs, so loadData sees
		// only a value set during these two steps.
		UserHelper.m_isFirstRun = false;
		UserHelper dbHelper = new UserHelper(this);
		dbHelper.close();
		Global global = new Global();
		UserHelper.loadGlobal(global);

		if (!loadData(UserHelper.m_isFirstRun))
			Common.Notify(this, "载入数据失败!");
		// Frames sent and received are logged to <SD>/EsToolInfo/log; handleClose closes it.
		RecordLog.open("EsToolInfo");

		// Without a send module the activity finishes. The list and menu are set up only once the
		// network is up, after Command has been given the send module.
		if(!startThread())
		{
			Common.Notify(this, "网络启动失败!");
			finish();
		}
		else
		{
			Command.m_sendModule = m_sendModule;
			initCodeList();

			ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
			ivMenu.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v)
				{
					onSelectMenu();
				}
			});
		}
	}

	/**
	 * On first run all three files are copied to the SD folder. Later runs restore only missing
	 * files and tell the user. Returns false when there is no SD card or the files can't be
	 * copied or loaded.
	 */
	private boolean loadData(boolean isFirstRun)
	{
		try
		{
			m_Device = null;
			String sFilePath, sLocalPath, sRemotePath, sSoundPath;
			String sdCardPath = Common.getSDPath();
		
			if(sdCardPath == null)
			{
				Common.Notify(this, "你的手机没有SD卡！");
				return false;
			}
			
			sFilePath = sdCardPath + "/EsToolInfo";
			File fileFolder = new File(sFilePath);
			// mkdir creates only the last folder in the path.
			if(!fileFolder.exists())
				fileFolder.mkdir();
			
			sLocalPath = sdCardPath + "/EsToolInfo/local.data";
			sRemotePath = sdCardPath + "/EsToolInfo/remote.data";
			sSoundPath = sdCardPath + "/EsToolInfo/s_file1.wav";
			
			if(isFirstRun)
			{
				Common.copyBigDataToSD(this, sLocalPath, "local.data");
				Common.copyBigDataToSD(this, sRemotePath, "remote.data");
				Common.copyBigDataToSD(this, sSoundPath, "s_file1.wav");
			}
			else
			{
				boolean isNotify = false;
				File fileLocal = new File(sLocalPath);
				File fileRemote = new File(sRemotePath);
				File fileSound = new File(sSoundPath); 

				if(!fileSound.exists())
				{
					Common.copyBigDataToSD(this, sSoundPath, "s_file1.wav");
					isNotify = true;
				}

				if(!fileLocal.exists())
				{
					Common.copyBigDataToSD(this, sLocalPath, "local.data");
					isNotify = true;
				}
				
				if(!fileRemote.exists())
				{
					Common.copyBigDataToSD(this, sRemotePath, "remote.data");
					isNotify = true;
				}
				
				if(isNotify)
					Common.Notify(this, "你的配置数据已被删除，系统将自动恢复到默认数据");
			}
			
			// The Device is built from both paths even if a copy failed. The return value is
			// loadLocalData's result, and an exception makes it false.
			m_Device = new Device(sLocalPath, sRemotePath);
			return m_Device.loadLocalData();
		}
	    catch (Exception e)
	    {
	            e.printStackTrace();
	    }

		return false;
	}

	/**
	 * Child views of one row, kept as the row view's tag so that a recycled row skips
	 * findViewById.
	 */
	class Holder
	{
		public TextView tvCodeId;
		public TextView tvCodeName;
		public Button btnSend;
	}

	public class CodeAdapter extends BaseAdapter
	{
		int m_selectedPos = -1;
		private LayoutInflater m_inflater = null;
		private List<Function> m_funList = null;
		private View.OnClickListener m_listener;

		public CodeAdapter(Context context, List<Function> list)
		{
			m_inflater = LayoutInflater.from(context);
			m_funList = list;

			// One listener is shared by every row's send button. The row position comes from the
			// button's tag, which getView sets.
			m_listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int codePos;

					codePos = (Integer)v.getTag();
					handleSendCode(codePos);
				}
			};
		}

		@Override
		public int getCount()
		{
			return m_funList == null ? 0: m_funList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_funList == null ? null : m_funList.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		public void setSelectedPos(int iPos)
		{
			m_selectedPos = iPos;
		}

		public int getSelectedPos()
		{
			return m_selectedPos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			Holder holder = null;

			if(convertView == null)
			{
				holder = new Holder();
				convertView = m_inflater.inflate(R.layout.list_item_code, null);
				holder.tvCodeId = (TextView)convertView.findViewById(R.id.tvCodeId);
				holder.tvCodeName = (TextView)convertView.findViewById(R.id.tvCodeName);
				holder.btnSend = (Button)convertView.findViewById(R.id.btnSend);
				convertView.setTag(holder);
			}
			else
				holder = (Holder)convertView.getTag();

			// Both texts and the tag are rewritten every time because a recycled view may hold
			// another row's data. getCount returns 0 for a null list, so this only runs with a
			// list present.
			Function function = m_funList.get(position);
			holder.tvCodeId.setText(String.valueOf(function.m_id));
			holder.tvCodeName.setText(function.m_name);
			holder.btnSend.setOnClickListener(m_listener);
			holder.btnSend.setTag(position);

			return convertView;
		}
	}
	
	private void initCodeList()
	{
		// Only functions whose m_hide is 0 are listed, so list positions can differ from positions
		// in m_funcList. handleSendCode indexes m_codeList with them.
		m_codeList = new ArrayList<Function>();
		if(m_Device != null)
		{
			for(int i = 0; i < m_Device.m_funcList.size(); i++)
			{
				if(m_Device.m_funcList.get(i).m_hide == 0)
					m_codeList.add(m_Device.m_funcList.get(i));
			}
		}
		
		m_lstCode = (ListView)findViewById(R.id.lstCode);
        registerForContextMenu(m_lstCode);
        
        if(m_Device == null)
        	m_adapter = new CodeAdapter(this, null);
        else
        	m_adapter = new CodeAdapter(this, m_codeList);

		m_lstCode.setAdapter(m_adapter);
		// The row's list position is passed to MasterActivity as "code_pos".
		m_lstCode.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				m_adapter.setSelectedPos(position);
				m_adapter.notifyDataSetInvalidated();

				Intent intent = new Intent(MainActivity.this, MasterActivity.class);
				intent.putExtra("code_pos", position);
				startActivity(intent);
			}
		});
	}

	private void onSelectMenu()
	{
		// The last item, the device name, is empty without a loaded m_Device. It falls to the
		// default case and does nothing.
		String name = (m_Device == null) ? "" : m_Device.m_name;
		String items[] = { "发送所有命令", "发送语音", "保存数据", "帮助", "退出程序", name };
		// The first item starts out selected, so pressing OK without touching the list sends all
		// commands.
		m_selectItem = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(	MainActivity.this, R.style.AppTheme));

		builder.setTitle("操作类型选择");
		builder.setSingleChoiceItems(items, m_selectItem, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					m_selectItem = which;
				}
			});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (m_selectItem)
					{
						case 0:
							handleSendDevice();
						break;

						case 1:
							onSendSound();
						break;

						// Saving happens only when data changed. onSave(false) stays on this
						// screen afterwards.
						case 2:
							if(m_deviceChanged)
								onSave(false);
							else
								Common.Notify(MainActivity.this, "数据没有变化");
						
						break;
							
						case 3:
							onHelp();
						break;

						case 4:
							handleQuit();
						break;

						default:
						break;
					}
				}
			});

		builder.setNegativeButton("取消", null);
		AlertDialog ad = builder.create();
		ad.show();
	}

	private void onSendSound()
	{
		// A missing device and a null name list both mean there is nothing to offer.
		CharSequence[] soundNames = (m_Device == null) ? null : m_Device.getSoundNames();

		if(soundNames == null)
			Common.Notify(this, "没有可发送的语音");
		else
		{
			// -1 starts with no item chosen, so pressing OK without a choice does nothing.
			m_selectItem = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AppTheme));
	
			builder.setTitle("请选择要发送的语音");
			builder.setSingleChoiceItems(soundNames, m_selectItem, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_selectItem = which;
					}
				});
	
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,	int which)
						{
							if (-1 != m_selectItem)
							{
								// The dialog index becomes a sound id through the device. -1 means
								// that entry has no id.
								int soundId = m_Device.getSoundId(m_selectItem);
								if (-1 != soundId)
								{
									if(!Command.getSoundInfo(m_Device, soundId))
										Common.Notify(MainActivity.this, "打开语音文件失败!");
									else
									{
										// The sound flag makes sendProgramData send sound frames.
										// Later frames are sent from handleRsp each time a 170
										// response arrives.
										Command.m_dataSending = true;
										Command.sendProgramData(true);
										ProgressControl.showDataSending(MainActivity.this);
									}
								}
							}
						}
					});
	
			builder.setNegativeButton("取消", null);
			AlertDialog ad = builder.create();
			ad.show();
		}
	}
	
	/**
	 * Without a connection, a press starts connecting and nothing is queued. While a transfer
	 * runs, presses are ignored. The position comes from the row button's tag.
	 */
	private void handleSendCode(int codePosition)
	{
		if(Command.m_connectOk)
		{
			if(!Command.m_dataSending)
			{
				Function function = m_codeList.get(codePosition);
				if (function != null)
				{
					if(!Command.getSendInfo(m_Device, function))
						Common.Notify(MainActivity.this, "打开数据文件失败");
					else
					{
						Command.m_dataSending = true;
						Command.sendProgramData(false);
						ProgressControl.showDataSending(MainActivity.this);
					}
				}	
			}
		}
		else
			Command.handleConnect(this);
	}
	
	/**
	 * Same gating as handleSendCode, but getSendInfo is given the whole device rather than one
	 * function.
	 */
	private void handleSendDevice()
	{
		if(Command.m_connectOk)
		{
			if(!Command.m_dataSending)
			{
				if(!Command.getSendInfo(m_Device))
					Common.Notify(MainActivity.this, "打开数据文件失败");
				else
				{
					Command.m_dataSending = true;
					Command.sendProgramData(false);
					ProgressControl.showDataSending(MainActivity.this);
				}
			}
		}
		else
			Command.handleConnect(this);
	}

	private void handleQuit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AppTheme));

		builder.setTitle("确定要退出吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// With unsaved changes, onSave(true) saves first and then calls notifyClose after
				// the save notice.
				if(m_deviceChanged)
					onSave(true);
				else
					notifyClose();
			}
		});

		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	private void onHelp()
	{
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	private void notifyClose()
	{
		if(Command.m_connectOk)
			Command.sendSingleReq(Command.e_single_quit_program);

		// The 3000 ms timer below closes the activity if MSG_CLOSE_COMPLETE does not arrive first.
		m_recvModule.prepareClose(this);

		m_closeHandler = new Handler();
		m_closeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				handleClose();
			}
		};

		m_closeHandler.postDelayed(m_closeRunnable, 3000);
	}

	private void handleClose()
	{
		RecordLog.close();
		// Removing the runnable stops the timer from running handleClose a second time after
		// MSG_CLOSE_COMPLETE. If the timer fires first, the null m_mainActivity makes the handler
		// drop the later message.
		m_closeHandler.removeCallbacks(m_closeRunnable);
		m_mainActivity = null;
		finish();
	}

	private void onSave(boolean needExit)
	{
		ProgressControl.showSaveStart(MainActivity.this);
		final boolean exitFlag = needExit;
		
		// The Handler is created on the UI thread, so posting with a 300 ms delay lets this call
		// return and the start notice appear before saveDevice runs on that thread.
		Handler handler = new Handler();
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				m_Device.saveDevice();
				m_deviceChanged = false;
				onSaveOkNotify(exitFlag);
			}
		};
		
		handler.postDelayed(runnable, 300);
	}

	private void onSaveOkNotify(boolean needExit)
	{
		ProgressControl.showSaveComplete();
		
		// With needExit, closing follows 300 ms after the completion notice.
		if(needExit)
		{
			Handler handler = new Handler();
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					notifyClose();
				}
			};
			
			handler.postDelayed(runnable, 300);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens the quit dialog instead. Repeats from a held key are passed on, so one press
		// opens one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			handleQuit();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * This handler is static, and the receive and send modules post to it. It acts on whatever
	 * m_mainActivity holds at that moment.
	 */
	static Handler m_rcvMessageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (null == m_mainActivity)
				return;

			switch (msg.what)
			{
				case RecvModule.MSG_RECV_COMMAND:			//收到数据包
					Bundle bundle = msg.getData();
					RecvPacket rcvPacket = (RecvPacket)bundle.getSerializable("packet");
					m_mainActivity.onReceiveHandle(rcvPacket);
					// The packet goes back to the receive module after handling.
					m_mainActivity.m_recvModule.freePacket(rcvPacket);
					break;

				case Remote.MSG_TIMEOUT_NOTIFY:			//发送超时
					// The bundle names the request type and terminal id of the request that got no
					// response.
					Bundle b = msg.getData();
					byte type =	b.getByte("type");
					short terId =	b.getShort("terId");
					m_mainActivity.onSendTimeoutHandle(type, terId);
					break;

				case RecvModule.MSG_CLOSE_COMPLETE:			//关闭
					m_mainActivity.handleClose();
					break;

				default:
					break;
			}
		}
	};

	private boolean startThread()
	{
		// The modules are built only when no receive module is running. The send module shares the
		// receive socket and this handler.
		if(m_recvModule == null || !m_recvModule.isStart())
		{
			try
			{
				m_recvModule = new RecvModule();
				
				if(m_recvModule.startModule(m_rcvMessageHandler))
				{
					m_sendModule = new SendModule();
					m_sendModule.init(m_sendModule, m_recvModule.getSocket(), m_rcvMessageHandler);
				}
				else
					Common.Notify(this, "网络启动失败，请检查再登录");
			}
			catch (Exception ex)
			{
				RecordLog.printExceptionStack(ex);
			}
		}

		// Success depends only on m_sendModule, so a failed startModule or an exception leaves it
		// null and returns false.
		return m_sendModule != null;
	}

	private void onReceiveHandle(RecvPacket rcvPacket)
	{
		// Frames whose IP and port match this app's own address and receive port are ignored. Byte
		// 6 is the command: values below 128 are requests, and 128 and above are responses.
		if(rcvPacket.remoteIp != Command.m_localIp || m_recvModule.getRcvPort() != rcvPacket.remotePort)
		{
		    int cmdType = Common.byte2int(rcvPacket.buffer[6]);
			if(55 ==  cmdType)
				RecordLog.printLog(" 收到：命令字-" + Integer.toHexString(Common.byte2int(rcvPacket.buffer[6])) + ", 类型" + rcvPacket.buffer[14]);
		    else
		    	RecordLog.printLog(" 收到：" + Integer.toHexString(Common.byte2int(rcvPacket.buffer[6])));
							
			if(Common.byte2int(rcvPacket.buffer[6]) < 128)
			{
				// A request from a remote resets its idle count.
				m_sendModule.getRemote(rcvPacket.remoteIp).idleCount = 0;
				handleReceive(rcvPacket);
			}
			else
			{
				// A response is handled only if checkWaitRsp finds a remote waiting for it. The
				// request type is read before recovePacket is called.
				Remote remote = m_sendModule.checkWaitRsp(rcvPacket.remoteIp, rcvPacket.buffer[6]);
				if(remote != null)
				{
					byte type = remote.getReqType();
					remote.recovePacket();
					handleRsp(rcvPacket, type);
				}
			}
		}
	}
	
	private void handleReceive(RecvPacket rcvPacket)
	{
		assert(rcvPacket != null);
		
		byte[] buffer = rcvPacket.buffer;
		int cmdType = Common.byte2int(buffer[6]);			//接收到的命令字
		
		// Command 55 is a single request and is handled on the activity in front. Any other
		// request gets the common response.
		if(55 ==  cmdType)
		{
			Command.handleSingleReq(getCurrentActivity(), buffer);
		}
		else
		{
			Command.sendCommonRsp(rcvPacket);
		}
	}
	
	private void handleRsp(RecvPacket rcvPacket, byte type)
	{
		int rspType = Common.byte2int(rcvPacket.buffer[6]);			//接收到的响应包类型
		// 183 answers a single request. 170 acknowledges a data frame and triggers the next one.
		if(183 ==  rspType)
		{
			Command.handleSingleRsp(getCurrentActivity(), rcvPacket, type);
		}
		else if(170 == rspType)
		{
			if(Command.m_alreadySendBytes < Command.m_waitSendBytes)
			{
				// Example: 3000 of 12000 bytes gives 3000*100/12000 = 25. The int product
				// overflows beyond about 21 million bytes.
				int progress = Command.m_alreadySendBytes * 100 / Command.m_waitSendBytes;
				ProgressControl.setProgress(progress);
				// A sound goes on in sound frames, with the remaining length before the data.
				Command.sendProgramData(Command.m_soundSending);
			}
			else
			{
				// Once every byte is acknowledged, clearing m_dataSending lets a new send start.
				Command.m_dataSending = false;
				ProgressControl.showSendComplete();
			}
		}
	}
	
	private Activity getCurrentActivity()
	{
		Activity activity = MainActivity.this;
		
		// Chosen by which screen's static field is set: SubActivity first, then MasterActivity,
		// otherwise this activity.
		if(SubActivity.m_subActivity != null)
		{
			activity = SubActivity.m_subActivity;
		}
		else if(MasterActivity.m_masterActivity != null)
		{
			activity = MasterActivity.m_masterActivity;
		}
		
		return activity;
	}
	
	private void onSendTimeoutHandle(byte type, short terId)
	{
		switch(type)
		{
			case Command.e_single_connect_req:			//连接请求超时
				// In broadcast mode the count keeps rising: timeouts 1 to 9 resend, and the 10th
				// reports failure and resets the count.
				if(Command.m_broadcast)
				{
					Command.m_connectOk = false;
					Command.m_connecting = false;
					Command.m_connectCount++;
					if(Command.m_connectCount < 10)
						Command.sendSingleReq(Command.e_single_connect_req);
					else
					{
						Command.m_connectCount = 0;
						ProgressControl.showConnectFailure();
					}
				}
				else
				{
					// When not broadcasting, the first timeout resends. The second resets the
					// count, sets the low byte of m_terminalIp to 0xFF and retries in broadcast
					// mode.
					Command.m_connectCount++;
					if(Command.m_connectCount < 2)
						Command.sendSingleReq(Command.e_single_connect_req);
					else
					{
						//改为广播地址重试
						Command.m_connectCount = 0;
						Command.m_terminalIp |= 0xFF;
						Command.sendSingleReq(Command.e_single_connect_req);
						Command.m_broadcast = true;
					}
				}
				break;
				
			// Ends the transfer: clearing m_dataSending lets a new send start, and the open data
			// file is closed.
			case Command.e_single_send_program:			//数据发送超时
				Command.m_dataSending = false;
				Command.closeDataFile();
				ProgressControl.showSendFailure();
				break;
				
			// A lost data frame ends the transfer in the same way.
			case Command.e_program_data:
				Command.m_dataSending = false;
				Command.closeDataFile();
				ProgressControl.showSendFailure();
				break;
				
			default:
				break;
		}
	}
}
