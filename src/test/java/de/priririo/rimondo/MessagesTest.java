/*
 * Covers the message screens: inbox and outbox lists refreshed from the portal, deletion confirmed
 * through a dialog, and the read-state and deletion results passed back from the details screen.
 * It also covers paging, the quick actions and reply/forward prefixes in details, the ordered
 * input checks of compose, and the unread notification. Several tests confirm a change twice: once
 * in the local table through the activity's DAO, and once in the portal inbox fetched by
 * portalInbox(). The details screen reports back with result code 2 for "read" and 1 for
 * "deleted", which the list applies to its rows.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.priririo.common.AbstractDatabaseHelper;
import de.priririo.common.model.AbstractMessage;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.util.Utils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MessagesTest extends AppTest {

	/**
	 * Builds an inbox message from sender id 6 with an empty image URL, ready to be inserted
	 * straight into the inbox DAO.
	 */
	private static IncomingMessage incoming(int id, String from, String subject, boolean read) {
		IncomingMessage message = new IncomingMessage();
		message.id = id;
		message.fromtoId = 6;
		message.fromtoName = from;
		message.fromtoImageURL = "";
		message.subject = subject;
		message.content = "Starlight came second.";
		message.date = "2012:02:28:12:00";
		message.read = read;
		return message;
	}

	/**
	 * Scans only positions 1 to count-2, skipping the first and last adapter rows, and returns the
	 * first match or -1.
	 */
	private static int position(ListView list, String subject) {
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (subject.equals(((AbstractMessage) list.getAdapter().getItem(i)).subject)) {
				return i;
			}
		}
		return -1;
	}

	private static List<AbstractMessage> portalInbox() {
		// Reads the inbox straight from the portal for whichever account is logged in at the time
		// of the call.
		return app().getHttpConnector().fetchMessages(app(), true, 0);
	}

	@Test
	public void boxesRefreshFromThePortalAndDeleteConfirmed() throws Exception {
		loggedInAsAnna();
		MessagesActivity messages = start(MessagesActivity.class);
		ListView inbox = messages.findViewById(R.id.inbox_list);
		assertEquals(app().getString(R.string.message_nothing), text(statusRow(inbox), R.id.text_and_progressbar_text));

		click(messages, R.id.action_bar_refresh);
		assertTrue(position(inbox, "Stable visit") > 0);
		// After a refresh with no further pages, the status row shows message_nomore.
		assertEquals(app().getString(R.string.message_nomore), text(statusRow(inbox), R.id.text_and_progressbar_text));
		final int training = position(inbox, "Training on Sunday");
		final View longPressed = row(inbox, training);
		// RoboMenuItem(4), given menu info for the training row, acts as that row's long-press
		// delete. After confirm() the message is gone from the list, the local table and the
		// portal.
		messages.onContextItemSelected(new RoboMenuItem(4) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(longPressed, training, training);
			}
		});
		confirm();
		assertEquals(-1, position(inbox, "Training on Sunday"));
		assertEquals(0, messages.getHelper().getInboxDao().queryForEq("subject", "Training on Sunday").size());
		for (AbstractMessage message : portalInbox()) {
			assertNotEquals("Training on Sunday", message.subject);
		}

		((RadioGroup) messages.findViewById(R.id.mailbox)).check(R.id.outbox);
		ListView outbox = messages.findViewById(R.id.outbox_list);
		// Checking the outbox hides the inbox list. The next refresh then fills outbox_list.
		assertEquals(View.GONE, inbox.getVisibility());
		click(messages, R.id.action_bar_refresh);
		int hay = position(outbox, "Hay delivery");
		clickRow(outbox, hay);
		Intent details = nextStarted();
		assertEquals(MessageDetailsActivity.class.getName(), className(details));
		// A details intent opened from the outbox carries inbox=false.
		assertFalse(details.getBooleanExtra("inbox", true));
		click(messages, R.id.action_bar_compose);
		assertEquals(MessageComposeActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void listShowsUnreadAndFollowsTheDetailsResult() throws Exception {
		loggedInAsAnna();
		MessagesActivity messages = start(MessagesActivity.class);
		AbstractDatabaseHelper db = messages.getHelper();
		db.getInboxDao().create(incoming(30, "Felix Roth", "Unread", false));
		db.getInboxDao().create(incoming(31, "Felix Roth", "Read", true));
		db.getInboxDao().create(incoming(32, "Felix Roth", "Deleted", true));
		// The three rows were inserted after the first start, so only this second instance shows
		// them.
		messages = start(MessagesActivity.class);
		ListView inbox = messages.findViewById(R.id.inbox_list);
		// Unread rows draw the sender name in unread_message_text_color and read rows in
		// text_color.
		int unread = app().getResources().getColor(R.color.unread_message_text_color);
		int read = app().getResources().getColor(R.color.text_color);
		int first = position(inbox, "Unread");
		assertEquals(unread, ((TextView) row(inbox, first).findViewById(R.id.contact_name)).getCurrentTextColor());
		assertEquals(read, ((TextView) row(inbox, position(inbox, "Read")).findViewById(R.id.contact_name))
				.getCurrentTextColor());

		clickRow(inbox, first);
		Intent details = nextStarted();
		assertEquals(30, details.getIntExtra("messageId", 0));
		// Result code 2 with id 30 marks that row read, so its name switches to the read colour in
		// place.
		shadowOf(messages).receiveResult(details, 2, new Intent().putExtra("messageId", 30));
		assertEquals(read, ((TextView) row(inbox, first).findViewById(R.id.contact_name)).getCurrentTextColor());
		clickRow(inbox, position(inbox, "Deleted"));
		// Result code 1 with id 32 removes the row. That leaves 2 messages once the first and last
		// rows are excluded by count-2.
		shadowOf(messages).receiveResult(nextStarted(), 1, new Intent().putExtra("messageId", 32));
		assertEquals(-1, position(inbox, "Deleted"));
		assertEquals(2, inbox.getAdapter().getCount() - 2);

		// the screen came back anew and its table read is still on its way
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		// The result reaches a fresh instance whose table read is still queued. The test passes as
		// long as this call does not throw.
		Robolectric.buildActivity(MessagesActivity.class).setup().get().onActivityResult(1, 2,
				new Intent().putExtra("messageId", 31));
	}

	@Test
	public void loadingMoreKeepsTheRowsWhenANewMessageMovesThePage() throws Exception {
		loggedIn("clara@portal.example", "clara-pass", 4);
		MessagesActivity messages = start(MessagesActivity.class);
		ListView inbox = messages.findViewById(R.id.inbox_list);
		click(messages, R.id.action_bar_refresh);
		// The first page for this account holds 25 messages.
		assertEquals(25, inbox.getAdapter().getCount() - 2);
		loggedInAsAnna();
		// The message is sent under the other account while the list is already loaded, then the
		// original login is restored before loading more.
		app().getHttpConnector().sendMessage(app(), 3, "Farm visit", "Are you home on Sunday?");
		loggedIn("clara@portal.example", "clara-pass", 4);
		statusRow(inbox).performClick();
		idle();
		// Load-more must end with 26 rows, with no row lost or shown twice despite the new
		// message.
		assertEquals(26, inbox.getAdapter().getCount() - 2);
	}

	/** Stores the message in the inbox table and opens its details. */
	private static MessageDetailsActivity details(IncomingMessage message) throws Exception {
		// The list activity is started only to reach a database helper for the insert.
		start(MessagesActivity.class).getHelper().getInboxDao().create(message);
		return start(MessageDetailsActivity.class, new Intent(app(), MessageDetailsActivity.class)
				.putExtra("inbox", true).putExtra("messageId", message.id));
	}

	@Test
	public void detailsMarkReadAndReplyThroughTheQuickActions() throws Exception {
		loggedInAsAnna();
		MessageDetailsActivity details = details(incoming(4, "Felix Roth", "Show results", false));
		View content = details.findViewById(android.R.id.content);
		assertEquals(app().getString(R.string.message_sender), text(content, R.id.message_tofrom));
		assertEquals("Felix Roth", text(content, R.id.contact_name));
		// Subject and formatted date share one view, separated by a newline.
		assertEquals("Show results\n28. February 2012    12:00", text(content, R.id.message_subject_date));
		// Opening the message marks it read both in the local table and on the portal.
		assertTrue(details.getHelper().getInboxDao().queryForId(4).read);
		for (AbstractMessage message : portalInbox()) {
			assertTrue(message.id != 4 || message.read);
		}

		click(details, R.id.action_bar_compose);
		View bar = shadowOf(app()).getLatestPopupWindow().getContentView();
		((android.view.ViewGroup) bar).getChildAt(1).performClick();
		Intent reply = nextStarted();
		assertEquals(MessageComposeActivity.class.getName(), className(reply));
		assertEquals(6, reply.getIntExtra("personId", 0));
		assertEquals("Re: Show results", reply.getStringExtra("subject"));
		shadowOf(details).clickMenuItem(3);
		assertEquals("Fwd: Show results", nextStarted().getStringExtra("subject"));

		details.onBackPressed();
		// Going back reports code 2 with the message id, the code the list uses to mark a row
		// read.
		assertEquals(2, shadowOf(details).getResultCode());
		assertEquals(4, shadowOf(details).getResultIntent().getIntExtra("messageId", 0));
	}

	@Test
	public void detailsDeleteOnThePortalAndReportIt() throws Exception {
		loggedInAsAnna();
		MessageDetailsActivity details = details(incoming(2, "Dora Hahn", "Saddle for sale", true));
		click(details, R.id.action_bar_delete);
		confirm();
		assertTrue(details.isFinishing());
		// Delete finishes with RESULT_FIRST_USER, which is code 1, the code the list treats as
		// removal.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(details).getResultCode());
		assertEquals(2, shadowOf(details).getResultIntent().getIntExtra("messageId", 0));
		assertNull(details.getHelper().getInboxDao().queryForId(2));
		for (AbstractMessage message : portalInbox()) {
			assertNotEquals(2, message.id);
		}
	}

	private MessageComposeActivity compose(int personId, String subject, String content) {
		// The helper builds the intent through Utils with a fixed receiver name, so only the id
		// varies. Id -1 triggers the empty-receiver alert below.
		Intent intent = Utils.createComposeMessageIntent(app(), personId, "Ben Krause", null, null);
		MessageComposeActivity compose = start(MessageComposeActivity.class, intent);
		type(compose, R.id.message_subject, subject);
		type(compose, R.id.message_content, content);
		click(compose, R.id.action_bar_send);
		return compose;
	}

	@Test
	public void sendingClosesAndReachesTheReceiver() {
		loggedInAsAnna();
		// nanoTime makes the subject unique, so the inbox scan can only match this send.
		String subject = "Ride on " + System.nanoTime();
		assertTrue(compose(2, subject, "Can I borrow the Trailer on Friday?").isFinishing());
		// The check runs under the receiving account, whose role is 1.
		loggedIn(BEN, "ben-pass", 1);
		boolean received = false;
		for (AbstractMessage message : portalInbox()) {
			received |= subject.equals(message.subject) && "Anna Berger".equals(message.fromtoName)
					&& "Can I borrow the Trailer on Friday?".equals(message.content);
		}
		assertTrue(received);

		MessageComposeActivity compose = start(MessageComposeActivity.class);
		// Without a receiver in the intent, the name view is invisible until a pick result fills
		// it in.
		assertEquals(View.INVISIBLE, compose.findViewById(R.id.contact_name).getVisibility());
		click(compose, R.id.pick_contact);
		Intent pick = nextStarted();
		assertTrue(pick.getBooleanExtra("pickContact", false));
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("personId", 3).putExtra("personName", "Clara Vogel"));
		assertEquals("Clara Vogel", text(compose.findViewById(android.R.id.content), R.id.contact_name));
		assertEquals(View.VISIBLE, compose.findViewById(R.id.contact_name).getVisibility());
	}

	@Test
	public void composeChecksInOrderAndShowsEachAnswer() {
		loggedInAsAnna();
		// Checks run in order (receiver, subject, content), and each failing call shows one alert.
		// An unknown id 999 gets invalid_account and the screen stays open. A role-1 sender gets
		// not_premium_member.
		compose(-1, "", "");
		assertEquals(app().getString(R.string.message_empty_receiver), alertMessage());
		compose(2, "", "");
		assertEquals(app().getString(R.string.message_empty_subject), alertMessage());
		compose(2, "Hello", "");
		assertEquals(app().getString(R.string.message_empty_content), alertMessage());
		MessageComposeActivity unknown = compose(999, "Hello", "Text");
		assertEquals(app().getString(R.string.message_sending_error_invalid_account), alertMessage());
		assertFalse(unknown.isFinishing());
		loggedIn(BEN, "ben-pass", 1);
		compose(3, "Hello", "Text");
		assertEquals(app().getString(R.string.message_sending_error_not_premium_member), alertMessage());
	}

	@Test
	public void notificationCountsUnreadAndOpensMessages() {
		loggedInAsAnna();
		Utils.showMessageReceivedNotification(app(), incoming(40, "Felix Roth", "First", false));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Both calls post under notification id 1, so the second replaces the first. Its text
		// becomes the count 2 followed by notification_content.
		Notification first = shadowOf(manager).getNotification(1);
		assertEquals("Felix Roth", shadowOf(first).getContentTitle().toString());
		Utils.showMessageReceivedNotification(app(), incoming(41, "Felix Roth", "Second", false));
		Notification second = shadowOf(manager).getNotification(1);
		assertEquals("2 " + app().getString(R.string.notification_content), shadowOf(second).getContentText().toString());
		assertEquals(2, Utils.getUnreadMessageCount(app()));
		Intent open = shadowOf(second.contentIntent).getSavedIntent();
		assertEquals(MessagesActivity.class.getName(), className(open));
		start(MessagesActivity.class, open);
		// Opening MessagesActivity from the notification's intent resets the unread count to 0.
		assertEquals(0, Utils.getUnreadMessageCount(app()));
	}
}
