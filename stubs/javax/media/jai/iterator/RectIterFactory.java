// Stand-in for javax.media.jai.iterator.RectIterFactory of Java Advanced Imaging 1.1 (not served
// by any registry): a RectIter over the image's java.awt Raster.
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * Creates rectangle iterators.
 */
public final class RectIterFactory {

	private RectIterFactory() {
	}

	/**
	 * Iterates over the part of the image inside bounds, or the whole image when bounds is null.
	 */
	public static RectIter create(RenderedImage im, Rectangle bounds) {
		Rectangle area = new Rectangle(im.getMinX(), im.getMinY(), im.getWidth(), im.getHeight());
		if (bounds != null) {
			area = area.intersection(bounds);
		}
		return new RasterRectIter(im.getData(area), area);
	}

	private static final class RasterRectIter implements RectIter {

		private final Raster raster;
		private final Rectangle area;
		private int x;
		private int y;

		RasterRectIter(Raster raster, Rectangle area) {
			this.raster = raster;
			this.area = area;
			this.x = area.x;
			this.y = area.y;
		}

		public void startPixels() {
			x = area.x;
		}

		public void nextPixel() {
			x++;
		}

		public void nextLine() {
			y++;
		}

		public boolean finishedLines() {
			return y >= area.y + area.height;
		}

		public int[] getPixel(int[] iArray) {
			return raster.getPixel(x, y, iArray);
		}
	}
}
