package com.eltenix.mediaprovider;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

public class CustomMediaStore {
	private static final String STORAGE = "/storage/";
	private static final String EMULATED = STORAGE + "emulated/";

	/**
	 * The roots of the volumes that are mounted now.
	 */
	public static String[] getStorageMountedPaths(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume volume : sm.getStorageVolumes()) {
			File dir = volume.getDirectory();
			if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && dir != null) {
				paths.add(dir.getPath());
			}
		}
		// When nothing is mounted, this gives an empty array, not null.
		return paths.toArray(new String[0]);
	}

	/**
	 * The storage root a path lies under: /storage/udisk1/music/a.mp3 gives /storage/udisk1, and
	 * /storage/emulated/0/a.mp3 gives /storage/emulated/0. Other paths come back as they are.
	 */
	public static String getStoragePath(String path) {
		if (path == null) {
			return null;
		}
		// EMULATED is tested first because it also starts with STORAGE. Under it the root keeps
		// one more segment, the user folder.
		int start = path.startsWith(EMULATED) ? EMULATED.length() : path.startsWith(STORAGE) ? STORAGE.length() : -1;
		if (start < 0) {
			return path;
		}
		int end = path.indexOf('/', start);
		// With no further slash the path is a root itself, e.g. /storage/udisk1.
		return end < 0 ? path : path.substring(0, end);
	}
}
