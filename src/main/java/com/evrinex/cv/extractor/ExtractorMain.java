/*
 * Entry point that extends BaseMQ. main creates the instance and calls init, which runs base setup
 * and then binds command names to handler objects. initDispatcherMap, overriding the base version,
 * calls it first and then binds three message topics to dispatchers in addition to the base
 * mapping.
 */
package com.evrinex.cv.extractor;

import com.evrinex.cv.extractor.dispatchers.EntryConversionDispatcher;
import com.evrinex.cv.extractor.dispatchers.MergeEntryDispatcher;
import com.evrinex.cv.extractor.dispatchers.ParallelSchedulerDispatcher;
import com.evrinex.cv.extractor.handlers.BulkEntryConversion;
import com.evrinex.cv.extractor.handlers.EntryVerifier;
import com.evrinex.cv.extractor.handlers.FileTimeCmdHandler;
import com.evrinex.cv.extractor.handlers.LinkVerifier;
import com.evrinex.cv.extractor.handlers.MergeEntryScheduler;
import com.evrinex.cv.extractor.handlers.ParallelScheduler;
import com.evrinex.cv.extractor.handlers.ResizeThumbCmdHanlder;
import com.evrinex.cv.extractor.handlers.S3DeleteCmdHandler;
import com.evrinex.cv.extractor.handlers.S3ListCmdHandler;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.crawler.handlers.CommandSubmitToCV;

/**
 * Extractor Main 
 */
public class ExtractorMain extends BaseMQ {

	public static void main(String[] args) {
		ExtractorMain extractor = new ExtractorMain();
		extractor.init(args);
	}

	public void init(String[] args) {
		// Base setup runs before any command is registered.
		super.init();
		try {

			// register command
			registerCommand("bulkscheduler", new BulkEntryConversion());
			registerCommand("merge", new MergeEntryScheduler());
			registerCommand("SubmitToCV", new CommandSubmitToCV());
			registerCommand("VerifyEntry", new EntryVerifier());
			registerCommand("ParalleScheduler", new ParallelScheduler());
			// This command's name comes from the handler's COMMAND constant rather than a literal.
			registerCommand(FileTimeCmdHandler.COMMAND, new FileTimeCmdHandler());
			registerCommand("resizethumb", new ResizeThumbCmdHanlder());
			registerCommand("VerifyLink", new LinkVerifier());
			registerCommand("s3delete", new S3DeleteCmdHandler());
			registerCommand("s3ls", new S3ListCmdHandler());

		}
		catch (Exception e) {
			// An exception from any registration is printed and swallowed: handlers registered
			// before it remain, later ones are skipped, and init still returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Override the base class to init the dispatcher map
	 */
	@Override
	public void initDispatcherMap() {
		// Base dispatchers are set up first, then three topic names are bound to their
		// dispatchers.
		super.initDispatcherMap();
		this.registerDispatcher("MsgEntryConversion", new EntryConversionDispatcher());
		this.registerDispatcher(ParallelSchedulerDispatcher.Topic, new ParallelSchedulerDispatcher());
		this.registerDispatcher("MsgMergeEntry", new MergeEntryDispatcher());
	}
}
