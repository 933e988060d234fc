package com.pellavik.grap.util;

import android.os.Environment;

import com.pellavik.grap.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The settings file of the library and its lock live in the .statist folder of external storage.
 */
public class StorageHelper {

	private static final String TAG = StorageHelper.class.getSimpleName();

	public static File getSharedPrefsFile() {
		File file = new File(getStatistDir(), "statist.properties");
		// StoragePreferences reads the file before each atomic write, so it has to exist.
		try {
			file.createNewFile();
		} catch (IOException e) {
			Logger.error(TAG, "Error while creating properties file", e);
		}
		return file;
	}

	public static File getLockerFile() {
		return new File(getStatistDir(), "statist.lock");
	}

	private static File getStatistDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), ".statist");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}
}
