/*
 * Launch screen that decides where the app goes next. onCreate runs one-time data migrations,
 * which may hand off to MigrateDataActivity. It also records the device language and stores in
 * SharedData whether the launch came from a share or from a notification. Each onResume optionally
 * shows a debug notice and then calls start. start either resumes a saved login with a token
 * request, verifies an existing session, or waits LOGO_TIME seconds on a background thread before
 * loading languages. API results come back through mApiReceiver, which is registered in onStart
 * and removed in onStop. They lead to openNextScreen, which reads the SharedData flags set in
 * onCreate to pick the next screen, or to openLogin.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import java.util.Locale;

public class StartAppActivity extends StartBaseActivity {

    /**
     * Replaced in each onCreate with an instance bound to the application context;
     * openLoginOrSelectLanguage creates its own local instance instead of using this one.
     */
    static SavedData savedData;
    /**
     * Set to true in onCreate only for one specific package name; nothing here resets it, so once
     * set it stays true for the process.
     */
    public static boolean OPEN_INFO_EXTERNALLY = false;
    public static boolean hasShownUpdateInfo = false;
    /**
     * Seconds the logo stays visible; ShowImageThread multiplies by 1000 for Thread.sleep, so 2
     * gives a 2000 ms pause.
     */
    private final long LOGO_TIME = 2;
    /**
     * The running logo pause, so a return to this screen within it starts no second one.
     */
    private ShowImageThread showImageThread;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 on a fresh install, so both migration blocks below are considered on the
        // first launch.
        int migrateVersion = KeyValueStorage.getIntSetting(this, "KEY_MIGRATE_VERSION", 0);


        if (migrateVersion < 1) {
            // data of an older app version exists and has to be migrated first
            SharedPreferences oldSettings = getSharedPreferences("WebWeaver_Data", MODE_PRIVATE);
            SharedPreferences oldCourseletSettings = getSharedPreferences("CourseletLoader", MODE_PRIVATE);

            // Either old store marks data in the earlier format. The migration activity then takes
            // over and this one finishes before inflating its layout, and the return skips
            // everything below.
            if ( oldSettings.contains("globalSettings")   || oldCourseletSettings.contains("last_sync") ) {
                Intent intent = new Intent(this, MigrateDataActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                // With nothing to migrate the stored version jumps straight to 2. The local
                // migrateVersion still holds the value read earlier, so the message update below
                // also runs in this same launch.
                KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
            }
        }

        if (migrateVersion < 2) {
            // mark messages sent by the user without error as delivered
            String sql = "UPDATE Message SET delivered = 1 WHERE fromMe = 1 AND (errorText = '' OR errorText IS NULL)";
            // Runs only while the stored version is below 2, because the version is stored as 2
            // right after.
            DataSource.exec(sql);
            KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
        }

        setContentView(R.layout.activity_start_app);

        // Info content is opened outside the app only when it is installed under this one package
        // name.
        if (getPackageName().equals("de.renvino.webweaverlizzynet")) {
            OPEN_INFO_EXTERNALLY = true;
        }

        savedData = new SavedData(getApplicationContext());

        SharedPreferences pref = getSharedPreferences("WebWeaverApplication", MODE_PRIVATE);
        // Stores the language code of the device locale on every creation, for example "de" for a
        // German locale.
        pref.edit().putString("deviceLocale", Locale.getDefault().getLanguage()).apply();

        Intent intent = getIntent();

        // A launch from a notification stores its action code in SharedData, where openNextScreen
        // reads it once the login is settled.
        if (intent.hasExtra("EXTRA_NOTIFICATION_ACTION")) {
            SharedData.setNotificationAction(intent.getIntExtra("EXTRA_NOTIFICATION_ACTION", 0));
        }

        String action = intent.getAction();
        String type = intent.getType();

        // Share intents that carry a MIME type go to UploadHelper and are flagged so
        // openNextScreen routes to the data storage screen. Any other launch clears the flag left
        // over from an earlier one.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
                && type != null) {
            SharedData.setDataReceived(true);
            UploadHelper.handleSendIntent(intent, this);
            invalidateOptionsMenu();
        } else {
            SharedData.setDataReceived(false);
        }

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * Pairs with the registration in onStart. API results arriving while stopped do not reach
     * mApiReceiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mApiReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removed in onDestroy rather than onStop because it is registered from ShowImageThread. A
        // language load that finishes while the screen is stopped still reaches
        // openLoginOrSelectLanguage.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Covers the login token and session verification requests started from start, plus the
        // responsible-host action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGIN_TOKEN");
        filter.addAction("ACTION_GET_RESPONSIBLE_HOST");
        filter.addAction("ACTION_VERIFY_SESSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, filter);
    }


    /**
     * Picks the screen after a confirmed or offline login, in priority order: received share data,
     * then a pending notification action, then the plain menu. In the first two cases the menu is
     * started first, without animation, before the target screen. Every path finishes this
     * activity.
     */
    public void openNextScreen() {
        if (SharedData.isDataReceived()) {
            Log.i("openNextScreen", "datastorage");
            startMenu(false);
            Intent iStorage = new Intent(getApplicationContext(), DataStorageActivity.class);
            iStorage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            iStorage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iStorage);
        } else if (SharedData.getNotificationAction() > 0) {
            startMenu(false);
            switch (SharedData.getNotificationAction()) {
                // Action 5 opens the messenger, 1 the email screen, and any other positive value
                // the courselet status screen, which gets the code as an extra.
                case 5:
                    Log.i("openNextScreen", "messenger");
                    Intent intentMessenger = new Intent(getApplicationContext(), MessengerActivity.class);
                    intentMessenger.putExtra("from_login", true);
                    intentMessenger.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentMessenger.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentMessenger);
                    break;
                case 1:
                    Log.i("openNextScreen", "email");
                    Intent intent = new Intent(this, EmailActivity.class);
                    startActivity(intent);
                    break;
                default:
                    Log.i("openNextScreen", "status");
                    Intent status = new Intent(this, CourseletStatusActivity.class);
                    status.putExtra("EXTRA_NOTIFICATION_ACTION", SharedData.getNotificationAction());
                    startActivity(status);
                    break;
            }
            // Cleared so a later pass through openNextScreen falls back to the menu instead of
            // reopening the same target.
            SharedData.setNotificationAction(0);
        } else {
            Log.i("openNextScreen", "menu");
            startMenu(true);
        }
        finish();
    }

    /**
     * Starting the menu counts as having passed onboarding, so openLogin and
     * openLoginOrSelectLanguage skip the onboarding screen on later launches.
     */
    public void startMenu(boolean clearBackStack) {

        KeyValueStorage.storeBooleanSetting(this, "KEY_ONBOARDING_SHOWN", true);

        Intent iMenu = new Intent(getApplicationContext(), CourseletMenuActivity.class);
        iMenu.putExtra("from_login", true);

        // setFlags replaces all flags, but none are set yet; CLEAR_TOP and NEW_TASK are added
        // after it in both cases.
        if (!clearBackStack) {
            // open the menu without transition animation
            iMenu.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        iMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iMenu);
    }


    /**
     * First-time users go to onboarding and everyone else to the login screen; either way this
     * activity finishes.
     */
    public void openLogin() {

        boolean onboardingShown = KeyValueStorage.getBooleanSetting(this, "KEY_ONBOARDING_SHOWN", false);

        if (!onboardingShown) {
            Intent intent = new Intent(getApplicationContext(), OnboardingActivity.class);
            startActivity(intent);
        } else {
            Intent iLogin = new Intent(getApplicationContext(), LoginActivity.class);
            iLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            iLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iLogin);
        }
        finish();
    }

    /**
     * start runs on every resume, so coming back to this screen repeats the login decision. While
     * DebugHelper.isActive is set, start waits until the non-cancelable notice is answered, and
     * choosing cancel switches debug mode off for the process.
     */
    @Override
    public void onResume() {
        super.onResume();


        if (DebugHelper.isActive) {
            Dialog alertDialog;
            AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle("Debug-Version").
                    setMessage("This version collects all network traffic processed by the app to detect errors " +
                            "in the communication between server and app. You can send us the collected data " +
                            "by email using the menu item \"Send data\". The data is not encrypted and contains " +
                            "personal information about your account an especially your learning results. " +
                            "Your data will be analysed only for debugging purpose and after that it will be deleted.")
                    .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                        }

                    }).setNegativeButton(Translator.getTranslation("alert_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DebugHelper.isActive = false;
                            start();
                        }
                    }).setCancelable(false);

            alertDialog = adb.create();
            alertDialog.show();
        } else {
            start();
        }
    }

    /**
     * Three cases in order. A saved login becomes the current login and, when online, is confirmed
     * with a token request; offline it goes straight to openNextScreen. Otherwise a non-empty
     * session id with a current login is verified. Otherwise the logo pause runs. The first two
     * requests end in mApiReceiver callbacks.
     */
    public void start() {
        if (LoginStore.getInstance(this).getSavedLogin() != null) {
            LoginStore.getInstance(this).setCurrentLogin(LoginStore.getInstance(this).getSavedLogin());
            if (NetworkUtility.isConnected(getApplicationContext()))
                UserRequest.loginTokenRequest().start(this);
            else {
                openNextScreen();
            }
        }
        // check if there is a session from a previus login
        else if (!"".equals(LoginStore.getInstance(this).getSessionId()) && LoginStore.getInstance(this).getCurrentLogin() != null) {
            UserRequest.verifySessionRequest().start(this);
        } else if (showImageThread == null || !showImageThread.isAlive()) {
            showImageThread = new ShowImageThread();
            showImageThread.start();
        }
    }

    /**
     * Back sends the user to the home screen and finishes this activity instead of returning to
     * any activity below it.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sleeps off the logo time on a background thread, then switches to the UI thread, because
     * what follows starts activities, shows dialogs and registers a receiver.
     */
    private class ShowImageThread extends Thread {
        @Override
        public void run() {

            try {
                Thread.sleep(LOGO_TIME * 1000);
            } catch (Exception e) {
                // An interrupted sleep is only logged, and the follow-up on the UI thread still
                // runs.
                Log.e(StartAppActivity.class.getName(), e.getMessage());
            }

            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Left with back during the logo: no screen follows and no receiver
                            // outlives onDestroy.
                            if (isFinishing()) {
                                return;
                            }
                            // When languages are already loaded the choice happens at once; no
                            // receiver is registered in that case.
                            if (StructureLoader.getInstance().hasLanguages()) {
                                openLoginOrSelectLanguage();
                            } else {
                                // on first start structure must be loaded
                                // the receiver calls openLoginOrSelectLanguage once languages are available
                                LocalBroadcastManager.getInstance(StartAppActivity.this).registerReceiver(mLanguageChangeReceiver,
                                        new IntentFilter("language-changed"));
                                StructureLoader.getInstance().start();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Registered only by ShowImageThread when no languages were loaded yet, and unregistered in
     * onDestroy.
     */
    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openLoginOrSelectLanguage();
        }
    };

    /**
     * Onboarding takes precedence; after it, a language must be stored before login. Without one,
     * a non-cancelable dialog lists Translator.getAppLanguages(). A tap stores the chosen locale
     * in SavedData and Translator and then calls openLogin.
     */
    public void openLoginOrSelectLanguage() {

        boolean onboardingShown = KeyValueStorage.getBooleanSetting(this, "KEY_ONBOARDING_SHOWN", false);

        if (!onboardingShown) {
            Intent intent = new Intent(getApplicationContext(), OnboardingActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        final SavedData savedData = new SavedData(this);
        String lang = savedData.getSelectedLanguage();
        if (lang == null || lang.isEmpty()) {

            // -----------------------------------------------
            // localization of text is not possible here
            // because language is not loaded from server yet
            // -----------------------------------------------

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setTitle(Translator.getTranslation("start_language_selection", "de"))
                    .setCancelable(false);

            final ArrayAdapter<Language> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
            arrayAdapter.addAll(Translator.getAppLanguages());
            alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Language lang = arrayAdapter.getItem(which);
                    // A null item leaves no language stored and opens no further screen.
                    if (lang != null) {
                        savedData.setSelectedLanguage(lang.getLocale());
                        Translator.selectedLanguage = lang.getLocale();
                        Translator.setCurrentLanguage(Translator.selectedLanguage);
                        openLogin();
                    }
                }
            });
            alertDialog.show();

        } else {
            openLogin();
        }
    }

    /**
     * Called after a successful token or session check and simply continues to openNextScreen.
     */
    public void showLoginConfirmation() {
        openNextScreen();
    }


    /**
     * Either confirmed action leads on to openNextScreen, and other successes are ignored. Any
     * failure, whatever its action, sends the user to openLogin.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            // A switch on a null String throws a NullPointerException, so a broadcast without an
            // action returns here first.
            if (intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_VERIFY_SESSION":
                case "ACTION_LOGIN_TOKEN":
                    showLoginConfirmation();
                    break;
            }
        }

        @Override
        public void onFailed(Intent intent) {
            openLogin();
        }

        @Override
        public void onAnyResult(Intent intent) {

        }
    };


}
