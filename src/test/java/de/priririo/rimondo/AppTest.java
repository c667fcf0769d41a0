/*
 * Shared base for the app's Robolectric tests. Before each test it starts PortalServer and makes
 * AsyncTask work run inline on the calling thread, so a task's background step finishes inside the
 * call that launched it. Its result is then delivered once the paused main looper is idled. The
 * helpers store a login, launch activities and drive clicks, idling the looper afterwards so views
 * are settled before a test asserts on them. After each test the ORMLite helper is closed and
 * cleared, so no database state carries into the next test.
 */
package de.priririo.rimondo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.priririo.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalServer;

/**
 * Runs the app on Robolectric against the portal stand-in; background tasks run at once and
 * report back when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String ANNA = "anna@portal.example";
	static final String BEN = "ben@portal.example";

	/** Background tasks held back, for a test that gives them this list as the executor. */
	final List<Runnable> later = new ArrayList<>();

	@Before
	public void startPortal() throws Exception {
		PortalServer.start();
		// Runnable::run executes each task synchronously. A test that swaps in later::add must put
		// this back before it relies on work finishing inside a click, as ContactsTest does.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void closeDatabase() {
		OpenHelperManager.getHelper(app(), DatabaseHelper.class).close();
		// Clearing the cached helper keeps a later getHelper from handing back the instance that
		// was just closed.
		OpenHelperManager.setHelper(null);
	}

	static RimondoApplication app() {
		return (RimondoApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores the account as the settings screen does after a login. */
	static void loggedIn(String email, String password, int role) {
		// Only the salted SHA-256 hash of the password is stored, never the plain text.
		Utils.setAccountData(app(), email, Utils.getSHA256String(password, "_equidas"));
		Utils.setUserRole(app(), role);
	}

	static void loggedInAsAnna() {
		loggedIn(ANNA, "anna-pass", 4);
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() drives the activity through create, start and resume. The idle afterwards
		// delivers results of tasks begun in those callbacks.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(app(), activity));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The status row of a list, tied to it by TextAndProgressBarUtils. */
	static View statusRow(ListView list) {
		// The status row is reached through a view tag keyed by R.id.text_and_progressbar, not as
		// a child of the list. getTag returns null if no row was attached.
		return (View) list.getTag(R.id.text_and_progressbar);
	}

	static View row(ListView list, int position) {
		// Passing no convertView builds a fresh row from the adapter's current data, so repeated
		// calls reflect changes made since the last one.
		return list.getAdapter().getView(position, null, list);
	}

	static void clickRow(ListView list, int position) {
		// The position doubles as the row id passed to the click listener.
		list.performItemClick(row(list, position), position, position);
		idle();
	}
}
