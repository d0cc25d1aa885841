/*
 * Sets up the greenDAO schema behind the TalkItemBeanDao table. Static helpers create and drop
 * that table, and the open helpers call them on first creation or on a version upgrade. The master
 * registers the DAO class and hands out TalkDaoSession objects built from its config map. An
 * upgrade drops the table and recreates it instead of migrating it, so the stored rows are lost.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvilor.abtrans.greendao.TalkItemBeanDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class TalkDaoMaster extends AbstractDaoMaster {
	/**
	 * Passed to both the open helper and the master; a stored database with a lower version
	 * triggers UpgradeOpenHelper.onUpgrade when it is opened.
	 */
	public static final int SCHEMA_VERSION = 6;

	/**
	 * Creates underlying database table using DAOs.
	 */
	public static void createAllTables(Database db, boolean ifNotExists) {
		TalkItemBeanDao.createTable(db, ifNotExists);
	}

	/**
	 * Drops underlying database table using DAOs.
	 */
	public static void dropAllTables(Database db, boolean ifExists) {
		TalkItemBeanDao.dropTable(db, ifExists);
	}

	public static abstract class BaseOpenHelper extends DatabaseOpenHelper {
		public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(Database db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	public static class UpgradeOpenHelper extends BaseOpenHelper {
		public UpgradeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(Database db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// Dropping with ifExists true and then calling onCreate rebuilds an empty table, so
			// every stored row is lost on each upgrade.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public TalkDaoMaster(SQLiteDatabase db) {
		this(new StandardDatabase(db));
	}

	public TalkDaoMaster(Database db) {
		super(db, SCHEMA_VERSION);
		// Registration fills daoConfigMap. TalkDaoSession looks up TalkItemBeanDao in that map, so
		// the session depends on this call.
		registerDaoClass(TalkItemBeanDao.class);
	}

	@Override
	public TalkDaoSession newSession() {
		// Session scope makes repeated loads of the same row within one session return the same
		// cached object.
		return new TalkDaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public TalkDaoSession newSession(IdentityScopeType type) {
		return new TalkDaoSession(db, type, daoConfigMap);
	}

}
