/*
 * Binds the shared contact search screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class ContactSearchActivity extends
		de.priririo.common.ContactSearchActivity<DatabaseHelper> {

}
