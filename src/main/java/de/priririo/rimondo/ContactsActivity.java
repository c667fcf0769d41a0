/*
 * Binds the shared contacts screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class ContactsActivity extends
		de.priririo.common.ContactsActivity<DatabaseHelper> {

}
