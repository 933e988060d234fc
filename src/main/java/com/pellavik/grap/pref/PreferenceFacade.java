/*
 * Gives typed access to string-valued properties kept by StoragePreferences. Each getter reads a
 * key with a string default and parses it to a long, int or boolean. Each setter writes the value
 * through String.valueOf. The singleton is created lazily under synchronized, and its constructor
 * fills the static storage field, so getInstance must run before any accessor. Reads come from the
 * cached values until reloadProps rereads the file.
 */
package com.pellavik.grap.pref;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;

public class PreferenceFacade {

	private static PreferenceFacade sInstance;

	/**
	 * Static, but assigned only in the constructor, so it stays null until the first getInstance
	 * call.
	 */
	private static StoragePreferences sPrefs;

	private PreferenceFacade() {
		sPrefs = StoragePreferences.getInstance();
	}

	public static synchronized PreferenceFacade getInstance() {
		if (sInstance == null) {
			sInstance = new PreferenceFacade();
		}
		return sInstance;
	}

	public void reloadProps() throws IOException {
		sPrefs.loadPropsFromSd();
	}

	public void setAdvertisingId(String advertisingId) {
		sPrefs.set("AD_ID", advertisingId);
	}

	public String getAdvertisingId() {
		return sPrefs.get("AD_ID", null);
	}

	public boolean isAdvertisingIdExists() {
		// A missing key (null) and an empty string both count as no advertising id.
		return !TextUtils.isEmpty(getAdvertisingId());
	}

	public void setTimeDifference(long timeDifference) {
		sPrefs.set("time_difference",
				String.valueOf(timeDifference));
		// After this call wasTimeSynchronized returns true, even when the stored difference is 0.
		markTimeSynchronizationPerformed(true);
	}

	public long getTimeDifference() {
		// Returns 0 when the key is absent; a stored value that is not a number makes parseLong
		// throw NumberFormatException.
		return Long.parseLong(sPrefs.get(
				"time_difference", "0"));
	}

	private void markTimeSynchronizationPerformed(boolean isPerformed) {
		sPrefs.set("time_sync_performed",
				String.valueOf(isPerformed));
	}

	public boolean wasTimeSynchronized() {
		// Boolean.valueOf yields true only for "true" in any letter case; every other stored text
		// reads as false.
		return Boolean.valueOf(sPrefs.get(
				"time_sync_performed", "false"));
	}

	public void setProfileId(String profileId) {
		sPrefs.set("PROFILE_ID", profileId);
	}

	public String getProfileId() {
		return sPrefs.get("PROFILE_ID", null);
	}

	public void removeProfileId() {
		sPrefs.remove("PROFILE_ID");
	}

	public int getConfigurationVersion() {
		return Integer.parseInt(sPrefs.get(
				"config_version", "1"));
	}

	/**
	 * Each set call takes the lock and rewrites the file on its own, so the three values are
	 * stored as three separate writes, not one.
	 */
	public void setNewConfiguration(int version, long sendTimeout, int chunk) {
		sPrefs.set("config_version",
				String.valueOf(version));
		sPrefs.set("send_timeout",
				String.valueOf(sendTimeout));
		sPrefs.set("chunk",
				String.valueOf(chunk));
	}

	public long getSendTimeout() {
		return Long.parseLong(sPrefs.get(
				"send_timeout", "1800000"));
	}

	public int getChunk() {
		return Integer.parseInt(sPrefs.get(
				"chunk", "500"));
	}

	public boolean isLicenseAgreed() {
		return Boolean.valueOf(sPrefs.get("license_agreed",
				"false"));
	}

	public void atomicSetLicenseAgreed(boolean isLicenseAgreed) {
		sPrefs.atomicSet("license_agreed",
				String.valueOf(isLicenseAgreed));
	}

	public boolean isLicenseShowed(String packageName) {
		// The key is built per package, e.g. "license_showed_for_a.b" for package "a.b".
		return Boolean
				.valueOf(sPrefs.get("license_showed_for_"
						+ packageName, "false"));
	}

	public void atomicSetLicenseShowed(String packageName) {
		sPrefs.atomicSet("license_showed_for_" + packageName,
				String.valueOf(true));
	}

	public boolean isInstalledPackagesLogged() {
		return Boolean.valueOf(sPrefs
				.get("installed_logged",
						"false"));
	}

	public void setInstalledPackagesLoaded(boolean value) {
		sPrefs.set("installed_logged",
				String.valueOf(value));
	}

	/**
	 * Reads the key named exactly packageName and returns -1 when it is absent.
	 */
	public int getPreLibVersion(String packageName) {
		return Integer.parseInt(sPrefs
				.get(packageName, "-1"));
	}

	/**
	 * Stores "2" under "pre_" plus the package name, e.g. key "pre_a.b".
	 */
	public void setMyLibVersions(String packageName) {
		sPrefs.set("pre_"
				+ packageName,
				String.valueOf(2));
	}

	public Enumeration<?> getAllPrefNames() {
		return sPrefs.getAllNames();
	}

	public String getActiveServiceName() {
		return sPrefs.get("active", null);
	}

	public void setActiveServiceName(String packageName) {
		sPrefs.set("active", packageName);
	}
	
	/**
	 * Removes the key that is exactly the package name.
	 */
	public void removePreService(String packageName) {
		sPrefs.remove(packageName);
	}
	
	public boolean getOptOut() {
		return Boolean.valueOf(sPrefs.get("optout",
				"false"));
	}
	
	public void setOptOut() {
		sPrefs.set("optout", String.valueOf(true));
	}
}
