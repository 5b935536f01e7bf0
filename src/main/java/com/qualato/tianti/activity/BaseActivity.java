/*
 * Base for the app's screens that fixes the order of setup in onCreate, which subclasses fill in
 * through abstract hooks. The order is layout, status bar, initSdk, optional toolbar from
 * getTitles, initViews and then initData, with releaseSdk called on destroy. It also pins font
 * scale to the default and reports page start and end to MobclickAgent. It sets the shared
 * ToastUtil.showEnabled flag so toasts are allowed only while a screen is resumed.
 */
package com.qualato.tianti.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {
    //禁止app字体大小跟随系统字体大小调节
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Whenever the system font scale is not 1.0, the resources are updated with a default
        // Configuration, so text sizes ignore the user's system font setting.
        if (resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    public abstract int getLayoutId();

    public abstract void initSdk();

    public abstract void releaseSdk();

    public abstract void initViews();

    public abstract void initData();

    public abstract String[] getTitles();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here makes it run its font-scale reset before the superclass
        // handles the new configuration.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        StatusBarUtil.setup(this);
        initSdk();

        // The toolbar is optional; layouts without this id skip the title setup, and getTitles is
        // then never called.
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.activity_toolbar_new);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            TextView backView = (TextView) findViewById(AppResources.IdRes.activity_toolbar_back_content);
            TextView titleView = (TextView) findViewById(AppResources.IdRes.activity_toolbar_title);

            // getTitles must return at least two entries: index 0 is the back label and index 1
            // the title. A title with '#' is split into text and color, e.g. "About#FF0000" shows
            // "About" in the color parsed from "#FF0000".
            String[] titles = getTitles();
            if (titles == null) {
                throw new IllegalArgumentException("Back content and title is null");
            }
            backView.setText(titles[0]);
            String title = titles[1];
            int colorIndex = title.indexOf('#');
            if (colorIndex == -1) {
                titleView.setText(title);
            } else {
                titleView.setText(title.substring(0, colorIndex));
                titleView.setTextColor(Color.parseColor(title.substring(colorIndex)));
            }
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back label finishes the screen through supportFinishAfterTransition, so
                    // any shared-element exit transition can play.
                    supportFinishAfterTransition();
                }
            });
        }
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        releaseSdk();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared static flag: toasts are turned off while this screen is paused and back on in
        // onResume.
        ToastUtil.showEnabled = false;
        String activityName = getClass().getSimpleName();
        // HomeActivity is excluded from page start and end reporting, while session pause and
        // resume are still reported for every screen.
        if (!activityName.equals(HomeActivity.class.getSimpleName())) {
            MobclickAgent.onPageEnd(activityName);
        }

        MobclickAgent.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastUtil.showEnabled = true;
        String activityName = getClass().getSimpleName();

        if (!activityName.equals(HomeActivity.class.getSimpleName())) {
            MobclickAgent.onPageStart(activityName);
        }

        MobclickAgent.onResume(this);
    }

}
