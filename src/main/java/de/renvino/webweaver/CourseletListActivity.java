/*
 * Shows courselets as a plain text list. onCreate sets up the layout, the back arrow and the
 * translated title, then hands the list from getCourselets to an ArrayAdapter. Subclasses override
 * getTitleKey and getCourselets to show other parts of the structure.
 */
package de.renvino.webweaver;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of the structure's courselets; subclasses list other parts of it.
 */
public class CourseletListActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        updateBackActivity();
        // getTitleKey runs through the subclass override, and setToolbarTitleKey stores the key,
        // so updateTranslations can relabel the title after a language change.
        setToolbarTitleKey(getTitleKey());
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getCourselets()));
    }

    protected String getTitleKey() {
        return "MENU_LEKTIONEN";
    }

    protected List<Courselet> getCourselets() {
        List<Courselet> courselets = new ArrayList<>();
        // Flattens the structure in order: sections, then their units, then each unit's
        // courselets; an empty structure gives an empty list.
        for (CourseletSection section : StructureLoader.getInstance().getSections()) {
            for (CourseletUnit unit : section.getUnits()) {
                courselets.addAll(unit.getCourselets());
            }
        }
        return courselets;
    }
}
