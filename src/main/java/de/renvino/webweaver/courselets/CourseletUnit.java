/*
 * Groups the courselets of one unit in a section, keeping the passed list itself rather than a
 * copy.
 */
package de.renvino.webweaver.courselets;

import java.util.List;

public class CourseletUnit {

    private final List<Courselet> courselets;

    public CourseletUnit(List<Courselet> courselets) {
        this.courselets = courselets;
    }

    public List<Courselet> getCourselets() {
        return courselets;
    }
}
