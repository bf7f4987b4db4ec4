/*
 * Builds the list of courselets the current user has completed, for display through the inherited
 * adapter. loadCourses reads the stored CourseletResult rows for the current login that have
 * completed = 1 and a login starting with "pool", and resolves each courselet id to a copy through
 * structureLoader. It marks each resolved copy as assigned, and adds a single translated
 * placeholder entry when nothing resolves.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;

import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;

/**
 * Liefert die abgeschlossenen Courselets des aktuellen Benutzers.
 */
public class CourseletFinishedAdapter extends CourseletMarkedAdapter
{

	public CourseletFinishedAdapter(Context context)
    {
		super(context);
	}

	@Override
	public void loadCourses()
    {
        // A fresh list is made on each call, so reloading replaces the earlier entries instead of
        // adding to them.
        courses = new ArrayList<>();

        ArrayList<AbstractModelObject> results = DataSource.readList("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login LIKE 'pool%' AND completed = 1");

        for (int i = 0; i < results.size(); i++)
        {
            Courselet selCourselet = structureLoader.getCourseletCopy(((CourseletResult) results.get(i)).getCourseletId());
            // A result whose courselet id yields no copy is skipped instead of adding a null
            // entry.
            if (selCourselet != null)
            {
                selCourselet.setAssigned(true);
                courses.add(selCourselet);
            }
        }

        // Checks the listed courselets, so results that all fail to resolve also get the
        // placeholder.
        if (courses.size() == 0)
        {
            Courselet tempCourselet = new Courselet();
            tempCourselet.setTitle(Translator.getTranslation("status_actual_none"));
            tempCourselet.setAssigned(true);
            courses.add(tempCourselet);
        }
	}
}
