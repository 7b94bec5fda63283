// Stand-in for javax.media.jai.RenderedOp of Java Advanced Imaging 1.1 (not served by any
// registry): the result of JAI.create, holding an image already loaded with javax.imageio.
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * The image produced by an operation.
 */
public class RenderedOp extends PlanarImage {

	RenderedOp(RenderedImage image) {
		super(image);
	}
}
