package au.com.lanvilin.sourdoughapp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements android.hardware.SensorEventListener {

  // If there have been more than 6 sharp jerks
  // of the device within 2 seconds, someone
  // definitely did shake it.
  private final OnShakeListener listener ;
  private final float[] smoothed = {0,0,0} ;
  private final float[] delta = {0,0,0} ;
  /**
   * 0 means no shake window is open.
   */
  long firstShakeTime = 0 ;
  int shakeCount = 0 ;

  public interface OnShakeListener {
	public void onShake();
  }
  
  /**
   * Supply the onShakeListener argument.
   * @param aListener The listener for when the shake is detected.
   */
  public ShakeDetector(OnShakeListener aListener) {
	  listener = aListener ;
  }

  @Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * When the SensorEvent is received and it's accelerating strongly...
   *    1. Start timing the shake
   *    2. Start counting the shake
   *    3. If it lasts more than 2 seconds, reset everything
   *    4. If it lasts less than 2 seconds, and it was shook 
   *       more than 6 times, then notify.
   */
  @Override
public void onSensorChanged(SensorEvent event) {
	updateAcceleration(event) ;
	// Only a rise counts, since maxDelta takes the largest signed component. A sharp drop on every
	// axis never triggers.
	if (maxDelta() > 5){
		long time = System.currentTimeMillis() ;
		if (firstShakeTime == 0){
			firstShakeTime = time ;
		}
		// A jerk more than 2 s after the first one resets the count and is not counted itself.
		if (time - firstShakeTime > 2000){		// 2 seconds
			reset() ;
		} else {
			shakeCount++ ;
			// The seventh jerk within the window fires onShake, then counting starts over.
			if (shakeCount > 6){
				listener.onShake();
				reset() ;
			}
		}
	}
  }
  
  private void updateAcceleration(SensorEvent event){
	// Low-pass filter
	final float alpha = (float) 0.8 ;
	smoothed[0] = alpha * smoothed[0] + (1 - alpha) * event.values[0] ;
	smoothed[1] = alpha * smoothed[1] + (1 - alpha) * event.values[1] ;
	smoothed[2] = alpha * smoothed[2] + (1 - alpha) * event.values[2] ;

	// Remove the gravity contribution (we've low-passed it already)
	delta[0] = event.values[0] - smoothed[0] ;
	delta[1] = event.values[1] - smoothed[1] ;
	delta[2] = event.values[2] - smoothed[2] ;
  }
  
  private float maxDelta(){
	  float result = delta[0] ;
	  if (delta[1] > result) result = delta[1] ;
	  if (delta[2] > result) result = delta[2] ;
	  return result ;
  }

  private void reset(){
	  firstShakeTime = 0 ;
	  shakeCount = 0 ;
  }
}
