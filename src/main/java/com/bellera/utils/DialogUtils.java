package com.bellera.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that build and immediately show dialogs; each returns the shown dialog so the
 * caller can dismiss it later.
 */
public class DialogUtils {

    /**
     * The returned runnable keeps a reference to the activity and finishes it whenever it is run.
     */
    public static Runnable getFinishRunnable(final Activity activity){
        return new Runnable() {
            public void run() {
                activity.finish();
            }
        };
    }

    public static AlertDialog showInfoDialog(Activity activity, int messageResId, boolean finishing) {
        return showInfoDialog(activity, activity.getString(messageResId), finishing);
    }

    /**
     * With finishing set, pressing OK closes the activity; otherwise OK only closes the dialog.
     */
    public static AlertDialog showInfoDialog(Activity activity, String message, boolean finishing){
        return finishing
                ? showInfoDialog(activity, message, getFinishRunnable(activity))
                : showInfoDialog(activity, message, null);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showInfoDialog(Context context, int messageResId, Runnable okEvent) {
        return showInfoDialog(context, context.getString(messageResId), okEvent);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showInfoDialog(Context context, String message, final Runnable okEvent) {
        // The dialog is not cancelable, so the back key does not close it and the OK button is the
        // only way out. okEvent runs after the click, and a null okEvent just closes the dialog.
        AlertDialog result = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(context.getString(android.R.string.ok), new
                        DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (okEvent != null) {
                                    okEvent.run();
                                }
                            }
                        }
                ).create();
        if (okEvent != null) {
            result.setCanceledOnTouchOutside(false);
        }
        result.show();
        return result;
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static ProgressDialog showWaitDialog(Context context, int messageResId) {
        // This overload cannot be cancelled through setCancelable and has no cancel listener.
        return showWaitDialog(context, context.getString(messageResId), false, null);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static ProgressDialog showWaitDialog(Context context, int messageResId, DialogInterface.OnCancelListener cancelListener) {
        // Passing a cancel listener always makes the dialog cancelable.
        return showWaitDialog(context, context.getString(messageResId), true, cancelListener);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static ProgressDialog showWaitDialog(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog result = new ProgressDialog(context);
        result.setCancelable(cancelable);
        result.setCanceledOnTouchOutside(false);
        result.setMessage(message);
        result.setOnCancelListener(cancelListener);
        // Back is consumed here and cancels the dialog, so the cancel listener runs. The back key
        // closes the dialog even when cancelable is false, so a wait whose reply never comes can
        // still be left.
        result.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.cancel();
                    result = true;
                }
                return result;
            }
        });
        result.show();
        return result;
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(Context context, int questionResId, Runnable okEvent) {
        return showQuestionDialog(context, context.getString(questionResId), okEvent);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(Context context, int questionResId, Runnable okEvent, Runnable notEvent, int okButtonTextResId, int notButtonTextResId) {
        return showQuestionDialog(context, context.getString(questionResId), okEvent, notEvent, context.getString(okButtonTextResId), context.getString(notButtonTextResId), android.R.drawable.ic_dialog_alert);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(Context context, int questionResId, Runnable okEvent, Runnable notEvent, int okButtonTextResId, int notButtonTextResId, int iconResId) {
        return showQuestionDialog(context, context.getString(questionResId), okEvent, notEvent, context.getString(okButtonTextResId), context.getString(notButtonTextResId), iconResId);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(final Context context, final String question, final Runnable okEvent) {
        // Defaults: system Yes/No labels, the alert icon, and no action for No.
        return showQuestionDialog(context, question, okEvent, null, context.getString(android.R.string.yes), context.getString(android.R.string.no), android.R.drawable.ic_dialog_alert);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(final Context context, final String question, final Runnable okEvent, final Runnable notEvent) {
        return showQuestionDialog(context, question, okEvent, notEvent, context.getString(android.R.string.yes), context.getString(android.R.string.no), android.R.drawable.ic_dialog_alert);
    }

    /**
     * can be used not only from activity
     *
     * @param context - can be used not only from activity
     */
    public static AlertDialog showQuestionDialog(final Context context, final String question, final Runnable okEvent, final Runnable notEvent, final String okButtonText, final String notButtonText, final int iconResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An iconResId of 0 means the dialog has no icon.
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        // Not cancelable, so only the two buttons close the dialog. A null question or button text
        // is shown as an empty string rather than failing.
        AlertDialog result = builder
                .setCancelable(false)
                .setMessage(StringUtils.defaultString(question))
                .setPositiveButton(StringUtils.defaultString(okButtonText), new
                        DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // The dialog is dismissed before the callback runs, so the
                                // callback may open another dialog without this one still on
                                // screen.
                                dialog.dismiss();
                                if (okEvent != null) {
                                    okEvent.run();
                                }
                            }
                        }
                )
                .setNegativeButton(StringUtils.defaultString(notButtonText), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if (notEvent != null) {
                                    notEvent.run();
                                }
                            }
                        }
                )
                .create();
        result.show();
        return result;
    }

}
