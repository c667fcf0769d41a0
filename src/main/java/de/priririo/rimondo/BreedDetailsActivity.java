/*
 * Loads one breed from the portal and shows it as a list of key and value rows. onCreate sets up
 * the list, makes the status row its loading empty view, and starts FetchBreedTask with the id.
 * The task calls this app's HttpConnector on a worker thread, then either sets an adapter built by
 * getDetails or turns the status row into a network error. Tapping a row starts the intent
 * getDetails gave it.
 */
package de.priririo.rimondo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.priririo.common.PriririoApplication;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.common.widget.KeyValueIntentItem;
import de.priririo.common.widget.KeyValueIntentListAdapter;
import de.priririo.rimondo.model.Breed;
import de.priririo.rimondo.util.HttpConnector;

import greendroid.app.GDActivity;

import java.util.List;
import java.util.Vector;

/**
 * Shows one breed, fetched by the "breedId" extra. Rows open the parents, the contact person, the
 * phone, mail, web site and map.
 */
public class BreedDetailsActivity extends GDActivity {

	/**
	 * breedId stays -1 when the intent has no "breedId" extra, and the fetch still runs with -1.
	 */
	private int breedId = -1;
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.animal_history_and_favorites);
		setTitle(R.string.breed_details_activity_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			breedId = extras.getInt("breedId", -1);
		}

		listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks arrive only for enabled rows, which are those with an intent.
				Intent intent = ((KeyValueIntentListAdapter) parent.getAdapter()).getItem(position).intent;
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		View textandprogressbar = findViewById(R.id.text_and_progressbar);
		// As the empty view, the status row shows while no adapter is set and hides once the
		// filled adapter arrives.
		listview.setEmptyView(textandprogressbar);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview, textandprogressbar);
		// No text, not clickable, spinner on: the loading state.
		TextAndProgressBarUtils.configureTextAndProgressBar(listview, null, false, true);

		new FetchBreedTask().execute(breedId);
	}

	/**
	 * The shared status row needs this method; it does nothing here because this screen always
	 * sets the row unclickable.
	 */
	public void onTextAndProgressBarClick(View view) {
	}

	/**
	 * Builds the rows in a fixed order, father first and location last. A row given a null intent
	 * comes out disabled and without an arrow.
	 */
	public List<KeyValueIntentItem> getDetails(Breed breed) {
		List<KeyValueIntentItem> result = new Vector<KeyValueIntentItem>();
		result.add(new KeyValueIntentItem(getString(R.string.animal_father), breed.nameFather, Utils.createAnimalIntent(
				this, breed.idFather, breed.nameFather, breed.raceFather, breed.ownerNameFather)));
		result.add(new KeyValueIntentItem(getString(R.string.animal_mother), breed.nameMother, Utils.createAnimalIntent(
				this, breed.idMother, breed.nameMother, breed.raceMother, breed.ownerNameMother)));
		result.add(new KeyValueIntentItem(getString(R.string.breed_breeder), breed.breeder, null));
		result.add(new KeyValueIntentItem(getString(R.string.breed_contact_person), breed.contactName, Utils
				.createPersonIntent(this, breed.contactId, breed.contactName)));
		result.add(new KeyValueIntentItem(getString(R.string.breed_day_of_mating), breed.dayOfMating, null));
		result.add(new KeyValueIntentItem(getString(R.string.breed_day_of_birth), breed.dayOfBirth, null));
		result.add(new KeyValueIntentItem(getString(R.string.breed_litter), breed.numberOfLitter, null));
		result.add(new KeyValueIntentItem(getString(R.string.breed_phone), breed.phone, Utils.createPhoneIntent(breed.phone)));
		result.add(new KeyValueIntentItem(getString(R.string.breed_email), breed.email, Utils.createEmailIntent(breed.email)));
		result.add(new KeyValueIntentItem(getString(R.string.breed_website), breed.website, Utils.createWebIntent(breed.website)));
		// The location reads "street, zipcode city, land", and the same text is passed to the map
		// intent.
		String location = breed.street + ", " + breed.zipcode + " " + breed.city + ", " + breed.land;
		result.add(new KeyValueIntentItem(getString(R.string.breed_location), location, Utils.createMapIntent(location)));
		return result;
	}

	private class FetchBreedTask extends AsyncTask<Integer, Void, Breed> {

		@Override
		protected Breed doInBackground(Integer... params) {
			return ((HttpConnector) ((PriririoApplication) getApplication()).getHttpConnector()).fetchBreed(
					BreedDetailsActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(Breed breed) {
			if (breed != null) {
				listview.setAdapter(new KeyValueIntentListAdapter(BreedDetailsActivity.this, getDetails(breed)));
			} else {
				// With a null breed the list stays empty, so the status row remains and shows
				// network_problem without spinner or tap.
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.network_problem), false, false);
			}
		}
	}
}
