package com.qualato.search.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.qualato.tianti.storage.ToastUtil;

/**
 * Base of the search screens: an AppCompatActivity, so it is the LifecycleOwner that
 * SearchResultActivity's LiveData is observed with. Each screen sets its own content view.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        // Toasts are shown only while some activity is in the foreground.
        ToastUtil.showEnabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on every resume, so the screen that comes up turns toasts back on after the
        // previous one paused.
        ToastUtil.showEnabled = true;
    }
}
