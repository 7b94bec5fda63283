/*
 * Walks a directory and hands each accepted file to a pluggable FileAction, counting the calls
 * made. The browser passes itself to the action, so during the callback the action can read the
 * current file's path relative to the root and the shared params array. Subdirectories are entered
 * only when recursive is set.
 */
package com.evrinex.framework.util;

import java.io.File;

import org.apache.log4j.Logger;

public class DirBrowser {
	private static final Logger LOGGER = Logger.getLogger(DirBrowser.class);
	public Object source;
	String[] fileExtn;
	File root;
	FileAction action = new DefaultFileAction();
	File current;
	long count;
	Object[] params;
	final boolean recursive;
	
	public DirBrowser(String root, FileAction action, Object[] params) {
		this(root, action, params, true);
	}

	public DirBrowser(String root, FileAction action, Object[] params, boolean recursive) {
		this(null, root, null, action, params, recursive);
	}

	public DirBrowser(String root, String fileExtn, FileAction action, Object[] params) {
		this(null, root, fileExtn, action, params, true);
	}

	public DirBrowser(Object source, String root, String fileExtn, FileAction action, Object[] params) {
		this(source, root, fileExtn, action, params, true);
	}

	public DirBrowser(Object source, String root, String fileExtn, FileAction action, Object[] params, boolean recursive) {
		// A comma-separated list such as ".jpg,.png" becomes suffixes matched case-sensitively
		// with endsWith; null accepts every file.
		if (fileExtn != null)
			this.fileExtn = fileExtn.split(",");

		if (action != null)
			this.action = action;
		else
			LOGGER.error("No File Action specified so using default.");

		this.root = new File(root);
		this.params = params;
		this.recursive = recursive;
		this.source = source;
	}

	public long getCount() {
		return count;
	}

	public long scanDirectory() throws ActionException {
		loopThroughDir(root);
		return count;
	}

	public String getRelativeURI() {
		if (current != null) {
			String uri = current.getAbsolutePath();
			// Strips the root's absolute path, so with root c:\pictures the file
			// c:\pictures\a\b.jpg gives "/a/b.jpg".
			uri = uri.substring(root.getAbsolutePath().length(), uri.length());
			uri = uri.replace('\\', '/');
			return uri;
		} else {
			return null;
		}
	}

	public Object[] getParameters() {
		return params;
	}

	private void loopThroughDir(File root) throws ActionException {
		File[] files = root.listFiles();
		// listFiles returns null when the path is not a readable directory; an empty directory
		// gives an empty array and loops zero times.
		if (files == null)
			throw new RuntimeException(root.getAbsolutePath() + " empty");
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				if (recursive)
					loopThroughDir(file);
			} else {
				current = file;
				if (fileExtn != null) {
					for (int j = 0; j < fileExtn.length; j++) {
						// A file that matches several suffixes, for example ".jpg" and "g", runs
						// the action and increments count once per matching suffix.
						if (file.getName().endsWith(fileExtn[j])) {
							action.execute(this, file);
							count++;
						}
					}
				} else {
					action.execute(this, file);
					count++;
				}
			}
		}
	}

	public static interface FileAction {
		void execute(DirBrowser browser, File file) throws ActionException;
	}

	public static void main(String[] argv) throws ActionException {
		DirBrowser util = new DirBrowser("c:\\pictures", ".JPG", null, argv);
		System.out.println("Scanned:" + util.scanDirectory());
	}

	public class DefaultFileAction implements FileAction {
		public void execute(DirBrowser browser, File file) {
		}
	}
}
