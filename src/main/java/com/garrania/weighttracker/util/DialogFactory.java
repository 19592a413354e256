/*
 * Static helpers for the account screens. They build progress dialogs, hide the soft keyboard for
 * whichever view holds focus, and launch the Google account picker from a fragment. They also show
 * validation errors either on their text fields or as toasts. onLoginSucceeded and dismissDialogs
 * both only hide the keyboard.
 */
package com.garrania.weighttracker.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;

/**
 * Dialogs, keyboard and account chooser shared by the account screens.
 */
public class DialogFactory {

    /**
     * The dialog is returned unshown.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message,
                                                      int progress, boolean indeterminate, int style) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(style);
        dialog.setIndeterminate(indeterminate);
        dialog.setProgress(progress);
        return dialog;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hand the input method manager, so the
        // keyboard is left as it is.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void onLoginSucceeded(Activity activity) {
        hideKeyboard(activity);
    }

    public static void dismissDialogs(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * The chosen account name comes back to the fragment's onActivityResult under requestCode.
     */
    public static void chooseAccount(Fragment fragment, int requestCode) {
        try {
            // Only accounts of the two listed types are offered. With the always-prompt flag
            // false, the picker is not forced to show its screen when there is a single candidate.
            fragment.startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google", "com.google.android.legacyimap"}, false, null, null, null, null), requestCode);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the picker intent, the failure is only printed, and the
            // fragment never receives a result for requestCode.
            e.printStackTrace();
        }
    }

    /**
     * Each failed field shows its first rule's message, and the first one takes the focus. Errors
     * on other views become toasts.
     */
    public static void showValidationErrors(Activity activity, List<ValidationError> errors) {
        // The flag turns false after the first EditText error, so later failed fields get their
        // error text without taking the focus.
        boolean setFocus = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(activity);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
                if (setFocus) {
                    view.requestFocus();
                    setFocus = false;
                }
            } else {
                // A view that is not an EditText has no error slot, so each such error shows its
                // own long toast.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
