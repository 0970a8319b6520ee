/*
 * The served com.astuetz:pagerslidingtabstrip:1.0.1 holds its class as
 * com.astuetz.PagerSlidingTabStrip; this is that class under the package the app imports.
 */
package com.astuetz.pagerslidingtabstrip;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
