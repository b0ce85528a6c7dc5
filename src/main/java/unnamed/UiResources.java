/*
 * Holds shared fonts and an image cache for building LCDUI forms. The static initializer fills the
 * three fonts from FontHelper and creates the cache before any method can run. The append helpers
 * add unlabeled text or image items to a form, and images from loadImage stay cached with no
 * eviction.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class UiResources {
	public static Font primaryFont;
	public static Font secondaryFont;
	public static Font tertiaryFont;
	private static Hashtable imageCache;
	
	public static void appendText(final Form form, final String text, final int layout, final Font font) {
		// The empty label leaves only the text visible.
		final StringItem stringItem = new StringItem("", text);
		stringItem.setLayout(layout);
		stringItem.setFont(font);
		form.append(stringItem);
	}
	
	public static void appendImage(final Form form, final Image image, final int layout) {
		final ImageItem imageItem = new ImageItem("", image, layout, null);
		form.append(imageItem);
	}
	
	public static Font getPrimaryFont() {
		return UiResources.primaryFont;
	}

	public static Font getSecondaryFont() {
		return UiResources.secondaryFont;
	}

	public static Font getTertiaryFont() {
		return UiResources.tertiaryFont;
	}

	// Loads an image from the root of the jar and caches it; returns null if it cannot be read.
	public static Image loadImage(final String imageUrl) {
		try {
			// The key is the name as passed, without the leading slash; a failed load caches
			// nothing, so a later call retries it.
			Image image = (Image)imageCache.get(imageUrl);
			if (null == image) {
				// Garbage collection runs before and after decoding, around the image allocation.
				System.gc();
				image = Image.createImage("/" + imageUrl);
				imageCache.put(imageUrl, image);
				System.gc();
			}
			return image;
		} catch (IOException ex) {
			return null;
		}
	}
	
	static {
		FontHelper.getBoldFont();
		UiResources.primaryFont = FontHelper.getPlainFont();
		UiResources.secondaryFont = FontHelper.getHeadingFont();
		UiResources.tertiaryFont = FontHelper.getSmallFont();
		UiResources.imageCache = new Hashtable();
	}
}
