/*
 * Gives each GreenDroid screen a shared ORMLite helper for its whole life: it is taken from
 * OpenHelperManager in onCreate, read through getHelper, and given back in onDestroy.
 */
package de.priririo.common.ormlite;

import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import greendroid.app.GDActivity;

/**
 * A GDActivity with a database helper, as ORMLite's OrmLiteBaseActivity is for Activity. The
 * helper class is found from the generic argument of the screen's class; it is released in
 * onDestroy.
 */
public abstract class OrmLiteGDActivity<H extends OrmLiteSqliteOpenHelper> extends GDActivity {

	private volatile H helper;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// It is taken before super.onCreate, so code that runs during creation, in the superclass
		// or after a subclass's super call, already finds the helper.
		helper = (H) OpenHelperManager.getHelper(this);
		super.onCreate(savedInstanceState);
	}

	public H getHelper() {
		return helper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
	}
}
