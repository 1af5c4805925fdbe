/*
 * Picks an icon-font title and a color resource for a permission set and keeps the given code
 * string as origin. Checks run GPS, then video capture, then vibration, and the first match sets
 * white; a set with none of these keeps the location glyph and location color.
 */
package ks.cm.antivirus.privatebrowsing.deviceapi;

import com.armorfly.premium.R;

import antivirus.privatebrowsing.persist.PermissionType;
import antivirus.privatebrowsing.persist.PermissionType.PermissionSet;

/**
 * 权限描述者
 */
public class PermissionDescriptor {

	final String origin;
	int titleRes = R.string.iconfont_track_info;
	int colorRes = R.color.iconfont_permission_location;

	PermissionSet permissionType;


	public PermissionDescriptor(PermissionSet permissionSet, String typeCode) {
		this.permissionType = permissionSet;
		this.origin = typeCode;

		if (permissionType.contains(PermissionType.GPS)) {
			titleRes = R.string.iconfont_track_info;
			colorRes = R.color.pb_white;
		} else if (permissionType.contains(PermissionType.VIDEO_CAPTURE)) {
			titleRes = R.string.iconfont_trackpicvideo;
			colorRes = R.color.pb_white;
		} else if (permissionType.contains(PermissionType.VIBRATION)) {
			titleRes = R.string.iconfont_mute_vib;
			colorRes = R.color.pb_white;
		}

	}

}
