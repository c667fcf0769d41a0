/*
 * Lets the user browse contacts stored on the device or search contacts on the server page by
 * page, and then either open a person or return the chosen contact's id and name to the caller. A
 * segmented radio group switches the one list view between two adapters. The local adapter is
 * built once by a background database read. The remote adapter's backing list grows as fetch tasks
 * return. Typing filters the local list as the user types, while the search action, the search key
 * or the search menu item starts a new remote search. The field currentTask allows one remote
 * fetch at a time: it is set when a fetch starts and cleared when the fetch finishes or when the
 * list is switched.
 */
package de.priririo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.makeramen.segmented.SegmentedRadioGroup;

import de.priririo.common.model.Contact;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.ImageDownloader;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.common.widget.HeadedContactItem;
import de.priririo.common.widget.HeadedContactItemAdapter;

import java.util.List;
import java.util.Vector;

/**
 * H is the helper type that getHelper() hands to the background read of local contacts.
 */
public class ContactSearchActivity<H extends AbstractDatabaseHelper> extends OrmLiteGDActivity<H> {

	/**
	 * Ids of the options menu items, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final static int CONTEXT_MENU_HOME = 0;
	private final static int CONTEXT_MENU_SETTINGS = 1;
	private final static int CONTEXT_MENU_SEARCH = 2;

	private EditText searchText = null;
	private ListView listview = null;
	private SegmentedRadioGroup radiogroup = null;

	/**
	 * One downloader serves every row of the remote adapter, and each bound row asks it for that
	 * contact's image.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * True when started with the "pickContact" extra; a tap then returns the contact as the
	 * activity result instead of opening the person screen.
	 */
	private boolean pickingContact = false;
	/**
	 * Only when true does the options menu offer the settings item.
	 */
	private boolean launchedFromMainActivity = false;

	/**
	 * Stays null until ReadContactsFromDBTask finishes; changeContactsList treats null as still
	 * loading and shows the spinner.
	 */
	private HeadedContactItemAdapter localContactsAdapter;
	/**
	 * Its backing list is cleared each time the remote segment is chosen and at each new search,
	 * and each fetched page is appended to it.
	 */
	private ContactSearchListAdapter allContactsAdapter;

	private View textandprogressbar = null;

	/**
	 * Non-null while a remote fetch runs; every starter checks it, so a second fetch cannot begin
	 * meanwhile.
	 */
	private FetchContactsTask currentTask = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.contact_search);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If there are no extras, both flags stay false, so the activity browses and does not
			// pick.
			pickingContact = extras.getBoolean("pickContact");
			launchedFromMainActivity = extras.getBoolean("launchedFromMainActivity");
		}

		setTitle(pickingContact ? R.string.pick_contact_activity_title : R.string.contact_search_activity_title);

		searchText = (EditText) findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean handled = false;
				// IME_NULL is what the enter key reports, so both the keyboard's search button and
				// enter lead to searchContacts, after the soft keyboard is hidden.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					searchContacts();
					handled = true;
				}
				return handled;
			}
		});
		// The watcher is kept in a field because onDestroy must remove the same instance.
		searchText.addTextChangedListener(filterTextWatcher);

		listview = (ListView) findViewById(R.id.list);
		// Inflating against listview with attach=false gives the view list layout params without
		// adding it. It is then added as a footer with no data that cannot be selected, and
		// TextAndProgressBarUtils uses it for the spinner or status text.
		textandprogressbar = getLayoutInflater().inflate(R.layout.text_and_progressbar, listview, false);
		listview.addFooterView(textandprogressbar, null, false);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview, textandprogressbar);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Local rows are HeadedContactItem objects that carry the Contact as their tag,
				// while remote rows are Contact objects themselves. If no contact is found, the
				// tap does nothing.
				Object item = parent.getAdapter().getItem(position);
				Contact contact;
				if (item instanceof HeadedContactItem) {
					contact = (Contact) ((HeadedContactItem) item).getTag();
				} else {
					contact = (Contact) item;
				}
				if (contact != null) {
					if (pickingContact) {
						Intent intent = new Intent();
						intent.putExtra("personId", contact.id);
						intent.putExtra("personName", contact.name);
						// When this activity is embedded in a parent activity, the result is set
						// on the parent, since the parent is the one that returns a result to the
						// caller.
						if (getParent() == null) {
							setResult(Activity.RESULT_OK, intent);
						} else {
							getParent().setResult(Activity.RESULT_OK, intent);
						}
						finish();
					} else {
						startActivity(Utils.createPersonIntent(ContactSearchActivity.this, contact.id, contact.name));
					}
				}
			}
		});

		radiogroup = (SegmentedRadioGroup) findViewById(R.id.contact_type);
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// Any change of segment rebuilds the list and clears the search text.
				changeContactsList();
			}
		});

		// The remote adapter must exist before changeContactsList, because that method clears the
		// remote list when the remote segment is chosen. A null local adapter makes the local view
		// show the spinner until the database task finishes.
		localContactsAdapter = null;
		allContactsAdapter = new ContactSearchListAdapter(this, new Vector<Contact>());
		changeContactsList();
		new ReadContactsFromDBTask().execute();
	}

	@Override
	public void onDestroy() {
		searchText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}

	/**
	 * Cancels any running remote fetch, then sets the adapter and footer state for the chosen
	 * segment. Clearing the text at the end also fires the watcher, which resets the local filter
	 * to the empty string.
	 */
	public void changeContactsList() {
		if (currentTask != null) {
			// cancel(true) does not clear the field through onPostExecute, so it is cleared here
			// and a search started later is not blocked.
			currentTask.cancel(true);
			currentTask = null;
		}

		// The local view has three states: still loading (null adapter) shows only the spinner, no
		// stored contacts shows the "contacts_empty" text, and any contacts hide the footer.
		if (radiogroup.getCheckedRadioButtonId() == R.id.contact_type_local) {
			if (localContactsAdapter == null) {
				TextAndProgressBarUtils.showTextAndProgressBar(listview);
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, null, false, true);
			} else {
				if (localContactsAdapter.getCount() == 0) {
					TextAndProgressBarUtils.showTextAndProgressBar(listview);
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.contacts_empty),
							false, false);
				} else {
					TextAndProgressBarUtils.hideTextAndProgressBar(listview);
				}
			}

			// While the database read is pending, this sets a null adapter.
			listview.setAdapter(localContactsAdapter);
		} else {
			TextAndProgressBarUtils.hideTextAndProgressBar(listview);
			// Remote results are dropped each time the remote segment is chosen, so the user has
			// to search again.
			allContactsAdapter.getContacts().clear();
			listview.setAdapter(allContactsAdapter);
		}

		searchText.setText("");
	}

	/**
	 * Starts a new search only when no fetch runs, the remote segment is chosen and the text is
	 * not empty. For example, in local mode the search action only hides the keyboard.
	 */
	public void searchContacts() {
		if (currentTask == null && radiogroup.getCheckedRadioButtonId() == R.id.contact_type_all && !TextUtils
				.isEmpty(searchText.getText().toString())) {
			currentTask = new FetchContactsTask(true);
			currentTask.execute(searchText.getText().toString());
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Uses the same guard as searchContacts for the hardware search key; the event still
			// goes on to super.
			if (currentTask == null && radiogroup.getCheckedRadioButtonId() == R.id.contact_type_all && !TextUtils
					.isEmpty(searchText.getText().toString())) {
				currentTask = new FetchContactsTask(true);
				currentTask.execute(searchText.getText().toString());
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Fetches the next remote page, starting at an offset equal to the number of rows already
	 * shown; ignored while a fetch runs.
	 */
	public void onTextAndProgressBarClick(final View view) {
		if (currentTask == null) {
			currentTask = new FetchContactsTask(false);
			currentTask.execute(searchText.getText().toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		// Settings is offered only when the activity was launched from the main activity.
		if (launchedFromMainActivity) {
			menu.add(0, CONTEXT_MENU_SETTINGS, 0, R.string.settings_context_menu);
		}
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

		case CONTEXT_MENU_SEARCH:
			searchContacts();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Adapter for remote results. It reads the list it was given, which the activity changes
	 * through getContacts(); after each change the activity redraws with invalidateViews.
	 */
	public class ContactSearchListAdapter extends BaseAdapter {
		protected List<Contact> all;
		protected Context context;

		public ContactSearchListAdapter(final Context context, final List<Contact> all) {
			this.context = context;
			this.all = all;
		}

		public int getCount() {
			return all.size();
		}

		public Contact getItem(final int position) {
			return all.get(position);
		}

		public long getItemId(final int position) {
			// A row's position is used as its id.
			return position;
		}

		@Override
		public boolean isEnabled(final int position) {
			return true;
		}

		public List<Contact> getContacts() {
			return all;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View res = convertView;
			// A recycled row view is reused; a new one is inflated, without a parent, only when
			// none is given.
			if (res == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				res = inflater.inflate(R.layout.contact_search_item, null);
			}

			TextView contactNameText = (TextView) res.findViewById(R.id.contact_name);
			TextView contactLocationText = (TextView) res.findViewById(R.id.contact_location);
			ImageView contactImage = (ImageView) res.findViewById(R.id.contact_image);

			final Contact contact = getItem(position);
			contactNameText.setText(contact.name);
			// For example, location "Berlin" and zipcode "10115" give "Berlin, 10115".
			contactLocationText.setText(contact.location + ", " + contact.zipcode);
			// The placeholder is set before the download request, so a reused row starts from it
			// and not from the image of its previous contact.
			contactImage.setImageResource(R.drawable.empty_contact_image);
			imageDownloader.download(contact.imageURL, contactImage);
			return res;
		}
	}

	/**
	 * Reads stored contacts off the UI thread and builds the local adapter back on it.
	 */
	private class ReadContactsFromDBTask extends AsyncTask<Void, Void, List<HeadedContactItem>> {

		@Override
		protected List<HeadedContactItem> doInBackground(final Void... params) {
			return Utils.createItems(getHelper());
		}

		@Override
		protected void onPostExecute(final List<HeadedContactItem> result) {
			// The letters A to Z are passed as the adapter's alphabet.
			localContactsAdapter = new HeadedContactItemAdapter(ContactSearchActivity.this, result,
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			// Refreshes the footer so the loading spinner becomes either the list or the "empty"
			// text; a remote search that runs meanwhile is left alone.
			if (radiogroup.getCheckedRadioButtonId() == R.id.contact_type_local) {
				// If the remote segment is showing, the new adapter is used the next time the user
				// switches to local.
				changeContactsList();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Filters only when the local segment is shown and its adapter exists. Typing in remote mode
	 * starts nothing until a search action.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(final Editable s) {
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			if (radiogroup.getCheckedRadioButtonId() == R.id.contact_type_local && localContactsAdapter != null) {
				localContactsAdapter.getFilter().filter(s);
			}
		}
	};

	/**
	 * A new search clears the list and requests offset 0, while a follow-up asks from the current
	 * count. A page of fewer than 25 ends the results. Example: 25 rows show "search_more" (the
	 * footer flag is true); a tap asks from offset 25, and if 7 arrive the 32 rows show
	 * "search_nomore".
	 */
	private class FetchContactsTask extends AsyncTask<String, Void, List<Contact>> {

		private boolean newSearch = false;

		public FetchContactsTask(final boolean newSearch) {
			this.newSearch = newSearch;
		}

		@Override
		protected void onPreExecute() {
			if (newSearch) {
				// The list is cleared on the UI thread before doInBackground reads its size for
				// the offset.
				allContactsAdapter.getContacts().clear();
				listview.invalidateViews();
			}

			TextAndProgressBarUtils.showTextAndProgressBar(listview);
			TextAndProgressBarUtils.configureTextAndProgressBar(listview, null, false, true);
		}

		@Override
		protected List<Contact> doInBackground(final String... params) {
			String searchString = params[0];
			return ((PriririoApplication) getApplication()).getHttpConnector().searchContacts(
					ContactSearchActivity.this, searchString, newSearch ? 0 : allContactsAdapter.getContacts().size());
		}

		@Override
		protected void onPostExecute(final List<Contact> result) {
			if (!isCancelled()) {
				// A null result from the connector shows the network problem text and leaves the
				// list unchanged.
				if (result != null) {
					allContactsAdapter.getContacts().addAll(result);
					listview.invalidateViews();
					if (newSearch) {
						// An empty first page shows "search_nothing". An empty later page falls to
						// "search_nomore", since 0 < 25.
						if (result.size() == 0) {
							TextAndProgressBarUtils.configureTextAndProgressBar(listview,
									getString(R.string.search_nothing), false, false);
						} else if (result.size() < 25) {
							TextAndProgressBarUtils.configureTextAndProgressBar(listview,
									getString(R.string.search_nomore), false, false);
						} else {
							TextAndProgressBarUtils.configureTextAndProgressBar(listview,
									getString(R.string.search_more), true, false);
						}
					} else {
						if (result.size() < 25) {
							TextAndProgressBarUtils.configureTextAndProgressBar(listview,
									getString(R.string.search_nomore), false, false);
						} else {
							TextAndProgressBarUtils.configureTextAndProgressBar(listview,
									getString(R.string.search_more), true, false);
						}
					}
				} else {
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.network_problem),
							false, false);
				}
			}
			// Cleared whatever the outcome, so the next search or page can start.
			currentTask = null;
			super.onPostExecute(result);
		}
	}

}
