/*
 * Base application whose subclasses supply the HTTP connector that the activities use.
 */
package de.priririo.common;

import de.priririo.common.util.AbstractHttpConnector;

import greendroid.app.GDApplication;

public abstract class PriririoApplication extends GDApplication {

	public abstract AbstractHttpConnector getHttpConnector();

}
