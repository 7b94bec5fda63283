/*
 * Drives the part-atom generator's main on the sample sheet and on variants built here with Apache
 * POI, then checks the atom XML written under the fixed generated folder and, where captured, the
 * validation report printed to standard output. The variants are an .xlsx copy with a gap under
 * the header, an .xls with an extra subpart row, and an .xls with shifted rows and a product whose
 * ID cell is missing. Each test deletes its output first so a stale file can't satisfy the checks.
 * The last test only checks that validating a path with no file returns false.
 */
package com.evrinex.plato.transformers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.evrinex.framework.validation.ValidationUtil;
import com.evrinex.plato.validation.PartAtomXmlValidationObject;

/**
 * The part-atom generator's main on the portal's sample spreadsheet writes the part atom into its
 * fixed folder /data/partatom/generated/ and prints the validation report (whose entry messages the
 * generator has cleared).
 */
public class PartAtomGenerationManagerTest {

	@Test
	public void generatesPartAtomAndReport() throws Exception {
		// The output path is the fixed folder plus the input file's name with .xml appended.
		File out = new File("/data/partatom/generated/sample-products.xls.xml");
		out.delete();
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			PartAtomGenerationManager.main(new String[] { "conf/plato/sample-products.xls" });
		} finally {
			System.setOut(stdout);
		}
		String report = console.toString();
		assertTrue(report, report.contains("Valdiation Message Report for 'conf/plato/sample-products.xls'"));
		// The report names a column missing from the 'Design Files' sheet, so it holds entries
		// even though the atom is still generated.
		assertTrue(report, report.contains("no attribute \"Link - Design File: URL\" in excel sheet 'Design Files' row 0"));
		assertTrue(report, report.contains("Generated partatom file '" + out.getPath() + "'"));

		String atom = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(atom, atom.contains("<id>testFeed</id>"));
		assertTrue(atom, atom.contains("<id>P-100</id>") && atom.contains("<id>P-200</id>"));
		assertTrue(atom, atom.contains("<title>Hex Bolt M8</title>") && atom.contains("<term>valves</term>"));
		assertTrue(atom, atom.contains("<A:partno rel=\"manuf\">AC-200</A:partno>"));
	}

	@Test
	public void generatesPartAtomFromXlsxWithABlankRow() throws Exception {
		// the sample saved as .xlsx with an empty line under the header: the file has no row element for it
		File xlsx = new File("target/sample-blank-row.xlsx");
		// Both workbooks are closed by try-with-resources. DataFormatter gives each cell the text
		// the sheet would display, so numbers are copied as strings.
		try (Workbook xls = WorkbookFactory.create(new File("conf/plato/sample-products.xls")); XSSFWorkbook book = new XSSFWorkbook()) {
			for (Sheet sheet : xls) {
				Sheet copy = book.createSheet(sheet.getSheetName());
				for (Row row : sheet) {
					// The header stays at index 0 and every other row moves down one, so row 1
					// goes to 2, row 2 to 3, and index 1 gets no row element at all.
					Row to = copy.createRow(row.getRowNum() == 0 ? 0 : row.getRowNum() + 1);
					for (Cell cell : row) {
						String value = new DataFormatter().formatCellValue(cell);
						// Empty cells are not created, so the copy holds only cells with text.
						if (!value.isEmpty())
							to.createCell(cell.getColumnIndex()).setCellValue(value);
					}
				}
			}
			// The core modified property gets a fixed value instead of depending on when the test
			// runs.
			book.getProperties().getCoreProperties().setModified("2024-05-06T07:08:09Z");
			try (FileOutputStream out = new FileOutputStream(xlsx)) {
				book.write(out);
			}
		}
		File out = new File("/data/partatom/generated/" + xlsx.getName() + ".xml");
		out.delete();
		// Not captured here, so the report goes to the real console.
		PartAtomGenerationManager.main(new String[] { xlsx.getPath() });

		String atom = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(atom, atom.contains("<id>P-100</id>") && atom.contains("<id>P-200</id>"));
		assertTrue(atom, atom.contains("<title>Hex Bolt M8</title>") && atom.contains("<term>valves</term>"));
	}

	@Test
	public void leavesOutSubpartRows() throws Exception {
		// the sample sheet with one more row of the unsupported item type "subpart"
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream("conf/plato/sample-products.xls"));
		// createRow gives a fresh row at index 3, replacing any row already there; the second
		// column holds the item type, set to subpart.
		Row row = wb.getSheet("Product Details").createRow(3);
		String[] cells = { "P-300", "subpart", "", "Valve Seal", "Acme Fasteners", "AC-300", "A sample seal", "Valves",
				"std:oc1", "valves", "http://localhost/acme/seal" };
		for (int i = 0; i < cells.length; i++)
			row.createCell(i).setCellValue(cells[i]);
		File in = new File("target/subpart-products.xls");
		try (FileOutputStream out = new FileOutputStream(in)) {
			wb.write(out);
		}
		File out = new File("/data/partatom/generated/subpart-products.xls.xml");
		out.delete();
		PartAtomGenerationManager.main(new String[] { in.getPath() });
		String atom = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// P-200 must still appear, so only the subpart row is dropped, not the whole sheet.
		assertTrue(atom, atom.contains("<id>P-200</id>") && !atom.contains("<id>P-300</id>"));
	}

	@Test
	public void readsXlsRowsAndCellsByTheirIndex() throws Exception {
		// the sample sheet with an empty line under the header (the file has no row for it) and a
		// product whose ID cell is left blank
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream("conf/plato/sample-products.xls"));
		Sheet sheet = wb.getSheet("Product Details");
		// Rows 1 through the last move down by one. The code then reads back a row object at index
		// 1, and removing it leaves the written file with no record for that line.
		sheet.shiftRows(1, sheet.getLastRowNum(), 1);
		sheet.removeRow(sheet.getRow(1));
		// The loop below starts at 1, so column 0, the ID cell, is never created on this row.
		Row row = sheet.createRow(4);
		String[] cells = { "", "Part", "", "Valve Seal", "Acme Fasteners", "AC-300", "A sample seal", "Valves",
				"std:oc1", "valves", "http://localhost/acme/seal" };
		for (int i = 1; i < cells.length; i++)
			row.createCell(i).setCellValue(cells[i]);
		File in = new File("target/gap-products.xls");
		try (FileOutputStream out = new FileOutputStream(in)) {
			wb.write(out);
		}
		File out = new File("/data/partatom/generated/gap-products.xls.xml");
		out.delete();
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			PartAtomGenerationManager.main(new String[] { in.getPath() });
		} finally {
			System.setOut(stdout);
		}
		String report = console.toString();
		// The blank ID is reported, while the products with IDs still reach the atom.
		assertTrue(report, report.contains("Blank EntryID found in sheet 'Product Details'"));
		String atom = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(atom, atom.contains("<id>P-100</id>") && atom.contains("<id>P-200</id>"));
	}

	@Test
	public void missingPartAtomFailsItsXmlValidation() throws Exception {
		// Validating a path with no file must return false rather than throw; the second argument
		// is passed as null.
		assertFalse(ValidationUtil.validate(new PartAtomXmlValidationObject("target/no-such-partatom.xml"), null));
	}
}
