package de.renvino.webweaver.courselets;

import java.util.List;

public class CourseletSection {

    private final List<CourseletUnit> units;
    private boolean loading;

    public CourseletSection(List<CourseletUnit> units) {
        this.units = units;
    }

    public List<CourseletUnit> getUnits() {
        return units;
    }

    /**
     * Marks the section while its courselets are queued for download.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
