/*
 * Screen for joining, viewing and leaving a tutor's course. onCreate binds the views, and
 * updateVisibility shows either the has-tutor sections or the no-tutor section based on
 * CourseletUtils.hasTutor. Joining sends a group join request. Its success starts a reload, and
 * the reload's success shows a message and refreshes the tutor name and layout. A profile request
 * opens a FragmentTutorDetail, and failures hide the spinner and show an error; the actions added
 * in getApiIntentFilter route these results to onApiSuccess and onApiFailed.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentTutorDetail;
import de.renvino.webweaver.utility.CourseletUtils;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

public class TutorActivity extends CourseletMasterActivity implements View.OnClickListener {

    TextView textTutorName;
    LinearLayout layoutJoinTutor, layoutNoTutor, layoutTutor, layoutLeaveTutor;
    EditText editTutorCode, editNoTutorCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutor);

        textTutorName = findViewById(R.id.textTutor);
        // The name comes from stored settings, not from a request, so it is read again after each
        // reload.
        textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));
        findViewById(R.id.buttonViewTutor).setOnClickListener(this);
        findViewById(R.id.buttonEmail).setOnClickListener(this);
        findViewById(R.id.buttonLeaveTutor).setOnClickListener(this);
        findViewById(R.id.buttonNoChangeTutor).setOnClickListener(this);

        layoutNoTutor = findViewById(R.id.layoutNoTutor);
        layoutTutor = findViewById(R.id.layoutTutor);
        layoutJoinTutor = findViewById(R.id.layoutJoinTutor);
        layoutLeaveTutor = findViewById(R.id.layoutLeaveTutor);


        findViewById(R.id.buttonChangeTutor).setOnClickListener(this);

        editTutorCode = findViewById(R.id.editTutorCode);
        editNoTutorCode = findViewById(R.id.editNoTutorCode);

        updateBackActivity();


        updateVisibility();

    }


    /**
     * Hides every section first and then shows only those matching the current state, so repeated
     * calls never leave a stale section visible. With a tutor the tutor, join and leave sections
     * show; without one, only the no-tutor section. labelChangeExplanation2 is hidden in both
     * cases.
     */
    public void updateVisibility(){

        findViewById(R.id.buttonEmail).setVisibility(CourseletUtils.hasTutor() ? View.VISIBLE : View.GONE);

        findViewById(R.id.labelChangeExplanation2).setVisibility(View.GONE);
        layoutNoTutor.setVisibility(View.GONE);
        layoutTutor.setVisibility(View.GONE);
        layoutJoinTutor.setVisibility(View.GONE);
        layoutLeaveTutor.setVisibility(View.GONE);

        if(CourseletUtils.hasTutor()){
            layoutTutor.setVisibility(View.VISIBLE);
            layoutJoinTutor.setVisibility(View.VISIBLE);
            layoutLeaveTutor.setVisibility(View.VISIBLE);
        } else {
            layoutNoTutor.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        setToolbarTitleKey("course_title");
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Sets each label from a translation key. The two texts containing markup are rendered with
     * Html.fromHtml and null-checked in case the view is absent from the layout.
     */
    @Override
    public void updateTranslations() {
        super.updateTranslations();

        ((TextInputLayout)findViewById(R.id.editTutorCodeWrapper)).setHint(Translator.getTranslation("tutor_course_code"));

        ((TextInputLayout)findViewById(R.id.editNoTutorCodeWrapper)).setHint(Translator.getTranslation("tutor_course_code"));

        translateTextView(R.id.buttonViewTutor, "tutor_view_profile");
        translateTextView(R.id.labelTutorExplanation, "tutor_explanation2");

        translateTextView(R.id.buttonEmail, "tutor_start_message");

        translateTextView(R.id.labelChangeExplanation, "tutor_change_explanation");
        translateTextView(R.id.buttonChangeTutor, "tutor_change_label");

        String changeExplanation = Translator.getTranslation("tutor_change_explanation1");
        TextView changeExplanationView = findViewById(R.id.labelChangeExplanation2);
        if(changeExplanationView != null){
            changeExplanationView.setText(Html.fromHtml(changeExplanation, Html.FROM_HTML_MODE_COMPACT));
        }


        translateTextView(R.id.titleTutorChange, "tutor_change_label");
        translateTextView(R.id.titleNoTutorHeader, "course_heading");
        translateTextView(R.id.labelNoTutorExplanation, "course_explanation");

        translateTextView(R.id.labelNoTutorExplanation2, "course_explanation2");
        String courseExplanation = Translator.getTranslation("course_explanation3");
        TextView courseExplanationView = findViewById(R.id.labelNoTutorExplanation3);
        if(courseExplanationView != null){
            courseExplanationView.setText(Html.fromHtml(courseExplanation, Html.FROM_HTML_MODE_COMPACT));
        }

        translateTextView(R.id.buttonNoChangeTutor, "course_enter_label");

        translateTextView(R.id.titleTutorHeader, "tutor_heading");

        translateTextView(R.id.titleTutorLeave, "leave_course_heading");
        translateTextView(R.id.labelLeaveExplanation, "leave_course_explanation");
        translateTextView(R.id.buttonLeaveTutor, "leave_course_label");

    }

    /**
     * Requests the profile of the stored moderator login. The spinner is hidden in onApiSuccess,
     * where the detail fragment opens, or in onApiFailed.
     */
    public void showTutor() {
        showSpinner();
        MessengerRequest.getProfileRequest(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN")).start(this);
    }

    public void startEmail() {
        Intent i = new Intent(this, EmailActivity.class);
        i.putExtra(EmailActivity.KEY_START_WITH_COMPOSE, true);
        startActivity(i);
    }

    /**
     * Hides the keyboard before the request is sent. The text is trimmed, so spaces around the
     * entered code are dropped.
     */
    public void joinTutor(EditText editText){
        showSpinner();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        joinTutor(editText.getText().toString().trim());

    }

    /**
     * Builds the group address from the code: "AB12" becomes "AB12@groups." followed by
     * addDomainToUserIfMissing without its first character. An empty code is sent as it is. No
     * spinner is shown here, unlike in the EditText overload.
     */
    public void joinTutor(String groupCode){
        UserRequest.joinGroupRequest(String.format("%s@groups." + StartBaseActivity.addDomainToUserIfMissing.substring(1), groupCode)).start(this);
    }

    /**
     * Asks for confirmation first; the cancel button just closes the dialog.
     */
    public void leaveTutor(){

        Dialog alertDialog;
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(Translator.getTranslation("leave_course_alert_title"))
                .setMessage(Translator.getTranslation("leave_course_alert_text"))
                .setPositiveButton(Translator.getTranslation("leave_course_alert_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // leaving the course means joining the placeholder group
                        joinTutor("0000");
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null);

        alertDialog = adb.create();
        alertDialog.show();

    }

    /**
     * Both code fields use the same join flow. buttonChangeTutor reads the field in the tutor
     * section, and buttonNoChangeTutor reads the field in the no-tutor section.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonViewTutor:
                showTutor();
                break;
            case R.id.buttonEmail:
                startEmail();
                break;
            case R.id.buttonChangeTutor:
                joinTutor(editTutorCode);
                break;
            case R.id.buttonLeaveTutor:
                leaveTutor();
                break;
            case R.id.buttonNoChangeTutor:
                joinTutor(editNoTutorCode);
                break;
        }

    }

    /**
     * Adds the reload, join and profile actions handled below to the filter from the base class.
     */
    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_RELOAD");
        intentFilter.addAction("ACTION_JOIN_GROUP");
        intentFilter.addAction("ACTION_GET_PROFILE");
        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {

        // A reload started after a successful join ends here. After leaving, hasTutor is false and
        // the leave message appears; otherwise the enter message appears.
        if ("ACTION_RELOAD".equals(intent.getAction())) {

            hideSpinner();

            String title, message;

            if(!CourseletUtils.hasTutor()) {
                title = Translator.getTranslation("course_leave");
                message = Translator.getTranslation("course_leave_message");
            } else {
                title = Translator.getTranslation("course_enter");
                message = Translator.getTranslation("course_enter_message");
            }


            showMessage(title, message);

            textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));

            updateVisibility();

        } else if ("ACTION_JOIN_GROUP".equals(intent.getAction())) {
            // The join itself shows nothing, and the spinner stays up until the reload that
            // refreshes the tutor data finishes.
            UserRequest.reloadRequest().start(this);

        } else if ("ACTION_GET_PROFILE".equals(intent.getAction())) {

            hideSpinner();
            // The profile arrives as a parcel in EXTRA_RESPONSE_PARCEL. The fragment is added over
            // frameContent and put on the back stack, so back closes it.
            User user = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
            FragmentTutorDetail fragment = new FragmentTutorDetail();
            fragment.setModerator(user);

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                    .add(R.id.frameContent, fragment, "Units")
                    .addToBackStack(null).commit();

        }

        // The base class handles every success after the screen-specific handling above.
        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        // Hidden first because both the profile flow and the join flow leave it showing.
        hideSpinner();

        super.onApiFailed(intent);

        if (intent.hasExtra("EXTRA_ERROR")) {
            ApiError error = intent.getParcelableExtra("EXTRA_ERROR");
            // Code 110 gets its own message and returns early, skipping the generic message and
            // updateVisibility; any other code falls through.
            switch (error.getErrorCode()) {
                case 110:
                    showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_tutor_not_found"));
                    return;
            }
        }

        // The generic refresh message appears only while online; offline no message is added here.
        if (NetworkUtility.isConnected(this)) {
            showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("refresh_failed"));
        }
        // Rebuilds the layout from hasTutor so it matches whatever state the failed request left
        // behind.
        updateVisibility();


    }
}
