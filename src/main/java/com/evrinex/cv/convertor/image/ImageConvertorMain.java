/*
 * Starts a NetServer that maps "Convert", "generalcontentextract" and "zip2png" each to one
 * handler instance; the arguments are not passed on.
 */
package com.evrinex.cv.convertor.image;

import com.evrinex.framework.net.NetServer;

public class ImageConvertorMain extends NetServer {
	
	public void init(String[] args) {
		super.init();
		this.registerCommand(ImageConvertCmdHandler.CommandName, new ImageConvertCmdHandler());
		this.registerCommand(GeneralContentExtractCmdHandler.CommandName, new GeneralContentExtractCmdHandler());
		this.registerCommand(ZIPConversionCmdHandler.CommandName, new ZIPConversionCmdHandler());
	}
	
	public static void main(String[] args) {
		new ImageConvertorMain().init(args);
	}
}
