/*
 * Settings screen that lets a user log in, log out and reload contacts from the server. Both the
 * buttons and the options menu route into login(), logout(), importContacts() and rateApp().
 * Network work runs in AsyncTask subclasses that show a progress dialog, then update the database
 * or stored account data on the UI thread. An import chains two tasks: the total contact count is
 * fetched first and, only if it is positive, handed to the paged contact fetch.
 * showLoginLogoutView() reads the stored account data and decides which of the two panels is
 * visible.
 */
package de.priririo.rimondo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import de.priririo.common.PriririoApplication;
import de.priririo.common.model.Contact;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class SettingsActivity  extends OrmLiteGDActivity<DatabaseHelper> {
	private View loginview;
	private View logoutview;
	private EditText emailtext;
	private EditText passwordtext;
	private Button loginbutton;
	private Button logoutbutton;
	private Button importbutton;
	private TextView loggedas;

	/**
	 * Last value read from Utils.getAccountData. Null means nobody is logged in; otherwise its
	 * first element is the name shown as logged in.
	 */
	private Pair<String, String> accountData;

	/**
	 * Options-menu item ids. The import and rate items exist only while a user is logged in; see
	 * onPrepareOptionsMenu.
	 */
	private static final int CONTEXT_MENU_HOME = 0;
	private static final int CONTEXT_MENU_LOGIN = 1;
	private static final int CONTEXT_MENU_IMPORT = 2;
	private static final int CONTEXT_MENU_RATE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.settings);
		setTitle(R.string.settings_actionbar_title);

		loginview = findViewById(R.id.settings_login_view);
		logoutview = findViewById(R.id.settings_logout_view);
		
		emailtext = (EditText) findViewById(R.id.settings_email);
		passwordtext = (EditText) findViewById(R.id.settings_password);
		loginbutton = (Button) findViewById(R.id.settings_login);
		loginbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		logoutbutton = (Button) findViewById(R.id.settings_logout);
		logoutbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		importbutton = (Button) findViewById(R.id.settings_refresh_contacts);
		importbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				importContacts();
			}
		});
		loggedas = (TextView)findViewById(R.id.settings_logged_as);
 		// Must run after every view is looked up, because it toggles loginview and logoutview and
 		// writes loggedas.
 		showLoginLogoutView();
	}

	/**
	 * Validates the form on the UI thread. An empty email is reported before an empty password,
	 * and LoginTask starts only when both are non-empty.
	 */
	private void login() {
		String username = emailtext.getText().toString();
		String password = passwordtext.getText().toString();
		if (TextUtils.isEmpty(username)) {
			Utils.showAlertDialog(this, getString(R.string.dialog_warning), getString(R.string.settings_email_empty));
		} else
		if (TextUtils.isEmpty(password)) {
			Utils.showAlertDialog(this, getString(R.string.dialog_warning), getString(R.string.settings_password_empty));
		} else {
			new LoginTask().execute(new Pair<String, String>(username, password));
		}
	}

	/**
	 * Asks for confirmation first. Only the positive button starts LogoutTask, so "no" or
	 * cancelling leaves the account and local data untouched.
	 */
	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.settings_logout_are_you_sure)).setCancelable(true).setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				new LogoutTask().execute();
			}
		}).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setTitle(R.string.dialog_warning);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void rateApp() {
		// Opens the store listing for this app's own package name through a market: URI.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getApplicationInfo().packageName));
		startActivity(marketIntent);
	}

	private void importContacts() {
		new FetchTotalContactCountTask().execute();
	}


	/**
	 * Public with a single View parameter, the form Android requires for click handlers named in a
	 * layout's onClick attribute.
	 */
	public void onAppRateClick(View view) {
		rateApp();
	}
	
	private void showLoginLogoutView() {
		accountData = Utils.getAccountData(this);
		if(accountData == null) {
			loginview.setVisibility(View.VISIBLE);
			logoutview.setVisibility(View.GONE);
		} else {
			loginview.setVisibility(View.GONE);
			logoutview.setVisibility(View.VISIBLE);
			loggedas.setText(accountData.first);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		menu.add(0, CONTEXT_MENU_LOGIN, 0, R.string.settings_login);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before each display of the menu, so it re-syncs the items with the login state: it
	 * retitles the login item and adds or removes the import and rate items. The findItem checks
	 * stop items from being added twice or removed when absent.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Utils.isUserLogged(this)) {
			menu.findItem(CONTEXT_MENU_LOGIN).setTitle(R.string.settings_logout);
			if (menu.findItem(CONTEXT_MENU_IMPORT) == null) {
				menu.add(0, CONTEXT_MENU_IMPORT, 0, R.string.settings_refresh_contacts);
			}
			if (menu.findItem(CONTEXT_MENU_RATE) == null) {
				menu.add(0, CONTEXT_MENU_RATE, 0, R.string.settings_rate_app);
			}
		} else {
			menu.findItem(CONTEXT_MENU_LOGIN).setTitle(R.string.settings_login);
			if (menu.findItem(CONTEXT_MENU_IMPORT) != null) {
				menu.removeItem(CONTEXT_MENU_IMPORT);
			}
			if (menu.findItem(CONTEXT_MENU_RATE) != null) {
				menu.removeItem(CONTEXT_MENU_RATE);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			break;
		case CONTEXT_MENU_LOGIN:
			// The same item logs out or logs in depending on the current state. The login path
			// uses whatever the form fields hold at that moment.
			if( Utils.isUserLogged(this)) {
				logout();
			} else {
				login();
			}
			break;
		case CONTEXT_MENU_IMPORT:
			importContacts();
			break;
		case CONTEXT_MENU_RATE:
			rateApp();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}


	/**
	 * Downloads all contacts page by page and replaces the local contact table with them. The
	 * Integer parameter is the total from FetchTotalContactCountTask and is used as the progress
	 * bar maximum.
	 */
	private class FetchContactsTask extends AsyncTask<Integer, Void, List<Contact> > {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SettingsActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getString(R.string.contacts_importing));
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task. The isCancelled check in
					// onPostExecute then skips saving, so the old contacts stay.
					cancel(true);
				}
			});

			dialog.show(); 
		}

		@Override
		protected List<Contact> doInBackground(Integer... params) {
			List<Contact> contacts = new Vector<Contact>();
			int totalCount = params[0];
			if (totalCount>0) {
				dialog.setMax(totalCount);
				int start=0;
				List<Contact> temp;
				// contacts are fetched in pages; a short page means the last one
				do {
					temp = ((PriririoApplication)getApplication()).getHttpConnector().fetchContacts(SettingsActivity.this, start);
					// start advances by the page size, so the next request begins after the last
					// contact received. Example: 60 contacts arrive as pages of 25, 25 and 10,
					// requested at start 0, 25 and 50, and the page of 10 ends the loop. With
					// exactly 50 contacts, a third request at start 50 is still made, because the
					// loop ends only on a page shorter than 25.
					start+=temp.size();
					contacts.addAll(temp);
					dialog.incrementProgressBy(temp.size());
				} while( temp.size() >= 25 );
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			if (!isCancelled()) {
				try {
					// All stored contacts are deleted before the new list is inserted one by one.
					// An SQLException stops at that point and keeps whatever was written so far.
					getHelper().getContactDao().delete(getHelper().getContactDao().queryForAll());
					for (int i=0; i<result.size(); i++) {
						getHelper().getContactDao().create(result.get(i));
					}
				} catch (SQLException e) {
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
	 * First step of an import. It asks the server for the contact count behind an indeterminate
	 * dialog and starts FetchContactsTask only for a count above zero; a count of zero ends the
	 * import with nothing changed.
	 */
	private class FetchTotalContactCountTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SettingsActivity.this);
			dialog.setMessage(getString(R.string.contacts_importing));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			dialog.show(); 
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return ((PriririoApplication)getApplication()).getHttpConnector().fetchTotalContact(SettingsActivity.this);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				if (result.intValue()>0) {
					new FetchContactsTask().execute(result);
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
	 * Sends the email and the hashed password together with the push registration id. The result
	 * Pair holds success and the user's role, or is null when the request failed.
	 */
	private class LoginTask extends AsyncTask<Pair<String, String>, Void, Pair<Boolean, Integer> > {
		ProgressDialog dialog;
		String username;
		String password;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SettingsActivity.this);
			dialog.setMessage(getString(R.string.settings_login_dialog));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show(); 
		}

		@Override
		protected Pair<Boolean, Integer> doInBackground(Pair<String, String>... params) {
			String registrationId = C2DMessaging.getRegistrationId(SettingsActivity.this);
			username = params[0].first;
			password = params[0].second;
			// The field is overwritten with the hash, so the request and setAccountData in
			// onPostExecute both use the hashed value, not the typed one.
			password = Utils.getSHA256String(password, "_equidas");

			return ((PriririoApplication)getApplication()).getHttpConnector().login(SettingsActivity.this, username, password, registrationId);
		}

		@Override
		protected void onPostExecute(Pair<Boolean, Integer> result) {
			if (!isCancelled()) {
				if (result!=null) {
					if (result.first.booleanValue()) {
						// Account and role are saved before showLoginLogoutView, which reads them
						// back to switch panels.
						Utils.setAccountData(SettingsActivity.this, username, password);
						Utils.setUserRole(SettingsActivity.this, result.second.intValue());
						showLoginLogoutView();
					} else {
						Utils.showAlertDialog(SettingsActivity.this, getString(R.string.dialog_warning), getString(R.string.settings_login_error));
					}
				} else {
					Utils.showAlertDialog(SettingsActivity.this, getString(R.string.dialog_warning), getString(R.string.network_problem));
				}
			}
			dialog.dismiss();
			super.onPostExecute(result);
			// Runs only after the dialog is dismissed. It marks the first start and opens the news
			// screen, and only for a successful login.
			if (!isCancelled() && result!=null && result.first.booleanValue()) {
				Utils.setFirstStart(SettingsActivity.this);
				startActivity(Utils.createNewsIntent(SettingsActivity.this));
			}
		}

	}

	/**
	 * Logs out on the server and, only if the server reports success, empties the local inbox,
	 * outbox, contact, news and animal tables.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Boolean > {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SettingsActivity.this);
			dialog.setMessage(getString(R.string.settings_logout_dialog));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show(); 
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String registrationId = C2DMessaging.getRegistrationId(SettingsActivity.this);
			boolean result = ((PriririoApplication)getApplication()).getHttpConnector().logout(SettingsActivity.this, registrationId);
			if (result) {
				// Each table is cleared in its own try block, so a failure on one table still lets
				// the others be deleted.
				try {
					getHelper().getInboxDao().delete(getHelper().getInboxDao().queryForAll());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					getHelper().getOutboxDao().delete(getHelper().getOutboxDao().queryForAll());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					getHelper().getContactDao().delete(getHelper().getContactDao().queryForAll());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					getHelper().getNewsDao().delete(getHelper().getNewsDao().queryForAll());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					getHelper().getAnimalDao().delete(getHelper().getAnimalDao().queryForAll());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result.booleanValue()) {
					// Account data is reset to null and the role to 0 before showLoginLogoutView
					// re-reads the stored state. If the server logout fails, nothing changes and
					// no message is shown.
					Utils.setAccountData(SettingsActivity.this, null, null);
					Utils.setUserRole(SettingsActivity.this, 0);
					showLoginLogoutView();
				}
			}
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
