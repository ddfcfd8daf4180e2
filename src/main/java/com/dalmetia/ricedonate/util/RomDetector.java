package com.dalmetia.ricedonate.util;

import android.os.Build;

/**
 * Which maker's system the phone runs, told from the marks each leaves in build.prop.
 */
public class RomDetector {

	public enum RomType {
		EMUI_ROM, MIUI_ROM, FLYME_ROM, VIVO_ROM, OPPO_ROM, SAMSUNG_ROM, OTHER_ROM
	}

	private static RomType romType = null;

	public static RomType getRomType() {
		if (romType == null) {
			romType = detect();
		}
		return romType;
	}

	private static RomType detect() {
		try {
			BuildProp prop = BuildProp.getInstance();
			if (prop.hasProp("ro.build.version.emui") || prop.hasProp("ro.build.hw_emui_api_level")) {
				return RomType.EMUI_ROM;
			}
			if (prop.hasProp("ro.miui.ui.version.name") || prop.hasProp("ro.miui.ui.version.code")) {
				return RomType.MIUI_ROM;
			}
			String display = prop.getProp("ro.build.display.id");
			if (display != null && display.toLowerCase().contains("flyme")) {
				return RomType.FLYME_ROM;
			}
			if (prop.hasProp("ro.vivo.os.version")) {
				return RomType.VIVO_ROM;
			}
			if (prop.hasProp("ro.build.version.opporom")) {
				return RomType.OPPO_ROM;
			}
		} catch (Exception e) {
			// no build.prop to read: only the maker's name is left to go by
		}
		if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			return RomType.SAMSUNG_ROM;
		}
		return RomType.OTHER_ROM;
	}
}
