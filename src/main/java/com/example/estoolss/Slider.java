/*
 * Static helpers that turn swipes on a ViewFlipper into animated page changes. The caller passes
 * each MotionEvent with the stored down coordinate and keeps the returned value for the next call.
 * On ACTION_UP, a move of more than 10 pixels changes the page.
 */
package com.example.estoolss;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class Slider {
	/**
	 * Goes back one child only while the current index is above minPageChild, so a swipe on the
	 * first allowed page does nothing.
	 */
	public static void slideLeftToRight(Context context, ViewFlipper flipper, int minPageChild) {
		 
		int i= flipper.getDisplayedChild();
		  
		if (i > minPageChild) {
			flipper.setInAnimation(context, R.anim.in_lefttoright);
			flipper.setOutAnimation(context,
					R.anim.out_lefttoright);
			flipper.showPrevious();
		} 

	}

	public static void slideRightToLeft(Context context, ViewFlipper flipper, int maxPageChild) {
		
		int i = flipper.getDisplayedChild();

		 
		if (i < maxPageChild)
		{
			flipper.setInAnimation(context, R.anim.in_righttoleft);
			flipper.setOutAnimation(context, R.anim.out_righttoleft);
			flipper.showNext();
		}

		
	}
	
	/**
	 * Example: down at 100 and up at 150 gives +50, a rightward swipe, so the previous page is
	 * shown; up at 95 gives -5, inside the dead zone, so nothing happens. Only ACTION_DOWN changes
	 * the returned value.
	 */
	static float doSlideHorizontal(Context context, MotionEvent e, ViewFlipper flipper,  float downX, int minPageChild, int maxPageChild) {
		float retDownX = downX;
		float upX = 0;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			retDownX = e.getX();
			break;
		case MotionEvent.ACTION_UP:
			upX = e.getX();
			if (upX - retDownX > 10) // 向右滑动
			{
				slideLeftToRight(context, flipper, minPageChild);
			} else if (upX - retDownX < -10) // 向左滑动
			{
				slideRightToLeft(context, flipper, maxPageChild);
			}
			break;
		default:
			break;
		} // end switch

		return retDownX;
	}
	
	public static void slideUpToDown(Context context, ViewFlipper flipper) {
		
		flipper.setInAnimation(context, R.anim.in_up_down);
		flipper.setOutAnimation(context,
				R.anim.out_up_down);
		flipper.showPrevious();
	}

	public static void slideDownToUp(Context context, ViewFlipper flipper) {
		
			
			flipper.setInAnimation(context, R.anim.in_down_up);
			flipper.setOutAnimation(context, R.anim.out_down_up);
			flipper.showNext();
			

	}
	
	/**
	 * Same as the horizontal case but with no page bounds: a downward swipe shows the previous
	 * child and an upward one shows the next.
	 */
	public static float doSlideVertical(Context context, MotionEvent e, ViewFlipper flipper,  float downY) {
		float retDownY = downY;
		float upY = 0;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			retDownY = e.getY();
			break;
		case MotionEvent.ACTION_UP:
			upY = e.getY();
			if (upY - retDownY > 10) 
			{
				slideUpToDown(context, flipper);
			} 
			else if (upY - retDownY < -10) 
			{
				slideDownToUp(context, flipper);
			}
			break;
		default:
			break;
		} 

		return retDownY;
	}

}
