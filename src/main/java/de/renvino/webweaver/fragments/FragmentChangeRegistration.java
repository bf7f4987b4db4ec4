/*
 * Needs a CourseletMasterActivity host, whose spinner is shown before each of the two requests.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.UserRequest;

/**
 * The user's registration: asks for the profile when shown (ACTION_GET_MY_PROFILE), which the
 * activity hands in through setProfile, and saves the edited name (ACTION_SET_MY_PROFILE).
 */
public class FragmentChangeRegistration extends MasterFragment implements View.OnClickListener {

    EditText editName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_change_registration, container, false);
        editName = mView.findViewById(R.id.editName);
        mView.findViewById(R.id.buttonSave).setOnClickListener(this);
        ((CourseletMasterActivity) getActivity()).showSpinner();
        // The profile is requested again each time the view is recreated, for example on return
        // from the back stack.
        UserRequest.getMyProfileRequest().start(getActivity());
        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        translateTextView(R.id.labelDisplayname, "tutor_display_name");
        translateTextView(R.id.buttonSave, "settings_change_registration");
    }

    public void setProfile(User user) {
        // Only valid after onCreateView has run; before that editName is null.
        editName.setText(user.getName());
    }

    @Override
    public void onClick(View view) {
        // The request carries a new User with only the name set, trimmed: "  x " is sent as "x".
        User user = new User();
        user.setName(editName.getText().toString().trim());
        ((CourseletMasterActivity) getActivity()).showSpinner();
        UserRequest.setMyProfileRequest(user).start(getActivity());
    }
}
