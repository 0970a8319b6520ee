package com.bellera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An auto-complete text field.
 */
public class ClearableAutoCompleteEditText extends AutoCompleteTextView {

    public ClearableAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
