package com.evrinex.framework.validation;

/**
 * This interface defines a unit of data in the context of validation.
 * For example, a cell in Excel spreadsheet, or a slide number in PPT file.
 */

public interface IDataSourceUnit {
}
