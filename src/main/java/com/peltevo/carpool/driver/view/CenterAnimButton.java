/*
 * An ImageView button that plays a frame animation while pressed and calls CenterBtnClickListener
 * when the finger lifts. Every image change goes through the overridden setImageResource, which
 * swaps in btn_gry whenever the view is disabled. The view registers itself as its own touch
 * listener once inflation finishes, and the only constructor is the XML one.
 */
package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.peltevo.carpool.driver.R;

public class CenterAnimButton extends ImageView implements View.OnTouchListener {
	private CenterBtnClickListener mListener;

	public CenterAnimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setImageResource(R.drawable.btn_iall);
		this.setOnTouchListener(this);//set on touch listener   
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch(e.getAction())  
		{  
			// The press image is expected to be an AnimationDrawable, because it is cast and
			// started as one.
			case MotionEvent.ACTION_DOWN: 
				// 触摸按下状态 设置按下图片  
				setImageResource(R.drawable.btn_center_anim);
				// 获取drawable  
				AnimationDrawable anim_down= (AnimationDrawable)this.getDrawable(); 
				// 绘制动画  
				anim_down.start(); 
				break;
			case MotionEvent.ACTION_UP:
				// Stops the animation only when the current drawable is an AnimationDrawable, then
				// restores the idle image.
				if(this.getDrawable() instanceof AnimationDrawable){
					AnimationDrawable iconAnim = ((AnimationDrawable)this.getDrawable());
					iconAnim.stop();
				}
				setImageResource(R.drawable.btn_iall);
				// The callback fires on every ACTION_UP, even if the finger has moved off the
				// view. Android calls an OnTouchListener only while the view is enabled, so a
				// disabled button never reaches this.
				if(mListener != null)
					mListener.onCenterBtnClicked(this);
				break;
			// A cancelled gesture restores the idle image without calling the listener.
			case MotionEvent.ACTION_CANCEL:
				if(this.getDrawable() instanceof AnimationDrawable){
					AnimationDrawable iconAnim = ((AnimationDrawable)this.getDrawable());
					iconAnim.stop();
				}
				setImageResource(R.drawable.btn_iall);
				break;
		} 
		// Returning true for every event, including ACTION_DOWN, is what keeps the later ACTION_UP
		// and ACTION_CANCEL events arriving here.
		return true;
	}
	
	public void setCenterBtnClickListener(CenterBtnClickListener l){
		mListener =  l;
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(isEnabled()?resId:R.drawable.btn_gry);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// super runs first so that isEnabled already holds the new state when setImageResource
		// filters the image. Otherwise the old state would choose the drawable.
		super.setEnabled(enabled);
		if(enabled){
			setImageResource(R.drawable.btn_iall);
		}else{
			setImageResource(R.drawable.btn_gry);
		}
	}
	
	public interface CenterBtnClickListener{
		public void onCenterBtnClicked(View v);
	}
	
}
