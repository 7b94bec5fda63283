package com.evrinex.search.validation.partatom;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Base abstract partatom validator - loads the partatom. The concrete classes
 * are supposed to implement specific rules for partatom validation.
 * 
 */
public abstract class PartAtomValidator {

	// partatom file
	private String partatomFile;

	// partatom input stream
	private InputStream partatomInputStream = null;

	/**
	 * Creates a partatom validator.
	 */
	protected PartAtomValidator() {
		// No stream is set here, so getPartatomInputStream returns null until a subclass supplies
		// one.
		partatomFile = "";
	}

	/**
	 * Creates a partatom validator.
	 * 
	 * @param partatomFile
	 * @throws FileNotFoundException
	 * @throws PersistenceException
	 */
	protected PartAtomValidator(final String partatomFile)
			throws FileNotFoundException, PersistenceException {
		final IFileDownloader fileDownloader = FileFactory
				.getDownloaderInstance();
		// Downloads in the constructor, so download failures surface here rather than in validate.
		partatomInputStream = fileDownloader.downloadAsStream(partatomFile);
		this.partatomFile = partatomFile;
	}

	/**
	 * Creates a partatom validator.
	 * 
	 * @param partatomInputStream
	 */
	protected PartAtomValidator(final InputStream partatomInputStream) {
		// The file name is empty, so reports show the file as ''.
		this.partatomInputStream = partatomInputStream;
		partatomFile = "";
	}

	/**
	 * Gets a partatom file.
	 * 
	 * @return partatomFile
	 */
	public String getPartatomFile() {
		return partatomFile;
	}

	/**
	 * Gets a partatom input stream.
	 * 
	 * @return partatomInputStream
	 */
	public InputStream getPartatomInputStream() {
		return partatomInputStream;
	}

	/**
	 * Validates partatom.
	 * 
	 * 
	 * @param instruction
	 * @return report
	 */
	public abstract Messages validate(final String instruction);
       
	/**
	 * Adds error message to report and changes report status to ERROR.
	 * 
	 * @param messages
	 * @param t
	 * @param id
	 */
	protected void addErrorMessage(final Messages messages, final Throwable t,
			final String id) {
		messages.addMessage(new Message(id, "ERROR", t.getMessage(),
				Status.ERROR, t));
		// Always forces ERROR, overriding any WARNING or SUCCESS set earlier.
		messages.setStatus(Status.ERROR);
	}
}
