/*
 * Adds the Animal table to the shared tables in rimondo.db. onCreate makes the shared tables, then
 * Animal. onUpgrade drops Animal, then lets the base class drop its tables and call onCreate; that
 * call runs this override, so all five tables come back empty.
 */
package de.priririo.rimondo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.priririo.common.AbstractDatabaseHelper;
import de.priririo.rimondo.model.Animal;

import java.sql.SQLException;

/**
 * This app's database: the shared tables and the stored animals (history and favourites).
 */
public class DatabaseHelper extends AbstractDatabaseHelper {

	private static final String DATABASE_NAME = "rimondo.db";
	/**
	 * Raising this number runs onUpgrade, which empties every table, stored animals included.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		super.onCreate(database, connectionSource);
		try {
			TableUtils.createTable(connectionSource, Animal.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Animal.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		super.onUpgrade(database, connectionSource, oldVersion, newVersion);
	}

	public Dao<Animal, Integer> getAnimalDao() throws SQLException {
		return getDao(Animal.class);
	}
}
