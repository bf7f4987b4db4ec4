/*
 * Builds the mail requests as anonymous subclasses, each with its own onResult for the answer's
 * result object. The folder and mail list answers go to DataSource keyed on the current login
 * (and, for mails, the folder), while reading a mail or exporting an attachment puts a parcel on
 * the intent. All of this runs inside requestFinished, so it is done before the broadcast goes
 * out.
 */
package de.renvino.webweaver.api.requests;

import android.content.ContentValues;
import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Mail requests. Folders and mail lists are stored in the database before their broadcast, since
 * EmailActivity reads them from there.
 */
public class EmailRequest extends ApiRequest {

    /**
     * Package-private: requests are made only through the static factories.
     */
    EmailRequest(String action, String method, JSONObject params) {
        super(action, method, params);
    }

    /**
     * ACTION_GET_EMAIL_STATE: stores the number of unread mails as KEY_UNREAD_EMAILS.
     */
    public static ApiRequest getStateRequest() {
        // The state request adds nothing to the intent; receivers read the count from
        // KEY_UNREAD_EMAILS.
        return new EmailRequest("ACTION_GET_EMAIL_STATE", "getEmailState", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // getInt throws when "unread" is missing, and requestFinished then turns the
                // result into ERROR.
                KeyValueStorage.storeIntSetting(context, "KEY_UNREAD_EMAILS", answer.getInt("unread"));
            }
        };
    }

    public static ApiRequest getFoldersRequest() {
        return new EmailRequest("ACTION_GET_EMAIL_FOLDERS", "getFolders", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // The login is taken when the answer comes in, not when the request is built.
                String user = LoginStore.getInstance(context).getCurrentLogin();
                ContentValues common = new ContentValues();
                common.put("user", user);
                // The where clause and the common values are both keyed on the current login, so
                // the folder rows are tied to the user who is logged in at that moment.
                DataSource.replace("MailFolder", "user = ?", new String[]{user}, answer.getJSONArray("folders"), common);
            }
        };
    }

    /**
     * folderId is final because the anonymous onResult uses it to key the stored mails.
     */
    public static ApiRequest getEmailsRequest(final String folderId) {
        return new EmailRequest("ACTION_GET_EMAILS", "getEmails", params("folderId", folderId)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                String user = LoginStore.getInstance(context).getCurrentLogin();
                ContentValues common = new ContentValues();
                common.put("user", user);
                common.put("folderId", folderId);
                // Keyed on both user and folder, so the mails of other folders are left out of
                // this call.
                DataSource.replace("Email", "user = ? AND folderId = ?", new String[]{user, folderId}, answer.getJSONArray("emails"), common);
            }
        };
    }

    /**
     * ACTION_READ_EMAIL with the full mail (body and attachments) in EXTRA_RESPONSE_PARCEL; the
     * server marks it read.
     */
    public static ApiRequest readEmailRequest(String id, String folderId, String messageId) {
        return new EmailRequest("ACTION_READ_EMAIL", "readEmail", params("id", id, "folderId", folderId, "messageId", messageId)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // The parcelled mail carries only the body and the attachments; its other strings
                // stay null and unread stays false.
                Email email = new Email();
                email.setBody(answer.getString("body"));
                JSONArray attachments = answer.getJSONArray("attachments");
                // A missing name or serverId in any attachment throws, and the whole result
                // becomes ERROR with no parcel.
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);
                    email.getAttachments().add(new StorageEntry(attachment.getString("name"), attachment.getString("serverId")));
                }
                result.putExtra("EXTRA_RESPONSE_PARCEL", email);
            }
        };
    }

    public static ApiRequest sendEmailRequest(String login, String subject, String body, List<String> attachmentIds) {
        // No onResult, so a success carries only EXTRA_RESULT "OK"; the attachment ids go as a
        // JSON array of strings.
        return new EmailRequest("ACTION_SEND_EMAIL", "sendEmail",
                params("to", login, "subject", subject, "body", body, "attachments", new JSONArray(attachmentIds)));
    }

    /**
     * ACTION_EXPORT_SESSION_FILE_EMAIL with the attachment as ApiFile (name, download URL) in
     * EXTRA_RESPONSE_PARCEL.
     */
    public static ApiRequest exportSessionFileRequest(String folderId, String messageId, final String serverId) {
        // serverId is final so that onResult can copy it into the file, because the answer gives
        // only name and url.
        return new EmailRequest("ACTION_EXPORT_SESSION_FILE_EMAIL", "exportSessionFile",
                params("folderId", folderId, "messageId", messageId, "serverId", serverId)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // The upload URL stays null on this file.
                ApiFile file = new ApiFile();
                file.setName(answer.getString("name"));
                file.setServerId(serverId);
                file.setDownloadUrl(answer.getString("url"));
                result.putExtra("EXTRA_RESPONSE_PARCEL", file);
            }
        };
    }
}
