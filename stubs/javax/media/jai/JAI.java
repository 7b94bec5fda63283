// Stand-in for javax.media.jai.JAI of Java Advanced Imaging 1.1 (not served by any registry):
// only the "fileload" operation that the project calls, built on javax.imageio.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Creates images by operation name. Only "fileload" (parameter: the file name) is supported.
 */
public final class JAI {

	private JAI() {
	}

	/**
	 * @throws IllegalArgumentException for another operation, or when the file cannot be read
	 *             as an image
	 */
	public static RenderedOp create(String opName, Object param) {
		if (!"fileload".equalsIgnoreCase(opName)) {
			throw new IllegalArgumentException("Operation not supported: " + opName);
		}
		BufferedImage image;
		try {
			image = ImageIO.read(new File(String.valueOf(param)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not load image " + param, e);
		}
		if (image == null) {
			throw new IllegalArgumentException("No image reader for " + param);
		}
		return new RenderedOp(image);
	}
}
