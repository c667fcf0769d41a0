/*
 * Binds the shared message compose screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class MessageComposeActivity extends
		de.priririo.common.MessageComposeActivity<DatabaseHelper> {

}
