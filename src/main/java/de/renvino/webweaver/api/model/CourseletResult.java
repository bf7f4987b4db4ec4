package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;

/**
 * The user's state of one courselet, as a row of the CourseletResult table.
 */
public class CourseletResult extends AbstractModelObject {

    long _id;
    String user;
    String login;
    String courseletId;
    boolean completed;
    boolean corrected;
    boolean conversation;
    boolean unread;
    long updateTimestamp;

    public String getCourseletId() {
        return courseletId;
    }
}
