/*
 * Stores per-site custom ad-block rules in a SQLite table "rules", with one row per top domain
 * holding a comma-joined rule list and a running count of blocked items. A single helper is shared
 * through getInstance, which builds it with double-checked locking on the first call. Each public
 * method reopens the database lazily if the earlier open failed, then works on rows matched by
 * top_domain. The writing methods addRule, increaseBlockCount and deleteRule run under the
 * instance lock, so their read-then-write steps on one row do not interleave. The read methods
 * take no lock.
 */
package ks.cm.antivirus.privatebrowsing.adblockdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.screen.BrowserActivity;

import java.util.ArrayList;

public class CustomAdBlockDatabase extends SQLiteOpenHelper {
    /**
     * Null whenever opening failed; every method tries to open it again before use.
     */
    private SQLiteDatabase database = null;
    /**
     * Volatile so that a thread reading a non-null instance outside the lock also sees it fully
     * constructed.
     */
    private static volatile CustomAdBlockDatabase instance;
    private static final Object instanceLock = new Object();
    private final Object lock = new Object();

    private CustomAdBlockDatabase(Context context) {
        // Database file CustomAdBlock.db at version 1; raising the version makes SQLite call
        // onUpgrade.
        super(context, "CustomAdBlock.db", null, 1);
        try {
            // Opening here runs onCreate when the file is new; a failure is tolerated because
            // later calls retry the open.
            this.database = getWritableDatabase();
        } catch (Exception e) {
            this.database = null;
        }
    }

    public static CustomAdBlockDatabase getInstance() {
        CustomAdBlockDatabase helper = instance;
        // The context matters only when the helper is first built; it falls back to the
        // application context while the main controller is not yet set.
        Context context = BrowserActivity.getInstance().getMainController() != null ? BrowserActivity.getInstance().getMainController().getContext() : BrowserActivity.getInstance().getApplicationContext();
        if (helper == null) {
            synchronized (instanceLock) {
                helper = instance;
                // Second check inside the lock, so a thread that waited on instanceLock reuses the
                // helper another thread just built.
                if (helper == null) {
                    helper = new CustomAdBlockDatabase(context);
                    instance = helper;
                }
            }
        }
        return helper;
    }

    /**
     * Returns the stored comma-joined rule string for the domain, or null when no row matches, the
     * column is absent or the database cannot be opened.
     */
    public String queryRule(String topDomain) {
        Cursor cursor;
        String rule = null;
        if (this.database == null) {
            try {
                this.database = getReadableDatabase();
            } catch (Exception e) {
                this.database = null;
            }
        }
        if (this.database != null) {
            cursor = this.database.query("rules", new String[]{"rule"}, "top_domain = ?", new String[]{topDomain}, null, null, null);
            try {
                // Only the first row is read; addRule inserts a row only when none exists for the
                // domain.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("rule");
                    if (index != -1) {
                        rule = cursor.getString(index);
                        cursor.close();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rule;
    }

    /**
     * Adds blockedCount to the stored total, so a stored 5 plus 3 becomes 8. When the domain has
     * no row, nothing is inserted and only a log line is written. The lock keeps two concurrent
     * calls from both reading 5 and losing one of the additions.
     */
    public void increaseBlockCount(String topDomain, int blockedCount) {
        Cursor cursor;
        synchronized (this.lock) {
            if (this.database == null) {
                try {
                    this.database = getWritableDatabase();
                } catch (Exception e) {
                    this.database = null;
                }
            }
            if (this.database != null) {
                cursor = this.database.query("rules", new String[]{"blocked_count"}, "top_domain = ?", new String[]{topDomain}, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("blocked_count");
                        if (index != -1) {
                            int originalBlockCount = cursor.getInt(index);
                            ContentValues values = new ContentValues();
                            values.put("blocked_count", Integer.valueOf(originalBlockCount + blockedCount));
                            if (this.database.update("rules", values, "top_domain = ?", new String[]{topDomain}) == 0) {
                                Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + blockedCount);
                            }
                        } else {
                            Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + blockedCount);
                        }
                    } else {
                        Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + blockedCount);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Appends the rule to the domain's list unless that exact entry is already present, or creates
     * the row with a count of 0 when the domain is new.
     */
    public void addRule(String topDomain, String rule) {
        Cursor cursor;
        synchronized (this.lock) {
            if (this.database == null) {
                try {
                    this.database = getWritableDatabase();
                } catch (Exception e) {
                    this.database = null;
                }
            }
            if (this.database != null) {
                cursor = this.database.query("rules", new String[]{"rule"}, "top_domain = ?", new String[]{topDomain}, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("rule");
                        if (index != -1) {
                            String originalRule = cursor.getString(index);
                            // Wrapping both sides in commas matches whole entries only. For stored
                            // "a,bc" and rule "b", the search for ",b," in ",a,bc," fails, so "b"
                            // is appended and the row becomes "a,bc,b". A rule equal to an
                            // existing entry leaves the row unchanged.
                            if (!(',' + originalRule + ',').contains(',' + rule + ',')) {
                                String addedRule = originalRule + ',' + rule;
                                ContentValues values = new ContentValues();
                                values.put("rule", addedRule);
                                if (this.database.update("rules", values, "top_domain = ?", new String[]{topDomain}) == 0) {
                                    Logger.log("CustomAdBlockDataBaseHelper", "update rule fail : topDomain " + topDomain + " rule " + rule);
                                }
                            }
                        } else {
                            Logger.log("CustomAdBlockDataBaseHelper", "update rule fail : topDomain " + topDomain + " rule " + rule);
                        }
                    } else {
                        // Starting the count at 0 gives increaseBlockCount a row to update later.
                        ContentValues values = new ContentValues();
                        values.put("top_domain", topDomain);
                        values.put("rule", rule);
                        values.put("blocked_count", Integer.valueOf(0));
                        if (this.database.insert("rules", null, values) == -1) {
                            Logger.log("CustomAdBlockDataBaseHelper", "insert rule fail : topDomain " + topDomain + " rule " + rule);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Builds one BlockRule per row. It returns an empty list for an empty table and null when the
     * database cannot be opened.
     */
    public ArrayList<BlockRule> getAllRules() {
        ArrayList<BlockRule> rules = null;
        if (this.database == null) {
            try {
                this.database = getReadableDatabase();
            } catch (Exception e) {
                this.database = null;
            }
        }
        if (this.database != null) {
            Cursor cursor = this.database.rawQuery("SELECT  * FROM rules", null);
            rules = new ArrayList<>(10);
            try {
                String topDomain;
                String rule;
                int blockedCount;
                if (cursor.moveToFirst()) {
                    do {
                        topDomain = cursor.getString(cursor.getColumnIndex("top_domain"));
                        rule = cursor.getString(cursor.getColumnIndex("rule"));
                        blockedCount = cursor.getInt(cursor.getColumnIndex("blocked_count"));
                        rules.add(new BlockRule(topDomain, rule, blockedCount));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rules;
    }

    /**
     * Removes every row for the domain and does nothing when there is none.
     */
    public void deleteRule(String topDomain) {
        synchronized (this.lock) {
            if (this.database == null) {
                try {
                    this.database = getWritableDatabase();
                } catch (Exception e) {
                    this.database = null;
                }
            }
            if (this.database != null) {
                this.database.delete("rules", "top_domain = ?", new String[]{topDomain});
            }
        }
    }

    /**
     * Closes the open database when this object is finalized, then always runs the superclass
     * finalizer.
     */
    protected void finalize() throws Throwable {
        try {
            if (this.database != null) {
                this.database.close();
            }
        } finally {
            super.finalize();
        }
    }

    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run this statement again without failing on the existing
        // table.
        db.execSQL("CREATE TABLE IF NOT EXISTS rules(_id INTEGER PRIMARY KEY AUTOINCREMENT,top_domain TEXT,rule TEXT,blocked_count INTEGER)");
    }

    /**
     * Only creates the table if it is missing; existing rows are kept and no columns are changed.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
