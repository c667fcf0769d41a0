package de.priririo.rimondo;

/**
 * Binds the shared home screen to this app's DatabaseHelper.
 */
public class MainActivity extends de.priririo.common.MainActivity<DatabaseHelper> {

}
