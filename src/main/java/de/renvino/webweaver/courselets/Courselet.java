/*
 * Holds a courselet's id, set only by the two-argument constructor, a title that setTitle may
 * change, and an assigned mark.
 */
package de.renvino.webweaver.courselets;

/**
 * One lesson of the course structure; shown by its title.
 */
public class Courselet {

    /**
     * Object's equals is kept, so list and queue lookups match the same instance, not an equal id.
     */
    private String id;
    private String title;
    private boolean assigned;

    public Courselet() {
    }

    public Courselet(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    @Override
    public String toString() {
        return title;
    }
}
