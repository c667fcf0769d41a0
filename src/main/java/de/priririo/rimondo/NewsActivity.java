/*
 * Binds the shared news screen to this app's DatabaseHelper, adding nothing else.
 */
package de.priririo.rimondo;

public class NewsActivity extends de.priririo.common.NewsActivity<DatabaseHelper> {
    
}
