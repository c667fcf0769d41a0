/*
 * Tests Utils, AbstractHttpConnector and ImageDownloader on their own, without starting
 * activities. It checks date parsing that falls back to the input, digests against known values,
 * intent builders that return null on empty input, role names, and JSON readers that fall back to
 * "" and -1. A final test checks which of several out-of-order downloads ends up on a reused
 * ImageView.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import de.priririo.common.util.AbstractHttpConnector;
import de.priririo.common.util.ImageDownloader;
import de.priririo.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class RulesTest extends AppTest {

	@Test
	public void datesAreParsedAndFormattedOrKept() {
		assertEquals("05. March 2012", Utils.parseAndFormatDate("2012:03:05", "yyyy:MM:dd", "dd. MMMMM yyyy"));
		// Text that does not match the input pattern is returned unchanged, and empty input stays
		// empty.
		assertEquals("5.3.2012", Utils.parseAndFormatDate("5.3.2012", "yyyy:MM:dd", "dd. MMMMM yyyy"));
		assertEquals("", Utils.parseAndFormatDate("", "yyyy:MM:dd", "dd. MMMMM yyyy"));
		// A news timestamp that lies in the future formats to empty text.
		assertEquals("", Utils.parseAndFormatNewsDate(app(), "yyyy:MM:dd:hh:mm", "2999:01:01:01:00"));
	}

	@Test
	public void hashesMatchTheirKnownValues() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.getSHA256String("ab", "c"));
		// getMD5String is the md5 of md5(password) concatenated with the salt.
		assertEquals(Utils.md5(Utils.md5("pw") + "salt"), Utils.getMD5String("pw", "salt"));
	}

	@Test
	public void intentsRefuseEmptyInput() {
		assertNull(Utils.createAnimalIntent(app(), -1, "Bella", null, null));
		assertNull(Utils.createPersonIntent(app(), -1, "Anna"));
		assertNull(Utils.createMessageIntent(app(), true, -1));
		assertNull(Utils.createBreedIntent(app(), -1));
		assertNull(Utils.createEmailIntent(""));
		assertNull(Utils.createPhoneIntent(null));
		assertNull(Utils.createMapIntent(", , "));
		assertEquals("http://WWW.Example.org", Utils.createWebIntent("WWW.Example.org").getDataString());
		assertEquals("Classic member", Utils.convertRole2string(app(), 1));
		assertEquals("Not logged in", Utils.convertRole2string(app(), 0));
	}

	@Test
	public void missingKeysGiveEmptyTextAndMinusOne() throws Exception {
		JSONObject json = new JSONObject("{\"name\":\"Bella\",\"count\":\"7\",\"none\":null}");
		assertEquals("Bella", AbstractHttpConnector.getString(json, "name"));
		// A missing key and a JSON null both give "". getInt parses the numeric string "7" but
		// gives -1 for a missing key or non-numeric text.
		assertEquals("", AbstractHttpConnector.getString(json, "missing"));
		assertEquals("", AbstractHttpConnector.getString(json, "none"));
		assertEquals(7, AbstractHttpConnector.getInt(json, "count"));
		assertEquals(-1, AbstractHttpConnector.getInt(json, "missing"));
		assertEquals(-1, AbstractHttpConnector.getInt(json, "name"));
	}

	@Test
	public void recycledViewKeepsTheNewestImage() {
		final List<Runnable> pending = new ArrayList<Runnable>();
		// Downloads are queued rather than run. Reversing the queue lets the earliest requests
		// finish last, yet the view must still show its last request, an image 48 pixels high.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ImageView view = new ImageView(app());
		ImageDownloader downloader = new ImageDownloader();
		downloader.download("http://www.horse-portal.example/img/picture.png", view);
		downloader.download("http://www.horse-portal.example/img/person.png", view);
		downloader.download("http://www.horse-portal.example/img/horse.png", new ImageView(app()));
		downloader.download("http://www.horse-portal.example/img/horse.png", view);
		downloader.download("", view);
		downloader.download("http://www.horse-portal.example/img/person.png", view);
		Collections.reverse(pending);
		for (Runnable task : pending) {
			task.run();
		}
		idle();
		assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

		ImageView placeholder = new ImageView(app());
		downloader.download("http://www.horse-portal.example/img/picture.png", placeholder);
		// An empty URL after a queued download leaves the view with no drawable, even once all
		// queued tasks have run.
		downloader.download("", placeholder);
		for (Runnable task : pending) {
			task.run();
		}
		idle();
		assertNull(placeholder.getDrawable());
	}
}
