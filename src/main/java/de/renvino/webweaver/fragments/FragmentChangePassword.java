/*
 * Password change form: the new password must equal its repetition before changePasswordRequest
 * starts with the old and the new one; the host must be a CourseletMasterActivity, whose spinner
 * is shown first.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.Translator;

/**
 * Old password, new password and its repetition; the server checks the old one
 * (ACTION_CHANGE_PASSWORD), and the activity shows the answer.
 */
public class FragmentChangePassword extends MasterFragment implements View.OnClickListener {

    EditText editOldPassword;
    EditText editNewPassword;
    EditText editRepeatPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_change_password, container, false);
        editOldPassword = mView.findViewById(R.id.editOldPassword);
        editNewPassword = mView.findViewById(R.id.editNewPassword);
        editRepeatPassword = mView.findViewById(R.id.editRepeatPassword);
        mView.findViewById(R.id.buttonSave).setOnClickListener(this);
        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        translateHint(R.id.editOldPassword, "settings_old_password");
        translateHint(R.id.editNewPassword, "settings_new_password");
        translateHint(R.id.editRepeatPassword, "settings_repeat_password");
        translateTextView(R.id.buttonSave, "settings_change_password");
    }

    @Override
    public void onClick(View view) {
        String newPassword = editNewPassword.getText().toString();
        // Only the two new fields are compared, exactly and untrimmed; on a mismatch no request is
        // made, and two empty fields count as equal and are sent.
        if (!newPassword.equals(editRepeatPassword.getText().toString())) {
            Toast.makeText(getActivity(), Translator.getTranslation("error_password_repeat"), Toast.LENGTH_LONG).show();
            return;
        }
        ((CourseletMasterActivity) getActivity()).showSpinner();
        // The old password is not checked here; it goes to the server as typed, and the cast
        // before this line throws ClassCastException under any other host activity.
        UserRequest.changePasswordRequest(editOldPassword.getText().toString(), newPassword).start(getActivity());
    }
}
