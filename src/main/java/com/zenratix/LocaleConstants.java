package com.zenratix;

/**
 * Localized strings of the application. The defaults below are replaced
 * at runtime from a .loc resource when another locale is selected.
 */
public class LocaleConstants { 
	// This is the locale of the default strings below
	public static String LOCALE = "de_DE";
	
	// This is a list of available locales for this Application
	public final static String[] availableLocales = {"de-DE", "en-GB"};
	
	// This is the text for the product
	public static String PRODUCT_BRAND = "Mobile E-Mail Pro";
	
	// This is the copyright for the product
	public static String PRODUCT_COPYRIGHT = "Copyright \u00A9 1996-2007";
	public static String PRODUCT_RIGHTS = "Example Corp. All rights reserved.";

	public static String EXIT = "Abbrec.";
	public static String ABOUT = "Über";
	public static String DONE = "Zurück";
	public static String OK = "OK";
	public static String VERSION = "Version ";
	
	// BEGIN PRIMARY STRINGS

	public static String WELCOME_SCREEN_TITLE = "Mobile E-Mail Pro";
	public static String WELCOME_SCREEN_TEXT = "E-Mails sofort und automatisch auf Ihr Handy!\n\nWählen Sie 'Install.', um den E-Mail Pro Dienst von Acme Telecom auf Ihrem Endgerät zu installieren.\n\nWählen Sie 'Mehr', um weitere Informationen zu den Funktionen und Leistungen der Anwendung zu erhalten.";

	public static String LEARN_MORE_SCREEN_TITLE = "E-Mail aufs Handy";

	public static String MORE = "Mehr";
	public static String LEARN_MORE = "Mehr";
	public static String SETUP = "Install.";
	public static String SETUP_NOW = "Install.";
	public static String STEP = "Schritt";
	public static String OF = "von";

	public static String ABOUT_BRANDNAME = "Über";
	public static String LEARN_MORE_SCREEN_TEXT_1 = "Mit Mobile E-Mail Pro von Acme Telecom erhalten Sie...\n\n- E-Mails inkl. Anhänge per Push-Dienst sofort und automatisch auf Ihr Handy\n\n- komfortable Sicherung von Kontakten und Kalendereinträgen.\n\nTesten Sie Mobile E-Mail Pro einen Monat lang kostenlos!\n\nDer Download der Anwendung ist im Netz der Acme Telecom in Deutschland kostenlos. Es entstehen zusätzliche Datenkosten wenn Sie die Software im Ausland oder im Netz eines anderen Mobilfunkanbieters herunterladen.\n\nWählen sie 'Install.' um Mobile E-Mail Pro jetzt zu installieren.";
	public static String LEARN_MORE_SCREEN_TEXT_2 = "";

	// BEGIN OPTIONAL STRINGS
	// NOTE: set the following to empty strings "" in order to skip these steps
	public static String LEARN_MORE_SCREEN_TEXT_3 = "";
	public static String LEARN_MORE_SCREEN_TEXT_4 = "";
	public static String LEARN_MORE_SCREEN_TEXT_5 = "";
	public static String LEARN_MORE_SCREEN_TEXT_6 = "";
	public static String LEARN_MORE_SCREEN_TEXT_7 = "";
	public static String LEARN_MORE_SCREEN_TEXT_8 = "";
	public static String LEARN_MORE_SCREEN_TEXT_9 = "";
	public static String LEARN_MORE_SCREEN_TEXT_10 = "";
}
