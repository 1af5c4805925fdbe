/*
 * Decides whether the HTML5 full-screen video workaround runs on this device, and replaces the
 * hidden full-screen surface callback of the WebView with a wrapping callback. isAvailable screens
 * the device by Android version and device id, then reads a saved record from preferences to set
 * three static switches (surface, prepare, listener). The wrapper callbacks read these switches
 * while video runs. apply reaches the hidden WebView video objects by reflection and installs the
 * wrapper; if anything fails, it clears all switches and asks PatchManager to revert. revert
 * writes the build identity and the switch states back to preferences, so a later isAvailable on
 * the same build can skip patches that were turned off.
 */
package com.drarivik.browser.patchs;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.DeviceID;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.patchs.v1.SamsungSurfaceHolderCallback;
import com.drarivik.browser.patchs.v1.SurfaceHolderCallback;
import com.drarivik.browser.utils.Logger;

public class Html5VideoPatch implements Patch {
	/**
	 * Read by SurfaceHolderCallback: surface guards the surfaceCreated takeover, prepare guards
	 * the surfaceDestroyed takeover, and listener guards the prepared listener on 4.1.2.
	 * isAvailable sets them, and failure paths clear them.
	 */
	private static boolean surfaceEnabled = false;
	private static boolean prepareEnabled = false;
	private static boolean listenerEnabled = false;

	public static void setSurfaceEnabled(boolean enabled) {
		surfaceEnabled = enabled;
	}

	public static boolean isSurfaceEnabled() {
		return surfaceEnabled;
	}

	public static void setPrepareEnabled(boolean enabled) {
		prepareEnabled = enabled;
	}

	public static boolean isPrepareEnabled() {
		return prepareEnabled;
	}

	public static void setListenerEnabled(boolean enabled) {
		listenerEnabled = enabled;
	}

	public static boolean isListenerEnabled() {
		return listenerEnabled;
	}

	/**
	 * The id under which PatchManager stores this patch; the wrapper callbacks revert it through
	 * revertPatchById(0).
	 */
	public int getId() {
		return 0;
	}

	public void apply(Context context, Object[] params) {
        Logger.debug("videopatch", "[HTML5VideoFullScreen::patch] threadid=" + Thread.currentThread().getId() +" thread name="+Thread.currentThread().getName());
        try {
            Class<?> videoPlayer = Class
                    .forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
            // The field is read as a static: Field.get ignores its argument for a static field,
            // which is why the class can be passed here.
            Object h52fullScreen = PatchManager.getField(videoPlayer,
                    "mHTML5VideoView").get(videoPlayer);
            Class<?> H52fullScreenClass = Class
                    .forName("android.webkit.HTML5VideoFullScreen");

            SurfaceHolderCallback callback;
            
            SurfaceHolder.Callback scallback; 
            // The existing platform callback becomes the wrapper's delegate, so whenever the
            // wrapper forwards, the platform's own behavior still runs.
            scallback = (SurfaceHolder.Callback) PatchManager.getField(H52fullScreenClass,
                    "mSHCallback").get(h52fullScreen);
            SurfaceView surface= (SurfaceView) PatchManager.getField(H52fullScreenClass, "mVideoSurfaceView").get(h52fullScreen);
            
            // On 4.1.2 a device-id test selects the Samsung wrapper; every other path installs the
            // plain wrapper. Each path first removes the original callback so that only the
            // wrapper receives surface events, and passing true makes the wrapper consult the
            // static switches.
            if (android.os.Build.VERSION.RELEASE.startsWith("4.1.2") ) {
            	if(DeviceID.DevicecID().startsWith("GT-") && DeviceID.DevicecID().startsWith("samsung"))
            	{
            		surface.getHolder().removeCallback(scallback);
            		
                    callback = new SamsungSurfaceHolderCallback(h52fullScreen,
                            scallback, true);
                    surface.getHolder().addCallback(callback);
            	    	
            		}
            	else
            	{
            		surface.getHolder().removeCallback(scallback);
                    callback = new SurfaceHolderCallback(h52fullScreen,
                            scallback, true);
                    surface.getHolder().addCallback(callback);                	
            		}            	            	
            	
            }
        	else 
        	{
        		surface.getHolder().removeCallback(scallback);
        		callback = new SurfaceHolderCallback(h52fullScreen,scallback, true);
                surface.getHolder().addCallback(callback);  
        		}

        } catch (Exception e) {
            // Any reflection failure clears all three switches before reverting. revert then
            // records them as 0 and returns true, so PatchManager drops the patch.
            surfaceEnabled = false;
            prepareEnabled = false;
            listenerEnabled = false;
            PatchManager.revertPatch(this);
            CrashLogManager.getInstance().onException(e, "1.0");
        }
	}

	public boolean isAvailable(Context context) {
        // 找不到设备相关信息的时候 不打补丁
        if (DeviceID.DevicecID() == null || android.os.Build.DISPLAY == null
                || android.os.Build.VERSION.RELEASE == null) {
            return false;
        }

        // 4.3 之后的系统不打补丁
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) { // SDK_INT 14 : 4.0
                                                     // SDK_INT 18 : 4.3
                                                     // SDK_INT 19 : 4.4
            return false;
        }

        // 4.0 以下不打补丁
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }

        // Rejects 4.3 by release name as well, on top of the API-level bounds above.
        if (android.os.Build.VERSION.RELEASE.startsWith("4.3")) {
            return false;
        }

        // 读取补丁开关
        String surfaceHolderPath = null;
        String preparePath = null;
        String listenerPath = null;

        // The saved record is used only when the stored version is 2 and the string is longer than
        // one character. It has the pipe-separated layout that revert writes:
        // display|release|sdk|surface|prepare, with an optional listener field.
        PrefSettingsModel model = PrefSettingsModel.getInstance();

        if (model != null) {
            int h5VideoStatus = 0;
            String h5VideoPatch = model.getHtml5Patch();
            h5VideoStatus = model.getHtml5PatchVersion();
            if (h5VideoPatch != null && h5VideoPatch.length() > 1
                    && h5VideoStatus != 0 && h5VideoStatus == 2) {
                // split takes a regex, so the pipe is wrapped in a character class to match it
                // literally.
                String[] html5infos = h5VideoPatch.split("[|]");
                if (html5infos != null && html5infos.length >= 5) {
                    int length = html5infos.length;
                    String disPlay = html5infos[0];
                    String releaseName = html5infos[1];
                    String sdkinfo = html5infos[2];

                    // A record from this exact build that stored 0 for both surface and prepare
                    // skips patching outright; for example "D|4.1.2|16|0|0|1" read on a build with
                    // display D, release 4.1.2 and SDK 16 returns false.
                    if (android.os.Build.DISPLAY.equals(disPlay)
                            && android.os.Build.VERSION.RELEASE
                                    .equals(releaseName)
                            && String.valueOf(android.os.Build.VERSION.SDK_INT)
                                    .equals(sdkinfo)) {// 上次记录的设备与当前设备相同，
                                                       // 0：不打 1：打
                        if ("0".equals(html5infos[3])
                                && "0".equals(html5infos[4])) {
                            return false;
                        }
                    }

                    // Fields 3 and 4 are always read, and field 5 only when present. These values
                    // are taken even when the record came from a different build, because the
                    // block above only decides the early return.
                    int i = 3;
                    surfaceHolderPath = html5infos[i++];
                    preparePath = html5infos[i++];
                    if (length > 5) {
                        listenerPath = html5infos[i++];
                    }
                }
            }
        }
        // 黑名单设备
        if (DeviceID.DevicecID().contains("SM-N900")) {
            return false;
        }

        // A switch is off only when its field is exactly "0"; a missing record, a missing listener
        // field or any other value turns it on. With no saved record, all three switches end up
        // enabled.
        if (surfaceHolderPath != null && surfaceHolderPath.equals("0")) {
            surfaceEnabled = false;
        } else {
            surfaceEnabled = true;
        }

        if (preparePath != null && preparePath.equals("0")) {
            prepareEnabled = false;
        } else {
            prepareEnabled = true;

        }
        if (listenerPath != null && listenerPath.equals("0")) {
            listenerEnabled = false;
        } else {
            listenerEnabled = true;
        }
        return true;
	}

	/**
	 * Persists the current build identity and the switch states as a version-2 record, then
	 * reports whether the patch is now fully off.
	 */
	public boolean revert(Context context) {
        String detailinfo = null;
        boolean ret;

        try {
            StringBuilder builder = new StringBuilder();
            builder.append(android.os.Build.DISPLAY).append('|');
            builder.append(android.os.Build.VERSION.RELEASE).append('|');
            builder.append(android.os.Build.VERSION.SDK_INT).append('|');
            // Booleans are stored as 1 or 0; isAvailable treats only "0" as off.
            builder.append(surfaceEnabled ? 1 : 0).append('|');
            builder.append(prepareEnabled ? 1 : 0).append('|');
            builder.append(listenerEnabled ? 1 : 0);
            detailinfo = builder.toString();
            
            PrefSettingsModel settingsModel = PrefSettingsModel.getInstance();
            settingsModel.saveHtml5Patch(detailinfo);
            settingsModel.saveHtml5PatchVersion(2);
        } catch (Exception e) {
            // If reading settings or saving fails, all switches are cleared, which makes the
            // method return true.
            surfaceEnabled = false;
            prepareEnabled = false;
            listenerEnabled = false;
        }

        // Returns true only when both surface and prepare are off; the listener switch is not
        // counted. PatchManager unregisters the patch only on true.
        ret = (surfaceEnabled || prepareEnabled) ? false : true;
        return ret;
	}
}
