/*
 * Shows a Q&A screen of three questions whose answers fold open and shut like an accordion.
 * onCreate inflates the layout, registers the screen with DHTApplication and places the toolbar
 * under a translucent status bar. It then waits for the first layout pass to record each answer's
 * natural height and hide all three answers. Taps on a question row reach onClick, which treats an
 * answer's visibility as its open or closed state. onClick drives the height animators and arrow
 * rotations built by the private helpers, and the heights recorded at layout time are the targets
 * for later expansions.
 */
package com.qualato.tianti.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

public class QuestionsActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private LinearLayout rootLayout;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private ImageView arrow1Icon;
    private ImageView arrow2Icon;
    private ImageView arrow3Icon;
    /**
     * Natural pixel heights of the three answers, captured once in the global layout listener
     * while the answers are still visible. They stay 0 until that pass runs, and expandView
     * animates up to whatever value is stored here.
     */
    private int answer1Height;
    private int answer2Height;
    private int answer3Height;

    /**
     * Builds, but does not start, an animator that writes each interpolated int straight into the
     * view's layout height. No duration is set, so the ValueAnimator default applies; the caller
     * adds listeners and starts it.
     */
    private ValueAnimator createHeightAnimator(final View view, int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The cast is sound because the animator was made with ofInt.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                // Setting the params again, rather than only mutating them, is what makes the view
                // request a new layout each frame.
                view.setLayoutParams(layoutParams);
            }
        });
        return valueAnimator;
    }

    /**
     * Shrinks from the current on-screen height to 0 and only marks the view GONE when the
     * animation ends. Until then the view is not GONE, so onClick still treats it as open while it
     * shrinks.
     */
    private void collapseView(final View view) {
        ValueAnimator animator = createHeightAnimator(view, view.getHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Visibility must be set first, or the growing height would not be drawn. After an answer has
     * been collapsed once, its height stays a fixed pixel value instead of wrapping its content.
     */
    private void expandView(final View view, int height) {
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = createHeightAnimator(view, 0, height);
        animator.start();
    }

    /**
     * Arrows turn from 0 to 90 degrees when an answer opens and back from 90 to 0 when it closes,
     * over 300 ms.
     */
    private void rotateArrow(View view, int fromDegrees, int toDegrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Registers this activity as the click listener for the three question rows; onClick tells
     * them apart by view id. Each arrow field is bound to the id shown beside it.
     */
    private void initViews() {
        TextView toolbarTitle = (TextView) findViewById(AppResources.IdRes.fragment_toolbar_title);
        toolbarTitle.setText("Q&A");

        rootLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_root);

        findViewById(AppResources.IdRes.rl_question1).setOnClickListener(this);
        findViewById(AppResources.IdRes.rl_question2).setOnClickListener(this);
        findViewById(AppResources.IdRes.rl_question3).setOnClickListener(this);

        answer1Text = (TextView) findViewById(AppResources.IdRes.tv_answer1);
        answer2Text = (TextView) findViewById(AppResources.IdRes.tv_answer2);
        answer3Text = (TextView) findViewById(AppResources.IdRes.tv_answer3);

        arrow1Icon = (ImageView) findViewById(AppResources.IdRes.vpn_arrow_right2);
        arrow2Icon = (ImageView) findViewById(AppResources.IdRes.vpn_arrow_right4);
        arrow3Icon = (ImageView) findViewById(AppResources.IdRes.iv_arrow_right3);
    }

    /**
     * Opening one answer collapses any other that is not GONE and turns its arrow back, so at most
     * one answer stays open. Each question pairs with its own answer and arrow: question1 with
     * arrow1Icon, question2 with arrow2Icon, question3 with arrow3Icon.
     */
    @Override
    public void onClick(View view) {
        // Set only on the closing path, to the arrow that must turn back at the end of the method.
        ImageView icon;
        int id = view.getId();
        if (id == AppResources.IdRes.rl_question1) {
            // GONE means closed, either from the initial hide in onCreate or from a finished
            // collapse.
            if (answer1Text.getVisibility() == View.GONE) {
                expandView(answer1Text, answer1Height);
                rotateArrow(arrow1Icon,  0, 90);

                if (answer2Text.getVisibility() != View.GONE) {
                    collapseView(answer2Text);
                    rotateArrow(arrow2Icon, 90, 0);
                }
                if (answer3Text.getVisibility() != View.GONE) {
                    collapseView(answer3Text);
                    rotateArrow(arrow3Icon, 90, 0);
                }
                // Returning here skips the shared closing rotation at the bottom, which belongs
                // only to the collapse path.
                return;
            }
            collapseView(answer1Text);
            icon = arrow1Icon;
        } else if (id == AppResources.IdRes.rl_question2) {
            if (answer2Text.getVisibility() == View.GONE) {
                expandView(answer2Text, answer2Height);
                rotateArrow(arrow2Icon,  0, 90);

                if (answer1Text.getVisibility() != View.GONE) {
                    collapseView(answer1Text);
                    rotateArrow(arrow1Icon, 90, 0);
                }
                if (answer3Text.getVisibility() != View.GONE) {
                    collapseView(answer3Text);
                    rotateArrow(arrow3Icon, 90, 0);
                }
                return;
            }
            collapseView(answer2Text);
            icon = arrow2Icon;
        } else if (id == AppResources.IdRes.rl_question3) {
            if (answer3Text.getVisibility() == View.GONE) {
                expandView(answer3Text, answer3Height);
                rotateArrow(arrow3Icon,  0, 90);

                if (answer2Text.getVisibility() != View.GONE) {
                    collapseView(answer2Text);
                    rotateArrow(arrow2Icon, 90, 0);
                }
                if (answer1Text.getVisibility() != View.GONE) {
                    collapseView(answer1Text);
                    rotateArrow(arrow1Icon, 90, 0);
                }
                return;
            }
            collapseView(answer3Text);
            icon = arrow3Icon;
        } else {
            // Clicks from any other view do nothing.
            return;
        }
        rotateArrow(icon, 90, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_questions);
        // 添加Activity到栈
        DHTApplication.addActivity(this);
        // 设置Toolbar布局
        toolbar = (Toolbar) findViewById(AppResources.IdRes.fragment_toolbar);
        // The title is blanked because the screen title is shown in its own TextView set in
        // initViews.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        StatusBarUtil.setTranslucent(this);
        // With the status bar translucent, the toolbar would draw under it; top padding of the
        // status bar height pushes its contents below.
        toolbar.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        toolbar.setNavigationIcon(AppResources.DrawableRes.icon_nav_return_left);

        initViews();

        // Measure the answers once laid out, then hide them until expanded
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the measuring and hiding happen once.
                // Otherwise every later layout pass, including those caused by the height
                // animations, would overwrite the heights and hide the answers again.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Heights are read before the answers are hidden, because a GONE view is not
                // measured.
                answer1Height = answer1Text.getMeasuredHeight();
                answer2Height = answer2Text.getMeasuredHeight();
                answer3Height = answer3Text.getMeasuredHeight();
                answer1Text.setVisibility(View.GONE);
                answer2Text.setVisibility(View.GONE);
                answer3Text.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        DHTApplication.removeActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item is the toolbar's navigation icon. The activity finishes, and the item is
        // still passed to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page that onResume started under the same name, so page time covers only the
        // foreground period.
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("QuestionsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("QuestionsActivity");
    }
}
