/*
 * Shared base for the app's action-bar screens. The language receiver is registered from onCreate
 * to onDestroy and calls updateTranslations. The API receiver is registered only between onResume
 * and onPause and forwards results for the actions in getApiIntentFilter to onApiSuccess,
 * onApiFailed and onAnyApiResult. Subclasses extend that filter and those handlers and call super,
 * so every screen still opens the autologin URL in a browser and restarts at the start screen
 * after a logout. onCreateOptionsMenu builds the popup window that the action_more item opens; the
 * spinner and message dialogs are helpers for subclasses.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.view.CustomMenuItem;

/**
 * Base of the app's screens with an action bar: translated title, the popup menu, a progress
 * spinner and messages. While shown it receives the API results of getApiIntentFilter(); it
 * relabels on "language-changed" and handles the results any screen's popup menu can ask for.
 */
public class CourseletMasterActivity extends AppCompatActivity {

    /**
     * The popup menu's rows (CustomMenuItem views), built by fillMenuContent.
     */
    public View popupMenu;
    /**
     * The window opened by the action_more item. It is replaced on each options-menu rebuild, so
     * onOptionsItemSelected relies on onCreateOptionsMenu having run first.
     */
    private PopupWindow popupWindow;
    /**
     * Created lazily by showSpinner and set back to null by hideSpinner, so the next showSpinner
     * after a hide builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The last key given to setToolbarTitleKey; while it is null, updateTranslations leaves the
     * title alone.
     */
    private String titleKey;

    /**
     * Forwards ApiReceiver's callbacks to the overridable methods below, so subclasses override
     * those methods rather than the receiver.
     */
    private final ApiReceiver apiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            onApiSuccess(intent);
        }

        @Override
        public void onFailed(Intent intent) {
            onApiFailed(intent);
        }

        @Override
        public void onAnyResult(Intent intent) {
            onAnyApiResult(intent);
        }
    };

    private final BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTranslations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's whole lifetime, so a language change made on another
        // screen also relabels this one while it is in the background; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, new IntentFilter("language-changed"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in the foreground, so results that arrive while
        // another screen is shown are not handled here. getApiIntentFilter is read on each resume,
        // so a subclass's added actions apply. onPause must unregister this same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(apiReceiver, getApiIntentFilter());
        updateTranslations();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(apiReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
        // Dismissing here keeps a progress dialog that is still shown from being left attached to
        // the destroyed activity.
        hideSpinner();
        super.onDestroy();
    }

    /**
     * Shows the back arrow in the action bar.
     */
    public void updateBackActivity() {
        // The support action bar can be null, for example with a theme that has none, so each use
        // of it is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setToolbarTitleKey(String key) {
        // The key is stored before the null check, so updateTranslations can reapply it even when
        // there is no action bar.
        titleKey = key;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Translator.getTranslation(key));
        }
    }

    public void translateTextView(int id, String key) {
        Translator.translateTextView((TextView) findViewById(id), key);
    }

    /**
     * Relabels title and menus; subclasses add their views.
     */
    public void updateTranslations() {
        if (titleKey != null) {
            setToolbarTitleKey(titleKey);
        }
        // Makes the framework call onCreateOptionsMenu again, which rebuilds the popup menu with
        // the new translations.
        invalidateOptionsMenu();
    }

    public void showSpinner() {
        showSpinner(false);
    }

    /**
     * A blocking spinner cannot be cancelled by the user; it stays until hideSpinner.
     */
    public void showSpinner(boolean blocking) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Set on every call, so a reused dialog switches between cancellable and blocking. A
        // cancellable dialog that the user closed keeps the field set, so the next call shows that
        // same dialog again.
        progressDialog.setCancelable(!blocking);
        progressDialog.show();
    }

    public void hideSpinner() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showMessage(String title, String message) {
        // A null listener on the OK button simply closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(Translator.getTranslation("alert_ok"), null).create().show();
    }

    /**
     * Goes back to the start screen, which decides where the app goes.
     */
    public void restartApp() {
        Intent intent = new Intent(this, StartAppActivity.class);
        // CLEAR_TOP removes any activities above an existing start screen in the task; finish also
        // closes this screen, so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // Every screen listens for these two actions, because the popup menu on any screen can
        // trigger an autologin or a logout.
        filter.addAction("ACTION_GET_URL_FOR_AUTOLOGIN");
        filter.addAction("ACTION_LOGOUT");
        return filter;
    }

    public void onAnyApiResult(Intent result) {
        // A logout restarts the app whether the request succeeded or failed.
        if ("ACTION_LOGOUT".equals(result.getAction())) {
            restartApp();
        }
    }

    public void onApiSuccess(Intent result) {
        if ("ACTION_GET_URL_FOR_AUTOLOGIN".equals(result.getAction())) {
            // Opens the returned URL in whichever app handles VIEW for it; with no such app, a
            // toast is shown instead of letting ActivityNotFoundException escape.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getStringExtra("EXTRA_TARGET_URL")));
            try {
                startActivity(browser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.info_no_activity, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing by default; subclasses add their failure handling here.
     */
    public void onApiFailed(Intent result) {
    }

    /**
     * Builds the popup menu; each row's click goes to ActionbarUtility.startIntentById.
     */
    public void fillMenuContent(Menu menu) {
        // Inflated anew on every menu rebuild, so the listeners and labels below belong to the
        // newest copy.
        popupMenu = getLayoutInflater().inflate(R.layout.popup_menu, null);
        // A row dismisses its own window, which stays on screen when a later call replaces the field.
        final PopupWindow window = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow = window;
        // Expects the popup layout's root to have a ViewGroup as its first child whose direct
        // children are the rows; only those rows get click listeners.
        ViewGroup rows = (ViewGroup) ((ViewGroup) popupMenu).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    window.dismiss();
                    // The clicked row's view id selects the target in ActionbarUtility.
                    new ActionbarUtility().startIntentById(view.getId(), CourseletMasterActivity.this);
                }
            });
        }
        ((CustomMenuItem) popupMenu.findViewById(R.id.action_debug_send_data)).setTitle(Translator.getTranslation("MENU_SEND_DATA"));
        MenuItem more = menu.findItem(R.id.action_more);
        // findItem returns null when the menu has no action_more item; the title is set only when
        // the item is there.
        if (more != null) {
            more.setTitle(Translator.getTranslation("MENU_MORE"));
        }
    }

    /**
     * Tints the action bar's icons: white on the coloured bar, or dark on a light one.
     */
    public void tintMainMenu(Menu menu, boolean dark) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same drawable resource.
                icon.mutate().setTint(dark ? Color.DKGRAY : Color.WHITE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuContent(menu);
        // Hands ActionbarUtility the popup view that fillMenuContent has just replaced.
        ActionbarUtility.setMenu(popupMenu);
        // false selects white icons for the coloured bar.
        tintMainMenu(menu, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow turned on by updateBackActivity arrives as android.R.id.home and is
        // handled like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_more) {
            // Shows the window built by the last fillMenuContent at the top end corner of the
            // screen.
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END, 0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops an open fragment first; without one the screen closes.
     */
    @Override
    public void onBackPressed() {
        // Uses the framework fragment manager, so only fragments added through getFragmentManager
        // count here.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
}
