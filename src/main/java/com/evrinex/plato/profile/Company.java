/*
 * Loads a company profile from an XML file and answers questions about it. loadProfile builds a
 * per-company path from the data and spmt paths plus a configured file name, downloads the bytes,
 * and hands the text to fromXML, which maps the company, user and supplier elements onto these
 * classes. The user list of the resulting object backs userExists, which PlatoUser.authenticate
 * uses to check credentials.
 */
package com.evrinex.plato.profile;

import com.evrinex.framework.auth.User;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.util.EntryEncoder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Company {
    /**
     * Property key whose value is the profile file name inside each company's folder; this string
     * is the key, not the file name itself.
     */
    private static String FILENAME = "com.evrinex.plato.spmt.profile.filename";
    /**
     * \W matches any character other than a letter, a digit or an underscore, so underscores
     * survive normalization.
     */
    private static String REGEXNONALPHA = "[\\W]";
    private static String REGEXNUMERIC = "[\\d]";

    /**
     * There are no setters. In the shown code these fields are set by deserialization in fromXML
     * or directly in Main.
     */
    @SuppressWarnings("unused")
    private String companyName;
    @SuppressWarnings("unused")
    private String feedid;

    /**
     * Starts empty, so a Company built without XML reports no users.
     */
    @SuppressWarnings("unused")
    private ArrayList<User> users = new ArrayList<User>();
    @SuppressWarnings("unused")
    private String feedtitle;
    @SuppressWarnings("unused")
    private Supplier supplier;

    public String getCompanyName() {
        return companyName;
    }

    public String getFeedid() {
        return feedid;
    }

    public String getFeedTitle() {
        return feedtitle;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    /**
     * Get company profile data, as it relates to the user and feed.
     * 
     * @param companyName
     * @return Company
     * @throws PersistenceException
     */
    public static Company loadProfile(final String companyName)
            throws PersistenceException {
        byte[] companyProfileBytes = null;
        IFileDownloader downloader = null;

        try {
            // profile path format:
            // <data path><spmt path>/<company name>/<profile filename property>
            StringBuilder sb = new StringBuilder();
            sb.append(PathUtil.getDataPath());
            sb.append(PathUtil.getSpmtPath());
            sb.append("/");
            // The folder name is the normalized company name, so "Example Publishing" and
            // "example-publishing" resolve to the same folder.
            sb.append(companyNameUnformatted(companyName));
            sb.append("/");
            sb.append(PropertiesManager.getProperties().getProperty(FILENAME));
            String file = sb.toString();

            // Download the company profile bytes
            downloader = FileFactory.getDownloaderInstance();
            companyProfileBytes = downloader.download(file);

            // The bytes are decoded with the platform default charset.
            return fromXML(new String(companyProfileBytes));

        } catch (FileNotFoundException fne) {
            // Each checked failure becomes a PersistenceException with added context. Unchecked
            // exceptions from the download or the parse pass through unchanged.
            throw new PersistenceException(fne.getMessage());

        } catch (PropertyException pe) {
            throw new PersistenceException(
                    String.format(
                            "failed to get company data from file. Could not create path from properties file. %s",
                            pe.getMessage()));

        } catch (PersistenceException pe) {
            throw new PersistenceException(String.format(
                    "failed to get company data from file. %s", pe.getMessage()));

        } finally {
            downloader = null;

        }
    }

    /**
     * Creates a Company object from an xml formatted string
     * 
     * @param xmlString
     * @return Company
     */
    public static Company fromXML(final String xmlString) {
        // Aliases are registered on every call, before parsing, so the company, user and supplier
        // element names map to these classes.
        XStream.alias("company", Company.class);
        XStream.alias("user", User.class);
        XStream.alias("supplier", Supplier.class);
        return (Company) XStream.fromXML(xmlString);
    }

    /**
     * Lower-cases the company name and strips non-word characters and digits.
     */
    public static String companyNameUnformatted(String companyName) {
        // Example: "Example Publishing 2" lowercases to "example publishing 2", loses its spaces
        // to become "examplepublishing2", then loses the digit to become "examplepublishing". A
        // null name throws NullPointerException here.
        companyName = companyName.toLowerCase();

        Pattern pNonAlpha = Pattern.compile(REGEXNONALPHA);
        Matcher mNonAlpha = pNonAlpha.matcher(companyName);
        companyName = mNonAlpha.replaceAll("");

        Pattern pNumeric = Pattern.compile(REGEXNUMERIC);
        Matcher mNumeric = pNumeric.matcher(companyName);
        companyName = mNumeric.replaceAll("");

        return companyName;
    }

    @SuppressWarnings("unused")
    public static String feedidHashed(final String feedid,
                                      final boolean bAsFolder) throws EncodingException {
        // return the encoded version of the feed id for usage as a key to
        // retrieve the feed info
        try {
            // The encoder's exception is wrapped in a new EncodingException rather than passed on
            // as is.
            return EntryEncoder.encodeFeed(feedid, bAsFolder);
        } catch (EncodingException e) {
            throw new EncodingException(e);
        }
    }

    public boolean userExists(final String username, final String password) {
        // check if username, password combo exist in this company
        if (users.isEmpty()) {
            return false;
        } else {
            // Membership uses List.contains, so a match depends on how User defines equals for a
            // name and password pair.
            User u = new User(username, password);
            if (users.contains(u)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Because of the capital M, the JVM does not treat this as an entry point. It only fills two
     * fields on a local object.
     */
    public static void Main(String[] args) {
        Company c = new Company();

        c.companyName = "Example Publishing";
        c.feedid = "agg:examplepub";
    }

}
