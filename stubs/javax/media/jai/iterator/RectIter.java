// Stand-in for javax.media.jai.iterator.RectIter of Java Advanced Imaging 1.1 (not served by any
// registry): only the members the project calls.
package javax.media.jai.iterator;

/**
 * Reads the pixels of a rectangle line by line, left to right.
 */
public interface RectIter {

	/** Moves to the first pixel of the current line. */
	void startPixels();

	/** Moves to the next pixel of the current line. */
	void nextPixel();

	/** Moves to the next line, keeping the pixel position. */
	void nextLine();

	/** True once the iterator has moved past the last line. */
	boolean finishedLines();

	/**
	 * Returns the samples of the current pixel, one per band, in the given array (or a new one
	 * when it is null).
	 */
	int[] getPixel(int[] iArray);
}
