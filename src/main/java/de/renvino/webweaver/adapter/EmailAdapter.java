/*
 * Binds a list of mails to rows of the list_item_email layout, reusing recycled rows where the
 * list view offers them. Each row shows the subject, sender name and date, with the subject in
 * bold only for an unread mail. A click on a row passes its position to the item click interface,
 * if one has been set.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail list: subject, sender and date, unread mails in bold. A row's click goes to the item
 * click interface.
 */
public class EmailAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final, because setEmails swaps in a new list; every count and row lookup reads whichever
     * list is held at that moment.
     */
    private List<Email> emails;
    private CourseletItemClickInterface itemClickInterface;

    public EmailAdapter(Context context, List<Email> emails) {
        this.context = context;
        this.emails = emails;
    }

    public void setItemClickInterface(CourseletItemClickInterface itemClickInterface) {
        this.itemClickInterface = itemClickInterface;
    }

    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    @Override
    public int getCount() {
        return emails.size();
    }

    @Override
    public Object getItem(int position) {
        return emails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when a mail moves within the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.list_item_email, parent, false);
        Email email = emails.get(position);
        TextView subject = view.findViewById(R.id.textSubject);
        subject.setText(email.getSubject());
        // The style is set in both cases because a recycled row may still be bold from the unread
        // mail it showed before.
        subject.setTypeface(null, email.getUnread() ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.textFrom)).setText(email.getFromName());
        ((TextView) view.findViewById(R.id.textDate)).setText(email.getDate());
        // A new listener is set on each bind so that a recycled row reports its current position
        // and not the one it was inflated for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that come before setItemClickInterface has been called are dropped.
                if (itemClickInterface != null) {
                    itemClickInterface.onItemClick(position);
                }
            }
        });
        return view;
    }
}
