/*
 * Opens the app the way the launcher does and checks the question test end to end: three rendered
 * questions, the chosen answers' points summed into a result intent, the toast for an unanswered
 * question, the range text ResultActivity shows, and the one logged ad request. Answers are chosen
 * by clicking RadioGroup children, and started activities are read from the activity's shadow.
 */
package com.zalleren.art.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /** Opens the activity of the manifest's launcher entry with the launcher's intent, as the app starts. */
    private static Activity openFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry; with none, launch is null and the next line
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is not named here, and asSubclass throws if it is no Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, launch).setup().get();
    }

    /**
     * Each child of mainlayout is one question view, whose answersgroup holds that question's
     * answers in order.
     */
    private static RadioGroup answers(Activity activity, int question) {
        LinearLayout main = activity.findViewById(R.id.mainlayout);
        return main.getChildAt(question).findViewById(R.id.answersgroup);
    }

    @Test
    public void launcherOpensTestZeroWithEveryQuestion() throws Exception {
        Activity activity = openFromLauncher();
        assertTrue(activity instanceof TestActivity);

        LinearLayout main = activity.findViewById(R.id.mainlayout);
        assertEquals(3, main.getChildCount());
        for (int i = 0; i < 3; i++) {
            TextView question = main.getChildAt(i).findViewById(R.id.question);
            // Numbered from 1 with a dot and a space, so child 0 begins with 1. and a space.
            assertTrue(question.getText().toString().startsWith((i + 1) + ". "));
            assertEquals(3, answers(activity, i).getChildCount());
        }
        assertEquals("1. Which colour do you reach for first?",
                ((TextView) main.getChildAt(0).findViewById(R.id.question)).getText().toString());
        // The label keeps its trailing space as the data gives it.
        assertEquals("Red ", ((TextView) answers(activity, 0).getChildAt(0)).getText().toString());
    }

    @Test
    public void resultsShowTheRangeTextOfTheSummedPointsAndBackCloses() throws Exception {
        Activity activity = openFromLauncher();
        // 3 + 1 + 1 = 5 points: the lower limit of the second range
        answers(activity, 0).getChildAt(0).performClick();
        answers(activity, 1).getChildAt(2).performClick();
        answers(activity, 2).getChildAt(2).performClick();
        activity.findViewById(R.id.results).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes a missing extra fail instead of reading as 0; testnumber 0 is the
        // test the launcher opens.
        assertEquals(5, next.getIntExtra("points", -1));
        assertEquals(0, next.getIntExtra("testnumber", -1));
        // TestActivity finishes itself once it has handed off to ResultActivity.
        assertTrue(activity.isFinishing());

        // Built from the very intent TestActivity sent, so it sees the same points and testnumber.
        Activity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        assertEquals("You balance colour and detail.",
                ((TextView) result.findViewById(R.id.result)).getText().toString());
        result.findViewById(R.id.back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void unansweredQuestionIsNamedInToastAndNothingOpens() throws Exception {
        Activity activity = openFromLauncher();
        answers(activity, 0).getChildAt(1).performClick();
        answers(activity, 2).getChildAt(1).performClick();
        activity.findViewById(R.id.results).performClick();

        // The endTest text followed by the 1-based number of the unanswered question, here 2.
        assertEquals(activity.getString(R.string.endTest) + "2", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pointsOutsideEveryRangeKeepTheLayoutText() {
        // 10 points falls outside every range of test 0, so the view keeps the no_result text from
        // its layout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("points", 10).putExtra("testnumber", 0);
        Activity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals(result.getString(R.string.no_result),
                ((TextView) result.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void openingTheTestRequestsOneAdForBothTestDevices() throws Exception {
        openFromLauncher();
        // AdView logs one line under its tag per loadAd call, listing the request's test devices,
        // so exactly one line means one request.
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("AdView");
        assertEquals(1, requests.size());
        // The emulator id and the other test device id added by the activity must both be in that
        // single request.
        assertTrue(requests.get(0).msg.contains(AdRequest.DEVICE_ID_EMULATOR));
        assertTrue(requests.get(0).msg.contains("INSERT_YOUR_HASHED_DEVICE_ID_HERE"));
    }
}
