/*
 * Shows one stored message, taken from the inbox or the outbox according to the "inbox" and
 * "messageId" intent extras, and lets the user write to its contact, reply, forward or delete it.
 * onCreate loads the message through the database helper and fills the views. The action bar, its
 * quick-action popup and the options menu all lead to the same compose, reply, forward and delete
 * methods. Deleting and marking as read each call the HTTP connector in an AsyncTask and change
 * the local database only after the server reports success. The caller learns of either outcome
 * through setResult, with the message id as an extra.
 */
package de.priririo.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.priririo.common.model.AbstractMessage;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.model.OutgoingMessage;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.Utils;

import greendroid.widget.ActionBarItem;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.sql.SQLException;

/**
 * H is the helper type that supplies the inbox and outbox DAOs through getHelper().
 */
public class MessageDetailsActivity<H extends AbstractDatabaseHelper> extends OrmLiteGDActivity<H> {

	/**
	 * Options menu item IDs
	 */

	private static final int CONTEXT_MENU_HOME = 0;
	/**
	 * These IDs are added in onCreateOptionsMenu and matched in onOptionsItemSelected, so they
	 * must stay distinct.
	 */
	private static final int CONTEXT_MENU_COMPOSE = 1;
	private static final int CONTEXT_MENU_REPLY = 2;
	private static final int CONTEXT_MENU_FORWARD = 3;
	private static final int CONTEXT_MENU_DELETE = 4;
	
	/**
	 * Stays null when the intent has no extras or the query throws; every action checks for null
	 * and the views then show "Error".
	 */
	private AbstractMessage message = null;
	/**
	 * Picks both the DAO used for loading and the sender/receiver label; it stays false when there
	 * are no extras.
	 */
	private boolean inbox;
	/**
	 * Becomes true only in SetMessageReadTask after the server has accepted the read mark.
	 */
	private boolean unreadMessage = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.message_details);
		
		setTitle(R.string.message_details_activity_title);
		addActionBarItem(ActionBarItem.Type.Trashcan, R.id.action_bar_delete);
		addActionBarItem(ActionBarItem.Type.Compose, R.id.action_bar_compose);
		
		// Quick action positions follow the order of the addQuickAction calls (0 compose, 1 reply,
		// 2 forward), so reordering them means updating the switch below as well.
		quickActionBar = new QuickActionBar(this);
		quickActionBar.addQuickAction(new CustomQuickAction(this, R.drawable.gd_action_bar_compose, R.string.message_compose));
		quickActionBar.addQuickAction(new CustomQuickAction(this, R.drawable.gd_action_bar_export, R.string.message_reply));
		quickActionBar.addQuickAction(new CustomQuickAction(this, R.drawable.gd_action_bar_share, R.string.message_forward));
		quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				switch (position) {
				case 0:
					composeMessage();
					break;
				case 1:
					replyMessage();
					break;
				case 2:
					forwardMessage();
					break;
				}
			}
		});  

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			inbox = extras.getBoolean("inbox");
			// Bundle.getInt returns 0 when the key is absent.
			int messageId = extras.getInt("messageId");

			try {
				if(inbox) {
					message = getHelper().getInboxDao().queryForId(messageId);
				} else {
					message = getHelper().getOutboxDao().queryForId(messageId);
				}
			} catch (SQLException e) {
				// On failure the message stays null, and the screen shows "Error" instead of
				// crashing.
				e.printStackTrace();
			}
		}
		
		TextView tofromText = (TextView) findViewById(R.id.message_tofrom);
		tofromText.setText(inbox?R.string.message_sender:R.string.message_receiver);
		
		final Button contactNameButton = (Button) findViewById(R.id.contact_name);
		contactNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(message != null)
					startActivity(Utils.createPersonIntent(MessageDetailsActivity.this, message.fromtoId, message.fromtoName));
			}
		});
		
		final TextView subjectdateText = (TextView) findViewById(R.id.message_subject_date);
		final TextView contentText = (TextView) findViewById(R.id.message_content);
		
		contactNameButton.setText(message == null?"Error":message.fromtoName);
		// message.date must be in "yyyy:MM:dd:HH:mm" form to be reformatted for display.
		subjectdateText.setText(message == null?"Error":message.subject + "\n" + Utils.parseAndFormatDate(message.date, "yyyy:MM:dd:HH:mm", "dd. MMMMM yyyy    H:mm"));
		contentText.setText(message == null?"Error":message.content);
		
		// Only unread incoming messages start the read task, so outgoing messages are never sent
		// to the server as read.
		if(message != null && (message instanceof IncomingMessage) && !message.read) {
			new SetMessageReadTask().execute();
		}
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean consumed = false;
		
		switch (item.getItemId()) {
		case R.id.action_bar_delete:
			deleteMessage();
			consumed = true;
			break;
		case R.id.action_bar_compose:
			// The compose item opens the quick-action popup anchored to that item's view rather
			// than composing directly.
			quickActionBar.show(item.getItemView());
			consumed = true;
			break;
		default:
			consumed = super.onHandleActionBarItemClick(item, position);
		}
		
		return consumed;
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts DeleteMessageTask. The dialog
	 * is cancelable, so Back or No leaves the message untouched.
	 */
	public void deleteMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_remove_are_you_sure))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						if(MessageDetailsActivity.this.message != null)
							new DeleteMessageTask().execute(message);
					}
				})
				.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		builder.setTitle(R.string.dialog_warning);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void composeMessage() {
		if(message != null) {
			startActivity(Utils.createComposeMessageIntent(MessageDetailsActivity.this, message.fromtoId, message.fromtoName, null, null));
		}
	}
	
	/**
	 * Keeps the recipient, prefixes the subject with the reply string, and builds the body as a
	 * blank line, the reply marker and the original content.
	 */
	public void replyMessage() {
		if(message != null) {
			startActivity(Utils.createComposeMessageIntent(MessageDetailsActivity.this, message.fromtoId, message.fromtoName, getString(R.string.message_reply_subject) + " " + message.subject,
				"\n" + getString(R.string.message_reply_content) + "\n" + message.content));
		}
	}
	
	public void forwardMessage() {
		if(message != null) {
			// Passes -1 and null as the recipient so the compose screen starts without a contact.
			startActivity(Utils.createComposeMessageIntent(MessageDetailsActivity.this, -1, null,
				getString(R.string.message_forward_subject) + " " + message.subject,
				"\n" + getString(R.string.message_forward_content) + "\n" + message.content));
		}
	}
	
	/**
	 * QuickActionBar stuff
	 */
	private QuickActionBar quickActionBar;

	/**
	 * Tints each popup icon black. LightingColorFilter(BLACK, BLACK) multiplies every RGB channel
	 * by 0 and adds 0, so a pixel of 0xFF80C0FF becomes 0xFF000000 while its alpha is kept.
	 */
	private static class CustomQuickAction extends QuickAction {

		private static final ColorFilter BLACK_CF = new LightingColorFilter(Color.BLACK, Color.BLACK);

		public CustomQuickAction(Context ctx, int drawableId, int titleId) {
			super(ctx, buildDrawable(ctx, drawableId), titleId);
		}

		private static Drawable buildDrawable(Context ctx, int drawableId) {
			Drawable d =  ctx.getResources().getDrawable(drawableId);
			d.setColorFilter(BLACK_CF);
			return d;
		}
	}
	
	@Override
	public void onBackPressed() {
		// MESSAGE_READ_RESULT with the id is sent only after the server accepted the read mark. When
		// this activity is embedded in a parent, the result is set on the parent, the activity the
		// caller started.
		if(message != null && unreadMessage) {
			// The id lets the caller find the entry in its list that is now read.
			Intent intent = new Intent();
			intent.putExtra("messageId", message.id);
			if (this.getParent() == null) {
				setResult(IPriririoConstants.MESSAGE_READ_RESULT, intent);
			} else {
				this.getParent().setResult(IPriririoConstants.MESSAGE_READ_RESULT, intent);
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items share group 0 and order 0, so they appear in the order they are added.
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		menu.add(0, CONTEXT_MENU_COMPOSE, 0, R.string.compose_message_context_menu);
		menu.add(0, CONTEXT_MENU_REPLY, 0, R.string.reply_message_context_menu);
		menu.add(0, CONTEXT_MENU_FORWARD, 0, R.string.forward_message_context_menu);
		menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete_message_context_menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the app's own IDs report the event as consumed; only unknown items
		// fall through to the superclass.
		boolean consumedEvent = true;
		switch (item.getItemId()) {
		case CONTEXT_MENU_HOME:
			startActivity(Utils.createHomeIntent(this));
			break;
		case CONTEXT_MENU_COMPOSE:
			composeMessage();
			break;
		case CONTEXT_MENU_REPLY:
			replyMessage();
			break;
		case CONTEXT_MENU_FORWARD:
			forwardMessage();
			break;
		case CONTEXT_MENU_DELETE:
			deleteMessage();
			break;
		default:
			consumedEvent = super.onOptionsItemSelected(item);
		}

		return consumedEvent;
	}
	
	/**
	 * Removes the message on the server in the background, then from the matching local table, and
	 * closes the screen.
	 */
	private class DeleteMessageTask extends AsyncTask<AbstractMessage, Void, Boolean> {
		
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, which blocks any other action until the
			// server answers.
			dialog = new ProgressDialog(MessageDetailsActivity.this);
			dialog.setMessage(getString(R.string.message_removing));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(AbstractMessage... params) {
			AbstractMessage message = params[0];
			// Runs on a worker thread; the Boolean returned by the connector decides the branch in
			// onPostExecute.
			return ((PriririoApplication)getApplication()).getHttpConnector().deleteMessage(MessageDetailsActivity.this, message.id);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// The id is read before the local delete so it can still be sent back in the
				// result intent.
				int messageId = MessageDetailsActivity.this.message.id;
				
				try {
					
					// The DAO is chosen by the message's runtime type rather than by the inbox
					// flag.
					if(MessageDetailsActivity.this.message instanceof IncomingMessage) {
						getHelper().getInboxDao().delete((IncomingMessage)MessageDetailsActivity.this.message);
					} else {
						getHelper().getOutboxDao().delete((OutgoingMessage)MessageDetailsActivity.this.message);
					}
				} catch(SQLException e) {
					e.printStackTrace();
				}
				
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.putExtra("messageId", messageId);
				
				if (MessageDetailsActivity.this.getParent() == null) {
					// RESULT_FIRST_USER together with the id tells the caller that this message
					// was deleted. It is set on the parent when this activity is embedded in one.
					setResult(RESULT_FIRST_USER, intent);
				} else {
					MessageDetailsActivity.this.getParent().setResult(RESULT_FIRST_USER, intent);
				}

				finish();
			} else {
				// On a server failure the message stays both locally and on screen, and only an
				// alert is shown.
				dialog.dismiss();
				Utils.showAlertDialog(MessageDetailsActivity.this, getString(R.string.message_removing_error_title),
						getString(R.string.message_removing_error));
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Marks the message read on the server without any progress dialog; it is started only from
	 * onCreate for unread incoming messages.
	 */
	private class SetMessageReadTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return ((PriririoApplication)getApplication()).getHttpConnector().setMessageAsRead(MessageDetailsActivity.this, message.id);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				try {
					// The flag is set before the local update, so the caller is still told of the
					// read mark even when the database update throws.
					unreadMessage = true;
					message.read = true;
					getHelper().getInboxDao().update((IncomingMessage)message);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
}
