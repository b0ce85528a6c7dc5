/*
 * Drives the setup flow of welcome, learn more and about forms as one shared CommandListener,
 * reached through getInstance. The constructor counts the learn more steps from LocaleConstants,
 * so the locale strings must already be loaded; Visto.startApp calls setLanguage before
 * shownMainScreen calls getInstance. Each form is built once and then reused. The learn more
 * form's command text and commands are swapped in place as the user pages through the steps. The
 * next step number travels in learnMoreCommand.data between showLearnMore and commandAction.
 */
package unnamed;

import com.zenratix.LocaleConstants;
import com.zenratix.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class SetupScreens implements CommandListener {
	
    private Form welcomeForm = null;
    private Form learnMoreForm = null;
    /**
     * Number of leading non-empty learn more texts, from 0 to 10; it also decides which commands
     * the welcome and learn more forms offer.
     */
    private int stepCount;
    private Form aboutForm = null;
    
    /**
     * These commands are created once, when the class is initialized, so their labels are whatever
     * LocaleConstants held at that moment; a later locale change does not relabel them.
     */
    private final static Command setupCommand = new Command(LocaleConstants.SETUP, LocaleConstants.SETUP_NOW, Command.OK, 1);
    private final static LearnMoreCommand learnMoreCommand = new LearnMoreCommand(LocaleConstants.MORE, LocaleConstants.LEARN_MORE, Command.SCREEN, 2);
    private final static Command aboutCommand = new Command(LocaleConstants.ABOUT, Command.HELP, 2);
    private final static Command exitCommand = new Command(LocaleConstants.EXIT, Command.EXIT, 1);
    private final static Command doneCommand = new Command(LocaleConstants.DONE, Command.BACK, 1);
    
    /**
     * Set by the constructor itself, so a direct new SetupScreens() also replaces the shared
     * instance.
     */
    private static SetupScreens myInstance = null;
    private static Visto app;
        	
    /**
     * Registers the shared instance and counts the non-empty learn more steps.
     */
    public SetupScreens() {
    	
    	myInstance = this;
    	app = Visto.getInstance();

        // get the number of available steps
        stepCount = 0;

        // The nesting counts only a contiguous run from TEXT_1: with TEXT_1 and TEXT_3 set but
        // TEXT_2 empty, stepCount is 1. With the default strings this also gives 1.
        if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_1.equals(""))
        {
            stepCount++;
            if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_2.equals(""))
            {
                stepCount++;
                if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_3.equals(""))
                {
                    stepCount++;
                    if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_4.equals(""))
                    {
                        stepCount++;
                        if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_5.equals(""))
                        {
                            stepCount++;
                            if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_6.equals(""))
                            {
                                stepCount++;
                                if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_7.equals(""))
                                {
                                    stepCount++;
                                    if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_8.equals(""))
                                    {
                                        stepCount++;
                                        if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_9.equals(""))
                                        {
                                            stepCount++;
                                            if (!LocaleConstants.LEARN_MORE_SCREEN_TEXT_10.equals(""))
                                            {
                                                stepCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Creates the instance on the first call, which also triggers the step count.
     */
    public static SetupScreens getInstance() {
    	if (myInstance == null) {
    	    myInstance = new SetupScreens();
    	}
        return myInstance;
    }

    public final void restartWelcome() {
        showWelcome(true);
    }
    
    /**
     * Handles the commands of the welcome, learn more and about screens.
     */
    public final void commandAction(final Command c, final Displayable d) {
        // The source form is found by identity, so the same command object can mean different
        // things on different forms.
        if (welcomeForm != null && d == welcomeForm) {
            if (c == setupCommand) {
				app.activateDevice();
            }
            else if (c == learnMoreCommand) {
            	// Paging always starts at step 1; showLearnMore then rewrites data to 2 when more
            	// steps follow.
            	learnMoreCommand.data = new Integer(1);
                showLearnMore(1, stepCount );
            }
            else if (c == aboutCommand) {
                showAbout(true);
            }
        }
        else if (learnMoreForm != null && d == learnMoreForm) {
            if (c == setupCommand) {
            	app.activateDevice();
            }
            else if (c == learnMoreCommand) {
            	// data holds the next step number that the previous showLearnMore stored, e.g. 2
            	// after step 1 of 3.
            	Integer element = (Integer)learnMoreCommand.data;
                showLearnMore(element.intValue(), stepCount );
            }
            else if (c == aboutCommand) {
                showAbout(true);
            }
            else if (c == exitCommand) {
                app.destroyApp(true);
            }
        }
        else if (aboutForm != null && d == aboutForm) {
            if (c == doneCommand) {
            	// About is offered only on the welcome form when there are no steps, or on the
            	// last learn more step, so Done returns to the screen it came from.
            	if (stepCount == 0) {
            		showWelcome(true);
            	}
            	else {
            		showLearnMore(stepCount, stepCount);
            	}
            	
            }
        }
    }

    /**
     * Show Welcome Screen, or just returns instance of the welcome screen
     * @param show
     * @return the welcome form
     */
    private Form showWelcome(final boolean show) {
        // The form is built only on the first call; later calls only show or return it.
        if(welcomeForm == null) {
        	welcomeForm = new Form(LocaleConstants.WELCOME_SCREEN_TITLE);
            StringItem stringItem = new StringItem("", LocaleConstants.WELCOME_SCREEN_TEXT);
            stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            stringItem.setFont(UiResources.getPrimaryFont());
            welcomeForm.append(stringItem);
            
            welcomeForm.addCommand(setupCommand);
            
            // Learn more is offered only when at least one step exists; otherwise About takes its
            // place.
            if (stepCount > 0) {
            	welcomeForm.addCommand(learnMoreCommand);
            }
            else {
            	welcomeForm.addCommand(aboutCommand);
            }

            welcomeForm.setCommandListener(this);
        }
        
        if(show) {
        	Visto.myDisplay.setCurrent(welcomeForm);
        }        
        return welcomeForm;
    }
    
    /**
     * Shows the given learn more step.
     * @param step
     * @param stepCount
     */
    private void showLearnMore(int step, int stepCount) {

        final String text;

        // Any step above 9 falls through to TEXT_10.
        if (step == 1) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_1;
        } else if (step == 2) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_2;
        } else if (step == 3) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_3;
        } else if (step == 4) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_4;
        } else if (step == 5) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_5;
        } else if (step == 6) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_6;
        } else if (step == 7) {
        	text =  LocaleConstants.LEARN_MORE_SCREEN_TEXT_7;
        } else if (step == 8) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_8;
        } else if (step == 9) {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_9;
        } else {
        	text = LocaleConstants.LEARN_MORE_SCREEN_TEXT_10;
        }
            
        if(learnMoreForm == null) {
        	learnMoreForm = new Form(LocaleConstants.LEARN_MORE_SCREEN_TITLE);
            
            // With more than one step, the form holds the "step x of n" header at index 0, a
            // spacer at 1 and the text at 2. With a single step, the text is at index 0. The
            // update branch below depends on this layout.
            if (stepCount > 1) {
                StringItem stringItem = new StringItem("", LocaleConstants.STEP + " " + String.valueOf(step) + " " + LocaleConstants.OF + " " +String.valueOf(stepCount), StringItem.PLAIN);
                stringItem.setFont(UiResources.getSecondaryFont());
                stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                Spacer spacer = new Spacer(0,15);
                spacer.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                learnMoreForm.append(stringItem);
                learnMoreForm.append(spacer);
            } 
            StringItem stringItem = new StringItem("", text);
            stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            stringItem.setFont(UiResources.getPrimaryFont());
            learnMoreForm.append(stringItem);

            learnMoreForm.addCommand(setupCommand);
            
            // On the last step, About and Exit replace the next-step command. Otherwise data
            // records the next step, e.g. step 1 of 3 stores 2.
            if (step == stepCount) {
            	learnMoreForm.addCommand(aboutCommand);
            	learnMoreForm.addCommand(exitCommand);
            }
            else {
            	learnMoreCommand.data = new Integer(step+1);
            	learnMoreForm.addCommand(learnMoreCommand);
            }
            learnMoreForm.setCommandListener(this);
        }
        else {
        	// stepCount is the same field as at build time, so the item indexes match the layout
        	// chosen when the form was created.
        	if (stepCount == 1) {
        		StringItem stringItem = (StringItem) learnMoreForm.get(0);
        		stringItem.setText(text);
        	} else {
        		StringItem stringItem = (StringItem) learnMoreForm.get(0);
        		stringItem.setText(LocaleConstants.STEP + " " + String.valueOf(step) + " " + LocaleConstants.OF + " " +String.valueOf(stepCount));
        		stringItem = (StringItem) learnMoreForm.get(2);
        		stringItem.setText(text);
        	}
        	
        	// In MIDP, removing a command the form does not hold does nothing, so these removals
        	// work whichever step was shown before.
        	if (step == stepCount) {
        		learnMoreForm.removeCommand(learnMoreCommand);
            	learnMoreForm.addCommand(aboutCommand);
            	learnMoreForm.addCommand(exitCommand);
            }
            else {
            	learnMoreCommand.data = new Integer(step+1);
            	learnMoreForm.removeCommand(exitCommand);
            	learnMoreForm.removeCommand(aboutCommand);
            	learnMoreForm.addCommand(learnMoreCommand);
            }
        }
        
        // The learn more form is made current on every call, whether it was just built or updated.
        Visto.myDisplay.setCurrent(learnMoreForm);
    }
       
    /**
     * Show About Screen
     * @param show
     * @return the about form
     */
    private Form showAbout(final boolean show) {
    	if (aboutForm == null) {
    	    aboutForm = new Form(LocaleConstants.ABOUT_BRANDNAME);
    		aboutForm.setCommandListener(this);
    		aboutForm.addCommand(doneCommand);
    		
        	// Print the product logo on the display
            Image logo = UiResources.loadImage("vistomobile.png");
            UiResources.appendImage(aboutForm, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            UiResources.appendText(aboutForm,  
        			LocaleConstants.PRODUCT_BRAND,  
            		Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, 
            		UiResources.getPrimaryFont());
            
            Spacer spacer = new Spacer(0,20);
            aboutForm.append(spacer);
        	
        	// Print the second logo on the display
            logo = UiResources.loadImage("vistopower.png");
            UiResources.appendImage(aboutForm, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            UiResources.appendText(aboutForm,  
        			LocaleConstants.VERSION + app.getAppProperty(Visto.VISTO_BUILD_NUMBER),  
            		Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, 
            		UiResources.getPrimaryFont());
        	
        	// Add the copyright of the product on the display
            UiResources.appendText(aboutForm, 
        			LocaleConstants.PRODUCT_COPYRIGHT, 
            		Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, 
            		UiResources.getTertiaryFont());
            
        	// Add the rights notice of the product on the display
            UiResources.appendText(aboutForm, 
        			LocaleConstants.PRODUCT_RIGHTS, 
            		Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, 
            		UiResources.getTertiaryFont());
    	}
    	
        // With show false, the form is returned without changing the display.
        if(show) {
        	Visto.myDisplay.setCurrent(aboutForm);
        }      
		return aboutForm;
    }            
}
