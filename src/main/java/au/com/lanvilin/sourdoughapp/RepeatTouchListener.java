/*
 * Repeats clicks while a view is held: a press schedules a click after one second, and then the
 * runnable reposts itself every 100 ms until release or cancel.
 */
package au.com.lanvilin.sourdoughapp;

import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener{
	
	private final View view ;
	
	public RepeatTouchListener(final View view){
		this.view = view ;
	}
	
	private final Runnable repeatRunnable = new Runnable(){
		public void run(){
			view.performClick() ;
			view.postDelayed(repeatRunnable, 100) ;
		}
	} ;
	
	@Override
	public boolean onTouch( View v, MotionEvent event ){
		switch( event.getAction() ){
		case MotionEvent.ACTION_DOWN:
			view.removeCallbacks(repeatRunnable) ;
			view.postDelayed(repeatRunnable, 1000) ;
			break ;
		case MotionEvent.ACTION_CANCEL: 
		case MotionEvent.ACTION_UP:
			view.removeCallbacks(repeatRunnable) ;
			break ;
		}
		// Returning false leaves the touch to the view's own handling, including its normal click.
		return false ;
	}
}
