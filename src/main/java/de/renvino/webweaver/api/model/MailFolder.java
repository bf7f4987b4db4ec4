package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.Translator;

/**
 * A mail folder as a row of the MailFolder table; its name is a Translator key.
 */
public class MailFolder extends AbstractModelObject {

    String user;
    String folderId;
    String name;
    boolean inbox;

    public String getFolderId() {
        return folderId;
    }

    public boolean getInbox() {
        return inbox;
    }

    @Override
    public String toString() {
        return Translator.getTranslation(name);
    }
}
