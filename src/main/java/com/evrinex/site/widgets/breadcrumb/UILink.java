package com.evrinex.site.widgets.breadcrumb;

/**
 * One link of a breadcrumb. A null href shows the name as plain text.
 */
public class UILink {

    /** The first link of a breadcrumb, back to the home page. */
    public static final UILink SEEK_HOME_LINK = new UILink("Home", "/", null, "Home");

    private String displayName;
    private String href;
    private String target;
    private String title;

    /**
     * @param displayName the link text
     * @param href the link address, or null for plain text
     * @param target the window the link opens in, or null for the same one
     * @param title the tooltip
     */
    public UILink(String displayName, String href, String target, String title) {
        this.displayName = displayName;
        this.href = href;
        this.target = target;
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }
}
