/*
 * Application subclass that names MainActivity as the home screen, gives no main intent, and
 * supplies one shared HttpConnector.
 */
package de.priririo.rimondo;

import android.content.Intent;

import de.priririo.common.PriririoApplication;
import de.priririo.common.util.AbstractHttpConnector;
import de.priririo.rimondo.util.HttpConnector;

public class RimondoApplication extends PriririoApplication {
	
	/**
	 * Created once with the application; every getHttpConnector call returns this same instance.
	 */
	HttpConnector connector = new HttpConnector();

	@Override
	public Class<?> getHomeActivityClass() {
	  return MainActivity.class;
	}

	@Override
	public Intent getMainApplicationIntent() {
		return null;
	}

	@Override
	public AbstractHttpConnector getHttpConnector() {
		return connector;
	}
}
