package com.fenradex.android.common.util;

import java.io.File;

/**
 * Finds the on-board flash folder that some devices mount at /emmc or /mnt/emmc.
 */
public class StorageUtils {
	private static final String EMMC = "/emmc", MNT_EMMC = "/mnt/emmc";

	public static boolean doesDeviceHaveEmmcDirectory() {
		return new File(EMMC).isDirectory() || new File(MNT_EMMC).isDirectory();
	}

	/**
	 * /emmc when it exists, else /mnt/emmc when that does, else /emmc.
	 */
	public static String getEmmcDirectory() {
		return !new File(EMMC).isDirectory() && new File(MNT_EMMC).isDirectory() ? MNT_EMMC : EMMC;
	}
}
