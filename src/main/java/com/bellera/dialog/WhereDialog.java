package com.bellera.dialog;

/**
 * The map screen's dialog; its host leaves the screen on OK.
 */
public class WhereDialog {

    public interface OnOkClick {
        void exitWhere();
    }
}
