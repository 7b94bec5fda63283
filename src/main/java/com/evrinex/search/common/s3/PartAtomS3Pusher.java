/*
 * Reads a partatom feed entry by entry, uploads each allowed link target to S3 and writes a copy
 * of the feed next to the input, named with a _new.xml suffix, in which successfully pushed links
 * point at their S3 address. The constructor turns the allowed.href.domains and allowed.rels
 * properties into filter lists, leaving a list null when its property is absent or ALL. In pushAll
 * the first entry carrying a feed fixes the feed id, creates the bucket and supplies the feed
 * header. Every link is then filtered by isLinkAllowed, fetched over HTTP(S) or from a local path,
 * pushed and possibly rewritten, before the entry is written out. Outcomes go into the report as
 * S3Messages.
 */
package com.evrinex.search.common.s3;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class PartAtomS3Pusher extends S3Pusher {

  private static final Logger LOGGER = Logger.getLogger(PartAtomS3Pusher.class);
  /**
   * A property value of exactly ALL leaves the matching filter null, which isLinkAllowed treats as
   * no restriction.
   */
  private static final String DEFAULT_ALL = "ALL";
  private static final String ALLOWED_HREF_DOMAINS_PROPERTY = "allowed.href.domains";
  private static final String ALLOWED_RELS_PROPERTY = "allowed.rels";

  private final String partatomFile;

  private String[] allowedRels;
  private String[] allowedHrefDomains;

  public PartAtomS3Pusher(String partAtomFile, String accessKey, String secretKey) throws S3Exception {
    super(accessKey, secretKey);
    this.partatomFile = partAtomFile;

    String allowedHrefDomainsProperties = PropertiesManager.getProperties().getProperty(ALLOWED_HREF_DOMAINS_PROPERTY,
        DEFAULT_ALL);
    if (!allowedHrefDomainsProperties.equals(DEFAULT_ALL)) {
      // The comma-separated value becomes the list isLinkAllowed matches by substring, so a listed
      // example.com also admits cdn.example.com.
      allowedHrefDomains = StringUtil.stringToArray(allowedHrefDomainsProperties, ",");
    }

    String allowedRelsProperties = PropertiesManager.getProperties().getProperty(ALLOWED_RELS_PROPERTY, DEFAULT_ALL);
    if (!allowedRelsProperties.equals(DEFAULT_ALL)) {
      allowedRels = StringUtil.stringToArray(allowedRelsProperties, ",");
    }
  }

  @Override
  public Messages pushAll() {
    Messages messages = new Messages("partatom", "Pushing hrefs from the following partatom: '" + this.partatomFile
        + "'.", null);
    messages.setStatus(AbstractMessage.Status.SUCCESS);

    XMLWriter xmlWriter = null;
    try {

      // For parts/lib.xml the output is parts/lib_new.xml; the path must contain a dot, or
      // substring throws and the run ends with an ERROR report.
      String outputPartatomFile = this.partatomFile.substring(0, this.partatomFile.lastIndexOf(".")) + "_new.xml";
      xmlWriter = new XMLWriter(IOUtils.getOutputStreamFromURI(outputPartatomFile), "UTF-8");
      messages.setDescription("The new partatom file is: '" + outputPartatomFile + "'.");
      xmlWriter.startDocument("UTF-8", false);
      xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
      xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");

      xmlWriter.startTag("feed");

      XMLEntryReader entryReader = new XMLEntryReader(this.partatomFile);

      Entry entry = null;
      String feedId = null;
      boolean wasFeedAdded = false;

      while ((entry = entryReader.readEntry()) != null) {

        // Only the first entry with a feed sets feedId and the bucket; links of entries read
        // before it are reported with a null feedId, and their pushes throw because no bucket
        // exists yet.
        if (!wasFeedAdded && entry.getFeed() != null) {
          wasFeedAdded = true;
          feedId = entry.getFeed().getId();
          // The bucket is named by an FNV1A32 hash of the feed id, not the id itself, and
          // createBucket lowercases that name.
          this.createBucket(EncodingUtil.encode(entry.getFeed().getId(), EncodingUtil.ALGO.FNV1A32));
          // Serialising the entry with its feed attached yields the feed start tag; the slice
          // below starts just after that tag's closing > and ends before the first <entry.
          String tempEntryXML = XMLEntryUtil.entryToXML(entry);
          // copy the feed content that precedes the first entry
          xmlWriter.innerXml(tempEntryXML.substring(tempEntryXML.indexOf(">", tempEntryXML.indexOf("<feed")) + 1,
              tempEntryXML.indexOf("<entry")));
        }

        // Cleared after the header copy, so this entry is serialised later without its feed.
        entry.setFeed(null);

        if (entry.getLinks() != null && !entry.getLinks().isEmpty()) {
          for (Link link : entry.getLinks()) {
            boolean isLinkAllowed = true;
            // The assignment records the filter result, so the else branch can tell a refused link
            // (WARNING) from one with no href (ERROR); a null href skips the filter and leaves the
            // flag true.
            if (link.getHref() != null && (isLinkAllowed = this.isLinkAllowed(link))) {

              InputStream inputStream = null;
              try {

                // Lowercased only for the scheme tests; the original href is used for fetching and
                // for building the key.
                String tmpHref = link.getHref().toLowerCase();
                long contentLength = 0;
                if (tmpHref.startsWith("http:") || tmpHref.startsWith("https:")) {
                  // Redirects are followed, and both connecting and reading wait at most 10
                  // seconds.
                  HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtils.specialEncoder(link.getHref())).openConnection();
                  connection.setInstanceFollowRedirects(true);
                  connection.setReadTimeout(10000);
                  connection.setConnectTimeout(10000);
                  inputStream = connection.getInputStream();
                  // getContentLength is -1 when the server sends no length, and that value is
                  // passed to pushFile unchanged.
                  contentLength = connection.getContentLength();
                } else if (tmpHref.startsWith("\\") || tmpHref.startsWith("/") || tmpHref.indexOf(":") == 1) {
                  // Reached for a path starting with a backslash or slash, or with a drive letter
                  // such as C:\parts\a.rfa, where the colon sits at index 1.
                  File file = new File(link.getHref());
                  contentLength = file.length();
                  inputStream = new FileInputStream(file);
                } else {
                  // Any other href, such as a relative path or an ftp link, ends up in the
                  // IOException catch below as an ERROR for this link only.
                  throw new IOException("Could not get inputStream for link'" + link.getHref() + "'.");
                }
                String filename = null;
                filename = HttpUtils.getFilenameFromURL(link.getHref());
                String path = link.getHref().substring(0, link.getHref().indexOf(filename));

                if (!StringUtil.isEmpty(filename) && filename.toLowerCase().contains(".aspx"))
                  filename = IOUtils.getRealFileName(link.getHref());
                // Files from the same source directory share one MD5-named folder, and %20 in the
                // name becomes _, so a%20b.rfa is stored as <md5 of path>/a_b.rfa.
                String objectKey = EncodingUtil.encode(path, EncodingUtil.ALGO.MD5) + "/" + filename.replace("%20", "_");
                S3Message s3Message = this.pushFile(inputStream, objectKey, contentLength);
                s3Message.setFeedId(feedId);
                s3Message.setOldHref(link.getHref());
                s3Message.setEntryId(entry.getId());
                // Only a successful push rewrites the link, so failed links keep their source href
                // in the new partatom.
                if (AbstractMessage.Status.SUCCESS == s3Message.getStatus()) {
                  link.setHref(s3Message.getHref());
                }

                messages.addMessage(s3Message);
              } catch (IOException e) {
                S3Message s3Message = new S3Message("href", "link could not be pushed",
                    "exception thrown while fetching the file at this address '" + link.getHref() + "'",
                    AbstractMessage.Status.ERROR, e);
                s3Message.setFeedId(feedId);
                s3Message.setOldHref(link.getHref());
                s3Message.setEntryId(entry.getId());
                messages.addMessage(s3Message);
              } finally {
                if (inputStream != null) {
                  try {
                    inputStream.close();
                  } catch (Exception e) {
                  }
                }
              }
            } else {
              S3Message s3Message;
              if (!isLinkAllowed) {
                s3Message = new S3Message("href", "link could not be pushed",
                    "link is not allowed to be pushed -- check the allowed.href.domains/allowed.rels properties",
                    AbstractMessage.Status.WARNING, null);
              } else {
                s3Message = new S3Message("href", "link could not be pushed", null, AbstractMessage.Status.ERROR, null);
              }
              s3Message.setFeedId(feedId);
              s3Message.setOldHref(link.getHref());
              s3Message.setEntryId(entry.getId());
              messages.addMessage(s3Message);
            }
          }
        }

        // Each entry is written whatever happened to its links.
        entry.marshall(xmlWriter);
      }

      // Closes the feed tag opened before the loop.
      xmlWriter.endTag();
      xmlWriter.endDocument();
    } catch (Exception e) {
      messages.setStatus(AbstractMessage.Status.ERROR);
      S3Message s3Message = new S3Message("reader", "reading partatom file: '" + this.partatomFile + "'.", e.getMessage(),
          AbstractMessage.Status.ERROR, e);
      s3Message.setHref(this.partatomFile);
      messages.addMessage(s3Message);
      LOGGER.error("Error reading partatom file: '" + this.partatomFile + "'.", e);
      return messages;
    } finally {
      if (xmlWriter != null) {
        try {
          xmlWriter.flush();
          xmlWriter.close();
        } catch (IOException e) {
        }
      }
    }

    return messages;
  }

  /**
   * A link passes only if it clears both filters: its rel must contain one of allowedRels, and the
   * host part of its href must contain one of allowedHrefDomains. A filter is skipped when its
   * list is null or empty, or when the link's value is empty.
   */
  private boolean isLinkAllowed(Link link) {
    String rel = link.getRel();

    if (this.allowedRels != null && this.allowedRels.length != 0 && !StringUtil.isEmpty(rel)) {

      // The rel is lowercased but the configured values are not, so they match only when written
      // in lower case.
      rel = rel.toLowerCase();
      boolean isAllowed = false;
      for (int i = 0; i < this.allowedRels.length; i++) {
        if (rel.contains(this.allowedRels[i])) {
          isAllowed = true;
          break;
        }
      }
      if (!isAllowed)
        return false;
    }

    String href = link.getHref();
    if (this.allowedHrefDomains != null && this.allowedHrefDomains.length != 0 && !StringUtil.isEmpty(href)) {
      href = href.toLowerCase();
      int index1 = 0;
      int index2 = 0;
      // An href without //, such as a local path, fails the domain filter outright.
      if ((index1 = href.indexOf("//")) == -1) {
        return false;
      }
      if ((index2 = href.indexOf("/", index1 + 2)) == -1)
        href = href.substring(index1 + 2, href.length());
      else
        href = href.substring(index1 + 2, index2);
      // we have the domain
      for (int i = 0; i < this.allowedHrefDomains.length; i++) {
        if (href.contains(this.allowedHrefDomains[i]))
          return true;
      }
      return false;
    }
    return true;
  }
}
