/*
 * Gathers the static helpers the app's screens share: stream copying, date parsing and
 * relative-age text, MD5 and SHA-256 hashing, builders for intents to this package's activities or
 * to outside viewers, dialogs, notifications, and small wrappers over the default shared
 * preferences. Activity intents find their target at run time through getActivityClass, which
 * joins the context's package name with a bare class name. The unread-message counter, account
 * data, user role and first-start flag all live in the default preferences of the application
 * context. showMessageReceivedNotification reads that counter, posts a notification, then writes
 * the counter back.
 */
package de.priririo.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.View;

import de.priririo.common.AbstractDatabaseHelper;
import de.priririo.common.R;
import de.priririo.common.model.Contact;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.widget.HeadedContactItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static members and keeps no state of its own; everything persistent goes through the
 * default shared preferences.
 */
public class Utils
{
	/**
	 * Copies in 1024-byte chunks until read returns -1, then always closes the input in finally
	 * and drops any close error. The output stream is neither flushed nor closed, so the caller
	 * still owns it. A read or write IOException still propagates after the input is closed.
	 */
	public static void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException
	{
		try
		{
			final byte[] buffer = new byte[1024];
			int read;
			// Only `read` bytes are written because the last chunk may fill the buffer partly; a
			// 2500-byte stream gives reads of 1024, 1024 and 452.
			while ((read = inputStream.read(buffer, 0, buffer.length)) != -1)
			{
				outputStream.write(buffer, 0, read);
			}
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (final Exception e)
			{
			}
		}
	}

	/**
	 * Convert the inputStream into byteArray.
	 * 
	 * @param inputStream
	 * @return the bytes read, or null if the stream was empty
	 */
	public static byte[] copyStreamToByteArray(final InputStream inputStream) throws IOException
	{
		// An in-memory sink needs no closing, so closing only the input in copyStream is enough
		// here.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		copyStream(inputStream, byteArrayOutputStream);

		final byte[] byteArray = byteArrayOutputStream.toByteArray();

		// A stream with zero bytes yields null rather than an empty array, so callers test a
		// single value for nothing read.
		return byteArray.length == 0 ? null : byteArray;
	}

	/**
	 * Formats a date-string - using a dateParser and dateFormatter. For example,<br/>
	 * <ul>
	 * <li>date : 2001-02-11 18:24:00</li>
	 * <li>dateParser : yyyy-MM-dd HH:mm:ss</li>
	 * <li>dateFormatter: dd. MMMMM yyyy</li>
	 * </ul>
	 * will return a string like 11. February 2001
	 * 
	 * @param date the string representation of the date
	 * @param dateParsingPattern the date format (parser).
	 * @param dateFormattingPattern the format in which the date should be formatted.
	 * @return the formatted date, the unchanged date if it cannot be parsed, or "" if it is empty
	 */
	public static String parseAndFormatDate(final String date, final String dateParsingPattern,
			final String dateFormattingPattern)
	{
		// Null or empty input returns "" before any pattern is compiled, so bad patterns go
		// unnoticed in that case.
		if (TextUtils.isEmpty(date))
		{
			return "";
		}

		// Both formatters use the default locale, so month names follow the device language. They
		// are built outside the try, so an invalid pattern throws to the caller instead of
		// returning the input.
		final SimpleDateFormat dateparser = new SimpleDateFormat(dateParsingPattern);
		final SimpleDateFormat dateformatter = new SimpleDateFormat(dateFormattingPattern);

		try
		{
			return dateformatter.format(dateparser.parse(date));
		}
		catch (final Exception e)
		{
			// A parse failure returns the input unchanged, so callers can still show whatever text
			// they received.
			return date;
		}
	}

	/**
	 * Only null yields "". An empty string reaches the parser, fails, and is returned as is.
	 * Birthdays are read year first and all other dates day first.
	 */
	public static String parseAndFormatDate(final String date, final boolean birthday)
	{
		if (date == null)
		{
			return "";
		}

		SimpleDateFormat dateparser;
		if (birthday)
		{
			dateparser = new SimpleDateFormat("yyyy-MM-dd");
		}
		else
		{
			dateparser = new SimpleDateFormat("dd-MM-yyyy");
		}
		final SimpleDateFormat dateformatter = new SimpleDateFormat("dd. MMMMM yyyy");

		try
		{
			// Turning ':' and '.' into '-' lets one pattern accept several separators. With
			// birthday false, "11.02.2001" becomes "11-02-2001" and formats as "11. February 2001"
			// in an English locale.
			final String temp = date.replace(':', '-').replace('.', '-');

			return dateformatter.format(dateparser.parse(temp));
		}
		catch (final Exception e)
		{
			return date;
		}
	}

	/**
	 * Picks the largest whole unit among days, hours and minutes and appends the matching singular
	 * or plural string. Less than a minute old, a future date, or a parse failure all leave the
	 * result "". For example, 90 minutes is 5,400,000 ms: days are 0 and hours are 1, so the
	 * result is "1 " plus news_hour_old.
	 */
	public static String parseAndFormatNewsDate(final Context context, final String format, final String date)
	{
		if (date == null)
		{
			return "";
		}
		String erg = "";

		final SimpleDateFormat dateparser = new SimpleDateFormat(format);

		try
		{
			final Date parsedDate = dateparser.parse(date);
			final Date now = new Date();

			final long diff = now.getTime() - parsedDate.getTime();
			// 1000*60*60*24 = 86,400,000 still fits an int. Integer division truncates, so an age
			// of 47 hours reports 1 day.
			long part = diff / (1000 * 60 * 60 * 24);
			// A future date makes diff negative, so every part is negative or zero and no branch
			// sets erg.
			if (part > 0)
			{
				erg = String.valueOf(part) + " "
						+ (part == 1 ? context.getString(R.string.news_day_old) : context.getString(R.string.news_days_old));
			}
			else
			{
				part = diff / (1000 * 60 * 60);
				if (part > 0)
				{
					erg = String.valueOf(part) + " "
							+ (part == 1 ? context.getString(R.string.news_hour_old) : context.getString(R.string.news_hours_old));
				}
				else
				{
					part = diff / (1000 * 60);
					if (part > 0)
					{
						erg = String.valueOf(part) + " " + (part == 1 ? context.getString(R.string.news_minute_old)
								: context.getString(R.string.news_minutes_old));
					}
				}
			}
		}
		catch (final ParseException e)
		{
			e.printStackTrace();
		}
		return erg;
	}

	/**
	 * Interruption is printed and swallowed. The interrupt status, cleared when
	 * InterruptedException is thrown, is not restored, so the caller just returns early.
	 */
	public static void sleep(final long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Will compute MD5 for a string (usually the password) and then append the
	 * rand and compute MD5 for this value.
	 * 
	 * @param password The password
	 * @param rand A rand value.
	 * @return the hashed password.
	 */
	public static String getMD5String(final String password, final String rand)
	{
		// The second round hashes the 32-character lowercase hex of the first digest joined with
		// rand, not the raw digest bytes.
		String hashedPassword = Utils.md5(password);
		hashedPassword = Utils.md5(hashedPassword + rand);

		return hashedPassword;
	}

	/**
	 * Computes md5 for a string.
	 * 
	 * @param string the value which should be converted using md5.
	 * @return the md5 hash as lowercase hex string
	 */
	public static String md5(final String string)
	{
		byte[] hash;

		try
		{
			// Characters outside ISO-8859-1 are turned into '?' by getBytes before hashing, so
			// such inputs can share a digest. Both checked exceptions are wrapped as unchecked
			// because the algorithm and charset are standard on Java platforms.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("ISO-8859-1"));
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		final StringBuilder hex = new StringBuilder(hash.length * 2);
		for (final byte b : hash)
		{
			// b & 0xFF turns a signed byte into 0..255, for example -1 into 255. Values below 0x10
			// get a leading zero so each byte gives exactly two digits: 0x0A gives "0a", not "a".
			if ((b & 0xFF) < 0x10)
			{
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Hashes password followed by salt, using the platform default charset. BigInteger with signum
	 * 1 reads the digest as positive, and toString(16) gives lowercase hex without leading zeros,
	 * so the result can be shorter than 64 characters. It returns null only if SHA-256 is
	 * unavailable.
	 */
	public static String getSHA256String(final String password, final String salt)
	{
		String passwordToHash = null;
		try
		{
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			final byte[] bytes = (password + salt).getBytes();
			md.update(bytes);
			passwordToHash = new BigInteger(1, md.digest()).toString(16);
		}
		catch (final NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return passwordToHash;
	}

	public static Intent createAnimalIntent(final Context context, final int animalId, final String animalName,
			final String animalRace, final String animalOwner)
	{
		// Delegates with false as the final flag.
		return createAnimalIntent(context, animalId, animalName, animalRace, animalOwner, false);
	}

	public static Intent createAnimalIntent(final Context context, final int animalId, final String animalName,
			final String animalRace, final String animalOwner, final boolean animalOwnerSelectable)
	{
		// A negative id returns null, so callers must check before starting an activity; 0 is
		// accepted.
		if (animalId < 0)
		{
			return null;
		}

		final Intent intent = new Intent(context, getActivityClass(context, "AnimalDetailsActivity"));
		intent.putExtra("animalId", animalId);
		// Empty strings are left out rather than stored as "", so the receiving screen sees the
		// extra as absent.
		if (!TextUtils.isEmpty(animalName))
		{
			intent.putExtra("animalName", animalName);
		}
		if (!TextUtils.isEmpty(animalRace))
		{
			intent.putExtra("animalRace", animalRace);
		}
		if (!TextUtils.isEmpty(animalOwner))
		{
			intent.putExtra("animalOwner", animalOwner);
		}
		// The boolean parameter is stored as is under the key animalOwnerNotSelectable.
		intent.putExtra("animalOwnerNotSelectable", animalOwnerSelectable);

		return intent;
	}

	public static Intent createPersonIntent(final Context context, final int personId, final String personName)
	{
		// -1 stands for no animal; the next overload attaches only positive ids.
		return createPersonIntent(context, personId, personName, -1);
	}

	public static Intent createPersonIntent(final Context context, final int personId, final String personName,
			final int notSelectableAnimalId)
	{
		// Negative ids return null while 0 passes, matching the animal and breed builders.
		if (personId < 0)
		{
			return null;
		}

		final Intent intent = new Intent(context, getActivityClass(context, "PersonDetailsActivity"));
		intent.putExtra("personId", personId);
		if (!TextUtils.isEmpty(personName))
		{
			intent.putExtra("personName", personName);
		}

		// Both the default -1 and 0 leave the extra out.
		if (notSelectableAnimalId > 0)
		{
			intent.putExtra("notSelectableAnimalId", notSelectableAnimalId);
		}

		return intent;
	}

	public static Intent createMessageIntent(final Context context, final boolean inboxMode, final int messageId)
	{
		// As with the other detail builders, a negative id gives null instead of an intent.
		if (messageId < 0)
		{
			return null;
		}

		final Intent intent = new Intent(context, getActivityClass(context, "MessageDetailsActivity"));
		intent.putExtra("inbox", inboxMode);
		intent.putExtra("messageId", messageId);

		return intent;
	}

	public static Intent createHomeIntent(final Context context)
	{
		final Intent intent = new Intent(context, getActivityClass(context, "MainActivity"));
		// CLEAR_TOP means that if the target activity is already in the task, the activities above
		// it are finished instead of a new copy being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createSettingsIntent(final Context context)
	{
		final Intent intent = new Intent(context, getActivityClass(context, "SettingsActivity"));
		return intent;
	}

	public static Intent createInfoIntent(final Context context)
	{
		final Intent intent = new Intent(context, getActivityClass(context, "InfoActivity"));
		return intent;
	}

	public static Intent createContactsIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "ContactsActivity"));
	}

	public static Intent createContactSearchIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "ContactSearchActivity"));
	}

	public static Intent createAnimalHistoryAndFavoritesIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "AnimalHistoryAndFavoritesActivity"));
	}

	public static Intent createAnimalSearchIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "AnimalSearchActivity"));
	}

	public static Intent createMessagesIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "MessagesActivity"));
	}

	public static Intent createComposeMessageIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "MessageComposeActivity"));
	}

	public static Intent createNewsIntent(final Context context)
	{
		return new Intent(context, getActivityClass(context, "NewsActivity"));
	}

	public static Intent createVideoIntent(final Context context, final String videourl)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(videourl), "video/*");
		return intent;
	}

	public static Intent createComposeMessageIntent(final Context context, final int receiverId, final String receiverName,
			final String subject, final String body)
	{
		final Intent intent = new Intent(context, getActivityClass(context, "MessageComposeActivity"));

		// Only a positive receiver id is attached, so 0 and negative values open the composer with
		// no preset receiver.
		if (receiverId > 0)
		{
			intent.putExtra("personId", receiverId);
		}
		if (!TextUtils.isEmpty(receiverName))
		{
			intent.putExtra("personName", receiverName);
		}
		if (!TextUtils.isEmpty(subject))
		{
			intent.putExtra("subject", subject);
		}
		if (!TextUtils.isEmpty(body))
		{
			intent.putExtra("content", body);
		}

		return intent;
	}

	public static Intent createBreedIntent(final Context context, final int breedId)
	{
		if (breedId < 0)
		{
			return null;
		}

		final Intent intent = new Intent(context, getActivityClass(context, "BreedDetailsActivity"));
		intent.putExtra("breedId", breedId);

		return intent;
	}

	public static Intent createEmailIntent(final String receiver)
	{
		// Empty or null receivers give null. The address goes into EXTRA_EMAIL as a one-element
		// array, as that extra expects.
		if (!TextUtils.isEmpty(receiver))
		{
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
			{ receiver });
			return intent;
		}

		return null;
	}

	public static Intent createWebIntent(final String website)
	{
		if (!TextUtils.isEmpty(website))
		{
			String url = website;
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
			{
				url = "http://" + url;
			}

			try
			{
				return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Intent createPhoneIntent(final String phone)
	{
		if (!TextUtils.isEmpty(phone))
		{
			try
			{
				// The number is appended without encoding, so any characters the caller passes end
				// up in the tel: URI unchanged.
				return new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Intent createMapIntent(final String streetaddress)
	{
		if (!TextUtils.isEmpty(streetaddress))
		{
			// Commas become spaces and the ends are trimmed. An address made only of commas and
			// spaces turns empty here and gives null.
			final String temp = streetaddress.replace(',', ' ').trim();
			if (!TextUtils.isEmpty(temp))
			{
				try
				{
					// Uri.encode percent-encodes the address so spaces and other reserved
					// characters survive as one query value after geo:0,0.
					return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(temp)));
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Show an alert dialog, also if title is null.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void showAlertDialog(final Context context, final String title, final String message)
	{
		// The dialog can be cancelled with back, and its only button dismisses it. The context
		// must be able to host a window, such as an Activity.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setCancelable(true)
				.setNeutralButton(context.getString(R.string.dialog_close), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.dismiss();
					}
				});
		if (title != null)
		{
			builder.setTitle(title);
		}
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Provides a clickable string built from htmltext. The underlined part will be made clickable
	 */
	public static SpannableStringBuilder makeClickable(final Context context, final String htmltext, final Intent intent)
	{
		// Html.fromHtml turns <u> markup into UnderlineSpans. Each underlined range gets a
		// ClickableSpan over the same bounds with the same flags, all starting the same intent,
		// while the underline span stays in place.
		final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(Html.fromHtml(htmltext));

		final UnderlineSpan[] underlines = stringBuilder.getSpans(0, stringBuilder.length(), UnderlineSpan.class);

		for (final UnderlineSpan span : underlines)
		{
			final int start = stringBuilder.getSpanStart(span);
			final int end = stringBuilder.getSpanEnd(span);
			final int flags = stringBuilder.getSpanFlags(span);
			final ClickableSpan myActivityLauncher = new ClickableSpan()
			{
				public void onClick(final View view)
				{
					// Starting an activity from a context that is not an Activity needs
					// FLAG_ACTIVITY_NEW_TASK on the intent. The hosting TextView needs a movement
					// method such as LinkMovementMethod for clicks to arrive.
					context.startActivity(intent);
				}
			};
			stringBuilder.setSpan(myActivityLauncher, start, end, flags);
		}

		return stringBuilder;
	}

	public static void showMessageReceivedNotification(final Context context, final IncomingMessage message)
	{
		// The stored count does not yet include this message. It is raised locally and saved only
		// after the notification is posted.
		int count = getUnreadMessageCount(context);
		count++;

		String ticker = context.getString(R.string.notification_ticker_1_message);
		String title = message.fromtoName;
		String content = message.subject;
		long time = System.currentTimeMillis();
		try
		{
			// message.date is expected as yyyy:MM:dd:HH:mm. On a parse failure the notification
			// time stays at the current time.
			time = new SimpleDateFormat("yyyy:MM:dd:HH:mm").parse(message.date).getTime();
		}
		catch (final ParseException e)
		{
			e.printStackTrace();
		}

		// With a count of 1 the sender and subject are shown. With 3, the ticker and content start
		// with "3 " and the title becomes the app name.
		if (count > 1)
		{
			ticker = String.valueOf(count) + " " + context.getString(R.string.notification_ticker_n_message);
			title = context.getString(R.string.app_name);
			content = String.valueOf(count) + " " + context.getString(R.string.notification_content);
		}

		// Every message uses notification id 1, so each new notification replaces the previous one
		// instead of stacking.
		showNotification(context, 1, ticker, title, content, time);
		setUnreadMessageCount(context, count);
	}

	/**
	 * type serves as the notification id. Auto-cancel removes the notification when it is tapped,
	 * and tapping opens MessagesActivity with CLEAR_TOP.
	 */
	public static void showNotification(final Context context, final int type, final String ticker, final String title,
			final String content, final long time)
	{
		final String ns = Context.NOTIFICATION_SERVICE;
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		final int icon = R.drawable.notification_icon;
		final Notification notification = new Notification(icon, ticker, time);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Builds an android.resource URI from the raw resource's package name and its numeric id,
		// which the notification uses as its sound.
		notification.sound = Uri.parse("android.resource://" + context.getResources().getResourcePackageName(R.raw.notification_sound)
				+ "/" + R.raw.notification_sound);
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		final Intent notificationIntent = new Intent(context, getActivityClass(context, "MessagesActivity"));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with no flags means a matching PendingIntent that already exists is
		// reused as is.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title, content, contentIntent);

		mNotificationManager.notify(type, notification);
	}

	/**
	 * Will write a bitmap into SD-Card
	 * 
	 * @param context
	 * @param bitmap
	 * @return true if the bitmap was written
	 */
	public static boolean writeBitmapIntoSD(final Context context, final Bitmap bitmap)
	{
		// Returns false on any exception, including a missing file path or an unwritable storage
		// root. PNG is lossless, so the quality value 90 has no effect on the output.
		boolean erg = true;
		try
		{
			// Every call writes to the same temporary file, so each bitmap overwrites the one
			// before.
			final FileOutputStream out = new FileOutputStream(getTemporaryImageFile(context));
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		}
		catch (final Exception e)
		{
			erg = false;
			e.printStackTrace();
		}

		return erg;
	}

	/**
	 * Never returns null. An SQLException during the query is printed and gives an empty list,
	 * because it is thrown before any item is added.
	 */
	public static List<HeadedContactItem> createItems(final AbstractDatabaseHelper databaseHelper)
	{
		final List<HeadedContactItem> vector = new Vector<HeadedContactItem>();

		try
		{
			final List<Contact> contacts = databaseHelper.getContactDao().queryForAll();

			if (contacts != null)
			{
				// Sorts the list returned by the DAO in place. Comparing names in lower case makes
				// the order ignore case, using the default locale.
				Collections.sort(contacts, new Comparator<Contact>()
				{
					public int compare(final Contact object1, final Contact object2)
					{
						return object1.name.toLowerCase().compareTo(object2.name.toLowerCase());
					}
				});

				Contact contact;
				HeadedContactItem item;
				for (int i = 0; i < contacts.size(); i++)
				{
					contact = contacts.get(i);

					item = new HeadedContactItem(contact.name);
					// The whole Contact is kept as the item's tag, so list handlers can get back
					// to the record from the row.
					item.setTag(contact);

					vector.add(item);
				}
			}

		}
		catch (final SQLException e)
		{
			e.printStackTrace();
		}

		return vector;
	}

	public static String convertRole2string(final Context context, final int role)
	{
		String rank = "";
		// Roles 1 to 4 map to their strings. Anything else, including 0 for a logged-out user,
		// maps to the no-login string.
		if (role == 1)
		{
			rank = context.getString(R.string.person_role_classic);
		}
		else if (role == 2)
		{
			rank = context.getString(R.string.person_role_moderator);
		}
		else if (role == 3)
		{
			rank = context.getString(R.string.person_role_administrator);
		}
		else if (role == 4)
		{
			rank = context.getString(R.string.person_role_premium);
		}
		else
		{
			rank = context.getString(R.string.person_role_nologin);
		}
		return rank;
	}

	public static int getUnreadMessageCount(final Context context)
	{
		// Returns 0 until a count has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("unreadMessagesCount", 0);
	}

	public static synchronized void setUnreadMessageCount(final Context context, final int count)
	{
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putInt("unreadMessagesCount", count);
		// commit writes synchronously before returning. The method is synchronized on the Utils
		// class, like the other preference setters.
		editor.commit();
	}

	public static synchronized Pair<String, String> getAccountData(final Context context)
	{
		final String username = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("username",
				null);
		final String password = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("password",
				null);

		// Returns null unless both values are stored and non-empty, so a half-saved account reads
		// as no account.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
		{
			return null;
		}
		else
		{
			return new Pair<String, String>(username, password);
		}
	}

	public static synchronized void setAccountData(final Context context, final String username, final String password)
	{
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		// Both strings are saved in one commit, so they are written together.
		editor.commit();
	}

	/**
	 * 
	 * @param context
	 * @return 0 for not logged in or user role: 1: classic 2: moderator 3: admin 4: premium
	 */
	public static synchronized int getUserRole(final Context context)
	{
		// 0 is both the default and the logged-out value that isUserLogged checks for.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("userrole", 0);
	}

	public static synchronized void setUserRole(final Context context, final int userrole)
	{
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putInt("userrole", userrole);
		editor.commit();
	}

	/**
	 * Works together with isFirstStart. This call sets the flag, and the next isFirstStart call
	 * reads it and clears it.
	 */
	public static synchronized void setFirstStart(final Context context)
	{
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.putBoolean("firstStart", true);
		editor.commit();
	}

	public static synchronized boolean isFirstStart(final Context context)
	{
		final boolean erg = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("firstStart",
				false);

		// The flag is reset as soon as it is read true, so isFirstStart returns true only once
		// after each setFirstStart. It returns false if setFirstStart was never called.
		if (erg)
		{
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.edit();
			editor.putBoolean("firstStart", false);
			editor.commit();
		}
		return erg;
	}

	public static boolean isUserLogged(final Context context)
	{
		// Any positive stored role counts as logged in, so storing 0 or a negative role logs the
		// user out.
		return getUserRole(context) > 0;
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> getActivityClass(final Context context, final String activtyNameWithoutPackage)
	{
		Class<Activity> clazz = null;
		try
		{
			// Requires the activity to sit directly in the package named by getPackageName. The
			// unchecked cast is not verified, and a missing class is printed and returned as null.
			clazz = (Class<Activity>) Class.forName(context.getPackageName() + "." + activtyNameWithoutPackage);
		}
		catch (final ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return clazz;
	}

	public static File getTemporaryImageFile(final Context context)
	{
		// Uses the fixed suffix "_image.png", so all callers of this overload share one file.
		return getTemporaryImageFile(context, "_image.png");
	}

	public static File getTemporaryImageFile(final Context context, final String filename)
	{
		// The file lies in the external storage root, named after the package with dots replaced
		// by underscores; package a.b.c gives a_b_c_image.png.
		return new File(Environment.getExternalStorageDirectory().toString(), context.getPackageName().replace('.', '_') + filename);
	}
}
