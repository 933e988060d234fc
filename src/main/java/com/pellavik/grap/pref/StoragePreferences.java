/*
 * Keeps a Properties cache backed by a file from StorageHelper, with a separate locker file whose
 * FileChannel lock serializes file access between processes. The constructor loads the file under
 * that lock. Every public write method goes through the private atomicSet, which takes the lock,
 * reloads the file to pick up other writers' changes, applies one change and rewrites the whole
 * file. Reads use only the cache, so they see outside changes only after the next write or
 * loadPropsFromSd.
 */
package com.pellavik.grap.pref;

import com.pellavik.grap.util.StorageHelper;
import com.pellavik.grap.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Properties;

public class StoragePreferences {

	private static final String TAG = StoragePreferences.class.getSimpleName();

	/**
	 * Mode values for the private writers; any other value skips the change but still rewrites the
	 * file.
	 */
	private static final int PROP_SAVE_MODE = 0;
	private static final int PROP_REMOVE_MODE = 1;

	private File mPropsFile;
	private Properties mProperties;
	private static StoragePreferences sInstance;

	public static StoragePreferences getInstance() {
		if (sInstance == null) {
			sInstance = new StoragePreferences();
		}
		return sInstance;
	}

	private StoragePreferences() {
		mPropsFile = StorageHelper.getSharedPrefsFile();
		mProperties = new Properties();
		try {
			atomicLoadPropsFromSd();
		} catch (IOException e) {
			Logger.error(TAG, "Error while load properties", e);
		}
	}

	/**
	 * Clearing first drops keys that were deleted from the file. No lock is taken here, so
	 * atomicSet calls this while it holds the lock. A missing file throws FileNotFoundException.
	 */
	public void loadPropsFromSd() throws IOException {
		FileInputStream fis = new FileInputStream(mPropsFile);
		try {
			mProperties.clear();
			mProperties.load(fis);
		} catch (IOException e) {
			Logger.error(TAG, "Error while reading properties", e);
			throw e;
		} finally {
			fis.close();
		}
	}

	private void atomicLoadPropsFromSd() throws IOException {
		FileInputStream fis = null;
		File lockerFile = StorageHelper.getLockerFile();
		FileOutputStream lFos;
		try {
			// Only the lock on this file matters, not its contents. If it cannot be opened, the
			// cache stays empty.
			lFos = new FileOutputStream(lockerFile);
		} catch (FileNotFoundException e) {
			Logger.error(TAG, "Error while creating locker output stream", e);
			return;
		}
		FileChannel chan = lFos.getChannel();
		FileLock lock;
		try {
			// lock() blocks until any other holder releases the locker file.
			lock = chan.lock();
		} catch (IOException e) {
			Logger.error(TAG, "Error while acquiring lock", e);
			lFos.close();
			chan.close();
			return;
		}
		try {
			fis = new FileInputStream(mPropsFile);
			// If the properties file is missing or unreadable, the error is logged and the cache
			// stays empty.
			mProperties.load(fis);
		} catch (IOException e) {
			Logger.error(TAG, "Error while reading properties", e);
		} finally {
			// The lock is released before its channel is closed.
			lock.release();
			lFos.close();
			chan.close();
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Answers from the cache only and never touches the file.
	 */
	public String get(String propName, String defVal) {
		return mProperties.getProperty(propName, defVal);
	}

	public void set(String propName, String propValue) {
		atomicSet(PROP_SAVE_MODE, propName, propValue);
	}

	public void atomicSet(String propName, String propValue) {
		atomicSet(PROP_SAVE_MODE, propName, propValue);
	}

	public void remove(String propName) {
		atomicSet(PROP_REMOVE_MODE, propName, null);
	}

	public void atomicRemove(String propName) {
		atomicSet(PROP_REMOVE_MODE, propName, null);
	}

	public Enumeration<?> getAllNames() {
		return mProperties.propertyNames();
	}

	/**
	 * Writes without taking the locker file lock and without rereading the file first.
	 */
	private void set(int mode, String propName, String propValue) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(mPropsFile);
			switch (mode) {
			case PROP_SAVE_MODE:
				mProperties.setProperty(propName, propValue);
				break;
			case PROP_REMOVE_MODE:
				mProperties.remove(propName);
				break;
			}
			mProperties.store(os, null);
		} catch (IOException e1) {
			Logger.error(TAG, "Error storing prefs", e1);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.error(TAG, "Error closing output", e);
				}
			}
		}
	}

	private void atomicSet(int mode, String propName, String propValue) {
		FileOutputStream lFos;
		FileChannel chan;
		FileLock lock;
		OutputStream os = null;
		try {
			File lockerFile = StorageHelper.getLockerFile();
			lFos = new FileOutputStream(lockerFile);
			chan = lFos.getChannel();
			lock = chan.lock();
			try {
				// Reloading under the lock means a change another process made since our last load
				// is not lost when the stale cache is written back. If this read fails, the catch
				// below runs before the output stream opens, so nothing is written.
				loadPropsFromSd();
				// Opening the stream truncates the file, so it must come after the reload.
				os = new FileOutputStream(mPropsFile);
				switch (mode) {
				case PROP_SAVE_MODE:
					mProperties.setProperty(propName, propValue);
					break;
				case PROP_REMOVE_MODE:
					mProperties.remove(propName);
					break;
				}
				mProperties.store(os, null);
			} catch (IOException e1) {
				Logger.error(TAG, "Error storing prefs", e1);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Logger.error(TAG, "Error closing output", e);
					}
				}
				// Releasing in finally keeps a failed write from leaving the lock held.
				lock.release();
				lFos.close();
				chan.close();
			}
		} catch (Exception e1) {
			Logger.error(TAG, "Error while acquiring file write lock", e1);
		}
	}

}
