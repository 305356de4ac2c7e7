/*
 * Sets a view's visibility when an animation ends, choosing visible or invisible from a flag set
 * beforehand through setActive; start and repeat events do nothing.
 */
package ru.symedor.radiocent.view.listener;

import android.view.View;
import android.view.animation.Animation;

public class RecTypesAnimationListener implements Animation.AnimationListener {
	private boolean active = false;
	private View view; 
	
	public RecTypesAnimationListener(View view){
		this.view = view;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		if(active){
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Takes effect only if called before the animation ends, since the flag is read only in
	 * onAnimationEnd; left at its default of false, the view ends up invisible.
	 */
	public void setActive(boolean active){
		this.active = active;
	}
}
