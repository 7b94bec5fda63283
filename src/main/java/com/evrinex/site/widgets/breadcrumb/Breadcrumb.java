/*
 * Holds the links of a breadcrumb trail in insertion order, read back by zero-based index.
 */
package com.evrinex.site.widgets.breadcrumb;

import java.util.ArrayList;
import java.util.List;

public class Breadcrumb {
    private List<UILink> uiLinks = new ArrayList<UILink>();

    public void add(UILink uiLink) {
        uiLinks.add(uiLink);
    }

    /**
     * Appends the given links after the existing ones, in the given list's order.
     */
    public void addAll(List<UILink> uiLinks) {
        this.uiLinks.addAll(uiLinks);
    }

    public UILink get(int index) {
        return uiLinks.get(index);
    }

    public int size() {
        return uiLinks.size();
    }

    public void clear() {
        uiLinks.clear();
    }
}
