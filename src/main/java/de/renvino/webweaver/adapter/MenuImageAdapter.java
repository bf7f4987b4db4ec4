/*
 * Feeds the main menu's grid from a list of MenuButtonContent, one grid cell per entry, with
 * image, title and an optional badge. Every cell gets the same click listener and carries the
 * entry's tag as its view tag, so the listener tells the buttons apart by tag and not by position.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renvino.webweaver.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu's grid: each button carries its MenuButtonContent tag and reports its click to the
 * listener.
 */
public class MenuImageAdapter extends BaseAdapter {

    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Starts empty, so the grid shows no cells until setButtonList is called.
     */
    private List<MenuButtonContent> buttonList = new ArrayList<>();

    public MenuImageAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setButtonList(List<MenuButtonContent> buttonList) {
        this.buttonList = buttonList;
    }

    @Override
    public int getCount() {
        return buttonList.size();
    }

    @Override
    public Object getItem(int position) {
        return buttonList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.menu_grid_item, parent, false);
        MenuButtonContent content = buttonList.get(position);
        ((ImageView) view.findViewById(R.id.menuImage)).setImageResource(content.drawable);
        ((TextView) view.findViewById(R.id.menuTitle)).setText(content.title);
        TextView badge = view.findViewById(R.id.menuBadge);
        badge.setText(content.badgeText);
        // Only a null badge text hides the badge; an empty string still leaves it visible.
        badge.setVisibility(content.badgeText == null ? View.GONE : View.VISIBLE);
        // The shared listener reads this tag to know which button was pressed.
        view.setTag(content.tag);
        // The listener is given once per bind, so recycled cells keep working after being rebound
        // to another entry.
        view.setOnClickListener(clickListener);
        return view;
    }
}
