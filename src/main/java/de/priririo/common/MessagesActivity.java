/*
 * Shows the user's inbox and outbox in two pull-to-refresh lists, one visible at a time, chosen by
 * a segmented radio group. Both lists are filled from the local database when the activity starts,
 * and again from the database after every network fetch. A refresh (pull, action bar or menu)
 * fetches the checked box from offset 0 and replaces that box's cached rows. A click on the list
 * footer fetches the next page, starting at the adapter's current size, and merges it into the
 * cache. Deletion asks for confirmation, deletes on the server, then removes the message locally.
 * Results from the detail screen update the in-memory lists.
 */
package de.priririo.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.markupartist.android.widget.PullToRefreshListView;

import de.priririo.common.model.AbstractMessage;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.model.OutgoingMessage;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.ImageDownloader;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;

import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Generic over the database helper so that getHelper() supplies the inbox and outbox DAOs used by
 * every task below.
 */
public class MessagesActivity<H extends AbstractDatabaseHelper> extends
		OrmLiteGDActivity<H> {

	/**
	 * The adapters own the lists that the tasks clear and refill in place; the list views are then
	 * redrawn through invalidateViews or onRefreshComplete.
	 */
	private MessagesAdapter inboxAdapter;
	private MessagesAdapter outboxAdapter;
	private PullToRefreshListView inboxListview;
	private PullToRefreshListView outboxListview;
	/**
	 * One downloader serves every row of both lists.
	 */
	private ImageDownloader imageDownloader = new ImageDownloader();
	private SegmentedRadioGroup radiogroup;
	/**
	 * Only the options-menu refresh turns this loader on, while every FetchMessagesTask turns it
	 * off when it finishes.
	 */
	private LoaderActionBarItem refreshItem = null;

	/**
	 * Item ids for the options menu; CONTEXT_MENU_DELETE is the only id used by the long-press
	 * context menus.
	 */
	private static final int CONTEXT_MENU_HOME = 0;
	private static final int CONTEXT_MENU_SETTINGS = 1;
	private static final int CONTEXT_MENU_REFRESH = 2;
	private static final int CONTEXT_MENU_COMPOSE = 3;
	private static final int CONTEXT_MENU_DELETE = 4;

	/**
	 * Request codes for started activities; onActivityResult acts only on MESSAGE_DETAILS_REQUEST.
	 */
	private static final int MESSAGE_DETAILS_REQUEST = 1;
	private static final int MESSAGE_COMPOSE_REQUEST = 2;

	/**
	 * Orders messages by descending id, so ids 3, 7, 5 sort as 7, 5, 3 and the highest id comes
	 * first.
	 */
	private Comparator<AbstractMessage> comparator = new Comparator<AbstractMessage>() {

		@Override
		public int compare(AbstractMessage m1, AbstractMessage m2) {
			return m2.id - m1.id;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.messages);
		setTitle(R.string.messages_activity_title);

		// Kept as a LoaderActionBarItem so that its loading state can be switched later.
		refreshItem = (LoaderActionBarItem) addActionBarItem(
				ActionBarItem.Type.Refresh, R.id.action_bar_refresh);
		addActionBarItem(ActionBarItem.Type.Compose, R.id.action_bar_compose);

		// Pull to refresh

		inboxListview = (PullToRefreshListView) findViewById(R.id.inbox_list);
		// Either list's pull refreshes whichever box is currently checked in the radio group, not
		// necessarily the pulled list.
		inboxListview
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshMessages();
					}
				});

		// The long-press menu holds only delete; onContextItemSelected handles the choice.
		inboxListview
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, CONTEXT_MENU_DELETE, 0,
								R.string.delete_message_context_menu);

					}
				});

		inboxListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				// Position 0 belongs to the list's header row, so adapter indices are shifted by
				// one; tapping position 3 opens adapter item 2.
				if (position >= 1) {
					AbstractMessage message = inboxAdapter
							.getItem(position - 1);
					// The true flag marks an inbox message; the detail screen reports back through
					// onActivityResult.
					startActivityForResult(Utils.createMessageIntent(
							MessagesActivity.this, true, message.id),
							MESSAGE_DETAILS_REQUEST);
				}
			}
		});

		outboxListview = (PullToRefreshListView) findViewById(R.id.outbox_list);
		outboxListview
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshMessages();
					}
				});

		outboxListview
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, CONTEXT_MENU_DELETE, 0,
								R.string.delete_message_context_menu);

					}
				});

		outboxListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				if (position >= 1) {
					AbstractMessage message = outboxAdapter
							.getItem(position - 1);
					// Same as the inbox handler, with false for an outgoing message.
					startActivityForResult(Utils.createMessageIntent(
							MessagesActivity.this, false, message.id),
							MESSAGE_DETAILS_REQUEST);
				}
			}
		});

		// Footers

		createFooter(inboxListview);
		// Footers are added before setAdapter, which older ListView versions require for footer
		// views to appear.
		createFooter(outboxListview);

		// Adapters

		inboxAdapter = new MessagesAdapter(new Vector<AbstractMessage>());
		// Each adapter keeps the list it receives, and the tasks later mutate that list directly.
		inboxListview.setAdapter(inboxAdapter);

		outboxAdapter = new MessagesAdapter(new Vector<AbstractMessage>());
		outboxListview.setAdapter(outboxAdapter);

		radiogroup = (SegmentedRadioGroup) findViewById(R.id.mailbox);
		// Switching segments only toggles which list is visible; it starts no fetch.
		radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						changeMessagesList(checkedId == R.id.inbox);
					}
				});

		((ProgressBar) inboxListview
				.findViewById(R.id.pull_to_refresh_progress))
				.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.progressbar_animation));

		((ProgressBar) outboxListview
				.findViewById(R.id.pull_to_refresh_progress))
				.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.progressbar_animation));

		// The first content comes from the database cache. The unread counter is then reset
		// because the user is now viewing messages.
		new FetchMessagesFromDBTask().execute();
		Utils.setUnreadMessageCount(MessagesActivity.this, 0);
		

	}

	/**
	 * A new intent for the already running activity reloads only the inbox from the database and
	 * resets the unread counter.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.setUnreadMessageCount(MessagesActivity.this, 0);
		new FetchIncomingMessagesFromDBTask().execute();
	}

	/**
	 * The action-bar refresh does not turn the loader on, unlike the options-menu refresh.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		switch (item.getItemId()) {
		case R.id.action_bar_refresh:
			refreshMessages();
			return true;
		case R.id.action_bar_compose:
			startActivityForResult(
					Utils.createComposeMessageIntent(MessagesActivity.this),
					MESSAGE_COMPOSE_REQUEST);
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
	}

	/**
	 * The footer is added as non-selectable, so taps on it are not passed to the item click
	 * listeners.
	 */
	private void createFooter(ListView listview) {
		View textandprogressbar = getLayoutInflater().inflate(
				R.layout.text_and_progressbar, listview, false);
		listview.addFooterView(textandprogressbar, null, false);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview,
				textandprogressbar);

	}

	/**
	 * Loads the next page of the checked box: it resets and shows the footer, then runs
	 * FetchMessagesTask with newRefresh false, so the server offset is the number of messages
	 * already listed.
	 */
	public void onTextAndProgressBarClick(View view) {
		final PullToRefreshListView listview;
		if (radiogroup.getCheckedRadioButtonId() == R.id.inbox) {
			listview = inboxListview;
		} else {
			listview = outboxListview;
		}
		TextAndProgressBarUtils.configureTextAndProgressBar(listview, null,
				false, true);

		TextAndProgressBarUtils.showTextAndProgressBar(listview);
		new FetchMessagesTask().execute(new Pair<Boolean, Boolean>(
				radiogroup.getCheckedRadioButtonId() == R.id.inbox, false));
	}

	/**
	 * Exactly one list is visible at any time; the other is GONE.
	 */
	private void changeMessagesList(boolean inbox) {
		if (inbox) {
			inboxListview.setVisibility(View.VISIBLE);
			outboxListview.setVisibility(View.GONE);
		} else {
			inboxListview.setVisibility(View.GONE);
			outboxListview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A full refresh of the checked box: newRefresh true means offset 0, and that box's cached
	 * rows are replaced.
	 */
	public void refreshMessages() {
		new FetchMessagesTask().execute(new Pair<Boolean, Boolean>(
				radiogroup.getCheckedRadioButtonId() == R.id.inbox, true));
	}

	/**
	 * The position comes from the context menu and includes the header row. The adapter of the
	 * checked box is used, which matches the visible list, because the other list is GONE.
	 */
	public void deleteMessage(int position) {
		boolean inbox = radiogroup.getCheckedRadioButtonId() == R.id.inbox;
		MessagesAdapter adapter;
		if (inbox) {
			adapter = inboxAdapter;
		} else {
			adapter = outboxAdapter;
		}
		// Position 0 is the header, so nothing is deleted for it.
		if (position >= 1) {
			final AbstractMessage message = adapter.getItem(position - 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.message_remove_are_you_sure))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// The task runs only after the user confirms; cancelling just
									// closes the dialog.
									if (message != null) {
										new DeleteMessageTask()
												.execute(new AbstractMessage[] { message });
									}
								}
							})
					.setNegativeButton(getString(R.string.dialog_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.setTitle(R.string.dialog_warning);
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * On return from the detail screen, the message with the returned id is looked up in the
	 * checked box's adapter. Only in-memory state changes here; the database is not touched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MESSAGE_DETAILS_REQUEST:
			boolean inbox = radiogroup.getCheckedRadioButtonId() == R.id.inbox;
			MessagesAdapter adapter;
			if (inbox) {
				adapter = inboxAdapter;
			} else {
				adapter = outboxAdapter;
			}
			PullToRefreshListView listview;
			if (inbox) {
				listview = inboxListview;
			} else {
				listview = outboxListview;
			}
			if (data != null && data.getExtras() != null
					&& data.getExtras().containsKey("messageId")) {
				int id = data.getExtras().getInt("messageId");
				AbstractMessage foundMessage = null;
				for (int i = 0; i < adapter.getMessages().size(); i++) {
					if (adapter.getMessages().get(i).id == id) {
						foundMessage = adapter.getMessages().get(i);
						break;
					}
				}

				// If the detail screen deleted the message, it is removed from the list. Otherwise
				// it is marked read, so getView stops using the unread color. When no match is
				// found, remove(null) leaves the list unchanged.
				if (resultCode == IPriririoConstants.MESSAGE_DELETED_RESULT) {
					adapter.getMessages().remove(foundMessage);
				} else if (foundMessage != null) {
					foundMessage.read = true;
				}
				listview.invalidateViews();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Shows a non-cancellable progress dialog while the server delete runs. On success, the
	 * message is deleted from the DAO of its own type and from the matching adapter, chosen by
	 * class rather than by the radio group.
	 */
	private class DeleteMessageTask extends
			AsyncTask<AbstractMessage, Void, Boolean> {
		ProgressDialog dialog;
		AbstractMessage message;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MessagesActivity.this);
			dialog.setMessage(MessagesActivity.this
					.getString(R.string.message_removing));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(AbstractMessage... params) {
			// Only the first message passed in is deleted.
			message = params[0];
			return ((PriririoApplication) MessagesActivity.this.getApplication())
					.getHttpConnector().deleteMessage(MessagesActivity.this,
							message.id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					if (message instanceof IncomingMessage) {
						// A failed local delete is only logged, and the message is still removed
						// from the list.
						getHelper().getInboxDao().delete(
								(IncomingMessage) message);
					} else {
						getHelper().getOutboxDao().delete(
								(OutgoingMessage) message);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (message instanceof IncomingMessage) {
					inboxAdapter.getMessages().remove(message);
					inboxListview.invalidateViews();
				} else {
					outboxAdapter.getMessages().remove(message);
					outboxListview.invalidateViews();
				}
				dialog.dismiss();
			} else {
				dialog.dismiss();
				Utils.showAlertDialog(
						MessagesActivity.this,
						MessagesActivity.this
								.getString(R.string.message_removing_error_title),
						MessagesActivity.this
								.getString(R.string.message_removing_error));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The Pair carries (inbox, newRefresh). The task stores both, so onPostExecute updates the box
	 * that was fetched even if the user has switched segments in the meantime.
	 */
	private class FetchMessagesTask extends
			AsyncTask<Pair<Boolean, Boolean>, Void, List<AbstractMessage>> {
		private boolean inbox = true;
		private boolean newRefresh = true;
		/**
		 * Counts only the messages returned by the server for this page, not the total cached, and
		 * decides the footer text.
		 */
		private int resultSize = 0;

		@Override
		protected List<AbstractMessage> doInBackground(
				Pair<Boolean, Boolean>... params) {
			inbox = params[0].first;
			newRefresh = params[0].second;
			MessagesAdapter adapter = null;
			if (inbox) {
				adapter = inboxAdapter;
			} else {
				adapter = outboxAdapter;
			}
			// The offset is 0 for a refresh and otherwise the current adapter size; with 25
			// messages listed, the next request starts at 25.
			List<AbstractMessage> result = ((PriririoApplication) getApplication())
					.getHttpConnector().fetchMessages(
							MessagesActivity.this,
							inbox,
							newRefresh ? 0 : adapter.getMessages().size());
			// A null result means the fetch failed; onPostExecute then shows the network-problem
			// footer and leaves the list contents unchanged.
			if (result == null) {
				return null;
			}
			resultSize = result.size();

			List<AbstractMessage> messages = new Vector<AbstractMessage>();
			try {
				// A refresh first empties that box's table so that the server result replaces the
				// cache. Paging keeps existing rows, and createOrUpdate merges any page entries
				// that are already stored.
				if (newRefresh) {
					if (inbox) {
						getHelper().getInboxDao().delete(
								getHelper().getInboxDao().queryForAll());
					} else {
						getHelper().getOutboxDao().delete(
								getHelper().getOutboxDao().queryForAll());
					}
				}
				for (int i = 0; i < result.size(); i++) {
					if (inbox) {
						getHelper().getInboxDao().createOrUpdate(
								(IncomingMessage) result.get(i));
					} else {
						getHelper().getOutboxDao().createOrUpdate(
								(OutgoingMessage) result.get(i));
					}
				}
				// The whole cached box is returned, not just the new page, so the adapter always
				// mirrors the database.
				if (inbox) {
					messages.addAll(getHelper().getInboxDao().queryForAll());
				} else {
					messages.addAll(getHelper().getOutboxDao().queryForAll());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Collections.sort(messages, comparator);
			return messages;
		}

		@Override
		protected void onPostExecute(List<AbstractMessage> messages) {
			PullToRefreshListView listview;
			if (inbox) {
				listview = inboxListview;
			} else {
				listview = outboxListview;
			}
			if (messages != null) {
				MessagesAdapter adapter;
				if (inbox) {
					adapter = inboxAdapter;
				} else {
					adapter = outboxAdapter;
				}
				adapter.getMessages().clear();
				adapter.getMessages().addAll(messages);

				// A page with fewer than 25 messages is taken as the last one. For example, 12
				// returned shows the no-more text, while 25 returned shows the more text, with the
				// second argument true.
				if (resultSize < 25) {
					TextAndProgressBarUtils.configureTextAndProgressBar(
							listview,
							MessagesActivity.this
									.getString(R.string.message_nomore), false,
							false);
				} else {
					TextAndProgressBarUtils.configureTextAndProgressBar(
							listview,
							MessagesActivity.this
									.getString(R.string.message_more), true,
							false);
				}
			} else {
				TextAndProgressBarUtils.configureTextAndProgressBar(listview,
						MessagesActivity.this
								.getString(R.string.network_problem), false,
						false);
			}
			// Only a refresh started the pull animation, so only a refresh ends it; paging just
			// redraws the rows.
			if (newRefresh) {
				listview.onRefreshComplete();
			} else {
				listview.invalidateViews();
			}
			refreshItem.setLoading(false);
			super.onPostExecute(messages);
		}
	}

	/**
	 * Reads both boxes from the database in the background. Each query has its own try, so a
	 * failure in one box still lets the other load.
	 */
	private class FetchMessagesFromDBTask extends AsyncTask<Void, Void, Void> {

		List<IncomingMessage> incomingMessages;
		List<OutgoingMessage> outgoingMessages;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				incomingMessages = getHelper().getInboxDao().queryForAll();
				Collections.sort(incomingMessages, comparator);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				outgoingMessages = getHelper().getOutboxDao().queryForAll();
				Collections.sort(outgoingMessages, comparator);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			inboxAdapter.getMessages().clear();
			outboxAdapter.getMessages().clear();
			if (incomingMessages != null) {
				inboxAdapter.getMessages().addAll(incomingMessages);
			}
			if (outgoingMessages != null) {
				outboxAdapter.getMessages().addAll(outgoingMessages);
			}
			// Resets both pull headers, whichever list is visible.
			inboxListview.onRefreshComplete();
			outboxListview.onRefreshComplete();

			Log.e("AAA", inboxListview.getFirstVisiblePosition() + " "
					+ inboxListview.getLastVisiblePosition() + " "
					+ inboxListview.getAdapter().getCount());

			// Footer text depends on the cached count: 0 shows the nothing text, 8 or more shows
			// the old text, and 1 to 7 shows an empty string.
			if (inboxAdapter.getMessages().size() == 0) {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						inboxListview,
						MessagesActivity.this
								.getString(R.string.message_nothing), false,
						false);
			} else if (inboxAdapter.getMessages().size() >= 8) {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						inboxListview,
						MessagesActivity.this
								.getString(R.string.message_old), false, false);
			} else {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						inboxListview, "", false, false);
			}
			if (outboxAdapter.getMessages().size() == 0) {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						outboxListview,
						MessagesActivity.this
								.getString(R.string.message_nothing), false,
						false);
			} else if (outboxAdapter.getMessages().size() >= 8) {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						outboxListview,
						MessagesActivity.this
								.getString(R.string.message_old), false, false);
			} else {
				TextAndProgressBarUtils.configureTextAndProgressBar(
						outboxListview, "", false, false);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reloads only the inbox from the database and returns null if the query fails.
	 */
	private class FetchIncomingMessagesFromDBTask extends
			AsyncTask<Void, Void, List<IncomingMessage>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<IncomingMessage> doInBackground(Void... params) {
			try {
				List<IncomingMessage> list = getHelper().getInboxDao()
						.queryForAll();
				Collections.sort(list, comparator);
				return list;
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<IncomingMessage> result) {
			// An empty or failed result leaves the inbox untouched and does not change the
			// selected segment.
			if (result != null && result.size() > 0) {
				inboxAdapter.getMessages().clear();
				inboxAdapter.getMessages().addAll(result);
				inboxListview.invalidateViews();
				// Checking the inbox fires the radio listener, which makes the inbox list visible.
				if (radiogroup.getCheckedRadioButtonId() == R.id.outbox) {
					radiogroup.check(R.id.inbox);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Adapter over a message list it does not copy; every row shows the contact name, image, date
	 * and subject.
	 */
	class MessagesAdapter extends BaseAdapter {
		List<AbstractMessage> all;
		public String footerMessage = null;
		public boolean footerClickable = false;
		public boolean footerProgressBarVisible = true;

		public MessagesAdapter(List<AbstractMessage> all) {
			this.all = all;
		}

		@Override
		public int getCount() {
			return all.size();
		}

		@Override
		public AbstractMessage getItem(int position) {
			return all.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; the message id is read from the item itself.
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when none is supplied.
			View res = convertView;
			if (res == null)
				res = getLayoutInflater().inflate(R.layout.message_item, null);

			TextView nameTextView = (TextView) res
					.findViewById(R.id.contact_name);
			ImageView contactImageView = (ImageView) res
					.findViewById(R.id.contact_image);
			TextView dateTextView = (TextView) res.findViewById(R.id.message_date);
			TextView subjectTextView = (TextView) res
					.findViewById(R.id.message_subject);

			AbstractMessage message = getItem(position);
			nameTextView.setText(message.fromtoName);
			// Only unread incoming messages use the unread color; outgoing messages always use the
			// normal text color.
			if (message instanceof IncomingMessage) {
				nameTextView
						.setTextColor(message.read ? getResources().getColor(
								R.color.text_color) : getResources().getColor(
								R.color.unread_message_text_color));
			} else {
				nameTextView.setTextColor(getResources().getColor(
						R.color.text_color));
			}
			// The stored date pattern is "yyyy:MM:dd:HH:mm". It is shown as day, full month name
			// and year.
			dateTextView.setText(Utils.parseAndFormatDate(message.date,
					"yyyy:MM:dd:HH:mm", "dd. MMMMM yyyy"));

			subjectTextView.setText(message.subject);

			// The placeholder is set first so that a recycled row does not keep the previous
			// contact's picture while the new one downloads.
			contactImageView.setImageResource(R.drawable.empty_contact_image);
			imageDownloader.download(message.fromtoImageURL, contactImageView);
			return res;
		}

		/**
		 * Returns the live backing list; callers that change it must redraw the list view
		 * themselves.
		 */
		public List<AbstractMessage> getMessages() {
			return all;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		menu.add(0, CONTEXT_MENU_SETTINGS, 0, R.string.settings_context_menu);
		menu.add(0, CONTEXT_MENU_REFRESH, 0, R.string.refresh_context_menu);
		menu.add(0, CONTEXT_MENU_COMPOSE, 0, R.string.compose_context_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opening settings finishes this activity, while going home keeps it on the stack.
		case CONTEXT_MENU_SETTINGS:
			startActivity(Utils.createSettingsIntent(this));
			finish();
			return true;
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			return true;
		case CONTEXT_MENU_REFRESH:
			// The menu refresh shows the action-bar loader, and FetchMessagesTask clears it when
			// it completes.
			refreshItem.setLoading(true);
			refreshMessages();
			return true;
		case CONTEXT_MENU_COMPOSE:
			startActivityForResult(
					Utils.createComposeMessageIntent(MessagesActivity.this),
					MESSAGE_COMPOSE_REQUEST);
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// info.position counts the header row; deleteMessage subtracts one before indexing the
		// adapter.
		case CONTEXT_MENU_DELETE:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			deleteMessage(info.position);
			return true;

		}
		return super.onContextItemSelected(item);
	}

}
