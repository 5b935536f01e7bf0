/*
 * Opens QuestionsActivity and taps question rows, idling the main looper for one second after each
 * tap so the open or close animation can finish. Opening answer 1 must make it visible with a
 * positive height and turn the arrow checked here to 90°. Opening answer 2 must close answer 1 and
 * turn that arrow back to 0, and tapping the open question again collapses it.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SettingActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.qualato.tianti.AppResources;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FAQ: one answer open at a time, each opening to its measured height. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsActivityTest {

    @Test
    public void answersExpandAndCollapse() throws Exception {
        QuestionsActivity activity = open(QuestionsActivity.class);
        // Lets the first layout pass run so the answers can be measured.
        shadowOf(Looper.getMainLooper()).idle();
        View answer1 = activity.findViewById(AppResources.IdRes.tv_answer1);
        View answer2 = activity.findViewById(AppResources.IdRes.tv_answer2);
        assertEquals(View.GONE, answer1.getVisibility());

        activity.findViewById(AppResources.IdRes.rl_question1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, answer1.getVisibility());
        // wrap_content is -2 and match_parent -1, so a positive height shows an explicit measured
        // height was applied.
        assertTrue(answer1.getLayoutParams().height > 0);
        assertEquals(90f, activity.findViewById(AppResources.IdRes.vpn_arrow_right2).getRotation(), 0f);

        activity.findViewById(AppResources.IdRes.rl_question2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, answer1.getVisibility());
        assertEquals(0f, activity.findViewById(AppResources.IdRes.vpn_arrow_right2).getRotation(), 0f);
        // Only one answer stays open: opening the second closed the first.
        assertEquals(View.VISIBLE, answer2.getVisibility());

        activity.findViewById(AppResources.IdRes.rl_question2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, answer2.getVisibility());
    }
}
