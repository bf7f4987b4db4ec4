/*
 * A mail as stored in the Email table, and also parcelable so it can travel on an intent. The
 * parcel form is nine strings, two flags written as ints, then the attachment count followed by a
 * name and a server id for each attachment. The constructor and writeToParcel must keep exactly
 * this layout in step.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.orm.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail as a row of the Email table; its attachments come only with the full mail.
 */
public class Email extends AbstractModelObject implements Parcelable {

    String user;
    String folderId;
    String id;
    String messageId;
    String subject;
    String fromName;
    String fromAddress;
    String date;
    String body;
    boolean unread;
    boolean hasAttachment;
    /**
     * Starts as an empty list, so writeToParcel can call size() on a mail that never had
     * attachments; a null passed to setAttachments would make writeToParcel throw.
     */
    List<StorageEntry> attachments = new ArrayList<>();

    public Email() {
    }

    protected Email(Parcel in) {
        user = in.readString();
        folderId = in.readString();
        id = in.readString();
        messageId = in.readString();
        subject = in.readString();
        fromName = in.readString();
        fromAddress = in.readString();
        date = in.readString();
        body = in.readString();
        // Booleans travel as ints: 1 is true and anything else is false.
        unread = in.readInt() == 1;
        hasAttachment = in.readInt() == 1;
        // The count comes first, then the pairs; two attachments give 2, name, id, name, id.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates the arguments from left to right, so the name is read before the
            // server id, matching the write order.
            attachments.add(new StorageEntry(in.readString(), in.readString()));
        }
    }

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public String getDate() {
        return date;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean getHasAttachment() {
        return hasAttachment;
    }

    public List<StorageEntry> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<StorageEntry> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(folderId);
        dest.writeString(id);
        dest.writeString(messageId);
        dest.writeString(subject);
        dest.writeString(fromName);
        dest.writeString(fromAddress);
        dest.writeString(date);
        dest.writeString(body);
        dest.writeInt(unread ? 1 : 0);
        dest.writeInt(hasAttachment ? 1 : 0);
        // The count written here tells the reader how many name and id pairs follow.
        dest.writeInt(attachments.size());
        for (StorageEntry attachment : attachments) {
            dest.writeString(attachment.getName());
            dest.writeString(attachment.getServerId());
        }
    }
}
