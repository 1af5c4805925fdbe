/*
 * Creates and upgrades the SQLite schema for a per-URL permission white list and a block history
 * log, behind one process-wide helper. getInstance lazily builds the helper on the application
 * context, and the platform then calls onCreate for a new database or onUpgrade for an older one.
 * onCreate builds both tables and their indexes inside one transaction. onUpgrade adds just the
 * block history table when the stored version is 1.
 */
package antivirus.privatebrowsing.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivik.browser.KApplication;
import com.drarivik.debug.DebugLog;

 class PermUrlWhiteListDb extends BaseSQLiteOpenHelper {
    /**
     * These table names are plain strings, and PermissionUrlRecord repeats the white list name, so
     * both places must stay identical.
     */
    private static final String WHITE_LIST_TABLE = "user_perm_url_white_list";
    private static final String BLOCK_HISTORY_TABLE = "block_history";
    public static final String DATABASE_NAME = "user_perm_url_white_list.db";
    /**
     * Raising this makes the platform call onUpgrade on existing databases, which acts only on the
     * version steps it checks.
     */
    public static final int DATABASE_VERSION = 2;

    private static PermUrlWhiteListDb instance;

    /**
     * Each constant's name becomes a column name through toString, so renaming a constant renames
     * the column and no longer matches tables already on disk.
     */
    public enum WhiteListColumn {
        URL, TITLE, ALLOWED, TYPE,
    }

    public enum BlockHistoryColumn {
        URL, TITLE, ALLOWED, TYPE, TIME_STAMP,
    }

    /**
     * Index names also come from constant names, with the same renaming rule.
     */
    public enum UrlIndex {
        IDX_URL
    }

    public enum BlockHistoryIndex {
        IDX_BLOCKED_TIME
    }

    private PermUrlWhiteListDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first callers share a single helper; the application context
     * is used so that no shorter-lived context is held.
     */
    public static synchronized SQLiteOpenHelper getInstance() {
        if (instance == null) {
            instance = new PermUrlWhiteListDb(
                    KApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    private void createWhiteListTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(WHITE_LIST_TABLE)
                .append("(");
        sb.append(WhiteListColumn.URL.toString() + " TEXT,");
        sb.append(WhiteListColumn.TITLE.toString() + " TEXT,");
        sb.append(WhiteListColumn.ALLOWED.toString() + " INTEGER,");
        sb.append(WhiteListColumn.TYPE.toString() + " INTEGER,");
        // URL is the primary key, so each URL has at most one row, which the update-then-insert
        // logic in PermissionUrlRecord depends on.
        sb.append("PRIMARY KEY (" + WhiteListColumn.URL.toString() + ")");
        sb.append(")");
        if (DebugLog.enabled) {
            DebugLog.log("PermissionRequestingUrlDbHelper", "Create table:" + sb.toString());
        }
        db.execSQL(sb.toString());
        // IF NOT EXISTS lets both create methods run again on a database that already has the
        // table or index without failing.
        String sql = "CREATE INDEX IF NOT EXISTS " + UrlIndex.IDX_URL.toString()
                + " ON " + WHITE_LIST_TABLE + " (" + WhiteListColumn.URL.toString()
                + ");";
        if (DebugLog.enabled) {
            DebugLog.log("PermissionRequestingUrlDbHelper", "Create index:" + sql);
        }
        db.execSQL(sql);
    }

    private void createBlockHistoryTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(BLOCK_HISTORY_TABLE)
                .append("(");
        sb.append(BlockHistoryColumn.URL.toString() + " TEXT,");
        sb.append(BlockHistoryColumn.TITLE.toString() + " TEXT,");
        sb.append(BlockHistoryColumn.ALLOWED.toString() + " INTEGER,");
        sb.append(BlockHistoryColumn.TYPE.toString() + " INTEGER,");
        sb.append(BlockHistoryColumn.TIME_STAMP.toString() + " INTEGER,");
        // The composite key allows one URL once per timestamp, so two blocks of the same URL with
        // an equal TIME_STAMP collide.
        sb.append("PRIMARY KEY (" + BlockHistoryColumn.URL.toString() + ", " +
                BlockHistoryColumn.TIME_STAMP.toString() + ")");
        sb.append(")");
        if (DebugLog.enabled) {
            DebugLog.log("PermissionRequestingUrlDbHelper", "Create table:" + sb.toString());
        }
        db.execSQL(sb.toString());
        String sql = "CREATE INDEX IF NOT EXISTS " + BlockHistoryIndex.IDX_BLOCKED_TIME.toString()
                + " ON " + BLOCK_HISTORY_TABLE + " (" + BlockHistoryColumn.TIME_STAMP.toString()
                + ");";
        if (DebugLog.enabled) {
            DebugLog.log("PermissionRequestingUrlDbHelper", "Create index:" + sql);
        }
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If either create step throws, endTransaction runs without setTransactionSuccessful
            // and rolls back, so the two tables appear together or not at all.
            db.beginTransaction();
            createWhiteListTable(db);
            createBlockHistoryTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createBlockHistoryTableOnUpgrade(SQLiteDatabase db) {
        createBlockHistoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a version 1 database gives currentVerion 2 and the table is created; any other
        // old version takes no action here.
        int currentVerion = oldVersion + 1;
        // The block history table was added in version 2
        if (currentVerion == 2) {
            createBlockHistoryTableOnUpgrade(db);
        }
    }
}
