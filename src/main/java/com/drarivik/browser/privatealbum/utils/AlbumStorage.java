/*
 * Decides where downloads and album media are stored, and moves those folders between a visible
 * name and a hidden, dot-prefixed name that carries a .nomedia marker, following
 * BrowserModeUtil.isPrivateMode(). storageDir, the current download folder, and storageDirs, all
 * known folders, are shared static state filled lazily by initStorage from preferences and saved
 * back after each change. Every folder move goes through moveDirectory, which renames or copies
 * the files and, on success, points private album rows and folder names at the new path and posts
 * an AlbumManager reset to the main thread. Hiding also rewrites and deletes matching MediaStore
 * rows; showing broadcasts media scan requests instead.
 */
package com.drarivik.browser.privatealbum.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadFileUtils;
import com.drarivik.download_refactor.PathUtil;
import com.drarivik.download_refactor.db.DownloadProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

public class AlbumStorage {
	
	/**
	 * Path prefix that hideMediaEntries writes into MediaStore rows just before deleting them.
	 */
	private static final String FOLDER_NAME_PRIVATE = "/xxxxxxxxxxxxxxxxxxxxxxxxxxx";
	/**
	 * Current download folder; empty or null until initStorage runs, and getStorageDir and
	 * getStorageDirs use that emptiness as their trigger to initialize.
	 */
	private static String storageDir;
	/**
	 * All known storage folders; the same list object is saved to preferences after additions or
	 * renames.
	 */
	private static List<String> storageDirs;
	/**
	 * Lets moveDirectory post AlbumManager resets to the main thread from whatever thread moved a
	 * folder.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Resolves the download folder and folder list from preferences, falling back to defaults. A
	 * saved folder that no longer exists is dropped, and on the first run with a default folder
	 * the list is dropped too. With no folder left, the default folders are moved to the form for
	 * the current mode, then the internal or external default is chosen per preference, created
	 * and saved. An empty list is refilled with whichever of the three defaults exist.
	 */
	public static void initStorage() {
		
		String storage = PrefSettingsModel.getInstance().getDownloadFolder();
		List<String> storages = PrefSettingsModel.getInstance().getDownloadFolderList();
		

		boolean isPrivateAlbum = BrowserModeUtil.isPrivateMode();
		Context ctx = KApplication.getInstance().getApplicationContext();
			
		// In private mode every default resolves to its hidden variant.
		String defaultExStorage = isPrivateAlbum ? StoragePaths.getExternalHiddenDownloadPath() : StoragePaths.getExternalDownloadPath();
		String defaultInStorage = isPrivateAlbum ? StoragePaths.getHiddenDownloadPath() : StoragePaths.getDownloadPath(); 
		String privateAlbum = isPrivateAlbum ? StoragePaths.getPrivateAlbumHiddenPath() : StoragePaths.getPrivateAlbumPath();

		if(!storage.isEmpty() && pathExists(storage) == false) {
			storage = "";
		}
		
		// Runs once: the saved flag keeps later calls from clearing the user's list again.
		if(PrefSettingsModel.getInstance().isInitDownloadFolder() == false && isDefaultStorage(storage)) {
			PrefSettingsModel.getInstance().saveInitDownloadFolder(true);
			storages.clear();
			storage = "";
		}
		
		// All three folders are moved so that files left in the other mode's location are brought
		// over before a default is picked.
		if (storage.isEmpty()) {
			// move files;
			if(isPrivateAlbum) {
				moveDirectory(StoragePaths.getExternalDownloadPath(), StoragePaths.getExternalHiddenDownloadPath());
				moveDirectory(StoragePaths.getDownloadPath(), StoragePaths.getHiddenDownloadPath());
				moveDirectory(StoragePaths.getPrivateAlbumPath(), StoragePaths.getPrivateAlbumHiddenPath());
				
				// Markers are added only where the hidden folder now exists, so no empty hidden
				// folders are made here.
				if(pathExists(StoragePaths.getExternalHiddenDownloadPath())) {
					createDir(StoragePaths.getExternalHiddenDownloadPath() + File.separator + ".nomedia");
				}
				
				if(pathExists(StoragePaths.getHiddenDownloadPath())) {
					createDir(StoragePaths.getHiddenDownloadPath() + File.separator + ".nomedia");
				}
				
				if(pathExists(StoragePaths.getPrivateAlbumHiddenPath())) {
					createDir(StoragePaths.getPrivateAlbumHiddenPath() + File.separator + ".nomedia");
				}

				// Removes the MediaStore rows under the hidden folders so the system media index
				// no longer lists their files.
				scanMediaStore(ctx, StoragePaths.getExternalHiddenDownloadPath());
				scanMediaStore(ctx, StoragePaths.getHiddenDownloadPath());
				scanMediaStore(ctx, StoragePaths.getPrivateAlbumHiddenPath());				
			} else {
				moveDirectory(StoragePaths.getExternalHiddenDownloadPath(), StoragePaths.getExternalDownloadPath());
				moveDirectory(StoragePaths.getHiddenDownloadPath(), StoragePaths.getDownloadPath());
				moveDirectory(StoragePaths.getPrivateAlbumHiddenPath(), StoragePaths.getPrivateAlbumPath());
				
				deleteFile(StoragePaths.getExternalDownloadPath() + File.separator + ".nomedia");
				deleteFile(StoragePaths.getDownloadPath() + File.separator + ".nomedia");
				deleteFile(StoragePaths.getPrivateAlbumPath() + File.separator + ".nomedia");
				
				scanFolderForMedia(ctx, StoragePaths.getExternalDownloadPath());
				scanFolderForMedia(ctx, StoragePaths.getDownloadPath());
				scanFolderForMedia(ctx, StoragePaths.getPrivateAlbumPath());
				
			}

			
			// isDownloadLocationInternal picks between the two download defaults; the album folder
			// is never chosen as the download folder.
			storage = PrefSettingsModel.getInstance().isDownloadLocationInternal() ? defaultInStorage : defaultExStorage;

			// default
			if (!pathExists(storage)) {
				createDir(storage);
			}
			
			if(isPrivateAlbum) {
				createDir(storage + File.separator + ".nomedia");
			}
			
			PrefSettingsModel.getInstance().saveDownloadFolder(storage);
		}

		// Only exists checks decide membership, so a default folder missing on disk is left out of
		// the list.
		if (storages.isEmpty()) {
			// default external, internal download folder

			if (pathExists(defaultExStorage)) {
				storages.add(defaultExStorage);
			}

			if (pathExists(defaultInStorage)) {
				storages.add(defaultInStorage);
			}
			
			if(pathExists(privateAlbum)) {
				storages.add(privateAlbum);
			}

			PrefSettingsModel.getInstance().saveDownloadFolderList(storages);
		}

		storageDir = storage;
		storageDirs = storages;
	}

	public static String getStorageDir() {
		if(TextUtils.isEmpty(storageDir)) {
			initStorage();
		}
		return storageDir;
	}
	
	/**
	 * Finds MediaStore rows whose data path starts with path, using LIKE with a trailing %, where
	 * _ and % inside path also act as wildcards. Each row's data path is rewritten to
	 * FOLDER_NAME_PRIVATE plus the file name and the row is then deleted. Any failure is
	 * swallowed, so callers get no signal.
	 */
	private static void hideMediaEntries(Context context, String path, Uri contentUri, String id, String dataPath) {
		ContentResolver cr = context.getContentResolver();
		String columnId = id;
		String columnRealPath = dataPath;
		String[] projection = new String[] { columnId, columnRealPath };
		String where = columnRealPath + " LIKE ?";
		String[] args = { path + "%" };
		Cursor cursor = null;
		try {
			cursor = cr.query(contentUri, projection, where, args, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int _id = cursor.getInt(cursor.getColumnIndex(columnId));
					String realPath = cursor.getString(cursor.getColumnIndex(columnRealPath));
					String hiddenPath = FOLDER_NAME_PRIVATE + File.separator + getFileName(realPath);
					ContentValues values = new ContentValues();
					values.put(columnRealPath, hiddenPath);
					// update data
					String _where = columnId + " = ?";
					// args is reused for the id once the query has run; the same array then serves
					// both update and delete.
					args[0] = Integer.toString(_id);
					cr.update(contentUri, values, _where, args);

					cr.delete(contentUri, _where, args);

				}
				// Closed here and set to null so the finally block does not close it again.
				cursor.close();
				cursor = null;
			}

		} catch (Throwable e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Rewrites the data path of private album rows under oldPath to newPath plus the bare file
	 * name, e.g. with oldPath /s/Download and newPath /s/.Download, a row for /s/Download/x.jpg
	 * becomes /s/.Download/x.jpg. Unlike hideMediaEntries, exceptions reach the caller.
	 */
	private static void relocateMediaEntries(String oldPath, String newPath, Uri contentUri, String id, String dataPath) {
		KApplication app = KApplication.getInstance();
		Context ctx = app.getApplicationContext();
		ContentResolver cr = ctx.getContentResolver();
		String columnId = id;
		String columnRealPath = dataPath;
		String[] projection = new String[] { columnId, columnRealPath };
		String where = columnRealPath + " LIKE ?";
		String[] args = { oldPath + "%" };
		Cursor cursor = null;
		try {
			cursor = cr.query(contentUri, projection, where, args, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int _id = cursor.getInt(cursor.getColumnIndex(columnId));
					String realPath = cursor.getString(cursor.getColumnIndex(columnRealPath));
					String hiddenPath = newPath + File.separator + getFileName(realPath);
					ContentValues values = new ContentValues();
					values.put(columnRealPath, hiddenPath);
					// update data
					String _where = columnId + " = ?";
					args[0] = Integer.toString(_id);
					cr.update(contentUri, values, _where, args);

				}
				cursor.close();
				cursor = null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns true when the rename succeeds or the background copy is started, and false when
	 * fromFile is missing or an exception is thrown.
	 */
	private static boolean moveFile(File fromFile, String toDir) {
		try {
			if (fromFile.exists()) {

				// renameTo fails, for example, across file systems; the copy fallback then runs.
				if (fromFile.renameTo(new File(toDir))) {
					return true;
				}

				return moveFilesAsync(fromFile, toDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Makes folder the download root for the current mode, moving an existing opposite-mode
	 * Download folder into place. A path ending in Download is first cut to its parent, e.g.
	 * /s/Download becomes /s; private mode then uses /s/.Download and normal mode /s/Download.
	 * Returns false only when the target folder can neither be found nor created.
	 */
	public static boolean setupDownloadFolder(String folder) {
		
		if(storageDirs == null) {
			initStorage();
		}
		
		Context ctx = KApplication.getInstance().getApplicationContext();
		
		boolean isPrivateAlbum = BrowserModeUtil.isPrivateMode();
		
		String dir = getFileName(folder);
		if(dir.equals("Download") || dir.equals("Download")) {
			folder = getParentPath(folder);
		}
		
		String newDir = "";
		String currentDir = "";
		if(isPrivateAlbum) {
			currentDir = folder + File.separator + "Download";
			newDir = folder + File.separator + ".Download";
		} else {
			newDir = folder + File.separator + "Download";
			currentDir = folder + File.separator + ".Download";
		}
		
		
		// The result is not checked: a missing source is normal when no folder of the other mode
		// exists.
		moveDirectory(currentDir, newDir);
		
		if(pathExists(newDir) || createDir(newDir)) {
			if(isPrivateAlbum) {
				createDir(newDir + File.separator + ".nomedia");
				
				// Clears MediaStore rows under the old visible path, where the files were indexed
				// before the move.
				scanMediaStore(ctx, currentDir);
				
			} else {
				deleteFile(newDir + File.separator + ".nomedia");
				scanFolderForMedia(ctx, newDir);
			}
		} else {
			
			return false;
		}
				
		// Saved and added to the list only after the folder is known to exist.
		storageDir = newDir;
		PrefSettingsModel.getInstance().saveDownloadFolder(storageDir);
		
		// Keeps the list free of repeats when the same folder is set again.
		if(storageDirs.contains(storageDir) == false) {
			storageDirs.add(newDir);
			PrefSettingsModel.getInstance().saveDownloadFolderList(storageDirs);
		}
		
		return true;

	}

	/**
	 * Moves fromDir to toDir and, only when that reports success, points provider rows and folder
	 * names at the new path. The reset is posted to the main looper, so it runs on the main thread
	 * after this method returns, whichever thread called.
	 */
	private static boolean moveDirectory(final String fromDir, final String toDir) {
		
		final boolean ret = renameDir(fromDir, toDir);
		if (ret) {
			relocateMediaEntries(fromDir, toDir, PrivateAlbumContract.Images.contentUri,
					"_id", "_data");
			relocateMediaEntries(fromDir, toDir, PrivateAlbumContract.Videos.contentUri,
					"_id", "_data");
			
			updateAlbumName(fromDir, toDir);
			
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					AlbumManager.getInstance().reset();
				}
				
			});
			

		}

		return ret;
	}
	
	/**
	 * Copies each entry of dirFile into toDir on a new thread and returns true at once, before any
	 * copying. Target names are made unique within toDir, and a source file is deleted only when
	 * all of its bytes were copied. An IOException skips that entry and the loop goes on with the
	 * next.
	 */
	private static boolean moveFilesAsync(final File dirFile, final String toDir) {
		new Thread(new Runnable() {
			public void run() {
				File[] files = dirFile.listFiles();

				if(pathExists(toDir) == false) {
					createDir(toDir);
				}
				
				if (files == null || files.length == 0) {
					return;
				}

				for (File file : files) {
					try {
						String fileName = file.getName();
						File tofile = new File(toDir + "/"
								+ DownloadActivityLauncher.getUniqueFileName(fileName, toDir));
						FileInputStream fosfrom = new FileInputStream(file);
						FileChannel fic = fosfrom.getChannel();
						FileOutputStream fosto = null;
						long size = 0;
						long copied = 0;
						try {
							fosto = new FileOutputStream(tofile);
							FileChannel foc = fosto.getChannel();
							size = fic.size();
							while (copied < size) {
								// transferFrom may copy fewer bytes than asked, so the loop
								// resumes from the copied offset; a zero or negative count stops
								// it so it cannot spin.
								long n = foc.transferFrom(fic, copied, size - copied);
								if (n <= 0) {
									break;
								}
								copied += n;
							}
						} finally {
							try {
								// Closing the input channel also closes fosfrom; the nested
								// finally still closes the output if that close throws.
								fic.close();
							} finally {
								if (fosto != null) {
									fosto.close();
								}
							}
						}

						if (copied == size) {
							file.delete();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				
			}
		}).start();
		return true;
	}

	/**
	 * Compares path with the one PathUtil.getStoragePath gives for true; a null path gives false.
	 */
	public static boolean isExternalPath(String path) {
		String externalDir = PathUtil.getStoragePath(BrowserEngine.getAppContext(), true);
		return (path != null) && !path.startsWith(externalDir);
	}

	/**
	 * Initializes when storageDir is empty, not by checking storageDirs itself.
	 */
	public static List<String> getStorageDirs() {
		if(TextUtils.isEmpty(storageDir)) {
			initStorage();
		}
		return storageDirs;
	}

	/**
	 * Last path segment, e.g. /s/Download/a.jpg gives a.jpg; null gives an empty string.
	 */
	public static String getFileName(String path) {
		return path != null ? new File(path).getName() : "";
	}

	// Requests a media scan for every entry directly inside the folder.
	private static void scanFolderForMedia(Context context, String path) {
		// listFiles returns null for a missing or unreadable folder, and then no scan is
		// requested.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				scanFile(context, file.getPath());
			}
		}
	}

	/**
	 * Matches folder rows whose name equals oldName exactly, here a full directory path, and sets
	 * the name to newName by row id; args is reused for the id after the query.
	 */
	private static void updateAlbumName(String oldName, String newName) {
		ContentResolver cr = KApplication.getInstance().getApplicationContext().getContentResolver();
		String[] projection = new String[] { "_id", "name" };
		String[] args = { oldName };
		Cursor cursor = cr.query(PrivateAlbumContract.Folders.contentUri, projection, "name = ?",
				args, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					ContentValues values = new ContentValues();
					values.put("name", newName);
					args[0] = Integer.toString(_id);
					cr.update(PrivateAlbumContract.Folders.contentUri, values, "_id = ?", args);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Null gives an empty string; a path with no parent, such as a bare name, gives null from
	 * File.getParent.
	 */
	public static String getParentPath(String path) {
		return path != null ? new File(path).getParent() : "";
	}

	// Renames every storage folder to its hidden (dot-prefixed) or visible form to match the current mode.
	public static void switchLockStatus() {
		// Runs on a background thread named SwitchLockStatus. In private mode /s/Download becomes
		// /s/.Download; outside it /s/.Download becomes /s/Download. A folder already in the right
		// form is not moved and counts as moved.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (storageDirs == null) {
					initStorage();
				}
				boolean isPrivateAlbum = BrowserModeUtil.isPrivateMode();
				Context ctx = KApplication.getInstance().getApplicationContext();
				HashMap<String, String> movedDirs = new HashMap<String, String>();
				for (int i = 0; i < storageDirs.size(); i++) {
					String dir = storageDirs.get(i);
					String name = getFileName(dir);
					if (isPrivateAlbum) {
						if (!name.startsWith(".")) {
							name = "." + name;
						}
					} else if (name.startsWith(".")) {
						name = name.substring(".".length());
					}
					String newDir = getParentPath(dir) + File.separator + name;
					boolean moved = true;
					if (!dir.equals(newDir)) {
						moved = moveDirectory(dir, newDir);
						if (moved) {
							DownloadProvider.getInstance().updateDownloadDir(dir, newDir);
						}
						// The old and new paths are recorded even when the move failed, and every
						// recorded pair is passed to DownloadController.
						movedDirs.put(dir, newDir);
					}
					// The marker is set or removed in newDir whether or not the move succeeded.
					if (isPrivateAlbum) {
						createDir(newDir + File.separator + ".nomedia");
					} else {
						deleteFile(newDir + File.separator + ".nomedia");
					}
					// The stored folder and the list entry switch to newDir only when moved is
					// true.
					if (moved) {
						if (dir.equals(storageDir)) {
							storageDir = newDir;
						}
						storageDirs.set(i, newDir);
					}
					// In private mode the MediaStore rows under the old visible path are removed;
					// otherwise the new visible folder is rescanned.
					if (isPrivateAlbum) {
						scanMediaStore(ctx, dir);
					} else {
						scanFolderForMedia(ctx, newDir);
					}
				}
				// Preferences are written once, after every folder has been handled.
				DownloadController.getInstance().updateSavePaths(movedDirs);
				PrefSettingsModel.getInstance().saveDownloadFolder(storageDir);
				PrefSettingsModel.getInstance().saveDownloadFolderList(storageDirs);
			}
		}, "SwitchLockStatus").start();
	}

	/**
	 * Asks the system media scanner, by broadcast, to index one file.
	 */
	private static void scanFile(Context context, String path) {
		Uri uri = Uri.fromFile(new File(path));
		context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
	}

	/**
	 * Delegates to moveFile, which tries a rename and falls back to a background copy.
	 */
	private static boolean renameDir(String fromDir, String toDir) {
		File fromFile = new File(fromDir);
		new File(toDir);
		return moveFile(fromFile, toDir);
	}

	/**
	 * Removes MediaStore image and video rows under path through hideMediaEntries; it requests no
	 * scan.
	 */
	private static void scanMediaStore(Context context, String path) {
		hideMediaEntries(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", "_data");
		hideMediaEntries(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", "_data");
	}

	/**
	 * True when the download folder is one the user chose, not one of the default locations.
	 */
	public static boolean isStorageCustomized() {
		// getStorageDir may run initStorage first.
		return !isDefaultStorage(getStorageDir());
	}

	/**
	 * True when PathUtil.getStoragePath with false returns a non-empty path.
	 */
	public static boolean hasExternalStorage() {
		return !PathUtil.getStoragePath(BrowserEngine.getAppContext(), false).equals("");
	}

	/**
	 * Exact string match against the six default paths, visible and hidden; a trailing separator
	 * or any other spelling of the same folder does not match.
	 */
	private static boolean isDefaultStorage(String path) {
		return path.equals(StoragePaths.getExternalHiddenDownloadPath()) || path.equals(StoragePaths.getExternalDownloadPath())
				|| path.equals(StoragePaths.getHiddenDownloadPath()) || path.equals(StoragePaths.getDownloadPath())
				|| path.equals(StoragePaths.getPrivateAlbumHiddenPath()) || path.equals(StoragePaths.getPrivateAlbumPath());
	}

	/**
	 * An exception from exists, such as a SecurityException, is logged and read as missing.
	 */
	private static boolean pathExists(String path) {
		File file = new File(path);
		boolean exists;
		try {
			exists = file.exists();
		} catch (Exception e) {
			e.printStackTrace();
			exists = false;
		}
		return exists;
	}

	/**
	 * True when the path already exists or when mkdirs or DownloadFileUtils.makeDirs creates it;
	 * the second is tried only after the first fails.
	 */
	private static boolean createDir(String path) {
		boolean created = true;
		File file = new File(path);
		try {
			if (!file.exists() && !file.mkdirs() && !DownloadFileUtils.makeDirs(file)) {
				created = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return created;
	}

	/**
	 * A missing file counts as deleted and gives true; otherwise the result of delete is returned.
	 */
	private static boolean deleteFile(String path) {
		File file = new File(path);
		try {
			if (file.exists()) {
				return file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
