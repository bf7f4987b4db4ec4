/*
 * A list screen that shows the structure's help courselets under the MENU_HELP title, overriding
 * only the two hooks of CourseletListActivity.
 */
package de.renvino.webweaver;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.List;

/**
 * Lists the help courselets.
 */
public class HelpActivity extends CourseletListActivity {

    @Override
    protected String getTitleKey() {
        return "MENU_HELP";
    }

    @Override
    protected List<Courselet> getCourselets() {
        return StructureLoader.getInstance().getHelp();
    }
}
