/*
 * Searches animals over the network page by page and shows the results in a list whose footer
 * carries status text and progress. A search starts from the keyboard search or enter action, the
 * hardware search key or the menu, and a footer click loads the next page. All of these check
 * currentTask, so only one FetchAnimalsTask runs at a time. The task clears the list on a new
 * search, asks the HTTP connector for results at an offset, appends them and sets the footer text.
 * Tapping a result opens the animal's detail screen, or the settings for users whose role is below
 * 1.
 */
package de.priririo.rimondo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.priririo.common.PriririoApplication;
import de.priririo.common.util.ImageDownloader;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.rimondo.model.AnimalSearchResult;
import de.priririo.rimondo.util.HttpConnector;

import greendroid.app.GDActivity;

import java.util.List;
import java.util.Vector;

public class AnimalSearchActivity extends GDActivity {

    private static final int CONTEXT_MENU_HOME = 0;
    private static final int CONTEXT_MENU_SETTINGS = 1;
    private static final int CONTEXT_MENU_SEARCH = 2;
	
    /**
     * One downloader serves every row the adapter draws.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
	private EditText searchText;

	/**
	 * Set from the intent extra; when true, the options menu also offers settings.
	 */
	private boolean launchedFromMainActivity = false;

	private ListView listview;

	private View textandprogressbar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.animal_search);

        setTitle(R.string.animal_search_activity_title);


		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			this.launchedFromMainActivity = extras.getBoolean("launchedFromMainActivity");
		}

		searchText = (EditText) findViewById(R.id.search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL covers the enter key on keyboards without a search action. The keyboard
				// is hidden before the search starts.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_NULL)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					searchAnimals();
					return true;
				}
				return false;
			}
		});

	    listview = (ListView) findViewById(R.id.list);

	    // Inflating with the list as parent but not attached gives the footer the list's layout
	    // params. Adding it with false makes it unselectable, so footer taps never reach
	    // onItemClick.
	    textandprogressbar = getLayoutInflater().inflate(R.layout.text_and_progressbar, listview, false);
	    listview.addFooterView(textandprogressbar, null, false);
		TextAndProgressBarUtils.initializeTextAndProgressBar(
				listview, textandprogressbar);
		TextAndProgressBarUtils.hideTextAndProgressBar(listview);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Users without a sufficient role are sent to the settings instead
				if (Utils.getUserRole(AnimalSearchActivity.this) < 1) {
					Intent intent = Utils.createSettingsIntent(AnimalSearchActivity.this);
					startActivity(intent);
				} else {
					// With a footer, the ListView wraps the adapter in a HeaderViewListAdapter,
					// whose getItem maps result positions to the wrapped adapter.
					AnimalSearchResult animal = (AnimalSearchResult) parent
							.getAdapter().getItem(position);
					startActivity(Utils.createAnimalIntent(AnimalSearchActivity.this,
							animal.id, animal.name, animal.race, null));
				}
			}
		});

		// The footer was added before setAdapter, so the ListView wraps this adapter in a
		// HeaderViewListAdapter, which every cast in the task relies on.
		listview.setAdapter(new AnimalSearchListAdapter(this,
				new Vector<AnimalSearchResult>()));
	}

	/**
	 * Non-null while a search or a next page runs. It keeps a new search from starting before the
	 * running one posts its result.
	 */
	private FetchAnimalsTask currentTask = null;
	
	private void searchAnimals() {
		if (currentTask == null) {
			currentTask = new FetchAnimalsTask(true);
			// A request made while currentTask is set is dropped, not queued.
			currentTask.execute(new String[] { searchText.getText().toString() });
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// This is the same guarded start as searchAnimals, but it does not hide the keyboard; the
		// event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (currentTask == null) {
				currentTask = new FetchAnimalsTask(true);
				currentTask.execute(new String[] { searchText.getText().toString() });
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Footer click loads the next page for the current text, offset by the number of results
	 * already shown. It is tracked in currentTask like a new search.
	 */
	public void onTextAndProgressBarClick(View view) {
		if (currentTask == null) {
			currentTask = new FetchAnimalsTask(false);
			currentTask.execute(new String[] { searchText.getText().toString() });
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CONTEXT_MENU_HOME, Menu.NONE, R.string.home_context_menu);
        if (launchedFromMainActivity)
        	menu.add(Menu.NONE, CONTEXT_MENU_SETTINGS, Menu.NONE, R.string.settings_context_menu);
        menu.add(Menu.NONE, CONTEXT_MENU_SEARCH, Menu.NONE, R.string.search_context_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_HOME:
                startActivity(Utils.createHomeIntent(this));
                return true;
            case CONTEXT_MENU_SETTINGS:
                startActivity(Utils.createSettingsIntent(this));
                // Settings finishes this screen, so back does not return to the search.
                finish();
                return true;
            case CONTEXT_MENU_SEARCH:
            	// The menu search reuses the guarded start, so it does nothing while a fetch runs.
            	searchAnimals();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	private class FetchAnimalsTask extends
			AsyncTask<String, Void, List<AnimalSearchResult>> {

		/**
		 * True starts from offset 0 on an emptied list; false appends the next page after the
		 * results already shown.
		 */
		private boolean newSearch;
		
		public FetchAnimalsTask(boolean newSearch) {
			this.newSearch = newSearch;
		}

		@Override
		protected void onPreExecute() {
			// Clearing and notifying here, on the UI thread before the request, empties the list
			// at once; the footer is then reset with no text and shown.
			if (newSearch) {
				((AnimalSearchListAdapter)((HeaderViewListAdapter)listview.getAdapter()).getWrappedAdapter()).getAnimalSearchResults()
						.clear();
				((BaseAdapter) ((HeaderViewListAdapter) listview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
			TextAndProgressBarUtils.configureTextAndProgressBar(listview, null, false, true);
            TextAndProgressBarUtils.showTextAndProgressBar(listview);
		}

		

		@Override
		protected List<AnimalSearchResult> doInBackground(String... params) {
			String searchString = params[0];
			// The offset is the number of results already in the list, for example 50 after two
			// pages of 25, so a next page continues from there.
			return ((HttpConnector) ((PriririoApplication) getApplication())
					.getHttpConnector()).searchAnimals(
							AnimalSearchActivity.this,
							searchString,
							newSearch ? 0 : ((AnimalSearchListAdapter)((HeaderViewListAdapter)listview.getAdapter())
									.getWrappedAdapter()).getAnimalSearchResults().size());

		}

		@Override
		protected void onPostExecute(List<AnimalSearchResult> result) {
			// A null result is treated as a network problem and leaves the list as it was.
			if (result != null) {
				((AnimalSearchListAdapter)((HeaderViewListAdapter)listview.getAdapter())
						.getWrappedAdapter()).getAnimalSearchResults().addAll(result);
				((BaseAdapter) ((HeaderViewListAdapter) listview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				if (newSearch) {
					// A result of 25 or more sets the more text with true, and any shorter result
					// sets the no-more text. For example, 25 and then 10 results leave 35 rows and
					// end paging. An empty new search shows the nothing-found text instead.
					if (result.size() == 0)
						TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.search_nothing), false, false);
					else if (result.size() < 25)
						TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.search_nomore), false, false);
					else
						TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.search_more), true, false);
				} else {
					// For a next page, an empty result also counts as fewer than 25, so it shows
					// the no-more text.
					if (result.size() < 25)
						TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.search_nomore), false, false);
					else
						TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.search_more), true, false);
				}
			} else {
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.network_problem), false, false);
			}
			// Cleared on every run that reaches here, with or without results, so the next search
			// or page can start.
			currentTask = null;
			super.onPostExecute(result);
		}
	}

	public class AnimalSearchListAdapter extends BaseAdapter {

		protected Context context;
		/**
		 * Shared with the task, which clears and appends to it through getAnimalSearchResults.
		 */
		protected List<AnimalSearchResult> all;

		public AnimalSearchListAdapter(Context context, List<AnimalSearchResult> all) {
			this.context = context;
			this.all = all;
		}

		@Override
		public int getCount() {
			return all.size();
		}

		@Override
		public AnimalSearchResult getItem(int position) {
			return all.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public List<AnimalSearchResult> getAnimalSearchResults() {
			return all;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;

			if (res == null) {
				res = LayoutInflater.from(context).inflate(
						R.layout.animal_search_item, null);
			}

			TextView animalNameText = (TextView) res.findViewById(R.id.animal_name);
			TextView animalRaceText = (TextView) res.findViewById(R.id.animal_race);
			ImageView animalImage = (ImageView) res.findViewById(R.id.animal_image);

			AnimalSearchResult animal = getItem(position);
			
			animalNameText.setText(animal.name);
			animalRaceText.setText(animal.race);
			// The placeholder is set before the download call so a recycled row does not keep the
			// previous animal's picture.
			animalImage.setImageResource(R.drawable.empty_animal_image);

			imageDownloader.download(animal.imageURL, animalImage);

			return res;
		}
	}

}
