/*
 * Shows the help pages in a ViewFlipper. Each touch event goes to Slider.doSlideHorizontal, which
 * is given the stored start position and returns the value to keep for the next event.
 */
package com.example.estoolss;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class HelpActivity extends Activity
{
	ViewFlipper m_viewFlipper; // 声明ViewFlipper变量
	float m_startPos;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		m_viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper); // 获取id为viewFlipper的控件
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		m_startPos = Slider.doSlideHorizontal(this, event, m_viewFlipper, m_startPos, 0, 4);

		return super.onTouchEvent(event);
	}
}
