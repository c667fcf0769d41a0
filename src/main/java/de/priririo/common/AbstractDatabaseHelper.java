/*
 * Creates the four shared tables through ORMLite, drops them on upgrade and hands out their DAOs.
 * onCreate runs for a new database file, and onUpgrade runs when the version given to the
 * constructor rises. onUpgrade ends by calling onCreate, which subclasses override, so their own
 * tables are recreated along with these.
 */
package de.priririo.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.priririo.common.model.Contact;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.model.News;
import de.priririo.common.model.OutgoingMessage;

import java.sql.SQLException;

/**
 * Holds the tables every app shares: contacts, news, inbox and outbox. An upgrade drops and
 * recreates them, since they only cache what the portal holds.
 */
public abstract class AbstractDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public AbstractDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		// The null is the cursor factory, so SQLite's default cursors are used. databaseVersion is
		// compared with the number stored in the database file.
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// These callbacks cannot throw SQLException, so a failure becomes a RuntimeException and
		// creation stops at the failing table.
		try {
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, News.class);
			TableUtils.createTable(connectionSource, IncomingMessage.class);
			TableUtils.createTable(connectionSource, OutgoingMessage.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true ignores errors, so a table that is already missing does not stop the others
			// from being dropped.
			TableUtils.dropTable(connectionSource, Contact.class, true);
			TableUtils.dropTable(connectionSource, News.class, true);
			TableUtils.dropTable(connectionSource, IncomingMessage.class, true);
			TableUtils.dropTable(connectionSource, OutgoingMessage.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	public Dao<Contact, Integer> getContactDao() throws SQLException {
		return getDao(Contact.class);
	}

	public Dao<News, Integer> getNewsDao() throws SQLException {
		return getDao(News.class);
	}

	public Dao<IncomingMessage, Integer> getInboxDao() throws SQLException {
		return getDao(IncomingMessage.class);
	}

	public Dao<OutgoingMessage, Integer> getOutboxDao() throws SQLException {
		return getDao(OutgoingMessage.class);
	}
}
