/*
 * Robolectric tests for the launcher, home, info, video and web screens, built on AppTest's
 * helpers. Each test starts a screen, taps a view or link, then checks the intent that screen
 * asked to start next, taking the intents in the order the taps made them. Login state set through
 * the helpers decides which home buttons lead on.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.VideoView;
import android.widget.TextView;

import com.sybevo.android.greendroid.R.id;

import de.priririo.common.WebviewActivity;
import de.priririo.common.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartAndHomeTest extends AppTest {

	@Test
	public void splashOpensTheHomeScreenAfterTwoSeconds() throws Exception {
		SplashScreen splash = start(SplashScreen.class);
		// Nothing may start at once, because the handover to home comes after a delay.
		assertNull(nextStarted());
		Intent home = null;
		// Polls at most 50 times 100 ms, about 5 s of real time. The sleep lets the delay pass,
		// and idle() then runs what was posted to the main looper.
		for (int i = 0; i < 50 && home == null; i++) {
			Thread.sleep(100);
			idle();
			home = nextStarted();
		}
		assertEquals(MainActivity.class.getName(), className(home));
		assertTrue(splash.isFinishing());
		// Home is built from the splash's own intent, so it gets whatever that intent carries.
		MainActivity main = start(MainActivity.class, home);
		assertEquals("Horse Portal", text(main.getWindow().getDecorView(), id.gd_action_bar_title));
	}

	@Test
	public void homeButtonsInfoItemMenuAndHomeItem() {
		loggedInAsAnna();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.home_btn_news);
		assertEquals(NewsActivity.class.getName(), className(nextStarted()));
		click(main, R.id.home_btn_favorites);
		Intent favorites = nextStarted();
		assertEquals(AnimalHistoryAndFavoritesActivity.class.getName(), className(favorites));
		// The extra, true here, is what marks the started screen as the favourites list.
		assertTrue(favorites.getBooleanExtra("isFavorites", false));
		click(main, R.id.action_bar_view_info);
		assertEquals(InfoActivity.class.getName(), className(nextStarted()));
		shadowOf(main).clickMenuItem(0);
		assertEquals(SettingsActivity.class.getName(), className(nextStarted()));

		InfoActivity info = start(InfoActivity.class);
		click(info, id.gd_action_bar_home_item);
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), className(home));
		// Only the CLEAR_TOP bit is compared, so other flags on the intent don't fail the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void homeGatesSectionsOnTheRole() {
		int[] gated = { R.id.home_btn_news, R.id.home_btn_messages, R.id.home_btn_contacts,
				R.id.home_btn_search_contacts, R.id.home_btn_favorites, R.id.home_btn_history };
		// Without a login every gated button leads to Settings, while animal search and Settings
		// itself open for anyone.
		MainActivity main = start(MainActivity.class);
		for (int button : gated) {
			click(main, button);
			assertEquals(SettingsActivity.class.getName(), className(nextStarted()));
		}
		click(main, R.id.home_btn_search_animals);
		assertEquals(AnimalSearchActivity.class.getName(), className(nextStarted()));
		click(main, R.id.home_btn_settings);
		assertEquals(SettingsActivity.class.getName(), className(nextStarted()));

		// The same home screen is tapped again after the login, so its role check must run at tap
		// time, not when the screen was created.
		loggedIn(BEN, "ben-pass", 1);
		for (int button : gated) {
			click(main, button);
			assertNotEquals(SettingsActivity.class.getName(), className(nextStarted()));
		}
	}

	@Test
	public void infoLinksOpenMapMailAndDialer() {
		InfoActivity info = start(InfoActivity.class);
		Spanned text = (Spanned) ((TextView) info.findViewById(R.id.info)).getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(3, links.length);
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			// The view argument is null, so the spans must not need it.
			links[i].onClick(null);
			Intent intent = nextStarted();
			// Map and dialer links are told apart by their URI scheme; the mail link carries no
			// data and is told by its action.
			opened[i] = intent.getData() != null ? intent.getData().getScheme() : intent.getAction();
		}
		assertArrayEquals(new String[] { "geo", Intent.ACTION_SEND, "tel" }, opened);
	}

	@Test
	public void videoScreenPlaysTheUrlOrToasts() {
		VideoViewDemo video = start(VideoViewDemo.class,
				new Intent(app(), VideoViewDemo.class).putExtra("videoUrl", "http://www.horse-portal.example/img/clip.mp4"));
		assertEquals("http://www.horse-portal.example/img/clip.mp4",
				shadowOf((VideoView) video.findViewById(R.id.VideoView)).getVideoURIString());
		// Without the videoUrl extra the screen must show a toast.
		start(VideoViewDemo.class);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewShowsTheTemporaryImage() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Writes a 4 by 4 bitmap to the temporary image file, which the web screen then loads by
		// its file URL.
		assertTrue(Utils.writeBitmapIntoSD(app(), bitmap));
		WebviewActivity web = start(WebviewActivity.class);
		assertEquals(Utils.getTemporaryImageFile(app()).toURL().toString(),
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
