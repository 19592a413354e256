/*
 * Collects the current and a new password, validates both on the UI thread, then sends them
 * through ChangePasswordTask and reacts to the server's JSON reply. A click shows a progress
 * dialog and runs the validator. A failed check goes to onValidationFailed, a pass starts the
 * task, and the task's callback lands in onResult. The progress dialog field is shared across
 * these steps and is dismissed on each path that ends an attempt. On success the activity's
 * session is reloaded and the screen is left through the back action.
 */
package com.garrania.weighttracker.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.garrania.weighttracker.ActivitySignSync;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.api.ChangePasswordTask;
import com.garrania.weighttracker.util.DialogFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

public class FragmentChangePassword extends Fragment implements ChangePasswordTask.ChangePasswordCallback, Validator.ValidationListener {

    /**
     * The Order values set the sequence in which IMMEDIATE mode checks the fields: the current
     * password first, then the new one.
     */
    @NotEmpty(message = "Invalid password")
    @Length(min = 4, message = "Invalid password")
    @Order(1)
    @BindView(R.id.edit_current_password) EditText currentPasswordEditText;

    @Order(2)
    @Password(scheme = Password.Scheme.ANY, min = 4)
    @BindView(R.id.edit_password) EditText newPasswordEditText;

    @BindView(R.id.text_username) TextView usernameTextView;
    
    Validator validator;
    ProgressDialog progressDialog;

    /**
     * A null reply or an unrecognised error code only shows a toast. The two known groups of codes
     * mark one field with an error and move focus to it.
     */
    @Override
    public void onResult(JsonObject result) {
        progressDialog.dismiss();
        if (result == null) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        } else {
            if (result.has("error")) {
                EditText fieldToFocus;
                String error = result.get("error").getAsString();
                switch (error) {
                    case "Error.Passport.Password.SamePassword":
                        newPasswordEditText.setError("New password must be different from the old one.");
                        fieldToFocus = newPasswordEditText;
                        break;
                    case "Error.Passport.Password.Wrong":
                    case "Error.Passport.Password.NotSet":
                        currentPasswordEditText.setError("Invalid password");
                        fieldToFocus = currentPasswordEditText;
                        break;
                    // Returning here skips requestFocus, which would otherwise run with
                    // fieldToFocus never assigned.
                    default:
                        Toast.makeText(getActivity(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                        return;
                }

                fieldToFocus.requestFocus();
            } else {
                DialogFactory.dismissDialogs(getActivity());
                // Only this exact response value counts as success. Any other reply without an
                // error key just dismisses the dialogs and leaves the screen open.
                if (result.has("response") && result.get("response").getAsString().equals("Auth.Password.Changed")) {
                    DialogFactory.dismissDialogs(getActivity());
                    Toast.makeText(getActivity(), "Password changed.", Toast.LENGTH_SHORT).show();
                    ((ActivitySignSync) getActivity()).initSession();
                    // The session is reloaded first, so the back action leaves this screen only
                    // after the session is up to date.
                    getActivity().onBackPressed();
                }
            }
        }
    }

    @OnClick(R.id.button_change_password)
    public void onClick(View v) {
        // The dialog is shown before validation so that onValidationFailed and onResult both have
        // a dialog to dismiss.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.changing_password), false, true);
        // The no-argument validate runs the annotation rules synchronously on the UI thread. No
        // network rule is registered on this screen.
        validator.validate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The validator reads the annotated fields of this fragment, which ButterKnife fills only
        // in onCreateView, so validation cannot run before the view exists.
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.setValidationMode(Validator.Mode.IMMEDIATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        ButterKnife.bind(this, view);

        usernameTextView.setText(((ActivitySignSync)getActivity()).session.getUsername());

        return view;
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        progressDialog.dismiss();
        DialogFactory.showValidationErrors(getActivity(), errors);
    }

    @Override
    public void onValidationSucceeded() {
        // The new password is passed first and the current password second, in the order
        // ChangePasswordTask receives them.
        new ChangePasswordTask(getActivity(), this).execute(newPasswordEditText.getText().toString(), currentPasswordEditText.getText().toString());
    }
}
