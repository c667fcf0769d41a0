/*
 * Holds one constant, the mail address named for the notification service.
 */
package de.priririo.rimondo;

public interface IRimondoConstants {

	public final static String NOTIFICATION_SERVICE_MAIL = "notifications@mail.example";
	
}
