/*
 * Binds the shared message details screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class MessageDetailsActivity extends
		de.priririo.common.MessageDetailsActivity<DatabaseHelper> {

}
