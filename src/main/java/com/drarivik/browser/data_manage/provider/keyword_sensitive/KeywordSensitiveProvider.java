/*
 * Stores a list of sensitive words in a SQLite table and answers whether a given word is on it.
 * WordDataEvent reads a JSON file, takes its "words" array and hands it to
 * SensitiveWordDb.importWords, which drops and recreates the table and inserts every word in lower
 * case inside one transaction. checkSensitiveWord posts a CheckWordTask to the handler thread,
 * where containsWord lower-cases the word and queries the table, and the callback gets the answer
 * on that same thread. Both database paths call assertOnHandlerThread, so when assertions are
 * enabled they throw AssertionError if run on any other thread.
 */
package com.drarivik.browser.data_manage.provider.keyword_sensitive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSensitiveProvider extends HandlerDataManager
        implements IGetDateEvent, IGetIDataBackend {
    /**
     * True when assertions are off for this class, in which case assertOnHandlerThread skips its
     * thread check entirely.
     */
    static final boolean ASSERTIONS_DISABLED = (!KeywordSensitiveProvider.class.desiredAssertionStatus());
    /**
     * Returned by getDataEvent; it parses update files and feeds their words into mIDataDbBackend.
     */
    WordDataEvent mIDataEvent = new WordDataEvent();
    /**
     * The single owner of the word table for this provider, shared by the lookup task and the
     * import path, both of which must run on the handler thread.
     */
    SensitiveWordDb mIDataDbBackend = new SensitiveWordDb();

    // Looks the word up on the handler thread and hands the result to the callback.
    class CheckWordTask implements Runnable {
        final String word;
        final IsSensitiveWordCallback callback;

        CheckWordTask(String word, IsSensitiveWordCallback callback) {
            this.word = word;
            this.callback = callback;
        }

        @Override
        public void run() {
            // With no callback the lookup still runs, but its result is discarded.
            if (this.callback != null) {
                this.callback.onResult(KeywordSensitiveProvider.this.mIDataDbBackend.containsWord(this.word));
            } else {
                KeywordSensitiveProvider.this.mIDataDbBackend.containsWord(this.word);
            }
        }
    }

    /**
     * Called on the handler thread with false when the word is not stored or the lookup fails;
     * checkSensitiveWord never calls it for an empty word.
     */
    public interface IsSensitiveWordCallback {
        void onResult(boolean sensitive);
    }

    private class WordDataEvent implements IDataEvent {

        // The file holds a JSON object whose "words" array lists the sensitive words.
        private boolean parseWords(String filePath) {
            // A null path, an unreadable or empty file, or malformed JSON all give false without
            // touching the table.
            if (filePath == null) {
                return false;
            }
            String content = AppRuntimeUtils.readFileToString(filePath);
            if (content == null || content.length() == 0) {
                return false;
            }
            try {
                JSONObject wordsObject = new JSONObject(content);
                if (wordsObject != null) {
                    // optJSONArray gives null when "words" is missing or is not an array, and
                    // importWords then returns false, leaving the stored words as they were.
                    return saveWords(wordsObject.optJSONArray("words"));
                }
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        private boolean saveWords(JSONArray words) {
            return KeywordSensitiveProvider.this.mIDataDbBackend.importWords(words);
        }

        @Override
        public int getType() {
            // The type number reported to IDataUpdateComplete with each update result.
            return 7;
        }

        @Override
        public void startup() {
        }

        @Override
        public void startUpdate(String file, IDataUpdateComplete callback) {
            // The parse result goes to the callback together with this event's type; without a
            // callback the file is still parsed and imported.
            if (callback != null) {
                callback.onUpdateComplete(getType(), parseWords(file));
            } else {
                parseWords(file);
            }
        }

        @Override
        public boolean loadFile(String filePath) {
            return parseWords(filePath);
        }

        @Override
        public void onUpdateFinish() {
        }

        @Override
        public boolean isReady() {
            // Always reports ready, since lookups read the table directly and depend on no loaded
            // state.
            return true;
        }
    }

    /**
     * Owns the sensitive_words table (_id plus word, with an index on word); every stored word is
     * lower case, so lookups must lower-case too.
     */
    private class SensitiveWordDb extends BaseDbBackend<Object> {
        private SensitiveWordDb() {
        }

        private boolean insertWord(SQLiteDatabase db, ContentValues values) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so any non-negative
            // id counts as success.
            if (db.insert("sensitive_words", null, values) >= 0) {
                return true;
            }
            return false;
        }

        private boolean existsWord(SQLiteDatabase db, String word) {
            Cursor cursor = null;
            assertOnHandlerThread();
            try {
                cursor = db.query("sensitive_words", new String[]{"_id"}, "word = ?", new String[]{word}, null, null, null);
                // True as soon as one row matches exactly; duplicate rows do not change the
                // result, and query errors are logged and reported as not found.
                return cursor.moveToNext();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Wraps createTable in its own transaction so a failure part way through rolls back
         * instead of leaving the index or table dropped.
         */
        private void rebuildTable(SQLiteDatabase sqlDB) {
            try {
                sqlDB.beginTransaction();
                createTable(sqlDB);
                sqlDB.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
            } finally {
                if (sqlDB != null) {
                    sqlDB.endTransaction();
                }
            }
        }

        private void createTable(SQLiteDatabase sqlDB) {
            // Dropping first lets the same steps serve both a first creation and a full reset, so
            // any existing words are lost.
            sqlDB.execSQL("DROP INDEX IF EXISTS index_word_of_sensitive_words");
            sqlDB.execSQL("DROP TABLE IF EXISTS sensitive_words");
            sqlDB.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT);", new Object[]{"sensitive_words", "_id", "word"}));
            sqlDB.execSQL("CREATE INDEX IF NOT EXISTS index_word_of_sensitive_words ON sensitive_words (word)");
        }

        @Override
        public void onCreate(SQLiteDatabase sqlDB) {
            rebuildTable(sqlDB);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqlDB, int oldVersion, int newVersion) {
            Logger.info("KeywordSensitiveProvider", "onUpgrade , old ver : " + oldVersion + ", new ver : " + newVersion);
            // An upgrade keeps no data: onCreate rebuilds an empty table, and words come back only
            // with the next import.
            onCreate(sqlDB);
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqlDB, int oldVersion, int newVersion) {
            Logger.warn("KeywordSensitiveProvider", "onDowngrade , clean db, old ver : " + oldVersion + ", new ver : " + newVersion);
            // A downgrade also empties the table rather than trying to keep old rows.
            rebuildTable(sqlDB);
        }

        public boolean containsWord(String word) {
            boolean found = false;
            assertOnHandlerThread();
            // Null or empty words return false without opening the database.
            if (!TextUtils.isEmpty(word)) {
                SQLiteDatabase db = null;
                try {
                    db = getReadableDatabase();
                    // Lower-casing with Locale.US matches how importWords stores words, so "Foo"
                    // finds a stored "foo".
                    found = existsWord(db, word.toLowerCase(Locale.US));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("KeywordSensitiveProvider", e.toString());
                    logError("sensitive_words", e);
                } finally {
                    if (db != null) {
                        // The database is opened and closed around every single lookup.
                        db.close();
                    }
                }
            }
            return found;
        }

        // Replaces the whole table with the given words inside one transaction.
        public boolean importWords(JSONArray words) {
            boolean imported = false;
            assertOnHandlerThread();
            // A null or empty array returns false and leaves the current table untouched.
            if (words != null && words.length() != 0) {
                SQLiteDatabase db = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    // The drop and recreate run inside the transaction, so if any later insert
                    // fails, the rollback restores the previous words.
                    createTable(db);
                    for (int i = 0; i < words.length(); i++) {
                        String string = words.getString(i);
                        if (TextUtils.isEmpty(string)) {
                            // One empty entry aborts the whole import: for ["Foo", ""] nothing is
                            // committed and the method returns false.
                            throw new IllegalStateException("invalid word");
                        }
                        ContentValues values = new ContentValues();
                        // Stored in lower case, so ["Foo", "BAR"] becomes rows "foo" and "bar";
                        // duplicates are kept as separate rows.
                        values.put("word", string.toLowerCase(Locale.US));
                        if (!insertWord(db, values)) {
                            throw new IllegalStateException("cant insert word");
                        }
                    }
                    // Reached only after every word is inserted, and only then does endTransaction
                    // commit.
                    db.setTransactionSuccessful();
                    imported = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("KeywordSensitiveProvider", e.toString());
                    logError("sensitive_words", e);
                } finally {
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
            return imported;
        }
    }

    /**
     * Returns the id of the thread behind the looper of BackgroundExecutor handler 2, which
     * assertOnHandlerThread compares with the current thread.
     */
    public static long isOnHandlerThread() {
        return BackgroundExecutor.getHandler(2).getLooper().getThread().getId();
    }

    public void checkSensitiveWord(String word, IsSensitiveWordCallback cb) {
        // Empty words are dropped here, so the callback is never called for them.
        if (!TextUtils.isEmpty(word)) {
            runOnHandlerThread(new CheckWordTask(word, cb));
        }
    }

    public IDataEvent getDataEvent() {
        return this.mIDataEvent;
    }

    public IDataDbBackend getDbBackend() {
        return this.mIDataDbBackend;
    }

    @Override
    protected void assertOnHandlerThread() {
        // Throws only when assertions are enabled for this class and the current thread is not the
        // handler thread.
        if (!ASSERTIONS_DISABLED && isOnHandlerThread() != Thread.currentThread().getId()) {
            throw new AssertionError();
        }
    }
}
