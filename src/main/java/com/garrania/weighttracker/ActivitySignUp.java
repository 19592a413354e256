/*
 * Lets a user create an account from an email, username and password, then stores the returned
 * tokens and finishes with result 1, while cancel finishes with 3. A create click shows the
 * progress bar and starts Saripaar validation. The annotated field rules check the input, and two
 * extra rules ask the server whether the username and email are free. onValidationFailed marks the
 * failing fields, while onValidationSucceeded posts the registration in an AsyncTask, saves the
 * new user and tokens to WeightDatabase and ApiClient, and reports the outcome. The email can also
 * be filled from a Google account picked on the device.
 */
package com.garrania.weighttracker;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.google.android.gms.common.AccountPicker;
import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.DialogFactory;
import com.garrania.weighttracker.util.WeightUtils;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class ActivitySignUp extends ThemedActivity implements Validator.ValidationListener {

    Validator validator;
    @Order(1)
    @NotEmpty(sequence = 1)
    @Email(sequence = 2)
    @BindView(R.id.email)
    EditText emailEditText;
    @BindView(R.id.buttonEmail) ImageButton emailButton;
    @Order(2)
    @NotEmpty(sequence = 1)
    @Length(min = 4, max = 25, messageResId = R.string.validation_username_min_max, sequence = 2)
    @Pattern(regex = "[a-zA-Z0-9_.]+", messageResId = R.string.validation_username_pattern, sequence = 3)
    @BindView(R.id.editTextIdentifier) EditText usernameEditText;
    @Order(3)
    @Password(scheme = Password.Scheme.ANY, min = 4)
    @BindView(R.id.editTextPassword) EditText passwordEditText;
    @BindView(R.id.button_create_account) Button createAccountButton;
    @BindView(R.id.processProgress) ProgressBar progress;
    /**
     * Spans the whole validate-and-submit cycle: onClick turns it on, and both validation
     * callbacks turn it off, which also re-enables the create button.
     */
    private void setLoading(boolean value) {
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        createAccountButton.setEnabled(!value);
    }

    /**
     * Request code matched in onActivityResult to recognise the account picker's reply.
     */
    private final static int REQUEST_PICK_GOOGLE_ACCOUNT = 1;


    /**
     * Opens the Google Play services account chooser for the two listed account types. If no
     * activity can handle the intent, nothing happens and the email stays as typed.
     */
    public void pickGoogleAccount() {
        try {
            String[] accountTypes = new String[]{"com.google", "com.google.android.legacyimap"};
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_PICK_GOOGLE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Only an accepted pick is used; a cancelled chooser leaves the fields alone. Errors on
        // the filled fields are cleared because their text has changed.
        if (requestCode == REQUEST_PICK_GOOGLE_ACCOUNT && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(
                    AccountManager.KEY_ACCOUNT_NAME);
            emailEditText.setText(accountName);
            emailEditText.setError(null);
            // A username the user already typed is kept. Otherwise the part of the account name
            // before the first @ becomes the username, so user@host gives user.
            if(usernameEditText.getText().toString().equals("")) {
                usernameEditText.setText(accountName.substring(0, accountName.indexOf("@")));
                usernameEditText.setError(null);
            }
        }
    }

    @OnClick({R.id.buttonEmail, R.id.buttonCancel, R.id.button_create_account})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_create_account:
                setLoading(true);
                // The true argument asks Saripaar to validate asynchronously, so the two quick
                // rules, which block on network replies, do not stall the UI thread.
                validator.validate(true);
                break;
            case R.id.buttonCancel:
                DialogFactory.hideKeyboard(this);
                // Result code 3 tells the caller the user backed out; success uses 1 in
                // showSignUpResult.
                setResult(3);
                finish();
                break;
            case R.id.buttonEmail:
                pickGoogleAccount();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        assert getActionBar() != null;
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Binding has to come before validator.put, which needs the bound EditText instances.
        ButterKnife.bind(this);
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.put(usernameEditText, usernameRule);
        validator.put(emailEditText, emailRule);
        // Immediate mode stops at the first failure, so only the first failing field is reported
        // and later remote checks are skipped.
        validator.setValidationMode(Validator.Mode.IMMEDIATE);

        // The account-pick button is kept only when WeightUtils reports the market app installed.
        if (!WeightUtils.isMarketInstalled(this)) {
            emailButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.SIGN_UP);
    }

    QuickRule<EditText> usernameRule = new QuickRule<EditText>(4) {
        String message = "Username already exists.";

        @Override
        public boolean isValid(EditText editText) {
            if (usernameEditText.getText().toString().isEmpty()) return true;
            boolean result;

            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("username", usernameEditText.getText().toString());

            try {
                // get() blocks until the POST finishes or the 5000 ms timeout passes. The name
                // counts as free only on status 200 with a username field equal to "available".
                Response<JsonObject> response = Ion.with(ActivitySignUp.this)
                        .load(ApiClient.apiUrl("/api/user/checkUsername"))
                        .setTimeout(5000)
                        .setJsonObjectBody(jsonBody)
                        .asJsonObject().withResponse().get();
                // A non-null exception in the response means the request itself failed; this is
                // reported as an unexpected error rather than as a taken name.
                if (response.getException() == null) {
                    result = response.getHeaders().code() == 200 &&
                            response.getResult().get("username").getAsString().equals("available");
                } else {
                    message = getString(R.string.unexpected_error);
                    result = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                message = "Error checking username availability. Try again later.";
                result =  false;
            } catch (ExecutionException e) {
                e.printStackTrace();
                message = "Error checking username availability. Try again later.";
                result =  false;
            }
            return result;
        }

        @Override
        public String getMessage(Context context) {
            return message;
        }
    };

    /**
     * Same check as usernameRule, but for the email against checkEmail. Here a single catch takes
     * every exception from the blocking call and fails the rule with a retry message.
     */
    QuickRule<EditText> emailRule = new QuickRule<EditText>(3) {
        String message = "Email is already registered.";
        @Override
        public boolean isValid(EditText editText) {
            if (emailEditText.getText().toString().isEmpty()) return true;
            boolean result;

            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("email", emailEditText.getText().toString());
            Response<JsonObject> response;
            try {
                response = Ion.with(ActivitySignUp.this)
                        .load(ApiClient.apiUrl("/api/user/checkEmail"))
                        .setTimeout(5000)
                        .setJsonObjectBody(jsonBody)
                        .asJsonObject().withResponse().get();
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error checking email availability. Try again later.";
                return false;
            }
            if (response.getException() == null) {
                result = response.getHeaders().code() == 200 &&
                        response.getResult().get("email").getAsString().equals("available");
            } else {
                message = getString(R.string.unexpected_error);
                result = false;
            }
            return result;
        }

        @Override
        public String getMessage(Context context) {
            return message;
        }
    };

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        setLoading(false);
        boolean setFocus = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(this);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
                if (setFocus) {
                    view.requestFocus();
                    setFocus = false;
                }
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        setLoading(false);
        // The registration call blocks, so it runs in doInBackground. The field values are read in
        // onPreExecute on the UI thread, and the dialog is dismissed in onPostExecute.
        new AsyncTask<Void, Void, Response<JsonObject>>() {
            String username;
            String email;
            String password;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                username = usernameEditText.getText().toString();
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                progressDialog = DialogFactory.createProgressDialog(ActivitySignUp.this,
                        getString(R.string.creating_account), email,
                        0, true, ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            protected Response<JsonObject> doInBackground(Void... params) {
                return createAccount(params);
            }

            @Override
            protected void onPostExecute(Response<JsonObject> response) {
                showSignUpResult(response);
            }

            // Returns null when ApiClient.register gives no response. Local state changes only
            // when the status is 201 and the body has an accessToken; any other response passes to
            // showSignUpResult untouched.
            protected Response<JsonObject> createAccount(Void... params) {
                Response<JsonObject> response = ApiClient.register(username, email, password);
                if (response == null) return null;
                if (response.getResult() != null && response.getResult().has("accessToken") && response.getHeaders().code() == 201){
                    /*Create new user or store new tokens*/
                    WeightDatabase database = new WeightDatabase(ActivitySignUp.this);
                    JsonObject jsonResponse = response.getResult();
                    String storedUsername = UserDao.getActiveUsername(database);
                    // While the active user is still the placeholder "LOCAL", that row is updated
                    // in place with the account details. Otherwise the new account is upserted,
                    // with the stored active username passed along.
                    if(storedUsername.equals("LOCAL")){ //no account yet
                        UserDao.updateUser("LOCAL",
                                jsonResponse.get("username").getAsString(),
                                jsonResponse.get("email").getAsString(),
                                jsonResponse.get("refreshToken").getAsString(),
                                jsonResponse.get("accessToken").getAsString(),
                                jsonResponse.get("isEmailConfirmed").getAsBoolean(),
                                database);
                    }else {
                        UserDao.upsertUser(jsonResponse.get("username").getAsString(),
                                jsonResponse.get("email").getAsString(),
                                jsonResponse.get("refreshToken").getAsString(),
                                jsonResponse.get("accessToken").getAsString(),
                                jsonResponse.get("isEmailConfirmed").getAsBoolean(),
                                database, storedUsername);
                    }
                    // The new username becomes the ActiveUser configuration value, the database
                    // reloads the active user, and ApiClient gets the tokens for later requests.
                    database.updateConfiguration("ActiveUser", jsonResponse.get("username").getAsString());
                    database.reloadActiveUser();
                    ApiClient.setTokens(jsonResponse.get("accessToken").getAsString(),
                            jsonResponse.get("refreshToken").getAsString());

                }
                return response;
            }

            // A null response means the request failed, a status other than 201 is a server
            // refusal, and only 201 sets result 1 and closes the screen.
            protected void showSignUpResult(Response<JsonObject> response) {
                progressDialog.dismiss();
                if (response == null) {
                    Toast.makeText(ActivitySignUp.this,
                            "Error trying to create account. Try again later",
                            Toast.LENGTH_SHORT).show();
                } else if (response.getHeaders().code() != 201) {
                    Toast.makeText(ActivitySignUp.this,
                            getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    setResult(1);
                    finish();
                }
            }
        }.execute();
    }

}
