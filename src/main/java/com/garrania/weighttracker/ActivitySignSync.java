/*
 * Hosts the sign-in screens as fragments, one at a time, in R.id.container. onCreate applies the
 * saved theme, opens the WeightDatabase and builds the CurrentUser session from it. On a fresh
 * start it then shows the logged-in screen when the session has an access token, or the login
 * screen otherwise. Later screens are opened from onClick by view id through showScreen, which
 * puts them on the back stack so that back, or the sign-in button, returns to the screen beneath.
 */
package com.garrania.weighttracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.garrania.weighttracker.data.CurrentUser;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.fragment.FragmentChangePassword;
import com.garrania.weighttracker.fragment.FragmentChangeUsername;
import com.garrania.weighttracker.fragment.FragmentCreateAccount;
import com.garrania.weighttracker.fragment.FragmentLoggedLocal;
import com.garrania.weighttracker.fragment.FragmentLogin;
import com.garrania.weighttracker.fragment.FragmentRecoverPassword;

public class ActivitySignSync extends Activity {

    private boolean isLoaded = false;
    private boolean isSyncing = false;

    public WeightDatabase database;
    public CurrentUser session;
    /**
     * Each value maps in showScreen to one fragment class and the tag it is added under.
     */
    private enum AuthScreen {
        LOGIN, CREATE, LOGGED_LOCAL, PASSWORD, USERNAME, RECOVER
    }

    AuthScreen currentScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to run before setContentView, or the inflated layout keeps the default
        // theme.
        applyTheme();
        setContentView(R.layout.activity_login);
        database = new WeightDatabase(this);
        // Order matters here. initSession needs database, and initScreen reads
        // session.hasAccessToken. A recreated activity keeps the screens that the system restored.
        initSession();
        if (savedInstanceState == null) initScreen();
    }

    private void applyTheme(){
        // The preference defaults to "dark"; a value other than "dark" or "light" matches no case
        // and leaves the activity's declared theme.
        String theme = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preference_theme", "dark");
        switch (theme) {
            case "dark":
                this.setTheme(R.style.DarkFullScreen);
                break;
            case "light":
                this.setTheme(R.style.LightFullScreen);
                break;
        }
    }

    public void initSession(){
        this.session = new CurrentUser(database);
    }

    /**
     * The first screen goes in with no transition and no back-stack entry, so pressing back on it
     * leaves the activity.
     */
    public void initScreen(){
        if(session.hasAccessToken){
            currentScreen = AuthScreen.LOGGED_LOCAL;
            showScreen(AuthScreen.LOGGED_LOCAL, 0, false);
        } else {
            currentScreen = AuthScreen.LOGIN;
            showScreen(AuthScreen.LOGIN, 0, false);
        }


    }

    /**
     * Builds one transaction. replace puts the chosen fragment in R.id.container under its tag, a
     * transition of 0 means no animation, and addToBackStack records the step so back undoes it.
     * The default case adds no fragment, so the commit then carries only the transition.
     */
    private void showScreen(AuthScreen screenId, int transition, boolean addToBackStack){
        Fragment fragment;
        String tag;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(transition);
        switch (screenId){
            case CREATE:
                fragment = new FragmentCreateAccount();
                tag = "CREATE";
                transaction.replace(R.id.container, fragment, tag);
                break;
            case LOGGED_LOCAL:
                fragment = new FragmentLoggedLocal();
                tag = "LOCAL";
                transaction.replace(R.id.container, fragment, tag);
                break;
            case PASSWORD:
                fragment = new FragmentChangePassword();
                tag = "PASSWORD";
                transaction.replace(R.id.container, fragment, tag);
                break;
            case RECOVER:
                fragment = new FragmentRecoverPassword();
                tag = "RECOVER";
                transaction.replace(R.id.container, fragment, tag);
                break;
            case USERNAME:
                fragment = new FragmentChangeUsername();
                tag = "USERNAME";
                transaction.replace(R.id.container, fragment, tag);
                break;
            case LOGIN:
                fragment = new FragmentLogin();
                tag = "LOGIN";
                transaction.replace(R.id.container, fragment, tag);
                break;
            default:
                break;

        }
        if(addToBackStack){
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }


    /**
     * Receives clicks by view id; ids without a case are ignored. Every screen opened here goes on
     * the back stack with the open transition.
     */
    public void onClick(View view){
        int viewId = view.getId();
        switch (viewId){
            // Going back pops the last back-stack entry and returns to the screen this one was
            // opened over, or closes the activity if no entry was recorded.
            case R.id.button_sign_in_email:
                onBackPressed();
                break;
            case R.id.button_forgot_password:
                showScreen(AuthScreen.RECOVER, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true);
                break;

            case R.id.button_create_account:
                currentScreen = AuthScreen.CREATE;
                showScreen(AuthScreen.CREATE, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true);
                break;
            case R.id.button_change_username:
                showScreen(AuthScreen.USERNAME, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true);
                break;
            case R.id.button_change_password:
                showScreen(AuthScreen.PASSWORD, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true);
                break;
            default:
                break;
        }
    }
}
