/*
 * Displays a moderator's name and login from a User handed in beforehand.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;

/**
 * The tutor's profile: name and login.
 */
public class FragmentTutorDetail extends MasterFragment {

    User moderator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setModerator must run before the view is created: moderator is read right here, and a
        // null one throws NullPointerException.
        mView = inflater.inflate(R.layout.fragment_tutor_detail, container, false);
        ((TextView) mView.findViewById(R.id.textName)).setText(moderator.getName());
        ((TextView) mView.findViewById(R.id.textLogin)).setText(moderator.getLogin());
        return mView;
    }

    public void setModerator(User moderator) {
        // Setting it after the view exists changes nothing on screen.
        this.moderator = moderator;
    }
}
