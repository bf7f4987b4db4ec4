package de.renvino.webweaver.adapter;

/**
 * One button of the main menu: title, image, the tag its click reports, and an optional badge.
 */
public class MenuButtonContent {

    final String title;
    final int drawable;
    final String tag;
    String badgeText;

    public MenuButtonContent(String title, int drawable, String tag) {
        this.title = title;
        this.drawable = drawable;
        this.tag = tag;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }
}
