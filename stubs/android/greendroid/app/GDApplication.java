/*
 * Stand-in for GreenDroid's GDApplication (no registry serves GreenDroid): only the members this
 * app calls. The application names its home screen, which the action bar's home item opens.
 */
package greendroid.app;

import android.app.Application;
import android.content.Intent;

public class GDApplication extends Application {

	public Class<?> getHomeActivityClass() {
		return null;
	}

	public Intent getMainApplicationIntent() {
		return null;
	}
}
