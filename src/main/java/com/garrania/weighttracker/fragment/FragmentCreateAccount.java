/*
 * Gathers an email, username and password for a new server account and registers it through
 * ApiClient in a background task. The fields are validated with annotations plus two blocking
 * server availability checks. The email can be typed or taken from the system account picker,
 * whose result can also propose a username. A successful registration stores the returned user and
 * tokens in the local database, makes that user active and hands the tokens to ApiClient. It then
 * finishes the activity with result 1. Validation runs first, then its listener callback, then
 * CreateAccountTask, which reads the field values on the UI thread before the network work starts.
 */
package com.garrania.weighttracker.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.SignInButton;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.DialogFactory;
import com.garrania.weighttracker.util.WeightUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fragment to enter the data to create an account in the server
 *
 * @see R.layout#fragment_create_account
 */

public class FragmentCreateAccount extends Fragment implements Validator.ValidationListener {
    /**
     * The Order values make IMMEDIATE mode check the email first, then the username, then the
     * password.
     */
    @NotEmpty(messageResId = R.string.validation_username_not_empty)
    @Order(2)
    @BindView(R.id.edit_username) EditText usernameEditText;

    @Email
    @Order(1)
    @BindView(R.id.edit_email) EditText emailEditText;

    @Order(3)
    @Password(scheme = Password.Scheme.ANY, min = 4)
    @BindView(R.id.edit_password) EditText passwordEditText;

    @BindView(R.id.sign_in_button) SignInButton signInButton;
    @BindView(R.id.button_choose_email) ImageButton chooseEmailButton;

    /**
     * Built in onCreate; the two QuickRules are added in onCreateView once the views they read are
     * bound.
     */
    Validator validator;

    /**
     * Open the system dialog to choose an email for the user
     */
    public void chooseEmail() {
        try {
            // Limits the picker to the two listed Google account types.
            Intent intent =
                    AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"}, false, null, null, null, null);
            // Request code 1 is the value onActivityResult matches to recognise the picker's
            // reply.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // No account picker available; the email has to be typed in
        }
    }

    /**
     * Handle result from the account picker dialog
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the fields untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The chosen account name is used directly as the email address.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailEditText.setText(accountName);
            emailEditText.setError(null);
            // If the username is empty, propose one based on the email
            if(usernameEditText.getText().toString().equals("")) {
                usernameEditText.setText(accountName.substring(0, accountName.indexOf("@")));
                usernameEditText.setError(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle button clicks
     */
    @OnClick({R.id.button_create_account, R.id.button_choose_email})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_choose_email:
                chooseEmail();
                break;
            case R.id.button_create_account:
                // Validation may run network checks in usernameRule and emailRule before
                // onValidationSucceeded fires, so it runs off the UI thread.
                validator.validate(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.setValidationMode(Validator.Mode.IMMEDIATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);
        ButterKnife.bind(this, v);
        signInButton.setSize(SignInButton.SIZE_WIDE);

        validator.put(usernameEditText, usernameRule);
        validator.put(emailEditText, emailRule);

        // When WeightUtils.isMarketInstalled returns false, the picker button is removed from the
        // layout and the email must be typed.
        if(!WeightUtils.isMarketInstalled(getActivity()))
            chooseEmailButton.setVisibility(View.GONE);

        return v;
    }

    /**
     * Errors in field validation
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // No progress dialog is open at this point, because CreateAccountTask creates one only
        // after validation passes.
        DialogFactory.showValidationErrors(getActivity(), errors);
    }

    /**
     * If fields are correct, submit data to server and create an account there
     */
    @Override
    public void onValidationSucceeded() {
        // A new task is created on each pass, since an AsyncTask instance can be executed only
        // once.
        new CreateAccountTask().execute();
    }

    /**
     * Asynchronous task to make a request to the server and create the account
     */
    private class CreateAccountTask extends AsyncTask<Void, Void, Response<JsonObject>> {
        /**
         * The form values are read in onPreExecute and kept in these fields through
         * doInBackground, which registers and stores the account. onPostExecute then reports the
         * result.
         */
        String username;
        String password;
        String email;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The views are read here on the UI thread because doInBackground must not touch them.
            username = usernameEditText.getText().toString();
            email = emailEditText.getText().toString();
            password = passwordEditText.getText().toString();

            progressDialog = DialogFactory.createProgressDialog(getActivity(), getString(R.string.creating_account), email, 0, true, ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Response<JsonObject> doInBackground(Void[] params) {
            return createAccount(params);
        }

        @Override
        protected void onPostExecute(Response<JsonObject> result) {
            showResult(result);
        }

        /**
         * Show response information and handle errors
         */
        protected void showResult(Response<JsonObject> result) {
            // Runs on the UI thread from onPostExecute, so it can dismiss the dialog and show
            // toasts.
            progressDialog.dismiss();

            if (result == null) {
                Toast.makeText(getActivity(), "Error trying to create account. Try again later", Toast.LENGTH_SHORT).show();
            } else {
                // Only status 201 counts as created. Result 1 tells the calling activity that an
                // account was made before this activity finishes.
                if (result.getHeaders().code() == 201) {
                    getActivity().setResult(1);
                    getActivity().finish();
                } else {
                    // Any other status only shows the server-error toast and leaves the form
                    // filled in for another attempt.
                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Retrieve the response object from the server and complete the local activation of the account
         *
         * @see ApiClient#register(String, String, String)
         */
        protected Response<JsonObject> createAccount(Void[] params) {
            // Runs on the background thread. A null response is returned unchanged and reported by
            // showResult.
            Response<JsonObject> response = ApiClient.register(username, email, password);

            if (response != null) {
                // The account is stored locally only when the reply has both status 201 and an
                // access token.
                if (response.getResult() != null && response.getResult().has("accessToken") && response.getHeaders().code() == 201) {
                    // If it is the first time a user is logged in, the user only exists under the name "LOCAL"
                    WeightDatabase db = new WeightDatabase(getActivity());
                    JsonObject responseFields = response.getResult();
                    String usernameLocal = UserDao.getActiveUsername(db);

                    // If the active user is still "LOCAL", that row is updated in place with the
                    // server fields. Otherwise upsertUser receives the server fields plus the
                    // previous active name.
                    if (usernameLocal.equals("LOCAL")) {
                        UserDao.updateUser("LOCAL", responseFields.get("username").getAsString(), responseFields.get("email").getAsString(), responseFields.get("refreshToken").getAsString(), responseFields.get("accessToken").getAsString(), responseFields.get("isEmailConfirmed").getAsBoolean(), db);
                    } else {
                        UserDao.upsertUser(responseFields.get("username").getAsString(), responseFields.get("email").getAsString(), responseFields.get("refreshToken").getAsString(), responseFields.get("accessToken").getAsString(), responseFields.get("isEmailConfirmed").getAsBoolean(), db, usernameLocal);
                    }
                    // The user row is written first, then made active and reloaded, and only after
                    // that are the tokens handed to ApiClient.
                    db.updateConfiguration("ActiveUser", responseFields.get("username").getAsString());
                    db.reloadActiveUser();
                    ApiClient.setTokens(responseFields.get("accessToken").getAsString(), responseFields.get("refreshToken").getAsString());
                }
            }

            return response;
        }
    }

    /**
     * Check that the user name is available
     */
    QuickRule<EditText> usernameRule = new QuickRule<EditText>(5) {
        // Works like the rename screen's availability check: empty input passes here and is left
        // to the NotEmpty annotation.
        String errorMessage;

        @Override
        public boolean isValid(EditText editText) {
            boolean isValid = true;

            // Don't check if the field is empty since we have another rule for that.
            if(!usernameEditText.getText().toString().isEmpty()) {
                // Set only for non-empty input. An empty field returns true, so no message is
                // needed in that case.
                errorMessage = getString(R.string.username_exists);

                // Create check object
                JsonObject object = new JsonObject();
                object.addProperty("username", usernameEditText.getText().toString());

                String url = ApiClient.apiUrl("/api/user/checkUsername");

                // get() blocks for up to 5000 ms. A transport exception reports unexpected_error.
                // A non-200 status or any value other than "available" reports the username as
                // taken.
                try {
                    // Check for username availability
                    Response<JsonObject> response = Ion.with(getActivity())
                            .load(url)
                            .setTimeout(5000)
                            .setJsonObjectBody(object)
                            .asJsonObject()
                            .withResponse().get();

                    if (response.getException() == null) {
                        if (response.getHeaders().code() == 200) {
                            if (response.getResult().get("username").getAsString().equals("available") )
                                isValid = true;
                            else
                                isValid = false;
                        } else {
                            isValid = false;
                        }
                    } else {
                        isValid = false;
                        errorMessage = getString(R.string.unexpected_error);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isValid = false;
                    errorMessage = "Error checking username availability. Try again later.";
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    isValid = false;
                    errorMessage = "Error checking username availability. Try again later.";
                }
            }

            return isValid;
        }

        @Override
        public String getMessage(Context context) {
            return errorMessage;
        }
    };

    /**
     * Check that the email is not being used by anyone else
     */
    QuickRule<EditText> emailRule = new QuickRule<EditText>(6) {
        // Reset on every run, like the username rule's message, so an earlier network error
        // does not stick.
        String errorMessage = "Email is already registered.";

        // Posts the email to checkEmail and passes only when a 200 reply marks it "available". An
        // empty field passes and is left to the Email annotation.
        @Override
        public boolean isValid(EditText editText) {
            boolean isValid = true;
            errorMessage = "Email is already registered.";

            // Don't check if the field is empty since we have another rule for that.
            if(!emailEditText.getText().toString().isEmpty()) {
                // Create check object
                JsonObject object = new JsonObject();
                object.addProperty("email", emailEditText.getText().toString());

                String url = ApiClient.apiUrl("/api/user/checkEmail");

                // Any exception here, not only an interrupted wait or a failed future, fails the
                // rule with the retry message.
                try {
                    // Check for email availability
                    Response<JsonObject> response = Ion.with(getActivity())
                            .load(url)
                            .setTimeout(5000)
                            .setJsonObjectBody(object)
                            .asJsonObject()
                            .withResponse().get();

                    // A transport error switches the message to unexpected_error, while a non-200
                    // status keeps the already-registered message set at the start of the run.
                    if (response.getException() == null) {
                        if (response.getHeaders().code() == 200) {
                            if (response.getResult().get("email").getAsString().equals("available"))
                                isValid = true;
                            else
                                isValid = false;
                        } else {
                            isValid = false;
                        }
                    } else {
                        isValid=  false;
                        errorMessage = getString(R.string.unexpected_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isValid = false;
                    errorMessage = "Error checking email availability. Try again later.";
                }
            }

            return isValid;
        }

        @Override
        public String getMessage(Context context) {
            return errorMessage;
        }
    };
}
