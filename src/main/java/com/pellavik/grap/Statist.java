/*
 * Gates an analytics background service behind a one-time license dialog. startAnalytics reads
 * opt-out and license flags from PreferenceFacade and then starts AnalyticsService, exits, or
 * calls showLicenseDialog, whose OK button records the choice and may start the service. The
 * static dialog field is shared between these, so a repeated startAnalytics dismisses any dialog
 * still on screen first. stopAnalytics stops the service and closes the SqlDataSource singleton.
 */
package com.pellavik.grap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavik.grap.content.data.SqlDataSource;
import com.pellavik.grap.pref.PreferenceFacade;
import com.pellavik.grap.service.AnalyticsService;
import com.pellavik.grap.statlib.R;
import com.pellavik.grap.util.log.Logger;

public class Statist {

    private static final String TAG = Statist.class.getSimpleName();
    /**
     * Last dialog built by showLicenseDialog, kept so the next startAnalytics call can dismiss it
     * instead of stacking a second one.
     */
    private static AlertDialog dialog;

    /**
     * Opt-out wins over everything, then whether the license was shown for this package name, then
     * whether it was agreed. Any exception along the way is logged and swallowed, so callers never
     * see a failure.
     */
    public static void startAnalytics(final Context context) {
        try {
            Logger.info(TAG, "Trying to start analytics");

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            PreferenceFacade prefs = PreferenceFacade.getInstance();
            if (prefs.getOptOut()) {
                Logger.info(TAG, "User have been opted out of analytics, exit");
            } else {
                // Shown-state is looked up by package name while agreement is read without one, so
                // a package that has never shown the dialog still goes through it even if
                // agreement is already recorded.
                if (prefs.isLicenseShowed(context.getPackageName())) {
                    if (prefs.isLicenseAgreed()) {
                        Logger.info(TAG, "User agreed with license previously, starting...");
                        startService(context.getApplicationContext());
                    } else {
                        Logger.info(TAG, "User didn't agree with license previously, exit");
                    }
                } else {
                    Logger.info(TAG, "Showing license dialog");
                    showLicenseDialog(context);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error: ", e);
        }
    }

    private static void showLicenseDialog(final Context context) {
        final PreferenceFacade prefs = PreferenceFacade.getInstance();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(Color.rgb(230, 230, 230));

        TextView message = new TextView(context);
        message.setText(Html.fromHtml(context.getString(R.string.license_message)));
        message.setTextSize(14.2F);
        message.setPadding(10, 10, 10, 10);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextColor(Color.BLACK);
        message.setLineSpacing(1, 1.0f);
        dialogLayout.addView(message);

        // Starts checked and is only added when agreement is not yet recorded. When hidden it
        // stays checked, so OK re-records agreement and starts the service.
        final CheckBox acceptCheckbox = new CheckBox(context);
        acceptCheckbox.setChecked(true);
        if (!prefs.isLicenseAgreed()) {
            acceptCheckbox.setText(context.getString(R.string.license_accept));
            acceptCheckbox.setTextSize(14.2F);
            acceptCheckbox.setTextColor(Color.BLACK);
            dialogLayout.addView(acceptCheckbox);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.license_title));
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.license_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (acceptCheckbox.isChecked()) {
                    prefs.atomicSetLicenseAgreed(true);
                    startService(context.getApplicationContext());
                }
                // Marked shown whether or not the box was checked. With it unchecked, the next
                // startAnalytics takes the did-not-agree branch and exits without showing the
                // dialog again.
                prefs.atomicSetLicenseShowed(context.getPackageName());
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();

        // Rotation 0 gets a fixed width of 330 dp, e.g. 660 px at density 2.0, and any other
        // rotation fills the screen. The size is set on the dialog's window after show().
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_0) {
            float fixedPxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, context.getResources().getDisplayMetrics());
            dialog.getWindow().setLayout((int) fixedPxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private static void startService(Context context) {
        Intent intent = new Intent(context, AnalyticsService.class);
        context.startService(intent);
    }

    /**
     * Leaves the license and opt-out flags untouched, so a later startAnalytics for an agreed,
     * already shown package starts the service again without a dialog.
     */
    public static void stopAnalytics(Context context) {
        context.stopService(new Intent(context, AnalyticsService.class));
        SqlDataSource.getInstance(context).close();
    }

}
