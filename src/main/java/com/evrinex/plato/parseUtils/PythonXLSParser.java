/*
 * Implements IXLSParser with every method throwing NoSuchMethodException, so a parser created for
 * PYTHON_XLS_PARSER is built by the factory but fails on its first call, parse included.
 */
package com.evrinex.plato.parseUtils;

import java.io.FileInputStream;
import java.sql.Timestamp;

public class PythonXLSParser implements IXLSParser{
	public boolean parse(byte[] xlsFileStream, boolean isXlsx)
			throws Throwable {
		throw new NoSuchMethodException();
	}

	public boolean parse(FileInputStream xlsFileStream, boolean isXlsx)
			throws Throwable {
		throw new NoSuchMethodException();
	}

	public String getAuthor() throws Throwable {
		throw new NoSuchMethodException();
	}

	public String getCompany() throws Throwable {
		throw new NoSuchMethodException();
	}

	public String getTitle() throws Throwable {
		throw new NoSuchMethodException();
	}

	public Timestamp getUpdatedTime() throws Throwable {
		throw new NoSuchMethodException();
	}

	public String getXlsContent() throws Throwable {
		throw new NoSuchMethodException();
	}

}
