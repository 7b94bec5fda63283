package com.evrinex.plato.transformers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job C7: the part-atom generator's main on the portal's sample spreadsheet writes the part atom into its
 * fixed folder /data/partatom/generated/ and prints the validation report (whose entry messages the
 * generator has cleared).
 */
public class PartAtomGenerationManagerTest {

	@Test
	public void generatesPartAtomAndReport() throws Exception {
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
		assertTrue(report, report.contains("no attribute \"Link - Design File: URL\" in excel sheet 'Design Files' row 0"));
		assertTrue(report, report.contains("Generated partatom file '" + out.getPath() + "'"));

		String atom = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(atom, atom.contains("<id>testFeed</id>"));
		assertTrue(atom, atom.contains("<id>P-100</id>") && atom.contains("<id>P-200</id>"));
		assertTrue(atom, atom.contains("<title>Hex Bolt M8</title>") && atom.contains("<term>valves</term>"));
		assertTrue(atom, atom.contains("<A:partno rel=\"manuf\">AC-200</A:partno>"));
	}
}
