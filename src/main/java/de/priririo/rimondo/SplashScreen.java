/*
 * Shows the splash layout, waits about 2000 ms on a background thread in 100 ms steps, then closes
 * itself and starts MainActivity by explicit class name.
 */
package de.priririo.rimondo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (waited < 2000) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Because this sits in finally, MainActivity still starts if the wait is
					// interrupted.
					finish();
					Intent i = new Intent();
					i.setClassName("de.priririo.rimondo", "de.priririo.rimondo.MainActivity");
					startActivity(i);
				}
			}
		};
		splashThread.start();
	}
}
