/*
 * Builds uploader, downloader and file-utility objects by reflection, taking the implementation
 * class either from the configured properties (read through PathUtil) or from a PersistenceType.
 * PersistenceType.getPersistenceClass maps a storage type and a WayType to a fully qualified class
 * name, and getDefaultPersitenceType runs that mapping backwards against the configured name. Each
 * factory method loads the class and asks getPersistenceObject for the result of a static
 * getInstance, passing a bucket name and create flag when one is given. It falls back to the
 * no-argument constructor only when getInstance returns null. Reflection and property failures are
 * rethrown as PersistenceException naming the class.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class FileFactory {
    private static final Logger LOGGER = Logger.getLogger(FileFactory.class);

    /**
     * Chooses which kind of component is built, and with it the offset that getPersistenceClass
     * adds to the storage type's base index.
     */
    public static enum WayType {
        UPLOADER, DOWNLOADER, FILEUTILITY
    };

    /**
     * Each constant carries a base index of 0, 1 or 2, which getPersistenceClass combines with a
     * WayType offset to pick one of nine implementation class names.
     */
    public static enum PersistenceType {
        LOCAL(0), S3(1), JETS3(2);

        /**
         * Base index of the storage type: 0 for LOCAL, 1 for S3 and 2 for JETS3.
         */
        private int persistenceType = 0;

        PersistenceType(int type) {
            this.persistenceType = type;
        }

        /**
         * Adds 0 for UPLOADER, 3 for DOWNLOADER and 6 for FILEUTILITY to the base index. For
         * example, S3 with DOWNLOADER gives 1 + 3 = 4, which is DownloaderS3. A null wayType
         * matches neither check and is treated as an uploader.
         */
        public String getPersistenceClass(WayType wayType) {
            // Works on a local copy because enum constants are shared; adding the offset to the
            // field itself would shift the result of every later call.
            int localPersistenceType = this.persistenceType;
            if (WayType.DOWNLOADER.equals(wayType)) {
                localPersistenceType += 3;
            } else if (WayType.FILEUTILITY.equals(wayType)) {
                localPersistenceType += 6;
            }
            switch (localPersistenceType) {
                case (0):
                    return "com.evrinex.framework.persistence.UploaderLocal";

                case 1:
                    return "com.evrinex.framework.persistence.UploaderS3";

                case 2:
                    return "com.evrinex.framework.persistence.UploaderJetS3";

                case 3:
                    return "com.evrinex.framework.persistence.DownloaderLocal";

                case 4:
                    return "com.evrinex.framework.persistence.DownloaderS3";

                case 5:
                    return "com.evrinex.framework.persistence.DownloaderJetS3";

                case 6:
                    return "com.evrinex.framework.persistence.UtilityLocal";

                case 7:
                    return "com.evrinex.framework.persistence.UtilityS3";

                case 8:
                    return "com.evrinex.framework.persistence.UtilityJetS3";
            }
            // Every base index with every offset lands in 0 to 8, so each of the three types with
            // each WayType gets a class name here.
            return null;
        }
    }

    /**
     * Reads the configured class name for the given kind and returns the PersistenceType whose
     * mapped name matches it exactly. It returns null when no type matches, for example when the
     * property names a class outside the nine mapped ones.
     */
    public static PersistenceType getDefaultPersitenceType(WayType wayType)
            throws PersistenceException {
        try {
            String clazz = null;
            switch (wayType) {
                case UPLOADER: {
                    clazz = PathUtil.getUploaderClass();
                    break;
                }
                case DOWNLOADER: {
                    clazz = PathUtil.getDownloaderClass();
                    break;
                }
                case FILEUTILITY: {
                    clazz = PathUtil.getFileUtilityClass();
                    break;
                }
                default: {
                    return null;
                }
            }
            // The mapped name is the receiver of equals, so a null configured name simply fails
            // every comparison and the method ends with null.
            if (PersistenceType.LOCAL.getPersistenceClass(wayType).equals(clazz)) {
                return PersistenceType.LOCAL;
            } else if (PersistenceType.S3.getPersistenceClass(wayType).equals(clazz)) {
                return PersistenceType.S3;
            } else if (PersistenceType.JETS3.getPersistenceClass(wayType).equals(clazz)) {
                return PersistenceType.JETS3;
            }
        } catch (PropertyException e) {
            // A missing or unreadable property is rethrown as PersistenceException with the
            // original as its cause.
            throw new PersistenceException(e);
        }
        return null;
    }

    /** Creates the uploader whose fully qualified class name is configured in the properties.
     * 
     * @return IFileUploader
     * @throws PersistenceException
     *             wraps the exceptions raised while loading or instantiating the class */

    public static IFileUploader getUploaderInstance() throws PersistenceException {
        // Declared outside the try so every catch block can put the class name into its message,
        // and it stays null if reading the property fails.
        String className = null;
        try {
            className = PathUtil.getUploaderClass();

            if (StringUtil.isEmpty(className)) {
                // This PersistenceException matches none of the catch blocks below and reaches the
                // caller unchanged.
                throw new PersistenceException(
                        "No classname provided. Is your properties file missing an "
                                + "Uploader property. Does it include the fully qualified class name (com.evrinex....)?");
            }

            Class<?> uploaderClass = Class.forName(className);
            // A null bucket name makes getPersistenceObject look for a public no-argument
            // getInstance method.
            Object uploaderInstance = getPersistenceObject(uploaderClass, null, false);
            if (uploaderInstance != null) {
                return (IFileUploader) uploaderInstance;
            }

            // Reached only when getInstance itself returned null; the instanceof check below
            // applies only to this constructed object, while a getInstance result is cast
            // directly.
            Object object = uploaderClass.newInstance();

            if (!(object instanceof IFileUploader)) {
                throw new PersistenceException("Instantiated object is not an instance of "
                        + "IFileUploader: " + object);
            }
            return (IFileUploader) object;
        } catch (NoSuchMethodException e) {
            // A class without a public getInstance method surfaces here, because getMethod throws
            // instead of returning null.
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        } catch (SecurityException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        } catch (InvocationTargetException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        } catch (PropertyException e) {
            throw new PersistenceException(String.format("Property not found for class: %s. ",
                    className), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ", className), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(String.format("Instantiation error: %s. ", className), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        }
    }

    /**
     * Uses no bucket name, so the implementation is obtained through its no-argument getInstance.
     */
    public static IFileUploader getUploaderInstance(PersistenceType type)
            throws PersistenceException {
        return getUploaderInstance(type, null, false);
    }

    public static IFileUploader getUploaderInstance(PersistenceType type, String adskBucketName)
            throws PersistenceException {
        // LOCAL discards any bucket name, so for example (LOCAL, "media") becomes a call with a
        // null bucket and reaches the no-argument getInstance. The three-argument overload does
        // not do this.
        if (type.equals(PersistenceType.LOCAL)) {
            adskBucketName = null;
        }

        return getUploaderInstance(type, adskBucketName, false);
    }

    /**
     * Loads the uploader class mapped to the given type and prefers getInstance(String, boolean)
     * when a bucket name is given, forwarding createBucket as the flag. Every error message is
     * built again from the mapped class name.
     */
    public static IFileUploader getUploaderInstance(PersistenceType type, String adskBucketName,
            boolean createBucket) throws PersistenceException {
        try {
            // The class name comes from the enum mapping, not from the properties, so no
            // PropertyException can occur on this path.
            Class<?> uploaderClass = Class.forName(type.getPersistenceClass(WayType.UPLOADER));
            Object uploaderInstance = getPersistenceObject(uploaderClass, adskBucketName,
                    createBucket);
            if (uploaderInstance != null) {
                return (IFileUploader) uploaderInstance;
            }

            Object object = uploaderClass.newInstance();

            if (!(object instanceof IFileUploader)) {
                throw new PersistenceException("Instantiated object is not an instance of "
                        + "IFileUploader: " + object);
            }
            return (IFileUploader) object;
        } catch (NoSuchMethodException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (SecurityException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (InvocationTargetException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(String.format("Instantiation error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.UPLOADER)), e);
        }
    }

    /** Creates the downloader whose fully qualified class name is configured in the properties.
     * 
     * @return IFileDownloader
     * @throws PersistenceException
     *             wraps the exceptions raised while loading or instantiating the class */

    public static IFileDownloader getDownloaderInstance() throws PersistenceException {
        // Same flow as the configured uploader factory, but the constructed object is cast without
        // an instanceof check.
        String className = null;
        try {
            className = PathUtil.getDownloaderClass();

            if (StringUtil.isEmpty(className)) {
                throw new PersistenceException(
                        "No classname provided. Is your properties file missing an "
                                + "Downloader property. Does it include the fully qualified class name (com.evrinex....)?");
            }

            Class<?> downloaderClass = Class.forName(className);
            Object downloaderInstance = getPersistenceObject(downloaderClass, null, false);
            if (downloaderInstance != null) {
                return (IFileDownloader) downloaderInstance;
            }

            // A class that does not implement IFileDownloader makes this cast throw
            // ClassCastException, which none of the catch blocks handle.
            return (IFileDownloader) downloaderClass.newInstance();
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(
                    String.format("Unable to instantiate class: %s. ", className), e);
        } catch (InvocationTargetException e) {
            throw new PersistenceException(
                    String.format("Unable to instantiate class: %s. ", className), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(
                    String.format("Unable to instantiate class: %s. ", className), e);
        } catch (NoSuchMethodException e) {
            // Raised when the class has no public no-argument getInstance, since
            // getPersistenceObject is always called here with a null bucket name.
            throw new PersistenceException(String.format(
                    "Class does not have getInstance method: %s. ", className), e);
        } catch (SecurityException e) {
            throw new PersistenceException(String.format(
                    "Security exception during method invocation: %s. ", className), e);
        } catch (PropertyException e) {
            throw new PersistenceException(String.format("Property not found for class: %s. ",
                    className), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ", className), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        }
    }

    /**
     * Uses no bucket name, so the implementation is obtained through its no-argument getInstance.
     */
    public static IFileDownloader getDownloaderInstance(PersistenceType type)
            throws PersistenceException {
        return getDownloaderInstance(type, null, false);
    }

    public static IFileDownloader getDownloaderInstance(PersistenceType type, String adskBucketName)
            throws PersistenceException {
        // LOCAL discards any bucket name so the local downloader is looked up by its no-argument
        // getInstance.
        if (type.equals(PersistenceType.LOCAL)) {
            adskBucketName = null;
        }

        return getDownloaderInstance(type, adskBucketName, false);
    }

    /**
     * Loads the downloader class mapped to the given type, tries getInstance first, and verifies
     * the type only on the constructor path.
     */
    public static IFileDownloader getDownloaderInstance(PersistenceType type,
            String adskBucketName, boolean createBucket) throws PersistenceException {

        try {
            Class<?> downloaderClass = Class.forName(type.getPersistenceClass(WayType.DOWNLOADER));
            Object downloaderInstance = getPersistenceObject(downloaderClass, adskBucketName,
                    createBucket);
            if (downloaderInstance != null) {
                return (IFileDownloader) downloaderInstance;
            }

            // Reached only when getInstance returned null.
            Object object = downloaderClass.newInstance();

            if (!(object instanceof IFileDownloader)) {
                throw new PersistenceException("Instantiated object is not an instance of "
                        + "IFileDownloader: " + object);
            }

            return (IFileDownloader) object;

        } catch (NoSuchMethodException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (SecurityException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (IllegalArgumentException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (InvocationTargetException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(String.format("Instantiation error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.DOWNLOADER)), e);
        }
    }

    /** Creates the file utility whose fully qualified class name is configured in the properties.
     * 
     * @return IFileUtility
     * @throws PersistenceException
     *             wraps the exceptions raised while loading or instantiating the class */

    @SuppressWarnings("unchecked")
    public static IFileUtility getFileUtilityInstance() throws PersistenceException {

        // Declared outside the try so every catch block can include the configured class name.
        String className = null;
        try {
            className = PathUtil.getFileUtilityClass();

            if (StringUtil.isEmpty(className)) {
                throw new PersistenceException(
                        "No classname provided. Is your properties file missing an "
                                + "fileutility property. Does it include the fully qualified class name (com.evrinex....)?");
            }

            // Load the configured class by name.
            Class<?> utilityClass = Class.forName(className);
            // A null bucket name selects the no-argument getInstance.
            Object utilityInstance = getPersistenceObject(utilityClass, null, false);
            if (utilityInstance != null) {
                return (IFileUtility) utilityInstance;
            }

            return (IFileUtility) utilityClass.newInstance();
        } catch (InvocationTargetException e) {
            // Failures thrown inside getInstance are reported with the same "Property not found"
            // message as a missing property, with the real cause kept in the wrapped exception.
            throw new PersistenceException(String.format("Property not found for class: %s. ",
                    className), e);
        } catch (NoSuchMethodException e) {
            throw new PersistenceException(String.format("Property not found for class: %s. ",
                    className), e);
        } catch (PropertyException e) {
            throw new PersistenceException(String.format("Property not found for class: %s. ",
                    className), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ", className), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(String.format("Instantiation error: %s. ", className), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ", className), e);
        }
    }

    /**
     * Uses no bucket name, so the implementation is obtained through its no-argument getInstance.
     */
    public static IFileUtility getFileUtilityInstance(PersistenceType type)
            throws PersistenceException {
        return getFileUtilityInstance(type, null, false);
    }

    public static IFileUtility getFileUtilityInstance(PersistenceType type, String adskBucketName)
            throws PersistenceException {
        // LOCAL discards any bucket name so the local utility is looked up by its no-argument
        // getInstance.
        if (type.equals(PersistenceType.LOCAL)) {
            adskBucketName = null;
        }

        return getFileUtilityInstance(type, adskBucketName, false);
    }

    /**
     * Unlike the uploader and downloader overloads, this one merges both creation paths before
     * checking the type, so the instanceof check covers getInstance results as well as constructed
     * objects.
     */
    public static IFileUtility getFileUtilityInstance(PersistenceType type, String adskBucketName,
            boolean createBucket) throws PersistenceException {

        try {
            // Load the class mapped to this persistence type.
            Class<?> utilityClass = Class.forName(type.getPersistenceClass(WayType.FILEUTILITY));
            Object object = null;
            object = getPersistenceObject(utilityClass, adskBucketName, createBucket);
            // Falls back to the no-argument constructor only when getInstance returned null.
            if (object == null) {
                object = utilityClass.newInstance();
            }

            // Rejects a class that does not implement IFileUtility with a PersistenceException
            // instead of a failed cast.
            if (!(object instanceof IFileUtility)) {
                throw new PersistenceException("Instantiated object is not an instance of "
                        + "IFileUtility: " + object);
            }

            return (IFileUtility) object;

        } catch (ClassNotFoundException e) {
            throw new PersistenceException(String.format("Class not found: %s. ",
                    type.getPersistenceClass(WayType.FILEUTILITY)), e);
        } catch (InvocationTargetException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.FILEUTILITY)), e);
        } catch (NoSuchMethodException e) {
            // Raised when the class lacks the public getInstance overload that was looked up,
            // which is (String, boolean) when a bucket name was given.
            throw new PersistenceException(String.format(
                    "Constructor with bucke name not found: %s. ",
                    type.getPersistenceClass(WayType.FILEUTILITY)), e);
        } catch (InstantiationException e) {
            throw new PersistenceException(String.format("Instantiation error: %s. ",
                    type.getPersistenceClass(WayType.FILEUTILITY)), e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(String.format("Access error: %s. ",
                    type.getPersistenceClass(WayType.FILEUTILITY)), e);
        }
    }

    /**
     * Looks up and calls a public getInstance method on the class, returning whatever it returns.
     * With a non-empty bucket name it calls getInstance(String, boolean), for example ("media",
     * true) as arguments; otherwise it calls getInstance(). Reflection exceptions are passed on
     * for the caller to wrap.
     */
    @SuppressWarnings("unchecked")
    private static Object getPersistenceObject(Class persistenceClass, String adskBucketName,
            boolean createBucket) throws NoSuchMethodException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Class<?>[] argumentClasses = null;
        Object[] arguments = null;

        if (!StringUtil.isEmpty(adskBucketName)) {
            argumentClasses = new Class<?>[2];
            argumentClasses[0] = String.class;
            argumentClasses[1] = boolean.class;

            arguments = new Object[2];
            arguments[0] = adskBucketName;
            // The boolean is boxed into the Object array and unboxed by Method.invoke to match the
            // primitive parameter.
            arguments[1] = createBucket;
        } else {
            // argumentClasses stays null here, which getMethod treats as an empty parameter list,
            // so the public no-argument getInstance is selected.
            arguments = new Object[0];
        }

        Method getInstanceMethod = null;
        // getMethod searches only public methods, inherited ones included, and throws
        // NoSuchMethodException when none matches, so the null check that follows does not fire.
        getInstanceMethod = persistenceClass.getMethod("getInstance", argumentClasses);
        if (getInstanceMethod == null) {
            return null;
        }

        // The Class object is passed as the receiver, which Method.invoke ignores when getInstance
        // is static.
        return getInstanceMethod.invoke(persistenceClass, arguments);
    }

    /**
     * Prints the default storage type resolved from the configuration for each kind of component;
     * a kind whose configured class matches no mapped name prints null.
     */
    public static void main(String[] argv) throws Exception {
        System.out.println(getDefaultPersitenceType(WayType.DOWNLOADER));
        System.out.println(getDefaultPersitenceType(WayType.UPLOADER));
        System.out.println(getDefaultPersitenceType(WayType.FILEUTILITY));
    }
}
