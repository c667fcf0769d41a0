/*
 * Shows one person's details loaded over the network. onCreate reads the person id from the
 * launching intent, plus an optional name and an optional animal id whose row must not open. It
 * then wires the segmented tab control and the list, and starts a background fetch. When the fetch
 * returns, the shared person field is filled, the name and role are shown, and the list is rebuilt
 * by getDetails for the checked tab; switching tabs rebuilds it from the same cached person.
 * Tapping a row starts that row's intent, and a second task loads the image when the fetched
 * person has none.
 */
package de.priririo.rimondo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.makeramen.segmented.SegmentedRadioGroup;

import de.priririo.common.PriririoApplication;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.common.widget.KeyValueIntentItem;
import de.priririo.common.widget.KeyValueIntentListAdapter;
import de.priririo.rimondo.model.Person;
import de.priririo.rimondo.util.HttpConnector;

import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import java.util.List;
import java.util.Vector;

public class PersonDetailsActivity extends OrmLiteGDActivity<DatabaseHelper>{

	/**
	 * Ids for the options menu items, matched in onOptionsItemSelected.
	 */
	private final static int CONTEXT_MENU_HOME = 0;
	private final static int CONTEXT_MENU_REFRESH = CONTEXT_MENU_HOME + 1;
	private final static int CONTEXT_MENU_SEARCH = CONTEXT_MENU_HOME + 2;
	private final static int CONTEXT_MENU_COMPOSE = CONTEXT_MENU_HOME + 3;

	/**
	 * Stays -1 only when the launching intent has no extras; otherwise it comes from the personId
	 * extra, and Bundle.getInt yields 0 if that key is absent.
	 */
	private int personId = -1;
	/**
	 * Id of the animal whose row in the animals tab gets no intent; -1 when the extra is not
	 * passed.
	 */
	private int nonSelectableAnimalId = -1;
	/**
	 * Null until the first successful fetch; getDetails then returns an empty list and
	 * composeMessage does nothing.
	 */
	private Person person = null;
	private ImageView imageview;
	private TextView nametextview;
	private TextView roletextview;
	private SegmentedRadioGroup radiogroup;
	private LoaderActionBarItem refreshItem = null;
	private ListView listview = null;
	private View textandprogressbar = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.person_details);

        setTitle(R.string.person_details_activity_title);
        // Kept so every finished fetch can switch the loading spinner off in
        // FetchPersonTask.onPostExecute.
        refreshItem = (LoaderActionBarItem)addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);
        addActionBarItem(ActionBarItem.Type.Search, R.id.action_bar_search);
        addActionBarItem(ActionBarItem.Type.Compose, R.id.action_bar_compose);

        imageview = (ImageView)findViewById(R.id.person_image);
        
		// get display items for fast access
		nametextview = (TextView) findViewById(R.id.person_name);
		// Starts empty; the personName extra may fill it just below, and the fetched name replaces
		// it later.
		nametextview.setText("");
		roletextview = (TextView) findViewById(R.id.person_role);
		roletextview.setText("");
		
		// determine Intent and parameters for Activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			personId = extras.getInt("personId");
			if (extras.containsKey("personName"))
				nametextview.setText(extras.getString("personName"));
			if (extras.containsKey("notSelectableAnimalId"))
				nonSelectableAnimalId = extras.getInt("notSelectableAnimalId");
		}

		// set onclick listener
		radiogroup = (SegmentedRadioGroup) findViewById(R.id.person_details_button);
		// The listener reads listview, which is assigned further down, so no checked change may
		// fire before that assignment.
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Rebuilds the adapter from the cached person for the newly checked tab, without
				// any network call.
				listview.setAdapter(new KeyValueIntentWithHeaderListAdapter(PersonDetailsActivity.this, getDetails(checkedId)));
			}
		});

        listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because this list only ever gets
				// KeyValueIntentWithHeaderListAdapter instances, a subclass of this adapter.
				KeyValueIntentListAdapter adapter = (KeyValueIntentListAdapter)parent.getAdapter();
				// The intent is the one getDetails chose for this row.
				Intent intent = adapter.getItem(position).intent;
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});		

		// display progress until data are loaded.
		textandprogressbar = findViewById(R.id.text_and_progressbar);
		// While the list has no items, this view shows progress; FetchPersonTask later sets the
		// text it shows.
		listview.setEmptyView(textandprogressbar);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview, textandprogressbar);

		// fetch person information
		refreshPerson();
    }

	/* handle the action bar items */
   @Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Ids not handled here go to the superclass, so its default action bar items keep working.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_bar_refresh:
			refreshPerson();
			handled = true;
			break;		
		case R.id.action_bar_search:
			searchContacts();
			handled = true;
			break;
		case R.id.action_bar_compose:
			composeMessage();
			handled = true;
			break;
		default:
			handled = super.onHandleActionBarItemClick(item, position);
			break;
		}
		return handled;
	}	

	/**
	 * refresh the person
	 */
	public void refreshPerson() {		
		// Each call starts an independent task without cancelling earlier ones; whichever finishes
		// last decides the displayed person.
		new FetchPersonTask().execute(personId);
	}	


	public void searchContacts() {		
		Intent intent = Utils.createContactSearchIntent(this);
		// With CLEAR_TOP, if the search activity is already in the back stack, every activity
		// above it (this one included) is finished and it comes to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


	/**
	 * Open activity with compose message
	 */
	public void composeMessage() {
		// Before the first successful fetch, the compose action is ignored.
		if (person != null) {			
			startActivity(Utils.createComposeMessageIntent(this, person.id, person.name, null, null));
		}
	}


	/**
	 * Builds the rows for the tab with the given radio button id: person_info gives profile
	 * fields, person_animals gives three headed groups, and any other id gives contact data. For
	 * example, an owner of 2 horses who rides none and bred 1 yields 1+2 + 1+0 + 1+1 = 6 rows.
	 */
	public List<KeyValueIntentItem> getDetails(int nTabButtonId) {
		
		Vector<KeyValueIntentItem> vector = new Vector<KeyValueIntentItem>();
		if (person != null) {
			if (nTabButtonId == R.id.person_info) {
				String sex = "";
				// Any value other than "m" in any case, null included, is shown as female.
				if ("m".equalsIgnoreCase(person.sex))
					sex = getString(R.string.person_male);
				else
					sex = getString(R.string.person_female);

				// Dates arrive colon-separated; for example "2010:03:05" becomes "05. March 2010"
				// in an English locale, since five M's give the full month name.
				vector.add(new KeyValueIntentItem(getString(R.string.person_created), Utils.parseAndFormatDate(person.created, "yyyy:MM:dd", "dd. MMMMM yyyy"), null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_sex), sex, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_dayOfBirth), Utils.parseAndFormatDate(person.dayOfBirth, "yyyy:MM:dd", "dd. MMMMM yyyy"), null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_race_experience), person.raceExperience, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_performance_category), person.performanceCategory, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_job), person.job, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_company), person.company, null));
			} else if (nTabButtonId == R.id.person_animals) {
				// Group header row: key and value stay empty, and the flag tells the adapter to
				// show the no-animal text when the group has no entries.
				vector.add(new KeyValueIntentWithHeaderItem("", "", getString(R.string.animal_radio_owner), person.ownHorses.isEmpty(), null));
				for (int i = 0; i < person.ownHorses.size(); i++) {
					Person.Animal animal = person.ownHorses.get(i);
					Intent intent = Utils.createAnimalIntent(this, animal.id, animal.name, animal.race, person.name, true);
					// The matching animal gets a null intent, so its row shows no disclosure
					// arrow.
					if (animal.id == nonSelectableAnimalId)
						intent = null;
					vector.add(new KeyValueIntentItem(animal.race, animal.name, intent));
				}
				vector.add(new KeyValueIntentWithHeaderItem("", "", getString(R.string.animal_radio_rider), person.ridingHorses.isEmpty(), null));
				for (int i = 0; i < person.ridingHorses.size(); i++) {
					Person.Animal animal = person.ridingHorses.get(i);
					Intent intent = Utils.createAnimalIntent(this, animal.id, animal.name, animal.race, person.name, true);
					if (animal.id == nonSelectableAnimalId)
						intent = null;
					vector.add(new KeyValueIntentItem(animal.race, animal.name, intent));
				}
				vector.add(new KeyValueIntentWithHeaderItem("", "", getString(R.string.animal_radio_breeder), person.breedingHorses.isEmpty(), null));
				for (int i = 0; i < person.breedingHorses.size(); i++) {
					Person.Animal animal = person.breedingHorses.get(i);
					Intent intent = Utils.createAnimalIntent(this, animal.id, animal.name, animal.race, person.name, true);
					if (animal.id == nonSelectableAnimalId)
						intent = null;
					vector.add(new KeyValueIntentItem(animal.race, animal.name, intent));
				}
			} else { // contact data
				// The street row opens a map for the joined address, for example "Main St 1,
				// Berlin, Germany"; zipcode, city and country rows have no action.
				vector.add(new KeyValueIntentItem(getString(R.string.person_street), person.street, Utils.createMapIntent(person.street + ", " + person.city + ", " + person.country)));
				vector.add(new KeyValueIntentItem(getString(R.string.person_zipcode), person.zipcode, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_city), person.city, null));
				vector.add(new KeyValueIntentItem(getString(R.string.person_country), person.country, null));
				// Phone, website and email rows carry the action intents that Utils builds from
				// their values.
				vector.add(new KeyValueIntentItem(getString(R.string.person_phone), person.phone, Utils.createPhoneIntent(person.phone)));
				vector.add(new KeyValueIntentItem(getString(R.string.person_website), person.website, Utils.createWebIntent(person.website)));
				vector.add(new KeyValueIntentItem(getString(R.string.person_email), person.email, Utils.createEmailIntent(person.email)));
			}
		}
		return vector;
	}
	

	/**
	 * Does nothing; clicks on the progress view are ignored.
	 */
	public void onTextAndProgressBarClick(View v) {
	}	


	/**
	 * List item that is shown as a group header.
	 * Needed for animal groups        
	 *
	 */
	static private class KeyValueIntentWithHeaderItem extends KeyValueIntentItem {
		/**
		 * Group title shown in the separator text.
		 */
		public String header = "";
		/**
		 * True when the group has no animals, which makes the adapter show the no-animal text.
		 */
		public boolean isEmpty = false;
		public KeyValueIntentWithHeaderItem(String key, String value, String header, boolean isEmpty, Intent intent) {
			super(key, value, intent);
			this.header = header;
			this.isEmpty = isEmpty;
		}
	}
	
	/**
	 * Adapter that has different elements - with heads and data elements.
	 */
	static private class KeyValueIntentWithHeaderListAdapter extends KeyValueIntentListAdapter {

		public KeyValueIntentWithHeaderListAdapter(Context context, List<KeyValueIntentItem> all) {
			super(context, all);
		}
		
	 	@Override
	 	public View getView(int position, View convertView, ViewGroup parent) {
	 		// Every inflated row holds both a header part and a data part, and views are recycled.
	 		// Each branch below must therefore set the visibility of both parts, or a reused view
	 		// would show stale content.
	 		View res = convertView;
	 		if (res == null) {
	 			res = LayoutInflater.from(context).inflate(R.layout.key_value_intent_item_with_header, null);
	 		}
	 		View headerView = res.findViewById(R.id.key_value_intent_item_header);
	 		View view = res.findViewById(R.id.key_value_intent_item);
	 		KeyValueIntentItem object = getItem(position);
			if (object instanceof KeyValueIntentWithHeaderItem) {
				// group item
				String header = ((KeyValueIntentWithHeaderItem)object).header;
				boolean isEmpty = ((KeyValueIntentWithHeaderItem)object).isEmpty;
				TextView text = (TextView)res.findViewById(R.id.gd_separator_text);
				TextView emptytext = (TextView)res.findViewById(R.id.key_value_intent_item_header_empty_text);
				headerView.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
				// The no-animal text appears only under an empty group.
				emptytext.setVisibility(isEmpty?View.VISIBLE:View.GONE);
				text.setText(header);		
				emptytext.setText(R.string.person_noanimal);
			} else {
				// data item
				headerView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
		 		TextView keyview= (TextView)res.findViewById(R.id.item_key);
		 		TextView valueview = (TextView)res.findViewById(R.id.item_value);
		 		ImageView imageview = (ImageView)res.findViewById(R.id.item_disclosure);
		 		keyview.setText(object.key);
		 		valueview.setText(object.value);
		 		// INVISIBLE rather than GONE keeps the arrow's space, so keys and values line up
		 		// whether or not a row is clickable.
		 		if (object.intent != null)
		 			imageview.setVisibility(View.VISIBLE);
		 		else
		 			imageview.setVisibility(View.INVISIBLE);
			}
			return res;
	 	}	
	};


	/**
	 * Menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(ContextMenu.NONE, CONTEXT_MENU_HOME, ContextMenu.NONE, R.string.home_context_menu);
		menu.add(ContextMenu.NONE, CONTEXT_MENU_REFRESH, ContextMenu.NONE, R.string.refresh_context_menu);
		menu.add(ContextMenu.NONE, CONTEXT_MENU_SEARCH, ContextMenu.NONE, R.string.search_context_menu);
		menu.add(ContextMenu.NONE, CONTEXT_MENU_COMPOSE, ContextMenu.NONE, R.string.compose_context_menu);
		return super.onCreateOptionsMenu(menu);
	}


	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			handled = true;
			break;
		case CONTEXT_MENU_REFRESH:
			refreshItem.setLoading(true);
			refreshPerson();
			handled = true;
			break;
		case CONTEXT_MENU_SEARCH:
			searchContacts();
			handled = true;
			break;
		case CONTEXT_MENU_COMPOSE:
			composeMessage();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}


	private class FetchPersonTask extends AsyncTask<Integer, Void, Person> {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Person doInBackground(Integer... params) {
			// Requires the running Application to be a PriririoApplication whose connector is an
			// HttpConnector, which RimondoApplication provides.
			HttpConnector httpConnector = (HttpConnector) ((PriririoApplication)getApplication()).getHttpConnector();
			// Runs on a worker thread; onPostExecute treats a null result as a failed fetch.
			return httpConnector.fetchPerson(PersonDetailsActivity.this, params[0]);
		}
		
		@Override
		protected void onPostExecute(final Person p) {
			if (!isCancelled()) {
				if (p != null) {
					// Stored in the shared field so tab switches and composeMessage work from this
					// copy.
					person = p;
					// copy the data to GUI
					nametextview.setText(person.name);
					roletextview.setText(Utils.convertRole2string(PersonDetailsActivity.this, person.rank));
					listview.setAdapter(new KeyValueIntentWithHeaderListAdapter(PersonDetailsActivity.this, getDetails(radiogroup.getCheckedRadioButtonId())));
					// fetch the image of the person
					if (person.image != null)
						imageview.setImageBitmap(person.image);
					else
						new FetchPersonImageTask().execute(person.imageURL);
					// Sets the text the empty view shows if the current tab has no rows.
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.person_noanimal), false, false);
				} else if (person == null) {
					// we have no person here
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.network_problem), false, false);
				}
			}
			// Reset on every outcome, including cancellation and failure, so the spinner never
			// stays on.
			refreshItem.setLoading(false);
			super.onPostExecute(p);
		}
	}


	private class FetchPersonImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is the person's imageURL passed by FetchPersonTask; a null bitmap leaves the
			// image view unchanged.
			return HttpConnector.fetchImage(params[0]);
		}
		@Override
		protected void onPostExecute(final Bitmap img) {
			if (img != null) {
				// Caching the bitmap on person lets later displays use it without a download.
				if (person != null)
					person.image = img;
				imageview.setImageBitmap(person.image);
			}
			super.onPostExecute(img);
		}
	}

	
}
