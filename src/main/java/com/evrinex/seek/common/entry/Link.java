/*
 * Models one Atom link element, with optional design-file metadata, a thumbnail source and nested
 * links, and converts it to and from XML. A Link is built either empty or from an XML block handed
 * to LazyMarshalled, and each getter and setter calls conditionallyUnmarshall before it touches a
 * field. unmarshall fills the fields from a pull reader positioned on the link start tag and maps
 * the rel text to a Relationship through translateRel. marshall writes the fields back, turning
 * known relationships back into text with translateRelationship. Nested links form a tree that the
 * thumbnail and view-link lookups search depth first.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.RelationshipTransformer;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the raw rel string alongside its parsed Relationship, and each Date alongside the string
 * it was parsed from, because marshall writes the strings rather than the parsed values.
 */
public class Link extends LazyMarshalled
{
    private static final Logger LOGGER = Logger.getLogger( Link.class );

    /**
     * Substring that get2DViewLink and get3DViewLink look for, case-insensitively, in a link's
     * type before they accept its href.
     */
    private static final String VIEW_TYPE = "dwf";

    private String id;
    private String href;
    private String rel;
    /**
     * Starts as UNKNOWN so that a link with no rel attribute still has a non-null relationship,
     * and marshall then falls back to the raw rel, if any.
     */
    private Relationship relationship = Relationship.UNKNOWN;
    private String language;
    private String type;
    private String title;
    private String description;
    /**
     * Zero doubles as "not set", because marshall leaves out the size attribute when it is 0.
     */
    private long size;
    private String thumbnailFile;
    private String revision;
    private Date updated;
    /**
     * Raw text of the updated element; unmarshall fills it together with updated, but the two
     * setters below each change only their own field.
     */
    private String updatedString;
    private Date published;
    private String publishedString;
    private String author;
    private String product;
    private String productVersion;
    private String scale;
    private String primaryUnit;
    private String boundingBox;
    /**
     * Stays null until addLink or setLinks runs, so readers of this field must check for null
     * before iterating, as marshall and the recursive searches do.
     */
    private Collection< Link > links;
    /**
     * Always written by marshall, so an unset order is written as "0".
     */
    private int order = 0;
    /**
     * Defaults to true and is only written when false; unmarshall can clear it but never sets it
     * back to true.
     */
    private boolean display = true;

    /**
     * Creates an empty link whose fields are filled through the setters.
     */
    public Link()
    {
        super();
    }

    /**
     * Passes the XML block to LazyMarshalled, which holds it for conditionallyUnmarshall to parse
     * later.
     */
    public Link( String xmlBlock )
    {
        super( xmlBlock );
    }

    /**
     * Maps rel text to a Relationship, testing the branches top to bottom and returning the first
     * match, so the order matters when one text could match more than one branch. Some branches
     * compare against a single literal; others go through StringUtil.equalsIgnoreCase with a
     * RelationshipTransformer values constant. Empty input and text that matches nothing both give
     * UNKNOWN.
     */
    private Relationship translateRel( String rel )
    {
        if( StringUtil.isEmpty( rel ) )
        {
            return Relationship.UNKNOWN;
        }

        // Trimming here lets padded attribute text match, so " Web " becomes "web" and maps to
        // WEB.
        rel = rel.toLowerCase().trim();

        if( rel.equalsIgnoreCase( "web" ) )
        {
            return Relationship.WEB;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_THUMB_VALUES ) )
        {
            return Relationship.THUMB;
        }
        else if( rel.equalsIgnoreCase( "design" ) )
        {
            return Relationship.DESIGN;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_DESIGN_2D_VALUES ) )
        {
            return Relationship.DESIGN2D;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_DESIGN_3D_VALUES ) )
        {
            return Relationship.DESIGN3D;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_SPECIFICATION_VALUES ) )
        {
            return Relationship.SPEC;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_BROCHURE_VALUES ) )
        {
            return Relationship.BROCHURE;
        }
        else if( rel.equalsIgnoreCase( "manufweb" ) )
        {
            return Relationship.MANUFWEB;
        }
        else if( StringUtil.equalsIgnoreCase( rel, RelationshipTransformer.PART_ATOM_ENTRY_LINK_MANUF_LOGO_VALUES ) )
        {
            return Relationship.MANUFLOGO;
        }
        else if( rel.equalsIgnoreCase( "self" ) )
        {
            return Relationship.SELF;
        }
        else if( rel.equalsIgnoreCase( "alternate" ) )
        {
            return Relationship.ALTERNATE;
        }
        else if( rel.equalsIgnoreCase( "thumbhosted" ) )
        {
            return Relationship.THUMBHOSTED;
        }
        else if( rel.equalsIgnoreCase( "manuflogohosted" ) )
        {
            return Relationship.MANUFLOGOHOSTED;
        }
        else if( rel.equalsIgnoreCase( "idrop" ) )
        {
            return Relationship.IDROP;
        }
        else if( rel.equalsIgnoreCase( "software support guide" ) )
        {
            return Relationship.SOFTWARE_SUPPORT_GUIDE;
        }
        else if( rel.equalsIgnoreCase( "product catalog" ) )
        {
            return Relationship.PRODUCT_CATALOG;
        }
        else if( rel.equalsIgnoreCase( "operating instructions" ) )
        {
            return Relationship.OPERATING_INSTRUCTIONS;
        }
        else if( rel.equalsIgnoreCase( "parts and accessories information" ) )
        {
            return Relationship.PARTS_AND_ACCESSORIES_INFO;
        }
        else if( rel.equalsIgnoreCase( "maintenance instructions" ) )
        {
            return Relationship.MAINTENANCE_INSTRUCTIONS;
        }
        else if( rel.equalsIgnoreCase( "product support information" ) )
        {
            return Relationship.PRODUCT_SUPPORT_INFORMATION;
        }
        else if( rel.equalsIgnoreCase( "maintenance and installation instructions" ) )
        {
            return Relationship.MAINTENANCE_AND_INSTALLATION_INSTRUCTIONS;
        }
        else if( rel.equalsIgnoreCase( "warranty information" ) )
        {
            return Relationship.WARRANTY_INFORMATION;
        }
        else if( rel.equalsIgnoreCase( "msds" ) )
        {
            return Relationship.MSDS;
        }
        else if( rel.equalsIgnoreCase( "installation instructions" ) )
        {
            return Relationship.INSTALLATION_INSTRUCTIONS;
        }
        else if( rel.equalsIgnoreCase( "technical data sheet" ) )
        {
            return Relationship.TECHNICAL_DATA_SHEET;
        }
        else if( rel.equalsIgnoreCase( "configurator" ) )
        {
            return Relationship.CONFIGURATOR;
        }
        else if( rel.equalsIgnoreCase( "via" ) )
        {
            return Relationship.VIA;
        }
        else if( rel.equalsIgnoreCase( "related" ) )
        {
            return Relationship.RELATED;
        }
        else
        {
            return Relationship.UNKNOWN;
        }
    }

    /**
     * Inverse of translateRel for writing. Literal-matched relationships get back the same
     * literal, while the constant-matched ones get one RelationshipTransformer constant, so a rel
     * that matched a THUMB values constant is written out as PART_ATOM_ENTRY_LINK_THUMB rather
     * than as the text that was read.
     */
    private String translateRelationship( Relationship relationship )
    {
        // A null relationship reaches here through setRelationship(null), which then stores
        // "unknown" as the rel.
        if( relationship == null )
        {
            return "unknown";
        }

        switch( relationship )
        {
            case WEB: { return "web"; }
            case THUMB: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_THUMB; }
            case DESIGN: { return "design"; }
            case DESIGN2D: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_DESIGN_2D; }
            case DESIGN3D: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_DESIGN_3D; }
            case SPEC: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_SPECIFICATION; }
            case BROCHURE: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_BROCHURE; }
            case MANUFWEB: { return "manufweb"; }
            case MANUFLOGO: { return RelationshipTransformer.PART_ATOM_ENTRY_LINK_MANUF_LOGO; }
            case SELF: { return "self"; }
            case ALTERNATE: { return "alternate"; }
            case THUMBHOSTED: { return "thumbhosted"; }
            case MANUFLOGOHOSTED: { return "manuflogohosted"; }
            case IDROP: { return "idrop"; }
            case SOFTWARE_SUPPORT_GUIDE: { return "software support guide"; }
            case PRODUCT_CATALOG: { return "product catalog"; }
            case OPERATING_INSTRUCTIONS: { return "operating instructions"; }
            case PARTS_AND_ACCESSORIES_INFO: { return "parts and accessories information"; }
            case MAINTENANCE_INSTRUCTIONS: { return "maintenance instructions"; }
            case PRODUCT_SUPPORT_INFORMATION: { return "product support information"; }
            case MAINTENANCE_AND_INSTALLATION_INSTRUCTIONS: { return "maintenance and installation instructions"; }
            case WARRANTY_INFORMATION: { return "warranty information"; }
            case MSDS: { return "msds"; }
            case INSTALLATION_INSTRUCTIONS: { return "installation instructions"; }
            case TECHNICAL_DATA_SHEET: { return "technical data sheet"; }
            case CONFIGURATOR: { return "configurator"; }
            case VIA: { return "via"; }
            case RELATED: { return "related"; }
            // Catches UNKNOWN and any constant without its own case, such as FEEDLOGO, so both are
            // written as "unknown".
            default: { return "unknown"; }
        }
    }

    /**
     * Reads a link element from a reader that must already sit on its start tag. The element has
     * to be named link, in any case, and belong to the Atom namespace. Returns false without
     * changing anything when the tag doesn't match or has no attributes. Returns true once
     * attributes and any children are read. Any exception is logged and returns false, and fields
     * set before the failure keep their new values.
     */
    public boolean unmarshall( XMLReader xmlReader )
    {
        try
        {
            // event type 2 is a start tag, 3 an end tag
            if( xmlReader.getEventType() != XmlPullParser.START_TAG || !"link".equalsIgnoreCase( xmlReader.getName() ) || !"http://www.w3.org/2005/Atom".equals( xmlReader.getNamespace() ) )
            {
                return false;
            }

            // A link element with no attributes at all is rejected here, even though it is a valid
            // start tag.
            int attrCount = xmlReader.getAttributeCount();
            if( attrCount == 0 )
            {
                return false;
            }

            // Attribute names are compared case-sensitively, and attributes with other names are
            // ignored; when a name repeats, the last occurrence wins.
            for( int iAttr = 0; iAttr < attrCount; ++iAttr )
            {
                String name = xmlReader.getAttributeName( iAttr );
                String attribute = StringUtil.trim( xmlReader.getAttributeValue( iAttr ) );

                if( name.equals( "href" ) )
                {
                    href = StringUtil.trim( xmlReader.getAttributeValue( iAttr ) );
                }
                else if( name.equals( "rel" ) )
                {
                    rel = attribute;
                    // Setting rel here also derives the relationship, so the two stay consistent
                    // for a parsed link, just as they do through setRel.
                    relationship = translateRel( rel );
                }
                else if( name.equals( "type" ) )
                {
                    type = attribute;
                }
                else if( name.equals( "order" ) )
                {
                    // A non-integer order, such as "1.5", is logged and leaves the earlier value
                    // in place, which for a fresh link is 0.
                    try
                    {
                        order = Integer.parseInt( attribute );
                    }
                    catch( NumberFormatException nfe )
                    {
                        LOGGER.warn( "Invalid order attribute format " + attribute + " - must be an integer value" );
                    }
                }
                else if( name.equals( "size" ) )
                {
                    // Long.decode also accepts hexadecimal and leading-zero octal, so "0x1F" gives
                    // 31 and "010" gives 8 rather than 10.
                    try
                    {
                        size = Long.decode( attribute );
                    }
                    catch( NumberFormatException e )
                    {
                        LOGGER.warn( "size attribute could not be extracted.\nsize value is: '" + attribute + "'." );
                    }
                }
                else if( name.equals( "display" ) )
                {
                    // Only a case-insensitive "false" clears display; any other value, including
                    // "no" or "0", leaves it as it was.
                    if( attribute.toLowerCase().equals( "false" ) )
                    {
                        display = false;
                    }
                }
                else if( name.equals( "id" ) )
                {
                    id = StringUtil.trim( xmlReader.getAttributeValue( iAttr ) );
                }
            }

            // A self-closing link tag has no children, so the child parsing is skipped and the
            // reader stays on the tag.
            if( !xmlReader.isEmptyElementTag() )
            {
                while( xmlReader.nextTag() == XmlPullParser.START_TAG )
                {
                    // The first branch reads design-file metadata, the second reads the thumbnail
                    // src, and the third reads nested links; each child of design-file is matched
                    // by local name inside the partatom URN.
                    if( xmlReader.isElement( "design-file", "urn:schemas-autodesk-com:partatom" ) )
                    {
                        while( xmlReader.nextTag() != XmlPullParser.END_TAG )
                        {
                            // Children outside the partatom namespace are skipped whole, so
                            // foreign extensions inside design-file don't stop the loop.
                            if( xmlReader.getNamespace().equals( "urn:schemas-autodesk-com:partatom" ) )
                            {
                                if( xmlReader.isElement( "title" ) )
                                {
                                    title = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "description" ) )
                                {
                                    description = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "revision" ) )
                                {
                                    revision = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "updated" ) )
                                {
                                    // Both the raw text and its parsed Date are kept, because
                                    // marshall writes the raw text back, and it does so even when
                                    // DateUtil could not parse it.
                                    updatedString = StringUtil.trim( xmlReader.getText() );
                                    updated = DateUtil.getDate( updatedString );
                                }
                                else if( xmlReader.isElement( "published" ) )
                                {
                                    publishedString = StringUtil.trim( xmlReader.getText() );
                                    published = DateUtil.getDate( publishedString );
                                }
                                else if( xmlReader.isElement( "author" ) )
                                {
                                    author = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "product" ) )
                                {
                                    product = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "product-version" ) )
                                {
                                    productVersion = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "language" ) )
                                {
                                    language = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "scale" ) )
                                {
                                    scale = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "primary-unit" ) )
                                {
                                    primaryUnit = StringUtil.trim( xmlReader.getText() );
                                }
                                else if( xmlReader.isElement( "bounding-box" ) )
                                {
                                    // The bounding box is kept as inner XML rather than text, so
                                    // its markup survives and marshall can write it back with
                                    // writeXML.
                                    boundingBox = StringUtil.trim( xmlReader.getInnerXml() );
                                }
                                else
                                {
                                    xmlReader.skip();
                                }
                            }
                            else
                            {
                                xmlReader.skip();
                            }
                            // Runs only when handling the child left the reader somewhere other
                            // than an end tag, so that the loop's nextTag moves on from a settled
                            // position.
                            if( xmlReader.getEventType() != XmlPullParser.END_TAG ) xmlReader.nextTag();
                        }
                    }
                    else if( xmlReader.isElement( "thumbnail-file", "urn:schemas-autodesk-com:partatom" ) )
                    {
                        // Only the first src attribute is used, and a thumbnail-file without one
                        // leaves thumbnailFile unchanged.
                        for( int iAttr = 0; iAttr < xmlReader.getAttributeCount(); ++iAttr )
                        {
                            if( xmlReader.getAttributeName( iAttr ).equals( "src" ) )
                            {
                                thumbnailFile = StringUtil.trim( xmlReader.getAttributeValue( iAttr ) );
                                break;
                            }
                        }
                        // Moves past the thumbnail-file element, which carries all its data in
                        // attributes.
                        xmlReader.nextTag();
                    }
                    else if( xmlReader.isElement( "links", "urn:schemas-autodesk-com:partatom" ) )
                    {
                        // Each nested link is kept as XML and handed to its own Link, so its
                        // fields are only parsed once something reads them.
                        while( xmlReader.nextTag() == XmlPullParser.START_TAG )
                        {
                            if( xmlReader.isElement( "link" ) )
                            {
                                Link link = new Link( xmlReader.getInnerXml() );
                                // Calling getHref on the nested link triggers its parse, and a
                                // link whose href comes out empty is logged and dropped instead of
                                // added.
                                if( !StringUtil.isEmpty( link.getHref() ) )
                                {
                                    addLink( link );
                                }
                                else
                                {
                                    LOGGER.warn( "inner hRef is null. Outer href is: '" + href + "'." );
                                }
                            }
                            else
                            {
                                xmlReader.skip();
                            }
                            // Same repositioning as in the design-file loop, so the nested-link
                            // loop sees either the next sibling's start tag or the end of links.
                            if( xmlReader.getEventType() != XmlPullParser.END_TAG ) xmlReader.nextTag();
                        }
                    }
                }
                // Moves the reader onto the link's own end tag if the child loop stopped
                // elsewhere, so the caller resumes after this element.
                if( xmlReader.getEventType() != XmlPullParser.END_TAG ) xmlReader.nextTag();
            }

            return true;
        }
        catch( Exception e )
        {
            // Parse failures are reported as false rather than thrown, so callers must check the
            // return value.
            LOGGER.warn( "Unmarshalling exception.", e );
            return false;
        }
    }

    /**
     * Writes this link as an Atom link element. It only builds the element here when the base
     * class's marshall returns false; when the base call returns true, this method writes nothing
     * more and returns false. IOException during writing is logged and also gives false.
     */
    @Override
    public boolean marshall( XMLWriter outxml )
    {
        if( !super.marshall( outxml ) )
        {
            try
            {
                outxml.startTag( "http://www.w3.org/2005/Atom", "link" );

                // A known relationship is written in its canonical form, while for UNKNOWN the raw
                // rel is written as read. For example, setRel("Design") writes "design", and
                // setRel("foo") writes "foo".
                if( getRelationship() != null && getRelationship() != Relationship.UNKNOWN )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "rel", translateRelationship( getRelationship() ).toString() );
                }
                else if( getRel() != null )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "rel", getRel() );
                }

                outxml.attribute( "http://www.w3.org/2005/Atom", "href", getHref() );

                if( !StringUtil.isEmpty( getId() ) )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "id", getId() );
                }

                // size, id, type and display are optional attributes and are written only when
                // they differ from their defaults, while href and order are written
                // unconditionally.
                if( getSize() != 0L )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "size", Long.toString( getSize() ) );
                }

                if( !StringUtil.isEmpty( type ) )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "type", type );
                }

                outxml.attribute( "http://www.w3.org/2005/Atom", "order", Integer.toString( order ) );

                if( !display )
                {
                    outxml.attribute( "http://www.w3.org/2005/Atom", "display", Boolean.toString( display ) );
                }

                // The design-file block is written only when at least one of its fields is
                // non-null; each of those fields goes through XMLUtil.simpleXMLWriterTag, whether
                // or not it is set.
                if( isDesignFile() )
                {
                    outxml.startTag( "urn:schemas-autodesk-com:partatom", "design-file" );

                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "title", getTitle() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "description", getDescription() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "revision", getRevision() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "updated", getUpdatedString() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "published", getPublishedString() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "author", getAuthor() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "product", getProduct() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "product-version", getProductVersion() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "scale", getScale() );
                    XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "primary-unit", getPrimaryUnit() );

                    // Strips any XML declaration from the stored bounding box before writing it
                    // inline, since a declaration cannot appear in the middle of a document.
                    if( !StringUtil.isEmpty( getBoundingBox() ) )
                    {
                        String tmpBox = getBoundingBox();
                        // Everything up to and including the first ">" after "<?" is dropped, so
                        // "<?xml version='1.0'?><box/>" becomes "<box/>"; any text before the "<?"
                        // goes too.
                        int index = tmpBox.indexOf( "<?" );
                        if( index != -1 )
                        {
                            if( ( index = tmpBox.indexOf( ">", index + 1 ) ) != -1 )
                            {
                                tmpBox = tmpBox.substring( index + 1, tmpBox.length() );
                            }
                        }

                        outxml.writeXML( tmpBox );
                    }

                    outxml.endTag();
                }

                // The thumbnail is written as an empty element whose src attribute holds the
                // value, the same shape that unmarshall reads.
                if( !StringUtil.isEmpty( getThumbnailFile() ) )
                {
                    outxml.startTag( "urn:schemas-autodesk-com:partatom", "thumbnail-file" );
                    outxml.attribute( "src", getThumbnailFile() );
                    outxml.endTag();
                }

                // Nested links are written inside a links wrapper, which is left out when there
                // are none, and each one is written through a recursive marshall call.
                if( links != null && !links.isEmpty() )
                {
                    outxml.startTag( "urn:schemas-autodesk-com:partatom", "links" );
                    Iterator<Link> it = links.iterator();
                    while( it.hasNext() )
                    {
                        Link link = it.next();
                        // The result of each nested marshall is ignored, so a nested link that
                        // writes nothing does not stop its siblings or change this method's return
                        // value.
                        link.marshall( outxml );
                    }
                    outxml.endTag();
                }

                // Closes the link element opened at the top of this method.
                outxml.endTag();

                return true;
            }
            catch( IOException e )
            {
                LOGGER.warn( "error while marshalling the link object. href is: '" + href + "'.", e );
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * True when any of the eleven design-file fields is non-null. An empty string counts as set,
     * while language and thumbnailFile are not checked here.
     */
    private boolean isDesignFile()
    {
        return title != null || description != null || revision != null || updatedString != null || publishedString != null ||
                author != null || product != null || productVersion != null || scale != null || primaryUnit != null || boundingBox != null;
    }

    public String getHref()
    {
        conditionallyUnmarshall();
        return href;
    }

    /**
     * Like every setter here, it calls conditionallyUnmarshall before assigning, so any parse that
     * call runs happens before the new value is stored rather than after.
     */
    public void setHref( String href )
    {
        conditionallyUnmarshall();
        this.href = href;
    }

    public String getLanguage()
    {
        conditionallyUnmarshall();
        return language;
    }

    public void setLanguage( String language )
    {
        conditionallyUnmarshall();
        this.language = language;
    }

    /**
     * Keeps rel and relationship consistent by deriving the enum from the text.
     */
    public void setRel( String rel )
    {
        conditionallyUnmarshall();
        this.rel = rel;
        relationship = translateRel( rel );
    }

    public String getRel()
    {
        conditionallyUnmarshall();
        return rel;
    }

    /**
     * Sets the enum and replaces rel with its canonical text, so setRelationship(Relationship.WEB)
     * leaves rel as "web" and setRelationship(null) leaves it as "unknown".
     */
    public void setRelationship( Relationship relationship )
    {
        conditionallyUnmarshall();
        this.relationship = relationship;
        rel = translateRelationship( relationship );
    }

    public Relationship getRelationship()
    {
        conditionallyUnmarshall();
        return relationship;
    }

    public String getType()
    {
        conditionallyUnmarshall();
        return type;
    }

    public void setType( String type )
    {
        conditionallyUnmarshall();
        this.type = type;
    }

    public String getTitle()
    {
        conditionallyUnmarshall();
        return title;
    }

    public void setTitle( String title )
    {
        conditionallyUnmarshall();
        this.title = title;
    }

    public String getDescription()
    {
        conditionallyUnmarshall();
        return description;
    }

    public void setDescription( String description )
    {
        conditionallyUnmarshall();
        this.description = description;
    }

    public long getSize()
    {
        conditionallyUnmarshall();
        return size;
    }

    public void setSize( long size )
    {
        conditionallyUnmarshall();
        this.size = size;
    }

    public boolean isDisplayable()
    {
        conditionallyUnmarshall();
        return display;
    }

    public void setDisplay( boolean display )
    {
        conditionallyUnmarshall();
        this.display = display;
    }

    public int getOrder()
    {
        conditionallyUnmarshall();
        return order;
    }

    public void setOrder( int order )
    {
        conditionallyUnmarshall();
        this.order = order;
    }

    public String getRevision()
    {
        conditionallyUnmarshall();
        return revision;
    }

    public void setRevision( String revision )
    {
        conditionallyUnmarshall();
        this.revision = revision;
    }

    public Date getUpdated()
    {
        conditionallyUnmarshall();
        return updated;
    }

    /**
     * Changes only the Date; marshall writes updatedString, so output is unaffected unless
     * setUpdatedString is also called.
     */
    public void setUpdated( Date updated )
    {
        conditionallyUnmarshall();
        this.updated = updated;
    }

    public String getUpdatedString()
    {
        conditionallyUnmarshall();
        return updatedString;
    }

    /**
     * Changes only the text that marshall writes; the updated Date is not reparsed from it.
     */
    public void setUpdatedString( String updatedString )
    {
        conditionallyUnmarshall();
        this.updatedString = updatedString;
    }

    public Date getPublished()
    {
        conditionallyUnmarshall();
        return published;
    }

    public void setPublished( Date published )
    {
        conditionallyUnmarshall();
        this.published = published;
    }

    public String getPublishedString()
    {
        conditionallyUnmarshall();
        return publishedString;
    }

    public void setPublishedString( String publishedString )
    {
        conditionallyUnmarshall();
        this.publishedString = publishedString;
    }

    public String getAuthor()
    {
        conditionallyUnmarshall();
        return author;
    }

    public void setAuthor( String author )
    {
        conditionallyUnmarshall();
        this.author = author;
    }

    public String getProduct()
    {
        conditionallyUnmarshall();
        return product;
    }

    public void setProduct( String product )
    {
        conditionallyUnmarshall();
        this.product = product;
    }

    public String getProductVersion()
    {
        conditionallyUnmarshall();
        return productVersion;
    }

    public void setProductVersion( String productVersion )
    {
        conditionallyUnmarshall();
        this.productVersion = productVersion;
    }

    public String getScale()
    {
        conditionallyUnmarshall();
        return scale;
    }

    public void setScale( String scale )
    {
        conditionallyUnmarshall();
        this.scale = scale;
    }

    public String getPrimaryUnit()
    {
        conditionallyUnmarshall();
        return primaryUnit;
    }

    public void setPrimaryUnit( String primaryUnit )
    {
        conditionallyUnmarshall();
        this.primaryUnit = primaryUnit;
    }

    public String getBoundingBox()
    {
        conditionallyUnmarshall();
        return boundingBox;
    }

    public void setBoundingBox( String boundingBox )
    {
        conditionallyUnmarshall();
        this.boundingBox = boundingBox;
    }

    public String getThumbnailFile()
    {
        conditionallyUnmarshall();
        return thumbnailFile;
    }

    public void setThumbnailFile( String thumbnailFile )
    {
        conditionallyUnmarshall();
        this.thumbnailFile = thumbnailFile;
    }

    /**
     * Returns the internal collection itself, or null when no link was ever added, so callers that
     * modify it change this link's children.
     */
    public Collection<Link> getLinks()
    {
        conditionallyUnmarshall();
        return links;
    }

    public void setLinks( Collection<Link> links )
    {
        conditionallyUnmarshall();
        this.links = links;
    }

    /**
     * Creates a HashSet on first use, so nested links added this way have no guaranteed iteration
     * order, and the recursive lookups may reach them in any order.
     */
    public void addLink( Link link )
    {
        conditionallyUnmarshall();
        if( links == null )
        {
            links = new HashSet< Link >();
        }
        links.add( link );
    }

    public String getId()
    {
        conditionallyUnmarshall();
        return id;
    }

    public void setId( String id )
    {
        conditionallyUnmarshall();
        this.id = id;
    }

    /**
     * Same as the three-argument form with the thumbnail name URL-encoded.
     */
    public String getThumbnailURL( ThumbSize size, boolean allowGeneric )
    {
        return getThumbnailURL( size, allowGeneric, true );
    }

    /**
     * Finds the first thumbnail file in this link or its nested links and inserts the size's
     * suffix before its extension, encoding the name first when encode is true. A null size skips
     * the search. With no thumbnail found, allowGeneric decides between a generic .gif name built
     * from the href and null.
     */
    public String getThumbnailURL( ThumbSize size, boolean allowGeneric, boolean encode )
    {
        String thumbnail = null;

        // Without a size there is no suffix to insert, so the search is skipped and the method
        // goes straight to the generic fallback.
        if( size != null )
        {
            thumbnail = getRecursiveThumbnail( this );
        }

        if( thumbnail != null )
        {
            if( encode )
            {
                return insertExt( EncodingUtil.URLEncodeFileName( thumbnail ), size.getFileExtn() );
            }
            return insertExt( thumbnail, size.getFileExtn() );
        }

        // Asks IOUtils for the href's file extension, passing "generic" as the second argument,
        // and appends ".gif" to the result.
        if( allowGeneric )
        {
            return IOUtils.getFileExtension( getHref(), "generic" ) + ".gif";
        }
        else
        {
            return null;
        }
    }

    /**
     * Puts insertedExt before the last dot, so "part.png" with ".thumb" becomes "part.thumb.png";
     * a name with no dot gets it appended, so "part" becomes "part.thumb".
     */
    private String insertExt( String url, String insertedExt )
    {
        // Takes the last dot in the whole string, not just in the file name, so a URL whose only
        // dot is in its host name gets the suffix inserted there.
        int pos = url.lastIndexOf( '.' );
        if( pos == -1 )
        {
            return url + insertedExt;
        }
        else
        {
            return url.substring( 0, pos ) + insertedExt + url.substring( pos );
        }
    }

    /**
     * Searches depth first: a link's own non-empty thumbnailFile wins, and otherwise each child
     * subtree is searched in turn until one returns a non-empty name; returns null for a null link
     * or when nothing is found.
     */
    private String getRecursiveThumbnail( Link link )
    {
        if( link != null )
        {
            if( !StringUtil.isEmpty( link.getThumbnailFile() ) )
            {
                return link.getThumbnailFile();
            }

            if( link.getLinks() != null )
            {
                // A subtree without a thumbnail returns null or empty and is passed over, so the
                // search continues with the next sibling instead of stopping.
                for( Link innerLink : link.getLinks() )
                {
                    String thumbnail = getRecursiveThumbnail( innerLink );
                    if( !StringUtil.isEmpty( thumbnail ) )
                    {
                        return thumbnail;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the href of the first DESIGN3D link in this tree whose type mentions "dwf".
     */
    public String get3DViewLink()
    {
        return getLink( Relationship.DESIGN3D, VIEW_TYPE, this );
    }

    public String get2DViewLink()
    {
        return getLink( Relationship.DESIGN2D, VIEW_TYPE, this );
    }

    /**
     * Searches depth first for a link with the given relationship whose type contains the given
     * text, case-insensitively, and returns that link's href. It checks the link itself before its
     * children and returns null when nothing matches. For example, a DESIGN2D link with type
     * "Application/DWF" matches a DESIGN2D search for "dwf".
     */
    private String getLink( Relationship relationship, String type, Link link )
    {
        if( link != null )
        {
            // A link with a null type never matches, even when its relationship does; its children
            // are still searched.
            if( relationship == link.getRelationship() && link.getType() != null && link.getType().toLowerCase().contains( type ) )
            {
                return link.getHref();
            }

            if( link.getLinks() != null )
            {
                for( Link innerLink : link.getLinks() )
                {
                    String viewLink = getLink( relationship, type, innerLink );
                    if( !StringUtil.isEmpty( viewLink ) )
                    {
                        return viewLink;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Suffixes that getThumbnailURL inserts before the thumbnail's extension, one per thumbnail
     * size.
     */
    public enum ThumbSize {
        Size_64_64(".thumb"),

        Size_256_256(".detail"),

        /**
         * An empty suffix, so a Default request returns the thumbnail name unchanged apart from
         * any URL encoding.
         */
        Default("");

        String fileExtn;

        ThumbSize( String fileExtn )
        {
            this.fileExtn = fileExtn;
        }

        public String getFileExtn()
        {
            return this.fileExtn;
        }
    }

    /**
     * Parsed meaning of a link's rel attribute. translateRel and translateRelationship convert
     * between these constants and rel text.
     */
    public enum Relationship {
        WEB,
        THUMB,
        SPEC,
        DESIGN,
        DESIGN2D,
        DESIGN3D,
        BROCHURE,
        MANUFWEB,
        MANUFLOGO,
        SELF,
        ALTERNATE,
        /**
         * Produced for empty or unmatched rel text; marshall treats it as "no parsed meaning" and
         * falls back to the raw rel.
         */
        UNKNOWN,
        THUMBHOSTED,
        MANUFLOGOHOSTED,
        /**
         * translateRel never returns this constant, and translateRelationship writes it as
         * "unknown".
         */
        FEEDLOGO,
        IDROP,
        SOFTWARE_SUPPORT_GUIDE,
        PRODUCT_CATALOG,
        OPERATING_INSTRUCTIONS,
        PARTS_AND_ACCESSORIES_INFO,
        MAINTENANCE_INSTRUCTIONS,
        PRODUCT_SUPPORT_INFORMATION,
        MAINTENANCE_AND_INSTALLATION_INSTRUCTIONS,
        WARRANTY_INFORMATION,
        MSDS,
        INSTALLATION_INSTRUCTIONS,
        TECHNICAL_DATA_SHEET,
        CONFIGURATOR,
        VIA,
        RELATED
    }

    /**
     * Reads one entry with XMLEntryReader and prints, for each of its top-level links, the 3D view
     * link, the 2D view link and the large thumbnail URL with the generic fallback allowed; any
     * exception propagates out of main.
     */
    public static void main( String[] args )throws  Exception
    {
           XMLEntryReader reader = new XMLEntryReader("J:/temp/t/");
        Entry entry = reader.readEntry();
        for ( Link link: entry.getLinks() )
        {
            System.out.println( link.get3DViewLink() );
            System.out.println( link.get2DViewLink() );
            System.out.println( link.getThumbnailURL( ThumbSize.Size_256_256, true ) );
        }

    }
}
