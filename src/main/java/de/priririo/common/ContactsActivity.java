/*
 * Shows the contacts stored in the local database as a list with A to Z headers, and replaces them
 * with a fresh copy from the server on refresh. On create, a background read fills the list.
 * Refresh, from the action bar or the menu, first fetches the total count behind a spinner dialog,
 * and if that count is positive it downloads the contacts in pages behind a horizontal progress
 * dialog. A finished download that brought contacts deletes all stored contacts, inserts the new
 * ones and rebuilds the adapter from the database. The search items open the contact search
 * screen.
 */
package de.priririo.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.priririo.common.model.Contact;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.common.widget.HeadedContactItem;
import de.priririo.common.widget.HeadedContactItemAdapter;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.item.Item;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * H is the helper type that getHelper() hands to the database reads and writes.
 */
public class ContactsActivity<H extends AbstractDatabaseHelper> extends OrmLiteGDActivity<H> {

	/**
	 * Ids of the options menu items, matched in onOptionsItemSelected.
	 */
	private final static int CONTEXT_MENU_HOME = 0;
	private final static int CONTEXT_MENU_SETTINGS = 1;
	private final static int CONTEXT_MENU_REFRESH = 2;
	private final static int CONTEXT_MENU_SEARCH = 3;

	private ListView listview = null;
	private View textandprogressbar = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.contacts);

		setTitle(R.string.contacts_activity_title);

		// Refresh item with the refresh drawable; its id is matched in onHandleActionBarItemClick.
		addActionBarItem(getGDActionBar().newActionBarItem(NormalActionBarItem.class).setDrawable(
				new ActionBarDrawable(this, R.drawable.gd_action_bar_refresh)), R.id.action_bar_refresh);
		addActionBarItem(ActionBarItem.Type.Search, R.id.action_bar_search);

		listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parentView, final View childView, final int position,
					final long id) {
				Item item = (Item) parentView.getAdapter().getItem(position);
				// Each list item is expected to carry its Contact as the tag.
				final Contact contact = (Contact) item.getTag();
				startActivity(Utils.createPersonIntent(ContactsActivity.this, contact.id, contact.name));
			}
		});

		textandprogressbar = findViewById(R.id.text_and_progressbar);
		// As the empty view, this text-and-progress view shows in place of the list whenever the
		// adapter has no rows.
		listview.setEmptyView(textandprogressbar);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview, textandprogressbar);

		new ReadContactsFromDBTask().execute();

	}

	@Override
	public boolean onHandleActionBarItemClick(final ActionBarItem item, final int position) {
		// True for the two items handled here; any other item is left to super.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_bar_refresh:
			refreshContacts();
			break;

		case R.id.action_bar_search:
			startActivity(Utils.createContactSearchIntent(this));
			break;

		default:
			result = super.onHandleActionBarItemClick(item, position);
		}
		return result;
	}

	/**
	 * Refresh is a chain of two tasks: the count task starts the contact download.
	 */
	public void refreshContacts() {
		new FetchTotalContactCountTask().execute();
	}

	public void onTextAndProgressBarClick(final View view) {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		menu.add(0, CONTEXT_MENU_SETTINGS, 0, R.string.settings_context_menu);
		menu.add(0, CONTEXT_MENU_REFRESH, 0, R.string.refresh_context_menu);
		menu.add(0, CONTEXT_MENU_SEARCH, 0, R.string.search_context_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			result = true;
			break;
		case CONTEXT_MENU_SETTINGS:
			startActivity(Utils.createSettingsIntent(this));
			// Finishing after starting settings takes this screen off the back stack.
			finish();
			result = true;
			break;
		case CONTEXT_MENU_REFRESH:
			refreshContacts();
			result = true;
			break;
		case CONTEXT_MENU_SEARCH:
			startActivity(Utils.createContactSearchIntent(this));
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Gets the server's contact count behind an indeterminate dialog; cancelling the dialog
	 * cancels the task.
	 */
	private class FetchTotalContactCountTask extends AsyncTask<Void, Void, Integer> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ContactsActivity.this);
			dialog.setMessage(getString(R.string.contacts_importing));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					FetchTotalContactCountTask.this.cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			return ((PriririoApplication) getApplication()).getHttpConnector().fetchTotalContact(
					ContactsActivity.this);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// The download is started only for a positive count. A count of 0 keeps the existing
			// contacts.
			if (!isCancelled() && result.intValue() > 0) {
				// The count is passed on as the progress bar's maximum.
				new FetchContactsTask().execute(result);
			}
			dialog.dismiss();
			super.onPostExecute(result);
		}

		/**
		 * A cancel that comes through the dialog has already dismissed it.
		 */
		@Override
		public void onCancelled() {
		}
	}

	private class FetchContactsTask extends AsyncTask<Integer, Void, List<Contact>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ContactsActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getString(R.string.contacts_importing));
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					FetchContactsTask.this.cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected List<Contact> doInBackground(final Integer... params) {
			List<Contact> contacts = new Vector<Contact>();
			
			int totalCount = params[0].intValue();
			// A count of zero or less gives an empty list, which onPostExecute ignores.
			if (totalCount > 0) {
				dialog.setMax(totalCount);
				int offset = 0;
				List<Contact> temp;
				// Each request starts at the number of contacts received so far, and the loop
				// stops at a page of fewer than 25. Example: 60 contacts come as 25, 25 and 10
				// from offsets 0, 25 and 50. Exactly 50 contacts need a third request that returns
				// 0.
				do {
					temp = ((PriririoApplication) getApplication()).getHttpConnector().fetchContacts(ContactsActivity.this,
							offset);
					offset += temp.size();
					contacts.addAll(temp);
					dialog.incrementProgressBy(temp.size());
				} while (temp.size() >= 25);
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(final List<Contact> result) {
			// Old contacts are replaced only by a finished download that brought contacts.
			if (!isCancelled() && result.size() > 0) {
				try {
					// delete old contacts
					getHelper().getContactDao()
							.delete(getHelper().getContactDao().queryForAll());
					Contact c;
					for (int i = 0; i < result.size(); i++) {
						Contact contact = result.get(i);
						Log.i("---c---", "go: " + contact.id);
						c = getHelper().getContactDao().queryForId(contact.id);
						if (null == c) {
							getHelper().getContactDao().create(result.get(i));
						}
					}
					Log.i("---contacts---", "go: " + result.size());
					// The adapter is rebuilt from the database rather than from result, so it
					// shows what was stored.
					listview.setAdapter(new HeadedContactItemAdapter(ContactsActivity.this, Utils
							.createItems(getHelper()), "ABCDEFGHIJKLMNOPQRSTUVWXYZ"));

				} catch (SQLException e) {
					// An SQLException stops the remaining inserts and leaves the adapter as it
					// was; the dialog is still dismissed below.
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		public void onCancelled() {
		}

	}
	
	/**
	 * Reads stored contacts off the UI thread and sets the list adapter on it.
	 */
	private class ReadContactsFromDBTask extends AsyncTask<Void, Void, List<HeadedContactItem>> {

		@Override
		protected List<HeadedContactItem> doInBackground(final Void... params) {
			return Utils.createItems(getHelper());
		}

		@Override
		protected void onPostExecute(final List<HeadedContactItem> result) {
			listview.setAdapter(new HeadedContactItemAdapter(ContactsActivity.this, result, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
			// Setting the "contacts_empty" text here makes it appear, through the empty view, only
			// when no contacts are stored.
			TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.contacts_empty), false, false);
			super.onPostExecute(result);
		}
	}


}
