/*
 * Shows the sub-entries of one master entry and lets the user edit, send or read them. The master
 * is taken from the shared MasterActivity.m_code list at the "master_pos" intent extra. A radio
 * group sets m_operateType, and a row tap then routes to an edit dialog or to a send or read
 * request built on Command's static state. Edit dialogs write into the master's m_valueList, set
 * MainActivity.m_deviceChanged and refresh the adapter. Row names come from StringFormat's shared
 * state, which onCreate loads from the master's name and format before the list is built.
 */
package com.example.estoolss;

import Data.Common;
import Data.Function;
import Data.Master;
import Data.MasterBit;
import Data.MasterLink;
import Data.MasterNum1;
import Data.MasterNum2;
import Data.MasterNum3;
import Data.MasterNumString;
import Data.MasterString;
import Data.StringFormat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SubActivity extends Activity {
	
	/**
	 * Static handle to the current instance, set in onCreate and set back to null in handleQuit by
	 * the back icon and the back key.
	 */
	static SubActivity m_subActivity = null;

	/**
	 * Taken from MasterActivity.m_code rather than built here; its m_id goes into Command.m_codeId
	 * before each send or read.
	 */
	Function m_code = null;
	/**
	 * Element of m_code.m_masterList picked by the intent extra; its m_type decides which subclass
	 * cast, dialog and row formatting apply, and getSubNumber sets the row count.
	 */
	Master m_master = null;
	
	int m_operateType = 0;		// 操作类型, 0 修改参数， 1 发送参数，2 读取参数
	ListView m_lstSub;
	SubAdapter m_adapter;
	RadioGroup m_rgOperate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);

		m_subActivity = this;
		
		m_code = MasterActivity.m_code;
		Intent intent = getIntent();
		// A missing extra falls back to 0, so the first master in the list is shown.
		int masterPos = intent.getIntExtra("master_pos", 0);
		m_master = m_code.m_masterList.get(masterPos);
		// Must run before the adapter is built, because synSubName takes only a position and so
		// depends on the format the last decodeSubName call set.
		StringFormat.decodeSubName(m_master.m_name, m_master.m_format);
		
		initCodeList();
		
		TextView tvName = (TextView) findViewById(R.id.tvName);
		String result="";
		// Drops every "%d" placeholder for the title, e.g. "Zone%d" shows as "Zone".
		result = m_master.m_name.replace("%d","");
		tvName.setText(result);
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new ImageView.OnClickListener() {	//"返回"单击事件
			
			public void onClick(View v) {
				handleQuit();
			}
		});
		
		m_rgOperate = (RadioGroup) findViewById(R.id.rgOperate);
		// Only records the mode; it takes effect on the next row tap, and an unknown id keeps the
		// previous mode.
		m_rgOperate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId)
				{
					case R.id.rbMod:
						m_operateType = 0;
						break;
						
					case R.id.rbSend:
						m_operateType = 1;
						break;
						
					case R.id.rbRead:
						m_operateType = 2;
						break;
						
					default:
						break;
				}				
			}
		});
	}

	/**
	 * Binds the adapter, registers the list for a context menu and installs the tap handler that
	 * dispatches on m_operateType.
	 */
	private void initCodeList()
	{
		m_lstSub = (ListView) findViewById(R.id.lstSub);
		registerForContextMenu(m_lstSub);
		
		m_adapter = new SubAdapter(this);
		m_lstSub.setAdapter(m_adapter);

		// 注册单击事件
		m_lstSub.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{	
				// The tapped row is stored in the adapter and the list is invalidated before the
				// chosen action runs.
				m_adapter.setSelectedPos(position);
				m_adapter.notifyDataSetInvalidated();

				switch (m_operateType)
				{
					case 0:
						onChangeSubValue(position);
						break;
						
					case 1:
						handleSendSub(position);
						break;
						
					case 2:
						handleReadSub(position);
						break;
						
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Without a connection this only starts connecting, so the tap is not queued. While
	 * m_dataSending is set, the tap is ignored.
	 */
	private void handleSendSub(int subPosition)
	{
		if (Command.m_connectOk)
		{
			if (!Command.m_dataSending)
			{
				// Command's static ids must be filled before getSubSendData and sendSingleReq. The
				// byte cast keeps the low 8 bits, so a position of 200 is stored as -56.
				Command.m_codeId = m_code.m_id;
				Command.m_masterId = m_master.m_id;
				Command.m_subId = (byte) subPosition;

				// On failure only a notice is shown: nothing is sent and m_dataSending is left as
				// it was.
				if (!Command.getSubSendData(m_master, subPosition)) {
					Common.Notify(this, "打开数据文件失败");
				} else {
					// Only send type 3 sets m_dataSending, which blocks further sends and reads
					// from this screen while it stays set. Other types show the program-start
					// progress instead.
					byte sendType = Command.getSendType(m_master);
					if (Command.e_single_send_program == sendType) {
						Command.m_dataSending = true;
						ProgressControl.showDataSending(this);
					} else {
						Command.m_dataSending = false;
						ProgressControl.showProgramStart(this);
					}
					// The request is sent after the matching progress display is opened.
					Command.sendSingleReq(sendType);
				}	
			}
		}
		else{
			Command.handleConnect(this);
		}		
	}
	
	/**
	 * Uses the same guards as sending: it needs a connection and no send in progress, or else it
	 * only starts connecting. It sends the read-program type, or the inquiry type when the master
	 * IsWirelessOrRequire. It neither sets m_dataSending nor opens a progress display here.
	 */
	private void handleReadSub(int subPosition){
		if (Command.m_connectOk)
		{
			if (!Command.m_dataSending)
			{
				Command.m_codeId = m_code.m_id;
				Command.m_masterId = m_master.m_id;
				Command.m_subId = (byte) subPosition;

				byte singleType = Command.e_single_read_program;
				if (m_master.IsWirelessOrRequire())
				{
					singleType = Command.e_single_inquery_req;
				}
				
				Command.sendSingleReq(singleType);
			}
		}
		else{
			Command.handleConnect(this);
		}		

	}

	/**
	 * Chooses the edit dialog by master type; a type not listed here does nothing. Password and
	 * numeric-string types share one dialog because both are MasterNumString, and string and IP
	 * types share one because both are MasterString.
	 */
	private void onChangeSubValue(int subPosition)
	{
		switch (m_master.m_type)
		{
			case Master.e_type_bit:		// 位
			case Master.e_type_num1:		// 8位无符号	
			case Master.e_type_num2:		// 8位有符号
			case Master.e_type_num3:		// 16位无符号
			case Master.e_type_num4:		// 16位有符号
			case Master.e_type_num5:		// 32位有符号
				onChangeNumber(subPosition);
				break;
				
			case Master.e_type_psw:		// 密码
			case Master.e_type_numstring:
				onChangePassword(subPosition);
				break;
				
			case Master.e_type_string:		// 字符串
			case Master.e_type_ip:
				onChangeString(subPosition);
				break;
				
			case Master.e_type_link:	// 链接
				onChangeLink(subPosition);
				break;
				
			default:
				break;			
		}
		
	}
	
	/**
	 * The dialog takes a value, an optional count (default 1) and a format string. An IP value is
	 * checked first. A count that is not a number throws, the exception is caught and printed, and
	 * nothing is written.
	 */
	private void onChangeString(int subPos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		final View subView = LayoutInflater.from(this).inflate(R.layout.mod_string, null);
		final MasterString masterString = (MasterString)m_master;
		final int subPosition = subPos;

		// set message and title.
		builder.setView(subView);
		builder.setTitle("修改从码");
		builder.setMessage("最大长度为：" + masterString.mLength);
		
		// 确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 获得"值"控件数据
				EditText etValue = (EditText) subView.findViewById(R.id.etValue);
				String sValue = etValue.getText().toString();
				if (null == sValue || sValue.isEmpty())
				{
					Common.Notify(SubActivity.this, "编程值不能为空！");
					return;
				}
				
				if (Master.e_type_ip == m_master.m_type)
				{
					if (!Common.checkIpaddress(SubActivity.this, sValue))
					{
						Common.Notify(SubActivity.this, "ip地址的格式不正确");
						return;
					}
				}
				
				try
				{
					// 获得"数量"控件数据
					int iNumber = 1;
					EditText etNumber = (EditText) subView.findViewById(R.id.etNumber);
					String sNumber = etNumber.getText().toString();
					if (null != sNumber && !sNumber.isEmpty())
					{
						iNumber = Integer.parseInt(sNumber);
					}
				
					// 获得"系列化"控件数据
					EditText etFormat = (EditText) subView.findViewById(R.id.etFormat);
					String sFormat = etFormat.getText().toString();
					// The typed value must match the format before any entry is changed.
					if (!StringFormat.nameFormatCheck(sValue, sFormat))
					{
						Common.Notify(SubActivity.this, "编程值与系列化不匹配。");
						return;
					}
				
					// Points StringFormat at the typed value and format so synSubName below yields
					// the serialized names.
					StringFormat.decodeSubName(sValue, sFormat);
					
					int modifyPos = subPosition;
					MasterString masterString = (MasterString)m_master;
					// Writes consecutive entries from the tapped row. With row 3, count 5 and 6
					// entries, rows 3, 4 and 5 are written before the list end stops the loop.
					for (int i = 0; i < iNumber && modifyPos < masterString.m_valueList.size(); i++)
					{
						String subValue = StringFormat.synSubName(modifyPos);					
						// Compares the GB2312 byte length, where a Chinese character takes two
						// bytes and ASCII takes one. The first name that is too long stops the
						// loop, and names already written stay.
						if (subValue.getBytes("GB2312").length > masterString.mLength)
						{
							break;
						}
						
						masterString.m_valueList.set(modifyPos, subValue);
						modifyPos++;
						MainActivity.m_deviceChanged = true;
					}
		
					// The flag is static and may still be true from earlier edits, so the refresh
					// can run even when nothing was written here.
					if (MainActivity.m_deviceChanged)
					{
						m_adapter.notifyDataSetChanged();
					}
					// Puts the master's own name format back, since the list rows read their
					// names through synSubName.
					StringFormat.decodeSubName(masterString.m_name, masterString.m_format);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}


	/**
	 * Link values are "left-right" integer pairs, and mMinValue and mMaxValue use the same form.
	 * Each side has its own range and an optional step. Empty value fields are rejected. Any parse
	 * failure is caught and printed, and no entry is changed.
	 */
	private void onChangeLink(int subPos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		final View subView = LayoutInflater.from(this).inflate(R.layout.mod_link, null);
		final MasterLink masterLink = (MasterLink)m_master;
		final int subPosition = subPos;

		// set message and title.
		builder.setView(subView);
		builder.setTitle("修改从码");
		builder.setMessage("最小值:" + masterLink.mMinValue + "最大值:" + masterLink.mMaxValue);
		
		// 确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 获得"值"控件数据
				EditText etLeftValue = (EditText) subView.findViewById(R.id.etLeftValue);
				EditText etRightValue = (EditText) subView.findViewById(R.id.etRightValue);
				
				String sLeftValue = etLeftValue.getText().toString();
				String sRightValue = etRightValue.getText().toString();
				if (null == sLeftValue || sLeftValue.isEmpty() || null == sRightValue || sRightValue.isEmpty())
				{
					Common.Notify(SubActivity.this, "编程值不能为空！");
					return;
				}
				
				try {
					MasterLink masterLink = (MasterLink)m_master;
				
					// Splits at the first '-' after the first character, so a side may be negative.
					String sMinValue = masterLink.mMinValue;
					// Starting the search at index 1 lets the left side be negative: for "-5-10"
					// the dash is found at index 2, so left is "-5" and right is "10". A bound
					// with no separator makes substring throw, which the catch handles.
					int iPos = sMinValue.indexOf('-', 1);
					String sLeft = sMinValue.substring(0, iPos);
					String sRight = sMinValue.substring(iPos + 1, sMinValue.length());
					int minLeftValue = Integer.parseInt(sLeft);
					int minRightValue = Integer.parseInt(sRight);
				
					String sMaxValue = masterLink.mMaxValue;
					iPos = sMaxValue.indexOf('-', 1);
					sLeft = sMaxValue.substring(0, iPos);
					sRight = sMaxValue.substring(iPos + 1, sMaxValue.length());
					int maxLeftValue = Integer.parseInt(sLeft);
					int maxRightValue = Integer.parseInt(sRight);
				
					int iValueLeft = Integer.parseInt(sLeftValue);
					int iValueRight= Integer.parseInt(sRightValue);
					// The typed pair must lie inside both ranges, side by side, before any
					// stepping.
					if (iValueLeft < minLeftValue || iValueLeft > maxLeftValue || iValueRight < minRightValue || iValueRight > maxRightValue)
					{
						Common.Notify(SubActivity.this, "编程值要在最小值和最大值之间!");
						return;
					}
								
					// 获得"数量"控件数据
					int iNumber = 1;
					EditText etNumber = (EditText) subView.findViewById(R.id.etNumber);
					String sNumber = etNumber.getText().toString();
					if (null != sNumber && !sNumber.isEmpty())
					{
						iNumber = Integer.parseInt(sNumber);
					}
								
					// 获得"步长"控件数据
					int iStepLeft = 0;
					EditText etLeftStep = (EditText) subView.findViewById(R.id.etLeftStep);
					String sStepLeft = etLeftStep.getText().toString();
					if (null != sStepLeft && !sStepLeft.isEmpty())
					{
						iStepLeft = Integer.parseInt(sStepLeft);
					}
				
					// 获得"步长"控件数据
					int iStepRight = 0;
					EditText etRightStep = (EditText) subView.findViewById(R.id.etRightStep);
					String sStepRight = etRightStep.getText().toString();
					if (null != sStepRight && !sStepRight.isEmpty())
					{
						iStepRight = Integer.parseInt(sStepRight);
					}
				
					int modifyPos = subPosition;

					// One step is taken off first so the first pass adds it back and writes the
					// typed value. For left 3, step 2, count 3 and max 6, the left sides written
					// are 3, 5 and then 6, because 7 is clamped.
					iValueLeft -= iStepLeft;
					iValueRight -= iStepRight;
					for (int i = 0; i < iNumber && modifyPos < masterLink.m_valueList.size(); i++)
					{
						iValueLeft += iStepLeft;					
						if (iValueLeft < minLeftValue)
						{
							iValueLeft = minLeftValue;
						}
						else if (iValueLeft > maxLeftValue)
						{
							iValueLeft = maxLeftValue;
						}					
					
						iValueRight += iStepRight;					
						if (iValueRight < minRightValue)
						{
							iValueRight = minRightValue;
						}
						else if (iValueRight > maxRightValue)
						{
							iValueRight = maxRightValue;
						}					
					
						// Stored in the same "left-right" form the bounds use.
						String sValue = String.valueOf(iValueLeft) + "-" + iValueRight;
						masterLink.m_valueList.set(modifyPos, sValue);
						modifyPos++;
						MainActivity.m_deviceChanged = true;
					}
		
					if (MainActivity.m_deviceChanged)
					{
						m_adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	
	/**
	 * A numeric-string or password value must be exactly mLength GB2312 bytes. The same value is
	 * then copied into count consecutive entries, with no stepping.
	 */
	private void onChangePassword(int subPos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		final View subView = LayoutInflater.from(this).inflate(R.layout.mod_password, null);
		final MasterNumString masterNumString = (MasterNumString)m_master;
		final int subPosition = subPos;

		// set message and title.
		builder.setView(subView);
		builder.setTitle("修改从码");
		builder.setMessage("长度为：" + masterNumString.mLength);
		
		// 确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 获得"值"控件数据
				EditText etValue = (EditText) subView.findViewById(R.id.etValue);
				String sValue = etValue.getText().toString();
				if (null == sValue || sValue.isEmpty())
				{
					Common.Notify(SubActivity.this, "编程值不能为空！");
					return;
				}
				
				try {
					MasterNumString  masterNumString  = (MasterNumString) m_master;
					// getBytes can throw for the encoding; like a bad count, that is caught and
					// printed, and nothing is written.
					if (sValue.getBytes("GB2312").length != masterNumString.mLength)
					{
						Common.Notify(SubActivity.this, "编程值的长度不正确!");
						return;
					}
					
					// 获得"数量"控件数据
					int iNumber = 1;
					EditText etNumber = (EditText) subView.findViewById(R.id.etNumber);
					String sNumber = etNumber.getText().toString();
					if (null != sNumber && !sNumber.isEmpty())
					{
						iNumber = Integer.parseInt(sNumber);
					}
									
					int modifyPos = subPosition;
					for (int i = 0; i < iNumber && modifyPos < masterNumString.m_valueList.size(); i++)
					{
						masterNumString.m_valueList.set(modifyPos, sValue);
						modifyPos++;
						MainActivity.m_deviceChanged = true;
					}
			
					if (MainActivity.m_deviceChanged)
					{
						m_adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}
	
	
	/**
	 * The message shows a range: 0 to 1 for bit, the MasterNum1 byte bounds for num1 and num2, and
	 * the MasterNum3 short bounds for the other types. The typed value is not range checked here,
	 * because changeNumValue clamps each written value.
	 */
	private void onChangeNumber(int subPos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		final View subView = LayoutInflater.from(this).inflate(R.layout.mod_number, null);
		final int subPosition = subPos;

		int minValue;
		int maxValue;

		if (m_master.m_type == Master.e_type_bit)		// is bit
		{ 
			minValue = 0;
			maxValue = 1;
		}
		else if (Master.e_type_num1 == m_master.m_type || Master.e_type_num2 == m_master.m_type)
		{	
			MasterNum1 masterNum1 = (MasterNum1)m_master;
			minValue = Common.byte2int(masterNum1.mMinValue);
			maxValue = Common.byte2int(masterNum1.mMaxValue);
		}
		else 
		{
			MasterNum3 masterNum3 = (MasterNum3)m_master;
			minValue = Common.short2int(masterNum3.wMinValue);
			maxValue = Common.short2int(masterNum3.wMaxValue);
		}
		
		// set message and title.
		builder.setView(subView);
		builder.setTitle("修改从码");
		builder.setMessage("值范围为：" + minValue + " - " + maxValue);
		
		// 确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// A value, step or count that is not a number throws NumberFormatException here,
				// which is caught and printed, and no entry changes.
				try {
					// 获得"值"控件数据
					EditText etValue = (EditText) subView.findViewById(R.id.etValue);
					String sValue = etValue.getText().toString();
					if (null == sValue || sValue.isEmpty())
					{
						Common.Notify(SubActivity.this, "编程值不能为空！");
						return;
					}
					
					// 获得"步长"控件数据
					int iStep = 0;
					EditText etStep = (EditText) subView.findViewById(R.id.etStep);
					String sStep = etStep.getText().toString();
					if (null != sStep && sStep.length () > 0)
					{
						iStep = Integer.parseInt(sStep);
					}
					
					// 获得"数量"控件数据
					int iNumber = 1;
					EditText etNumber = (EditText) subView.findViewById(R.id.etNumber);
					String sNumber = etNumber.getText().toString();
					if (null != sNumber && !sNumber.isEmpty())
					{
						iNumber = Integer.parseInt(sNumber);
					}
										
					int modifyPos = subPosition;
					int iValue = Integer.parseInt(sValue);
					// The result is assigned, not combined, so a call that writes nothing sets the
					// shared flag to false even if earlier edits had set it.
					MainActivity.m_deviceChanged = changeNumValue(modifyPos, iValue, iNumber, iStep);
			
					if (MainActivity.m_deviceChanged)
					{
						m_adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}
	
	/**
	 * Writes iNumber consecutive entries from modifyPos, starting at iValue and adding iStep each
	 * time. Each value is clamped to the type's range, and the loop stops at the list end. It
	 * returns true only if at least one entry was written, so an unmatched type, a count of 0 or
	 * less, or a start past the end gives false.
	 */
	private boolean changeNumValue(int modifyPos, int iValue, int iNumber, int iStep)
	{
		boolean haveChanged = false;
		
		switch (m_master.m_type)
		{
			case Master.e_type_bit:
			{
				MasterBit masterBit = (MasterBit) m_master;
				
				int i, maxValue = 1;
				// Pre-subtracting the step means the first entry gets iValue itself. For a bit
				// with value 0, step 1 and count 3, it writes 0, 1 and then 1, because 2 is
				// clamped.
				i = iValue - iStep;
				for (int k = 0; k < iNumber && modifyPos < masterBit.m_valueList.size(); k++)
				{
					i += iStep;					
					if (i < 0)
					{
						i = 0;
					}
					else if (i > maxValue)
					{
						i = maxValue;
					}

					Byte bySubValue = (byte) i;
					masterBit.m_valueList.set(modifyPos, bySubValue);
					modifyPos++;
					haveChanged = true;
				}				
				break;
			}
			
			case Master.e_type_num1:
			case Master.e_type_num2:
			{
				MasterNum1 masterNum1 = (MasterNum1) m_master;				
				int minValue = Common.byte2int(masterNum1.mMinValue);
				int maxValue = Common.byte2int(masterNum1.mMaxValue);
				
				int i;
				i = iValue - iStep;
				for (int k = 0; k < iNumber && modifyPos < masterNum1.m_valueList.size(); k++)
				{
					i += iStep;					
					if (i < minValue)
					{
						i = minValue;
					}
					else if (i > maxValue)
					{
						i = maxValue;
					}

					// The byte cast keeps the low 8 bits of the clamped value; reading it back for
					// display goes through byte2int in the adapter.
					Byte bySubValue = (byte) i;
					masterNum1.m_valueList.set(modifyPos, bySubValue);
					modifyPos++;
					haveChanged = true;
				}				
				break;
			}
			
			case Master.e_type_num3:
			case Master.e_type_num4:
			case Master.e_type_num5:
			{
				MasterNum3 masterNum3 = (MasterNum3) m_master;
				int minValue = Common.short2int(masterNum3.wMinValue);
				int maxValue = Common.short2int(masterNum3.wMaxValue);
				
				int i;
				i = iValue - iStep;
				for (int k = 0; k < iNumber && modifyPos < masterNum3.m_valueList.size(); k++)
				{
					i += iStep;					
					if (i < minValue)
					{
						i = minValue;
					}
					else if (i > maxValue)
					{
						i = maxValue;
					}

					// The short cast keeps the low 16 bits of the clamped value.
					Short wSubValue = (short) i;
					masterNum3.m_valueList.set(modifyPos, wSubValue);
					modifyPos++;
					haveChanged = true;
				}				
				break;
			}
			
			default:
				break;
		}

		return haveChanged;
	}
	
	/**
	 * Refreshes the rows for any returned result; the request and result codes are not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * The static handle is cleared before finish so it no longer points at a closing activity.
	 */
	private void handleQuit()
	{
		m_subActivity = null;
		finish();
	}
	
	
	/**
	 * Redraws the rows from the master's current value lists.
	 */
	void updateForChanged()
	{
		m_adapter.notifyDataSetChanged();	
	}
	
	/**
	 * Row views found once per inflated row and kept in its tag, so a recycled row skips
	 * findViewById.
	 */
	class Holder {
		TextView tvSubId;
		TextView tvSubName;
		TextView tvSubValue;
	}
	

	// 自定义适配器类
	public class SubAdapter extends BaseAdapter {

		/**
		 * -1 means no row has been tapped yet.
		 */
		int m_selectedPos = -1;
		private LayoutInflater m_inflater = null;
		
		public SubAdapter(Context context) {

			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count is the master's sub number, or 0 without a master.
			return m_master == null ? 0 : m_master
					.getSubNumber();
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound by position straight from m_master, so no item object is returned and
			// the id equals the position.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}
		
		/* 设置指定项为选中状态 */
		public void setSelectedPos(int iPos)
		{
			m_selectedPos = iPos;
		}

		/* 获取选中项的位置 */
		public int getSelectedPos()
		{
			return m_selectedPos;
		}
	
		/**
		 * Reuses a recycled row when given one, otherwise inflates it and attaches a Holder. The
		 * id column shows the 0-based position.
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup container) {

			Holder holder;
			if (contentView == null) {
				holder =new Holder();	

				contentView = m_inflater.inflate(R.layout.list_item_sub, null);
				holder.tvSubId = (TextView) contentView.findViewById(R.id.tvSubId);
				holder.tvSubName = (TextView) contentView.findViewById(R.id.tvSubName);
				holder.tvSubValue = (TextView) contentView.findViewById(R.id.tvSubValue);
				
				contentView.setTag(holder);
			}
			else {
				holder = (Holder) contentView.getTag();
			}
			
			holder.tvSubId.setText(String.valueOf(position));
			setListText(position, holder.tvSubName, holder.tvSubValue);
			
			return contentView;
		}		

		/**
		 * Formats the value by master type: num1 through byte2int, num2 as the stored byte, num3
		 * to num5 through short2int, and the string kinds as stored. A type outside the switch
		 * returns early and leaves both text views unchanged.
		 */
		private void setListText(int position, TextView tvName, TextView tvValue)
		{
			String sValue;
			switch (m_master.m_type)
			{
				case Master.e_type_bit:		// 位
					MasterBit masterBit = (MasterBit) m_master;
					sValue = String.valueOf(masterBit.m_valueList.get(position));
					tvValue.setText(sValue);
					break;
					
				case Master.e_type_num1:		// 8位无符号	
					MasterNum1 masterNum1 = (MasterNum1) m_master;
					sValue = String.valueOf(Common.byte2int(masterNum1.m_valueList.get(position)));
					tvValue.setText(sValue);
					break;
					
				case Master.e_type_num2:		// 8位有符号				
					MasterNum2 masterNum2 = (MasterNum2) m_master;
					sValue = String.valueOf(masterNum2.m_valueList.get(position));
					tvValue.setText(sValue);
					break;
					
				case Master.e_type_num3:		// 16位无符号
				case Master.e_type_num4:		// 16位有符号
				case Master.e_type_num5:		// 32位有符号
					MasterNum3 masterNum3 = (MasterNum3) m_master;
					int numValue = Common.short2int(masterNum3.m_valueList.get(position));
					sValue = String.valueOf(numValue);
					tvValue.setText(sValue);				
					break;
					
				case Master.e_type_psw:		// 32位字符密码
				case Master.e_type_numstring:		// 64位整形密码
					MasterNumString masterNumStr = (MasterNumString) m_master;					
					sValue = masterNumStr.m_valueList.get(position);
					tvValue.setText(sValue);
					break;
					
				case Master.e_type_string:		// 字符串
				case Master.e_type_ip:	
					MasterString masterString = (MasterString) m_master;
					sValue = masterString.m_valueList.get(position);
					tvValue.setText(sValue);
					break;
					
				case Master.e_type_link:	// 链接
					MasterLink masterLink = (MasterLink) m_master;
					sValue = masterLink.m_valueList.get(position);
					tvValue.setText(sValue);		
					break;
					
				default:
					return;
			}			
			
			// Read from StringFormat's shared state, so names follow the last decodeSubName call
			// made in onCreate or by the string dialog.
			String sSubName = StringFormat.synSubName(position);
			tvName.setText(sSubName);
		}
	}
	
	/**
	 * Only the first back press, with a repeat count of 0, quits and consumes the key. Held-key
	 * repeats and every other key go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			handleQuit();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
