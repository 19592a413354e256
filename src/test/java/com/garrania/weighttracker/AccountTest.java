/*
 * Drives the sign-in, account, recovery and sync screens end to end under Robolectric against a
 * backend server that runs as a separate JVM process. setUp starts the server with two seeded
 * users before each test. Helpers start ActivityMain, open the sign-in screen through its menu,
 * and type into and click its views. waitFor polls until asynchronous work has finished. Tests
 * that need another server configuration stop the process and start a new one; finishTasks drains
 * pending tasks and requests and then stops the process whatever happens.
 */
package com.garrania.weighttracker;

import static com.garrania.weighttracker.MainScreenTest.idle;
import static com.garrania.weighttracker.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.WeightUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Account and sync jobs against the backend replacement in stubs/, started for each test. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A user argument in the form the server takes: after user=, a username, an email and a
     * password separated by colons. Sign-in works with either the username or the email.
     */
    static final String ALICE = "user=alice:alice@example.com:secret";
    /**
     * Synchronized because the reader thread started in startBackend appends to it while the test
     * thread reads it; sendRecoveryCode takes its last line.
     */
    final List<String> backendOutput = Collections.synchronizedList(new ArrayList<>());
    Process backend;
    /**
     * Set by startMain; it stays null until a test starts ActivityMain, which finishTasks and
     * openSignSync both allow for.
     */
    ActivityMain main;
    /**
     * Controller of the most recently opened sign-in screen, kept so a test can recreate it or
     * take it through pause, stop and destroy.
     */
    ActivityController<ActivitySignSync> signSync;

    void startBackend(String codeLifetimeSeconds, String... users) throws Exception {
        // Launches this JVM's own java binary with the test class path, so backend.BackendServer
        // is found there. The key-store file, port and code lifetime go first, followed by one
        // argument per user string.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "backend.BackendServer", "src/main/res/raw/api.p12", "9100", codeLifetimeSeconds));
        command.addAll(Arrays.asList(users));
        // Standard error is merged into standard output so that one reader sees every line the
        // server prints.
        backend = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        String line;
        // Blocks on startup output until the readiness line appears; every earlier line is kept
        // for the failure message.
        while ((line = out.readLine()) != null && !line.startsWith("Backend listening")) {
            backendOutput.add(line);
        }
        // line is null only when the output ended without the readiness line, and the message then
        // shows everything the server did print.
        assertNotNull("backend listening " + backendOutput, line);
        // After startup, a separate thread keeps reading the output so the pipe keeps being
        // emptied and later lines, such as recovery codes, reach backendOutput.
        new Thread(() -> out.lines().forEach(backendOutput::add)).start();
    }

    @Before
    public void setUp() throws Exception {
        // The first argument goes to the server as codeLifetimeSeconds; the second user has a
        // known password for the taken-name checks.
        startBackend("900", ALICE, "user=bob:bob@example.com:secret");
    }

    static boolean requestsFinished(Context group) {
        // A null group counts as finished, which covers ApiClient.appContext and main before
        // anything has set them.
        return group == null || Ion.getDefault(group).getPendingRequestCount(group) == 0;
    }

    /**
     * Lets every AsyncTask and Ion request still running finish and deliver its result, so none
     * outlives this test's backend or reaches the next test.
     */
    @After
    public void finishTasks() throws Exception {
        try {
            // Waits on the API client's request group, on ActivityMain's group and on the counting
            // task executor kept by MainScreenTest.
            waitFor(() -> requestsFinished(ApiClient.appContext) && requestsFinished(main) && MainScreenTest.tasksFinished());
        } finally {
            // In finally so the server process stops even when the wait fails, leaving the port
            // free for the next test's setUp.
            stopBackend();
        }
    }

    void stopBackend() throws Exception {
        if (backend != null) {
            // waitFor after destroy blocks until the process has exited, so a following
            // startBackend does not overlap with it.
            backend.destroy();
            backend.waitFor();
        }
    }

    /** ActivityMain, once its background start (ApiClient.init, then the sync of a signed-in user) has run. */
    ActivityMain startMain() throws Exception {
        main = MainScreenTest.start();
        return main;
    }

    /** The sign-in/sync screen, opened from ActivityMain's menu. */
    ActivitySignSync openSignSync() throws Exception {
        // ActivityMain is started first when the test has not done so, since the sign-in screen is
        // reached here only through its menu.
        if (main == null) startMain();
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        // Robolectric records the intent ActivityMain started for a result without launching it,
        // so that intent is built into a real activity and taken through setup here.
        signSync = Robolectric.buildActivity(ActivitySignSync.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ActivitySignSync sync = signSync.get();
        // Runs the work the new screen queued on the main looper before the test touches its
        // views.
        idle();
        return sync;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Handlers run inside performClick and idle runs what they posted; work on background
        // threads still needs waitFor.
        idle();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Waits for the field's error, which a validation off the main thread sets later. */
    static void waitForError(Activity activity, int id, String message) {
        // String.valueOf turns a missing error into the text "null", so the lambda stays false
        // rather than throwing until the expected message appears.
        waitFor(() -> message.equals(String.valueOf(error(activity, id))));
    }

    ActivitySignSync logIn(String identifier, String password) throws Exception {
        ActivitySignSync sync = openSignSync();
        type(sync, R.id.edit_identifier, identifier);
        type(sync, R.id.edit_password, password);
        click(sync, R.id.button_sign_in);
        return sync;
    }

    void returnToMain(Activity from, int resultCode) {
        // The request is matched by an intent naming the finished screen's class, so ActivityMain
        // gets the result code as if that screen had returned.
        shadowOf(main).receiveResult(new Intent(main, from.getClass()), resultCode, null);
        idle();
    }

    @Test
    public void logsInWithUsernameOrEmailThenMainSyncs() throws Exception {
        ActivitySignSync sync = logIn("alice@example.com", "secret");
        // Sign-in finishes the screen only after the server answers, so the test polls instead of
        // asserting straight away.
        waitFor(sync::isFinishing);
        // In these tests, result code 2 follows a sign-in, 1 an account creation and 3 a sign-out.
        assertEquals(2, shadowOf(sync).getResultCode());
        WeightDatabase db = new WeightDatabase(sync);
        assertEquals("alice", UserDao.getActiveUsername(db));
        assertTrue(UserDao.isLoggedIn(db));

        // Returning 2 to ActivityMain starts a sync, and the completion toast together with a
        // stored last sync date shows it reached the server.
        returnToMain(sync, 2);
        waitFor(() -> "Sync completed".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(UserDao.getLastSyncDate(new WeightDatabase(sync)));
    }

    /** Sends the sign-in screen's create-account form for username@example.com. */
    static void createAccount(ActivitySignSync sync, String username) {
        click(sync, R.id.button_create_account);
        type(sync, R.id.edit_email, username + "@example.com");
        type(sync, R.id.edit_username, username);
        type(sync, R.id.edit_password, "secret");
        click(sync, R.id.button_create_account);
    }

    /** A local reading, then the account carol created from the sign-in screen. */
    ActivitySignSync createCarolAfterALocalReading() throws Exception {
        // The reading is stored while no one is signed in, so creating the account has an earlier
        // record to upload.
        startMain().database.insertRecordRaw(new Date(), "180.0", "lb", "");
        ActivitySignSync sync = openSignSync();
        createAccount(sync, "carol");
        waitFor(sync::isFinishing);
        return sync;
    }

    @Test
    public void createsAnAccountAndUploadsThePreviousRecords() throws Exception {
        ActivitySignSync sync = createCarolAfterALocalReading();
        assertEquals(1, shadowOf(sync).getResultCode());

        returnToMain(sync, 1);
        waitFor(() -> "Account created - Records synced.".equals(ShadowToast.getTextOfLatestToast()));
        // With the last sync date cleared, fetchChanges returns the server's readings from the
        // start, so the count covers everything the account holds.
        UserDao.setLastSyncDate(main.database, null);
        Response<JsonObject> changes = ApiClient.fetchChanges(main.database, main);
        assertEquals(1, changes.getResult().getAsJsonArray("Readings").size());

        // Signed out, a second account is offered the first one's readings and "Yes" uploads them.
        ActivitySignSync account = openSignSync();
        click(account, R.id.button_sign_out);
        returnToMain(account, 3);
        ActivitySignSync second = openSignSync();
        createAccount(second, "erin");
        waitFor(second::isFinishing);
        returnToMain(second, 1);
        // The question appears as the latest dialog after ActivityMain handles the second creation
        // result; its text is read from the platform message view.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().startsWith("These records are associated"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The Yes click starts an upload in main's request group, so the check waits for that
        // group to empty.
        waitFor(() -> requestsFinished(main));
        UserDao.setLastSyncDate(main.database, null);
        // The second account must now hold exactly one reading, the same count as the first
        // account.
        assertEquals(1, ApiClient.fetchChanges(main.database, main).getResult().getAsJsonArray("Readings").size());
    }

    @Test
    public void anUploadTheServerRefusesLeavesTheRecordsUnsynced() throws Exception {
        ActivitySignSync sync = createCarolAfterALocalReading();
        // A new server knows no carol and refuses her token.
        stopBackend();
        startBackend("900", ALICE);
        // Counting before the result is returned lets the wait catch the next toast, even if an
        // earlier toast had the same text.
        int toasts = ShadowToast.shownToastCount();
        returnToMain(sync, 1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
        // The refused upload leaves the one local reading in the unsynced query.
        assertEquals(1, main.database.queryUnsyncedRecords().getCount());
    }

    @Test
    public void createsAnAccountFromTheSignUpScreen() throws Exception {
        startMain();
        // The sign-up screen is built directly rather than through the menu; startMain still runs
        // first so that ApiClient has been initialised.
        ActivitySignUp signUp = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        type(signUp, R.id.email, "dave@example.com");
        type(signUp, R.id.editTextIdentifier, "dave");
        type(signUp, R.id.editTextPassword, "secret");
        click(signUp, R.id.button_create_account);
        waitFor(signUp::isFinishing);
        assertEquals(1, shadowOf(signUp).getResultCode());
        assertEquals("dave", UserDao.getActiveUsername(new WeightDatabase(signUp)));
    }

    @Test
    public void accountScreenFollowsTheServerNameAndSignsOut() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        // The rename is made by a direct API call while no screen is open, so the account screen
        // can only learn the new name from the server.
        assertEquals("Auth.Username.Changed", ApiClient.changeUsername("alice2", "alice").getResult().get("response").getAsString());

        ActivitySignSync account = openSignSync();
        assertEquals("alice@example.com", ((TextView) account.findViewById(R.id.text_email)).getText().toString());
        // The email shows at once, but the username changes only after the server answers, hence
        // the wait.
        waitFor(() -> "alice2".contentEquals(((TextView) account.findViewById(R.id.text_username)).getText()));
        assertEquals("alice2", UserDao.getActiveUsername(new WeightDatabase(account)));

        click(account, R.id.button_sign_out);
        assertEquals(3, shadowOf(account).getResultCode());
        returnToMain(account, 3);
        // loggedIn drops to false once ActivityMain handles the sign-out result.
        assertFalse(main.loggedIn);
    }

    @Test
    public void signsOutBeforeTheAccountCheckAnswers() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        ApiClient.changeUsername("alice2", "alice");
        List<Runnable> checks = new ArrayList<>();
        // Collects the account screen's background tasks instead of running them, so its server
        // check is still pending when sign-out is clicked.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ActivitySignSync account = openSignSync();
        // Restores the counting executor that tasksFinished relies on, so later tasks are counted
        // again.
        ShadowPausedAsyncTask.overrideExecutor(MainScreenTest.COUNTING_EXECUTOR);
        click(account, R.id.button_sign_out);
        signSync.pause().stop().destroy();

        // The held checks run only after the screen is destroyed; the test passes only if the
        // sign-out result code 3 still stands afterwards.
        checks.forEach(Runnable::run);
        idle();
        assertEquals(3, shadowOf(account).getResultCode());
    }

    @Test
    public void changesTheUsernameByItsRules() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        ActivitySignSync sync = openSignSync();
        click(sync, R.id.button_change_username);

        type(sync, R.id.edit_new_username, "alice");
        type(sync, R.id.edit_confirm_username, "alice");
        // performClick without idle, so the dialog can be seen while the rules are still running.
        sync.findViewById(R.id.button_change_username).performClick();
        // The rules, the server check among them, run off the main thread while the progress dialog shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Entering the current name twice fails the rule that the name must differ, and the error
        // goes on the new-name field.
        waitForError(sync, R.id.edit_new_username, "The new username must be different");
        type(sync, R.id.edit_new_username, "carl");
        click(sync, R.id.button_change_username);
        // A new name paired with the old confirmation fails the matching rule, and the error goes
        // on the confirmation field.
        waitForError(sync, R.id.edit_confirm_username, "Usernames do not match");
        type(sync, R.id.edit_new_username, "bob");
        type(sync, R.id.edit_confirm_username, "bob");
        click(sync, R.id.button_change_username);
        // The second seeded user's name fails the server check for taken names.
        waitForError(sync, R.id.edit_new_username, "Username already exists");

        type(sync, R.id.edit_new_username, "alicia");
        type(sync, R.id.edit_confirm_username, "alicia");
        click(sync, R.id.button_change_username);
        waitFor(() -> "Username changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alicia", UserDao.getActiveUsername(new WeightDatabase(sync)));
    }

    @Test
    public void changesThePassword() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        ActivitySignSync sync = openSignSync();
        click(sync, R.id.button_change_password);
        type(sync, R.id.edit_current_password, "wrong");
        type(sync, R.id.edit_password, "better");
        click(sync, R.id.button_change_password);
        // A wrong current password is rejected by the server, so the field error arrives only
        // after its answer.
        waitFor(() -> error(sync, R.id.edit_current_password) != null);
        assertEquals("Invalid password", error(sync, R.id.edit_current_password).toString());

        type(sync, R.id.edit_current_password, "secret");
        click(sync, R.id.button_change_password);
        waitFor(() -> "Password changed.".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password returns HTTP 200, which shows the server stored the
        // change.
        assertEquals(200, ApiClient.login(main, "alice", "better").getHeaders().code());
    }

    String sendRecoveryCode(ActivitySignSync sync, String identifier) throws Exception {
        click(sync, R.id.button_forgot_password);
        type(sync, R.id.edit_identifier, identifier);
        click(sync, R.id.button_send_code);
        waitFor(() -> "The code was sent to your email.".equals(ShadowToast.getTextOfLatestToast()));
        // The server prints each sent code to its output, and the reader thread adds that line to
        // backendOutput.
        waitFor(() -> !backendOutput.isEmpty());
        // The greedy pattern removes everything up to the last colon followed by a space; a line
        // "sent: 123456" leaves "123456".
        return backendOutput.get(backendOutput.size() - 1).replaceFirst(".*: ", "");
    }

    void reset(ActivitySignSync sync, String code) {
        type(sync, R.id.edit_security_code, code);
        type(sync, R.id.edit_password, "better");
        type(sync, R.id.edit_confirm_password, "better");
        click(sync, R.id.button_reset_password);
    }

    @Test
    public void recoversThePasswordWithTheCode() throws Exception {
        ActivitySignSync sync = openSignSync();
        String code = sendRecoveryCode(sync, "alice");
        assertEquals(6, code.length());
        reset(sync, code);
        waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // A successful reset signs the user in and finishes with code 2, the same as a sign-in.
        assertEquals(2, shadowOf(sync).getResultCode());
        assertTrue(UserDao.isLoggedIn(new WeightDatabase(sync)));
    }

    @Test
    public void syncsNowAndAtStart() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        WeightDatabase db = main.database;
        // The signed-in user was stored through another database instance, so this one reloads it
        // before the raw inserts.
        db.reloadActiveUser();
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-02"), "180.0", "lb", "from elsewhere");
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-01"), "181.0", "lb", null);
        // With null passed, the test waits on the unsynced count instead of a request group.
        ApiClient.sendChanges(null);
        waitFor(() -> db.queryUnsyncedRecords().getCount() == 0);
        // Clearing the local records and the sync date leaves the server holding the only copies,
        // so the next start has to download both readings.
        db.clearRecords();
        UserDao.setLastSyncDate(db, null);

        // Starting ActivityMain again must bring both readings back, because startMain waits for
        // its start-up sync.
        startMain();
        assertTrue(main.database.recordExists("2024-01-02"));
        assertTrue(main.database.recordExists("2024-01-01"));
        assertNotNull(UserDao.getLastSyncDate(main.database));

        main.database.clearRecords();
        UserDao.setLastSyncDate(main.database, null);
        // After another clear, sync-now must download the readings again; 180.0 belongs to the
        // later-dated reading, so it is the latest record.
        shadowOf(main).clickMenuItem(R.id.menu_sync_now);
        waitFor(() -> "Sync completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(180.0, main.database.getLatestRecord().getWeight(), 0.001);
    }

    @Test
    public void sendsChangesAfterAnAddWhileSignedIn() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        startMain();
        View add = MainScreenTest.tab(main, 0);
        // The two pickers set to 175 and 5 make a weight of 175.5, which the server then holds.
        MainScreenTest.setPickers(add, 175, 5);
        add.findViewById(R.id.buttonAddRecord).performClick();
        // No sync is triggered by the test, so an empty unsynced query shows the add sent its
        // change by itself.
        waitFor(() -> main.database.queryUnsyncedRecords().getCount() == 0);

        UserDao.setLastSyncDate(main.database, null);
        JsonObject reading = ApiClient.fetchChanges(main.database, main).getResult().getAsJsonArray("Readings").get(0).getAsJsonObject();
        // The server keeps the reading's date as midnight UTC of today's date.
        assertEquals(WeightUtils.todayDate() + "T00:00:00.000Z", reading.get("RecordDate").getAsString());
        assertEquals(175.5, reading.get("Weight").getAsDouble(), 0.001);
    }

    @Test
    public void choosesTheAccountEmailThroughTheSignInStandIn() throws Exception {
        // With a package named like the Play Store installed, the email chooser button is expected
        // to be visible.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.applicationInfo.nonLocalizedLabel = "Play Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);

        ActivitySignSync sync = openSignSync();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.button_choose_email).getVisibility());
        click(sync, R.id.button_choose_email);
        Intent chooser = shadowOf(sync).getNextStartedActivityForResult().intent;
        // Only the target component is compared, matching the chooser that AccountManager builds
        // for the same account types.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"},
                null, null, null, null).getComponent(), chooser.getComponent());

        Fragment login = sync.getFragmentManager().findFragmentByTag("LOGIN");
        // The result is passed straight to the LOGIN fragment with request code 1, and the chosen
        // name must land in the identifier field.
        login.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        assertEquals("alice@example.com", ((EditText) sync.findViewById(R.id.edit_identifier)).getText().toString());
    }

    @Test
    public void loginErrorsShowOnTheirFields() throws Exception {
        ActivitySignSync sync = logIn("alice", "wrong");
        // A wrong password is reported on the password field; an unknown name and an unknown email
        // are then reported on the identifier field, each with its own message.
        waitFor(() -> error(sync, R.id.edit_password) != null);
        assertEquals("Invalid password", error(sync, R.id.edit_password).toString());
        type(sync, R.id.edit_identifier, "nobody");
        click(sync, R.id.button_sign_in);
        waitFor(() -> error(sync, R.id.edit_identifier) != null);
        assertEquals("Username not found", error(sync, R.id.edit_identifier).toString());
        type(sync, R.id.edit_identifier, "nobody@example.com");
        click(sync, R.id.button_sign_in);
        waitForError(sync, R.id.edit_identifier, "Email not found");
    }

    @Test
    public void createAccountRefusesATakenUsername() throws Exception {
        ActivitySignSync sync = openSignSync();
        click(sync, R.id.button_create_account);
        type(sync, R.id.edit_email, "new@example.com");
        // Turning the device keeps the create-account screen and what was typed on it.
        ActivitySignSync turned = signSync.recreate().get();
        assertEquals("new@example.com", ((EditText) turned.findViewById(R.id.edit_email)).getText().toString());
        type(turned, R.id.edit_username, "bob");
        type(turned, R.id.edit_password, "secret");
        turned.findViewById(R.id.button_create_account).performClick();
        // The server checks run off the main thread, so the click returns before their answer.
        assertNull(error(turned, R.id.edit_username));
        waitForError(turned, R.id.edit_username, "Username already exists");
        assertFalse(turned.isFinishing());

        // A taken email is reported as taken, also after a check that failed with the server down.
        stopBackend();
        type(turned, R.id.edit_email, "bob@example.com");
        // With the server stopped, the email check fails and sets some error on the field; the
        // test waits for any error at all.
        click(turned, R.id.button_create_account);
        waitFor(() -> error(turned, R.id.edit_email) != null);
        // A fresh server with the same users answers the retried check, which must replace the
        // earlier failure with the taken-email message.
        startBackend("900", ALICE, "user=bob:bob@example.com:secret");
        click(turned, R.id.button_create_account);
        waitForError(turned, R.id.edit_email, "Email is already registered.");
    }

    @Test
    public void recoveryRefusesAnInvalidOrExpiredCode() throws Exception {
        ActivitySignSync sync = openSignSync();
        String code = sendRecoveryCode(sync, "alice");
        // Choosing between two fixed six-letter codes guarantees the one sent is wrong without
        // having to know the real one.
        reset(sync, code.equals("AAAAAA") ? "BBBBBB" : "AAAAAA");
        waitForError(sync, R.id.edit_security_code, "Invalid code");

        stopBackend();
        backendOutput.clear();
        // A lifetime argument of 0 makes the sent code count as expired by the time it is used.
        startBackend("0", ALICE);
        ActivitySignSync again = openSignSync();
        reset(again, sendRecoveryCode(again, "alice"));
        waitForError(again, R.id.edit_security_code, "Code expired");
    }

    @Test
    public void syncWithTheServerDownSaysTryAgainLater() throws Exception {
        waitFor(logIn("alice", "secret")::isFinishing);
        stopBackend();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_sync_now);
        // The wait is for the second toast of this run, which must be the failure message.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Could not sync. Try again later.", ShadowToast.getTextOfLatestToast());
    }
}
