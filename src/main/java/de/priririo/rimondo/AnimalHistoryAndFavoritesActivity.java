/*
 * Lists stored animals either as favorites or as history, chosen by an intent extra, and opens an
 * animal's detail screen when a row is tapped. A background task queries the local database for
 * animals whose isFavorite column equals the mode flag. It then hands the list to the adapter on
 * the UI thread, which builds the rows and decodes stored images. The read runs in onCreate and
 * again in each onResume, so the list is reloaded whenever the screen comes back into view. The
 * action bar and options menu lead to search, home and settings.
 */
package de.priririo.rimondo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.rimondo.model.Animal;

import greendroid.widget.ActionBarItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class AnimalHistoryAndFavoritesActivity extends OrmLiteGDActivity<DatabaseHelper> {

    private static final int CONTEXT_MENU_HOME = 0;
    private static final int CONTEXT_MENU_SETTINGS = 1;
    private static final int CONTEXT_MENU_SEARCH = 2;
	
    /**
     * Picks the mode: true lists favorites, and false lists animals whose isFavorite column is
     * false. It is set once in onCreate.
     */
    public boolean isFavorites = false;

	private AnimalHistoryAndFavoritesListAdapter adapter;
	private ListView listview;
	private View textandprogressbar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.animal_history_and_favorites);

		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			// getBoolean returns false when the key is absent, so a missing extra opens the
			// history.
			this.isFavorites = extras.getBoolean("isFavorites");
		}
		
		if (isFavorites)
			setTitle(R.string.animal_favorites_activity_title);
		else	    
			setTitle(R.string.animal_history_activity_title);
		
		addActionBarItem(ActionBarItem.Type.Search, R.id.action_bar_search);

		listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No header or footer is added to this list, so the position indexes the adapter's
				// list directly.
				Animal animal = ((AnimalHistoryAndFavoritesListAdapter) parent
						.getAdapter()).getItem(position);
				startActivity(Utils.createAnimalIntent(AnimalHistoryAndFavoritesActivity.this,
						animal.id, animal.name, animal.race, animal.ownerName));
			}
		});
		
	    textandprogressbar = findViewById(R.id.text_and_progressbar);
		// The text-and-progress view stands in for the list while the adapter is missing or holds
		// no rows.
		listview.setEmptyView(textandprogressbar);
		TextAndProgressBarUtils.initializeTextAndProgressBar(
				listview, textandprogressbar);

		// onResume follows onCreate, so a fresh start runs this read twice; the later result
		// refills the adapter that the earlier one created.
		new ReadAnimalsFromDBTask().execute();
	}

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case R.id.action_bar_search:
                startActivity(Utils
                        .createAnimalSearchIntent(AnimalHistoryAndFavoritesActivity.this));
                return true;
            default:
                return super.onHandleActionBarItemClick(item, position);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		new ReadAnimalsFromDBTask().execute();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CONTEXT_MENU_HOME, Menu.NONE, R.string.home_context_menu);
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
                // Settings finishes this screen, unlike home and search, so back does not return
                // here.
                finish();
                return true;
            case CONTEXT_MENU_SEARCH:
                startActivity(Utils.createAnimalSearchIntent(this));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	private class ReadAnimalsFromDBTask extends
			AsyncTask<Void, Void, List<Animal>> {

		@Override
		protected List<Animal> doInBackground(Void... params) {
			List<Animal> animals = new Vector<Animal>();

			try {
				// On a SQLException the trace is printed and an empty list is returned, so the
				// screen shows its empty message rather than failing.
				animals.addAll(getHelper().getAnimalDao()
						.queryForEq("isFavorite", isFavorites));
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return animals;
		}


		@Override
		protected void onPostExecute(List<Animal> result) {
			// Refills the adapter's own list in place so the ListView keeps the same adapter, and
			// notifyDataSetChanged redraws the rows from the new contents.
			if (adapter != null) {
				adapter.getAnimals().clear();
				adapter.getAnimals().addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new AnimalHistoryAndFavoritesListAdapter(AnimalHistoryAndFavoritesActivity.this,
						result);
				listview.setAdapter(adapter);
			}
			
			// Only the message differs by mode; it is seen whenever the result left the list
			// empty.
			if (isFavorites)
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.animal_empty_favorites), false, false);
			else
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.animal_empty_history), false, false);
			
			super.onPostExecute(result);
		}
	}

	public class AnimalHistoryAndFavoritesListAdapter extends BaseAdapter {

		protected Context context;
		/**
		 * The adapter keeps this very list object, so the task can refill it through getAnimals.
		 */
		protected List<Animal> all;

		public AnimalHistoryAndFavoritesListAdapter(Context context, List<Animal> all) {
			this.context = context;
			this.all = all;
		}

		public List<Animal> getAnimals() {
			return all;
		}

		@Override
		public int getCount() {
			return all.size();
		}

		@Override
		public Animal getItem(int position) {
			return all.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id names a row only until the list is refilled.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;

			if (res == null) {
				// A row is inflated only when no recycled view is given; a recycled row has every
				// field overwritten below.
				res = LayoutInflater.from(context).inflate(
						R.layout.animal_history_and_favorites_item, null);
			}

			TextView animalNameText = (TextView) res.findViewById(R.id.animal_name);
			TextView animalRaceText = (TextView) res.findViewById(R.id.animal_race);
			TextView animalLivenumberText = (TextView) res.findViewById(R.id.animal_livenumber);
			ImageView animalImage = (ImageView) res.findViewById(R.id.animal_image);

			Animal animal = getItem(position);

			animalNameText.setText(animal.name);
			animalRaceText.setText(animal.race);
			animalLivenumberText.setText(animal.livenumber);
			// The stored bytes are decoded on every getView call and the bitmap is kept on the
			// animal. With no bytes, a bitmap already on the animal is reused, and failing both,
			// the placeholder is shown.
			if (animal.imageBuffer != null && animal.imageBuffer.length > 0) {
				animal.image = BitmapFactory.decodeByteArray(
						animal.imageBuffer, 0, animal.imageBuffer.length);
			}
			if (animal.image != null) {
				animalImage.setImageBitmap(animal.image);
			} else {
				animalImage.setImageResource(R.drawable.empty_animal_image);
			}

			return res;
		}
	}
}
