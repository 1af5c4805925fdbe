/*
 * Caches pieces of the home view and turns them into one portrait screenshot for the next launch.
 * Callers set the top, middle and bottom bitmaps. saveScreenshot merges these with the home view's
 * unscrolled capture and queues a PNG write to the private file home_screenshot_whole on a lazily
 * started HandlerThread. loadScreenshot decodes that file and deletes it, and
 * useScreenshotAsBackground sets the result as a view background once before dropping it. A saving
 * flag guarded by this lets reset block until an in-flight write finishes.
 */
package com.drarivik.browser.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.base.ApiCompatibilityUtils;

public class HomeScreenShotLoadManager {
    private static HomeScreenShotLoadManager instance = null;
    private Bitmap wholeScreenshot;
    private Bitmap topBitmap;
    private Bitmap middleBitmap;
    private Bitmap bottomBitmap;
    private Bitmap baseHomeBitmap;
    private Context appContext;

    private BackgroundHandler handler;
    private HandlerThread handlerThread;
    /**
     * This flag is guarded by this; saveBitmap sets it, and reset waits on it.
     */
    private boolean saving = false;

    private HomeScreenShotLoadManager() {
    }

    private Bitmap mergeBitmaps(Bitmap topBitmap, Bitmap middleBitmap,
            Bitmap baseBitmap, Bitmap bottomBitmap) {
        // The canvas width is the widest of top, bottom and base. Height counts only those three,
        // so the middle bitmap adds nothing to it.
        int width = Math.max(Math.max(topBitmap.getWidth(), bottomBitmap.getWidth()), baseBitmap.getWidth());
        int height = topBitmap.getHeight()
                + baseBitmap.getHeight() + bottomBitmap.getHeight();

        Bitmap mergeBitmap = null;
        try {
            // RGB_565 uses half the memory of ARGB_8888. If allocation fails, null is returned,
            // and saveScreenshot then skips the save.
            mergeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            return mergeBitmap;
        }

        Canvas canvas = new Canvas(mergeBitmap);
        if (middleBitmap != null) {
            // Later draws cover earlier ones. With top 100, middle 50, base 800 and bottom 120,
            // the canvas is 1020 high, with middle at y 100, base at 150 and bottom at 900.
            canvas.drawBitmap(topBitmap, 0f, 0f, null);
            canvas.drawBitmap(middleBitmap, 0f, topBitmap.getHeight(), null);
            canvas.drawBitmap(baseBitmap,
                    0f, topBitmap.getHeight() + middleBitmap.getHeight(), null);
            canvas.drawBitmap(bottomBitmap,
                    0f, topBitmap.getHeight() + baseBitmap.getHeight(), null);
        } else {
            canvas.drawBitmap(topBitmap, 0f, 0f, null);
            canvas.drawBitmap(baseBitmap, 0f, topBitmap.getHeight(), null);
            canvas.drawBitmap(bottomBitmap,
                    0f, topBitmap.getHeight() + baseBitmap.getHeight(), null);
        }
        return mergeBitmap;
    }

    private Bitmap mergeScreenshots(Bitmap baseBitmap, boolean withoutMiddle) {
        Bitmap mergedBitmap = null;
        // Top, bottom and base are required. Middle may still be null when withoutMiddle is false,
        // in which case mergeBitmaps takes its no-middle branch.
        if (topBitmap != null && bottomBitmap != null && baseBitmap != null) {
            Logger.debug("HomeScreenShotLoadManager", "mergeBitmap");
            if (withoutMiddle) {
                mergedBitmap = mergeBitmaps(topBitmap, null, baseBitmap, bottomBitmap);
            } else {
                mergedBitmap = mergeBitmaps(topBitmap, middleBitmap, baseBitmap, bottomBitmap);
            }
        }
        return mergedBitmap;
    }

    public static HomeScreenShotLoadManager getInstance() {
        synchronized (HomeScreenShotLoadManager.class) {
            if (instance == null) {
                instance = new HomeScreenShotLoadManager();
            }
            return instance;
        }
    }

    class SaveRequest {
        Bitmap bitmap;
        String fileName;

        public SaveRequest(Bitmap bitmap, String fileName) {
            this.bitmap = bitmap;
            this.fileName = fileName;
        }
    }

    public class BackgroundHandler extends Handler {
        BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    SaveRequest r = (SaveRequest) msg.obj;
                    saveBitmap(r.bitmap, r.fileName);
                    break;
            }
        }
    }

    private void scheduleSave(Context context, SaveRequest r) {
        // The thread and handler are created on the first call only, so only the first call's
        // context is kept for file access.
        if (handler == null) {
            handlerThread = new HandlerThread(getClass().getSimpleName() + "BackgroundThread");
            handlerThread.start();
            handler = new BackgroundHandler(handlerThread.getLooper());
            this.appContext = context;
        }

        // Any still-pending request is dropped, so only the newest bitmap waits to be written. A
        // write already running is not stopped.
        handler.removeMessages(0);
        handler.obtainMessage(0, r).sendToTarget();
    }

    private void saveBitmap(Bitmap bitmap, String fileName) {
        synchronized (this) {
            saving = true;
        }

        if (appContext.getFilesDir() != null) {
            // Writing to a .bak file and then renaming it means a finished file under the final
            // name is never half-written.
            String fileNameTmp = fileName + ".bak";

            FileOutputStream fosTmp = null;
            try {
                // Save it to a temporary file first.
                fosTmp = appContext.openFileOutput(fileNameTmp, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored */, fosTmp);

                try {
                    fosTmp.close();
                } catch (IOException e) {
                    Logger.error("HomeScreenShotLoadManager", "error: close screenshot file output stream");
                    // The finally block still runs after this return, so saving is cleared.
                    return;
                }

                // Now rename it.
                boolean renameSuccess = true;

                File fnameDir = DeviceUtils.getFilesDir(appContext);
                File oldFile = new File(fnameDir, fileNameTmp);
                File newFile = new File(fnameDir, fileName).getAbsoluteFile();
                renameSuccess = oldFile.renameTo(newFile);

                if (!renameSuccess) {
                    Logger.error("HomeScreenShotLoadManager", " error: rename screenshot file name");
                }

                Logger.debug("HomeScreenShotLoadManager", "saveScreenshotImage");
            } catch (FileNotFoundException e) {
                Logger.error("HomeScreenShotLoadManager", "save screenshot error");
            } finally {
                if (fosTmp != null) {
                    try {
                        // Closing an already closed FileOutputStream does nothing, so a second
                        // close after a successful one is harmless.
                        fosTmp.close();
                    } catch (IOException e) {
                    }
                }

                synchronized (this) {
                    // notifyAll wakes any reset call waiting for the write to finish.
                    saving = false;
                    notifyAll();
                }
            }
        }
    }

    public static void recycle() {
        if (instance != null) {
            // Only the reference is cleared. The bitmap is not recycled, so a view already drawing
            // it keeps working.
            instance.wholeScreenshot = null;
            Logger.debug("HomeScreenShotLoadManager", "recycle");
        }
    }

    public static void recycleBaseHome() {
        if (instance != null) {
            instance.baseHomeBitmap = null;
            Logger.debug("HomeScreenShotLoadManager", "recyleBaseHome");
        }
    }

    public Bitmap captureView(View view) {
        Bitmap bitmap = null;
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been laid out yet reports zero size, and null is returned for it.
        // Null is also returned when allocation runs out of memory.
        if (width != 0 && height != 0) {
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                final Canvas c = new Canvas(bitmap);
                // The white fill comes first, so areas the view leaves undrawn come out white
                // rather than the new bitmap's black.
                c.drawColor(Color.WHITE);
                view.draw(c);
            } catch (OutOfMemoryError e) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    public void useScreenshotAsBackground(final Activity activity, View view) {
        Bitmap bitmap = getWholeScreenshot();
        if (bitmap != null) {
            LaunchState.setHomeState(1);
            LaunchState.setBackgroundState(1);
            ApiCompatibilityUtils.setBackgroundForView(view, new BitmapDrawable(activity.getResources(), bitmap));
            Logger.debug("HomeScreenShotLoadManager", "use homeScreenshot");
            // Dropping the cached bitmap after use means each loaded screenshot is shown at most
            // once.
            recycle();
        }
    }

    public synchronized void loadScreenshot(Context context) {
        if (context == null) {
            return;
        }

        File fnameDir = DeviceUtils.getFilesDir(context);
        File file = new File(fnameDir, "home_screenshot_whole");
        if (file.exists()) {
            Logger.debug("HomeScreenShotLoadManager", "decodeFile");
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoding as RGB_565 matches the config the screenshot was created with and halves
            // memory. decodeFile returns null if the file cannot be decoded.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            wholeScreenshot = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
            // The file is deleted after reading, so a later launch uses it only if a new save has
            // happened.
            file.delete();
        }
    }

    public void setTopBitmap(Context context, Bitmap bitmap) {
        this.topBitmap = bitmap;
    }

    public void saveScreenshot(Context context, HomeViewBase homeView) {
        Logger.debug("HomeScreenShotLoadManager", "savaSceenshot");
        // Only a view taller than it is wide gets saved, which matches the portrait check in
        // shouldUseScreenshot.
        if (homeView.getHeight() > homeView.getWidth()) {
            Bitmap wholeScreenshot = mergeScreenshots(
                    homeView.getScreenshotWithoutScroll(), false);
            if (wholeScreenshot != null) {
               scheduleSave(context, new SaveRequest(wholeScreenshot, "home_screenshot_whole"));
            }
        }
    }

    public void setMiddleBitmap(Bitmap bitmap) {
        this.middleBitmap = bitmap;
    }

    public boolean shouldUseScreenshot(Activity activity, boolean backFromOutside) {
        // All four must hold: not returning from outside, no saved tabs, portrait orientation, and
        // not the first launch.
        return !backFromOutside && !BrowserPrefs.hasSavedTabs()
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && !BrowserPrefs.isFirstLaunch();
    }

    public synchronized Bitmap getWholeScreenshot() {
        Logger.debug("HomeScreenShotLoadManager", "getScreenshotImage");
        return wholeScreenshot;
    }

    public void setBottomBitmap(Context context, Bitmap bitmap) {
        this.bottomBitmap = bitmap;
    }

    public synchronized Bitmap getBaseHomeBitmap() {
        return baseHomeBitmap;
    }

    public void reset() {
        Logger.debug("HomeScreenShotLoadManager", "reset");
        HomeScreenShotLoadManager.recycle();
        HomeScreenShotLoadManager.recycleBaseHome();
        topBitmap = null;
        bottomBitmap = null;
        synchronized(this) {
            // An interrupt is swallowed and the loop waits again, so reset only returns once no
            // save is in progress.
            while (saving) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
