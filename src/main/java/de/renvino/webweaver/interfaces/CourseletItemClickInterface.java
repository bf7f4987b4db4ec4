/*
 * Callback for a click on the list item at a given position.
 */
package de.renvino.webweaver.interfaces;

public interface CourseletItemClickInterface {
    void onItemClick(int position);
}
