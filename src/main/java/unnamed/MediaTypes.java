/*
 * Classifies file paths by upper-cased name suffix into media-type constants, and maps them to
 * MIME strings, labels and icons. Rows of extensions line up with mediaTypes (image, audio,
 * video), and mimeTypes mirrors extensions cell by cell, so a suffix match at [i][j] yields both
 * its type and its MIME string. Type constants are compared by reference with ==, so callers must
 * pass these exact Integer objects. A trailing slash marks a folder, and anything unmatched is
 * TYPE_OTHER.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Utility class for managing media types
 */
public final class MediaTypes {
	public static final Integer TYPE_ANY = new Integer(0);
	public static final Integer TYPE_FOLDER = new Integer(1);
	public static final Integer TYPE_IMAGE = new Integer(2);
	public static final Integer TYPE_AUDIO = new Integer(3);
	public static final Integer TYPE_VIDEO = new Integer(4);
	public static final Integer TYPE_OTHER = new Integer(5);

	/**
	 * Row i of extensions maps to mediaTypes[i]; matchesType also relies on TYPE_IMAGE to
	 * TYPE_VIDEO holding 2 to 4 to pick a row as value minus 2.
	 */
	private static final Integer [] mediaTypes = {
		TYPE_IMAGE, TYPE_AUDIO, TYPE_VIDEO };

	public static final String [][] extensions = {
		{ "JPG", "JPEG", "JPE", "PNG", "GIF", "BMP" },
		{ "AMR", "MP3", "MP4", "AAC", "WMA", "WAV", "MID", "MIDI", "M4A" },
		{ "3GP" } };

	public static final String [] imageExtensions = {
		"JPG", "JPEG", "JPE" };
	
	public static final String[][] mimeTypes = {
		{ "image/jpg", "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp" },
		{ "audio/amr", "audio/mp3", "video/mp4", "audio/aac", "audio/x-ms-wma", "audio/wav", "audio/mid", "audio/midi", "audio/m4a" },
		{ "video/3gpp" } };
	
	public static final String NO_MIME = null;
		
	/**
	 * Scans rows in order and returns on the first suffix match; e.g. "song.mid" becomes
	 * "SONG.MID", matches "MID" at row 1, column 6, and returns "audio/mid". No match returns
	 * NO_MIME, which is null.
	 */
	public static String mimeForFileName(String path) {
		String fileName = path.toUpperCase();
		for (int i = 0; i < extensions.length; i++) {
			for (int j = 0; j < extensions[i].length; j++) {
				if (fileName.endsWith(extensions[i][j])) {
					return mimeTypes[i][j];
				}
			}
		}
		return NO_MIME;
	}

	public static String labelFor(String path) {
		Integer mediaType;
		// typeOf returns only the shared constants, so == works here; folders fall through to the
		// other label.
		if ((mediaType = typeOf(path)) == TYPE_IMAGE) {
			return Messages.imageLabel;
		} else if (mediaType == TYPE_AUDIO) {
			return Messages.audioLabel;
		} else if (mediaType == TYPE_VIDEO) {
			return Messages.videoLabel;
		} else {
			return Messages.otherLabel;
		}
	}

	public static Integer typeOf(String path) {
		String fileName = path.toUpperCase();
		// The folder check runs before suffix matching, so "pics.jpg/" counts as a folder, not an
		// image.
		if (fileName.endsWith("/")) {
			return TYPE_FOLDER;
		}
		for (int i = 0; i < extensions.length; i++) {
			for (int j = 0; j < extensions[i].length; j++) {
				if (fileName.endsWith(extensions[i][j])) {
					return mediaTypes[i];
				}
			}
		}
		return TYPE_OTHER;
	}

	public static boolean matchesType(String fileName, Integer mediaType) {
		String fileNameUC = fileName.toUpperCase();
		// show all the media types
		if (mediaType == TYPE_ANY) {
			return true;
		} else if (mediaType == TYPE_FOLDER) {
			return fileNameUC.endsWith("/");
		// show all compatible files
		} else if (mediaType == TYPE_IMAGE || mediaType == TYPE_AUDIO || mediaType == TYPE_VIDEO) {
			// Example: TYPE_AUDIO holds 3, giving row 1, the audio extensions.
			int index = mediaType.intValue() - 2;
			for (int i = 0; i < extensions[index].length; i++) {
				if (fileNameUC.endsWith(extensions[index][i])) {
					return true;
				}
			}
			return false;
		// show incompatible files
		} else if (mediaType == TYPE_OTHER) {
			// Accepts only names typeOf can't classify, so names ending in "/" are rejected
			// because typeOf reports them as folders.
			if (typeOf(fileName) == TYPE_OTHER) {
				return true;
			}
			return false;
		// show nothing
		} else {
			return false;
		}
	}
	
	/**
	 * Narrower than typeOf: only JPEG suffixes count, so "x.png" returns false.
	 */
	public static boolean isImageName(String fileName) {
		for (int i = 0; i < imageExtensions.length; i++) {
			if (fileName.toUpperCase().endsWith(imageExtensions[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a one-element array holding icon 45, the same icon iconFor gives TYPE_FOLDER.
	 */
	public static Image [] createDefaultIcons() {
		// initialize an array of media icons
		Image [] icons = new Image[1];
		icons[0] = FontFactory.icon(45);
		return icons;
	}
	
	/**
	 * Audio and video share icon 43; TYPE_ANY, TYPE_OTHER and any other object get icon 44.
	 */
	public static Image iconFor(Integer mediaType) {
		if (mediaType == TYPE_FOLDER) {
			return FontFactory.icon(45);
		} else if (mediaType == TYPE_IMAGE) {
			return FontFactory.icon(42);
		} else if (mediaType == TYPE_AUDIO) {
			return FontFactory.icon(43);
		} else if (mediaType == TYPE_VIDEO) {
			return FontFactory.icon(43);
		} else {
			return FontFactory.icon(44);
		}		
	}
}
