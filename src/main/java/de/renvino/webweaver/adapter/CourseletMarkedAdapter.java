/*
 * Base adapter that shows courselets as one-line titles. The constructor stores the context,
 * fetches the structure loader and then calls loadCourses, so subclasses fill courses there before
 * any row is drawn.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.ArrayList;

/**
 * A list of courselet titles; subclasses choose the courselets in loadCourses, which runs once on
 * creation.
 */
public abstract class CourseletMarkedAdapter extends BaseAdapter {

    protected final Context context;
    protected ArrayList<Courselet> courses = new ArrayList<>();
    protected StructureLoader structureLoader;

    public CourseletMarkedAdapter(Context context) {
        this.context = context;
        structureLoader = StructureLoader.getInstance();
        // Runs inside this constructor, before a subclass's own field initialisers have run, so
        // loadCourses cannot rely on them.
        loadCourses();
    }

    public abstract void loadCourses();

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id no longer matches the same courselet after courses
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row view the list offers; otherwise it inflates the platform's one-line
        // layout.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(courses.get(position).getTitle());
        return view;
    }
}
