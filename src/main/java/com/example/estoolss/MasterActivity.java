/*
 * Shows the masters of one visible function of the device held in MainActivity.m_Device, chosen by
 * the "code_pos" extra. Tapping a row marks it selected and opens SubActivity with that row's
 * position. Tapping a row's send button goes through handleSendData, which either starts a
 * reconnect through Command or sends that master's data and shows a sending dialog. The chosen
 * function is kept in the static m_code and the live screen in the static m_masterActivity, which
 * handleQuit clears.
 */
package com.example.estoolss;

import Data.Common;
import Data.Device;
import Data.Function;
import Data.Master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.List;

public class MasterActivity extends Activity
{
	//根据功能码显示的数据
	public static Function m_code = null;//要显示的功能码数据
	ListView m_lstMaster;
	MasterAdapter m_adapter;//显示列表的适配器
	int m_selectItem = -1;
	/**
	 * Set in onCreate and cleared in handleQuit, so while it is non-null it refers to the open
	 * screen.
	 */
	static MasterActivity m_masterActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);
		
		m_masterActivity = this;
		
		Device device = MainActivity.m_Device;
		// The position counts only functions whose m_hide is 0, and it is 0 when the extra is
		// absent.
		int posCode = getIntent().getIntExtra("code_pos", 0);
		// Kept in a static field, so it can be read without a reference to this activity;
		// SubActivity is given only the master position.
		m_code = getShowFunction(device, posCode);
		
		//显示伺服
		initCodeList();
		//设置功能名称
		TextView tvName = (TextView)findViewById(R.id.tvName);
		tvName.setText(m_code.m_name);
		//返回
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleQuit();
			}
		});
	}
	
	//初始化代码列表
	private void initCodeList()
	{
		//显示列表
		m_lstMaster = (ListView)findViewById(R.id.lstMaster);
		//设置右键弹出的菜单
		registerForContextMenu(m_lstMaster);		
		//创建适配器
		if(m_code == null)
			m_adapter = new MasterAdapter(this, null);
		else
			m_adapter = new MasterAdapter(this, m_code.m_masterList);
		m_lstMaster.setAdapter(m_adapter);
		//点击选项时进入子项界面
		m_lstMaster.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				//告诉适配器显示数据时需要选中选项 
				m_adapter.setSelectedPos(pos);
				// Rebuilds the rows after the selection changes.
				m_adapter.notifyDataSetInvalidated();
				Intent intent = new Intent(MasterActivity.this, SubActivity.class);
				// The row index is also the index in m_code.m_masterList, since the adapter shows
				// that list in order.
				intent.putExtra("master_pos", pos);
				MasterActivity.this.startActivity(intent);
			}
		});
	}
	
	// 找到要显示的第N个功能码
	private Function getShowFunction(Device device, int pos) {
		// index counts visible functions only: with m_hide values [0,1,0] and pos 1, i=0 is index
		// 0, i=1 is skipped, and i=2 is index 1, so it is returned.
		int index = 0;
		for (int i = 0; i < device.m_funcList.size(); ++i) {
			if (device.m_funcList.get(i).m_hide == 0) {
				if (index == pos)
					return device.m_funcList.get(i);
				++index;
			}
		}
		// Reached when pos is at or beyond the number of visible functions.
		return null;
	}
	
	// 发送数据
	private void handleSendData(int pos) {
		// When not connected, the tap only starts a reconnect and sends nothing.
		if (Command.m_connectOk == false) // 没有连接
			Command.handleConnect(this); // 重连设备
		else // 已经连接
		{
			// While a send is running, further taps do nothing.
			if (Command.m_dataSending == true) // 正在发送数据
				return;
			Master master = m_code.m_masterList.get(pos);
			if (Command.getSendInfo(MainActivity.m_Device, m_code, master) == false)// 打开文件失败
				Common.Notify(this, "打开数据文件失败");
			else {
				// The flag is set before the send starts, so a second tap returns at the check
				// above.
				Command.m_dataSending = true;
				Command.sendProgramData(false);
				ProgressControl.showDataSending(this);
			}
		}
	}

	//退出界面
	private void handleQuit()
	{
		// Clears the static reference before closing, for Back and the back icon alike, so that
		// the terminal's requests are not shown on a closed screen.
		m_masterActivity = null;
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is handled here; auto-repeated events get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			handleQuit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public class MasterAdapter extends BaseAdapter {
		/**
		 * -1 means no row is selected.
		 */
		int m_iSelectedPos = -1;
		private LayoutInflater m_inflater = null;
		private List<Master> m_masterList = null;
		private View.OnClickListener m_listener;

		public MasterAdapter(Context context, List<Master> masterList) {
			m_inflater = LayoutInflater.from(context);
			m_masterList = masterList;

			// One listener serves every row's send button and finds its row from the position
			// stored in the button's tag.
			m_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int masterPos = (Integer) v.getTag();
					handleSendData(masterPos);
				}
			};
		}

		@Override
		public int getCount() {
			return m_masterList == null ? 0 : m_masterList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_masterList == null ? null : m_masterList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public void setSelectedPos(int iPos) {
			m_iSelectedPos = iPos;
		}

		public int getSelectedPos() {
			return m_iSelectedPos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder holder = null;
			// A recycled row reuses the Holder kept in its tag instead of looking up its child
			// views again.
			if (view == null) {
				holder = new Holder();
				view = m_inflater.inflate(R.layout.list_item_master, null);
				holder.tvMasterId = (TextView) view.findViewById(R.id.tvMasterId);
				holder.tvMasterName = (TextView) view.findViewById(R.id.tvMasterName);
				holder.btnSend = (Button) view.findViewById(R.id.btnSend);
				view.setTag(holder);
			} else
				holder = (Holder) view.getTag();
			Master masterData = m_masterList.get(pos);
			holder.tvMasterId.setText(String.valueOf(masterData.m_id));// 设置ID
			// Removes every "%d" from the name, so "Speed %d" is shown as "Speed ".
			String result = masterData.m_name.replace("%d", "");
			holder.tvMasterName.setText(result);// 设置名称
			holder.btnSend.setOnClickListener(this.m_listener);
			// The tag is reset on each call because recycled rows are reused at other positions.
			holder.btnSend.setTag(pos);
			return view;
		}
	}

	class Holder { // 显示内容的缓冲类
		TextView tvMasterId;// ID
		TextView tvMasterName; // 名称
		Button btnSend; // 发送键
	}

}
