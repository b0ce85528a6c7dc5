/*
 * Drives the pre-activation screens of a MIDlet: a run of fixed tariff information pages, a
 * welcome screen, a tariff list fetched over HTTP, an agreement main page whose sub-pages open as
 * hyperlinks, and a set of prompts and dialogs. A single instance is the command listener for the
 * forms it builds, unless a caller passes another listener, and commandAction routes each command
 * by comparing the source Displayable with the form fields. refreshTariffs puts up a progress
 * screen and starts a background thread that downloads XML, parses it into the tariffs vector and
 * the pages table, and then opens either the tariff list or the agreement page. Several static
 * FullCommands carry a payload that the show methods set and commandAction reads, so the most
 * recent show call decides where such a command leads. The pages table can also be written to a
 * record store and read back.
 */
package unnamed;

import com.zenratix.Visto;
import com.zenratix.client.ui.FullCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The <code>EulaManager</code> class encapsulates the functionality 
 * of the custom license screens. It provides screens for the client to present
 * the tariff plans received from server, and gather confirmation from user.
 */
public final class EulaManager implements CommandListener, ItemCommandListener {

    /**
     * Monitor that serialises saveAgreements and loadAgreements, so a load never reads the record
     * store while a save is rewriting it.
     */
    private Object lock = new Object();
    
    /**
     * Progress thread for the current fetch, created by startStatusThread and cancelled by the
     * status form's cancel command or by the fetch thread's finally block.
     */
    private ProgressThread waitThread = null;

    private static final Command backCommand = new Command(Texts.closeLabel, Command.BACK, 1);

    private static final Command optionsCommand = new Command(Texts.optionsLabel, Command.SCREEN, 2);

    /**
     * Represents "Accept" command.
     */
    private static final Command activateCommand = new Command(Texts.acceptLabel, Command.OK, 1);

    /**
     * Represents "Decline" command.
     */
    private static final Command declineCommand = new Command(Texts.declineLabel, Command.CANCEL, 2);

    /**
     * First page of the tariff information.
     */
    private Form mainForm = null;

    /**
     * Shows the numbered tariff information pages.
     */
    private Form tariffForm = null;

    /**
     * Number of tariff pages that have text.
     */
    private int tariffCount;

    /**
     * Welcome screen shown when the tariff pages are skipped.
     */
    private Form welcomeForm = null;

    /**
     * Built by waitForConfirmation; its OK command releases the thread blocked there.
     */
    private Form waitForm = null;

    /**
     * Rebuilt from scratch on each showTariffList call; the select handler reads its selectedIndex
     * to map a row to a tariff.
     */
    private TariffList tariffListScreen = null;

    /**
     * Built by showErrorScreen with the caller's listener, so its branch in commandAction runs
     * only when that listener is this object.
     */
    private Form progressForm = null;

    /**
     * Built by showConnectPrompt; connectCommand's payload holds the screen to return to after
     * connecting.
     */
    private Form connectForm = null;

    /**
     * Built by showReturnPrompt; proceedCommand's payload holds the screen restored on proceed.
     */
    private Form returnForm = null;

    /**
     * Built by showOfflineScreen; offers to restart the tariff fetch or to reconnect.
     */
    private Form errorForm = null;

    /**
     * Status screen.
     */
    private Form statusForm = null;

    /**
     * Generic message dialog.
     */
    private Form dialogForm = null;

    /**
     * Shows one agreement sub-page opened from a main-page hyperlink; its back command rebuilds
     * the main page with that link focused.
     */
    private Form messageForm = null;

    /**
     * Shows the main agreement page with all other pages as hyperlinks.
     */
    private Form mainPageForm = null;

    /** 
     * Command to leave the tariff pages and continue.
     */
    private static final Command continueCommand = new Command(Texts.continueLabel, Command.OK, 1);

    /** 
     * Command to proceed to the next tariff page.
     */
    private static final FullCommand nextPageCommand = new FullCommand(Texts.nextLabel, Command.SCREEN, 2);

    /** 
     * Command to skip to the welcome screen.
     */
    private static final Command skipCommand = new Command(Texts.skipLabel, Command.HELP, 2);

    /**
     * Added only on the last tariff page; ends the application.
     */
    private static final Command exitCommand = new Command(Texts.exitLabel, Command.EXIT, 1);

    /** 
     * Command to accept the selected tariff plan.
     */
    private static final FullCommand acceptTariffCommand = new FullCommand(Texts.selectLabel, Command.OK, 1);

    /**
     * Cancel-labelled command shared by the tariff list and the error dialogs; in dialogs its
     * payload names the next step ("showStatus" or "gotoSetup5"), while on the tariff list the
     * payload is ignored and agreementAccepted decides.
     */
    private FullCommand homeCommand = new FullCommand(Texts.cancelLabel, Command.CANCEL, 2);

    /**
     * Cancel command of the status form; its payload is the screen to return to, or null to fall
     * back to the status view.
     */
    private FullCommand retryCommand = new FullCommand(Texts.cancelLabel, Command.CANCEL, 2);

    /**
     * Acknowledge command. 
     */
    private static final Command okCommand = new Command(Texts.okLabel, Command.OK, 1);

    /**
     * On the connect prompt, postpones connecting and starts a tariff refresh instead.
     */
    private static final Command laterCommand = new Command(Texts.laterLabel, Command.OK, 1);
    
    /**
     * Its payload is set by showConnectPrompt and cleared when the command is used, so a later
     * prompt starts without an old return screen.
     */
    private static final FullCommand connectCommand = new FullCommand(Texts.connectLabel, Command.CANCEL, 2);
    
    private static final Command connectItemCommand = new Command(Texts.connectItemLabel, Command.OK, 1);
    
    /**
     * On the offline screen, reconnects and shows the status view.
     */
    private static final Command reconnectCommand = new Command(Texts.reconnectLabel, Command.CANCEL, 1);

    /**
     * Command to proceed from the current screen.
     */
    public static final FullCommand proceedCommand = new FullCommand(Texts.proceedLabel, Command.OK, 1);

    /**
     * Command to load the agreements again.
     */
    public static final FullCommand remoteAgreementsCommand = new FullCommand(Texts.agreementsLabel, Command.BACK, 2);
    
    /**
     * Command to close a page opened from the main page.
     */
    private static final FullCommand messageOkCommand = new FullCommand(Texts.backLabel, Command.BACK, 2);

    /**
     * Only command on the welcome form; returns to the last tariff page, or to the main form when
     * there are no pages.
     */
    private static final Command closeCommand = new Command(Texts.closeLabel, Command.BACK, 1);

    private static final Command retrieveTariffsCommand = new Command(Texts.retrieveTariffsLabel, Command.SCREEN, 2);

    private static final Command errorCommand = new Command(Texts.errorLabel, Command.SCREEN, 3);

    /**
     * Set when the user cancels loading the tariffs.
     */
    public boolean canceled = false;
    /**
     * False while a fetch thread runs; refreshTariffs checks it so a second download is not
     * started alongside a running one.
     */
    public boolean idle = true;

    /**
     * Singleton instance of this class.
     */
    private static EulaManager instance = null;

    /**
     * Application object, set in the constructor and used by the static helpers such as
     * activateOrShowEula.
     */
    private static Visto visto = null;

    /**
     * Argument of the latest refreshTariffs call; decides where the fetch result and several
     * cancel and decline commands lead.
     */
    public boolean agreementAccepted = false;
    /**
     * Static so that a main page rebuilt from a sub-page keeps the past or present variant it was
     * first shown with.
     */
    private static boolean pastTariffs = false;

    /**
     * Read from the learnMoreLink attribute of the tariffs element; a non-empty value adds a last
     * row to the tariff list that opens this link.
     */
    private String learnMoreLink = null;
    /**
     * Each element is a String[4] of id, name, description and hidden flag, filled by
     * parseTariffs; the vector is created by resetTariffs on first use.
     */
    private Vector tariffs;
    /**
     * Set from a response header of the latest fetch; when true, picking a tariff activates
     * directly instead of showing the agreement page.
     */
    public boolean termsAccepted;
    /**
     * Id picked from the tariff list, or null when the lookup failed.
     */
    public String selectedTariffId = null;
    /**
     * Tariff entry whose id matches currentTariffId, found while building the list; its name goes
     * into the list's second title.
     */
    private String[] currentTariff;
    /**
     * Taken from a response header and set back to null after parsing if no fetched tariff has
     * that id; hasCurrentTariff tests it.
     */
    private String currentTariffId = null;
    /**
     * Keyed by page title; "MainPage" and "MainPagePast" map to {body, title}, every other parsed
     * key maps to {body, hyperlink label, list position}.
     */
    private Hashtable pages = new Hashtable();
    /**
     * Latest fetch thread; it is only started here and never joined.
     */
    private Thread connectThread = null;
    /**
     * Guard for the wait loop in waitForConfirmation, so a notifyAll from the fetch thread does
     * not release it.
     */
    private boolean waitDone;

    /**
     * Set once the user has picked a tariff from the list.
     */
    public boolean tariffSelected = false;

    /**
     * set in advance in midlet property
     */
    public final boolean paymentPlanEnabled;

    /**
     * set in advance in midlet property
     */
    public final boolean showWelcome;

    /**
     * Row count of the tariff list including the learn-more row; the select handler treats index
     * tariffTotal - 1 as that row.
     */
    private int tariffTotal = 0;

    /**
     * When true, a fetch result goes to the agreement page instead of the tariff list, and decline
     * or cancel reconnect first.
     */
    public boolean offline;

    public boolean pendingRefresh;

    /**
     * 0 for the main form, otherwise the tariff page last shown; showCurrentPage uses it to return
     * there.
     */
    private int currentPage = 0;

    /**
     * Maps visible list rows to tariff ids; sized for all tariffs, but only the first slots, one
     * per non-hidden tariff, are filled.
     */
    private String[] tariffIds;

    /**
     * Set when the user accepts on the agreement page, just before activation starts.
     */
    public boolean activateRequested = false;

    /**
     * Reads two boolean application properties and counts the built-in tariff pages into
     * tariffCount.
     */
    private EulaManager() {

        instance = this;
        visto = Visto.getInstance();
        // A missing property gives null, which equalsIgnoreCase rejects, so each feature stays off
        // unless its value is "true" in any letter case.
        paymentPlanEnabled = "true".equalsIgnoreCase(visto.getAppProperty("PaymentPlanEnabled"));
        showWelcome = "true".equalsIgnoreCase(visto.getAppProperty("ShowWelcomeScreen"));
        offline = false;
        // Counts consecutive non-empty pages from page 1 and stops at the first empty one: with
        // pages 1 to 3 filled and page 4 empty the count is 3, even if page 5 has text. Page
        // numbers shown later run from 1 to tariffCount.
        tariffCount = 0;
        if (!Texts.tariffPage1.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage2.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage3.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage4.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage5.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage6.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage7.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage8.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage9.equals("")) {
            tariffCount++;
        } else {
            return;
        }
        if (!Texts.tariffPage10.equals("")) {
            tariffCount++;
        }
    }

    /**
     * Returns singleton instance of this class.
     */
    public static synchronized EulaManager getInstance() {

        // Lazy creation under the class lock; the constructor also stores itself in instance.
        if (instance == null) {
            instance = new EulaManager();
        }
        return instance;
    }

    /**
     * Displays the main screen of the pre-activation process.
     */
    public final void showMainMenu() {

        showMainForm(true);
    }

    /**
     * Fetches tariffs with the agreement flag set, so the status form's cancel falls back to the
     * status view rather than to the screen now shown.
     */
    public final void startActivation() {

        refreshTariffs(true);
    }

    /**
     * Fetches tariffs with the agreement flag cleared, so the status form's cancel returns to the
     * screen shown now.
     */
    public final void startDecline() {

        refreshTariffs(false);
    }

    /**
     * Implements CommandListener interface method
     * to handle events from tariff info screens and notified list.
     */
    public final void commandAction(Command c, Displayable d) {

        // Each branch matches the source screen against one form field, checking the field is
        // built before comparing; forms not listed here never reach a branch.
        if (mainForm != null && d == mainForm) {
            // With payment plans enabled, continuing fetches tariffs; otherwise it shows the EULA
            // or goes straight to activation.
            if (c == continueCommand) {
                if (paymentPlanEnabled) {
                    refreshTariffs(agreementAccepted);
                } else {
                    activateOrShowEula();
                }
            } else if (c == nextPageCommand) {
                // The main form counts as page 0, so Next opens page 1.
                showPage(1, tariffCount);
            } else if (c == skipCommand) {
                // Skip is added to the main form only when there are no tariff pages.
                showWelcomeForm(true);
            }
        } else if (tariffForm != null && d == tariffForm) {
            if (c == continueCommand) {
                if (paymentPlanEnabled) {
                    refreshTariffs(agreementAccepted);
                } else {
                    activateOrShowEula();
                }
            } else if (c == nextPageCommand) {
                showPage(currentPage + 1, tariffCount);
            } else if (c == skipCommand) {
                showWelcomeForm(true);
            } else if (c == exitCommand) {
                visto.destroyApp(true);
            }
        } else if (welcomeForm != null && d == welcomeForm) {
            if (c == closeCommand) {
                // Closing the welcome screen returns to the last tariff page, or to the main form
                // when no pages exist.
                if (tariffCount == 0) {
                    showMainForm(true);
                } else {
                    showPage(tariffCount, tariffCount);
                }
            }
        } else if (tariffListScreen != null && d == tariffListScreen) {
            if (c == TariffListItem.selectCommand || c == acceptTariffCommand) {
                // Opens the learn-more link when one exists and the selection is at or past the
                // last row, which is where showTariffList puts it; for example 2 visible tariffs
                // plus the link give tariffTotal 3, so index 2 opens the link while 0 and 1 select
                // a tariff.
                if (hasLearnMoreLink() && (!hasLearnMoreLink() || tariffListScreen.selectedIndex >= tariffTotal - 1)) {
                    visto.gotoLink(learnMoreLink);
                } else {

                    tariffSelected = true;

                    try {
                        // tariffIds is filled by showTariffList; the first path indexes the full
                        // vector, hidden tariffs included, so its rows line up only when none are
                        // hidden.
                        if (tariffIds == null) {
                            int i = tariffListScreen.selectedIndex;
                            String[] tariffInfo = (String[]) tariffs.elementAt(i);
                            selectedTariffId = tariffInfo[0];
                        } else {
                            int i = tariffListScreen.selectedIndex;
                            selectedTariffId = tariffIds[i];
                        }
                    } catch (Exception e) {
                        // Any lookup failure leaves no id selected, but the flow still continues
                        // below.
                        selectedTariffId = null;
                    }
                    // Terms not yet accepted on the server mean the agreement page comes before
                    // activation.
                    if (!termsAccepted) {
                        showMainPage(new Command[] { activateCommand, declineCommand },
                                this, null, false);
                    } else {
                        activateDevice();
                    }
                }
            } else if (c == homeCommand) {
                // Cancel on the list returns to the status view after an accepted agreement,
                // otherwise to the start screen.
                if (agreementAccepted) {
                    visto.shownMainScreen(false);
                } else {
                    showStartScreen();
                }
            } else if (c == nextPageCommand) {
                visto.gotoLink(learnMoreLink);
            }
        } else if (waitForm != null && d == waitForm) {
            if (c == okCommand) {
                 // Runs on the command thread while waitForConfirmation waits on this object; wait
                 // has released the monitor, so this block can enter.
                 synchronized (this) {
                    waitDone = true;
                    notifyAll();
                }
            }
        } else if (statusForm != null && d == statusForm) {
            if (c == retryCommand) {
                // Payload set by startStatusThread: the screen shown before the fetch, or null
                // when the fetch followed acceptance.
                Displayable disp = (Displayable) retryCommand.payload;
                waitThread.cancel();
                // The fetch thread checks this flag before each read and then stops without a
                // message; its finally block clears the flag again.
                canceled = true;
                if (disp != null) {
                    Visto.myDisplay.setCurrent(disp);
                } else {
                    if (offline) {
                        visto.connect(null);
                    }
                    visto.showStatus();
                }
            }
        } else if (dialogForm != null && d == dialogForm) {
            if (c instanceof FullCommand) {
                FullCommand fc = (FullCommand) c;
                // The payload strings set before showDialog lead to the status view, a new fetch
                // with acceptance, the start screen, or a fetch that keeps the current acceptance.
                String command = (String) fc.payload;
                if (command.equals("showStatus")) {
                    visto.showStatus();
                } else if (command.equals("gotoBookTariff2")) {
                    refreshTariffs(true);
                } else if (command.equals("gotoSetup5")) {
                    showStartScreen();
                } else if (command.equals("gotoRemoteAgreements1")) {
                    refreshTariffs(agreementAccepted);
                }
            }
        } else if (progressForm != null && d == progressForm) {
            if (c == proceedCommand) {
              // Proceed shows the status view and runs the application object on a new thread.
              visto.showStatus();
              (new Thread(visto)).start();
            } else if (c == homeCommand) {
                visto.showStatus();
            }
        } else if (messageForm != null && d == messageForm) {
            if (c == messageOkCommand) {
                // Payload from showMainPage: slot 0 is the listener the main page was built for,
                // slot 1 the key of the sub-page just read, set by the item handler.
                Object[] oa = (Object[]) messageOkCommand.payload;
                String address = null;
                if (oa[1] instanceof String) {
                    address = (String) oa[1];
                }
                // A main page built for another listener is rebuilt for the mailbox list screen
                // with that screen's OK command, and the new form is stored there.
                if (oa[0] != this) {
                    MailboxListScreen mlViewer = MailboxListScreen.getInstance();
                    mlViewer.licenseForm = showMainPage(new Command[] { MailboxListScreen.okCommand },
                        mlViewer, address, EulaManager.pastTariffs);
                } else {
                    // The address argument names the link to focus, so the rebuilt page scrolls
                    // back to the sub-page just closed.
                    showMainPage(new Command[] { activateCommand, declineCommand }, this,
                                 address, EulaManager.pastTariffs);
                }
            }
        } else if (mainPageForm != null && d == mainPageForm) {
            if (c == activateCommand) {
                activateRequested = true;
                activateDevice();
            } else if (c == declineCommand) {
                // Declining while offline reconnects instead of going back.
                if (offline) {
                    visto.connect(null);
                    visto.showStatus();
                } else {
                    if (agreementAccepted) {
                        showTariffList(true);
                    } else {
                        // Without a known current tariff the user is sent to pick one; with one,
                        // declining leaves the flow through the start screen.
                        if (!hasCurrentTariff()) {
                            showTariffList(true);
                        } else {
                            showStartScreen();
                        }
                    }
                }
            }
        } else if (connectForm != null && d == connectForm) {
            if (c == laterCommand) {
                refreshTariffs(true);
            } else if (c == connectCommand) {
                // The payload is read and cleared before connecting, so a later prompt does not
                // reuse this return screen.
                Displayable returnDisplay = (Displayable)connectCommand.payload;
                connectCommand.payload = null;
                visto.connect(returnDisplay);
            }
        } else if (returnForm != null && d == returnForm) {
            if (c == proceedCommand) {
                // Read and cleared before restoring, for the same reason as the connect prompt.
                Displayable returnDisplay = (Displayable)proceedCommand.payload;
                proceedCommand.payload = null;
                Visto.myDisplay.setCurrent(returnDisplay);
            }
        } else if (errorForm != null && d == errorForm) {
            if (c == okCommand) {
                // OK on the offline screen restarts the tariff fetch with the agreement flag set.
                startActivation();
            } else if (c == reconnectCommand) {
                visto.connect(null);
                visto.showStatus();
            }
        }
    }

    /** 
     * Shows the tariff main screen.
     */
    public synchronized final Form showMainForm(boolean show) {
        // Reset even when show is false, so showCurrentPage later returns to this form.
        currentPage = 0;
        // Built once and reused; its commands depend on tariffCount, which the constructor has
        // already fixed.
        if (mainForm == null) {
            mainForm = new Form(Texts.tariffInfoTitle);

            StringItem description = new StringItem(null, Texts.tariffInfoText);
            description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
            description.setFont(FormUtils.bodyFont());
            mainForm.append(description);

            mainForm.addCommand(continueCommand);
            // With no tariff pages Next has nothing to open, so Skip to the welcome screen takes
            // its place.
            if (tariffCount == 0) {
                mainForm.addCommand(skipCommand);
            } else {
                mainForm.addCommand(nextPageCommand);
            }

            mainForm.setCommandListener(this);
        }
        if (show) {
            Visto.myDisplay.setCurrent(mainForm);
        }

        return mainForm;
    }

    /**
     * Shows page number page of count on one shared form, building it on the first call and only
     * updating its texts and commands afterwards; every caller passes tariffCount as count.
     */
    private void showPage(int page, int count) {

        currentPage = page;
        String text = null;
        // Any page number above 9 falls through to the page 10 text.
        if (page == 1) {
            text = Texts.tariffPage1;

        } else if (page == 2) {
            text = Texts.tariffPage2;

        } else if (page == 3) {
            text = Texts.tariffPage3;

        } else if (page == 4) {
            text = Texts.tariffPage4;

        } else if (page == 5) {
            text = Texts.tariffPage5;

        } else if (page == 6) {
            text = Texts.tariffPage6;

        } else if (page == 7) {
            text = Texts.tariffPage7;

        } else if (page == 8) {
            text = Texts.tariffPage8;

        } else if (page == 9) {
            text = Texts.tariffPage9;

        } else {
            text = Texts.tariffPage10;
        }

        // The first build fixes the layout: with more than one page, item 0 is the "page x of y"
        // counter, item 1 a spacer and item 2 the text; with one page, item 0 is the text. The
        // update path below relies on these positions.
        if (tariffForm == null) {
            tariffForm = new Form(Texts.infoTitle);

            if (count > 1) {
                // For page 2 of 3 this joins the page label, "2", the of-label and "3" with single
                // spaces.
                StringItem pages = new StringItem(null, Texts.pageLabel+" "+String.valueOf(page)+" "+Texts.ofLabel+" "+String.valueOf(count), Item.PLAIN);
                pages.setFont(FormUtils.pageCounterFont());
                pages.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                Spacer space = new Spacer(0, 15);
                space.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                tariffForm.append(pages);
                tariffForm.append(space);
            }

            StringItem description = new StringItem(null, text);
            description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
            description.setFont(FormUtils.bodyFont());
            tariffForm.append(description);

            tariffForm.addCommand(continueCommand);
            // The last page replaces Next with Skip and Exit.
            if (page == count) {
                tariffForm.addCommand(skipCommand);
                tariffForm.addCommand(exitCommand);
            } else {
                tariffForm.addCommand(nextPageCommand);
            }
            tariffForm.setCommandListener(this);
        } else {
            // Reuse path: only the text items change; the counter exists only when count is above
            // 1.
            if (count == 1) {
                ((StringItem)tariffForm.get(0)).setText(text);
            } else {
                ((StringItem)tariffForm.get(0)).setText(Texts.pageLabel+" "+String.valueOf(page)+" "+Texts.ofLabel+" "+String.valueOf(count));
                ((StringItem)tariffForm.get(2)).setText(text);
            }
            // Adding a command already on a Displayable does nothing and removing an absent one is
            // ignored in LCDUI, so these calls are correct whichever page was shown before.
            if (page == count) {
                tariffForm.removeCommand(nextPageCommand);
                tariffForm.addCommand(skipCommand);
                tariffForm.addCommand(exitCommand);
            } else {
                tariffForm.removeCommand(exitCommand);
                tariffForm.removeCommand(skipCommand);
                tariffForm.addCommand(nextPageCommand);
            }
        }
        Visto.myDisplay.setCurrent(tariffForm);
    }

    /** 
     * Shows the welcome screen.
     */
    private Form showWelcomeForm(boolean show) {
        // Built once; the two images are fetched by fixed index from FormUtils, and the version
        // line comes from the configuration.
        if (welcomeForm == null) {
            welcomeForm = new Form(Texts.infoTitle);
            welcomeForm.setCommandListener(this);
            welcomeForm.addCommand(closeCommand);
            FormUtils.appendImage(welcomeForm, FormUtils.getImage(18), Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            FormUtils.appendText(welcomeForm, Texts.welcomeText, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, FormUtils.bodyFont());
            FormUtils.appendText(welcomeForm, Texts.versionPrefix+Texts.separator+Visto.config.version, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, FormUtils.bodyFont());
            FormUtils.appendImage(welcomeForm, FormUtils.getImage(19), Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            FormUtils.appendText(welcomeForm, Texts.footer1, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, FormUtils.footerFont());
            FormUtils.appendText(welcomeForm, Texts.footer2, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, FormUtils.footerFont());
            FormUtils.appendText(welcomeForm, Texts.footer3, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, FormUtils.footerFont());
        }
        if (show) {
            Visto.myDisplay.setCurrent(welcomeForm);
        }
        return welcomeForm;
    }

    /**
     * Points Visto's accept command at activation and its decline command at the start screen,
     * then shows the EULA if it was never accepted, or activates at once.
     */
    private static void activateOrShowEula() {
        Visto.acceptCmd.payload = "activateDevice";
        Visto.declineCmd.payload = "gotoSetup5";
        if (!Visto.config.eulaAccepted) {
            visto.showEULAScreen(new Command[] { Visto.declineCmd, Visto.acceptCmd },
                                  visto, true);
        } else {
            visto.activateDevice();
        }
    }

    /**
     * Starts the progress screen, then a background download and parse of the tariff XML, unless a
     * download is already running.
     */
    private synchronized void refreshTariffs(boolean accepted) {
        agreementAccepted = accepted;
        // An accepted agreement gives the status form's cancel no return screen, so it falls back
        // to the status view; otherwise it returns to the screen now shown.
        if (agreementAccepted) {
            startStatusThread(null);
        } else {
            startStatusThread(Visto.myDisplay.getCurrent());
        }
        // A running fetch is not restarted; clearing a pending cancel lets it continue, while the
        // progress screen started above still shows.
        if (idle) {
            canceled = false;
        } else {
            if (canceled) {
                canceled = false;
            }
            return;
        }
        
        // Anonymous thread whose own monitor guards input and connection, so closeStreams cannot
        // run while they are being opened or read.
        connectThread = new Thread() {
             public InputStream input = null;
             public HttpConnection connection = null;

             public final void run() {
                // idle goes back to true in the finally block, however the fetch ends.
                idle = false;
                try {
                    String url = Visto.config.tariffUrl;
                    int stateCode = 0;
                    byte[] buf = null;
                    // The query adds a fixed client code and the current locale.
                    url += "?client=JAV&locale="+Texts.locale;
                    synchronized (this) {
                        // Only URLs that start with "http" in any letter case are opened; anything
                        // else throws a ProtocolException before any connection is made.
                        if (url.toLowerCase().indexOf("http") != 0) {
                            throw new ProtocolException(606);
                        }
                        connection = (HttpConnection) Connector.open(url);
                        input = connection.openInputStream();
                        stateCode = connection.getResponseCode();
                    }
                    if (stateCode == HttpConnection.HTTP_OK) {
                        synchronized (EulaManager.this) {
                            try {
                                // Header names are lower-cased before lookup; a failure here is
                                // ignored and leaves the earlier values in place.
                                currentTariffId = connection.getHeaderField("Tariff-ID".toLowerCase());
                                String accepted = connection.getHeaderField("X-Visto-TandC-Accepted".toLowerCase());
                                termsAccepted = "true".equalsIgnoreCase(accepted);
                            } catch (Exception e) {
                            }
                        }
                        int count = 0;
                        // The body is read into memory in 256-byte chunks; canceled is checked
                        // before each read, so a cancel takes effect at the next chunk.
                        buf = new byte[256];
                        byte[] responseData = null;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
                        synchronized (this) {
                            while (true) {
                                    if (canceled) {
                                    throw new InterruptedIOException("User canceled");
                                }
                                if ((count = input.read(buf)) == -1) {
                                    break;
                                }
                                baos.write(buf, 0, count);
                            }
                        }
                        responseData = baos.toByteArray();
                        ByteArrayInputStream bais = new ByteArrayInputStream(responseData);
                        // Parsing replaces tariffs and pages; a parse error throws into the
                        // generic handler below and shows the tariff error dialog.
                        parseTariffs(bais);
                        synchronized (EulaManager.this) {
                            boolean tariffFound = false;
                            // The current tariff id from the header counts only when the fetched
                            // list holds a tariff with that id, compared without case.
                            for (int i = 0; i < tariffs.size(); i++) {
                                String[] tariffInfo = (String[])tariffs.elementAt(i);
                                String id = tariffInfo[0];
                                if (id != null && id.equalsIgnoreCase(currentTariffId)) {
                                    tariffFound = true;
                                    break;
                                }
                            }
                            if (!tariffFound) {
                                currentTariffId = null;
                            }
                        }   //EulaManager.this

                        // A cancel during parsing shows no screen; the finally block still cleans
                        // up.
                        if (canceled) {
                            return;
                        }
                        // Outcome: with a current tariff and an accepted agreement, online shows
                        // the list and offline the agreement page; with a current tariff and no
                        // acceptance, the agreement page; without a current tariff, offline gives
                        // the agreement page and online the list.
                        if (hasCurrentTariff()) {
                            if (agreementAccepted) {
                                if (offline) {
                                    showMainPage(new Command[] { activateCommand, declineCommand }, EulaManager.this, null, false);
                                } else {
                                    showTariffList(true);
                                }
                            } else {                                
                                showMainPage(new Command[] { activateCommand, declineCommand }, EulaManager.this, null, false);
                            }
                        } else {
                            if (offline) {
                                showMainPage(new Command[] { activateCommand, declineCommand }, EulaManager.this, null, false);
                            } else {
                                showTariffList(true);
                            }
                        }
                        closeStreams();
                    } else {
                        // Any status other than 200 ends in the generic tariff error dialog.
                        throw new Exception("HttpConnection error: " + String.valueOf(stateCode));
                    }
                } catch (InterruptedIOException e) {
                } catch (SecurityException e) {
                    // Error dialogs appear only when the user did not cancel; their cancel leads
                    // to the status view or the start screen depending on acceptance, and the
                    // second command runs the fetch again.
                    if (!canceled) {
                        homeCommand.payload = (agreementAccepted)?"showStatus":"gotoSetup5";
                        remoteAgreementsCommand.payload = "gotoRemoteAgreements1";
                        showDialog(Texts.connectionErrorTitle, Texts.permissionDeniedText, new Command[] { homeCommand, remoteAgreementsCommand }, true);
                    }
                } catch (ConnectionNotFoundException e) {
                    if (!canceled) {
                        homeCommand.payload = (agreementAccepted)?"showStatus":"gotoSetup5";
                        remoteAgreementsCommand.payload = "gotoRemoteAgreements1";
                        showDialog(Texts.connectionErrorTitle, Texts.connectionNotFoundText, new Command[] { homeCommand, remoteAgreementsCommand }, true);
                    }
                } catch (Exception e) {
                    if (!canceled) {
                        homeCommand.payload = (agreementAccepted)?"showStatus":"gotoSetup5";
                        // The generic case offers proceedCommand for the retry, with a payload the
                        // dialog branch handles the same way.
                        proceedCommand.payload = "gotoRemoteAgreements1";
                        showDialog(Texts.tariffErrorTitle, Texts.tariffErrorText, new Command[] { homeCommand, proceedCommand }, true);
                    }
                } finally {
                    // Runs on every exit: marks the manager idle, wakes waiters on it, clears the
                    // cancel flag, stops the progress thread and closes the connection.
                    idle = true;
                    synchronized (EulaManager.this) {
                        EulaManager.this.notifyAll();
                    }
                    canceled = false;
                    if (waitThread != null) {
                        waitThread.cancel();
                    }
                    try {
                        closeStreams();
                    } catch (IOException e) {
                    }
                }
                
            }  //run

            // Synchronized on the thread object like the blocks that open and read the streams;
            // the fields are nulled, so a second call does nothing.
            private synchronized void closeStreams() throws IOException {
             if (input != null) {
                 input.close();
                 input = null;
             }
             if (connection != null) {
                 connection.close();
                 connection = null;
             }
            }  //closeStreams
        };
        connectThread.start();
    }

    /**
     * Rebuilds the tariff list from tariffs, leaving out hidden entries, and records the current
     * tariff, the row-to-id map and the row count.
     */
    public final synchronized TariffList showTariffList(boolean show) {

        tariffListScreen = new TariffList();
        tariffListScreen.addCommand(acceptTariffCommand);
        tariffListScreen.addCommand(homeCommand);
        tariffListScreen.setCommandListener(this);

        tariffListScreen.expanded = true;

        int size = tariffs.size();
        tariffIds = new String[size];
        currentTariff = null;
        Vector itemRows = new Vector();
        tariffTotal = 0;
        for (int i = 0, j = 0; i < size; i++) {
            String[] tariffInfo = (String[])tariffs.elementAt(i);
            // Hidden tariffs can still match the current id, so the title may name a plan that is
            // not in the list.
            if (tariffInfo[0].equalsIgnoreCase(currentTariffId)) {
                currentTariff = tariffInfo;
            }
            // The hidden flag must equal "true" in any letter case; a missing attribute leaves the
            // tariff visible.
            if (!"true".equalsIgnoreCase(tariffInfo[3])) {
                itemRows.addElement(new ListRow(tariffInfo[1], tariffInfo[2], ""));
                // j advances only for visible tariffs, so tariffIds[j] holds the id for list row
                // j.
                if (tariffIds != null) {
                    tariffIds[j] = tariffInfo[0];
                    j++;
                }
            }
        }
        if (currentTariff != null) {
            tariffListScreen.setTitles(Texts.tariffListTitle, Texts.currentTariffPrefix+currentTariff[1]+Texts.currentTariffSuffix);
        } else {
            tariffListScreen.setTitle(Texts.tariffListTitle);
        }
        boolean hasLearnMore = hasLearnMoreLink();
        // For example 4 tariffs with one hidden and a learn-more link give 3 + 1 = 4 rows and
        // tariffTotal 4, with the link in row 3.
        ListRow[] rows = new ListRow[itemRows.size()+((hasLearnMore)?1:0)];
        tariffTotal += rows.length;
        itemRows.copyInto(rows);
        if (hasLearnMore) {
            rows[rows.length -1] = new ListRow(Texts.learnMoreName, Texts.learnMoreDescription, "");
        }
        tariffListScreen.setRows(rows, false, true);
        // The first row starts selected.
        tariffListScreen.select(0);
        if (show) {
            Visto.myDisplay.setCurrent(tariffListScreen);
        }
 
        return tariffListScreen;
    }

    /**
     * Builds the agreement main page: body text, then one hyperlink per sub-page in stored order,
     * with the given commands and listener; item is the key of a sub-page whose link should get
     * the focus, and past picks the past variant of the body.
     */
    public final Form showMainPage(Command[] cmds, CommandListener listener,
                                   Object item, boolean past) {

        // Slot 1 starts empty; the item handler fills it with the sub-page opened, and the back
        // command passes it back here as item.
        messageOkCommand.payload = new Object[] { listener, null };
        EulaManager.pastTariffs = past;
        // The past variant is used only when requested and present; otherwise the "MainPage" entry
        // is used.
        String[] mainPageBody = (String[])((EulaManager.pastTariffs)?pages.get("MainPagePast"):null);
        if (mainPageBody == null) {
            mainPageBody = (String[])pages.get("MainPage");
        }
        String body = mainPageBody[0];
        String title = mainPageBody[1];
        mainPageForm = new Form(title);

        StringItem description = new StringItem(null, body);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        mainPageForm.append(description);

        Spacer gapSpacer = new Spacer(5,5);
        gapSpacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        mainPageForm.append(gapSpacer);

        StringItem specifiedLink = null;

        Enumeration links = pages.keys();
        // One slot per key minus one for the main page; when both main-page keys exist, the last
        // slot stays null.
        StringItem[] linkItems = new StringItem[pages.size()-1];
        Object index = null;
        // Hashtable order is arbitrary, so each link goes into the slot named by its stored
        // position rather than in enumeration order.
        for (int i = 0; links.hasMoreElements(); i++) {
            index = links.nextElement();
            if (index.equals("MainPage") || index.equals("MainPagePast")) {
                continue;
            } else {
                String linkItem = (String)index;
                String[] linkContent = (String[])pages.get(index);
                String link = linkContent[1];
                // TermsOfUse, PrivacyAgreement and EULA entries store no label, so their title
                // becomes the link text.
                if (link == null || link.equals("")) {
                    link = linkItem;
                }
                StringItem linkName = new StringItem(null, link, Item.HYPERLINK);
                linkName.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                linkName.setFont(FormUtils.bodyFont());
                // Each link has its own command carrying its page key, handled by
                // commandAction(Command, Item).
                FullCommand linkCommand = new FullCommand(Texts.selectLabel, Command.ITEM, 1);
                linkCommand.payload = index;
                linkName.setDefaultCommand(linkCommand);
                linkName.setItemCommandListener(this);
                if (index.equals(item)) {
                    specifiedLink = linkName;
                }
                // the third entry holds the page's position in the list
                linkItems[Integer.valueOf(linkContent[2]).intValue()] = linkName;
            }
        }

        // Appends links in position order and stops at the first empty slot; for example MainPage,
        // MainPagePast and 2 pages give 3 slots with positions 0 and 1 filled, so 2 links show.
        for (int i = 0; i < linkItems.length && linkItems[i] != null; i++) {
            mainPageForm.append(linkItems[i]);
            gapSpacer = new Spacer(2,2);
            gapSpacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
            mainPageForm.append(gapSpacer);
        }

        for (int i = 0; i < cmds.length; i++) {
            mainPageForm.addCommand(cmds[i]);
        }

        // The listener may be another screen, in which case the mainPageForm branch of this class
        // does not run.
        mainPageForm.setCommandListener(listener);

        // setCurrentItem also makes the form current and scrolls to the item; with no requested
        // link the body text gets the focus.
        if (specifiedLink == null) {
            Visto.myDisplay.setCurrentItem(description);
        } else {
            Visto.myDisplay.setCurrentItem(specifiedLink);
        }

        return mainPageForm;
    }

    /**
     * Shows one sub-page with a back command that rebuilds the main page through
     * messageOkCommand's payload.
     */
    private void showMessage(String title, String body) {

        messageForm = new Form(title);

        StringItem description = new StringItem(null, body);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        messageForm.append(description);

        messageForm.addCommand(messageOkCommand);
        messageForm.setCommandListener(this);

        Visto.myDisplay.setCurrent(messageForm);

    }

    /**
     * Forwards to the application object.
     */
    private static void activateDevice() {
        visto.activateDevice();
    }

    /**
     * Shows a waiting screen and blocks the calling thread until its OK command sets waitDone; it
     * must run on a thread other than the one delivering commands, since only a command can wake
     * it.
     */
    public final synchronized void waitForConfirmation() {

        waitForm = new Form(Texts.waitTitle);
        StringItem description = new StringItem(null, Texts.waitText);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        waitForm.append(description);

        waitForm.addCommand(okCommand);
        waitForm.setCommandListener(this);

        Visto.myDisplay.setCurrent(waitForm);

        waitDone = false;
        try {
            // The flag is re-checked because the fetch thread's finally block also calls notifyAll
            // on this object.
            while (!waitDone) {
                this.wait();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait without the user confirming.
            e.printStackTrace();
        }
    }

    /**
     * Shows the error screen in progressForm with the caller's commands and listener.
     */
    public final void showErrorScreen(Command[] cmds, CommandListener listener) {
        progressForm = new Form(Texts.errorScreenTitle);

        StringItem description = new StringItem(null, Texts.errorScreenText);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        progressForm.append(description);

        for (int i = 0; i < cmds.length; i++) {
            progressForm.addCommand(cmds[i]);
        }

        progressForm.setCommandListener(listener);

        Visto.myDisplay.setCurrent(progressForm);
    }

    /**
     * Asks whether to connect now; disp is the screen connect returns to, and later starts a fetch
     * instead.
     */
    public final void showConnectPrompt(Displayable disp) {
        connectForm = new Form(Texts.connectTitle);

        StringItem description = new StringItem(null, Texts.connectText);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        connectForm.append(description);

        connectForm.addCommand(laterCommand);
        connectForm.addCommand(connectCommand);

        connectCommand.payload = disp;

        connectForm.setCommandListener(this);

        Visto.myDisplay.setCurrent(connectForm);
    }

    /**
     * Offers OK to restart the fetch and reconnect to go online, both handled by the errorForm
     * branch.
     */
    public final void showOfflineScreen() {
        errorForm = new Form(Texts.offlineTitle);

        StringItem description = new StringItem(null, Texts.offlineText);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        errorForm.append(description);

        errorForm.addCommand(okCommand);
        errorForm.addCommand(reconnectCommand);

        errorForm.setCommandListener(this);

        Visto.myDisplay.setCurrent(errorForm);
    }

    /**
     * disp is restored on proceed; proceedCommand is also used by the error dialog, so whichever
     * show call ran last sets its payload.
     */
    public final void showReturnPrompt(Displayable disp) {
        returnForm = new Form(Texts.returnTitle);

        StringItem description = new StringItem(null, Texts.returnText);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        returnForm.append(description);

        returnForm.addCommand(proceedCommand);

        proceedCommand.payload = disp;

        returnForm.setCommandListener(this);

        Visto.myDisplay.setCurrent(returnForm);
    }

    /**
     * Builds the status form, makes disp the target of its cancel command and starts a
     * maximum-priority progress thread on it.
     */
    private void startStatusThread(Displayable disp) {
        statusForm = new Form(Texts.statusTitle);

        retryCommand.payload = disp;
        statusForm.addCommand(retryCommand);

        statusForm.setCommandListener(this);

        waitThread = new ProgressThread(statusForm);
        waitThread.setPriority(Thread.MAX_PRIORITY);
        waitThread.message = Texts.progressMessage;
        // Clock.label is a static field, so this text is shared with every other user of Clock.
        Clock.label = Texts.statusText;
        waitThread.start();
    }

    /**
     * Builds a dialog whose commands are handled by the dialogForm branch through their String
     * payloads; with show false it is only built and returned.
     */
    public final Displayable showDialog(String title, String body,
                                        Command[] cmds, boolean show) {
        dialogForm = new Form(title);

        StringItem description = new StringItem(null, body);
        description.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
        description.setFont(FormUtils.bodyFont());
        dialogForm.append(description);

        for (int i = 0; i < cmds.length; i++) {
            dialogForm.addCommand(cmds[i]);
        }

        dialogForm.setCommandListener(this);

        if (show) {
            Visto.myDisplay.setCurrent(dialogForm);
        }

        return dialogForm;
    }

    /**
     * Reads the XML response: tariff entries into tariffs and agreement pages into pages, both
     * emptied first, so an error part way through leaves only what was read before it.
     */
    private void parseTariffs(InputStream in) throws Exception {
        XmlReader xml = new XmlReader();
        xml.setInput(in, "UTF-8");
        resetTariffs();
        pages.clear();
        // Starts at -1 so the first sub-page gets position 0; positions count Page, TermsOfUse,
        // PrivacyAgreement and EULA elements in document order.
        int pageNo = -1;
        String licenseTitle = null;
        String licenseBody = "";
        String licenseHyperlink = null;
        while (true) {
            // event types: 1 end of document, 2 start tag, 3 end tag
            int type = xml.next();
            // Only start tags are examined; the end-of-document event ends parsing.
            if (type != 2) {
                if (type == 1) {
                    return;
                }
                continue;
            }
            String name = xml.name;
            if (name.equalsIgnoreCase("tariffs")) {
                learnMoreLink =xml.getAttributeValue(null, "learnMoreLink");
                while (true) {
                    // The end tag after each tariff is skipped here; for
                    // <tariffs><tariff/><tariff/></tariffs> the calls read the first tariff, then
                    // its end and the second tariff, then its end and </tariffs>, whose name ends
                    // the loop.
                    if (xml.nextTag() == 3) {
                        xml.nextTag();
                    }
                    name = xml.name;
                    if (name == null || !name.equalsIgnoreCase("tariff")) {
                        break;
                    }
                    String[] tariffInfo = new String[4];
                    tariffInfo[0] = xml.getAttributeValue(null, "id");
                    tariffInfo[1] = xml.getAttributeValue(null, "name");
                    tariffInfo[2] = xml.getAttributeValue(null, "description");
                    tariffInfo[3] = xml.getAttributeValue(null, "hidden");
                    // Id and name are required; a missing one aborts the whole parse.
                    if (tariffInfo[0] == null || "".equals(tariffInfo[0])) {
                        throw new Exception("Tariff id not found for tariff "+ "["+tariffInfo[1]+"] !");
                    }
                    if (tariffInfo[1] == null || "".equals(tariffInfo[1])) {
                        throw new Exception("Tariff name not found for tariff id "+ "["+tariffInfo[0]+"] !");
                    }
                    // Locked because showTariffList and the fetch thread read tariffs under this
                    // monitor.
                    synchronized (this) {
                        tariffs.addElement(tariffInfo);
                    }
                }
            } else if (name.equalsIgnoreCase("MainPage")) {
                String title = xml.getAttributeValue(null, "title");
                if (title == null) {
                    throw new Exception("Missing \"title\" attribute for node <MainPage> in the xml respose");
                }
                licenseBody = xml.nextText();
                if (licenseBody == null)
                    throw new Exception("Missing text content for node <MainPage> in the xml respose");
                // A later TandCs element replaces this entry.
                pages.put("MainPage", new String[] {licenseBody, title});
            } else if (name.equalsIgnoreCase("MainPagePast")) {
                String title = xml.getAttributeValue(null, "title");
                if (title == null) {
                    throw new Exception("Missing \"title\" attribute for node <MainPagePast> in the xml respose");
                }
                licenseBody = xml.nextText();
                if (licenseBody == null) {
                    throw new Exception("Missing text content for node <MainPagePast> in the xml respose");
                }
                pages.put("MainPagePast", new String[] {licenseBody, title});
            } else if (name.equalsIgnoreCase("Page")) {
                // Page is the only sub-page element with its own hyperlink label.
                licenseTitle = xml.getAttributeValue(null, "title");
                if (licenseTitle == null) {
                    throw new Exception("Missing \"title\" attribute for node <Page> in the xml respose");
                }
                licenseHyperlink = xml.getAttributeValue(null, "hyperlink");
                licenseBody = xml.nextText();
                if (licenseBody == null) {
                    throw new Exception("Missing text content for node <Page> in the xml respose");
                }
 	        pageNo++;
                // Keyed by title, so two pages with the same title keep only the later body while
                // both advance the position.
                pages.put(licenseTitle, new String[] {licenseBody, licenseHyperlink, String.valueOf(pageNo)});
	    } else if (name.equalsIgnoreCase("TandCs")) {
                licenseTitle = xml.getAttributeValue(null, "title");
                if (licenseTitle == null) {
                    throw new Exception("Missing \"title\" attribute for node <TandCs> in the xml respose");
                }
                // Each <header> replaces the body, so the last one wins. The result overwrites any
                // <MainPage> read earlier. The loop ends on </TandCs>, so the outer loop reads the
                // next element.
                while (true) {
                    xml.nextTag();
                    name = xml.name;
                    if (!"header".equalsIgnoreCase(name)) {
                        break;
                    }
                    licenseBody = xml.nextText();
                }
                pages.put("MainPage", new String[] {licenseBody, licenseTitle});
	    } else if (name.equalsIgnoreCase("TermsOfUse")) {
                // Same handling as Page but without a hyperlink label, so the title becomes the
                // link text; PrivacyAgreement and EULA below follow the same pattern.
                licenseTitle = xml.getAttributeValue(null, "title");
                if (licenseTitle == null) {
                    throw new Exception("Missing \"title\" attribute for node <TermsOfUse> in the xml respose");
                }
                licenseBody = xml.nextText();
                if (licenseBody == null) {
                    throw new Exception("Missing text content for node <TermsOfUse> in the xml respose");
                }
	        pageNo++;
                pages.put(licenseTitle, new String[] {licenseBody, null, String.valueOf(pageNo)});
	    } else if (name.equalsIgnoreCase("PrivacyAgreement")) {
                licenseTitle = xml.getAttributeValue(null, "title");
                if (licenseTitle == null) {
                    throw new Exception("Missing \"title\" attribute for node <PrivacyAgreement> in the xml respose");
                }
                licenseBody = xml.nextText();
                if (licenseBody == null) {
                    throw new Exception("Missing text content for node <PrivacyAgreement> in the xml respose");
                }
	        pageNo++;
                pages.put(licenseTitle, new String[] {licenseBody, null, String.valueOf(pageNo)});
	    } else if (name.equalsIgnoreCase("EULA")) {
                licenseTitle = xml.getAttributeValue(null, "title");
                if (licenseTitle == null) {
                    throw new Exception("Missing \"title\" attribute for node <EULA> in the xml respose");
                }
                licenseBody = xml.nextText();
                if (licenseBody == null) {
                    throw new Exception("Missing text content for node <EULA> in the xml respose");
                }
	        pageNo++;
                pages.put(licenseTitle, new String[] {licenseBody, null, String.valueOf(pageNo)});
	    }
        }
    }

    /**
     * Returns to the main form or to the tariff page last shown.
     */
    private void showCurrentPage() {
        if (currentPage == 0) {
            showMainForm(true);
        } else {
            showPage(currentPage, tariffCount);
        }
    }

    /**
     * Without the welcome flag, leaving the flow ends the application.
     */
    public final void showStartScreen() {
        if (showWelcome) {
            showCurrentPage();
        } else {
            visto.destroyApp(true);
        }
    }

    /**
     * Synchronized because the fetch thread writes currentTariffId under this monitor.
     */
    public final synchronized boolean hasCurrentTariff() {
        if (currentTariffId != null) {
            return true;
        } else {
            return false;
        }
    }    

    /**
     * Creates the vector on first use, otherwise empties it in place so existing references see
     * the new contents.
     */
    private synchronized void resetTariffs() {
        if (tariffs == null) {
            tariffs = new Vector();
        } else {
            tariffs.removeAllElements();
        }
    }

    /**
     * Display method for hyperlink of TandC page
     */
    public final void commandAction(Command c, Item item) {
        // Only link commands from showMainPage carry a String page key; the payload is cleared
        // after use, and the key is stored in messageOkCommand's payload so the back command
        // refocuses this link.
        if (c instanceof FullCommand) {
            FullCommand linkCommand = (FullCommand)c;
            Object payload = linkCommand.payload;
            linkCommand.payload = null;
            if (payload instanceof String) {
                String title = (String)payload;
                String body = ((String[])pages.get(title))[0];
                Object[] commandPayload = (Object[])messageOkCommand.payload;
                commandPayload[1] = payload;
                showMessage(title, body);
            }
        }
    }

    /**
     * An empty attribute counts as no link.
     */
    private boolean hasLearnMoreLink() {
        if (learnMoreLink != null && !learnMoreLink.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Saves the agreement pages to the record store.
     * @param orderSettings pages to save
     * @return true if save was successful, false if not
     */
    private boolean saveAgreements(Hashtable orderSettings) {
        boolean isSaved = false;

        synchronized (lock) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                // Written with Clock.writeHashtable; loadAgreements reads it back with
                // Clock.readHashtable.
                Clock.writeHashtable(orderSettings, out);
                byte[] data = baos.toByteArray();
                baos.reset();
                baos.close();
                out.close();

                // The store holds a single record with id 1: added when the store is empty,
                // otherwise overwritten.
                RecordStore rs = RecordStore.openRecordStore("RemoteAgreements", true);
                try {
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
                    }
                } finally {
                    rs.closeRecordStore();
                }

                // Reached only when both serialising and storing succeeded.
                isSaved = true;
              } catch (javax.microedition.rms.InvalidRecordIDException e) {
              } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
              } catch (java.io.IOException e) {
              } catch (javax.microedition.rms.RecordStoreException e) {
              } catch (Exception e) {
              }
        }   //synchronized
        // On any failure the whole store is deleted, so no partial or older record remains for
        // loadAgreements.
        if (!isSaved) {
            try {
                RecordStore.deleteRecordStore("RemoteAgreements");
              } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
              } catch (javax.microedition.rms.RecordStoreException e) {
              } catch (Exception e) {
              }
        }
        return isSaved;
    }

    /**
     * Reads record 1 into orderSettings; the store is created if absent, so a missing record shows
     * up as a RecordStoreException from getRecord.
     */
    private void loadAgreements(Hashtable orderSettings)
    throws java.io.IOException, RecordStoreException {

        synchronized (lock) {
            RecordStore rs = RecordStore.openRecordStore("RemoteAgreements", true);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // getRecord returns null for a record that holds no data, which is reported as an
            // IOException.
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);
                Clock.readHashtable(orderSettings, in);
            } else {
                throw new IOException("RemoteAgreementsnot found in RecordStore");
            }
        }   //synchronized
    }

    /**
     * Saves pages and keeps the configuration flag in step with the result, writing the
     * configuration only when the flag changes.
     */
    public final void syncAgreementsFlag() throws ProtocolException {
        if (saveAgreements(pages)) {
            if (!Visto.config.agreementsSaved) {
                Visto.config.agreementsSaved  = true;
                ConfigStore.prepare();
                ConfigStore.save();
            }
        } else {
            if (Visto.config.agreementsSaved) {
                Visto.config.agreementsSaved  = false;
                ConfigStore.prepare();
                ConfigStore.save();
            }
        }
    }

    /**
     * Loads saved pages only when the configuration flag says they were saved; every failure is
     * swallowed and reported as false.
     */
    public final boolean restoreAgreements() {
        boolean isRestored = false;
        if (Visto.config.agreementsSaved) {
            try {
                loadAgreements(pages);
                isRestored = true;
            } catch (javax.microedition.rms.RecordStoreException e) {
            } catch (java.io.IOException e) {
            } catch (Exception e) {
            }
        }
        return isRestored;
    }

    /**
     * Empties the page table; showMainPage needs a fetch or restore to refill it before the main
     * page can be built.
     */
    public final void clearPages() {
        pages.clear();
    }
}
