package com.evrinex.cv.convertor.revit;

import com.evrinex.framework.net.NetServer;

/**
 * Assembles the individual command handlers together and registers each
 * handler by its command.
 */
public class RevitConvertorMain extends NetServer {

	public static void main(String[] args) {
		new RevitConvertorMain().init(args);
	}

	/**
	 * Registers all command handlers supported by this Host Client.
	 */
	public void init(String[] args) {
		// The base server is initialised before any command is registered.
		super.init();

		// Each command name maps to one handler instance that serves every request for it.
		super.registerCommand(Revit2DWFCmdHandler.CommandName, new Revit2DWFCmdHandler());
		this.registerCommand(Revit2PNGCmdHandler.CommandName, new Revit2PNGCmdHandler());
	}
}
