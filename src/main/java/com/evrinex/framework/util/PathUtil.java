package com.evrinex.framework.util;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.plato.profile.Company;

import org.apache.log4j.Logger;

/**
 * A utility class that includes common methods to get path
 *
 */
public class PathUtil {
	private static final Logger LOGGER = Logger.getLogger(PathUtil.class);
	private static final String LOCALFILESXML = "localfiles.xml";
	
	/**
	 * Get the physical path of a template file
	 * @param fileName e.g. "autodesk\partatom\1.0\format.xml"
	 * @return physical template path of a file e.g.
	 *            c:/apache-tomcat/base/data/html/expat/template/autodesk/partatom/1.0/format.xml
	 * @throws IllegalArgumentException
	 * @throws PropertyException
	 */
	public static String getTemplatePath(String fileName) throws IllegalArgumentException,
			PropertyException {
		String target = "";
		if (StringUtil.isEmpty(fileName))
			throw new IllegalArgumentException("fileName is missing.");
		if (fileName.startsWith("\\"))
			fileName = fileName.substring(1);
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;
		target = getTemplatePath() + fileName;		
		return target;
	}

	/**
	 * Retrieves the value of com.evrinex.template.dir from the property files, prefixed with
	 * "/" if needed.
	 * @throws PropertyException
	 *             if com.evrinex.template.dir is missing
	 */
	public static String getTemplatePath() throws PropertyException {
		String path = PropertiesManager.getProperties().getProperty("com.evrinex.template.dir");
		if (StringUtil.isEmpty(path)) {
			throw new PropertyException(
					"You are missing the com.evrinex.template.dir property in your properties file.");
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Get the physical path of a spreadsheet file
	 * @return physical spreadsheet path of a file e.g.
	 *            c:/apache-tomcat/base/data/html/expat/
	 * @throws PropertyException
	 */
	public static String getXlsPath() throws PropertyException {
		String path = PropertiesManager.getProperties().getProperty("com.evrinex.spreadsheet.dir");
		if (StringUtil.isEmpty(path)) {
			throw new PropertyException(
					"You are missing the com.evrinex.spreadsheet.dir property in your properties file.");
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Get the full path to where a file is uploaded for preprocessing
	 * @param fileName
	 *            Name of the file uploaded to the server
	 * @return Full path to filename where it was uploaded for preprocessing.
	 * @throws IllegalArgumentException
	 */
	public static String getUploadPath(String fileName) throws IllegalArgumentException,
			PropertyException {
		String target = "";
		if (StringUtil.isEmpty(fileName))
			throw new IllegalArgumentException("fileName is missing.");
		if (fileName.startsWith("\\"))
			fileName = fileName.substring(1);
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;
		target = getUploadPath() + fileName;
		return target;
	}

	/**
	 * Get the full path to where a PartAtom file is uploaded
	 * @param fileName
	 *            Name of the file uploaded to the server
	 * @return Full path to filename where it was uploaded for preprocessing.
	 * @throws IllegalArgumentException
	 *             if filename is null or empty
	 */
    public static String getPartAtomUploadPath( String fileName ) throws IllegalArgumentException, PropertyException 
    {
        String returnPath = null;
        if ( fileName != null && !StringUtil.isEmpty( fileName ) )
        {
            if ( fileName.startsWith( "\\" ) )
                fileName = fileName.substring( 1 );
            if ( !fileName.startsWith( "/" ) )
                fileName = "/" + fileName;
            returnPath = getPartAtomUploadPath() + fileName;
        }
        else 
            throw new IllegalArgumentException( "File name missing." );

        return returnPath;
    }
    
    /**
     * Retrieves the value of initial.partatom.dir from the property files, prefixed with "/"
     * if needed.
     * @throws PropertyException
     *             if initial.partatom.dir is missing
     */
    private static String getPartAtomUploadPath() throws PropertyException {
        String path = PropertiesManager.getProperties().getProperty( "initial.partatom.dir" );

        if ( StringUtil.isEmpty( path ) )
        {
            throw new PropertyException( "You are missing the initial.partatom.dir property in your properties file." );
        }
        if ( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        return path;
    }

    /**
     * The initial part-atom folder of the configured storage: com.evrinex.data.dir,
     * com.evrinex.partatom.dir and com.evrinex.partatom.initial.dir (default "/initial") joined with
     * no separator added.
     */
    public static String getInitialPartAtomDir() {
        return PropertiesManager.getProperties().getProperty( "com.evrinex.data.dir" )
                + PropertiesManager.getProperties().getProperty( "com.evrinex.partatom.dir" )
                + PropertiesManager.getProperties().getProperty( "com.evrinex.partatom.initial.dir", "/initial" );
    }

    /**
     * Retrieves the value of com.evrinex.data.dir followed by com.evrinex.upload.dir from the
     * property files, prefixed with "/" if needed.
     * @throws PropertyException
     *             if either property is missing or the combined path is empty
     */
    public static String getUploadPath() throws PropertyException {
        String dataDir = PropertiesManager.getProperties().getProperty( "com.evrinex.data.dir" );
        String uploadDir = PropertiesManager.getProperties().getProperty( "com.evrinex.upload.dir" );
        String uploadPath = ( dataDir == null || uploadDir == null ) ? null : dataDir + uploadDir;

        if ( StringUtil.isEmpty( uploadPath ) ) {
            throw new PropertyException(
                    "You are missing the com.evrinex.upload.dir property in your properties file." );
        }
        if ( !uploadPath.startsWith( "/" ) ) {
            uploadPath = "/" + uploadPath;
        }
        return uploadPath;
    }
    
 	public static String getSpmtPath() throws PropertyException {
		String path = PropertiesManager.getProperties().getProperty( "com.evrinex.plato.spmt.dir");
		if ( StringUtil.isEmpty( path ) )
			throw new PropertyException( "You are missing the com.evrinex.smt.dir property in your properties file." );

		if ( !path.startsWith( "/" ) )
			path = "/" + path;
		return path;
	}
 	
 	public static String getUploadedPath() throws PropertyException {
		String path = PropertiesManager.getProperties().getProperty( "com.evrinex.plato.spmt.view.uploaded");
		if ( StringUtil.isEmpty( path ) )
			throw new PropertyException( "You are missing the com.evrinex.smt.dir property in your properties file." );

		return path;
	}

    /**
     * Retrieves the value of com.evrinex.partatom.dir from the property files and returns in
     * locations such as /data/partatom/initial, where expat.properties is read from within /data/partatom
     * and expat.dir is com.evrinex.partatom.dir
     * @throws PropertyException
     *             if com.evrinex.partatom.dir is missing
     */
    public static String getPartAtomPath() throws PropertyException {
        String path = PropertiesManager.getProperties().getProperty( "com.evrinex.partatom.dir" );

        if ( StringUtil.isEmpty( path ) )
        {
            throw new PropertyException( "You are missing the com.evrinex.partatom.dir property in your properties file." );
        }
        if ( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        return path;
    }

 	public static String getDataPath() throws PropertyException {
		String path = PropertiesManager.getProperties().getProperty( "com.evrinex.data.dir");
		if ( StringUtil.isEmpty( path ) )
			throw new PropertyException( "You are missing the com.evrinex.partatom.dir property in your properties file." );

		if ( !path.startsWith( "/" ) )
			path = "/" + path;
		return path;
	}
 	
 	public static String getLocalFilesXmlFile(String companyName, String feedid) throws PropertyException, EncodingException{
 		String localFilesXml = "";
 		localFilesXml = getDataPath();
 		localFilesXml += getSpmtPath();
		if(!localFilesXml.endsWith("/"))
			localFilesXml += "/";
 		localFilesXml += Company.companyNameUnformatted(companyName);
		if(!localFilesXml.endsWith("/"))
			localFilesXml += "/";
 		localFilesXml += Company.feedidHashed(feedid, true);
		if(!localFilesXml.endsWith("/"))
			localFilesXml += "/";
 		localFilesXml += LOCALFILESXML;
 		return localFilesXml;
 	}
 	
 	public static String getUploaderClass() throws PropertyException {
 		String className = PropertiesManager.getProperties().getProperty("com.evrinex.uploader");
 		if (StringUtil.isEmpty(className)) {
 			LOGGER.info("Uploader Properties size is: " + PropertiesManager.getProperties().size());
 			throw new PropertyException("You are missing the com.evrinex.uploader property in your properties file.");
 		}
 		return className;
 	}
 	
 	public static String getDownloaderClass() throws PropertyException {
 		String className = PropertiesManager.getProperties().getProperty("com.evrinex.downloader");
 		if (StringUtil.isEmpty(className)) {
 			LOGGER.info("Properties size is: " + PropertiesManager.getProperties().size());
 			throw new PropertyException("You are missing the com.evrinex.downloader property in your properties file.");
 		}
 		return className;
 	}
 	
 	public static String getFileUtilityClass() throws PropertyException {
 		String className = PropertiesManager.getProperties().getProperty("com.evrinex.fileutility");
 		if (StringUtil.isEmpty(className)) {
 			LOGGER.info("Properties size is: " + PropertiesManager.getProperties().size());
 			throw new PropertyException("You are missing the com.evrinex.fileutility property in your properties file.");
 		}
 		return className;
 	}

}
