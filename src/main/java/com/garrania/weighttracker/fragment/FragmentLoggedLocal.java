package com.garrania.weighttracker.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.garrania.weighttracker.ActivitySignSync;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.api.CheckConfirmationTask;
import com.garrania.weighttracker.data.UserDao;

/**
 * Fragment to show to the user when logged-in. It shows the username and email and allows him to
 * sign-out.
 *
 * If the username gets changed in a different device, it will be updated as soon the user opens
 * the account on this device.
 *
 * @see R.layout#fragment_logged
 * @see ActivitySignSync
 */
public class FragmentLoggedLocal extends Fragment implements CheckConfirmationTask.CheckConfirmationCallback {
    @BindView(R.id.text_username) TextView usernameTextView;
    @BindView(R.id.text_email) TextView emailTextView;

    /**
     * Logout the user
     */
    private void signOut() {
        // Result code 3 tells the calling activity that the user signed out.
        UserDao.logout(((ActivitySignSync)getActivity()).database);
        getActivity().setResult(3);
        getActivity().finish();
    }

    /**
     * Update username and email fields
     */
    private void updateUserInfo() {
        usernameTextView.setText(((ActivitySignSync)getActivity()).session.getUsername());
        emailTextView.setText(((ActivitySignSync)getActivity()).session.getEmail());
    }

    /**
     * Check the username and the status of the confirmation
     *
     * @see CheckConfirmationTask
     */
    @Override
    public void onResult(JsonObject result) {
        // A reply that arrives after the screen has gone (e.g. after sign out) changes nothing.
        if (getActivity() == null) return;
        // The server username wins. When it differs from the one shown, the local user is renamed,
        // the session is re-initialised, and the fields are redrawn from the new session.
        if(result.has("username")) {
            String usernameServer = result.get("username").getAsString();
            // The shown text comes from the session via updateUserInfo, so this compares the
            // server name with the session name.
            String usernameLocal = usernameTextView.getText().toString();
            if(!usernameServer.equals(usernameLocal)) {
                UserDao.renameActiveUser(((ActivitySignSync)getActivity()).database, usernameServer);
                ((ActivitySignSync)getActivity()).initSession();
                updateUserInfo();
            }
        }

        // Confirmation only moves from false to true. A false or missing "isConfirmed" never
        // unconfirms the local user.
        if(result.has("isConfirmed") && result.get("isConfirmed").getAsBoolean() && !((ActivitySignSync) getActivity()).session.confirmed) {
            ((ActivitySignSync)getActivity()).session.confirmed = true;
            UserDao.confirmActiveUser(((ActivitySignSync)getActivity()).database);
        }
    }

    @OnClick(R.id.button_sign_out)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sign_out:
                signOut();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logged, container, false);
        ButterKnife.bind(this, view);

        updateUserInfo();

        return view;
    }

    @Override
    public void onResume() {
        // The check runs on every resume, so coming back to this screen re-syncs the username and
        // the confirmation state.
        super.onResume();
        // When the fragment is shown, check that the user information is in sync.
        new CheckConfirmationTask(getActivity(), ((ActivitySignSync)getActivity()).session.getUsername(), this).execute(((ActivitySignSync)getActivity()).session.getUsername());
    }
}
