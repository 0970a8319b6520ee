/*
 * Stand-in for ActionBarSherlock's MenuItem: the item id the app switches on.
 */
package com.actionbarsherlock.view;

/**
 * Only the item id, unlike the SDK's full MenuItem interface.
 */
public interface MenuItem {

    int getItemId();
}
