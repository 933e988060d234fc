/*
 * Shows the verdict for a finished test. onCreate takes the point total and test number from the
 * starting intent. readRaws then loads the matching raw answers resource into two parallel lists,
 * one of inclusive score ranges and one of result texts. onCreate shows the text of the first
 * range holding the score, and the back button only finishes the activity.
 */
package com.zalleren.art.tests;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ResultActivity extends Activity {

    private ArrayList<int[]> limits = new ArrayList<int[]>();
    private ArrayList<String> resultTexts = new ArrayList<String>();

    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.result);

        Intent intent = getIntent();
        int points = intent.getIntExtra("points", 0);
        int testNum = intent.getIntExtra("testnumber", 0);
        // The resource name is built from the test number, e.g. testnumber 3 looks up raw resource
        // test3_answers.
        int answersResId = getResources().getIdentifier("test" + testNum + "_answers", "raw", getPackageName());
        readRaws(this, answersResId);
        TextView resultTextView = findViewById(R.id.result);
        int count = 0;
        // limits and resultTexts share indexes, so count picks the text for the matching range.
        // Ranges are inclusive at both ends and the first match wins; if none matches, the
        // TextView keeps whatever the layout gave it.
        for (int[] limit : limits) {
            if ((points >= limit[0]) && (points <= limit[1])) {
                resultTextView.setText(resultTexts.get(count));
                break;
            }
            count++;
        }

        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            finish();
            }
        });
    }

    private void readRaws(Context _ctx, int _res_id) {
        InputStream is = _ctx.getResources().openRawResource(_res_id);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr, 8192);
        String text;
        try {
            int limitCount = 0;
            int[] currLimits = new int[2];
            // Entries come as three non-empty lines: lower limit, upper limit, result text
            while ((text = br.readLine()) != null) {
                if (!text.equals("")) {
                    switch (limitCount) {
                    case 0:
                        currLimits[0] = Integer.parseInt(text);
                        break;
                    case 1:
                        currLimits[1] = Integer.parseInt(text);
                        limits.add(currLimits);
                        // A fresh array is needed for each entry, since limits stores the
                        // reference and reusing it would overwrite earlier ranges.
                        currLimits = new int[2];
                        break;
                    case 2:
                        resultTexts.add(text);
                        // Set to -1 so the shared increment below brings it back to 0 for the next
                        // entry.
                        limitCount = -1;
                        break;
                    }
                    limitCount++;
                }
            }
            isr.close();
            is.close();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
