/*
 * Runs the DragonFly part-atom generator's main with a sheet, a property file, a locale and a
 * locale sheet, captures what it prints, then reads the three files it writes into the de_DE
 * folder and checks their content. Earlier outputs are deleted first, so only files written by
 * this run can pass. Because main replaces the global properties, they are saved beforehand and
 * put back in a finally block, so later tests in the same JVM see the original set.
 */
package com.evrinex.plato.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The DragonFly generator's main on the shipped DragonFly spreadsheet with a property file, locale
 * de_DE and the German locale spreadsheet: one family entry holding both parts, German title/summary and
 * display values, the CSV data file and the FP property file in /data/partatom/generated/de_DE/.
 */
public class DragonFlyPartAtomGenerationManagerTest {

	@Test
	public void generatesLocalizedPartAtomWithDataFiles() throws Exception {
		// The folder name ends in the locale passed to main, and each output is named after the
		// input sheet's file name plus a suffix.
		String dir = "/data/partatom/generated/de_DE/";
		// delete just returns false when a file is absent, so a first run on a clean machine does
		// not fail here.
		for (String f : new String[] { ".xml", ".csv", "_FP.properties" })
			new File(dir + "dragonfly-products.xls" + f).delete();
		Properties before = PropertiesManager.getProperties(); // main replaces them with the given file
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before the assertion below reads it.
		System.setOut(new PrintStream(console, true));
		try {
			DragonFlyPartAtomGenerationManager.main(new String[] { "conf/plato/dragonfly-products.xls",
					"conf/app.properties", "de_DE", "conf/plato/dragonfly-locale-de_DE.xls" });
		} finally {
			System.setOut(stdout);
			// Done in finally so a main that throws still leaves the properties as they were.
			PropertiesManager.setProperties(Constants.PROPERTY_FILE_NAME, before);
		}
		assertTrue(console.toString(), console.toString().contains("Generated partatom file '" + dir + "dragonfly-products.xls.xml'"));

		String atom = new String(Files.readAllBytes(new File(dir + "dragonfly-products.xls.xml").toPath()), "UTF-8");
		assertTrue(atom, atom.contains("<id>de_de:ADSK_DF</id>"));
		// Splitting on the tag gives one more piece than there are occurrences: one entry gives
		// two pieces, so exactly one entry must hold both parts.
		assertEquals(atom, 1, atom.split("<entry>").length - 1);
		assertTrue(atom, atom.contains("<title>Sechskantschrauben ISO 4017, verzinkt</title>"));
		assertTrue(atom, atom.contains("<A:family type=\"Manufactured\" id=\"F-100\">"));
		assertTrue(atom, atom.contains("id=\"P-101\"") && atom.contains("id=\"P-102\""));
		assertTrue(atom, atom.contains(">8 mm</Display_FP2_Diameter>"));
		assertTrue(atom, atom.contains("href=\"http://localhost/acme/cad/hexbolt_m8x40.dwg\""));

		List<String> csv = Files.readAllLines(new File(dir + "dragonfly-products.xls.csv").toPath());
		// Exactly three lines. One must equal the family's row exactly, and the line at index 1
		// must be a part row of the same family carrying FP1_ columns.
		assertEquals(csv.toString(), 3, csv.size());
		assertTrue(csv.toString(), csv.contains("H4sIAAAAAAAA_3PTNTQwAADvpP-fBQAAAA==,F-100,hexbolts,hexbolts.max,16,16,50,mm"));
		assertTrue(csv.toString(), csv.get(1).contains(",F-100,hexbolts,hexbolt_m") && csv.get(1).contains("FP1_"));
		List<String> fp = Files.readAllLines(new File(dir + "dragonfly-products.xls_FP.properties").toPath());
		// The FP file needs both a comment line naming the family and a key-prefixed FP1_Length
		// property.
		assertTrue(fp.toString(), fp.contains("# F-100") && fp.contains("H4sIAAAAAAAA_3PTNTQwAADvpP-fBQAAAA==.FP1_Length=Length"));
	}
}
