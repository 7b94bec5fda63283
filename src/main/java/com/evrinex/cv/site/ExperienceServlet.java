/*
 * Backs an interactive front end with four request modes, tried in order by doGet. The browserzip
 * mode waits for a zip at a URL, saves it under the same local path, unpacks it and lists the
 * entries. The browserfolder mode polls a bucket folder until a ".done" marker shows up and then
 * lists the folder. A /data/ request for a .bmp, .png or .jpg file streams that local file. Any
 * other request describes a single conversion: convert builds Jobs from it, runs them through
 * ConvertClient and returns the first output URL of the last result. Every answer except the
 * streamed image is a small XML document assembled with CDATA sections. bucketName is read from
 * properties once and names both the bucket for default output folders and the one used for folder
 * listing.
 */
package com.evrinex.cv.site;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.client.ConversionContext;
import com.evrinex.cv.client.ConversionResult;
import com.evrinex.cv.client.ConvertClient;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.GeneralContentJobs;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilderUtil;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.util.S3Util;
import com.evrinex.cv.util.ZipFile;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.PropertiesManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ExperienceServlet
 */
public class ExperienceServlet extends HttpServlet {
	
	static Logger LOGGER = Logger.getLogger(ExperienceServlet.class);
	/**
	 * Read once at class load and shared by convert and getS3Folder.
	 */
	private static final String bucketName = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
	/**
	 * Keys are lowercase and have no leading dot; doGet normalizes the extension before the
	 * lookup.
	 */
	private static HashMap<String, String> extMapContentTypes = new HashMap<String, String>();
	static{
		extMapContentTypes.put("bmp", "image/x-ms-bmp");
		extMapContentTypes.put("jpg", "image/jpeg");
		extMapContentTypes.put("png", "image/x-png");
	}
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String browserZip = req.getParameter("browserzip");
		// browserzip takes precedence over browserfolder and over the file and conversion paths,
		// and each mode returns early.
		if(browserZip != null){
			resp.setContentType("text/xml");
			try {
				// The XML is encoded with the platform default charset. If the wait is
				// interrupted, the exception is only printed and no body is written.
				resp.getOutputStream().write(browserZipPackage(browserZip).getBytes());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		String browserFolder = req.getParameter("browserfolder");
		if(browserFolder != null ){
			resp.setContentType("text/xml");
			try {
				// An interrupted wait is swallowed here, leaving the body empty.
				resp.getOutputStream().write(browserS3Folder(browserFolder).getBytes());
			} catch (InterruptedException e) {
			}
			return;
		}
		String requestURI = req.getRequestURI();
		// This branch answers only .bmp, .png and .jpg requests; any other extension falls through
		// to the conversion parameters below.
		if(req.getRequestURI().startsWith("/data/")){
			// The last dot in the whole URI is used, so "/data/a.b/c" gives ".b/c", which matches
			// no image type and falls through.
			int dot = req.getRequestURI().lastIndexOf(".");
			if(dot < 0){
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String ext = req.getRequestURI().substring(dot);
			if(ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg")){
				// map keys have no leading dot
				resp.setContentType(extMapContentTypes.get(ext.substring(1).toLowerCase()));
				File requestedFile = new File(requestURI);
				// Canonical paths resolve ".." and links, so "/data/x/../../y.png" resolves
				// outside /data and gets a 404 without the file being opened.
				if(!isInsideFolder(new File("/data/"), requestedFile)){
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				try{
					FileInputStream inputStream = new FileInputStream(requestedFile);
					try{
				    byte[] bytes = new byte[1024];  
				    int len;  
				    while (true) {  
				        len = inputStream.read(bytes);
				        if (len == -1)   
				            break;    
				        resp.getOutputStream().write(bytes, 0, len);   
				    }
				    resp.setStatus(HttpServletResponse.SC_OK);
					}finally{
				    inputStream.close();
					}
				}catch(FileNotFoundException e){
					// A missing file gives a 404; any other IOException propagates out of doGet.
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				};
				return;
			}else if(ext.equalsIgnoreCase("rfa")){
				
			}else if(ext.equalsIgnoreCase("dwf")){
				
			}
		}
		
		
		String timeout = req.getParameter("timeout");
		String url = req.getParameter("url");
		String operation = req.getParameter("operation");
		String ext = req.getParameter("ext");
		String outputFolder = req.getParameter("output");
		String height = req.getParameter("height");
		String width = req.getParameter("width");
		// The default is 30000. A non-numeric value throws NumberFormatException before the try
		// block, so it escapes doGet.
		int iTimeout = 30000;
		if(timeout != null)
			iTimeout = Integer.valueOf(timeout);
		String message = null;
		String output = null;
		String response = buildResponseContent(output);
		try {
			output = convert(url, iTimeout, operation, ext, height, width, outputFolder);
			response = buildResponseContent(output);
		} catch (Exception e) {
			// Any failure in convert, including an unknown operation name, becomes an error XML
			// body.
			message = e.getMessage();
			response = buildErrorResponseContent(message);
			// status only: sendError would commit the response and drop the error body written below
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
    	resp.setContentType("text/xml");
    	resp.getOutputStream().write(response.getBytes());
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The appended separator stops "/data" from matching a sibling such as "/database/x.png".
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}



	private String convert(String url, int iTimeout, String operation, String ext, String height, String width, String outputFolder)
			throws InvalidJobException, ConversionException {
		Jobs jobs = null;
		// An unknown name throws IllegalArgumentException and a null name throws
		// NullPointerException; doGet reports both as error XML.
		Operation op = Operation.valueOf(operation);
		if(outputFolder == null || outputFolder.length() == 0){
			try {
				// Hashing the URL together with a random UUID gives each request its own folder,
				// even when the same URL is converted again.
				outputFolder = "/data/experience/"+FileManager.buildFolder(EncodingUtil.encode(url+UUID.randomUUID().toString(), EncodingUtil.ALGO.MD5));
			} catch (EncodingException e) {
				LOGGER.error(e);
			}
			// The last character of the built path is dropped before the path is turned into a URL
			// in the configured bucket.
			outputFolder = S3Util.path2URL(bucketName, outputFolder.substring(0, outputFolder.length() - 1));
		}
		// Only the DWF2PNG, DWG2PNG, Revit2PNG, GeneralContentExtract and ZIP2PNG builders receive
		// outputFolder; the other branches don't use it.
		if(op == Operation.Convert){
			jobs = JobsBuilderUtil.buildConvertJobs(url, ext);
		}else if(op == Operation.DWF2BMP){
			jobs = JobsBuilderUtil.buildDWF2BMPJobs(url);
		}else if(op == Operation.DWG2DWF){
			jobs = JobsBuilderUtil.buildDWG2DWFJobs(url);
		}else if(op == Operation.Revit2DWF){
			jobs = JobsBuilderUtil.buildRevit2DWFImageJobs(url, "3d");
		}else if(op == Operation.DWF2PNG){
			try {
				jobs = JobBuilderFactory.getInstance("dwf").buildJob(url, outputFolder);
			} catch (Exception e) {
				LOGGER.error(e);
				// A builder failure of any kind is rethrown unchecked, which doGet's catch turns
				// into error XML.
				throw new IllegalStateException(e);
			}
		}else if(op == Operation.DWG2PNG){
			try {
				jobs = JobBuilderFactory.getInstance("dwg").buildJob(url, outputFolder);
			} catch (Exception e) {
				LOGGER.error(e);
				throw new IllegalStateException(e);
			}
		}else if(op == Operation.Revit2PNG){
			try {
				jobs = JobBuilderFactory.getInstance("rfa").buildJob(url, outputFolder);
			} catch (Exception e) {
				LOGGER.error(e);
				throw new IllegalStateException(e);
			}
		}else if(op == Operation.Resize){
			// A missing or non-numeric width or height throws NumberFormatException here.
			int iWidth = Integer.parseInt(width);
			int iHeight = Integer.parseInt(height);
			jobs = JobsBuilderUtil.buildResizeJobs(url,iWidth, iHeight);
		}else if(op == Operation.GeneralContentExtract){
			jobs = new GeneralContentJobs().buildJob(url, outputFolder);
		}else if(op == Operation.ZIP2PNG){
			jobs = JobBuilderFactory.getInstance("zip").buildJob(url, outputFolder);
		}
		List<Jobs> single = new ArrayList<Jobs>();
		single.add(jobs);
		// The context always holds exactly one group, which is why get(0) below reads the only
		// group's results.
		ConversionContext context = new ConversionContext(single);
		ConversionResult result = ConvertClient.execute(context);
		List<JobResult> jrs = result.getJobsResults().get(0).getResults();
		// The answer is the first output of the last job result in the group.
		JobResult jr = jrs.get(jrs.size() - 1);
		return jr.getOuputList().get(0).getOutputURL();
	}

	private String buildResponseContent(String output) {
		StringBuilder sb = new StringBuilder();
		sb.append("<response>");
			sb.append("<output><![CDATA[");
			sb.append(output);
			sb.append("]]></output>");
		sb.append("</response>");
		return sb.toString();
	}
	
	private String buildErrorResponseContent(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<response>");
			sb.append("<error><![CDATA[");
			sb.append(message);
			sb.append("]]></error>");
		sb.append("</response>");
		return sb.toString();
	}
	private String buildBrowserFilesResponse(List<File> outputsFile) {
		StringBuilder sb = new StringBuilder();
		sb.append("<response>");
		for(File f : outputsFile){
			// The extension keeps its dot, and a name with no dot gives "", which matches no tag
			// below.
			String ext = f.getName().lastIndexOf(".") < 0 ? "" : f.getName().substring(f.getName().lastIndexOf("."));
			// A path with a colon as its second character has its drive prefix removed:
			// "C:\data\a.png" becomes "\data\a.png" and then "/data/a.png".
			String path = f.getPath().indexOf(":") == 1 ? f.getPath().substring(2) : f.getPath();
			path = path.replace("\\", "/");
			if(path.startsWith("http:/") && !path.startsWith("http://")) 
				path = "http://" + path.substring(6);
			// Files with other extensions, such as the ".done" marker, are left out of the
			// listing.
			if(ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png")
					|| ext.equalsIgnoreCase(".thumb") || ext.equalsIgnoreCase(".detail")){
				sb.append("<image><![CDATA[");
				sb.append(path);
				sb.append("]]></image>");
			}else if(ext.equalsIgnoreCase(".rfa")){
				sb.append("<rfa><![CDATA[");
				sb.append(path);
				sb.append("]]></rfa>");
			}else if(ext.equalsIgnoreCase(".dwf")){
				sb.append("<dwf><![CDATA[");
				sb.append(path);
				sb.append("]]></dwf>");
			}else if (ext.equalsIgnoreCase(".meta")) {
				sb.append("<meta><![CDATA[");
				sb.append(path);
				sb.append("]]></meta>");
			}
		}
		sb.append("</response>");
		return sb.toString();
	}
	
	private String browserZipPackage(String url) throws InterruptedException {
		try {
			URL s3URL = new URL(url);
			int refCounter = 0;
			// The post-increment allows 201 attempts (counter values 0 to 200), one second apart,
			// so the wait lasts at most about 201 seconds.
			while(refCounter++ <= 200){
				
				if(getURLContent(s3URL)){
					// The zip is read from the local path that getURLContent saved it to, which is
					// the URL's file part.
					List<File> outputsFile = ZipFile.unZip(new File(s3URL.getFile()));
					return buildBrowserFilesResponse(outputsFile);
				}
				Thread.sleep(1000);
			}
			
		} catch (IOException e) {
			// An IOException, including a bad URL or a rejected path, ends the polling at once
			// with the "can't unzip" error.
			System.out.println(e);
		}
		return this.buildErrorResponseContent("can't unzip");
	}
	private boolean getURLContent(URL s3URL) throws IOException {
		
		// Wrapping the path in slashes and turning backslashes into slashes lets ".." at the start
		// or end be caught too: "/a/.." becomes "//a/../", which is rejected.
		if(("/" + s3URL.getFile() + "/").replace('\\', '/').contains("/../"))
			throw new IOException("invalid path");
		URLConnection con = s3URL.openConnection();
		String contentType = con.getContentType();
		
		// Only an application/octet-stream response counts as ready; any other content type
		// returns false so the caller retries.
		if("application/octet-stream".equalsIgnoreCase(contentType)){
			File f = new File(s3URL.getFile());
			// The parent directories are created first so that the FileOutputStream can open the
			// file.
			f.getParentFile().mkdirs();
			FileOutputStream outputStream = new FileOutputStream(f);
			try{
			DataInputStream dis = new DataInputStream(con.getInputStream());
			try{
			byte[] bytes = new byte[1024];
			int length;
			while(true){
				length = dis.read(bytes);
				if(length == -1)
					break;
				outputStream.write(bytes, 0, length);
			}
			}finally{
				dis.close();
			}
			}finally{
			outputStream.close();
			}
			return true;
		}
		return false;
	}
	
	private String browserS3Folder(String folder) throws InterruptedException {
		int retryCount = 0;
		// The do-while also makes 201 attempts (retryCount 0 to 200), one second apart.
		do {
			try {
					if(folder.startsWith("http://")){
						try{
							URL url = new URL(folder);
							// The scheme and host are stripped so that only the key path is
							// listed; a malformed URL leaves the folder unchanged.
							folder = url.getPath();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					List<File> s3folder = getS3Folder(folder);
					for(File f : s3folder){
						// The ".done" marker shows the folder is complete, and the whole listing
						// is returned at that point.
						if(f.getAbsolutePath().endsWith(".done")){
							return buildBrowserFilesResponse(s3folder);
						}
					}
			} catch (Exception e) {
				// Any failure in a listing attempt is printed and the loop retries after the
				// sleep.
				e.printStackTrace();
			}
			retryCount++;
			Thread.sleep(1000);
		} while(retryCount <= 200);
		return this.buildErrorResponseContent("can't browser");
	}
	
	private List<File> getS3Folder(String folder) throws FileNotFoundException, PersistenceException {
		List<File> result = new ArrayList<File>();
		// the folder is in the bucket the outputs went to, not in the default storage
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucketName);
		List<String> files = downloader.getFileIdentifiers(folder);
		for(String f : files){
			// Each key is wrapped as a File of its bucket URL, which is why
			// buildBrowserFilesResponse repairs the "http:/" prefix.
			result.add(new File(S3Util.path2URL(bucketName, f)));
		}
		return result;
	}

}
