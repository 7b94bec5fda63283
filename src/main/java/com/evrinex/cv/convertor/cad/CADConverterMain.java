/*
 * Starts the CAD conversion server: init sets up the NetServer base first, then registers four
 * handlers, each under its class's CommandName, so a command such as dwg2dwf reaches the matching
 * handler.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.framework.net.NetServer;

public class CADConverterMain extends NetServer {

    public void init(String[] args) {
        super.init();
        registerCommand(DWG2DWFCmdHandler.CommandName, new DWG2DWFCmdHandler());
        registerCommand(DWG2PNGCmdHandler.CommandName, new DWG2PNGCmdHandler());
        registerCommand(DWF2BMPCmdHandler.CommandName, new DWF2BMPCmdHandler());
        registerCommand(DWF2PNGCmdHandler.CommandName, new DWF2PNGCmdHandler());
    }

    public static void main(String[] args) {
        CADConverterMain server = new CADConverterMain();
        server.init(args);
    }
}
