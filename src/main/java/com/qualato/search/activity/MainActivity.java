/*
 * Hosts the search screen: onCreate sets the main layout and adds a new SearchFragment into the
 * container view through a transaction that is begun at construction and committed once.
 */
package com.qualato.search.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.qualato.search.fragment.SearchFragment;
import com.qualato.torrent.R;

public class MainActivity extends BaseActivity {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        transaction.add(R.id.container, SearchFragment.newInstance());
        transaction.commit();
    }

}
