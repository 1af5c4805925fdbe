/*
 * Decides whether a web page may use a device capability and remembers the answer. checkPermission
 * refuses an empty set, otherwise looks up the user's stored record asynchronously, falls back to
 * a URL pattern match, and answers from a record only when it covers every requested type.
 * Anything else becomes a PermissionRequest that shows the warning bar and an address-bar privacy
 * tip; the bar's answer is written to the record store and handed to the caller. The tip's dismiss
 * action adds a block-history entry unless the user allowed.
 */
package ks.cm.antivirus.privatebrowsing.deviceapi;

import android.Manifest;
import android.content.Context;
import android.webkit.ValueCallback;

import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ks.cm.antivirus.common.utils.PermissionManager;
import antivirus.privatebrowsing.persist.DomainPermissionMatcher;
import antivirus.privatebrowsing.persist.OperationResultCallback;
import antivirus.privatebrowsing.persist.PermissionBlockHistory;
import antivirus.privatebrowsing.persist.PermissionType;
import antivirus.privatebrowsing.persist.PermissionType.PermissionSet;
import antivirus.privatebrowsing.persist.PermissionUrlRecord;
import antivirus.privatebrowsing.persist.UrlRecord;

/**
 * 申请权限管理器
 */
public class PermissionRequestManager {

	private static final String logTag = PermissionRequestManager.class.getSimpleName();

	/**
	 * Origins already prompted, one set per category; getOriginSet picks among them and creates
	 * each on first use.
	 */
	private HashSet<String> locationOrigins;
	private HashSet<String> cameraOrigins;
	private HashSet<String> audioOrigins;
	/**
	 * Taken from the activity singleton when this manager is built, so an activity instance must
	 * exist by then.
	 */
	private final Context context = BrowserActivity.getInstance();

	/**
	 * Checks video capture, then GPS, then vibration, so a set holding both camera and GPS dedupes
	 * against the camera set only; vibration uses the third set. A set with none of the three,
	 * such as audio capture alone, gets null and is never deduped.
	 */
	private HashSet<String> getOriginSet(PermissionSet permissionType) {
		HashSet<String> targetSet = null;
		if (permissionType.contains(PermissionType.VIDEO_CAPTURE)) {
			if (cameraOrigins == null)
				cameraOrigins = new HashSet<String>();

			targetSet = cameraOrigins;
		} else if (permissionType.contains(PermissionType.GPS)) {
			if (locationOrigins == null)
				locationOrigins = new HashSet<String>();

			targetSet = locationOrigins;
		} else if (permissionType.contains(PermissionType.VIBRATION)) {
			if (audioOrigins == null)
				audioOrigins = new HashSet<String>();

			targetSet = audioOrigins;
		}
		return targetSet;
	}

	/**
	 * Synchronous pattern match on the url alone; origin and type are not consulted, and the
	 * result may not cover the requested types.
	 */
	private UrlRecord checkCmsWhiteList(final String origin, final String url, String type) {
		UrlRecord urlRecord = DomainPermissionMatcher.matchUrl(url);
		if (DebugLog.enabled) {
			DebugLog.log(logTag, "checkCMSWhiteListPattern url=" + url + ", ret:" + urlRecord);
		}
		return urlRecord;
	}

	private AddressBar addressBar = BrowserActivity.getInstance().getMainController().getAddressBar();

	private void checkUserWhiteList(final String origin, final String url, final String type, final ValueCallback<UrlRecord> callback) {
		if (DebugLog.enabled) DebugLog.log(logTag, "checkUserPermissionWhiteList url=" + url);
		PermissionUrlRecord.getInstance().queryAsync(url, new OperationResultCallback<UrlRecord>() {

			@Override
			public void onResult(UrlRecord urlRecord) {
				if (DebugLog.enabled) DebugLog.log(logTag, "checkUserPermissionWhiteList:" + urlRecord);
				// A record becomes null when the app lacks any OS permission its types need, e.g.
				// a GPS record while fine location is not granted, so the stored answer is ignored
				// and the lookup falls through to the pattern match.
				if (urlRecord != null) {
					String permissions[] = getAndroidPermissions(urlRecord.getType());
					if (PermissionManager.getNotGrantedPermissions(context, permissions).length > 0) {
						urlRecord = null;
					}
				}
				callback.onReceiveValue(urlRecord);
			}
		});
	}

	/**
	 * Prefers the user's record only when it covers the whole requested set; otherwise the
	 * pattern-match result is passed on even if it is null or covers other types, which is why
	 * checkPermission tests hasType again.
	 */
	private void checkStoredPermission(final String origin, final String url, final String type, final ValueCallback<UrlRecord> callback, final PermissionSet permissionSet) {
		checkUserWhiteList(origin, url, type, new ValueCallback() {
			public void handleResult(UrlRecord urlRecord) {
				if (urlRecord != null && urlRecord.hasType(permissionSet)) {
					callback.onReceiveValue(urlRecord);
				} else {
					urlRecord = checkCmsWhiteList(origin, url, type);
					callback.onReceiveValue(urlRecord);
				}
			}

			@Override
			public void onReceiveValue(Object value) {
				handleResult((UrlRecord) value);
			}
		});
	}

	/**
	 * Returns without prompting or calling back when this origin was already prompted for the same
	 * category, so a repeat request gets no answer here. The origin is marked before the prompt
	 * and stays marked whatever the user chooses.
	 */
	private void requestPrompt(final String origin, final String url, final String type, final PermissionSet permissionSet, final PermissionCallback callback) {
		HashSet<String> originSet = getOriginSet(permissionSet);
		if (originSet != null) {
			if (originSet.contains(origin))
				return;
			originSet.add(origin);
		}

		final PermissionRequest permissionRequest = new PermissionRequest(type, url, permissionSet, callback);
		permissionRequest.prompt();
	}

	/**
	 * Reads the record, then writes it back. A record holds one allowed flag for all its types, so
	 * an answer that differs from the stored flag starts a new record with this type alone; addType
	 * is applied in both cases.
	 */
	private static void insertPermission(final String url, final String origin, final int allowed, final PermissionSet permissionSet) {
		PermissionUrlRecord.getInstance().queryAsync(url, new OperationResultCallback<UrlRecord>() {
			@Override
			public void onResult(UrlRecord result) {
				if (DebugLog.enabled) {
					DebugLog.log(logTag, "insertNewPermission:" + result);
				}
				if (result == null || result.getAllowed() != allowed) {
					result = new UrlRecord(url, origin, allowed, null);
				}
				result.addType(permissionSet);
				PermissionUrlRecord.getInstance().insertOrUpdateAsync(result, new OperationResultCallback<Integer>() {
					@Override
					public void onResult(Integer result) {
						if (DebugLog.enabled) {
							DebugLog.log(logTag, "insertOrUpdate result=" + result);
						}
					}
				});
			}
		});
	}

	private static void insertBlockedHistory(final String url, final String origin, final PermissionSet permissionSet) {
		PermissionBlockHistory.getInstance().insertOrUpdate(url, origin, permissionSet, new OperationResultCallback<Integer>() {
			@Override
			public void onResult(Integer result) {
				if (DebugLog.enabled) {
					DebugLog.log(logTag, "insert blocked history:" + result);
				}
			}
		});
	}

	/**
	 * Tests VIDEO_CAPTURE, GPS and AUDIO_CAPTURE independently. Yields one permission per
	 * matched type, or an empty array when nothing matches.
	 */
	private String[] getAndroidPermissions(PermissionSet permissionSet) {
		// VIBRATION adds nothing here, so a vibration-only record always passes the OS check in
		// checkUserWhiteList.
		List<String> permissions = new ArrayList<String>();
		if (permissionSet.contains(PermissionType.VIDEO_CAPTURE)) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (permissionSet.contains(PermissionType.GPS)) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissionSet.contains(PermissionType.AUDIO_CAPTURE)) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		return permissions.toArray(new String[permissions.size()]);
	}


	/**
	 * One pending prompt. grantedType holds the single type chosen by resolveTypeCode, and that
	 * type, not the full requested set, is what gets stored and reported back.
	 */
	class PermissionRequest {
		final String origin;
		final String url;
		final PermissionCallback callback;
		boolean prompted = false;
		final PermissionSet grantedType;
		final int permissionCode;

		public PermissionRequest(final String origin, final String url, PermissionSet type, PermissionCallback callback) {
			this.origin = origin;
			this.url = url;
			grantedType = new PermissionSet();
			permissionCode = resolveTypeCode(type, grantedType);
			this.callback = callback;
		}

		/**
		 * Same precedence as getOriginSet. For {GPS, VIDEO_CAPTURE} the code is 4 and only
		 * VIDEO_CAPTURE is copied; a set with none of the three gives 0 and leaves the fill set
		 * empty. The code is passed to showPrivacyTip.
		 */
		private int resolveTypeCode(PermissionSet permissionSet, PermissionSet fillPermissionSet) {
			int permissionCode = 0;
			if (permissionSet.contains(PermissionType.VIDEO_CAPTURE)) {
				permissionCode = 4;
				fillPermissionSet.add(PermissionType.VIDEO_CAPTURE);
			} else if (permissionSet.contains(PermissionType.GPS)) {
				permissionCode = 1;
				fillPermissionSet.add(PermissionType.GPS);
			} else if (permissionSet.contains(PermissionType.VIBRATION)) {
				permissionCode = 2;
				fillPermissionSet.add(PermissionType.VIBRATION);
			}
			return permissionCode;
		}

		/**
		 * Passed to showPrivacyTip as its dismiss action; prompted is true only after an allow, so
		 * after a deny or no answer a block-history entry is written.
		 */
		private void recordBlockedHistory() {
			if (!prompted) {
				insertBlockedHistory(url, origin, grantedType);
			}
		}

		private void allowPermission() {
			grant();
		}

		private void grant() {
			// Set before the store write so a later dismissal of the tip skips the block history.
			prompted = true;
			insertPermission(url, origin, 1, grantedType);
			callback.onResult(true, grantedType);
		}

		private void deny() {
			prompted = false;
			// Stores allowed 0, so later checks covering this type can answer false from the
			// record without prompting.
			insertPermission(url, origin, 0, grantedType);
			callback.onResult(false, grantedType);
		}


		public void prompt() {
			new PermissionDescriptor(grantedType, origin);
			// The warning bar reports a null set, so this ignores permissionSet and answers with
			// grantedType through grant or deny.
			PermissionCallback promptCallback = new PermissionCallback() {
				@Override
				protected void onResult(boolean isAllow, PermissionSet permissionSet) {
					if (DebugLog.enabled) {
						DebugLog.log(logTag, "onGeolocationPermissionsShowPrompt callback:" + isAllow);
					}
					if (isAllow) {
						allowPermission();
					} else {
						deny();
					}
				}
			};
			PermissionWarnViewCtrlNew permissionCtrler =
					BrowserActivity.getInstance().getMainController().getPermissionWarnController();
			// With no warning controller no bar is shown and nothing calls allow or deny; only the
			// tip's dismiss action still runs.
			if (permissionCtrler != null) {
				permissionCtrler.show(url, promptCallback);
			}
			Runnable onDismiss = new Runnable() {
				@Override
				public void run() {
					recordBlockedHistory();
				}
			};

			// Ensures the address bar exists before reading it, since the one read at construction
			// may have been null.
			BrowserActivity.getInstance().getMainController().ensureAddressBar();
			addressBar = BrowserActivity.getInstance().getMainController().getAddressBar();
			if (addressBar != null) {
				addressBar.showPrivacyTip(null, permissionCode, origin, onDismiss);
				addressBar.setTitleType(3);
			}

		}
	}

	/**
	 * Receives the final answer; the set is the request's single type after a prompt, the
	 * requested set when answered directly, and null when called straight from the warning bar.
	 */
	public abstract static class PermissionCallback {
		protected abstract void onResult(boolean isAllow, PermissionSet permissionSet);
	}


	public void checkPermission(final String origin, final String url, final String type, final PermissionCallback callback, final PermissionSet permissionSet) {
		if (DebugLog.enabled) {
			DebugLog.log(logTag, "checkPermission origin=" + origin + ", type:" + permissionSet);
		}

		// An empty set is refused at once, with no store lookup or prompt.
		if (permissionSet.isNotEmpty() == false) {
			callback.onResult(false, permissionSet);
			return;
		}

		this.checkStoredPermission(
				origin,
				url,
				type,
				new ValueCallback() {
					public void handleResult(UrlRecord entity) {
						// A record decides only if it covers every requested type, allowed 1
						// meaning yes; a missing or partial record leads to a prompt.
						if (entity != null && entity.hasType(permissionSet)) {
							callback.onResult(entity.getAllowed() == 1 ? true : false, permissionSet);
						} else {
							requestPrompt(origin, url, type, permissionSet, callback);
						}
					}

					@Override
					public void onReceiveValue(Object value) {
						handleResult((UrlRecord) value);
					}
				}, permissionSet);
	}
}
