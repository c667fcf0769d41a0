/*
 * Checks login, logout and contact import through SettingsActivity, using the AppTest helpers, and
 * asserts on views, stored account data and the database tables.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import de.priririo.common.model.Contact;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.model.News;
import de.priririo.common.util.Utils;
import de.priririo.rimondo.model.Animal;

import java.util.List;

import org.junit.Test;

public class AccountTest extends AppTest {

	/**
	 * Each call starts a fresh SettingsActivity, fills both fields and taps login, so every call
	 * is one separate attempt.
	 */
	private SettingsActivity loginWith(String email, String password) {
		SettingsActivity settings = start(SettingsActivity.class);
		type(settings, R.id.settings_email, email);
		type(settings, R.id.settings_password, password);
		click(settings, R.id.settings_login);
		return settings;
	}

	@Test
	public void loginStoresAccountAndRoleAndOpensNews() {
		SettingsActivity settings = loginWith(ANNA, "anna-pass");
		assertEquals(View.GONE, settings.findViewById(R.id.settings_login_view).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_logout_view).getVisibility());
		assertEquals(ANNA, text(settings.findViewById(android.R.id.content), R.id.settings_logged_as));
		assertEquals(4, Utils.getUserRole(app()));
		// The stored account data holds Utils.getSHA256String of the password with "_equidas", not
		// the password itself.
		assertEquals(Utils.getSHA256String("anna-pass", "_equidas"), Utils.getAccountData(app()).second);
		assertEquals(NewsActivity.class.getName(), className(nextStarted()));
		// Logging in leaves the first-start flag set.
		assertTrue(Utils.isFirstStart(app()));
	}

	@Test
	public void loginChecksTheFieldsAndTheAnswer() {
		// An empty email and an empty password each get their own alert.
		loginWith("", "anna-pass");
		assertEquals(app().getString(R.string.settings_email_empty), alertMessage());
		loginWith(ANNA, "");
		assertEquals(app().getString(R.string.settings_password_empty), alertMessage());
		// A rejected password keeps the login form, leaves the role at 0 and starts no screen.
		SettingsActivity settings = loginWith(ANNA, "wrong");
		assertEquals(app().getString(R.string.settings_login_error), alertMessage());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_login_view).getVisibility());
		assertEquals(0, Utils.getUserRole(app()));
		assertNull(nextStarted());
		// A second account, whose address holds a plus sign, gets role 1 rather than 4, so the
		// role follows the account.
		loginWith("frida+horses@portal.example", "frida-pass");
		assertEquals(1, Utils.getUserRole(app()));
	}

	@Test
	public void logoutEmptiesTheTablesAndShowsTheLogin() throws Exception {
		loggedInAsAnna();
		SettingsActivity settings = start(SettingsActivity.class);
		DatabaseHelper db = settings.getHelper();
		Contact contact = new Contact();
		contact.id = 5;
		contact.name = "Emma Lange";
		db.getContactDao().create(contact);
		db.getNewsDao().create(new News());
		Animal animal = new Animal();
		animal.id = 101;
		animal.name = "Donnerhall";
		animal.race = "Hanoverian";
		db.getAnimalDao().create(animal);
		IncomingMessage message = new IncomingMessage();
		message.id = 1;
		message.fromtoName = message.fromtoImageURL = message.subject = message.content = message.date = "x";
		db.getInboxDao().create(message);

		// Logout asks for confirmation. Afterwards the four filled tables hold no rows between
		// them, and the role and account data are cleared.
		click(settings, R.id.settings_logout);
		confirm();
		assertEquals(0, db.getContactDao().countOf() + db.getNewsDao().countOf() + db.getAnimalDao().countOf()
				+ db.getInboxDao().countOf());
		assertEquals(0, Utils.getUserRole(app()));
		assertNull(Utils.getAccountData(app()));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_login_view).getVisibility());
	}

	@Test
	public void importReplacesTheStoredContactsWithAllPages() throws Exception {
		loggedInAsAnna();
		SettingsActivity settings = start(SettingsActivity.class);
		Contact stale = new Contact();
		stale.id = 99;
		stale.name = "Gone";
		settings.getHelper().getContactDao().create(stale);
		// Menu item 2 starts the import, and idle() runs before the table is read.
		shadowOf(settings).clickMenuItem(2);
		idle();
		List<Contact> contacts = settings.getHelper().getContactDao().queryForAll();
		// 31 contacts come back and the contact with id 99 is gone, so the import replaces the
		// table rather than adding to it. Every contact needs image bytes, with its name as the
		// failure message.
		assertEquals(31, contacts.size());
		assertNull(settings.getHelper().getContactDao().queryForId(99));
		for (Contact contact : contacts) {
			assertNotNull(contact.name, contact.imageBuffer);
		}
	}
}
