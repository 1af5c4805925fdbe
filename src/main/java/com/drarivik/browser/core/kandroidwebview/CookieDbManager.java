/*
 * Keeps a snapshot of the WebView's Local Storage folder and cookie database so they can later be
 * rolled back, using a lazily created singleton and a low-priority background thread. A save
 * request zips the Local Storage folder into an archive beside it, then records the first column
 * of the last row in the cookies table. A clear request deletes the folder's direct entries,
 * extracts the archive back to the absolute paths stored in it, and then deletes cookie rows whose
 * time column is greater than the recorded value. Both requests become messages on one
 * HandlerThread, so they run one at a time in the order sent, and a clear sees the state left by
 * an earlier save.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CookieDbManager
{

	/**
	 * Created on the first getInstance call with a non-null context and returned from then on;
	 * later contexts passed in are ignored.
	 */
	private static CookieDbManager instance = null;

	private Context context = null;

	private Handler handler = null;
	private LocalStorageBackup localStorageBackup = null;
	private CookieDbStore cookieDbStore  = null;

	/**
	 * Message codes read by CookieDbHandler: requestCookieOperation sends saveMessage for true and
	 * clearMessage for false.
	 */
	private final int clearMessage = 1;
	private final int saveMessage = 2;

	// 创建实例
	static public CookieDbManager getInstance(Context context)
        {
		// A null context returns null without creating the instance, so callers must handle null.
		if (context == null)
		{
			return null;
		}
		if (instance == null)
		{
			instance = new CookieDbManager(context);
		}
		return instance;
	}

	static public boolean isSupported()
	{
		// JELLY_BEAN_MR2 is API 18; on older versions requestCookieOperation drops every request.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	private CookieDbManager(Context context)
	{
            this.context = context;

            // The thread is started before getLooper is called, because a looper only exists once
            // the thread runs; all database and file work then happens off the caller's thread.
            HandlerThread thread = new HandlerThread("OperateCookieDB");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            handler = new CookieDbHandler(thread.getLooper());
            
            localStorageBackup = new LocalStorageBackup();
            cookieDbStore = new CookieDbStore();            
        }

	// 发送消息
	public void requestCookieOperation(boolean save)
        {
            if (isSupported()) 
            {
                if (save)
                {
                    handler.sendEmptyMessage(saveMessage);
                }
                else
                {
                    handler.sendEmptyMessage(clearMessage);
                }
            }
	}

	private class LocalStorageBackup
	{

		private String storagePath = null;
		private String zipPath = null;

		private long restoreTimestamp = -1;


		// 递归压缩文件夹
		private void zipDirectory(String rootPath, String outPath)
		{
			// Only a failure to open the output file is caught here; read and write errors are
			// caught per file inside addToZip. The zip stream is flushed and closed before the
			// buffered stream so its closing records reach the file.
			BufferedOutputStream shellOutOs = null;
			ZipOutputStream zipOutputStream = null;
			try
			{
				shellOutOs = new BufferedOutputStream(new FileOutputStream(outPath));
				zipOutputStream = new ZipOutputStream(
						shellOutOs);
				addToZip(zipOutputStream, new File(rootPath));
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();

			} finally
			{
				if (zipOutputStream != null)
				{
					try
					{
						zipOutputStream.flush();
						zipOutputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (shellOutOs != null)
				{
					try
					{
						shellOutOs.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Recurses through directories and adds only files, so empty subfolders are not archived.
		 * Each entry is named by its absolute path, which is what lets unzipTo write it back to
		 * the same place.
		 */
		private void addToZip(ZipOutputStream zipOutputStream, File file)
		{
			if (file.isDirectory())
			{
				File srcFileList[] = file.listFiles();
				for (int i = 0; i < srcFileList.length; i++)
				{
					addToZip(zipOutputStream, srcFileList[i].getAbsoluteFile());
				}
			} else
			{
				String srcFilePath = file.getAbsolutePath();
				ZipEntry zipEntry = new ZipEntry(srcFilePath);
				try
				{
					zipOutputStream.putNextEntry(zipEntry);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							new FileInputStream(srcFilePath));
					try
					{
						byte buffer[] = new byte[1024];
						while (true)
						{
							int count = bufferedInputStream.read(buffer, 0, buffer.length);
							if (count == -1)
							{
								break;
							}
							zipOutputStream.write(buffer, 0, count);
						}
					} finally
					{
						bufferedInputStream.close();
					}
					zipOutputStream.closeEntry();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * 解压缩ZIP文件，每个条目写回其名称所记录的路径
		 * zipPath 要解压缩的路径
		 * newFolderPath 未使用
		 */
		private void unzipTo(String zipPath, String newFolderPath)
		{

			ZipInputStream inZip = null;
			BufferedInputStream fileIn = null;
			try
			{
				fileIn = new BufferedInputStream(new FileInputStream(zipPath));
				inZip = new ZipInputStream(fileIn);

				while (true)
				{
					// Stops when getNextEntry returns null. No parent folders are created, so an
					// entry whose folder is missing fails to open and ends the whole extraction.
					ZipEntry zipEntry = inZip.getNextEntry();
					if (zipEntry == null)
					{
						break;
					}
					String filename = zipEntry.getName();
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(filename));
					try
					{
						byte[] buffer = new byte[1024];
						while (true)
						{
							// Returns -1 at the end of the current entry, not the whole archive.
							int count = inZip.read(buffer);
							if (count != -1)
							{
								out.write(buffer, 0, count);
							} else
							{
								out.flush();
								break;
							}
						}
					} finally
					{
						out.close();
					}
				}
			} catch (IOException e)
			{
				// Any I/O error quietly skips the remaining entries; the finally block still
				// closes the streams.
				return;
			} finally
			{
				if (inZip != null)
					try
					{
						inZip.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				if (fileIn != null)
					try
					{
						fileIn.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
			}
		}
		
		private String getStoragePath()
		{
			 // Looks for the "Local Storage" folder under the app's private "webview" directory
			 // and returns null if it does not exist.
			 File dbFile = new File(context.getDir("webview", Context.MODE_PRIVATE) + "/Local Storage");
			 String resultPath = null;
			 if (!dbFile.exists())
			 {
			 }
			 else
			 {
				 Log.d("KAndroidWebViewOperateCookieDB", "getStoragePath: " + dbFile.getAbsolutePath());
				 resultPath = dbFile.getAbsolutePath();
			 }
			 return resultPath;
		}

		public void backup()
		{
			// Only the first save after a restore takes a snapshot. Later saves keep the original
			// archive until a clear resets restoreTimestamp.
			if (-1 == restoreTimestamp) // 没有备份的数据
			{

				// Set even when no storage folder is found, so a later restore still runs and
				// resets the state.
				restoreTimestamp = System.currentTimeMillis();
				Log.d("KAndroidWebViewOperateCookieDB", "mRestoreTimeStamp:" + restoreTimestamp);

				storagePath = getStoragePath();
				if (null != storagePath)
				{
					zipPath = storagePath + ".zip";
					File file = new File(zipPath);
					if (file.exists())
					{
						file.delete();
					}
					zipDirectory(storagePath, zipPath);
				}
	
			}
		}

		// 恢复备份的 Storage 数据
		public void restore()
		{
			// Does nothing unless backup ran since the last restore.
			if (-1 != restoreTimestamp)
			{
				if (null == storagePath)
				{
					storagePath = getStoragePath();
				}

				if (null != storagePath)
				{
					File file = new File(storagePath);
					if (file.isDirectory())
					{
						// Only direct entries are deleted; File.delete does not recurse, so a
						// subfolder that is not empty stays.
						File[] filelist = file.listFiles();

						for (int i = 0; i < filelist.length; i++)
						{
							filelist[i].delete();
						}
					}
				}

				if (null != zipPath)
				{
					File file = new File(zipPath);

					if (file.exists())
					{
						// Entries go back to their recorded absolute paths; storagePath is passed
						// but not used by unzipTo.
						unzipTo(zipPath, storagePath);
					}

					// The archive is deleted whether or not extraction succeeded.
					file.delete();
				}

				restoreTimestamp = -1;
				storagePath = null;
				zipPath = null;

			}

		}

	}

	private class CookieDbStore
	{
		// 遍历所有可能存在的db 位置 以及相应时间字段
		private final String[] dbPaths = {
				"/Cookies", "webviewCookiesChromium.db", "webview.db"
		};

		/**
		 * Matches dbPaths by index; pathIndex picks which column deleteNewerCookies compares
		 * against.
		 */
		private final String[] timeColumns = {
				"creation_utc", "creation_utc", "_id"
		};

		private final String tableName = "cookies";

		private String dbFilePath = null;  // 当前db文件路径
		private int pathIndex = -1;  // 当前db文件路径 序号
		/**
		 * -1 means nothing is saved. saveTimestamp sets it and deleteNewerCookies clears it.
		 */
		private long savedTimestamp = -1;

		/**
		 * Returns null when no database file is found or opening fails; the caller must close a
		 * non-null result.
		 */
		private SQLiteDatabase openDatabase(int mode)
		{

			SQLiteDatabase database = null;
			String path = resolveDbFilePath();
			try
			{
				if (path != null)
				{
					database = SQLiteDatabase.openDatabase(path, null, mode);
				}
			} catch (SQLiteException e)
			{
				Log.w("KAndroidWebViewOperateCookieDB", "Error opening database", e);
				if (database != null)
					database.close();
				return null;
			}
			return database;
		}

		/**
		 * Reuses the cached path while that file exists; otherwise probes the three locations in
		 * order and leaves pathIndex at the first hit, or -1 with a null path.
		 */
		private String resolveDbFilePath()
		{
			if (null != dbFilePath)
			{
				File dbFileTemp = new File(dbFilePath);
				if (dbFileTemp.exists())
				{
					return dbFilePath;
				} else
				{
					dbFilePath = null;
				}
			}

			pathIndex = 0;
			// The first name starts with "/" because it is appended to the directory path; the
			// other two are plain names resolved by getDatabasePath.
			File dbFile = new File(context.getDir("webview", 0)
					+ dbPaths[pathIndex]);

			if (!dbFile.exists())
			{
				pathIndex = 1;
				dbFile = context.getDatabasePath(dbPaths[pathIndex]);
			}

			if (!dbFile.exists())
			{
				pathIndex = 2;
				dbFile = context.getDatabasePath(dbPaths[pathIndex]);
			}

			if (dbFile.exists())
			{
				dbFilePath = dbFile.getAbsolutePath();
			} else
			{
				// A null path makes openDatabase return null, so deleteNewerCookies returns early
				// before it could index timeColumns with -1.
				pathIndex = -1;
			}

			Log.d("KAndroidWebViewOperateCookieDB", "getCookiesDbFileName: " + dbFilePath);
			return dbFilePath;
		}

		/**
		 * Returns 0 when there is no database, the table is empty or a query error occurs.
		 */
		private long queryLatestTimestamp()
		{

			SQLiteDatabase mDatabase = openDatabase(SQLiteDatabase.OPEN_READONLY);

			long result = 0;
			Cursor cookieCursor = null;
			if (null != mDatabase)
			{
				try
				{
					// 开启未提交读取
					mDatabase.execSQL("PRAGMA read_uncommitted = true;");
					cookieCursor = mDatabase.query(tableName, null, null,
							null, null, null, null);
					if (cookieCursor != null && cookieCursor.getCount() > 0)
					{
						cookieCursor.moveToLast();

						// Reads column 0 of the last row, in the cursor's unspecified order.
						result = cookieCursor.getLong(0);
					}
				} catch (CursorIndexOutOfBoundsException e)
				{
					e.printStackTrace();
				} catch (SQLiteException sqlEx)
				{

					Log.w("KAndroidWebViewOperateCookieDB",
							"getMaxCookieRecordTimeStamp Error  cookie: ",
							sqlEx);
				} finally
				{
					if (cookieCursor != null)
						cookieCursor.close();
					mDatabase.close();
				}
			}
			return result;
		}

		// 还原数据
		public void deleteNewerCookies()
		{
			if (-1 != savedTimestamp)
			{
				SQLiteDatabase mDatabase = openDatabase(SQLiteDatabase.OPEN_READWRITE);

				// With no database, the saved value and cached path are cleared so the next save
				// starts fresh.
				if (null == mDatabase)
				{
					savedTimestamp = -1;
					dbFilePath = null;
					return;
				}

				try
				{
					// Removes rows strictly newer than the mark: with savedTimestamp 1000, a row
					// at 1001 is deleted and a row at 1000 is kept.
					mDatabase.delete(tableName, timeColumns[pathIndex] + ">?",
							new String[]
							{
								String.valueOf(savedTimestamp)
							});
				} catch (SQLiteException sqlEx)
				{
					Log.w("KAndroidWebViewOperateCookieDB", "deleteInterval Error deleting cookie: ", sqlEx);
				} finally
				{
					mDatabase.close();
				}

				Log.d("KAndroidWebViewOperateCookieDB", "restoreCookie: "
						+ timeColumns[pathIndex] + ">" + savedTimestamp);

				// Reset so that the next clear is a no-op until another save, and the cached path
				// is probed again.
				savedTimestamp = -1;
				dbFilePath = null;
			}
		}

		public void saveTimestamp()
		{
			// Overwrites any earlier mark, unlike backup. If the database is missing this stores
			// 0, and a later clear then deletes every row whose time column is above 0.
			savedTimestamp = queryLatestTimestamp();

			Log.d("KAndroidWebViewOperateCookieDB", "restoreCookie: " + savedTimestamp);
		}
	}

	// 在后台线程中处理 Cookie 与 Storage 操作
	private final class CookieDbHandler extends Handler
	{
		/**
		 * Runs on the HandlerThread's looper, so handleMessage never runs on the caller's thread.
		 */
		CookieDbHandler(Looper lp)
                {
			super(lp);
		}

		@Override
		public void handleMessage(Message msg)
                {
			// Unknown message codes are ignored.
			switch (msg.what)
			{
			case clearMessage:
				// 在线程中进行
				localStorageBackup.restore();

				cookieDbStore.deleteNewerCookies();

				break;

			case saveMessage:
				// 在线程中进行
				localStorageBackup.backup(); // 先备份 Storage
				// 再获取Cookie的最后保存时间
				cookieDbStore.saveTimestamp();
				break;
			}

		}
	}
}
