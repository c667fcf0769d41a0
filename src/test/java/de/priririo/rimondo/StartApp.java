/*
 * A runnable walkthrough rather than a check: it waits in real time for the splash's handover,
 * builds the home screen from that intent, and reads its views and pixels only after the main
 * looper has run what setup posted.
 */
package de.priririo.rimondo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalServer;

/**
 * The start (README): plays the host's part. It brings up the portal stand-in, starts the launcher
 * activity, lets it hand over, starts the screen it asked for, prints its title and buttons and
 * saves a screenshot as target/home.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The portal comes up first, so the screens' requests find it.
		PortalServer.start();
		Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = null;
		// No limit on the wait; if the splash never hands over, the run never ends.
		while (next == null) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Lets work posted during creation finish before the title, buttons and pixels are read.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = home.getWindow().getDecorView();
		System.out.println("Screen: " + ((TextView) screen.findViewById(com.sybevo.android.greendroid.R.id.gd_action_bar_title)).getText());
		int[] buttons = { R.id.home_btn_news, R.id.home_btn_messages, R.id.home_btn_contacts, R.id.home_btn_search_contacts,
				R.id.home_btn_favorites, R.id.home_btn_history, R.id.home_btn_search_animals, R.id.home_btn_settings };
		for (int button : buttons) {
			System.out.println("  [" + ((Button) screen.findViewById(button)).getText() + "]");
		}

		// The bitmap takes the decor view's size from the layout done in setup; the NATIVE
		// graphics mode makes draw() paint real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream can't be opened.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}
}
