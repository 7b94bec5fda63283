/*
 * Filters an Entry by keeping only the links that the subclass's filterLink accepts. The entry's
 * link list is replaced with a new list, and the same object is returned. Null objects, non-Entry
 * objects and calls without a request pass through unchanged. filter is final, so subclasses
 * change only the per-link decision.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class LinkFilter extends BaseFilter implements IFilter {

    protected LinkFilter(Object filterValue) throws InvalidFilterValueException {
        super(filterValue);
    }

    @Override
    public final Object filter(Object object, HttpServletRequest request) {
        if ((object == null) || !(object instanceof Entry) || (request == null)) {
            return object;
        }

        Entry entry = (Entry) object;

        Collection<Link> links = entry.getLinks();

        // Entries with no links are left as they are. If every link is rejected, the entry ends up
        // with an empty list.
        if (links == null || links.isEmpty()) {
            return object;
        }

        List<Link> filteredLinks = new ArrayList<Link>();

        for (Link link : links) {
            // Null links are dropped from the result rather than passed to filterLink.
            if (link == null) {
                continue;
            }

            if (filterLink(link, request)) {
                filteredLinks.add(link);
            }
        }

        entry.setLinks(filteredLinks);

        return object;
    }

    protected abstract boolean filterLink(Link link, HttpServletRequest request);
}
