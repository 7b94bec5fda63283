/*
 * Plain holder for one command to run: its CommandEnum kind, the command as text and its parameter
 * array, each set and read on its own.
 */
package com.evrinex.script;

/**
 * Commands to run
 * 
 */

public class Command {
   /**
    *  supported commands
    */
	public enum CommandEnum {
		PUSH,DELETE,DOWNLOAD,UPLOAD,TOXSL,COUNT,CREATE,COPY,LS,DU,RSYNC,OTHER
	}
	
	private CommandEnum command;
	private String stringCommand;
	private String [] params;
	
	
	public CommandEnum getCommand() {
		return command;
	}
	
	public void setCommand(CommandEnum command) {
		this.command = command;
	}
	
	public void setStringCommand(String stringCommand) {
		this.stringCommand = stringCommand;
	}
	
	public String getStringCommand() {
		return stringCommand;
	}


	/**
	 * The array is stored and returned as is, not copied, so changes to it show through the
	 * holder.
	 */
	public String[] getParams() {
		return params;
	}


	public void setParams(String[] params) {
		this.params = params;
	}
	
	
	
}
