/*
 * Screen for writing a message to one person, with recipient, subject and text prefilled from the
 * launching intent's extras. The recipient can be replaced by picking from the contact search
 * screen, and the pick comes back through onActivityResult. sendMessage checks the input and then
 * runs SendMessageTask, which calls the application's HTTP connector off the main thread. On
 * success the activity finishes; any other outcome shows an alert. The shared personId field
 * drives both the visibility of the name button and the send check, and a value of 0 or less means
 * no recipient.
 */
package de.priririo.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.AbstractHttpConnector;
import de.priririo.common.util.Utils;

import greendroid.widget.ActionBarItem;

public class MessageComposeActivity<H extends AbstractDatabaseHelper> extends
		OrmLiteGDActivity<H> {
	private static final int CONTEXT_MENU_HOME = 0;
	private static final int CONTEXT_MENU_PICK = 1;
	private static final int CONTEXT_MENU_SEND = 2;

	public EditText subjectEditText;
	public EditText contentEditText;
	public Button contactNameButton;

	/**
	 * Starts at -1; any value of 0 or less counts as no recipient, which hides the name button and
	 * blocks sending.
	 */
	private int personId = -1;
	private String personName = "";

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.message_compose);

		setTitle(R.string.message_compose_activity_title);

		addActionBarItem(ActionBarItem.Type.Mail, R.id.action_bar_send);

		String subject = "";
		String content = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so extras without a person id leave no
			// recipient.
			personId = bundle.getInt(IPriririoConstants.PERSON_ID_EXTRA);
			personName = bundle.getString(IPriririoConstants.PERSON_NAME_EXTRA);
			subject = bundle.getString(IPriririoConstants.MESSAGE_SUBJECT_EXTRA);
			content = bundle.getString(IPriririoConstants.MESSAGE_CONTENT_EXTRA);
		}
		contactNameButton = ((Button) findViewById(R.id.contact_name));
		contactNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the recipient's profile only when a real recipient is set.
				if (personId > 0) {
					startActivity(Utils.createPersonIntent(
							MessageComposeActivity.this, personId, personName));
				}
			}
		});
		contactNameButton.setEnabled(false);
		ImageButton addContactButton = ((ImageButton) findViewById(R.id.pick_contact));
		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContact();
			}
		});
		// Multiplying the colour channels by zero and adding zero turns the icon black, and
		// LightingColorFilter keeps the icon's alpha.
		addContactButton.getDrawable().setColorFilter(
				new LightingColorFilter(0xff000000, 0xff000000));

		subjectEditText = ((EditText) findViewById(R.id.message_subject));
		contentEditText = ((EditText) findViewById(R.id.message_content));

		contactNameButton.setText(personName);
		subjectEditText.setText(subject);
		contentEditText.setText(content);
		
		// Hidden rather than gone, so the layout keeps its space while no recipient is chosen.
		if (personId <= 0) {
			contactNameButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.id.action_bar_send:
			sendMessage();
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
	}
	
	/**
	 * Only the pick started with request code 1 is launched here, so requestCode is not checked; a
	 * returned person id of 0 or less hides the name button again.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			this.personId = data.getExtras().getInt(IPriririoConstants.PERSON_ID_EXTRA);
			this.personName = data.getExtras().getString(IPriririoConstants.PERSON_NAME_EXTRA);
			contactNameButton.setText(personName);
			if (this.personId > 0) {
				contactNameButton.setVisibility(View.VISIBLE);				
			} else {
				contactNameButton.setVisibility(View.INVISIBLE);				
			}
		}

	}

	/**
	 * Opens contact search in pick mode, and its result arrives in onActivityResult.
	 */
	public void pickContact() {
		Intent startIntent = Utils.createContactSearchIntent(this);
		startIntent.putExtra(IPriririoConstants.PICK_CONTACT_EXTRA, true);
		startActivityForResult(startIntent, 1);
	}

	/**
	 * The checks run in order: recipient, then subject, then content. The first failure shows its
	 * warning and stops, and only input that passes all three starts the task. TextUtils.isEmpty
	 * accepts a space, so a subject of " " passes.
	 */
	public void sendMessage() {
		MessageStructure messageStructure = new MessageStructure();
		messageStructure.subject = subjectEditText.getText().toString();
		messageStructure.content = contentEditText.getText().toString();

		messageStructure.personId = personId;

		if (messageStructure.personId <= 0) {
			Utils.showAlertDialog(this, getString(R.string.dialog_warning),
					getString(R.string.message_empty_receiver));
		} else if (TextUtils.isEmpty(messageStructure.subject)) {
			Utils.showAlertDialog(this, getString(R.string.dialog_warning),
					getString(R.string.message_empty_subject));
		} else if (TextUtils.isEmpty(messageStructure.content)) {
			Utils.showAlertDialog(this, getString(R.string.dialog_warning),
					getString(R.string.message_empty_content));
		} else {
			// A new task is created for each send, because an AsyncTask instance can execute only
			// once.
			new SendMessageTask().execute(messageStructure);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 0, 1 and 2 are matched in onOptionsItemSelected; the send entry goes through the
		// same validation as the action bar button.
		menu.add(Menu.NONE, CONTEXT_MENU_HOME, Menu.NONE,
				R.string.home_context_menu);
		menu.add(Menu.NONE, CONTEXT_MENU_PICK, Menu.NONE,
				R.string.pick_contact_context_menu);
		menu.add(Menu.NONE, CONTEXT_MENU_SEND, Menu.NONE,
				R.string.send_message_context_menu);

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
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			onOptionsItemSelected = true;
			break;
		case CONTEXT_MENU_PICK:
			pickContact();
			onOptionsItemSelected = true;
			break;
		case CONTEXT_MENU_SEND:
			sendMessage();
			onOptionsItemSelected = true;
			break;
		default:
			onOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		return onOptionsItemSelected;
	}

	private class MessageStructure {
		public int personId;
		public String subject;
		public String content;
	}

	/**
	 * Takes one message structure and returns the connector's response code, which onPostExecute
	 * reads on the main thread.
	 */
	private class SendMessageTask
			extends
			AsyncTask<MessageComposeActivity<H>.MessageStructure, Void, AbstractHttpConnector.SendMessageResponse> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// A dialog that cannot be cancelled blocks input while the send runs; onPostExecute
			// dismisses it.
			dialog = new ProgressDialog(MessageComposeActivity.this);
			dialog.setMessage(getString(R.string.message_sending));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected AbstractHttpConnector.SendMessageResponse doInBackground(
				MessageComposeActivity<H>.MessageStructure... params) {
			// Only the first argument is used, and sendMessage always passes exactly one.
			MessageComposeActivity<H>.MessageStructure messageStructure = params[0];
			// Runs on a background thread because the connector makes the network call.
			return ((PriririoApplication) getApplication()).getHttpConnector()
					.sendMessage(MessageComposeActivity.this,
							messageStructure.personId,
							messageStructure.subject, messageStructure.content);
		}

		@Override
		protected void onPostExecute(AbstractHttpConnector.SendMessageResponse result) {
			// Dismissed before branching, so the dialog closes on both success and failure.
			dialog.dismiss();
			if (result == AbstractHttpConnector.SendMessageResponse.SUCCESSFUL) {
				MessageComposeActivity.this.finish();
			} else {
				String title = getString(R.string.message_sending_error_title);
				// Network problem is the default message; only the not-premium and invalid-account
				// codes replace it, so any other non-success result, including null, shows it.
				String msg = getString(R.string.network_problem);
				if (result == AbstractHttpConnector.SendMessageResponse.ERROR_NOT_PREMIUM_MEMBER) {
					msg = getString(R.string.message_sending_error_not_premium_member);
				} else if (result == AbstractHttpConnector.SendMessageResponse.ERROR_INVALID_ACCOUNT) {
					msg = getString(R.string.message_sending_error_invalid_account);
				}
				Utils.showAlertDialog(MessageComposeActivity.this, title, msg);
			}

			super.onPostExecute(result);
		}
	}
}
