/*
 * Keeps one process-wide SQLite store of saved logins per host, along with tables for ignored
 * hosts and per-host ignore counters. The single instance opens the database on its own thread.
 * Each data method first blocks in waitUntilReady until initDatabase has set initialized and
 * called notifyAll, and it goes on only if the database opened. A failed open leaves database
 * null, so from then on every data method returns false or null.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.drarivik.debug.DebugLog;

public class PasswordDatabase{
	/**
	 * Created lazily under the class lock in getInstance, and the Context from the first call is
	 * the one used to open the database.
	 */
	private static PasswordDatabase instance = null;
	private SQLiteDatabase database = null;
	private boolean initialized = false;
	/**
	 * Indexes 0, 1 and 2 name the three tables built in createTables.
	 */
	private static final String tableNames[] = { "password","ignore","ignore_host_counter" };
	private static final String idColumns[] = { "_id" };
	// The database is opened on a background thread; callers block in waitUntilReady()
	private PasswordDatabase(final Context context) {
		new Thread("PBPasswordDB") {
			@Override
			public void run() {
				initDatabase(context);
			}
		}.start();
	}

	/**
	 * The synchronized modifier stops two simultaneous first calls from starting two opener
	 * threads.
	 */
	public static synchronized PasswordDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PasswordDatabase(context);
		}
		return instance;
	}

	private void createTables() {
		if(DebugLog.enabled)
			DebugLog.log("PrivateBrowsingDatabase", "upgradeDatabase");
		// UNIQUE (host, username) ON CONFLICT REPLACE makes a second save for the same host and
		// username overwrite the old row instead of failing, while a different username for the
		// same host adds a second row.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[0]
				+ " (" + idColumns[0] + " INTEGER PRIMARY KEY, "
				+ "host TEXT, "
				+ "username TEXT, "
				+ "password TEXT, "
				+ "UNIQUE (host, username) ON CONFLICT REPLACE);"); 
		
		// One row per host, so ignoring a host again replaces its row.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[1]
				+ " (" + idColumns[0] + " INTEGER PRIMARY KEY, "
				+ "host TEXT, "
				+ " UNIQUE (host) ON CONFLICT REPLACE);"); 
		
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableNames[2]
				+ " (" + idColumns[0] + " INTEGER PRIMARY KEY, "
				+ "host TEXT, "
				+ "times INTEGER, "
				+ "last_ignore_time INTEGER);"); 
		
		// Version 2 marks the schema as built, so openOrCreate skips table creation on later
		// opens.
		database.setVersion(2);
	}

	/**
	 * Runs under the instance lock so that setting initialized and calling notifyAll pair with the
	 * wait loop in waitUntilReady. The flag is set even when opening failed, which releases the
	 * waiters instead of leaving them blocked.
	 */
	private synchronized void initDatabase(Context context) {
		if (!initialized) {
			openOrCreate(context);
			initialized = true;
			notifyAll();
		}
	}

	private void openOrCreate(Context context) {
		try {
			database = context.openOrCreateDatabase("privatebrowsing_webview.db", Context.MODE_PRIVATE, null);
		} catch (SQLiteException ex) {
			if (context.deleteDatabase("privatebrowsing_webview.db")) {
				database = context.openOrCreateDatabase("privatebrowsing_webview.db", Context.MODE_PRIVATE, null);
			} 
		}

		if (database == null) {
			if(DebugLog.enabled)
				DebugLog.log("PrivateBrowsingDatabase", "Open or create database fail");
			return;
		}

		// Any other version, including 0 for a new file, builds the tables inside a transaction,
		// so a partial schema is rolled back.
		if (database.getVersion() != 2) {
			database.beginTransaction();
			try {
				createTables();
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	private boolean waitUntilReady() {
		synchronized (this) {
			// Loops on the flag because wait can return early. An interrupt is logged and the wait
			// resumes.
			while (!initialized) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					if(DebugLog.enabled){
						DebugLog.log("PrivateBrowsingDatabase",
								"Caught exception while checking initialization");
						DebugLog.log("PrivateBrowsingDatabase", e.getStackTrace().toString());}
				}
			}
		}
		
		// True only when openOrCreate got a database, because it is assigned before initialized is
		// set.
		return database != null ;
	}

	
	public boolean clearPasswords() {
		if (!waitUntilReady())
			return false;
		try {
			database.delete(tableNames[0], null, null);
		} catch (Exception e) {
			DebugLog.log("PrivateBrowsingDatabase", "delete password table encounter e:" + e.toString());
		} 
		return true;
	}
	
	public boolean deletePassword(String host){
		if (host == null || !waitUntilReady())
			return false;
		// Removes this host's rows for every username.
		database.delete(tableNames[0], "(host== ?)", new String[]{host});
		return true;
	}
	
	public boolean isHostIgnored(String host){
		if (host == null || !waitUntilReady())
			return false;
		Cursor cursor = null;
		try {
			cursor = database.query(tableNames[1], new String[]{ "host" }, "(host== ?)", new String[]{host}, null, null, null);
			// Any matching row means the host is ignored, and the cursor is closed in finally on
			// every path.
			if (cursor.moveToFirst()) {
				return true;
			} 
		} catch (IllegalStateException exception) {
			if(DebugLog.enabled)
				DebugLog.log("PrivateBrowsingDatabase", "getUsernamePassword"+exception); 
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
	
	public boolean savePassword(String host, String username, String password) {
		if (host == null || !waitUntilReady())
			return false;
		ContentValues content = new ContentValues();
		content.put("host", host);
		content.put("username", username);
		content.put("password", password);
		// insert returns -1 on error, which becomes false.
		long result = database.insert(tableNames[0], "host", content);
		return result != -1;
	}

	public String[] getUsernamePassword(String host) {
		if (host == null || !waitUntilReady())
			return null;
		Cursor cursor = null;
		try {
			String[] strings = { "username", "password" };
			cursor = database.query(tableNames[0], strings, "(host== ?)", new String[]{host}, null, null, null);
			// Only the first matching row is returned. When a host has several usernames, the
			// query has no ORDER BY, so which row comes first is not fixed.
			if (cursor.moveToFirst()) {
				String username = cursor.getString(cursor.getColumnIndex("username"));
				String password = cursor.getString(cursor.getColumnIndex("password"));
				return new String[] { username, password };
			}

		} catch (IllegalStateException exception) {
			if(DebugLog.enabled)
				DebugLog.log("PrivateBrowsingDatabase", "getUsernamePassword"+exception); 
		}finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
