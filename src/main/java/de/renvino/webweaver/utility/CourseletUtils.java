/*
 * Reads CourseletResult rows of the current login through DataSource, using where-clauses built
 * from the escaped login. The methods either count or list open assigned rows and corrected or
 * conversation rows. hasTutor reads a stored flag instead.
 */
package de.renvino.webweaver.utility;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.orm.DataSource;

import java.util.ArrayList;

public class CourseletUtils {
	public static int assignedCount() {
		// Counts only logins starting with "pool", while assignedCourselets also matches the
		// "p%.%@%" pattern, so this count can be smaller than that list's size.
		return DataSource.getCount("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login LIKE 'pool%' AND (completed = 0 OR completed is null)");
	}

	public static int unreadCorrectedCount() {
		return DataSource.getCount("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (corrected = 1 OR conversation = 1) AND unread = 1 ORDER BY updateTimestamp DESC, _id DESC");
	}

	public static ArrayList<CourseletResult> assignedCourselets() {
		return (ArrayList<CourseletResult>) (ArrayList) DataSource.readList("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (login LIKE 'pool%' OR login LIKE 'p%.%@%') AND (completed = 0 OR completed is null)");
	}

	public static ArrayList<CourseletResult> correctedCourselets() {
		return (ArrayList<CourseletResult>) (ArrayList) DataSource.readList("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (corrected = 1 OR conversation = 1) ORDER BY updateTimestamp DESC, _id DESC");
	}

	public static ArrayList<CourseletResult> unreadCorrectedCourselets() {
		return (ArrayList<CourseletResult>) (ArrayList) DataSource.readList("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (corrected = 1 OR conversation = 1) AND unread = 1 ORDER BY updateTimestamp DESC, _id DESC");
	}

	public static boolean hasTutor() {
		// False when the setting was never stored.
		return KeyValueStorage.getBooleanSetting(WebWeaverApplication.getContext(), "KEY_MODERATOR_IS_TUTOR", false);
	}
}
