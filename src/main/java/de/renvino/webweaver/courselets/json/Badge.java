package de.renvino.webweaver.courselets.json;

import de.renvino.webweaver.courselets.Courselet;

import java.util.List;

/**
 * A badge with the courselets that earn it.
 */
public class Badge {

    private final List<Courselet> courselets;

    public Badge(List<Courselet> courselets) {
        this.courselets = courselets;
    }

    public List<Courselet> getCourselets() {
        return courselets;
    }
}
