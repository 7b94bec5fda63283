package com.evrinex.seek.common.taxonomy.util;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.spring.Spring;
import com.evrinex.seek.common.taxonomy.db.SimpleJdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Regenerates the category identifiers of every taxonomy scheme.
 * The categories of each scheme are read in id order and arranged as a tree; every node gets
 * a new id built from its parent's new id and a sequence number ("scheme.1.2").
 * The Category, Attribute, AttributeRange, CategoryMapping, CategoryAttributeMapping and
 * Variation tables are then updated in place to use the new identifiers.
 */
public class TaxonomyIdGenerator {

    /**
     * A node of the generated tree: its new id and the next sequence number for its children.
     */
    class Parent {

        public String newName;

        /**
         * Sequence number the next child of this node will receive.
         */
        public int nextId; // integer for the id

        public Parent(String name, int value) {
            newName = name;
            nextId = value;
        }
    }

    private SimpleJdbcTemplate template = null;
    /**
     * Keyed by stripped old id, plus one "scheme.0" counter per scheme. It is shared across
     * schemes and never cleared.
     */
    private final HashMap<String, Parent> parents = new HashMap<String, Parent>();

    public TaxonomyIdGenerator() {
        try {
            template = (SimpleJdbcTemplate) Spring.getBean("taxonomyDao");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void start() {
        try {
            for (String scheme : getTaxonomies()) {
                // Rows are read in id order, so siblings are numbered in their old id order. In
                // string order a prefix sorts before longer ids, so a parent is registered before
                // its children.
                String sql = "select id from Taxonomy.Category where scheme = '" + this.toSQL(scheme) + "' order by id";
                // Synthetic key, e.g. "adsk.0", that counts the top-level nodes. It never matches
                // a stored category.
                final String rootId = String.format("%1$s.%2$s", scheme, 0);
                this.parents.put(rootId, new Parent(rootId, 0));
                final RowCallbackHandler handler = new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        String id = rs.getString("id");
                        // Stripping lets "adsk.01.00.00" and "adsk.01" share one key, so children
                        // written either way find the same parent.
                        String strippedId = TaxonomyIdGenerator.this.stripId(id);
                        String newId = null;
                        int generatedId = 1;
                        // Missing intermediate levels are skipped. The nearest registered ancestor
                        // becomes the parent.
                        Parent parent = TaxonomyIdGenerator.this.findParentInTree(strippedId);
                        if (parent != null) {
                            // Children start at 1 because every registered node is created with
                            // nextId 1. The first two children of "adsk.2" become "adsk.2.1" and
                            // "adsk.2.2".
                            generatedId = parent.nextId;
                            parent.nextId++;
                            newId = String.format("%1$s.%2$s", parent.newName, generatedId);
                            // Registered so that later descendants can find this node.
                            TaxonomyIdGenerator.this.parents.put(strippedId, new Parent(newId, 1));
                        } else { // this node has no parent, so it is a root
                            Parent root = TaxonomyIdGenerator.this.parents.get(rootId);
                            // The root counter starts at 0 and is incremented before use, so the
                            // first top-level node becomes "adsk.1".
                            root.nextId++;
                            generatedId = root.nextId;
                            newId = String.format("%1$s.%2$s", scheme, root.nextId);
                            TaxonomyIdGenerator.this.parents.put(strippedId, new Parent(newId, 1));
                        }
                        // Each update matches rows by the old id, so all of them must run before
                        // that id is reused. They run while the category query is still being
                        // iterated.
                        TaxonomyIdGenerator.this.updateCategory(newId, generatedId, scheme, id);
                        TaxonomyIdGenerator.this.updateAttributes(newId, scheme, id);
                        TaxonomyIdGenerator.this.updateAttributeRanges(newId, id);
                        TaxonomyIdGenerator.this.updateCategoryMappings(newId, scheme, id);
                    }
                };
                this.template.getJdbcTemplate().query(sql, handler);
            }
        } catch (Throwable ex) {
            // Checked exceptions propagate unchanged instead of being wrapped.
            throw sneakyThrow(ex);
        }
    }

    /**
     * removes all trailing ".00" segments from the part of the id after the scheme
     * @param id
     * @return
     */
    private String stripId(String id) {
        // For "adsk.01.02.00.00", pos is 4, the scheme part is "adsk." and the result is
        // "adsk.01.02". Without a dot, pos is -1 and the whole id is stripped.
        int pos = id.indexOf('.');
        String scheme = id.substring(0, pos + 1);
        String oldId = id.substring(pos + 1, id.length());
        String newId = "";
        // Only segments preceded by a dot are removed, so "adsk.00" stays as it is.
        while (oldId.endsWith(".00")) {
            pos = oldId.lastIndexOf(".00");
            newId = oldId.substring(0, pos);
            oldId = newId;
        }
        return scheme + oldId;
    }

    /**
     * return the the node id before the last '.'
     * @param child : node id
     * @return : parent node id
     */
    private String getParent(String child) {
        if (child == null || "".equals(child)) {
            return null;
        }
        int parentIndex = child.lastIndexOf('.');
        // No dot, or a leading dot, ends the walk. "adsk.01" yields "adsk", and "adsk" yields
        // null, so top-level nodes have no parent.
        if (parentIndex <= 0) {
            return null;
        }
        return child.substring(0, parentIndex);
    }

    /**
     * Walks up the id until an already registered ancestor is found.
     * @param child
     * @return
     */
    private Parent findParentInTree(String child) {
        String parentId = getParent(child);
        if (parentId == null) {
            return null;
        }
        Parent parent = this.parents.get(parentId);
        if (parent != null) { // one level up found
            return parent;
        }
        // Recursion ends because every step shortens the id.
        return findParentInTree(parentId);
    }

    /**
     * Update the mapped cateogry id with the new id generated for it.
     * @param newId node id generated for the category node
     * @param scheme
     * @param id old category id
     */
    private void updateCategoryMappings(String newId, String scheme, String id) {
        String update;
        // adsk categories are referenced as mappedid regardless of scheme. Other schemes are
        // matched on their own scheme and categoryid.
        if ("adsk".equals(scheme)) {
            update = String.format("update Taxonomy.CategoryMapping set mappedid='%1$s' where mappedid='%2$s'", toSQL(newId), toSQL(id));
        } else {
            update = String.format("update Taxonomy.CategoryMapping set categoryid='%1$s' where scheme='%2$s' and categoryid='%3$s'", toSQL(newId), toSQL(scheme), toSQL(id));
        }
        this.template.getJdbcTemplate().update(update);
    }

    /**
     * For all the attributes (e.g. "object@dimension", where "object" is the category)
     * (1) modify the attribute id
     * (2) modify the attribute categoryid
     * (3) modify the Taxonomy.Variation and also Taxonomy.CategoryAttributeMapping tables
     * @param newId  :The new id for the category node.
     * @param scheme
     * @param id : old category id for this category node
     */
    private void updateAttributes(String newId, String scheme, String id) {
        try {
            // Selects attributes whose id is the old category id followed by '@'.
            String sql = "select id, name from Taxonomy.Attribute where scheme = '" + toSQL(scheme) + "' and id like '" + toSQL(id) + "@%'";
            final RowCallbackHandler handler = new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    String attributeid = rs.getString("id");
                    int iName = attributeid.indexOf('@');
                    // Name is everything after the first '@'. With new id "adsk.1",
                    // "adsk.01@width" becomes "adsk.1@width".
                    String name = attributeid.substring(iName + 1, attributeid.length());
                    String update = String.format("update Taxonomy.Attribute set id='%1$s@%2$s', categoryid='%3$s' where scheme='%4$s' and id='%5$s'",
                            toSQL(newId), toSQL(name), toSQL(newId), toSQL(scheme), toSQL(attributeid));
                    TaxonomyIdGenerator.this.template.getJdbcTemplate().update(update);
                    // Only adsk attribute ids are rewritten in CategoryAttributeMapping and
                    // Variation. Those tables are matched on the old attribute id alone.
                    if ("adsk".equals(scheme)) {
                        // need a "old" id to update Taxonomy.CategoryAttributeMapping table with new id ...
                        update = String.format("update Taxonomy.CategoryAttributeMapping set attributeid='%1$s@%2$s' where attributeid='%4$s'",
                                toSQL(newId), toSQL(name), toSQL(scheme), toSQL(attributeid));
                        TaxonomyIdGenerator.this.template.getJdbcTemplate().update(update);
                        update = String.format("update Taxonomy.Variation set mappingid='%1$s@%2$s' where mappingid='%4$s'", toSQL(newId), toSQL(name), toSQL(scheme), toSQL(attributeid));
                        TaxonomyIdGenerator.this.template.getJdbcTemplate().update(update);
                    }
                }
            };
            this.template.getJdbcTemplate().query(sql, handler);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Update splitted, old attribute id's (e.g. "object@dimension") with the new id
     * @param newId
     * @param id old id
     */
    private void updateAttributeRanges(String newId, String id) {
        try {
            // No scheme filter here. Ranges are matched by id prefix only.
            String sql = "select id from Taxonomy.AttributeRange where id like '" + toSQL(id) + "@%'";
            final RowCallbackHandler handler = new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    String attributeid = rs.getString("id");
                    int iName = attributeid.indexOf('@');
                    String name = attributeid.substring(iName + 1, attributeid.length());
                    String update = String.format("update Taxonomy.AttributeRange set id='%1$s@%2$s' where id='%3$s'",
                            toSQL(newId), toSQL(name), toSQL(attributeid));
                    TaxonomyIdGenerator.this.template.getJdbcTemplate().update(update);
                }
            };

            this.template.getJdbcTemplate().query(sql, handler);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Taxonomy.Category
     * update column id - with generated new id
     * update column generatedId: the sequence number of the node below its parent
     * update column level_: 1 level for each '.' dot found in new_id
     * Taxonomy.CategoryAttributeMapping update column category id with new id, if the scheme is not adsk
     * @param newId
     * @param generatedId
     * @param scheme
     * @param id
     */
    private void updateCategory(String newId, int generatedId, String scheme, String id) {

        // Level is the number of dots in the new id, e.g. "adsk.2.1" is level 2.
        String[] levels = newId.split("\\." );
        int level = levels.length - 1;

        String update = String.format("update Taxonomy.Category set id='%1$s', generatedId=%2$d, level_=%3$d where scheme='%4$s' and id='%5$s'", toSQL(newId), generatedId, level, toSQL(scheme), toSQL(id));
        this.template.getJdbcTemplate().update(update);
        // For non-adsk schemes, CategoryAttributeMapping holds the category by scheme and
        // categoryid. adsk attribute ids are handled in updateAttributes.
        if (!"adsk".equals(scheme)) {
            update = String.format("update Taxonomy.CategoryAttributeMapping set categoryid='%1$s' where scheme='%2$s' and categoryid='%3$s'", toSQL(newId), toSQL(scheme), toSQL(id));
            this.template.getJdbcTemplate().update(update);
        }
    }

    private String toSQL(String id) {
        // Doubles quotes and backslashes so the value can sit inside a '...' literal, e.g. it's
        // becomes it''s.
        String temp = id.replace("\'", "\'\'");
        return temp.replace("\\", "\\\\");
    }

    private ArrayList<String> getTaxonomies() {
        try {
            final ArrayList<String> taxonomies = new ArrayList<String>();
            String sql = "select id from Taxonomy.Taxonomy order by id";
            final RowCallbackHandler handler = new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    taxonomies.add(rs.getString("id"));
                }
            };
            this.template.getJdbcTemplate().query(sql, handler);
            return taxonomies;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * @param argv
     */
    public static void main(String[] argv) {
        try {
            // Must run before the constructor, which looks up the "taxonomyDao" bean.
            Initializer.init(); // load spring and database
            TaxonomyIdGenerator generator = new TaxonomyIdGenerator();
            generator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is. The return
        // type lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }

}
