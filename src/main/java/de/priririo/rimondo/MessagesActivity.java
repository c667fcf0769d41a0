/*
 * Binds the shared messages list screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class MessagesActivity extends
		de.priririo.common.MessagesActivity<DatabaseHelper> {

}
