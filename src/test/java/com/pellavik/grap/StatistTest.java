/*
 * Drives the library under Robolectric as the test app would: consent in Statist.startAnalytics,
 * the shared settings file, and the usage entries that AnalyticsService writes. Each test first
 * clears the static singletons, so getInstance builds fresh objects over that test's storage.
 * Results are read outside the library: the properties file straight from disk, start and stop
 * requests from the shadow application, and entries through a separate read-only connection to
 * statist.db, while the service lifecycle and the clock are stepped by hand.
 */
package com.pellavik.grap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavik.grap.content.data.SqlDataSource;
import com.pellavik.grap.pref.PreferenceFacade;
import com.pellavik.grap.pref.StoragePreferences;
import com.pellavik.grap.service.AnalyticsService;
import com.pellavik.grap.statlib.R;
import com.pellavik.grap.util.StorageHelper;
import com.zalleren.art.tests.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class StatistTest {

    /**
     * The test app's package, expected in the license_showed_for_ key and in the _package column
     * of new entries.
     */
    private static final String PACKAGE = "com.zalleren.art.tests";

    private Activity activity;
    private ShadowApplication app;

    @Before
    public void freshStart() {
        // The library's singletons outlive a test; each test starts from its own external storage.
        ReflectionHelpers.setStaticField(StoragePreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PreferenceFacade.class, "sInstance", null);
        // getInstance keeps its first instance, whose SqlHelper holds the context it was built
        // with; clearing it makes the next call build one for this test's application.
        ReflectionHelpers.setStaticField(SqlDataSource.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Statist.class, "dialog", null);
        // Built only after the reset, so any library object it obtains is created fresh.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
    }

    /**
     * Reads the settings as stored, not the library's cached values; getSharedPrefsFile creates
     * the file if absent, so an untouched file gives empty Properties instead of throwing.
     */
    private static Properties storedProps() throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(StorageHelper.getSharedPrefsFile())) {
            props.load(in);
        }
        return props;
    }

    /**
     * Overwrites the whole file as another process sharing it would; the library sees the change
     * only when it reads the file again.
     */
    private static void storeProps(Properties props) throws IOException {
        try (FileOutputStream out = new FileOutputStream(StorageHelper.getSharedPrefsFile())) {
            props.store(out, null);
        }
    }

    /**
     * A null intent, meaning nothing was started, fails here with a NullPointerException rather
     * than an assertion error.
     */
    private static void assertStartedAnalytics(Intent started) {
        assertEquals(AnalyticsService.class.getName(), started.getComponent().getClassName());
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog's button handler delivers the click and the dismissal as messages on the
        // main looper; idling runs them so stored settings, started service and isShowing can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Consent

    @Test
    public void firstStartShowsConsentAndOkWithBoxCheckedAgreesAndStartsService() throws Exception {
        Statist.startAnalytics(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.license_title), shadowOf(dialog).getTitle().toString());
        // The custom view holds the message TextView first and the consent CheckBox second.
        LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
        String message = ((TextView) content.getChildAt(0)).getText().toString();
        // The word must appear without a literal <b>, so markup in the string is rendered rather
        // than shown as text.
        assertTrue(message.contains("anonymous") && !message.contains("<b>"));
        assertTrue(((CheckBox) content.getChildAt(1)).isChecked());
        assertEquals(activity.getString(R.string.license_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        clickOk(dialog);
        Properties props = storedProps();
        assertEquals("true", props.getProperty("license_agreed"));
        assertEquals("true", props.getProperty("license_showed_for_" + PACKAGE));
        assertStartedAnalytics(app.getNextStartedService());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okWithBoxUncheckedOnlyMarksShownAndLaterStartsDoNothing() throws Exception {
        Statist.startAnalytics(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setChecked(false);
        clickOk(dialog);

        Properties props = storedProps();
        // An unchecked box leaves license_agreed absent rather than false, yet the dialog still
        // counts as shown for this package.
        assertNull(props.getProperty("license_agreed"));
        assertEquals("true", props.getProperty("license_showed_for_" + PACKAGE));
        assertNull(app.getNextStartedService());

        Statist.startAnalytics(activity);
        // Shown dialogs are counted over the whole test, so still one means the second start
        // showed nothing new.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void agreedStartRunsServiceWithoutDialogUntilOptedOut() {
        PreferenceFacade prefs = PreferenceFacade.getInstance();
        prefs.atomicSetLicenseAgreed(true);
        prefs.atomicSetLicenseShowed(PACKAGE);

        Statist.startAnalytics(activity);
        assertStartedAnalytics(app.getNextStartedService());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Opting out outweighs the stored consent: no service and no new dialog.
        prefs.setOptOut();
        Statist.startAnalytics(activity);
        assertNull(app.getNextStartedService());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void agreedForAnotherAppShowsDialogWithoutBoxAndOkStartsService() {
        // Only the global consent is set, as if given in another app; this package has not shown
        // the dialog yet.
        PreferenceFacade.getInstance().atomicSetLicenseAgreed(true);

        Statist.startAnalytics(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With consent already given the dialog has just the message and no CheckBox.
        assertEquals(1, ((LinearLayout) shadowOf(dialog).getView()).getChildCount());
        clickOk(dialog);
        assertStartedAnalytics(app.getNextStartedService());
        assertTrue(PreferenceFacade.getInstance().isLicenseShowed(PACKAGE));
    }

    // Settings file

    @Test
    public void settingsAreStoredInThePropertiesFileAndReloadAndSetReadOtherWriters() throws Exception {
        PreferenceFacade prefs = PreferenceFacade.getInstance();
        prefs.setProfileId("profile-7");
        prefs.setNewConfiguration(3, 60000L, 100);
        Properties props = storedProps();
        assertEquals("profile-7", props.getProperty("PROFILE_ID"));
        assertEquals("3", props.getProperty("config_version"));
        assertEquals("60000", props.getProperty("send_timeout"));

        props.setProperty("chunk", "42");
        storeProps(props);
        // Still 100, the chunk given to setNewConfiguration, because the facade serves cached
        // values until reloadProps rereads the file.
        assertEquals(100, prefs.getChunk());
        prefs.reloadProps();
        assertEquals(42, prefs.getChunk());

        // Another process saves a setting, then this one sets its own: both stay in the file.
        props.setProperty("optout", "true");
        storeProps(props);
        // The facade never saw optout; it survives only because this write starts from the file as
        // now stored.
        prefs.setAdvertisingId("ad-1");
        props = storedProps();
        assertEquals("true", props.getProperty("optout"));
        assertEquals("ad-1", props.getProperty("AD_ID"));
    }

    // Usage entries in the app's own statist.db

    private static File database() {
        // The app's own databases directory, not the external .statist folder that holds the
        // settings.
        return RuntimeEnvironment.getApplication().getDatabasePath("statist.db");
    }

    /** The rows that the query gives, each as its columns joined by spaces. */
    private static List<String> rows(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString gives null for SQL NULL and String.join writes it as null, so an
                    // unfinalized entry reads com.zalleren.art.tests 0 null.
                    columns.add(c.getString(i));
                }
                rows.add(String.join(" ", columns));
            }
            return rows;
        } finally {
            db.close();
        }
    }

    private static List<String> entries() {
        return rows("SELECT _package, _is_finalized, _duration FROM log_entry_table ORDER BY _id");
    }

    @Test
    public void createdServiceRecordsAnUnfinalizedEntry() {
        // create() runs only onCreate, which inserts one entry with _is_finalized 0 and _duration
        // unset.
        Robolectric.buildService(AnalyticsService.class).create();
        assertEquals(List.of(PACKAGE + " 0 null"), entries());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".statist/statist.db").exists());
    }

    @Test
    public void stopAnalyticsStopsServiceAndClosesSourceThenDestroyFinalizesEntry() {
        ServiceController<AnalyticsService> service = Robolectric.buildService(AnalyticsService.class).create();
        // The database that SqlHelper opened for the service
        SQLiteDatabase db = ReflectionHelpers.getField(
                ReflectionHelpers.getField(SqlDataSource.getInstance(activity), "mHelper"), "mDatabase");
        assertTrue(db.isOpen());

        // Both stops the service and closes the data source; the service object stays alive until
        // destroy() below.
        Statist.stopAnalytics(activity);
        assertEquals(AnalyticsService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(db.isOpen());

        // elapsedRealtime moves 7000 ms, and onDestroy's 7000 / 1000 gives 7; 7999 ms would also
        // give 7.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        // onDestroy runs after the source was closed, so finalizeEntry's getWritableDatabase has
        // to reopen statist.db for the update to land.
        service.destroy();
        assertEquals(List.of(PACKAGE + " 1 7"), entries());
    }

    @Test
    public void versionOneDatabaseIsUpgradedWhenOpened() {
        // The databases directory may not exist before any database was opened, and SQLite cannot
        // create a file in a missing directory.
        database().getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(database(), null);
        old.execSQL("CREATE TABLE log_entry (_id integer primary key autoincrement, _duration integer,"
                + " _is_fresh_installed integer, _package text, _timestamp integer)");
        old.execSQL("INSERT INTO log_entry (_duration, _package, _timestamp) VALUES (?, ?, ?)",
                new Object[] {4, "org.example.old", 1000});
        // The stored version 1 marks this file as old when SqlHelper opens it.
        old.setVersion(1);
        old.close();

        Robolectric.buildService(AnalyticsService.class).create();
        // The old row is carried into log_entry_table as finalized with duration 20, ahead of the
        // service's new entry.
        assertEquals(List.of("org.example.old 1 20", PACKAGE + " 0 null"), entries());
        assertEquals(List.of("package_action_table"),
                rows("SELECT name FROM sqlite_master WHERE name = 'package_action_table'"));
    }
}
