/*
 * Runs one command-line operation against S3 storage, chosen from the program arguments or from
 * one line typed on the console when none are given. getCommand turns the words into a Command
 * whose params array main reads by position. main then dispatches on the command type: it lists
 * and filters files through a FileFactory downloader, pushes a part atom file or directory and
 * writes an XML and optional HTML report, or calls the ls, du, copy, rsync and delete helpers.
 * Those helpers walk the keys under a prefix with getFileInfo callbacks. For copy, rsync and
 * delete, each key's work goes to a worker pool, and the helper blocks until the pool drains
 * before returning.
 */
package com.evrinex.script;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.BatchUploadDownloadUtil;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.FileFactory.PersistenceType;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.EncryptionUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.script.Command.CommandEnum;
import com.evrinex.search.common.s3.DirectoryS3Pusher;
import com.evrinex.search.common.s3.PartAtomS3Pusher;
import com.evrinex.search.common.s3.S3Pusher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Object;

/**
 * Command line tool that pushes a part atom file or a directory into S3 and
 * offers maintenance commands on S3 content (delete, download, upload, count,
 * copy, rsync, ls, du).
 */

public class PushToS3 {

	private static final Logger LOGGER = Logger.getLogger(PushToS3.class);
	
	/**
	 * Property keys read from PropertiesManager. The secret key's value is stored encrypted and is
	 * decrypted before use, and the bucket key supplies the delete bucket when none is given on
	 * the command line.
	 */
	private static final String ACCESS_KEY_PROPERTY = "com.evrinex.aws.access.id";
	private static final String SECRET_KEY_PROPERTY = "com.evrinex.aws.secret.access.key";
	private static final String REPORT_FILE_PROPERTY = "report.file";
	private static final String XSL_TRANSFORMATION_FILE_PROPERTY = "xsl.transformation.file";
	private static final String HTML_REPORT_FILE_PROPERTY = "html.report.file";
	private static final String ADSK_BUCKET_PROPERTY = "com.evrinex.bucket";

	/**
	 * Dispatches on the parsed command. The branches report their results on standard output, and
	 * invalid or unmatched input ends the run with a message rather than an exception.
	 */
	public static void main(String[] args) throws Exception {
		// Stays true unless the push path names an existing directory, so a path that does not
		// exist is pushed as a part atom file.
		boolean isPartAtom = true;
		//no args given, ask for the command on the console.
		if (args.length == 0)
		{
			System.out.println("The valid arguments are:");
			System.out.println("1. <Part atom path>");
			System.out.println("2. delete <Part atom path> <filter string for deletion e.g. *.xml>? <isContained>?");
			System.out.println("3. download <Part atom path> <filter string for deletion e.g. *.xml>? <isContained>?");
			System.out.println("4. upload <Part atom path> <filter string for deletion e.g. *.xml>? <isContained>?");
			System.out.println("5. count <Part atom path> <filter string for deletion e.g. *.xml>? <isContained>?");
			System.out.println("6. endsWithCount <location> <endsWith>");
			System.out.println("7. copy <srcBucket> <srcFile/Dir> <destBucket> <destFile/Dir> (<endwith> <renamedEndwith>)?");
			System.out.println("8. ls <bucket> <dir> <name filter pattern>?");
			System.out.println("9. du <bucket> <dir>");
			System.out.println("If delete location is \"/\" then all items under the given bucket will be removed");
			
			
			System.out.print("Please enter command: ");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in)); 
	        String commandLine = reader.readLine();
	        // The typed line replaces args, split on each single space, and then goes through the
	        // same parsing as real arguments.
	        args = commandLine.split(" ");
		}
		
		Command command = getCommand(args);
		if (command == null) {
			System.out.println("Invalid args...");
			return;
		}
		
		// endsWithCount has no CommandEnum value, so it arrives as OTHER with its word kept in
		// stringCommand; params[0] is the location and params[1] the suffix.
		if(command.getCommand().equals(CommandEnum.OTHER) && "endsWithCount".equalsIgnoreCase(command.getStringCommand())) {
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			List<String> allFileNames = downloader.getFileIdentifiers(command.getParams()[0]);
			if (allFileNames == null || allFileNames.isEmpty()) {
				System.out.println("No matching files found.");
				return;
			}
			System.out.println("All files count is: '" + allFileNames.size() + "'.");
			
			// Collecting into a set counts each matching identifier once. The match is a plain
			// suffix test, not the wildcard filter that count uses.
			Set<String> currentDirectoryList = new HashSet<String>();
			for (String file : allFileNames) {
				if(file.endsWith(command.getParams()[1])) {
					currentDirectoryList.add(file);
				}
			}
			
			if (currentDirectoryList == null || currentDirectoryList.isEmpty()) {
				System.out.println("No matching filtered files found.");
				return;
			}
			System.out.println("Filtered files count is: '" + currentDirectoryList.size() + "'.");
			
		} else if(command.getCommand().equals(CommandEnum.DELETE))
		{
			Jets3tUtils.getS3Service(Jets3tUtils.S3ServiceType.REST_S3_SERVICE,
					Jets3tUtils.getAWSCredentials());
			
			// Words after delete are path, filter, isContained and bucket. An absent bucket falls
			// back to the configured bucket property and an absent isContained means true, so
			// "delete logs *.xml" removes matching keys from the configured bucket.
			String bucketName = command.getParams()[3] != null ? command.getParams()[3] : PropertiesManager.getProperties().getProperty(ADSK_BUCKET_PROPERTY);
			
			boolean isContained = command.getParams()[2] == null ? true : Boolean.parseBoolean(command.getParams()[2]);
			delete(bucketName, command.getParams()[0], command.getParams()[1], isContained);
			System.out.println("DELETE\t" + bucketName + "\t" + command.getParams()[0]);
			System.out.println("DELETE\tDone.");
		}
		else if (command.getCommand().equals(CommandEnum.DOWNLOAD)) {
			// Download lists identifiers through the default persistence type, while upload lists
			// local files; both then apply the same filter before the batch transfer.
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			
			List<String> allFileNames = downloader.getFileIdentifiers(command.getParams()[0]);
			if (allFileNames == null || allFileNames.isEmpty()) {
				System.out.println("No matching files found.");
				return;
			}

			List<String> currentDirectoryList = null;
			// The filter and the isContained flag come from params 1 and 2, as the usage lists
			// them. A missing isContained defaults to true.
			currentDirectoryList = StringUtil.filterList(allFileNames, command.getParams()[1],
					command.getParams()[2] == null ? true : Boolean.parseBoolean(command.getParams()[2]));
			
			if (currentDirectoryList == null || currentDirectoryList.isEmpty()) {
				System.out.println("No matching filtered files found.");
				return;
			}
			
			BatchUploadDownloadUtil.batchDownload(currentDirectoryList.toArray(new String[0]));
			
		}
		else if (command.getCommand().equals(CommandEnum.UPLOAD)) {
			// LOCAL makes the listing read the local file system, so params[0] is a local path
			// whose matching files are handed to batchUpload.
			IFileDownloader downloader = FileFactory.getDownloaderInstance(PersistenceType.LOCAL);
			
			List<String> allFileNames = downloader.getFileIdentifiers(command.getParams()[0]);
			if (allFileNames == null || allFileNames.isEmpty()) {
				System.out.println("No matching files found.");
				return;
			}

			List<String> currentDirectoryList = null;
			currentDirectoryList = StringUtil.filterList(allFileNames, command.getParams()[1],
					command.getParams()[2] == null ? true : Boolean.parseBoolean(command.getParams()[2]));
			
			if (currentDirectoryList == null || currentDirectoryList.isEmpty()) {
				System.out.println("No matching filtered files found.");
				return;
			}
			
			BatchUploadDownloadUtil.batchUpload(currentDirectoryList.toArray(new String[0]));
			
		} else if(command.getCommand().equals(CommandEnum.COUNT)) {
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			List<String> allFileNames = downloader.getFileIdentifiers(command.getParams()[0]);
			if (allFileNames == null || allFileNames.isEmpty()) {
				System.out.println("No matching files found.");
				return;
			}
			// Two totals are printed: first every identifier under the location, then only those
			// left after the filter.
			System.out.println("All files count is: '" + allFileNames.size() + "'.");
			
			List<String> currentDirectoryList = null;
			currentDirectoryList = StringUtil.filterList(allFileNames, command.getParams()[1],
					command.getParams()[2] == null ? true : Boolean.parseBoolean(command.getParams()[2]));
			
			if (currentDirectoryList == null || currentDirectoryList.isEmpty()) {
				System.out.println("No matching filtered files found.");
				return;
			}
			System.out.println("Filtered files count is: '" + currentDirectoryList.size() + "'.");
		}
		else if(command.getCommand().equals(CommandEnum.PUSH) || command.getCommand().equals(CommandEnum.TOXSL)) {
			// TOXSL skips the push and only renders the existing report file to HTML; PUSH does
			// both.
			String reportFile = PropertiesManager.getProperties().getProperty(REPORT_FILE_PROPERTY);
			if(!command.getCommand().equals(CommandEnum.TOXSL)) {
				File file = new File(command.getParams()[0]);
				if(file.exists() && file.isDirectory()) {
					isPartAtom = false;
				}			
				
				String accessKey = PropertiesManager.getProperties().getProperty(ACCESS_KEY_PROPERTY);
				String secretKey = EncryptionUtil.decrypt(PropertiesManager.getProperties().getProperty(SECRET_KEY_PROPERTY));
				
				// Both pushers take the path and the credentials; the choice depends only on
				// whether the path is an existing directory.
				S3Pusher s3Pusher = null;
				if (isPartAtom) {
					s3Pusher = new PartAtomS3Pusher(command.getParams()[0], accessKey, secretKey);
				} else {
					s3Pusher = new DirectoryS3Pusher(command.getParams()[0], accessKey, secretKey);
				}
				

				// A null result means no XML report is written, so the HTML step below reads
				// whatever report file already exists.
				Messages messages = s3Pusher.pushAll();
				
				if( messages != null ) {
					LOGGER.info("Returned message: '" + messages.getStatus() + "' ");
					XMLWriter xmlWriter = null;
					try {
						// The report file is overwritten. The finally block closes the writer even
						// when serialising the messages throws, and that exception still leaves
						// main.
						xmlWriter = new XMLWriter(new FileOutputStream(reportFile), "UTF-8");
						xmlWriter.startDocument("UTF-8", true);
						
						messages.toXML(xmlWriter);
						
						xmlWriter.endDocument();
						xmlWriter.flush();
					} finally {
						if (xmlWriter != null) {
							xmlWriter.close();
						}
					}
				}
			}
			
			//transfer XML file to html
			String xslTransformationFile = PropertiesManager.getProperties().getProperty(XSL_TRANSFORMATION_FILE_PROPERTY);
			String htmlReportFile = PropertiesManager.getProperties().getProperty(HTML_REPORT_FILE_PROPERTY);
			// The HTML report is produced only when both the stylesheet path and the output path
			// are configured; otherwise the run ends after the XML report.
			if(!StringUtil.isEmpty(xslTransformationFile) && !StringUtil.isEmpty(htmlReportFile)) {
				Source xmlSource = new StreamSource(reportFile);
	          	Source xslSource = new StreamSource(xslTransformationFile);
	          	TransformerFactory transFact = TransformerFactory.newInstance();
	          	Transformer trans = transFact.newTransformer(xslSource);
			    trans.transform(xmlSource, new StreamResult(htmlReportFile));
			}
		} else if (command.getCommand() == CommandEnum.COPY) {
			// copy needs at least four words after the command. params[3] is null when fewer were
			// given, because params always has nine slots.
			if (command.getParams()[3] == null) {
				System.out.println("copy usage <srcBucket> <srcRootDir/srcFile> <destBucket> <destRootDir/destFile> (<endwith> <renamedEnd>)?");
				return;
			}
			
			String srcBucket = command.getParams()[0];
			String srcFile = command.getParams()[1];
			String destBucket = command.getParams()[2];
			String destFile = command.getParams()[3];
			
			String srcEndWith = null;
			String destEnd = null;
			// The rename pair is used only when both words are present, which is tested through
			// the second one. For example, "copy b1 logs b2 old .xml .bak" copies only keys ending
			// in .xml and renames them to end in .bak.
			if(command.getParams()[5] != null) {
				srcEndWith = command.getParams()[4];
				destEnd = command.getParams()[5];
			}
			
			try {
				// Both roots get a leading slash here, and copy strips it again from each
				// destination key before writing.
				if (!srcFile.startsWith("/")) {
					srcFile = "/" + srcFile;
				}
				
				if (!destFile.startsWith("/")) {
					destFile = "/" + destFile;
				}
				    
				copy(srcBucket, srcFile, destBucket, destFile, srcEndWith, destEnd);
				System.out.println("COPY\tDone.");
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if (command.getCommand() == CommandEnum.RSYNC) {
			// rsync takes the same four positional words as copy but has no rename pair.
			if (command.getParams()[3] == null) {
				System.out.println("rsync usage <srcBucket> <srcRootDir/srcFile> <destBucket> <destRootDir/destFile>");
				return;
			}
			String srcBucket = command.getParams()[0];
			String srcFile = command.getParams()[1];
			String destBucket = command.getParams()[2];
			String destFile = command.getParams()[3];
			try {
				if (!srcFile.startsWith("/")) {
					srcFile = "/" + srcFile;
				}
				
				if (!destFile.startsWith("/")) {
					destFile = "/" + destFile;
				}
				    
				rsync(srcBucket, srcFile, destBucket, destFile);
				System.out.println("RSYNC\tDone.");
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if (command.getCommand() == CommandEnum.LS) {
			String bucket = null;
			// Without a dir word the listing starts at "/", the whole bucket, and without a
			// pattern ls matches every key.
			String dir = "/";
			String pattern = null;
			if (command.getParams()[0] == null) {
				System.out.println("ls usage: ls <bucket> < file/dir path> <name pattern>");
			}
			
			if (command.getParams()[0] != null) {
				bucket = command.getParams()[0];
			}
			
			if (command.getParams()[1] != null) {
				dir = command.getParams()[1];
			}
			
			if (command.getParams()[2] != null) {
				pattern = command.getParams()[2];
			}
			
			ls(bucket, dir, pattern);
		} else if (command.getCommand() == CommandEnum.DU) {
			String bucket = null;
			String dir = "/";
			if (command.getParams()[0] == null) {
				System.out.println("du usage (disk used): du <bucket> < file/dir path>");
			}
			
			if (command.getParams()[0] != null) {
				bucket = command.getParams()[0];
			}
			
			if (command.getParams()[1] != null) {
				dir = command.getParams()[1];
			}
			du(bucket, dir);
		}
	}
	
	/**
	 * Prints one tab-separated line for each key under dir that contains a match of the pattern.
	 * The match uses find, so it may occur anywhere in the key, and it ignores case, so "xml$"
	 * selects "a/b.XML".
	 */
	private static void ls(String bucket, String dir, String pattern) throws Exception {
		IFileDownloader fileHandler = null;
		try {
			fileHandler = FileFactory.getDownloaderInstance(PersistenceType.JETS3, bucket);
		} catch (PersistenceException e) {
			throw new Exception("fail to create the the Jets3 persistence object", e);
		}
		
		// An empty or missing pattern becomes ".*", which finds a match in every key.
		if (pattern == null || pattern.length() == 0) pattern = ".*";
		final Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		// Keys and sizes are printed as they are; only the modification time is formatted.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println("LS\tS3Path\tModified Time\tSize");
		fileHandler.getFileInfo(dir, new FileAction() {
			@Override
			public void execute(S3Object object) {
				String key = object.getKey();
				if (p.matcher(key).find()) {
					StringBuilder sb = new StringBuilder();
					sb.append("LS").append("\t").append(key).append("\t").append(df.format(object.getLastModifiedDate())).append("\t")
						.append(object.getContentLength());
					System.out.println(sb.toString());
				}
			}
		});
	}
	
	/**
	 * Sums the content length of every key under dir and prints the total in kilobytes.
	 */
	private static void du(String bucket, String dir) throws Exception {
		IFileDownloader fileHandler = null;
		try {
			fileHandler = FileFactory.getDownloaderInstance(PersistenceType.JETS3, bucket);
		} catch (PersistenceException e) {
			throw new Exception("fail to create the the Jets3 persistence object", e);
		}
		
		// A local class gives the anonymous callback a counter it can change, since the callback
		// can only capture final locals; the sum is kept as a double.
		class DiskUsed {
			double size = 0L;
			
			void inc(long sz) {
				size = size  + (double) sz;
			}
			
			String getReadableSize() {
				// Division truncates and one is then added, so 0 bytes prints 1KB, 1023 bytes
				// prints 1KB and 2048 bytes prints 3KB.
				return ((long) (size/1024.0) + 1) + "KB";
			}
		}
		
		final DiskUsed du = new DiskUsed();
		fileHandler.getFileInfo(dir, new FileAction() {
			public void execute(S3Object object) {
				du.inc(object.getContentLength());
			}
		});
		System.out.println("DU\t" + du.getReadableSize());
	}
	
	/**
	 * A single word means push that path. With more words, the first word names the command,
	 * compared case-insensitively with the CommandEnum names, and the rest become params.
	 */
	@SuppressWarnings("static-access")	
	private static Command getCommand(String[] args) {
		if (args == null) return null;

		Command command = new Command();
		if (args.length != 1) {
			//it is other command
			for (CommandEnum commandValue : CommandEnum.values()) {
				if (commandValue.toString().equalsIgnoreCase(args[0])) {
					command.setCommand(commandValue);
					break;
				}
			}
			
			// An unknown command word becomes OTHER and the word is kept so main can test for
			// endsWithCount; any other OTHER word falls through main without output.
			if (command.getCommand() == null) {
				command.setCommand(CommandEnum.OTHER);
				command.setStringCommand(args[0]);
			}
			
			// Params is always a nine-slot array for multi-word commands, so argument positions
			// that were not given read as null instead of throwing; the commands test
			// getParams()[n] == null (not the array length) for optional arguments. More than ten words overflows the copy and throws.
			String[] params = new String[9];
			System.arraycopy(args, 1, params, 0, args.length - 1);
			command.setParams(params);
		} else {
			// Here params is args itself, of length one, which is enough for the PUSH branch
			// because it reads only params[0].
			command.setCommand(CommandEnum.PUSH);
			command.setParams(args);
		}
		
		return command;
	}
	
	/**
	 * Pool size shared by copy and rsync.
	 */
	private static int MaxCopyThreadCount = 10;
	
	/**
	 * Copies every key under srcRootDir in srcBucket to the matching path under destRootDir in
	 * destBucket. It can be limited to keys with a given ending, which is then replaced by
	 * newEndWith. Listing happens on this call, while each copy runs as an Action on a manager
	 * with MaxCopyThreadCount workers. waitUntilExecuted keeps the method from returning until
	 * they finish, and a failed copy prints Fail while the walk goes on.
	 */
	public static void copy(final String srcBucket, final String srcRootDir, final String destBucket, final String destRootDir, final String endwith, final String newEndWith) throws Exception  {
		final S3Service  service = Jets3tUtils.getS3Service(Jets3tUtils.S3ServiceType.REST_S3_SERVICE,
				Jets3tUtils.getAWSCredentials());
		final AsynchronousActionManager copyThreads = new AsynchronousActionManager(MaxCopyThreadCount);
		IFileDownloader fileDownloader;
		try {
			fileDownloader = FileFactory
					.getDownloaderInstance(PersistenceType.JETS3, srcBucket);
		} catch (PersistenceException e) {
			throw new Exception(
					"fail to create the the Jets3 persistence object", e);
		}
		
		System.out.println("COPY\tsrcBucket\tsrcFile\tdestBucket\tdestFile\tResult");
		fileDownloader.getFileInfo(srcRootDir, new FileAction() {
			@Override
			public void execute(final S3Object srcObject) {
				boolean isDirectory = true;
				String sourceFileName = null;
				final String sourceFileKey = srcObject.getKey();
				// A key without "/" is treated as a single file and copied to destRootDir itself.
				// A key equal to the root leaves an empty name and is copied the same way.
				if (!sourceFileKey.contains("/")) {
					isDirectory = false;
					sourceFileName = sourceFileKey;
				} else {
					// Extract the part of the key below the source root.
					sourceFileName = sourceFileKey.substring(sourceFileKey
							.indexOf(srcRootDir) + srcRootDir.length());
					isDirectory = sourceFileName.length() > 0;
					if(sourceFileName.startsWith("/"))
						sourceFileName = sourceFileName.substring(1);
				}
				
				// Keys without the requested ending are skipped before any work is queued.
				if(endwith != null && !sourceFileName.endsWith(endwith)) return;
				
				// For example, name "a/b.xml" with destRootDir "/backup" gives "/backup/a/b.xml",
				// then "backup/a/b.xml" once the slash is stripped. With endings ".xml" and ".bak"
				// it becomes "backup/a/b.bak".
				String completeDestinationPath = destRootDir;
				if (isDirectory) {
					completeDestinationPath += (destRootDir.endsWith("/") ? sourceFileName : "/" + sourceFileName);
				}

				// S3 keys are written without the leading slash that the roots may carry.
				if (completeDestinationPath.startsWith("/")) {
					completeDestinationPath = completeDestinationPath
							.substring(1);
				}
				
				if(endwith != null && completeDestinationPath.endsWith(endwith)) {
					// lastIndexOf replaces only the final occurrence of the ending and leaves
					// earlier ones in the path.
					int endIndex = completeDestinationPath.lastIndexOf(endwith);
					completeDestinationPath = completeDestinationPath.substring(0, endIndex) + newEndWith;
				}
				
				// Metadata is copied onto the destination object here, while the ACL is fetched
				// inside the action, so each worker reads it at copy time.
				final S3Object destination = new S3Object(completeDestinationPath);
				destination.addAllMetadata(srcObject.getMetadataMap());
				Action cpAction = new Action() {

					@Override
					public Object execute(ActionParameters params) throws ActionException {
				
						StringBuilder info = new StringBuilder(srcBucket);
						info.append("\t").append(sourceFileKey).append("\t").append(destBucket).append("\t").append(destination.getKey());
						try {
							destination.setAcl(service.getObjectAcl(srcBucket, srcObject.getKey()));
							// The true flag tells Jets3t to use the metadata set on destination,
							// copied earlier from the source object.
							service.copyObject(srcBucket, sourceFileKey, destBucket, destination, true);
							
							System.out.println("COPY\t"+info.toString() + "\tSuccess\t");
						} catch (S3ServiceException e) {
							System.out.println("COPY\t"+info.toString() + "\tFail\t" + e.getMessage());
						}
					
						return null;
					}
					
				};
				try {
					// An ActionException while queuing is printed and that key is skipped; the
					// other keys are still queued.
					copyThreads.execute(cpAction, null);
				} catch (ActionException e) {
					e.printStackTrace();
				}
			}
		});
		copyThreads.waitUntilExecuted();
	}
	
	/**
	 * Copies keys under srcRootDir to destRootDir like copy, but first checks the destination. A
	 * key of the same size is skipped, one of a different size is overwritten and a missing one is
	 * copied. Each check and copy runs on a ThreadPool of MaxCopyThreadCount threads, and
	 * waitTillDone blocks until all have run.
	 */
	public static void rsync(final String srcBucket, final String srcRootDir, final String destBucket, final String destRootDir) throws Exception  {
		final S3Service service = Jets3tUtils.getS3Service(Jets3tUtils.S3ServiceType.REST_S3_SERVICE,
				Jets3tUtils.getAWSCredentials());
		final ThreadPool copyThreads = new ThreadPool(MaxCopyThreadCount);
		IFileDownloader fileDownloader;
		try {
			fileDownloader = FileFactory
					.getDownloaderInstance(PersistenceType.JETS3, srcBucket);
		} catch (PersistenceException e) {
			throw new Exception(
					"fail to create the the Jets3 persistence object", e);
		}
		
		final IFileDownloader destFileHandler;
		try {
			destFileHandler = FileFactory
					.getDownloaderInstance(PersistenceType.JETS3, destBucket);
		} catch (PersistenceException e) {
			throw new Exception(
					"fail to create the the Jets3 persistence object", e);
		}
		
		System.out.println("RSYNC\taction\tsrcBucket\tsrcFile\tdestBucket\tdestFile\tResult");
		fileDownloader.getFileInfo(srcRootDir, new FileAction() {
			@Override
			public void execute(final S3Object srcObject) {
				// Keys ending in "$folder$" mark directories and are not copied.
				boolean isDirectory = srcObject.getKey().endsWith("$folder$");
				if(isDirectory) return;
				String sourceFileName = null;
				final String sourceFileKey = srcObject.getKey();
				if (!sourceFileKey.contains("/")) {
					sourceFileName = sourceFileKey;
				} else {
					// Extract the part of the key below the source root.
					sourceFileName = sourceFileKey.substring(sourceFileKey
							.indexOf(srcRootDir) + srcRootDir.length());
					if(sourceFileName.startsWith("/"))
						sourceFileName = sourceFileName.substring(1);
				}
				
				
				String completeDestinationPath = destRootDir;

 
				// Unlike copy, the slash is stripped from the root before the name is appended,
				// and every key's name is appended, so a single file maps to destRootDir/name.
				if (completeDestinationPath.startsWith("/")) {
					completeDestinationPath = completeDestinationPath
							.substring(1);
				}
				completeDestinationPath += (destRootDir.endsWith("/") ? sourceFileName : "/" + sourceFileName);
				final S3Object destination = new S3Object(completeDestinationPath);
				// Unlike copy, the ACL is taken from the listed source object rather than from a
				// separate fetch.
				destination.setAcl(srcObject.getAcl());
				
				// A per-key holder the callbacks can write to, since anonymous classes can only
				// capture final locals. It starts as a plain COPY, which also stands when the
				// destination listing never calls back.
				class CopyAction {
					boolean willCopy;
					String action;
					
					CopyAction() {
						willCopy = true;
						action = "COPY";
					}
				}
				final CopyAction ca = new CopyAction();
				
				copyThreads.assign(new Runnable() {
					public void run() {
						StringBuilder info = new StringBuilder(srcBucket);
						info.append("\t").append(sourceFileKey).append("\t").append(destBucket).append("\t").append(destination.getKey());
						try {
							destFileHandler.getFileInfo(destination.getKey(), new FileAction() {
									public void execute(final S3Object destObject) {
										// Only content length decides here: equal sizes skip the
										// key, and different sizes mark it for overwrite. The two
										// modification dates are printed only for information.
										if(destObject.getContentLength() != srcObject.getContentLength()) {
											System.out.println("src md : " + srcObject.getLastModifiedDate());
											System.out.println("dest md : " + destObject.getLastModifiedDate());
											ca.willCopy = true;
											ca.action = "OVERWRITE";
										} else {
											ca.willCopy = false;
										}
									}
								});
						} catch (Exception e) {
							// file not found;
							System.out.println("INFO\tdest file - " + destination.getKey() + " is not existing, need copy it.");
							// Any exception from the destination lookup is taken to mean the key
							// is absent, so it is queued for a plain copy.
							ca.willCopy = true;
							ca.action = "COPY";
						}
					
						// Metadata is copied only just before copyObject, so skipped keys leave
						// the destination object untouched.
						if(ca.willCopy) {
							try {
								destination.addAllMetadata(srcObject.getMetadataMap());
								service.copyObject(srcBucket, sourceFileKey, destBucket, destination, true);
								
								System.out.println("RSYNC\t"+ca.action+"\t"+info.toString() + "\tSuccess\t");
							} catch (S3ServiceException e) {
								System.out.println("RSYNC\t"+ca.action+"\t"+info.toString() + "Fail\t" + e.getMessage());
							}
						}
					}
				});

			}
		});
		copyThreads.waitTillDone();
	}
	
	/**
	 * Worker count for delete.
	 */
	private static int MaxDeleteThreadCount = 10;
	
	/**
	 * Deletes the matching keys under dir in bucket, one Runnable per key on a ThreadPool, and
	 * waits for all of them before printing its done line. A failed delete prints Fail and the
	 * rest continue.
	 */
	private static void delete(final String bucket, String dir, final String filter, final boolean isContained) throws Exception {
		System.out.println("DELETE\tBucket\tFile\tResult");
		final ThreadPool deleteThreads = new ThreadPool(MaxDeleteThreadCount);
		IFileDownloader fileDownloader;
		final IFileUtility fileUtility;
		try {
			fileDownloader = FileFactory
					.getDownloaderInstance(PersistenceType.JETS3, bucket);
			fileUtility = FileFactory.getFileUtilityInstance(PersistenceType.JETS3, bucket);
		} catch (PersistenceException e) {
			throw new Exception(
					"fail to create the the Jets3 persistence object", e);
		}
		fileDownloader.getFileInfo(dir, new FileAction() {
			@Override
			public void execute(final S3Object object) {
				// The filter works as for download, upload and count (StringUtil.filterList): with
				// '*' it must match the whole key, without it it is a substring; isContained false
				// deletes the keys that do not match. A null filter deletes every key listed under dir.
				if (filter != null && StringUtil.filterList(Collections.singletonList(object.getKey()), filter, isContained).isEmpty()) {
					return;
				}
				deleteThreads.assign(new Runnable() {
					public void run() {
						try {
							fileUtility.deleteFile(object.getKey());
							System.out.println("DELETE\t" + bucket + "\t" + object.getKey() + "\tSuccess");
						} catch (IOException e) {
							System.out.println("DELETE\t" + bucket + "\t" + object.getKey() + "\tFail" + "\t" + e.getMessage());
						}
					}
				});
			}
		});
		// Without this wait the method could return, and main print its own done line, while
		// deletes are still running.
		deleteThreads.waitTillDone();
		System.out.println("Delete\tDone.");
	}

}
