/*
 * Runs one multiple-choice test and hands its score to ResultActivity. onCreate has readRaws parse
 * the raw resource named from the test number into three parallel lists of questions, answer texts
 * and answer points. It then builds one question view per entry with nextQuestion, which also
 * records each RadioGroup in order. The results button walks those groups in the same order, sums
 * the points of the checked answers and passes the total and test number on through showResult.
 */
package com.zalleren.art.tests;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TestActivity extends Activity {

    private ArrayList<String> questions = new ArrayList<String>();
    private ArrayList<ArrayList<String>> answers = new ArrayList<ArrayList<String>>();
    /**
     * Indexed like questions and answers: points.get(q).get(a) is the score of answer a of
     * question q.
     */
    private ArrayList<ArrayList<Integer>> points = new ArrayList<ArrayList<Integer>>();
    /**
     * Filled by nextQuestion in question order, so a group's position matches its question's
     * index.
     */
    private ArrayList<RadioGroup> radioGroups = new ArrayList<RadioGroup>();
    int testNumber;

    @SuppressLint("NewApi") 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.tests);

        testNumber = getIntent().getIntExtra("testnumber", 0);
        // E.g. testnumber 2 looks up raw resource test2; ResultActivity uses the same number to
        // find its answers file.
        int questionsResId = getResources().getIdentifier("test" + testNumber, "raw", getPackageName());
        readRaws(this, questionsResId);

        LinearLayout mainView = findViewById(R.id.mainlayout);
        for(int i = 0; i < questions.size(); i++) {
            mainView.addView(nextQuestion(i));
        }

        Button resultsButton = findViewById(R.id.results);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupsCount is 1-based so the toast can name the question, and groupsCount - 1
                // indexes points.
                int groupsCount = 1;
                int resultPoints = 0;
                for (RadioGroup group : radioGroups) {
                    int radioButtonID = group.getCheckedRadioButtonId();
                    View radioButton = group.findViewById(radioButtonID);
                    // With nothing checked no child matches and idx is -1. The click then stops at
                    // the first unanswered question without showing a result.
                    int idx = group.indexOfChild(radioButton);
                    if (idx == -1) {
                        Toast.makeText(TestActivity.this, getString(R.string.endTest) + Integer.toString(groupsCount), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The checked button's position among the group's children equals the answer's
                    // index, because nextQuestion clears the group before adding buttons in
                    // answers order.
                    resultPoints += points.get(groupsCount - 1).get(idx);
                    ++groupsCount;
                }
                showResult(resultPoints);
            }});

        //Init ad here
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
        .build();
        AdView adView = this.findViewById(R.id.adView);
        adView.loadAd(adRequest); 
    }

    private View nextQuestion(int num) {

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.question, null);

        TextView questionTextView = v.findViewById(R.id.question);
        RadioGroup radioGroup = v.findViewById(R.id.answersgroup);
        questionTextView.setText(questions.get(num));
        // Removes whatever the inflated layout placed in the group so child indexes line up with
        // this question's answers.
        radioGroup.removeAllViews();
        for (String answer : answers.get(num)) {
            RadioButton newRadioButton = new RadioButton(this);
            newRadioButton.setText(answer);
            newRadioButton.setTextSize(pixelsToSp(this, 28.0F));
            newRadioButton.setTextColor(Color.WHITE);

            LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
            radioGroup.addView(newRadioButton, layoutParams);
        }
        // Add space between questions
        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        questionParams.setMargins(0, 20, 0, 20);
        v.setLayoutParams(questionParams);

        radioGroups.add(radioGroup);
        return v;
    }

    private void showResult(int resultPoints) {       
        Intent myIntent = new Intent(TestActivity.this, ResultActivity.class);
        myIntent.putExtra("points", resultPoints);
        myIntent.putExtra("testnumber", testNumber);
        startActivity(myIntent);
        // finish() closes the test, so leaving ResultActivity does not return to the answered
        // questions.
        finish();
    }

    /**
     * Divides by the display's scaled density, e.g. 28 at 2.0 gives 14. The result feeds
     * setTextSize, which reads a plain float as sp.
     */
    public static float pixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    private void readRaws(Context _ctx, int _res_id) {
        InputStream is = _ctx.getResources().openRawResource(_res_id);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr, 8192);
        String text;
        try {
            String currQuestion = "";
            ArrayList<String> currAnswers = new ArrayList<String>();
            ArrayList<Integer> currPoints = new ArrayList<Integer>();
            // Lines starting with a digit are questions; other lines are answers ending in "(points)"
            while ((text = br.readLine()) != null) {
                if (!text.equals("")) {
                    // A question line flushes the previous question with copies of its answers and
                    // points, because the working lists are cleared right after. The empty check
                    // skips the flush before the first question.
                    if (Character.isDigit(text.charAt(0))) {
                        if (!currQuestion.equals("")) {
                            questions.add(currQuestion);
                            answers.add(new ArrayList<String>(currAnswers));
                            points.add(new ArrayList<Integer>(currPoints));
                        }
                        currAnswers.clear();
                        currPoints.clear();
                        currQuestion = text;
                    } else {
                        // Drops the first four characters and everything from the last opening
                        // parenthesis. E.g. a)  Often (3) with two spaces gives Often plus a
                        // trailing space, and below gives points 3, taken from (3 with non-digits
                        // removed.
                        currAnswers.add(text.substring(4).substring(0, (text.lastIndexOf("(") - 4)));
                        currPoints.add(Integer.parseInt(
                                text.substring(
                                        text.lastIndexOf("("), 
                                        text.lastIndexOf(")")
                                ).replaceAll("\\D+","")));
                    }
                }
            }
            // Stores the last question, which has no following question line to flush it.
            questions.add(currQuestion);
            answers.add(new ArrayList<String>(currAnswers));
            points.add(new ArrayList<Integer>(currPoints));
            isr.close();
            is.close();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
