package com.zenratix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.LineReader;
import unnamed.SetupScreens;

public class Visto extends MIDlet {
    public static final boolean DEBUG = false;
    public static final String LOCALES_ROOT = "/";
    public static final String IMG_ROOT = "/";
    public static Display myDisplay = null;
    private static Visto thisInstance;
    private boolean started = false;
    private Displayable pausedDisplay;
    
    public static Displayable prevDisplay;
    
    public static Hashtable localeVariants = new Hashtable();
    
    public static final String VISTO_BUILD_NUMBER = "VistoBuildNumber";
    
    static {
    	// Maps a two-letter language to the country variants tried in getNearestLocale. The array
    	// order sets which variant wins.
    	localeVariants.put("ar", new String[]{"ar-SA", "ar-EG", "ar-IQ", "ar-DZ", "ar-BH", "ar-JO", "ar-KW", "ar-LB", "ar-LY", "ar-MA", "ar-OM", "ar-QA", "ar-SY", "ar-TN", "ar-AE", "ar-YE"});
    	localeVariants.put("zh", new String[]{"zh-CN", "zh-HK", "zh-MO", "zh-SG", "zh-TW", "zh-CHS", "zh-CHT"});
    	localeVariants.put("nl", new String[]{"nl-NL", "nl-BE"});
    	localeVariants.put("en", new String[]{"en-US", "en-UK", "en-CA", "en-AU", "en-BZ", "en-CB", "en-IE", "en-JM", "en-NZ", "en-PH", "en-ZA", "en-TT", "en-GB", "en-ZW"});
    	localeVariants.put("fr", new String[]{"fr-FR", "fr-CA", "fr-BE", "fr-LU", "fr-MC", "fr-CH"});
    	localeVariants.put("de", new String[]{"de-DE", "de-AT", "de-LI", "de-LU", "de-CH"});
    	localeVariants.put("it", new String[]{"it-IT", "it-CH"});
    	localeVariants.put("ms", new String[]{"ms-BN", "ms-MY"});
    	localeVariants.put("pt", new String[]{"pt-BR", "pt-PT"});
    	localeVariants.put("es", new String[]{"es-ES", "es-AR", "es-BO", "es-CL", "es-CO", "es-CR", "es-DO", "es-EC", "es-SV", "es-GT", "es-HN", "es-MX", "es-NI", "es-PA", "es-PY", "es-PE", "es-PR", "es-UY", "es-VE"});
    	localeVariants.put("sv", new String[]{"sv-FI", "sv-SE"});
    }
    
    
    /**
     * Registers this MIDlet as the shared instance.
     */
    public Visto() {
        thisInstance = this;
    }

    public static Visto getInstance() {
        if (thisInstance == null) {
            thisInstance = new Visto();
        }
        return thisInstance;
    }

    /**
     ** Application procedures
     **/
    public void startApp() {
    	// myDisplay is set only on the first start, so started becomes true only when the MIDlet
    	// resumes after a pause.
    	if (myDisplay != null)
    		started = true;
    	else
    		myDisplay = Display.getDisplay(this);

    	// Must run before SetupScreens is first touched. Its static commands copy the labels once,
    	// when that class loads.
    	setLanguage();
    	shownMainScreen(true);
    }

    public void shownMainScreen(boolean restart) {
        // On resume, the screen shown at pause is restored first. restartWelcome then shows the
        // welcome form over it.
        if (started && null != pausedDisplay) {
        	myDisplay.setCurrent(pausedDisplay);
        }

        SetupScreens.getInstance().restartWelcome();
    }

    public void pauseApp() {
        if (null != myDisplay) {
            pausedDisplay = myDisplay.getCurrent();
        }
    }

    public void destroyApp(boolean unconditional) {
        getDisplay().setCurrent(null);
        notifyDestroyed();
    }

    /**
     ** Commands
     **/

    public void activateDevice() {
        String activationURL = getAppProperty("ProvisionServer");
        // Whether or not the platform accepts the request, the MIDlet is destroyed afterwards.
        gotoLink(activationURL);
    }

    public void gotoLink(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            // A problem happen during this link opening, we don't care.
        }
        destroyApp(true);
    }

    /**
     ** Common utility methods
     **/

    /**
     * Returns the midlet's Display
     * @return output Display
     */
    public Display getDisplay() {        
        return Display.getDisplay(this);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // LOCALE support

    public static void setLanguage() {
    	// Enforcement is on only when the AllowLocaleEnforce property is "true", in any case. If
    	// it is absent or holds any other value, or DefaultEnforcedLocale is absent, the locale is
    	// picked from the device.
    	boolean enforce = false;
    	
    	Visto currentMidlet = Visto.getInstance();
    	String allowLocaleEnforce = currentMidlet.getAppProperty("AllowLocaleEnforce");
    	if (allowLocaleEnforce != null)
    		enforce = "true".equalsIgnoreCase(allowLocaleEnforce);

		String locale = null;
		if (enforce) {
			// Get the default enforced locale.
			locale = currentMidlet.getAppProperty("DefaultEnforcedLocale");
		}
		if (locale == null) {
			// Fallback on the LocaleConstants availableLocales list.
			locale = getNearestLocale(LocaleConstants.availableLocales);
			locale = locale.replace('-', '_');
		}
		
		// Now compare the locale you have to the new desired. Only update if they are different.
		if (!LocaleConstants.LOCALE.replace('-', '_').equalsIgnoreCase(locale.replace('-', '_'))) {
			setLocale(locale);
		}
    }

    /**
     * Returns the nearest locale from the localeList
     * @param localeList.
     * @return locale
     */
    public static String getNearestLocale(String[] localeList) {
        String locale = localeList[0]; // default
        String current = System.getProperty("microedition.locale");
        if ((current != null) && (current.length() >= 2)) {
            int index = indexOfLocale(current, localeList);
            if (index > -1) {
                locale = localeList[index];
            } else {
                // 1st degree of locale match: search for countries in the
                // foreign language.
                String[] variants = (String[])localeVariants.get(current.substring(0, 2));
                if (variants != null) {
                    for (int i = 0; i < variants.length; i++) {
                        String candidate = variants[i];
                        index = indexOfLocale(candidate, localeList);
                        if (index > -1) {
                            return candidate;
                        }
                    }
                } else {
                    // 2nd degree of locale match: find foreign language.
                    String language = current.substring(0, 2).toLowerCase();
                    for (int i = 0; i < localeList.length; i++) {
                        String l = localeList[i];
                        if (l.substring(0, 2).equalsIgnoreCase(language)) {
                            return l;
                        }
                    }
                }
            }
        }
        return locale;
    }
    
    /**
     * Returns the index of code in localeList, ignoring case, or -1.
     * @param code
     * @param localeList
     * @return index or -1
     */
    private static int indexOfLocale(String code, String[] localeList) {
        // Returns the first index that matches, so duplicates in the list are never reached.
        int index = -1;
        for (int i = 0; i < localeList.length; i++) {
            if (code.equalsIgnoreCase(localeList[i])) {
                index = i;
                break;
            }
        }
        return index;
    }    

    /**
     * Retrieve the path from a string based on the root location.
     * @param locale
     */
    public static String getResourcePath(String locale) {
		StringBuffer fileName = new StringBuffer();

		fileName.append(LOCALES_ROOT);
		fileName.append("str_").append(locale.replace('-', '_'));
		fileName.append(".loc");

		return fileName.toString().toLowerCase();
	}

    /** 
     * Initialize the locale constants listed in the Constant class from a 
     * given location.
     * @param locale
     */
    public static void setLocale(String locale) {
		String resourceName = Visto.getResourcePath(locale);
		// Read the .loc file (providing the locale) and overide the 
		// constants declared in this file
		// Load the resource through this class
        InputStream inputStream = Visto.class.getResourceAsStream(resourceName);

		byte delimiter = (byte) '\t';
		try {
			
			int fill = inputStream.available();
			int free = (int) (Runtime.getRuntime().freeMemory() / 3);
			// Takes available() bytes when that is under a third of free memory. Otherwise it
			// takes that third plus 4096. Example: fill 2000 and free 9000 give 2000. Fill 5000
			// and free 3000 give 7096.
			int bufferSize = (free > fill) ? fill : free + 4096;
			
			LineReader reader = new LineReader(inputStream, bufferSize, delimiter);
			// Must run before readString. Until it does, length is -1 and every read returns null.
			reader.fill();
			//LOCALE - no need to assign
			reader.readString();
			LocaleConstants.PRODUCT_BRAND = reader.readString();
			LocaleConstants.PRODUCT_COPYRIGHT = reader.readString();
			LocaleConstants.PRODUCT_RIGHTS = reader.readString();

			LocaleConstants.EXIT = reader.readString();
			LocaleConstants.ABOUT = reader.readString();
			LocaleConstants.DONE = reader.readString();
			LocaleConstants.OK = reader.readString();
			LocaleConstants.VERSION = reader.readString();

			LocaleConstants.WELCOME_SCREEN_TITLE = reader.readString();
			LocaleConstants.WELCOME_SCREEN_TEXT = reader.readString(); 

			LocaleConstants.LEARN_MORE_SCREEN_TITLE = reader.readString();

			LocaleConstants.MORE = reader.readString();
			LocaleConstants.LEARN_MORE = reader.readString();
			LocaleConstants.SETUP = reader.readString();
			LocaleConstants.SETUP_NOW = reader.readString();
			LocaleConstants.STEP = reader.readString();
			LocaleConstants.OF = reader.readString();

			LocaleConstants.ABOUT_BRANDNAME = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_1 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_2 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_3 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_4 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_5 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_6 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_7 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_8 = reader.readString();
			LocaleConstants.LEARN_MORE_SCREEN_TEXT_9 = reader.readString();

			LocaleConstants.LEARN_MORE_SCREEN_TEXT_10 = reader.readString();

			reader.close();
		} catch(IOException ex) {
		} catch (Exception e) {
		}
    }
}
