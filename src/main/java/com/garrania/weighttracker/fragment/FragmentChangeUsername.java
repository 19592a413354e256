/*
 * Lets a signed-in user pick a new username and submits the rename through ChangeUsernameTask. The
 * new name is checked by local rules and by a blocking server availability query. A click opens a
 * progress dialog and starts asynchronous validation. The annotation and the three QuickRules
 * registered in onCreateView then decide whether onValidationFailed or onValidationSucceeded
 * fires. The rename request carries the new name and the name shown in the username label.
 * onResult writes a confirmed name into the local database, reloads the session and leaves the
 * screen.
 */
package com.garrania.weighttracker.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.api.ChangeUsernameTask;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.DialogFactory;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fragment to change the logged username
 */
public class FragmentChangeUsername extends Fragment implements ChangeUsernameTask.ChangeUsernameCallback, Validator.ValidationListener {

    /**
     * Only the new-username field carries an annotation; the confirmation field is checked solely
     * by confirmUsernameRule.
     */
    @NotEmpty(messageResId = R.string.validation_username_not_empty)
    @Order(1)
    @BindView(R.id.edit_new_username) EditText newUsernameEditText;

    @Order(2)
    @BindView(R.id.edit_confirm_username) EditText confirmNewUsernameEditText;

    @BindView(R.id.text_username) TextView usernameTextView;

    Validator validator;
    ProgressDialog progressDialog;

    /**
     * Callback receiver when the username is changed in the server
     */
    @Override
    public void onResult(JsonObject result) {
        progressDialog.dismiss();
        // A null reply shows a toast and keeps the screen open, so the user can try again.
        if(result == null) {
            Toast.makeText(getActivity(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        } else {
            DialogFactory.dismissDialogs(getActivity());
            // Server confirmed the new username
            if (result.has("response") && result.get("response").getAsString().equals("Auth.Username.Changed")) {
                // The local rename below uses the name the server echoed back in the reply, not
                // the typed text, so the local row matches what the server stored.
                DialogFactory.dismissDialogs(getActivity());
                // Update the active user name locally
                UserDao.renameActiveUser(new WeightDatabase(getActivity()), result.get("username").getAsString());
                Toast.makeText(getActivity(), "Username changed.", Toast.LENGTH_SHORT).show();
            }

            // The success block above and this error check are independent. Any reply without an
            // error key, even one lacking the changed response, reloads the session and leaves the
            // screen.
            if (result.has("error")) {
                switch (result.get("error").getAsString()) {
                    // This code marks the new-username field; every other code only shows a toast.
                    // In both cases the screen stays open.
                    case "Error.Username.Exists":
                        newUsernameEditText.setError(getString(R.string.username_exists));
                        break;
                    default:
                        Toast.makeText(getActivity(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // No errors -> refreshing setting
                ((ActivitySignSync)getActivity()).initSession();
                // initSession above reloads the session before the back action, so the previous
                // screen reads the renamed user.
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Handle button click
     */
    @OnClick(R.id.button_change_username)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_username:
                // The dialog is shown first so that whichever validation callback runs has one to
                // dismiss.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.changing_username), false, true);
                // validate(true) runs the rules off the UI thread, which the blocking network call
                // in usernameAvailableRule needs. The listener is called once the rules finish.
                validator.validate(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The validator is built here, but its rules are added in onCreateView because the
        // QuickRules read views that are only bound there.
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.setValidationMode(Validator.Mode.IMMEDIATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_username, container, false);
        ButterKnife.bind(this, view);
        usernameTextView.setText(((ActivitySignSync)getActivity()).session.getUsername());

        // The new-username field gets two rules: the local difference check and the server
        // availability check.
        validator.put(confirmNewUsernameEditText, confirmUsernameRule);
        validator.put(newUsernameEditText, usernameRule);
        validator.put(newUsernameEditText, usernameAvailableRule);

        return view;
    }

    /**
     * Show validate errors in the fields
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        progressDialog.dismiss();
        DialogFactory.showValidationErrors(getActivity(), errors);
    }

    /**
     * Send rename request
     */
    @Override
    public void onValidationSucceeded() {
        // The current name is read from the label, which onCreateView filled from the session.
        new ChangeUsernameTask(getActivity(), this).execute(newUsernameEditText.getText().toString(), usernameTextView.getText().toString());
    }

    /**
     * New username should be different from the old one
     */
    QuickRule<EditText> usernameRule = new QuickRule<EditText>(3) {
        @Override
        public boolean isValid(EditText editText) {
            // Compares the label text with the new-username field and ignores the EditText
            // argument. For example, label "ana" with new name "ana" fails, and "ana2" passes.
            return !usernameTextView.getText().toString().equals(newUsernameEditText.getText().toString());
        }

        @Override
        public String getMessage(Context context) {
            return getString(R.string.username_should_be_different);
        }
    };

    /**
     * Confirmation username should be the same as the new username
     */
    QuickRule<EditText> confirmUsernameRule = new QuickRule<EditText>(4) {
        @Override
        public boolean isValid(EditText editText) {
            // Requires an exact, case-sensitive match between the two fields, so "Ana" against
            // "ana" fails.
            return newUsernameEditText.getText().toString().equals(confirmNewUsernameEditText.getText().toString());
        }

        @Override
        public String getMessage(Context context) {
            return getString(R.string.username_doesnt_match);
        }
    };

    /**
     * New username should be available (not taken by another account)
     */
    QuickRule<EditText> usernameAvailableRule = new QuickRule<EditText>(5) {
        // Holds the message from the latest run, and getMessage returns whatever isValid last set.
        String errorMessage;

        @Override
        public boolean isValid(EditText editText) {
            boolean isValid = true;
            // Reset on every run so an earlier network-error message does not carry over to this
            // check.
            errorMessage = getString(R.string.username_exists);

            // Don't check if the field is empty since we have another rule for that.
            if (!newUsernameEditText.getText().toString().isEmpty()) {
                // Create check object
                JsonObject object = new JsonObject();
                object.addProperty("username", newUsernameEditText.getText().toString());

                String url = ApiClient.apiUrl("/api/user/checkUsername");

                // get() blocks for up to the 5000 ms timeout, so this rule must only run off the
                // UI thread. A transport exception gives unexpected_error. A non-200 status or any
                // value other than "available" fails with the username-exists message. A 200 reply
                // with "available" passes.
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
                            if (response.getResult().get("username").getAsString().equals("available"))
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
                    // An interrupted wait or a failed future both fail the rule and show a retry
                    // message.
                    e.printStackTrace();
                    errorMessage = "Error checking username availability. Try again later.";
                    isValid = false;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    errorMessage = "Error checking username availability. Try again later.";
                    isValid = false;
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
