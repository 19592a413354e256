/*
 * Signs a user in with an identifier and a password. A tap on the sign-in button shows a progress
 * dialog and runs the Saripaar validator over the two annotated fields. A validation failure
 * dismisses the dialog and lists the errors. Success starts a LoginTask, whose callback dismisses
 * the dialog and then either finishes the activity with result code RESULT_FIRST_USER + 1 or marks
 * the field the server rejected. A second button opens an account picker under request code 1, and
 * onActivityResult copies the chosen account name into the identifier field.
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
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.google.android.gms.common.SignInButton;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.api.LoginTask;
import com.garrania.weighttracker.util.DialogFactory;
import com.garrania.weighttracker.util.WeightUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

public class FragmentLogin extends Fragment implements Validator.ValidationListener {

    @NotEmpty(messageResId = R.string.validation_username_not_empty)
    @Order(1)
    @BindView(R.id.edit_identifier)
    EditText identifierEditText;
    @Order(2)
    @Password(min = 4, scheme = Password.Scheme.ANY)
    @BindView(R.id.edit_password)
    EditText passwordEditText;
    @BindView(R.id.sign_in_button)
    SignInButton signInButton;
    @BindView(R.id.button_choose_email)
    ImageButton chooseEmailButton;

    /**
     * Created in onCreate; it reports back to this fragment's onValidationFailed or
     * onValidationSucceeded.
     */
    Validator validator;
    /**
     * Replaced on each sign-in tap, and dismissed by onValidationFailed or by the login callback.
     */
    ProgressDialog progressDialog;
    /**
     * A null result shows the generic error toast; otherwise the accessToken and error keys are
     * checked one after the other.
     */
    LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {
        @Override
        public void onResult(JsonObject result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            } else {
                // RESULT_FIRST_USER is 1, so the activity reports result code 2 before it
                // finishes.
                if (result.has("accessToken")) {
                    DialogFactory.onLoginSucceeded(getActivity());
                    getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                    getActivity().finish();
                }
                // Each known error code puts a message on the field at fault, and that field gets
                // focus afterwards.
                if (result.has("error")) {
                    EditText focusView;
                    switch (result.get("error").getAsString()) {
                        case "Error.Passport.Email.NotFound":
                            identifierEditText.setError(getString(R.string.email_not_found));
                            focusView = identifierEditText;
                            break;
                        case "Error.Passport.Username.NotFound":
                            identifierEditText.setError(getString(R.string.username_not_found));
                            focusView = identifierEditText;
                            break;
                        case "Error.Passport.Password.Wrong":
                        case "Error.Passport.Password.NotSet":
                            passwordEditText.setError(getString(R.string.invalid_password));
                            focusView = passwordEditText;
                            break;
                        // Unknown codes return here, because focusView stays unassigned and there
                        // is no field to focus.
                        default:
                            Toast.makeText(getActivity(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                            return;
                    }
                    focusView.requestFocus();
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

    @OnClick({R.id.button_sign_in, R.id.button_choose_email})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sign_in:
                // The last argument makes the dialog cancelable, so the user can close it while
                // the request runs.
                progressDialog = ProgressDialog.show(getActivity(),
                        "", getString(R.string.logging_in), false, true);
                validator.validate();
                break;
            case R.id.button_choose_email:
                // Request code 1 must match the check in onActivityResult.
                DialogFactory.chooseAccount(FragmentLogin.this, 1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new Validator(this);
        validator.setValidationListener(this);
        // In IMMEDIATE mode the validator stops at the first failing field, in @Order sequence,
        // instead of collecting every error.
        validator.setValidationMode(Validator.Mode.IMMEDIATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // The account-picker button is hidden when WeightUtils.isMarketInstalled returns false.
        if (!WeightUtils.isMarketInstalled(getActivity())) {
            chooseEmailButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        progressDialog.dismiss();
        DialogFactory.showValidationErrors(getActivity(), errors);
    }

    @Override
    public void onValidationSucceeded() {
        // The identifier goes to the LoginTask constructor and again as the first execute
        // argument; the password is the second argument.
        new LoginTask(getActivity(), identifierEditText.getText().toString(), loginCallback).execute(
                identifierEditText.getText().toString(),
                passwordEditText.getText().toString());
    }
}
