/*
 * Resolves a product-page path to an Entry for a DWR client, tidies its attributes for display and
 * records a product-page metric for the request. getEntry picks one of two sources by path: paths
 * under the product pages base folder go through the shared SeekResultsCache, falling back to
 * EntryUtil enrichment, while any other path is resolved to an XML file under the data directory.
 * Both routes run prepareAttributes before captureMetrics reads the current request and response
 * from WebContextFactory.
 */
package com.evrinex.seek.common.dwr;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.ProductPageMetric;
import com.evrinex.seek.common.SeekResultsCache;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.AttributesUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import uk.ltd.getahead.dwr.WebContextFactory;

@Deprecated
public class SeekProductPage {
    private static final Logger LOGGER = Logger.getLogger(SeekProductPage.class);

    /**
     * Returns null for an empty path, for a path holding a '..' segment, and whenever any step
     * throws, since every exception is logged and swallowed here; a metric is captured only on the
     * returns inside the try.
     */
    @Deprecated
    public Entry getEntry(final String inputPath) {
        try {
            if (StringUtil.isEmpty(inputPath)) {
                return null;
            }

            String path = inputPath;

            // Normalizes to a leading slash so the prefix test against the product folder and the
            // data-path concatenation both see the same form, e.g. 'p/x' becomes '/p/x'.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            // Rejects traversal before the path is joined to any base folder.
            if (hasParentSegment(path)) {
                return null;
            }

            String productDir = ProductUtils.getProductPagesBaseFolder(true);

            if (path.startsWith(productDir)) {
                Entry entry;
                // The cache holds the entry after prepareAttributes has already rewritten it in
                // place, so a hit is returned as-is without preparing it again.
                entry = SeekResultsCache.getFromEntryCache(path);
                if (entry == null) {
                    entry = EntryUtil.getEnrichedEntry(path);
                    prepareAttributes(entry);
                    SeekResultsCache.setIntoEntryCache(path, entry);
                }
                captureMetrics(WebContextFactory.get().getHttpServletRequest(),
                        WebContextFactory.get().getHttpServletResponse(), entry);
                return entry;
            } else {
                String dataDir = PathUtil.getDataPath();
                String partAtomFilePath = dataDir + path;

                // Lists the stored files for this path and takes the file name of the first one
                // ending in '.xml', appending it to dataDir + path; e.g. path '/parts/a/' with
                // identifier 'x\parts\a\atom.xml' gives dataDir + '/parts/a/atom.xml'. If none
                // ends in '.xml', the unchanged dataDir + path is parsed.
                List<String> paths = FileFactory.getDownloaderInstance().getFileIdentifiers(path);

                for (String partAtomPath : paths) {
                    if (partAtomPath.endsWith(".xml")) {
                        // Backslashes are turned into slashes first so lastIndexOf finds the name
                        // with either separator style.
                        String partAtomXmlName = partAtomPath.replace("\\", "/");
                        partAtomXmlName = partAtomXmlName.substring(partAtomXmlName.lastIndexOf("/") + 1);

                        partAtomFilePath = partAtomFilePath + partAtomXmlName;
                        break;
                    }
                }

                Entry parsedEntry = EntryUtil.retrieveEntry(partAtomFilePath);
                prepareAttributes(parsedEntry);

                captureMetrics(WebContextFactory.get().getHttpServletRequest(),
                        WebContextFactory.get().getHttpServletResponse(), parsedEntry);

                return parsedEntry;
            }

        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Splits on '/' after mapping backslashes, so '/a/../b' and 'a\..\b' both yield a '..'
     * segment; segments are trimmed, so ' .. ' also counts, while names like '..x' do not.
     */
    private static boolean hasParentSegment(final String path) {
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a Family, each of its parts is prepared before the family item itself; any other item
     * type is prepared alone. A null entry or null item is ignored.
     */
    private void prepareAttributes(final Entry entry) {
        if (entry != null && entry.getItem() != null) {
            if (entry.getItem() instanceof Family) {
                Family family = (Family) entry.getItem();

                if (family.getParts() != null && !family.getParts().isEmpty()) {
                    for (Part part : family.getParts()) {
                        prepareItemAttributes(part);
                    }
                }
            }

            prepareItemAttributes(entry.getItem());
        }
    }

    /**
     * When both lists are non-empty, each normalized attribute gets a display name from
     * AttributesUtil and hides the first primitive attribute with the same name; e.g. normalized
     * [Width] with primitive [Width, Color] leaves primitive [Color]. Otherwise only the display
     * names are set.
     */
    private void prepareItemAttributes(final Item item) {
        if (item.getNormalizedAttributes() != null && !item.getNormalizedAttributes().isEmpty()
                && item.getPrimitiveAttributes() != null && !item.getPrimitiveAttributes().isEmpty()) {
            // Matches are gathered and removed after both loops, since removing from the primitive
            // list while iterating it would throw ConcurrentModificationException.
            Collection<PrimitiveAttribute> removeList = new HashSet<PrimitiveAttribute>();
            for (NormalizedAttribute normilizedAttribute : item.getNormalizedAttributes()) {
                normilizedAttribute.setDisplayName(AttributesUtil.rectifyAttributeName(normilizedAttribute.getName()));
                for (PrimitiveAttribute primitiveAttribute : item.getPrimitiveAttributes()) {
                    if (normilizedAttribute.getName().equals(primitiveAttribute.getName())) {
                        removeList.add(primitiveAttribute);
                        // Only the first same-named primitive attribute is marked for each
                        // normalized attribute.
                        break;
                    }
                }
            }
            item.getPrimitiveAttributes().removeAll(removeList);
        } else if (item.getNormalizedAttributes() != null) {
            for (NormalizedAttribute normilizedAttribute : item.getNormalizedAttributes()) {
                normilizedAttribute.setDisplayName(AttributesUtil.rectifyAttributeName(normilizedAttribute.getName()));
            }
        }
    }

    /**
     * Fills a PRODUCT_PAGE metric with the page URL and the entry's category schemes. A
     * RuntimeException is logged and ends the filling early, but the finally block still records
     * the metric with whatever fields were added and pops the context pushed here.
     */
    private void captureMetrics(final HttpServletRequest request, final HttpServletResponse response,
            final Entry entry) {
        final String delimiter = "|";
        final Metric metric = new Metric(MetricType.PRODUCT_PAGE);
        try {
            final WebContext webContext = new WebContext(request);
            MetricLogger.pushContext(webContext);
            String uuid = webContext.getUuid();
            // A request without a uuid gets a random one, stored on the context and set as a
            // cookie through BaseController.setNeverExpiredCookie.
            if (StringUtil.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                webContext.setUuid(uuid);
                BaseController.setNeverExpiredCookie(request, response, "autodesk.cs.uuid", uuid);
            }

            String siteBase = ServiceUtil.getRandomServerUrlForComponent("site");
            // Only a site URL ending in '/' is kept, minus that slash; e.g. 'h/' becomes 'h'. A
            // null, empty or slash-less value becomes an empty prefix, leaving just the page path.
            if (!StringUtil.isEmpty(siteBase) && siteBase.endsWith("/")) {
                siteBase = siteBase.substring(0, siteBase.length() - 1);
            } else {
                siteBase = "";
            }

            String pageBase = ProductUtils.getDisplayURLFromEntry(entry);

            String prodpageurl = siteBase + pageBase;
            metric.addField(ProductPageMetric.PRODUCTURL, prodpageurl);

            final StringBuilder canStringBuilder = new StringBuilder();
            final StringBuilder nonCanStringBuilder = new StringBuilder();

            // Schemes of categories with an id go to the canonical field, the rest to the plain
            // category field, each joined by '|' in the map's iteration order; e.g. (id 1, s1),
            // (no id, s2), (id 2, s3) give 's1|s3' and 's2'.
            final Map<String, Category> cats = entry.getCategories();
            for (Category c : cats.values()) {
                String id = c.getId();
                if (StringUtil.isEmpty(id)) {
                    // The delimiter goes before every scheme but the first, so no leading or
                    // trailing '|' appears.
                    if (nonCanStringBuilder.length() > 0) {
                        nonCanStringBuilder.append(delimiter);
                    }
                    nonCanStringBuilder.append(c.getScheme());
                } else {
                    if (canStringBuilder.length() > 0) {
                        canStringBuilder.append(delimiter);
                    }
                    canStringBuilder.append(c.getScheme());
                }
            }

            metric.addField(ProductPageMetric.CANONICALCATEGORY, canStringBuilder.toString());
            metric.addField(ProductPageMetric.CATEGORY, nonCanStringBuilder.toString());

        } catch (final RuntimeException e) {
            LOGGER.error("failed to capture productpage metrics.", e);
            return;
        } finally {
            metric.record();
            MetricLogger.popContext();
        }

    }
}
