package de.renvino.webweaver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;

/**
 * The login form. The host look-up (ACTION_GET_RESPONSIBLE_HOST, whose failure the start's
 * receiver reports through openLogin) is followed by the login (ACTION_LOGIN); a success leads on
 * through openNextScreen, a failure keeps the form with a message.
 */
public class LoginActivity extends StartAppActivity implements View.OnClickListener {

    EditText editLogin;
    EditText editPassword;
    CheckBox checkOwnDevice;

    ApiReceiver mLoginReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            openNextScreen();
        }

        @Override
        public void onFailed(Intent intent) {
            openLogin();
        }

        @Override
        public void onAnyResult(Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start's plain-intent branch would forget a share made before the login.
        boolean dataReceived = SharedData.isDataReceived();
        super.onCreate(savedInstanceState);
        SharedData.setDataReceived(dataReceived);
        setContentView(R.layout.activity_login);
        editLogin = findViewById(R.id.editLogin);
        editPassword = findViewById(R.id.editPassword);
        checkOwnDevice = findViewById(R.id.checkboxPersonalDevice);
        checkOwnDevice.setChecked(new SavedData(this).getBoolean("ownDevice"));
        findViewById(R.id.buttonLogin).setOnClickListener(this);

        ((TextView) findViewById(R.id.textLoginTitle)).setText(Translator.getTranslation("login_title"));
        editLogin.setHint(Translator.getTranslation("login_user"));
        editPassword.setHint(Translator.getTranslation("login_password"));
        checkOwnDevice.setText(Translator.getTranslation("settings_personal_device"));
        ((TextView) findViewById(R.id.buttonLogin)).setText(Translator.getTranslation("login_button"));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, new IntentFilter("ACTION_LOGIN"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
    }

    /**
     * The form waits for the user instead of the start's checks.
     */
    @Override
    public void start() {
    }

    /**
     * This is the login already: a failed look-up or login keeps the form and tells so.
     */
    @Override
    public void openLogin() {
        Toast.makeText(this, Translator.getTranslation("login_failed"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        if (!NetworkUtility.checkNetwork(this)) {
            Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_LONG).show();
            return;
        }
        String login = editLogin.getText().toString().trim();
        if (!login.contains("@")) {
            login += addDomainToUserIfMissing;
        }
        new SavedData(this).setBoolean("ownDevice", checkOwnDevice.isChecked());
        UserRequest.loginRequest(login, editPassword.getText().toString(), checkOwnDevice.isChecked()).start(this);
    }
}
