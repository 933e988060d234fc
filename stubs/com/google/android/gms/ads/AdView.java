/*
 * Stand-in for Google's mobile ads library, which no registry here serves: a plain View that
 * logs each ad request it is given and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "Ad requested for test devices " + request.getTestDevices());
    }
}
