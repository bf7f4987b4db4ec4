/*
 * Renders an Email into its view once both exist: onCreateView and setEmail each call showEmail,
 * which returns early until the other is there. Attachment rows come from
 * list_item_email_attachment, and a tap on a title hands the mail and that entry to the host,
 * which must be an EmailActivity.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.StorageEntry;

/**
 * Shows one mail: sender, date, subject, body and its attachments, which open on a tap.
 */
public class FragmentEmailDisplay extends MasterFragment {

    Email email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_email_display, container, false);
        showEmail();
        return mView;
    }

    /**
     * May be called before the view exists and again when the full mail is in.
     */
    public void setEmail(Email email) {
        this.email = email;
        showEmail();
    }

    public Email getEmail() {
        return email;
    }

    private void showEmail() {
        // Past this check the sender line is built as fromName, then fromAddress in angle
        // brackets.
        if (mView == null || email == null) {
            return;
        }
        ((TextView) mView.findViewById(R.id.textFrom)).setText(email.getFromName() + " <" + email.getFromAddress() + ">");
        ((TextView) mView.findViewById(R.id.textDate)).setText(email.getDate());
        ((TextView) mView.findViewById(R.id.textSubject)).setText(email.getSubject());
        ((TextView) mView.findViewById(R.id.textBody)).setText(email.getBody());

        LinearLayout layoutAttachments = mView.findViewById(R.id.layoutAttachments);
        // Clearing first stops a repeated showEmail from stacking a second set of rows.
        layoutAttachments.removeAllViews();
        // One row per StorageEntry; an email with no attachments leaves the layout empty.
        for (final StorageEntry attachment : email.getAttachments()) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_email_attachment, layoutAttachments, false);
            TextView title = row.findViewById(R.id.textTitle);
            title.setText(attachment.getName());
            title.setOnClickListener(new View.OnClickListener() {
                // email is read at tap time, so the tap uses whatever mail setEmail stored last.
                @Override
                public void onClick(View view) {
                    ((EmailActivity) getActivity()).openAttachment(email, attachment);
                }
            });
            layoutAttachments.addView(row);
        }
    }
}
