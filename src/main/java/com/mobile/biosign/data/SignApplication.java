package com.mobile.biosign.data;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.mobile.biosign.AppState;
import com.mobile.biosign.R;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * Clase de aplicación que desactiva la comprobación de exposición de URIs de fichero
 * del modo strict y detecta el paso a segundo plano
 */
public class SignApplication extends Application {

	public boolean wasInBackground;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1500;
	private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

	/**
	 * Redefinicion del metodo onCreate de la clase Application
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Dirección del servidor de configuración, tomada de los recursos.
		AppState.configUrl = getString(R.string.config_url);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				// Looked up by name at runtime on API 24 and later. Any failure is only printed,
				// so startup continues with the default StrictMode policy.
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startActivityTransitionTimer() {
		// A fresh Timer is created on each call because a cancelled Timer cannot schedule again.
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				// Runs on the Timer's thread after 1500 ms unless stopActivityTransitionTimer
				// cancels it first.
				SignApplication.this.wasInBackground = true;                                                         
			}
		};

		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
				MAX_ACTIVITY_TRANSITION_TIME_MS); 
	}

	public void stopActivityTransitionTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}

		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		// Cleared after cancelling, so a stop always leaves the flag false.
		this.wasInBackground = false;                
	}
	
}
