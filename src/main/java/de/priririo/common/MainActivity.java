/*
 * Home screen that inflates the main layout inside the action bar frame and wires each home button
 * to an activity built by a Utils intent factory. The news, messages, contacts, contact-search,
 * favorites and history buttons first read the user role and send users with a role below 1 to
 * settings instead. Animal search and settings open without that check. An info item in the action
 * bar and a settings entry in the options menu add two more routes to those screens.
 */
package de.priririo.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.Utils;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

/**
 * Generic over the database helper type only so it can pass that type on to OrmLiteGDActivity.
 */
public class MainActivity<H extends AbstractDatabaseHelper> extends
		OrmLiteGDActivity<H> {
	/**
	 * Item id of the settings entry in the options menu, matched again in onOptionsItemSelected.
	 */
	private static final int CONTEXT_MENU_SETTINGS = 0;

	/**
	 * Home item view of the action bar, looked up once in onCreate after the content view is set.
	 */
	protected ImageView titleImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById below, because the buttons live in this layout; without
		// it the lookups find nothing and the listener setup fails.
		setActionBarContentView(R.layout.main);

		titleImageView = (ImageView) findViewById(R.id.gd_action_bar_home_item);

		((Button) findViewById(R.id.home_btn_news))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The role is read on each click, so a role change made in settings takes
						// effect without recreating this screen; a role of 0, for example, leads
						// to settings.
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							startActivity(Utils.createNewsIntent(MainActivity.this));
						}
					}
				});

		((Button) findViewById(R.id.home_btn_messages))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							startActivity(Utils.createMessagesIntent(MainActivity.this));
						}
					}
				});

		((Button) findViewById(R.id.home_btn_contacts))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							startActivity(Utils.createContactsIntent(MainActivity.this));
						}
					}
				});

		((Button) findViewById(R.id.home_btn_search_contacts))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							Intent startIntent = Utils
									.createContactSearchIntent(MainActivity.this);
							// Tells the contact search screen that it was opened from home and not
							// for picking.
							startIntent
									.putExtra(
											IPriririoConstants.LAUNCHED_FROM_MAIN_ACTIVITY_EXTRA,
											true);
							startActivity(startIntent);
						}
					}
				});

		((Button) findViewById(R.id.home_btn_favorites))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							Intent startIntent = Utils
									.createAnimalHistoryAndFavoritesIntent(MainActivity.this);
							// Favorites and history open the same activity; this extra set to true
							// selects favorites, and the history button below sets it to false.
							startIntent.putExtra(
									IPriririoConstants.IS_FAVORITES_EXTRA, true);
							startActivity(startIntent);
						}
					}
				});

		((Button) findViewById(R.id.home_btn_history))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.getUserRole(MainActivity.this) < 1) {
							startActivity(Utils.createSettingsIntent(MainActivity.this));
						} else {
							Intent startIntent = Utils
									.createAnimalHistoryAndFavoritesIntent(MainActivity.this);
							startIntent.putExtra(
									IPriririoConstants.IS_FAVORITES_EXTRA, false);
							startActivity(startIntent);
						}
					}
				});

		((Button) findViewById(R.id.home_btn_search_animals))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// No role check here, so animal search opens for every user.
						Intent startIntent = Utils.createAnimalSearchIntent(MainActivity.this);
						startIntent.putExtra(IPriririoConstants.LAUNCHED_FROM_MAIN_ACTIVITY_EXTRA, true);
						startActivity(startIntent);
					}
				});

		((Button) findViewById(R.id.home_btn_settings))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(Utils.createSettingsIntent(MainActivity.this));
					}
				});
		
		// Adds the info item under the id action_bar_view_info, which onHandleActionBarItemClick
		// matches to open the info screen.
		addActionBarItem(getGDActionBar()
				.newActionBarItem(NormalActionBarItem.class)
				.setDrawable(
						new ActionBarDrawable(this, R.drawable.ic_action_bar_info)),
				R.id.action_bar_view_info);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.id.action_bar_view_info:
			startActivity(Utils.createInfoIntent(this));
			return true;
		default:
			// Any other item, including the home item, goes to the superclass handling.
			return super.onHandleActionBarItemClick(item, position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added before calling super, so the superclass sees this entry when it builds the menu.
		menu.add(Menu.NONE, CONTEXT_MENU_SETTINGS, Menu.NONE,
				R.string.settings_context_menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean onOptionsItemSelected = false;
		switch (item.getItemId()) {
		case CONTEXT_MENU_SETTINGS:
			startActivity(Utils.createSettingsIntent(this));
			onOptionsItemSelected = true;
			break;
		default:
			// Ids this class does not add are left to the superclass, which decides the return
			// value.
			onOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		return onOptionsItemSelected;
	}

}
