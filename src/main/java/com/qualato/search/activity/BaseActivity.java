package com.qualato.search.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the search screens: an AppCompatActivity, so it is the LifecycleOwner that
 * SearchResultActivity's LiveData is observed with. Each screen sets its own content view.
 */
public class BaseActivity extends AppCompatActivity {
}
