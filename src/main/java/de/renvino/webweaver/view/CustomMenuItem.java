/*
 * Builds both children in code. The title takes all spare width through its layout weight of 1,
 * and the badge is only as wide as its text. Padding is 12 density-independent pixels converted to
 * pixels, and the badge starts hidden.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the popup menu: a title and a badge number that shows only when positive.
 */
public class CustomMenuItem extends LinearLayout {

    private final TextView title;
    private final TextView badge;

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // At a display density of 2.0 this is 24 pixels on each side. The badge gets half of that,
        // 12 pixels, on its left and right only.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        title = new TextView(context);
        title.setTextSize(16);
        title.setTextColor(0xFF212121);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        badge = new TextView(context);
        badge.setTextColor(0xFFFFFFFF);
        badge.setBackgroundColor(0xFFC62828);
        badge.setPadding(padding / 2, 0, padding / 2, 0);
        badge.setVisibility(GONE);
        addView(badge);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBadge(int count) {
        badge.setText(String.valueOf(count));
        // The text is set for every count, but a count of zero or less keeps the badge hidden.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
