/*
 * Checks the news screen: the first start pulls portal news into the table, later starts read the
 * table, and the pull-to-refresh header reloads from the portal. It also checks that each news
 * type builds its own sentence with clickable names, and that the breed details screen lists
 * linked rows. News rows are inserted through the DAO of one activity and shown by a second one.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.priririo.common.model.News;
import de.priririo.common.util.Utils;

import org.junit.Test;

public class NewsTest extends AppTest {

	/**
	 * Builds a news row from contact 3. refIds and refNames hold one entry each, or several joined
	 * by ",,", as in the second row below.
	 */
	private static News news(String type, String refIds, String refNames) {
		News news = new News();
		news.type = type;
		news.contactId = "3";
		news.contactName = "Clara Vogel";
		news.refIds = refIds;
		news.refNames = refNames;
		news.timestamp = "2012:02:26:07:45";
		news.imageURL = "";
		return news;
	}

	private static CharSequence newsText(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.news_text)).getText();
	}

	@Test
	public void firstStartLoadsThePortalNewsThenTheTable() throws Exception {
		loggedInAsAnna();
		// On first start the screen fetches from the portal. It both stores and shows 25 items,
		// with count-2 excluding the header and status rows.
		Utils.setFirstStart(app());
		NewsActivity news = start(NewsActivity.class);
		ListView list = news.findViewById(R.id.list);
		int count = list.getAdapter().getCount() - 2;
		assertEquals(25, count);
		assertEquals(25, news.getHelper().getNewsDao().countOf());
		assertTrue(newsText(list, 1).toString().startsWith("Clara Vogel"));
		assertTrue(text(row(list, 1), R.id.news_time).endsWith(app().getString(R.string.news_days_old)));
		assertEquals(app().getString(R.string.news_more), text(statusRow(list), R.id.text_and_progressbar_text));
		// Load-more adds 5 items, after which the status row reads news_nomore.
		statusRow(list).performClick();
		idle();
		assertEquals(30, list.getAdapter().getCount() - 2);
		assertEquals(app().getString(R.string.news_nomore), text(statusRow(list), R.id.text_and_progressbar_text));

		news.getHelper().getNewsDao().delete(news.getHelper().getNewsDao().queryForAll().get(0));
		news = start(NewsActivity.class);
		list = news.findViewById(R.id.list);
		// Deleting one stored row and restarting shows 29, so this start read the table rather
		// than the portal.
		assertEquals(29, list.getAdapter().getCount() - 2);

		// Tapping the pull-to-refresh header reloads the first portal page, back to 25 items.
		row(list, 0).performClick();
		idle();
		assertEquals(25, list.getAdapter().getCount() - 2);
		assertEquals(app().getString(R.string.pull_to_refresh_tap_label), text(row(list, 0), R.id.pull_to_refresh_text));
	}

	@Test
	public void newsTextFollowsTheTypeAndLinksItsNames() throws Exception {
		loggedInAsAnna();
		NewsActivity activity = start(NewsActivity.class);
		activity.getHelper().getNewsDao().create(news("0", "4", "David Hahn"));
		activity.getHelper().getNewsDao().create(news("0", "4,,5", "David Hahn,,Emma Lange"));
		activity.getHelper().getNewsDao().create(news("3", "1", "Sonnenhof Stud"));
		activity.getHelper().getNewsDao().create(news("4", "", ""));
		activity = start(NewsActivity.class);
		ListView list = activity.findViewById(R.id.list);

		// Type 0 with one reference uses the singular text and ending, and with two references the
		// plural. Type 4 without references ends in news_type_4.
		String single = newsText(list, 1).toString();
		assertTrue(single.contains(app().getString(R.string.news_type_0)));
		assertTrue(single.endsWith(app().getString(R.string.news_type_0_end)));
		assertTrue(newsText(list, 2).toString().contains(app().getString(R.string.news_type_0_plural)));
		assertTrue(newsText(list, 4).toString().endsWith(app().getString(R.string.news_type_4)));

		Spanned breed = (Spanned) newsText(list, 3);
		// A type 3 sentence gets two clickable spans. The contact name opens the person, and the
		// reference opens breed details with the breedId taken from refIds.
		ClickableSpan[] links = breed.getSpans(0, breed.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(null);
		assertEquals(PersonDetailsActivity.class.getName(), className(nextStarted()));
		links[1].onClick(null);
		Intent intent = nextStarted();
		assertEquals(BreedDetailsActivity.class.getName(), className(intent));
		assertEquals(1, intent.getIntExtra("breedId", 0));
	}

	@Test
	public void breedDetailsListTheBreedWithItsLinks() {
		loggedInAsAnna();
		BreedDetailsActivity breed = start(BreedDetailsActivity.class,
				new Intent(app(), BreedDetailsActivity.class).putExtra("breedId", 1));
		// The screen title is read from the action bar view in the window's decor, not from the
		// content view.
		assertEquals("Breed", text(breed.getWindow().getDecorView(), com.sybevo.android.greendroid.R.id.gd_action_bar_title));
		ListView list = breed.findViewById(R.id.list);
		assertEquals("Donnerhall", text(row(list, 0), R.id.item_value));
		assertEquals("Sonnenhof Stud", text(row(list, 2), R.id.item_value));
		// Row 2 is disabled. Rows 0, 3 and 10 open the animal, the person and a geo: map intent.
		assertFalse(list.getAdapter().isEnabled(2));
		clickRow(list, 0);
		Intent father = nextStarted();
		assertEquals(AnimalDetailsActivity.class.getName(), className(father));
		assertEquals(101, father.getIntExtra("animalId", 0));
		clickRow(list, 3);
		assertEquals(3, nextStarted().getIntExtra("personId", 0));
		clickRow(list, 10);
		assertEquals("geo", nextStarted().getData().getScheme());
	}
}
