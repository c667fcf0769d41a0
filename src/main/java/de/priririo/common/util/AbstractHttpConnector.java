/*
 * Declares the portal operations each app implements and supplies the static HTTP and JSON helpers
 * they share. httpGET and httpPOST pass their connection to open, which rejects any status but
 * 200, and then read the body as UTF-8 text. fetchByteArray and fetchImage reuse open but turn
 * every failure into null. getString and getInt read JSON fields with fixed fallbacks.
 */
package de.priririo.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import de.priririo.common.model.AbstractMessage;
import de.priririo.common.model.Contact;
import de.priririo.common.model.News;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * The portal calls the shared screens make, and the HTTP helpers behind them. A failed request
 * throws from httpGET and httpPOST; the fetch helpers answer null instead.
 */
public abstract class AbstractHttpConnector {

	public enum SendMessageResponse {
		/**
		 * The outcomes sendMessage can report: one success and three kinds of failure.
		 */
		SUCCESSFUL, ERROR_NOT_PREMIUM_MEMBER, ERROR_INVALID_ACCOUNT, ERROR_NETWORK_ERROR
	}

	public abstract List<AbstractMessage> fetchMessages(Context context, boolean incoming, int offset);

	public abstract AbstractMessage createMessage(boolean incoming, JSONObject jo);

	public abstract SendMessageResponse sendMessage(Context context, int personId, String subject, String content);

	public abstract boolean deleteMessage(Context context, int messageID);

	public abstract boolean setMessageAsRead(Context context, int messageID);

	public abstract Pair<Boolean, Integer> login(Context context, String sUsername, String sPassword, String registrationId);

	public abstract boolean logout(Context context, String registrationId);

	public abstract List<Contact> searchContacts(Context context, String name, int offset);

	public abstract int fetchTotalContact(Context context);

	public abstract List<Contact> fetchContacts(Context context, int offset);

	public abstract Pair<Integer, Integer> fetchAnimalImageAndVideoCounts(Context context, int id);

	public abstract List<News> fetchNews(Context context, int offset);

	public abstract String createFetchAnimalImageURL(Context context, int id, int imageNo);

	public abstract String fetchAnimalImageURL(Context context, int id, int imageNo);

	public abstract String createFetchAnimalVideoURL(Context context, int id, int videoNo);

	public abstract String fetchAnimalVideoURL(Context context, int id, int videoNo);

	public static String httpGET(String url) throws IOException {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/**
	 * Posts the pairs as a form and answers the response body.
	 */
	public static String httpPOST(String url, List<NameValuePair> postData) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput must come before getOutputStream, which also turns the default GET into a
		// POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		// The pairs become one form body such as a=1&b=x%26y, encoded as UTF-8 to match the
		// header. Closing the stream ends the body before the response is read.
		out.write(URLEncodedUtils.format(postData, "UTF-8").getBytes("UTF-8"));
		out.close();
		return read(connection);
	}

	private static String read(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Utils.copyStream(open(connection), buffer);
		// The body is decoded as UTF-8 whatever charset the server names.
		return buffer.toString("UTF-8");
	}

	private static InputStream open(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// Any other code, 201 or an unfollowed redirect included, disconnects and throws with the
		// code and URL, so callers never read an error body.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + connection.getURL());
		}
		return connection.getInputStream();
	}

	/**
	 * @return the bytes at url, or null if there are none or the request fails
	 */
	public static byte[] fetchByteArray(String url) {
		try {
			// Catching Exception also covers a malformed URL and a non-HTTP URL, whose cast fails.
			return Utils.copyStreamToByteArray(open((HttpURLConnection) new URL(url).openConnection()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the image at url, or null if it cannot be fetched or decoded
	 */
	public static Bitmap fetchImage(String url) {
		byte[] bytes = fetchByteArray(url);
		// decodeByteArray answers null for bytes that are not an image, so both kinds of failure
		// end in null.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * @return the value as text, or "" if the key is missing or null
	 */
	public static String getString(JSONObject jo, String key) {
		// isNull is true for a missing key and for a JSON null, which keeps the text "null" out.
		// Other values are converted, so 5 becomes "5".
		return jo.isNull(key) ? "" : jo.optString(key);
	}

	/**
	 * @return the value as a number, or -1 if the key is missing or not a number
	 */
	public static int getInt(JSONObject jo, String key) {
		// optInt also converts numeric strings and decimals, so "12" gives 12 and 3.9 gives 3. A
		// real -1 looks the same as a missing value.
		return jo.optInt(key, -1);
	}
}
