/*
 * Exercises the contact screens: the letter-sectioned list read from the local contact table, and
 * the search screen's local filter and paged portal search. It also covers returning a picked
 * contact as a result, the person details tabs, and the section logic of HeadedContactItemAdapter
 * on its own. Most tests seed rows straight into a first activity's DAO and then start a second
 * instance, because only a new instance reads the table on start.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import de.priririo.common.model.Contact;
import de.priririo.common.widget.HeadedContactItem;
import de.priririo.common.widget.HeadedContactItemAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ContactsTest extends AppTest {

	/**
	 * Writes a contact directly through the DAO with only id and name set, bypassing the portal.
	 */
	private static void store(de.priririo.common.AbstractDatabaseHelper db, int id, String name) throws Exception {
		Contact contact = new Contact();
		contact.id = id;
		contact.name = name;
		db.getContactDao().create(contact);
	}

	@Test
	public void contactsAreSortedUnderLettersAndOpenThePerson() throws Exception {
		loggedInAsAnna();
		ContactsActivity contacts = start(ContactsActivity.class);
		ListView list = contacts.findViewById(R.id.list);
		// With the table empty, the status row stays visible and shows the contacts_empty text
		// instead of rows.
		assertEquals(View.VISIBLE, statusRow(list).getVisibility());
		assertEquals(app().getString(R.string.contacts_empty), text(statusRow(list), R.id.text_and_progressbar_text));

		store(contacts.getHelper(), 4, "David Hahn");
		store(contacts.getHelper(), 3, "Clara Vogel");
		store(contacts.getHelper(), 18, "Carl Peters");
		// A new instance is needed because the first one loaded its list before these rows
		// existed.
		contacts = start(ContactsActivity.class);
		list = contacts.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Rows are sorted by name, so id 18 comes first and carries the "C" header. The second C
		// row hides its separator, and the third row opens the "D" section.
		assertEquals("C", text(row(list, 0), R.id.gd_separator_text));
		assertEquals("Carl Peters", text(row(list, 0), R.id.gd_text));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.gd_separator_text).getVisibility());
		assertEquals("D", text(row(list, 2), R.id.gd_separator_text));
		// Row 1 after sorting is the contact with id 3, so that id travels as personId.
		clickRow(list, 1);
		Intent person = nextStarted();
		assertEquals(PersonDetailsActivity.class.getName(), className(person));
		assertEquals(3, person.getIntExtra("personId", 0));

		// Queuing tasks in later lets the refresh's background step be run by hand, and the
		// progress dialog cancelled after its result is posted. Afterwards the table still holds
		// the three seeded rows.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		click(contacts, R.id.action_bar_refresh);
		later.remove(0).run();
		idle();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(3, contacts.getHelper().getContactDao().countOf());
		// Inline execution is restored so the second refresh completes within its click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		click(contacts, R.id.action_bar_search);
		assertEquals(ContactSearchActivity.class.getName(), className(nextStarted()));
		click(contacts, R.id.action_bar_refresh);
		// A refresh that is not cancelled replaces the list with 31 portal contacts.
		assertEquals(31, list.getAdapter().getCount());
	}

	@Test
	public void localSearchFiltersAndAllSearchPagesThePortal() throws Exception {
		loggedInAsAnna();
		ContactSearchActivity search = start(ContactSearchActivity.class);
		store(search.getHelper(), 3, "Clara Vogel");
		store(search.getHelper(), 4, "David Hahn");
		search = start(ContactSearchActivity.class);
		ListView list = search.findViewById(R.id.list);
		type(search, R.id.search_text, "vog");
		idle();
		// Typing runs the local filter on each change. With the footer subtracted, one of the two
		// seeded names matches.
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

		((RadioGroup) search.findViewById(R.id.contact_type)).check(R.id.contact_type_all);
		type(search, R.id.search_text, "a");
		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// The first portal page gives 25 rows; the 1 subtracted is the footer status row.
		assertEquals(25, list.getAdapter().getCount() - 1);
		View footer = statusRow(list);
		assertEquals(app().getString(R.string.search_more), text(footer, R.id.text_and_progressbar_text));
		assertTrue(footer.isClickable());
		// The footer loads the next page. Once no page is left it shows search_nomore and stops
		// being clickable.
		footer.performClick();
		idle();
		assertTrue(list.getAdapter().getCount() - 1 > 25);
		assertEquals(app().getString(R.string.search_nomore), text(footer, R.id.text_and_progressbar_text));
		assertFalse(footer.isClickable());
		clickRow(list, 0);

		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		footer.performClick();
		((RadioGroup) search.findViewById(R.id.contact_type)).check(R.id.contact_type_local);
		((RadioGroup) search.findViewById(R.id.contact_type)).check(R.id.contact_type_all);
		idle();
		assertEquals(0, list.getAdapter().getCount() - 1);
		assertEquals(PersonDetailsActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void pickingAContactReturnsIt() throws Exception {
		loggedInAsAnna();
		// The pickContact extra makes a row click return the person to the caller instead of
		// opening details.
		Intent pick = new Intent(app(), ContactSearchActivity.class).putExtra("pickContact", true);
		ContactSearchActivity search = start(ContactSearchActivity.class, pick);
		((RadioGroup) search.findViewById(R.id.contact_type)).check(R.id.contact_type_all);
		type(search, R.id.search_text, "krause");
		// Menu item 2 triggers the portal search for the typed name.
		shadowOf(search).clickMenuItem(2);
		idle();
		clickRow((ListView) search.findViewById(R.id.list), 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The picked row finishes the screen with RESULT_OK, carrying both the id and the display
		// name.
		assertEquals(2, shadowOf(search).getResultIntent().getIntExtra("personId", 0));
		assertEquals("Ben Krause", shadowOf(search).getResultIntent().getStringExtra("personName"));
	}

	@Test
	public void personDetailsShowTheTabsOfThePortalPerson() {
		loggedInAsAnna();
		PersonDetailsActivity person = start(PersonDetailsActivity.class,
				new Intent(app(), PersonDetailsActivity.class).putExtra("personId", 1));
		assertEquals("Anna Berger", text(person.findViewById(android.R.id.content), R.id.person_name));
		assertEquals(app().getString(R.string.person_role_premium),
				text(person.findViewById(android.R.id.content), R.id.person_role));
		ListView list = person.findViewById(R.id.list);
		// Portal person 1 opens on its default tab, where row 5 holds a free-text value.
		assertEquals("Riding instructor", text(row(list, 5), R.id.item_value));

		((RadioGroup) person.findViewById(R.id.person_details_button)).check(R.id.person_animals);
		// The animals tab starts with a disabled owner header. Animal rows therefore begin at
		// position 1, and clicking that row opens animal 101.
		assertEquals(app().getString(R.string.animal_radio_owner), text(row(list, 0), R.id.gd_separator_text));
		assertEquals("Donnerhall", text(row(list, 1), R.id.item_value));
		assertFalse(list.getAdapter().isEnabled(0));
		clickRow(list, 1);
		Intent horse = nextStarted();
		assertEquals(AnimalDetailsActivity.class.getName(), className(horse));
		assertEquals(101, horse.getIntExtra("animalId", 0));

		((RadioGroup) person.findViewById(R.id.person_details_button)).check(R.id.person_address);
		// In the address tab, row 0 opens a geo: map intent and row 4 a tel: dial intent.
		assertEquals("Lindenweg 1", text(row(list, 0), R.id.item_value));
		clickRow(list, 0);
		assertEquals("geo", nextStarted().getData().getScheme());
		clickRow(list, 4);
		assertEquals("tel", nextStarted().getData().getScheme());

		click(person, R.id.action_bar_compose);
		Intent compose = nextStarted();
		assertEquals(MessageComposeActivity.class.getName(), className(compose));
		// The compose action addresses the person whose details are shown.
		assertEquals(1, compose.getIntExtra("personId", 0));
	}

	@Test
	public void headedAdapterLettersFollowTheFilter() {
		// The adapter is built without an activity. Headers come from each name's first letter,
		// and the given alphabet serves as the section index.
		List<HeadedContactItem> items = new Vector<HeadedContactItem>();
		for (String name : Arrays.asList("Anna Berger", "Alma Ott", "Ben Krause", "Bruno Peters")) {
			items.add(new HeadedContactItem(name));
		}
		HeadedContactItemAdapter adapter = new HeadedContactItemAdapter(app(), items, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		assertEquals("A", adapter.getItem(0).headerText);
		assertNull(adapter.getItem(1).headerText);
		assertEquals("B", adapter.getItem(2).headerText);
		// Section 1 is "B", first reached at position 2, and position 3 falls within section 1.
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(1, adapter.getSectionForPosition(3));

		// Filtering on "er" keeps the first and fourth names. Headers are recomputed over the
		// filtered list, so the fourth item now carries "B" even though it had none before.
		adapter.getFilter().filter("er");
		idle();
		assertEquals(2, adapter.getCount());
		assertEquals("A", adapter.getItem(0).headerText);
		assertEquals("Bruno Peters", adapter.getItem(1).text);
		assertEquals("B", adapter.getItem(1).headerText);
	}
}
