/*
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (the served 4.4.0 AAR can't run with
 * support-v4 25). A FragmentActivity whose getSupportActionBar() wraps the framework action bar
 * and whose menu items reach onOptionsItemSelected(com.actionbarsherlock.view.MenuItem).
 */
package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItem() {
            @Override
            public int getItemId() {
                return item.getItemId();
            }
        }) || super.onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
