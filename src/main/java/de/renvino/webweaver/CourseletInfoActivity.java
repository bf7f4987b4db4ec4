/*
 * A list screen that shows the structure's info courselets under the MENU_INFO title, in place of
 * every unit's courselets.
 */
package de.renvino.webweaver;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.List;

/**
 * Lists the info courselets.
 */
public class CourseletInfoActivity extends CourseletListActivity {

    @Override
    protected String getTitleKey() {
        return "MENU_INFO";
    }

    @Override
    protected List<Courselet> getCourselets() {
        return StructureLoader.getInstance().getInfo();
    }
}
