package com.evrinex.cv.convertor.cad;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The DWF printer (stand-in stubs/cv-engines/dwfprinter, com.evrinex.dwfprinter.executable) gets the DWF path
 * and the size switch as separate arguments: the sheet picture has the job's width and height.
 */
public class DWF2BMPCmdHandlerTest {

	@Test
	public void sizeSwitchReachesThePrinter() throws Exception {
		File dwf = new File(Files.createTempDirectory("cv dwf").toFile(), "floor plan.dwf");
		Files.write(dwf.toPath(), "placeholder".getBytes());
		List<File> bmps = DWF2BMPCmdHandler.dwf2bmp(dwf, "90", "120");
		assertEquals(1, bmps.size());
		BufferedImage sheet = ImageIO.read(bmps.get(0));
		assertEquals(120, sheet.getWidth());
		assertEquals(90, sheet.getHeight());
	}
}
