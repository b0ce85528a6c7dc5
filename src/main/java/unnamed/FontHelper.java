/*
 * Builds the proportional fonts used by the screens, reading the size once from the MIDlet's
 * FontSize property and caching it in a static field. The bold, plain and heading fonts use that
 * cached size, while the small font always uses the small size.
 */
package unnamed;

import com.zenratix.Visto;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class FontHelper {

    /**
     * -1 means the property has not been read yet; the MIDP size constants are never negative, so
     * any stored size passes the check and is reused.
     */
    private static int fontSize = -1;

    private static int loadFontSize() {
        if (fontSize < 0) {
        	// Read the font size from the "FontSize" application property
            MIDlet midlet = Visto.getInstance();
            String size;
            // A missing or unknown FontSize gives medium.
            fontSize = Font.SIZE_MEDIUM;
            // Matching is case-insensitive, so "Large" gives SIZE_LARGE, while an unknown value
            // such as "huge" stays medium.
            if ((size = midlet.getAppProperty("FontSize")) != null) {
                if (size.toLowerCase().equals("small")) {
                	fontSize = Font.SIZE_SMALL;
                }
                else if (size.toLowerCase().equals("medium")) {
                	fontSize = Font.SIZE_MEDIUM;
                }
                else if (size.toLowerCase().equals("large")) {
                	fontSize = Font.SIZE_LARGE;
                }
            }            
        }
        
        return fontSize;
    }
    
    public static Font getBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, loadFontSize());
    }
    
    public static Font getPlainFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, loadFontSize());
    }
    
    public static Font getHeadingFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, loadFontSize());
    }

    public static Font getSmallFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
