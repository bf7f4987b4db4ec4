/*
 * Shows the translated intro text and a next button. A click opens the login screen and closes
 * this one, so back does not return to the introduction.
 */
package de.renvino.webweaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.renvino.webweaver.utility.Translator;

/**
 * Introduces the app until the menu was reached once; its button leads on to the login.
 */
public class OnboardingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        ((TextView) findViewById(R.id.textOnboarding)).setText(Translator.getTranslation("onboarding_text"));
        TextView buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setText(Translator.getTranslation("onboarding_next"));
        buttonNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Starting from the application context requires NEW_TASK, because it is not an activity
        // context; CLEAR_TOP removes any screens above an existing login screen.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
