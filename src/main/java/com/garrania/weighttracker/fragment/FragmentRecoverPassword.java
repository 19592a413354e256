/*
 * Runs a two-step password recovery on one screen. The send-code button validates only the
 * identifier through EmailForm and then uses RecoverPasswordCodeTask to request a code. The reset
 * button validates the identifier, the code and both password fields through ResetForm, and then
 * sends the identifier, the code and the new password with RecoverPasswordTask. Both buttons share
 * one progress dialog, which the matching listener's failure path or the task callback dismisses.
 * Server error codes become inline field errors or toasts. A changed password calls onBackPressed,
 * then initSession and initScreen on the hosting ActivitySignSync, and sets result code
 * RESULT_FIRST_USER + 1.
 */
package com.garrania.weighttracker.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.garrania.weighttracker.ActivitySignSync;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.api.RecoverPasswordCodeTask;
import com.garrania.weighttracker.api.RecoverPasswordTask;
import com.garrania.weighttracker.util.DialogFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

public class FragmentRecoverPassword extends Fragment {

    /**
     * The same view object is handed to both EmailForm and ResetForm, which validate it, and the
     * account picker result writes the chosen name into it.
     */
    @BindView(R.id.edit_identifier)
    EditText identifierEditText;
    @NotEmpty
    @Order(1)
    @BindView(R.id.edit_security_code)
    EditText securityCodeEditText;
    @Order(2)
    @Password(min = 4, scheme = Password.Scheme.ANY)
    @BindView(R.id.edit_password)
    EditText newPasswordEditText;
    @ConfirmPassword
    @Order(3)
    @BindView(R.id.edit_confirm_password)
    EditText confirmNewPasswordEditText;

    /**
     * Both forms are built in onCreateView, so onClick relies on onCreateView having run first.
     */
    ResetForm resetForm;
    EmailForm emailForm;

    /**
     * One field serves both buttons; each tap replaces it with a new dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Attached to EmailForm's validator; on success it sends only the identifier, to request a
     * code.
     */
    Validator.ValidationListener emailListener = new Validator.ValidationListener() {
        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            progressDialog.dismiss();
            DialogFactory.showValidationErrors(getActivity(), errors);
        }

        @Override
        public void onValidationSucceeded() {
            new RecoverPasswordCodeTask(getActivity(), sendCodeCallback)
                    .execute(identifierEditText.getText().toString());
        }
    };
    /**
     * Attached to ResetForm's validator; on success it sends the identifier, the code and the new
     * password, in that order. The confirm field is only compared during validation and is never
     * sent.
     */
    Validator.ValidationListener resetListener = new Validator.ValidationListener() {
        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            progressDialog.dismiss();
            DialogFactory.showValidationErrors(getActivity(), errors);
        }

        @Override
        public void onValidationSucceeded() {
            new RecoverPasswordTask(getActivity(), resetCallback).execute(
                    identifierEditText.getText().toString(),
                    securityCodeEditText.getText().toString(),
                    newPasswordEditText.getText().toString()
            );
        }
    };
    /**
     * The error and response keys are checked independently, so a reply that carries both triggers
     * both branches.
     */
    RecoverPasswordCodeTask.RecoverPasswordCodeCallback sendCodeCallback = new RecoverPasswordCodeTask.RecoverPasswordCodeCallback() {
        @Override
        public void onResult(JsonObject result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            } else {
                if (result.has("error")) {
                    switch (result.get("error").getAsString()) {
                        case "Error.Passport.Email.NotFound":
                            identifierEditText.setError("Email not found");
                            identifierEditText.requestFocus();
                            break;
                        case "Error.Passport.Username.NotFound":
                            identifierEditText.setError("User not found");
                            identifierEditText.requestFocus();
                            break;
                        // Unrecognised error codes are shown as raw strings in a toast.
                        default:
                            Toast.makeText(getActivity(), result.get("error").getAsString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                if (result.has("response")) {
                    Toast toast;
                    // Code.Sent and Code.Valid get different long toasts; Code.Valid tells the
                    // user a code was already sent.
                    switch (result.get("response").getAsString()) {
                        case "RecoverPassword.Code.Sent":
                            toast = Toast.makeText(getActivity(), "The code was sent to your email.", Toast.LENGTH_LONG);
                            break;
                        case "RecoverPassword.Code.Valid":
                            toast = Toast.makeText(getActivity(), "The code was already sent to your email. Please check", Toast.LENGTH_LONG);
                            break;
                        // Any other response value falls back to the short generic error toast.
                        default:
                            toast = Toast.makeText(getActivity(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT);
                            break;
                    }
                    toast.show();
                }
            }
        }
    };
    /**
     * Handles null and error replies the same way as sendCodeCallback, with extra cases for the
     * code field and for a new password equal to the old one.
     */
    RecoverPasswordTask.RecoverPasswordCallback resetCallback = new RecoverPasswordTask.RecoverPasswordCallback() {
        @Override
        public void onResult(JsonObject result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            } else {
                if (result.has("error")) {
                    Toast toast;
                    switch (result.get("error").getAsString()) {
                        case "Error.Passport.Email.NotFound":
                            identifierEditText.setError("Email not found");
                            identifierEditText.requestFocus();
                            break;
                        case "Error.Passport.Username.NotFound":
                            identifierEditText.setError("User not found");
                            identifierEditText.requestFocus();
                            break;
                        // An invalid code and a missing recovery record both point at the code
                        // field with the same message.
                        case "Error.RecoverPassword.Code.Invalid":
                        case "Error.RecoverPassword.NotFound":
                            securityCodeEditText.setError("Invalid code");
                            securityCodeEditText.requestFocus();
                            break;
                        case "Error.RecoverPassword.Code.Expired":
                            securityCodeEditText.setError("Code expired");
                            securityCodeEditText.requestFocus();
                            break;
                        // SamePassword leaves every field unmarked and only shows a toast.
                        case "Error.Passport.Password.SamePassword":
                            toast = Toast.makeText(getActivity(), getString(R.string.password_not_changed), Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        default:
                            toast = Toast.makeText(getActivity(), result.get("error").getAsString(), Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                    }
                }
                if (result.has("response")) {
                    // Only Password.Changed is acted on; any other response value does nothing.
                    switch (result.get("response").getAsString()) {
                        case "RecoverPassword.Password.Changed":
                            Toast.makeText(getActivity(), getString(R.string.password_changed_successfully), Toast.LENGTH_SHORT).show();
                            // onBackPressed runs before the ActivitySignSync calls. The casts
                            // require the host activity to be an ActivitySignSync, otherwise they
                            // throw ClassCastException.
                            getActivity().onBackPressed();
                            ((ActivitySignSync) getActivity()).initSession();
                            ((ActivitySignSync) getActivity()).initScreen();
                            // This yields result code 2, the same value FragmentLogin sets after a
                            // successful login.
                            getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                    }
                }

            }
        }
    };

    // Request code 1 is the account picker; fill in the chosen account name
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            identifierEditText.setText(accountName);
            identifierEditText.setError(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @OnClick({R.id.button_send_code, R.id.button_reset_password})
    public void onClick(View v) {
        // Shown before either validator runs, with the same message for both buttons. The matching
        // listener's onValidationFailed or the task callback dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.changing_password), false, true);
        switch (v.getId()) {
            case R.id.button_send_code:
                emailForm.validator.validate();
                break;
            case R.id.button_reset_password:
                resetForm.validator.validate();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover_password, container, false);
        ButterKnife.bind(this, view);
        // The forms are built after ButterKnife.bind, because their constructors store the bound
        // EditText references, which would still be null before binding.
        resetForm = new ResetForm(identifierEditText, securityCodeEditText, newPasswordEditText, confirmNewPasswordEditText, resetListener);
        emailForm = new EmailForm(identifierEditText, emailListener);
        return view;
    }

    // Validates only the identifier, for requesting a recovery code
    class EmailForm {
        /**
         * Validator(this) scans this object's annotated fields, so the identifier must be a field
         * here even though it is the same view the fragment holds.
         */
        private Validator validator;

        @NotEmpty
        @Order(1)
        private EditText identifierEditText;

        public EmailForm(EditText identifierEditText, Validator.ValidationListener listener) {
            this.identifierEditText = identifierEditText;
            this.validator = new Validator(this);
            this.validator.setValidationListener(listener);
            // IMMEDIATE mode stops at the first failing rule, so only one error is reported.
            this.validator.setValidationMode(Validator.Mode.IMMEDIATE);
        }
    }

    // Validates identifier, code and new password, for resetting the password
    class ResetForm {
        private Validator validator;
        @NotEmpty
        @Order(1)
        EditText identifierEditText;
        /**
         * A minimum and maximum of 6 mean exactly six characters; for example, a five-character
         * code fails with "Length should be 6.".
         */
        @Length(min = 6, max = 6, message = "Length should be 6.")
        @NotEmpty
        @Order(2)
        EditText securityCodeEditText;
        @Order(3)
        @Password(min = 4, scheme = Password.Scheme.ANY)
        EditText newPasswordEditText;
        @ConfirmPassword
        @Order(4)
        EditText confirmPasswordEditText;

        public ResetForm(EditText identifierEditText, EditText securityCodeEditText,
                         EditText newPasswordEditText, EditText confirmPasswordEditText,
                         Validator.ValidationListener listener) {
            this.identifierEditText = identifierEditText;
            this.securityCodeEditText = securityCodeEditText;
            this.newPasswordEditText = newPasswordEditText;
            this.confirmPasswordEditText = confirmPasswordEditText;
            // The validator scans ResetForm's own annotated fields in @Order sequence, from the
            // identifier to the confirm field.
            this.validator = new Validator(this);
            this.validator.setValidationListener(listener);
            this.validator.setValidationMode(Validator.Mode.IMMEDIATE);
        }
    }
}
