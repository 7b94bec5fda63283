/*
 * Presents every file of a folder, as listed by the downloader from FileFactory and narrowed by
 * StringUtil.filterList, as one continuous pull-parser stream. It holds one XMLReader at a time,
 * reading the current file as UTF-8, and most methods forward to that reader through
 * getCurrentReader. next, nextToken, nextTag and nextText move on to the following file when the
 * current one ends or throws, and the old reader is closed first. A running line offset lets
 * getLineNumber count lines across files. The constructor opens the first file at once, so
 * construction fails if no file is available.
 */
package com.evrinex.framework.xml;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class MultipleFilesXMLReader extends XMLReader {
	private final static Logger LOGGER = Logger.getLogger(MultipleFilesXMLReader.class);

	/**
	 * Reader for the file in progress; it is null once the last file is used up.
	 */
	private XMLReader currentXMLReader;
	/**
	 * Raw iterator over file identifiers, each cast to String in getNextReader; it advances one
	 * step per file and is never reset.
	 */
	private final Iterator filesIterator;

	private int offset;

	public MultipleFilesXMLReader(String folder) throws IOException, XmlPullParserException {
		this(folder, null, false);
	}

	public MultipleFilesXMLReader(String folder, String filter, boolean isContained) throws IOException,
			XmlPullParserException {
		try {
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			List<String> list = downloader.getFileIdentifiers(folder);
			list = StringUtil.filterList(list, filter, isContained);
			// Only a null list is rejected here; an empty list passes and fails below with "Empty
			// folder".
			if (list == null)
				throw new FileNotFoundException("no files found: folder='" + folder + "' filter='" + filter
						+ "' isContained='" + isContained + "'.");
			filesIterator = list.iterator();
		} catch (PersistenceException e) {
			// Only the message is kept; the PersistenceException itself is not attached as a
			// cause.
			throw new IOException(e.getMessage());
		} catch (FileNotFoundException fne) {
			throw fne;
		}
		// The field is still null here, so getNextReader closes nothing before opening the first
		// file.
		currentXMLReader = getNextReader();
		if (currentXMLReader == null)
			throw new XmlPullParserException("Empty folder");
	}

	/**
	 * Closes the current reader and returns a reader for the next identifier, or null when none
	 * remain; it does not assign the field, so callers must store the result.
	 */
	protected XMLReader getNextReader() throws IOException, XmlPullParserException {
		if (currentXMLReader != null)
			currentXMLReader.close();
		if (filesIterator.hasNext()) {
			try {
				String filename = (String) filesIterator.next();
				LOGGER.info("Creating XML reader for file: " + filename);
				IFileDownloader downloader = FileFactory.getDownloaderInstance();
				InputStream inputStream = downloader.downloadAsStream(filename);
				return new XMLReader(inputStream, "UTF-8");
			} catch (PersistenceException e) {
				throw new IOException(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Loads the next file lazily if there is no current reader; any failure is logged and
	 * swallowed, so once all files are used up this returns null.
	 */
	protected XMLReader getCurrentReader() {
		try {
			if (currentXMLReader == null)
				currentXMLReader = getNextReader();
		} catch (Exception e) {
			LOGGER.warn(e);
		}
		return currentXMLReader;
	}

	@Override
	public String getInnerXml() throws IOException, XmlPullParserException {
		return getCurrentReader().getInnerXml();
	}

	@Override
	public void skip() throws IOException, XmlPullParserException {
		getCurrentReader().skip();
	}

	@Override
	public boolean isElement(String name) {
		return getCurrentReader().isElement(name);
	}

	@Override
	public boolean isElement(String name, String namespace) {
		return getCurrentReader().isElement(name, namespace);
	}

	@Override
	public void setFeature(String name, boolean value) throws XmlPullParserException {
		getCurrentReader().setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) {
		return getCurrentReader().getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException {
		getCurrentReader().setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return getCurrentReader().getProperty(name);
	}

	@Override
	public String getInputEncoding() {
		return getCurrentReader().getInputEncoding();
	}

	@Override
	public void defineEntityReplacementText(String entity, String replacementText) throws XmlPullParserException {
		getCurrentReader().defineEntityReplacementText(entity, replacementText);
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException {
		return getCurrentReader().getNamespaceCount(depth);
	}

	@Override
	public String getNamespacePrefix(int pos) throws XmlPullParserException {
		return getCurrentReader().getNamespacePrefix(pos);
	}

	@Override
	public String getNamespaceUri(int pos) throws XmlPullParserException {
		return getCurrentReader().getNamespaceUri(pos);
	}

	@Override
	public String getNamespace(String prefix) {
		return getCurrentReader().getNamespace(prefix);
	}

	@Override
	public int getDepth() {
		return getCurrentReader().getDepth();
	}

	@Override
	public String getPositionDescription() {
		return getCurrentReader().getPositionDescription();
	}

	@Override
	public int getLineNumber() {
		// Adds the lines of earlier files so numbers keep rising across the whole folder.
		return offset + getCurrentReader().getLineNumber();
	}

	@Override
	public int getColumnNumber() {
		// Columns are not adjusted; they stay relative to the current file.
		return getCurrentReader().getColumnNumber();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException {
		return getCurrentReader().isWhitespace();
	}

	@Override
	public String getText() {
		return getCurrentReader().getText();
	}

	@Override
	public char[] getTextCharacters(int[] holder) {
		return getCurrentReader().getTextCharacters(holder);
	}

	@Override
	public String getNamespace() {
		return getCurrentReader().getNamespace();
	}

	@Override
	public String getName() {
		return getCurrentReader().getName();
	}

	@Override
	public String getPrefix() {
		return getCurrentReader().getPrefix();
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException {
		return getCurrentReader().isEmptyElementTag();
	}

	@Override
	public int getAttributeCount() {
		return getCurrentReader().getAttributeCount();
	}

	@Override
	public String getAttributeNamespace(int index) {
		return getCurrentReader().getAttributeNamespace(index);
	}

	@Override
	public String getAttributeName(int index) {
		return getCurrentReader().getAttributeName(index);
	}

	@Override
	public String getAttributePrefix(int index) {
		return getCurrentReader().getAttributePrefix(index);
	}

	@Override
	public String getAttributeType(int index) {
		return getCurrentReader().getAttributeType(index);
	}

	@Override
	public boolean isAttributeDefault(int index) {
		return getCurrentReader().isAttributeDefault(index);
	}

	@Override
	public String getAttributeValue(int index) {
		return getCurrentReader().getAttributeValue(index);
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		return getCurrentReader().getAttributeValue(namespace, name);
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		// A null reader means every file has been read, so the merged stream reports its end.
		if (getCurrentReader() == null)
			return END_DOCUMENT;
		return getCurrentReader().getEventType();
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		int eventType = 0;
		try {
			// Any exception, including one raised when no reader is left, is treated as the end of
			// the current file, and parsing moves on to the next file.
			eventType = currentXMLReader.next();
		} catch (Exception e) {
			eventType = END_DOCUMENT;
		}
		if (END_DOCUMENT == eventType) {
			// The offset must be taken before the switch, while the finished reader still holds
			// its last line number.
			if (currentXMLReader != null)
				offset += currentXMLReader.getLineNumber();
			currentXMLReader = getNextReader();
			if (currentXMLReader == null)
				return END_DOCUMENT;
			// Asks the fresh reader for its first event, so callers never see END_DOCUMENT between
			// files: if the next file starts with <root>, the START_TAG for root is returned.
			return currentXMLReader.next();
		}
		return eventType;
	}

	@Override
	public int nextToken() throws XmlPullParserException, IOException {
		int eventType = 0;
		try {
			// Same file-switching rules as next, at token granularity.
			eventType = currentXMLReader.nextToken();
		} catch (Exception e) {
			eventType = END_DOCUMENT;
		}
		if (END_DOCUMENT == eventType) {
			if (currentXMLReader != null)
				offset += currentXMLReader.getLineNumber();
			currentXMLReader = getNextReader();
			if (currentXMLReader == null)
				return END_DOCUMENT;
			return currentXMLReader.nextToken();
		}
		return eventType;
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
		getCurrentReader().require(type, namespace, name);
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException {
		int eventType = 0;
		XmlPullParserException xmlx = null;
		IOException iox = null;
		try {
			// Only checked exceptions cause a switch to the next file; runtime exceptions are
			// rethrown at once.
			return currentXMLReader.nextText();
		} catch (XmlPullParserException e) {
			xmlx = e;
		} catch (IOException e) {
			iox = e;
		} catch (RuntimeException e) {
			throw e;
		}
		if (currentXMLReader != null)
			offset += currentXMLReader.getLineNumber();
		currentXMLReader = getNextReader();
		if (currentXMLReader == null) {
			// With no file left, the saved failure is rethrown, and an IOException takes
			// precedence over a parser exception.
			if (iox != null)
				throw iox;
			throw xmlx;
		}
		return currentXMLReader.nextText();
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException {
		int eventType = 0;
		try {
			// Same file-switching rules as next: a failure or END_DOCUMENT advances to the next
			// file.
			eventType = currentXMLReader.nextTag();
		} catch (Exception e) {
			eventType = END_DOCUMENT;
		}
		if (END_DOCUMENT == eventType) {
			if (currentXMLReader != null)
				offset += currentXMLReader.getLineNumber();
			currentXMLReader = getNextReader();
			// When the last file is used up, this reports END_DOCUMENT.
			if (currentXMLReader == null)
				return END_DOCUMENT;
			return currentXMLReader.nextTag();
		}
		return eventType;
	}

	@Override
	public void close() throws IOException {
		// Only the current reader needs closing here, because getNextReader closes each earlier
		// one and files not yet reached are never opened.
		if (currentXMLReader != null)
			currentXMLReader.close();
	}

	@Override
	public synchronized void setInput(Reader reader) throws XmlPullParserException {
		// Changes the input of the current file's reader only; the next file switch replaces that
		// reader with a new one.
		getCurrentReader().setInput(reader);
	}

	@Override
	public void setInput(InputStream inputStream, String encoding) throws XmlPullParserException {
		getCurrentReader().setInput(inputStream, encoding);
	}

}
