/*
 * Shows the top-level list screen, kept as a single instance. Its first row shows the overall sync
 * status, the next rows show status notifier entries, and the remaining rows show one entry per
 * mailbox, calendar, reminder or add-mailbox placeholder SyncItem. SyncService events arrive
 * through handleSyncEvent. They change items or the sync status under itemsLock or statusLock and
 * set headerDirty or listDirty. refreshView, which paintList calls, then rebuilds only the dirty
 * rows, and autoOpenIfIdle redisplays the screen when it is current and no command is pending.
 * Menu commands are rebuilt during painting from the static request flags, while soft keys, the
 * '*' key and notifier selections lead to forms, error screens and other managers.
 */
package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.Config;
import com.zenratix.datastore.DataStoreFolder;
import com.zenratix.datastore.MailFolder;
import com.zenratix.datastore.MailboxAccess;
import com.zenratix.datastore.MailboxFolder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Besides the list behaviour inherited from TariffListItem, this class answers soft keys in
 * commandAction, the help-mode prompt in toggleMode and onDismiss, notifier selections in
 * onStatusEvent and sync events in handleSyncEvent.
 */
public final class MailboxListScreen
extends TariffListItem
implements CommandListener, AlertListener, DataStoreListener, SyncEventListener {

    /** The one and only instance of this class */
    private static MailboxListScreen instance = null;
    /** Set when the '*' key opened the help mode prompt. */
    private boolean pendingMenuKey = false;

    // Menu commands
    private static final Command infoCommand = new Command(Messages.infoLabel, Command.SCREEN, 1);
    /**
     * commandAction treats backCommand exactly like the list's selectCommand: both select the
     * current row through onSelect.
     */
    private static final Command backCommand = new Command(Messages.backLabel, Command.SCREEN, 1);
    private static final Command exitCommand = new Command(Messages.exitLabel, Command.EXIT, 2);
    /**
     * updateCommands adds this only while Config reports a subscription; commandAction starts an
     * AccountSetup for it.
     */
    private static final Command addAccountCommand = new Command(Messages.addAccountLabel, Command.SCREEN, 9);
    /**
     * updateCommands adds this only while RefreshManager.isAvailable() is true.
     */
    private static final Command refreshCommand = new Command(Messages.refreshLabel, Command.SCREEN, 10);
    /**
     * In commandAction this command opens the about form (showAbout), while aboutCommand opens the
     * account form (showAccountInfo).
     */
    private static final Command helpCommand = new Command(Messages.helpLabel, Command.SCREEN, 10);
    private static final Command aboutCommand = new Command(Messages.aboutLabel, Command.SCREEN, 11);
    /**
     * updateCommands shows this only with a payment plan, a subscribed state and neither
     * EulaManager's offline nor its pendingRefresh flag set.
     */
    private static final Command manageCommand = new Command(Messages.manageLabel, Command.SCREEN, 10);
    /**
     * Handled together with syncCommand: both start a sync with no listener and then start EULA
     * activation.
     */
    private static final Command syncNowCommand = new Command(Messages.syncNowLabel, Command.SCREEN, 7);
    // Information screen commands
    public static final Command okCommand = new Command(Messages.okLabel, Command.BACK, 1);
    /**
     * Added only to the account form, where it opens the feedback form.
     */
    private static final Command feedbackCommand = new Command(Messages.feedbackLabel, Command.SCREEN, 2);
    /**
     * Not final because init gives it the plan label or the EULA label, depending on
     * EulaManager.paymentPlanEnabled.
     */
    private static Command eulaCommand;
    /**
     * Placed on unavailableForm; it opens selectedItem directly, without the error checks in
     * openItemAt.
     */
    private static final Command openCommand = new Command(Messages.openLabel, Command.SCREEN, 2);
    /**
     * Reuses the sync-now label but, unlike syncNowCommand, passes this screen as the sync
     * listener.
     */
    private static final Command retryCommand = new Command(Messages.syncNowLabel, Command.SCREEN, 1);
    /**
     * Offered with syncCommand on the error screen that manageCommand shows before a completed
     * sync; it calls visto.showStatus().
     */
    private static final Command statusCommand = new Command(Messages.statusLabel, Command.CANCEL, 1);
    private static final Command syncCommand = new Command(Messages.syncLabel, Command.SCREEN, 1);

    // Fonts for the main menu display
    private static Font largeFont = FontFactory.getLargeFont();
    /**
     * applyFont switches between these two fonts: font id 0 paints with smallFont and any other id
     * paints with largeFont.
     */
    private static Font smallFont = FontFactory.getSmallFont();
    // Number of header rows
    private static int headerCount = 1;

    /**
     * Cached in the constructor before init runs, so every later method can use it without another
     * lookup.
     */
    private Visto visto;

    // Information screens accessed from the top level menu
    private Form accountForm;
    /**
     * Built once on first use and reused afterwards; aboutForm, by contrast, is recreated on every
     * showAbout call.
     */
    private Form feedbackForm;
    /**
     * eulaScreen and licenseForm hold whatever the EULA calls returned, so commandAction can
     * compare the screen that sent okCommand against them.
     */
    private Displayable eulaScreen;
    public Form licenseForm;
    private Form aboutForm;
    private Form unavailableForm;

    /**
     * Set when a command hands control to another screen, so that autoOpenIfIdle does not pull the
     * list back over it; showNotify clears it once the list is visible again.
     */
    private boolean commandPending;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, paintList skips the command
     * and row updates.
     */
    private boolean hidden;
    /**
     * autoOpenIfIdle sets this just before calling onResume; if the screen is hidden at that
     * moment, onResume drops that single request and clears the flag.
     */
    private boolean skipNextRepaint;

    // Status data
    private Integer statusLock = new Integer(0);
    /**
     * refreshView redraws the header row only while this is set, and clears it afterwards under
     * statusLock.
     */
    private boolean headerDirty = true;
    /**
     * Remains false until updateStatusText first runs, so the first refreshView computes the
     * header text even if setStatus was never called.
     */
    private boolean statusReady = false;
    /**
     * Selects the header text in updateStatusText: 0 idle, 1 or 2 syncing, 3 complete, 4 and 5
     * failure states with statusCode, 6 offline, 7 not subscribed, going by the messages chosen
     * for each.
     */
    private int syncState;
    private int statusCode;
    /**
     * Filled from Config in the idle state and from the clock when a sync completes.
     */
    private long lastSyncTime;
    /**
     * showMainScreen compares this with Visto.config.revision and marks the header dirty when they
     * differ.
     */
    private int lastConfigId = -1;
    /**
     * Image index for the header row; updateStatusText sets it to 26 or 27 and refreshView loads
     * the image.
     */
    private int headerIconIndex;
    private String statusTitle;
    private String statusMessage;
    // Mailbox data
    private Integer itemsLock = new Integer(0);
    /**
     * Replaced with a new array, never resized in place; after loadItems or addItem, itemCount
     * equals its length, and itemRows uses the same indices.
     */
    private SyncItem items[];                 // List of mailbox SyncItems
    private int itemCount;                    // Number of items in list
    /**
     * Holds headerCount rows; loadItems creates it once, and refreshView rewrites row 0 with the
     * status title and message.
     */
    private ListRow headerRows[];             // Header rows
    /**
     * Parallel to items: itemRows[i] shows items[i], and updateItemRow fills in its icon and two
     * text lines.
     */
    private ListRow itemRows[];               // Item display rows
    /**
     * Written by openItemAt and onStatusEvent; refreshSelected, openCommand and editMailbox act on
     * it later.
     */
    private SyncItem selectedItem;            // Item most recently selected
    private boolean listDirty = true;         // List state has changed
    /**
     * Reloaded by each rebuildRows call; onSelect uses its length to tell notifier rows from item
     * rows.
     */
    private StatusEvent statusItems[];        // Status notifier entries shown above the items
    /**
     * Records which branch of updateCommands installed the command set last, so the set is
     * reinstalled only when the selection moves between notifier rows and other rows.
     */
    private boolean hasBackCommand = false;   // True if the 'Back' command set was added for a status entry

    // Ref to EventFolder class with reminder tasks
    public EventFolder reminderTasks;
    // Ref to calendar summary object
    public CalendarSummary calendarSummary;

    // Misc variables
    private StringBuffer textBuffer = new StringBuffer(32);
    /**
     * Both flags are set by the synchronized static request methods and cleared at the end of the
     * non-help branch of updateCommands.
     */
    private static boolean menuRebuildRequested = false;
    private static boolean menuResetRequested = false;



    /**
     * Private so that getInstance is the only way to build the screen; init registers this object
     * with SyncService and StatusNotifier, so that registration happens once per instance.
     */
    private MailboxListScreen() {
        visto = Visto.getInstance();
        init();
    }



    /**
     * Adds an entry reported by a sync event. If a matching type-5 placeholder exists, the entry
     * overwrites it in place; otherwise the array grows by one and all rows are rebuilt.
     * Afterwards it refreshes the view and may redisplay the list.
     */
    private void addItem(SyncItem itemToAdd) {

        // Fit the display name to the row width
        int margin = 2;
        // The text width is the list width minus the icon and a 2-pixel margin; for example, a
        // 176-pixel list with a 20-pixel icon leaves 154 pixels for the name.
        int width = listWidth - iconWidth - margin;
        itemToAdd.displayName = FontFactory.fitText(smallFont, itemToAdd.name, width);

        // Lock out access by UI update callback
        synchronized (itemsLock) {

            // Check for an existing 'Add Mailboxes' placeholder
            boolean replaced = false;
            for (int i = 0; i < itemCount; i++) {
                SyncItem si = items[i];
                // Because && binds tighter than ||, a slot matches when it is a type-5 placeholder
                // and either has the same name, or the new item carries 372 while the placeholder
                // carries 403. The loop does not stop at the first hit, so every matching
                // placeholder is overwritten.
                if (si.type == 5 && (si.name.equals(itemToAdd.name) ||
                        itemToAdd.errorCode == 372 &&
                        si.errorCode == 403)) {
                    // Replace placeholder with current item
                    items[i] = itemToAdd;
                    replaced = true;
                }
            } // End check for 'Add Mailboxes' placeholder

            // If there was no placeholder, add current item to the list
            if (!replaced) {
                // The new item goes at the end; sorting happens only when buildItems runs again.
                SyncItem newItems[] = new SyncItem[itemCount + 1];
                System.arraycopy(items, 0, newItems, 0, itemCount);
                newItems[itemCount] = itemToAdd;
                items = newItems;
                itemCount = items.length;
                // The rows are recreated with only the name and blank status text; updateItemRow
                // fills in the icon and status on the next refreshView, because listDirty is set
                // below.
                if (0 != itemCount) {
                    itemRows = new ListRow[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        SyncItem item = items[i];
                        itemRows[i] = new ListRow(item.name, "", "");
                    }
                }
            } // End add current item to the list

        } // End synchronized block

        // Set outside the lock, after the array swap, so refreshView sees the new item count
        // before it redraws the rows.
        listDirty = true;
        refreshView();
        autoOpenIfIdle();
    }



    /**
     * The first call constructs the screen, which also runs init, loads the items and registers
     * the listeners; later calls return the same object.
     */
    public static MailboxListScreen getInstance() {
        if (null == instance)
            instance = new MailboxListScreen();
        return instance;
    }



    /**
     * Derives statusTitle, statusMessage and headerIconIndex from syncState and statusCode. It
     * always asks for a menu rebuild, because manageCommand depends on the state and on the
     * EulaManager flags set here. Some failure codes also open an ErrorScreen or change
     * EulaManager flags. Callers other than refreshView hold statusLock while this runs.
     */
    private void updateStatusText() {

        requestMenuRebuild();
        statusReady = true;
        headerIconIndex = 27;

        EulaManager eula = EulaManager.getInstance();

        switch (syncState) {

            case 0: {
                // The time shown is the stored time of the last sync.
                lastSyncTime = Config.getInstance().lastSyncTime;
                statusTitle = Messages.syncStatusTitle;
                String timeString = FontFactory.formatDate(lastSyncTime, "h:mma, MM/dd/yy");
                textBuffer.setLength(0);
                textBuffer.append(Messages.lastSyncPrefix).append(timeString);
                statusMessage = textBuffer.toString();

                // While setup is in progress but not done, the setup text replaces the last-sync
                // text, and handleStatusOpen opens ConfigScreen for the same condition.
                if (Visto.config.setupMode &&
                        Visto.config.setupPending &&
                        !Visto.config.setupDone) {
                    statusMessage = Messages.setupMessage;
                    return;
                }
                break;
            }

            case 1:
            case 2:
                statusTitle = Messages.syncingTitle;
                statusMessage = Messages.syncingMessage;
                headerIconIndex = 26;
                return;

            case 3: {
                // A completed sync stamps the current clock time as the last-sync time shown in
                // the header.
                lastSyncTime = Clock.getCalendar().getTime().getTime();
                statusTitle = Messages.syncCompleteTitle;
                String timeString = FontFactory.formatDate(lastSyncTime, "h:mma, MM/dd/yy");
                textBuffer.setLength(0);
                textBuffer.append(Messages.lastSyncPrefix).append(timeString);
                statusMessage = textBuffer.toString();
                headerIconIndex = 26;
                // Sync completed, clear error flags
                eula.offline = false;
                eula.pendingRefresh = false;
                eula.selectedTariffId = null;
                return;
            }

            case 4:
                // Get statusTitle and message to display from status code
                statusTitle = Messages.syncFailedTitle;
                statusMessage = ErrorScreen.messageFor(statusCode);
                // Code 151 keeps the generic failure text in the header and, on a separate thread,
                // shows an ErrorScreen about one second later; the screen is built from
                // getStatusCode at the start of run, before the pause.
                if (statusCode == 151) {
                    Thread thread = new Thread() {
                        private final MailboxListScreen owner = MailboxListScreen.this;
                        public final void run() {
                            Displayable tempScreen = new ErrorScreen(0, MailboxListScreen.getStatusCode(owner));
                            // Wait a moment before showing the error screen
                            try {
                                System.gc();
                                Thread.sleep(1000L);
                            }
                            catch (Throwable ex) {
                            }
                            Visto.myDisplay.setCurrent(tempScreen);
                        }
                    };
                    thread.start();
                }
                else if (statusCode == 161) {
                    // Code 161 sets pendingRefresh, which hides manageCommand in updateCommands,
                    // and shows the update-failed text instead of the generic failure text.
                    eula.pendingRefresh = true;
                    headerIconIndex = 27;
                    statusTitle = Messages.updateFailedTitle;
                    statusMessage = Messages.updateFailedMessage;
                }
                else if (statusCode == 164) {
                    // Code 164 marks EulaManager offline, which also hides manageCommand, and
                    // shows the offline text under the normal status title.
                    eula.offline = true;
                    headerIconIndex = 27;
                    statusTitle = Messages.syncStatusTitle;
                    statusMessage = Messages.offlineMessage;
                }
                else {
                    // Any other failure code keeps the failure title and the text from
                    // ErrorScreen.messageFor.
                    break;
                }
                return;

            case 5:
                statusTitle = Messages.syncStatusTitle;
                // In state 5, code 115 uses the closing text; that code also suppresses the
                // ErrorScreen below and gets its own notifier entry in showStatusAlert.
                if (statusCode == 115) {
                    statusMessage = Messages.closingMessage;
                }
                else {
                    statusMessage = ErrorScreen.messageFor(statusCode);
                }
                // Code 160 keeps its message in the header without opening an error screen.
                if (statusCode == 160) {
                    return;
                }
                int messageLength = statusMessage.length();

                // An ErrorScreen is shown immediately only when there is text to show, the code is
                // not 115, and the MIDlet is in the foreground; otherwise only the header and the
                // notifier report the failure.
                if (messageLength > 0 && statusCode != 115 &&
                        !visto.midletInBackground) {
                    ErrorScreen errScreen = new ErrorScreen(0, statusCode);
                    Visto.myDisplay.setCurrent(errScreen);
                    return;
                }
                break;

            case 6: {
                statusTitle = Messages.offlineTitle;
                // Show the update service check time
                String timeStr2 = FontFactory.formatDate(SyncService.lastUpdateCheck, "h:mma, MM/dd/yy");
                textBuffer.setLength(0);
                textBuffer.append(Messages.lastCheckPrefix);
                textBuffer.append(timeStr2);
                statusMessage = textBuffer.toString();
                headerIconIndex = 27;
                return;
            }

            case 7:
                statusTitle = Messages.notSubscribedTitle;
                statusMessage = Messages.notSubscribedMessage;
                break;

            default:
                break;

        } // End switch (syncState)

    }



    /**
     * Records a new overall state under statusLock. It marks both the header and the item rows
     * dirty, because updateItemRow reads syncState to choose between error text and count text. It
     * then recomputes the header text and posts or clears the status notifier entry.
     * autoOpenIfIdle runs after the lock is released.
     */
    private void setStatus(int newState, int newCode) {

        synchronized (statusLock) {

            syncState = newState;
            statusCode = newCode;

            headerDirty = true;
            listDirty = true;
            updateStatusText();

            // Show notification for the new status
            showStatusAlert();

        } // End synchronized block

        autoOpenIfIdle();

    } // End method setStatus



    /**
     * Keeps the type-100 notifier entry in step with syncState: a completed sync removes it,
     * states 4 and 5 post it with an image chosen by statusCode, and other states leave it
     * unchanged. It uses the title and message that updateStatusText has just set.
     */
    private void showStatusAlert() {

        // Each branch of the inner switch below assigns this before postAlert reads it, so states
        // 4 and 5 always have an image index.
        int errorImageIndex;

        switch (syncState) {

            case 3:
                StatusNotifier.clearType(100);
                break;

            case 4:
            case 5:
                switch (statusCode) {
                    case 115:
                        errorImageIndex = 203;
                        break;
                    case 160:
                        errorImageIndex = 202;
                        break;
                    case 161:
                        errorImageIndex = 201;
                        break;
                    default:
                        errorImageIndex = 200;
                } // End switch statusCode <--

                // Any code other than 115 posts the header's own title and message; for example,
                // code 160 posts with image 202 and the text that updateStatusText stored.
                if (statusCode != 115) {
                    StatusNotifier.postAlert(100, errorImageIndex, statusTitle, statusMessage, 1);
                } // End if (statusCode
                else {
                    // For 115, any type-104 entry is removed first, and the posted entry uses the
                    // fixed closing text instead of the header text.
                    StatusNotifier.clearType(104);
                    StatusNotifier.postAlert(100, errorImageIndex, Messages.syncStatusTitle, Messages.closingMessage, 1);
                }
                break;
        } // End switch (syncState) <--

    } // End method showStatusAlert



    /**
     * Handle updates indicated by SyncEvents
     * @param   updatesObj  UpdateBatch with the records to apply
     * @param   typeObj     Type of event to process
     */
    public final void applyUpdates(Object updatesObj, Object typeObj) {

        // Holds itemsLock for the whole batch; applyUpdate calls refreshView, which takes
        // itemsLock again, and this works because Java monitors are re-entrant for the thread that
        // already holds them.
        synchronized (itemsLock) {

            UpdateBatch updates = (UpdateBatch)updatesObj;

            UpdateRecord records[] = updates.records;
            for (int i = 0, iCount = records.length; i < iCount; i++) {
                UpdateRecord record = records[i];

                // A mailboxUid of -1 applies the record to every item on the record's channel,
                // whatever its type; any other value updates at most one mailbox item.
                if (-1 == record.mailboxUid) {

                    // Apply update to all items of the channel
                    for (int j = 0; j < itemCount; j++) {
                        SyncItem item = items[j];
                        if (item.channel == record.channel)
                            applyUpdate(item, record, typeObj);
                    }

                }
                else {
                    // Apply update to the specified mailbox
                    SyncItem item = findItemByMailbox(record.mailboxUid);
                    // A record for a mailbox that is not in the list is skipped without any
                    // notice.
                    if (null != item)
                        applyUpdate(item, record, typeObj);
                }

            }

            listDirty = true;
        }

        autoOpenIfIdle();

    } // End method applyUpdates



    /**
     * Sets a new status on the mailbox, calendar and reminder items whose channel folderUid
     * matches; types 0 and 5 are left unchanged.
     */
    public final void updateFolderState(int folderUid, int state) {
        synchronized (itemsLock) {
            SyncItem item;
            for (int i = 0; i < itemCount; i++) {
                item = items[i];
                if (SyncService.channels[item.channel].folderUid == folderUid) {
                    if (item.type == 1 || item.type == 2 ||
                            item.type == 3 || item.type == 4) {
                        item.setStatus(state, null);
                        // No real count equals -999 (unknown counts are -1), so updateItemRow
                        // cannot take its unchanged-count shortcut and must rewrite the status
                        // text.
                        item.lastCount = -999;   // Change display row as needed
                    }
                }
            }
            listDirty = true;
        }
        autoOpenIfIdle();
    }



    /**
     * Unlike updateFolderState, this resets only mailbox items (types 1 and 2) on the matching
     * folder, and always to status 0.
     */
    public final void refreshFolderStatus(int folderUid) {
        synchronized (itemsLock) {
            SyncItem item;
            for (int i = 0; i < itemCount; i++) {
                item = items[i];
                if (SyncService.channels[item.channel].folderUid == folderUid) {
                    if (item.type == 1 || item.type == 2) {
                        item.setStatus(0, null);
                        item.lastCount = -999;   // Change display row as needed
                    }
                }
            }
            listDirty = true;
        }
        autoOpenIfIdle();
    }



    /**
     * Resets every calendar and reminder item (types 3 and 4), whatever their channel, to status
     * 0.
     */
    public final void refreshTaskStatus() {
        synchronized (itemsLock) {
            SyncItem item;
            for (int i = 0; i < itemCount; i++) {
                item = items[i];
                if (item.type == 3 || item.type == 4) {
                    item.setStatus(0, null);
                    item.lastCount = -999;   // Change display row as needed
                }
            }
            listDirty = true;
        }
        autoOpenIfIdle();
    }



    /**
     * Marks each placeholder with 403, which makes updateItemRow show the add-mailbox text once a
     * sync has completed and makes openItemAt open the manager in Add mode. It then opens the
     * mailbox manager itself unless the manager is already open.
     */
    private void manageMailboxes() {
        synchronized (itemsLock) {
            SyncItem item;
            for (int i = 0; i < itemCount; i++) {
                item = items[i];
                // Mark placeholder entries for adding a mailbox
                int type = item.type;
                if (type == 5) {
                    item.errorCode = 403;
                }
            }
            listDirty = true;
        }

        // Set before the manager opens so that autoOpenIfIdle, called by later events, does not
        // bring the list back over it.
        commandPending = true;

        if (!MailboxManager.screenOpen) {
            visto.mailboxManageMode = "Add";
            MailboxManager.getInstance().show(5);
        }

    }



    /**
     * Set the listDirty flag so the list is updated before it
     * is next displayed.
     */
    public final void setListDirty(boolean flag) {

        synchronized (itemsLock) {
            listDirty = flag;
        }

        autoOpenIfIdle();

    } // End method setListDirty



    /**
     * Open the selected item again, if there is one.
     */
    public final void refreshSelected() {
        // Does nothing until openItemAt or onStatusEvent has chosen an item.
        if (null != selectedItem)
            openItem(selectedItem);
    }


    /**
     * Reload the item list and update the display.
     */
    public final void onRefresh() {

        // forceLoad is true, so the list is rebuilt from MailboxAccess even after the first load,
        // and matching old items keep their error codes.
        loadItems(true);
        refreshView();
        autoOpenIfIdle();

    } // End method onRefresh



    /**
     * Clearing commandPending here lets autoOpenIfIdle redisplay the list again after the user
     * returns from another screen.
     */
    public final void showNotify() {
        super.showNotify();
        commandPending = false;
        hidden = false;
    }



    /**
     * Only records visibility; paintList reads the flag to skip work.
     */
    public final void hideNotify() {
        hidden = true;
    }



    /**
     * Change the painting font depending on the row part.
     * @param   g       Graphics object for painting the screen
     * @param   fontId  Identifier for which font to use
     */
    public final void applyFont(Graphics g, int fontId) {
        // Font id 0 gets smallFont; any other id, not only 1, gets largeFont.
        if (fontId == 0)
            g.setFont(smallFont);
        else
            g.setFont(largeFont);
    }



    /**
     * Repaint the screen.
     * @param   g       Graphics object for painting the screen
     */
    public final void paintList(Graphics g) {
        // Commands and rows are brought up to date right before the superclass paints, so state
        // changes made by events show up on the next paint.
        if (!hidden) {
            updateCommands();
            refreshView();
            super.paintList(g);
        }
    }



    /**
     * Display the main screen.
     */
    public final void onResume() {

        // Skip one request while the screen is hidden
        if (skipNextRepaint && hidden) {
            skipNextRepaint = false;
            return;
        }

        // The flag is cleared on this path too, so a skip request never carries over to a later
        // onResume call.
        skipNextRepaint = false;
        showMainScreen();

    } // End method onResume



    /**
     * A soft button pressed on the hand held.
     */
    public final void commandAction(Command command, Displayable screen) {

        // Do nothing if we are waiting for the application to exit.
        if (exiting)
            return;

        // When handleCommand returns true, the command is treated as handled and none of the
        // branches below run.
        if (handleCommand(command))
            return;

        try {

            // Selecting a row may open another screen, so commandPending is set first to keep
            // autoOpenIfIdle from covering it.
            if (command == backCommand || command == TariffListItem.selectCommand) {
                commandPending = true;
                onSelect();
            }
            else if (command == exitCommand) {
                visto.destroyApp(true);
            }
            // Connect or disconnect
            else if (command == connectCommand) {
                // Connecting is replaced by the error screen while the last status code is 151;
                // either way the list may be redisplayed afterwards.
                commandPending = false;
                if (statusCode == 151)
                    Visto.myDisplay.setCurrent(new ErrorScreen(0, statusCode));
                else
                    visto.connect(this);
            }
            else if (command == disconnectCommand) {
                commandPending = false;
                visto.disconnect(true, this);
            }
            else if (command == addAccountCommand) {
                commandPending = true;
                new AccountSetup().start();
            }
            else if (command == refreshCommand) {
                RefreshManager.getInstance().refresh();
            }
            else if (command == aboutCommand) {
                commandPending = true;
                showAccountInfo();
            }
            else if (command == helpCommand) {
                commandPending = true;
                showAbout();
            }
            else if (command == infoCommand) {
                // The help-mode hint is a one-second informational alert and does not mark a
                // command as pending.
                Alert alert = new Alert("", Messages.helpModeInfo, null, AlertType.INFO);
                alert.setTimeout(1000);
                Visto.myDisplay.setCurrent(alert);
            }
            else if (command == manageCommand) {
                commandPending = true;
                EulaManager eula = EulaManager.getInstance();
                // Before a completed sync (state 3) the user first gets an error screen offering
                // syncCommand and statusCommand; activation starts only after a completed sync.
                if (syncState != 3) {
                    eula.showErrorScreen(new Command[] { syncCommand, statusCommand }, this);
                }
                else {
                    eula.startActivation();
                }
            }
            else if (command == syncNowCommand || command == syncCommand) {
                commandPending = true;
                // Starts a sync with no listener, then activation, in that order, for both
                // syncNowCommand and syncCommand.
                Visto.startSync(true, null);
                EulaManager eula = EulaManager.getInstance();
                eula.startActivation();
            }
            else if (command == statusCommand) {
                visto.showStatus();
            }
            else if (command == okCommand) {
                // OK on the account or about form returns to the list; OK on the feedback, EULA or
                // license screen returns to the account form, and the license screen also clears
                // EulaManager's pages.
                if (screen == accountForm || screen == aboutForm) {
                    onResume();
                }
                else if (screen == feedbackForm) {
                    showAccountInfo();
                }
                else if (screen == eulaScreen) {
                    showAccountInfo();
                }
                else if (screen == licenseForm) {
                    showAccountInfo();
                    EulaManager eula = EulaManager.getInstance();
                    eula.clearPages();
                }
            }
            else if (command == feedbackCommand) {
                commandPending = true;
                showFeedback();
            }
            else if (command == eulaCommand) {
                commandPending = true;
                EulaManager eula = EulaManager.getInstance();
                // Without a payment plan the plain EULA screen is shown. With a plan, the main
                // page is shown if the agreements can be restored, and otherwise a prompt is shown
                // that returns to the current screen.
                if (!eula.paymentPlanEnabled) {
                    eulaScreen = Visto.getInstance().showEULAScreen(new Command[] { okCommand }, this, true);
                }
                // Switch to the main page or display a prompt
                else {
                    if (eula.restoreAgreements()) {
                        licenseForm = eula.showMainPage(new Command[] { okCommand }, this, null, true);
                    }
                    else {
                        eula.showReturnPrompt(Visto.myDisplay.getCurrent());
                    }
                }
            } // End EULA operations <--
            else if (command == openCommand) {
                // Reopens the remembered item directly, bypassing the unavailable-channel check in
                // openItemAt that led to this form.
                commandPending = true;
                openItem(selectedItem);
            }
            else if (command == retryCommand) {
                commandPending = true;
                // Starts a sync that reports back to this screen, unlike syncCommand, which passes
                // no listener.
                Visto.startSync(true, this);
            }

        } // End try
        catch (Exception ex) {
            // Any exception in a branch leaves the user where they were, so the pending flag is
            // dropped to let autoOpenIfIdle redisplay the list.
            commandPending = false;
        }

    } // End method commandAction



    /**
     * Handle a key press.
     * @param   keyCode     The key code of the pressed key
     */
    public final void keyPressed(int keyCode) {

        // In help mode only the '*' key is handled
        if (keyCode != 42 && helpMode)
            return;

        // The '*' key asks whether to toggle help mode
        if (keyCode == 42) {
            // Remembers that the prompt came from this key; toggleMode and onDismiss act on the
            // answer only while this flag is set.
            pendingMenuKey = true;
            if (helpMode)
                new AlertScreen("", Messages.helpModeOffText, Messages.helpModeOffPrompt, Messages.statusLabel, this).show();
            else
                new AlertScreen("", Messages.helpModeOnText, Messages.helpModeOnPrompt, Messages.statusLabel, this).show();
        }
        else if (keyCode == -11) {
            // Under MIDP, Display.setCurrent(null) asks for the application to be moved to the
            // background; any exception here is ignored.
            try {
                Visto.getInstance();
                Visto.myDisplay.setCurrent(null);
            }
            catch (Exception ex) {
            }
        }
        else {
            // Any other key outside help mode goes to the list superclass.
            super.keyPressed(keyCode);
        }
    }



    /**
     * Apply an update action to the UI for the specified item using
     * the UpdateRecord argument.
     * @param   item        Item whose UI setup is being updated
     * @param   record      UpdateRecord with the item state being updated
     * @param   o           Type of operation performed
     */
    private void applyUpdate(SyncItem item, UpdateRecord record, Object o) {

        // The type is matched by reference against the SyncService constants, so it must be the
        // same object passed to handleSyncEvent; any other type changes nothing but still triggers
        // a refresh.
        if (o == SyncService.ITEM_RESULT)
            setItemResult(item, record.count, record.message);
        else if (o == SyncService.ITEM_FAILED)
            markItemFailed(item);
        else if (o == SyncService.ITEM_ERROR)
            setItemError(item, record.count, record.message);
        listDirty = true;
        refreshView();

    } // End applyUpdate method



    /**
     * Handle a sync result for an item.
     * @param   item        Item that was updated
     * @param   newCount    Result code of the operation
     * @param   message     Description of the operation result
     */
    private void setItemResult(SyncItem item, int newCount, String message) {

        // Maps a result count to an item status code. 0 clears the error. 1000 becomes 512 on a
        // "VMES" server and 511 otherwise. 2000 becomes 501 for type-2 items, 902 when service
        // errors are reported, or 522 otherwise. Any other value is stored unchanged. For example,
        // 2000 on a type-1 item with reportServiceErrors off gives 522.
        int code = newCount;

        // Map the result to the status code shown for the item
        if (0 != newCount) {
            if (1000 == newCount) {
                String server = Visto.config.serverType;
                if (server.equals("VMES"))
                    code = 512;
                else
                    code = 511;
            }
            else if (2000 == newCount) {
                int type = item.type;
                if (type == 2)
                    code = 501;
                else if (Visto.config.reportServiceErrors)
                    code = 902;
                else
                    code = 522;
            }
        }

        item.setStatus(code, message);
        // Forces updateItemRow to rewrite the status text even if the unread count has not
        // changed.
        item.lastCount = -999;   // Change display row as needed

        showItemResult(item);

    } // End method setItemResult



    /**
     * Post or clear the notification for a mailbox item
     * according to its status.
     */
    private static void showItemResult(SyncItem item) {

        // Notifications are shown for mailboxes only
        if (item.type == 1 || item.type == 2) {

            // Only mailbox items reach this cast, so folder holds a MailboxFolder whose statusId
            // identifies its notifier entry.
            MailboxFolder mailbox = (MailboxFolder)item.folder;

            // Any existing type-103 entry for this mailbox is cleared before the new one is
            // posted, so each mailbox has at most one entry; onStatusEvent later maps that entry
            // back to the item by statusId.
            if (item.errorCode != 0) {
                String reason = null;
                if (item.errorCode == 501)
                    reason = Messages.serviceErrorStatus;
                else
                    reason = ErrorScreen.messageFor(item.errorCode);
                StatusNotifier.getInstance();
                StatusNotifier.clear(103, mailbox.statusId);
                StatusNotifier.getInstance();
                StatusNotifier.postItemAlert(103, mailbox.statusId,
                        mailbox.name, Messages.errorStatus, reason, 1);
            }
            else {  // Clear any previously displayed notification
                StatusNotifier.getInstance();
                StatusNotifier.clear(103, mailbox.statusId);
            }

        } // End if (item.type <--

    } // End method showItemResult



    /**
     * Handle a sync error for an item.
     */
    private void setItemError(SyncItem item, int newCount, String lastStatus) {

        // Maps an error count to a status code. 1000 and 1002 give 503 for type 2 and 521
        // otherwise, 1001 gives 501 for type 2 and 522 otherwise, 2000 gives 524, and anything
        // else is kept. For example, 1001 on a type-1 item gives 522.
        int code = newCount;
        int type = item.type;

        // Map the error to the status code shown for the item
        switch (newCount) {

            case 1000:
                code = type == 2 ? 503 : 521;
                break;
            case 1001:
                code = type == 2 ? 501 : 522;
                break;
            case 1002:
                code = type == 2 ? 503 : 521;
                break;
            case 2000:
                code = 524;
                break;

        }

        item.setStatus(code, lastStatus);
        item.lastCount = -999;   // Change display row as needed

        showItemResult(item);

    } // End method setItemError



    /**
     * Only type-3 items change, to status 523; a failure reported for any other type leaves the
     * item as it was, and no notifier entry is posted.
     */
    private static void markItemFailed(SyncItem item) {
        int type = item.type;
        if (type == 3) {
            item.setStatus(523, null);
            item.lastCount = -999;   // Change display row as needed
        }
    }



    /**
     * A configuration revision other than lastConfigId marks the header dirty, so the next paint
     * recomputes it before the screen is made current.
     */
    private void showMainScreen() {

        // Repaint the header when the configuration changed
        if (lastConfigId != Visto.config.revision) {
            synchronized (statusLock) {
                headerDirty = true;
            }
        }

        repaint();
        Visto.myDisplay.setCurrent(this);

    } // End method showMainScreen



    /**
     * Builds a fresh item array from the mailbox folders. With no folders at all, it keeps the old
     * items, turned into add-mailbox placeholders, or creates a single placeholder. Otherwise it
     * makes type-2 items for folderType 5, carries over unmatched 372 entries, sorts them, appends
     * the last folderType 6 or 10 folder as a type-1 item, and trims the unused slots.
     */
    private SyncItem[] buildItems() {

        final int margin = 2;

        MailboxFolder lastFolder = null;
        int width = listWidth - iconWidth - margin;

        // Find all mailbox folders
        Vector v_msg;
        MailboxAccess access = MailboxAccess.getInstance();
        v_msg = access.listMailboxes();
        int msgCount = v_msg.size();

        // One slot is reserved for each listed folder; folders that give no item leave empty
        // slots, which are trimmed at the end.
        int count = msgCount;
        int index = 0;
        SyncItem newItems[];

        // Create placeholder for 'Add Mailboxes'
        if (0 == msgCount) {
            // Every earlier item is kept as a placeholder with 403, except a placeholder still at
            // 0 when promptAddMailbox is off; for example, two old mailbox items become two type-5
            // entries, both with code 403.
            if (items != null && items.length != 0) {
                newItems = new SyncItem[count + items.length];
                for (int x = 0; x < items.length; x++) {
                    newItems[index] = items[x];
                    if (newItems[index].type == 5 && newItems[index].errorCode == 0 && Visto.config.promptAddMailbox) {
                        newItems[index].errorCode = 403;
                    }
                    else if (newItems[index].type != 5) {
                        newItems[index].type = 5;
                        newItems[index].errorCode = 403;
                    }
                    index++;
                }
            }
            else {
                // With no earlier items, one unnamed placeholder is created, marked 403 only when
                // the configuration asks to prompt for adding a mailbox.
                count++;
                newItems = new SyncItem[count];
                newItems[0] = new SyncItem((byte)5, "", "", (byte)0, null);
                if (Visto.config.promptAddMailbox) {
                    newItems[0].errorCode = 403;
                }
            }
        }

        // Sort/add the real mailboxes to the list
        else {
            newItems = new SyncItem[count];
            for (int i = 0; i < msgCount; i++) {
                MailboxFolder msg = (MailboxFolder)v_msg.elementAt(i);

                // Only folderType 5 becomes a listed item; a folder of type 6 or 10 is held back
                // to be appended after sorting, the last one seen wins, and other types are
                // dropped.
                if (msg.folderType != 6 && msg.folderType != 10) {
                    if (msg.folderType == 5) {
                        newItems[index++] = new SyncItem((byte)2, msg.name, FontFactory.fitText(smallFont, msg.name, width), (byte)msg.channel, msg);
                    }
                }
                else {
                    lastFolder = msg;
                }
            } // End for loop

            // Add back entries of mailboxes that could not be added
            if (items != null) {
                // Entries that failed to be added (372) are kept across reloads until a mailbox
                // with the same name appears, and each kept entry grows the array by one slot.
                for (int x = 0; x < items.length; x++) {
                    if (items[x].errorCode == 372) {
                        boolean isFound = false;
                        for (int y = 0; y < index; y++) {
                            if (newItems[y].name.equals(items[x].name)) {
                                isFound = true;
                            }
                        }
                        if (!isFound) {
                            count++;
                            SyncItem newItems2[] = new SyncItem[count];
                            // All count - 1 earlier slots are copied, including unused ones, so
                            // the free slots after index stay available for lastFolder.
                            System.arraycopy(newItems, 0, newItems2, 0, count - 1);
                            newItems = newItems2;
                            newItems2[index++] = items[x];
                        }
                    }
                }
            }

            // Only the first index entries are sorted, leaving out the unused slots and the type-1
            // item appended below.
            sortItems(newItems, index);

            // Add the remaining folder after the sorted mailboxes
            if (null != lastFolder) {
                newItems[index++] = new SyncItem((byte)1, lastFolder.name, FontFactory.fitText(smallFont, lastFolder.name, width), (byte)lastFolder.channel, lastFolder);
            }

            // Drop the slots of folders that are not listed, so every item counted is set
            if (index < count) {
                // Example: three folders of types 5, 6 and 7 reserve three slots; the loop fills
                // one, lastFolder fills the second, the type-7 folder fills none, and the array is
                // cut to two.
                SyncItem newItems2[] = new SyncItem[index];
                System.arraycopy(newItems, 0, newItems2, 0, index);
                newItems = newItems2;
            }

        }

        // Clear the mailbox list
        v_msg.removeAllElements();

        return newItems;

    } // End buildItems method



    /**
     * Find the mailbox item with the given unique identifier.
     * @param   mailboxUid  Unique identifier corresponding to the target mailbox.
     * @return  SyncItem    Item object reference, or null.
     */
    private SyncItem findItemByMailbox(int mailboxUid) {

        // Takes no lock itself, because its caller applyUpdates already holds itemsLock. A
        // placeholder's folder is null, which casts without error, and the type test stops before
        // uid is read.
        for (int i = 0; i < itemCount; i ++) {
            SyncItem item = items[i];
            MailboxFolder mailbox = (MailboxFolder)item.folder;
            if ((item.type == 1 || item.type == 2) &&
                    mailbox.uid == mailboxUid) {
                return items[i];
            }
        }

        return null;

    } // End method findItemByMailbox



    /**
     * Removes the main command set before updateCommands installs it again; syncNowCommand and the
     * connect and disconnect commands are removed only in help mode.
     */
    private void removeMainCommands() {
        removeCommand(backCommand);
        removeCommand(exitCommand);
        removeCommand(addAccountCommand);
        removeCommand(refreshCommand);
        removeCommand(aboutCommand);
        removeCommand(helpCommand);
        removeCommand(manageCommand);
        removeCommand(optionsCommand);
    }



    /**
     * The two request methods only set flags; updateCommands does the work on the next paint.
     */
    private static synchronized void requestMenuRebuild() {
        menuRebuildRequested = true;
    }



    private static synchronized void requestMenuReset() {
        menuResetRequested = true;
    }



    /**
     * Rebuilds the menu for the current mode between beginCommandUpdate and endCommandUpdate. Help
     * mode leaves only infoCommand. Otherwise the main set is reinstalled when a reset was
     * requested or the selection moved between notifier rows and other rows; the conditional
     * commands are then added and both request flags are cleared.
     */
    private synchronized void updateCommands() {

        beginCommandUpdate();

        if (helpMode) {
            removeMainCommands();
            removeCommand(syncNowCommand);
            removeCommand(connectCommand);
            removeCommand(disconnectCommand);
            addCommand(infoCommand);
        }
        else {
            removeCommand(infoCommand);
            int item = super.selectedIndex;

            // With headerCount 1 and two notifier entries, rows 1 and 2 count as notifier rows;
            // row 0 and rows from 3 onward take the other branch.
            if (statusItems != null &&
                    item > headerCount-1 && item < (statusItems.length+headerCount)) {
                if (menuResetRequested || !hasBackCommand) {
                    removeMainCommands();
                    addCommand(backCommand);
                    addCommand(exitCommand);
                    addCommand(helpCommand);
                    addCommand(aboutCommand);
                    hasBackCommand = true;
                }
            }
            else {
                if (menuResetRequested || hasBackCommand) {
                    removeMainCommands();
                    addCommand(backCommand);
                    addCommand(exitCommand);
                    addCommand(helpCommand);
                    addCommand(aboutCommand);
                    hasBackCommand = false;
                }
            }

            if (menuRebuildRequested)
                rebuildMenu();

            if (Config.getInstance().isSubscribed())
                addCommand(addAccountCommand);

            RefreshManager.getInstance();
            if (RefreshManager.isAvailable())
                addCommand(refreshCommand);

            addBaseCommands();

            // Display the manage menu option based on subscription configuration
            EulaManager eula = EulaManager.getInstance();
            // manageCommand is offered only with a payment plan, a subscription (state other than
            // 7), and neither the offline nor the pending-refresh flag that updateStatusText sets
            // for codes 164 and 161.
            if (eula.paymentPlanEnabled &&
                    syncState != 7 &&
                    !eula.offline &&
                    !eula.pendingRefresh) {
                addCommand(manageCommand);
            }

            menuResetRequested = false;
            menuRebuildRequested = false;
        }

        endCommandUpdate();

    } // End method updateCommands



    //////////////////////////   INITIALIZATION   ////////////////////////
    ///////////////////////////////////////////////////////////////////////

    private void init() {

        // Runs once from the constructor. The order matters: the EULA command label and the header
        // image are set first, then the listeners are registered and the first state is chosen,
        // then the items are loaded and the calendar and reminder sources are looked up, and
        // finally the notifier listeners are added.
        clearHeaders();

        // Label the EULA command according to the payment plan
        EulaManager eula = EulaManager.getInstance();
        if (eula.paymentPlanEnabled) {
            eulaCommand = new Command(Messages.planLabel, Command.SCREEN, 3);
        }
        else {
            eulaCommand = new Command(Messages.eulaLabel, Command.SCREEN, 3);
        }

        Image images[] = new Image[1];
        int index = 27;
        images[0] = FontFactory.getImage(index);
        setImages(images);

        // Install a SyncListener to update the display
        SyncService.getInstance();
        // One listener registration per event type that handleSyncEvent dispatches on; an event
        // type not registered here never reaches this screen.
        SyncService.addListener(SyncService.SYNC_STATUS, this);
        SyncService.addListener(SyncService.CLEAR_ERRORS, this);
        SyncService.addListener(SyncService.ITEM_RESULT, this);
        SyncService.addListener(SyncService.ITEM_FAILED, this);
        SyncService.addListener(SyncService.ITEM_ERROR, this);
        SyncService.addListener(SyncService.MAILBOX_FOUND, this);
        SyncService.addListener(SyncService.MANAGE_MAILBOXES, this);
        SyncService.addListener(SyncService.FOLDER_UPDATE, this);
        SyncService.addListener(SyncService.FOLDER_REFRESH, this);
        SyncService.addListener(SyncService.TASK_REFRESH, this);
        SyncService.addListener(SyncService.MAILBOX_ADD_FAILED, this);

        // Set the initial sync state
        if (Visto.config.isSubscribed()) {
            if (Visto.config.syncActive) {
                syncState = 1;
            }
            else {
                syncState = 0;
                lastSyncTime = Config.getInstance().lastSyncTime;
            }
        }
        else {
            syncState = 7;
        }

        // List box initialization
        super.headerEnabled = true;
        // Both flags are requested so that the first updateCommands installs the full command set.
        requestMenuRebuild();
        requestMenuReset();

        // Set command listener and title
        this.setCommandListener(this);
        this.setTitle(Messages.appTitle);

        // Get list of mailboxes and sync status
        loadItems(false);

        // Initialize local references to the reminder task list and calendar summary
        try {
            // If the lookup throws ProtocolException, both references stay null and updateItemRow
            // then reports a count of 0 for calendar and reminder rows.
            DataStoreFolder root = DataStoreFolder.getRoot();
            calendarSummary = (CalendarSummary)root.findChildByType(8);
            reminderTasks = (EventFolder)root.findChildByType(9);
        }
        catch (ProtocolException gfe) {
        }

        // Register for status notifier events
        StatusNotifier.getInstance();
        // These are the three notifier types that showStatusAlert and showItemResult post and that
        // onStatusEvent handles.
        StatusNotifier.addListener(100, this);
        StatusNotifier.addListener(103, this);
        StatusNotifier.addListener(104, this);

    } // End init method



    /**
     * Builds the header row once, then rebuilds the items and rows under itemsLock. Without
     * forceLoad this happens only on the first call, recognised by headerRows still being null.
     */
    private void loadItems(boolean forceLoad) {

        synchronized(itemsLock) {

            // Without forceLoad the list is only built once
            if (!forceLoad)
                if (null != headerRows)
                    return;

            // The header row starts with blank text and icon 27; refreshView fills in the status
            // text later.
            if (null == headerRows) {
                headerRows = new ListRow[headerCount];
                headerRows[0] = new ListRow("", "", "");
                headerRows[0].image = FontFactory.getImage(27);
            }

            SyncItem oldItems[] = items;
            items = buildItems();   // Sorts and adds the 'Add Mailboxes' placeholder
            if (null != items)
                itemCount = items.length;

            // Create the item row views
            if (0 != itemCount) {

                if (null != oldItems) {

                    int oldCount = oldItems.length;

                    for (int i = 0; i < itemCount; i++) {

                        // Keep the status of matching items from the old list
                        SyncItem curItem = items[i];
                        for (int j = 0; j < oldCount; j++) {
                            SyncItem oldItem = oldItems[j];
                            // An item keeps its old status only when the type and channel match
                            // and folder is the very same object; a reloaded folder object resets
                            // the item to a clean state.
                            if (curItem.type == oldItem.type &&
                                    curItem.channel == oldItem.channel &&
                                    curItem.folder == oldItem.folder) {
                                curItem.errorCode = oldItem.errorCode;
                                curItem.detail = oldItem.detail;
                                break;
                            }
                        }

                    } // End for loop

                } // End if (null != oldItems

                itemRows = new ListRow[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    SyncItem item = items[i];
                    itemRows[i] = new ListRow(item.name, "", "");
                }
            }

            // The header and item rows are installed at once; refreshView replaces them later with
            // rebuildRows, which inserts the notifier rows.
            addRows(headerRows, itemRows, true, false);
            listDirty = true;

            // Removes references from the old array
            if (null != oldItems) {
                // Only the old array slots are cleared; item objects that buildItems reused stay
                // in use in the new array.
                for (int i = 0; i < oldItems.length; i++)
                    oldItems[i] = null;
            }

        } // End synchronized block

    } // End loadItems method



    /**
     * Builds the account form on first use with the logo, the heading, the user name and three
     * info lines; later calls show the same form, so the user name stays the one read the first
     * time.
     */
    private void showAccountInfo() {

        if (accountForm == null) {

            accountForm = new Form(Messages.aboutLabel);
            accountForm.setCommandListener(this);
            accountForm.addCommand(okCommand);
            accountForm.addCommand(feedbackCommand);
            accountForm.addCommand(eulaCommand);

            // Show logo
            Image logo = FontFactory.getImage(18);
            FontFactory.appendImage(accountForm, logo, 771);

            FontFactory.appendText(accountForm, Messages.accountHeading, 771, FontFactory.getLargeFont());

            // Display user name
            StringBuffer buffer = new StringBuffer();
            buffer.append(Messages.userLabel);
            buffer.append(Messages.labelSeparator);
            buffer.append(Visto.config.userName);
            FontFactory.appendText(accountForm, buffer.toString(), 771, FontFactory.getLargeFont());

            // Display second image
            Image vistoIcon = FontFactory.getImage(19);
            FontFactory.appendImage(accountForm, vistoIcon, 771);

            // Display info lines
            FontFactory.appendText(accountForm, Messages.accountInfoTop, 515, FontFactory.getDetailFont());
            FontFactory.appendText(accountForm, Messages.accountInfoMiddle, 515, FontFactory.getDetailFont());
            FontFactory.appendText(accountForm, Messages.accountInfoBottom, 515, FontFactory.getDetailFont());

        }

        Visto.myDisplay.setCurrent(accountForm);

    } // End showAccountInfo method



    /**
     * Opens an item from the list.
     */
    private void openItem(SyncItem item) {

        // Types 0 and 5 do nothing. Type 3 starts SyncHelper or the local sync screen depending on
        // calendarSyncMode, type 4 starts SyncHelper only when reminderSyncMode is 1, and mailbox
        // types switch to the matching tab before showing the mailbox.
        switch (item.type) {

            case 0:
                return;

            case 3:
                if (Config.getInstance().calendarSyncMode == 1)
                    SyncHelper.getInstance().start();
                else
                    LocalSyncScreen.getInstance().show();
                break;

            case 4:
                if (Config.getInstance().reminderSyncMode == 1)
                    SyncHelper.getInstance().start();
                break;

            case 1:
            case 2:
                MailboxFolder mailbox = (MailboxFolder)item.folder;

                // Find the index for the mailbox folder in the TabMailboxMap
                Enumeration e = Visto.TabMailboxMap.keys();
                // The tab index is found by comparing each map value with equals; if no tab
                // matches, -1 is passed to selectTab and stored in currentTabItem.
                int loc = -1;
                while (e.hasMoreElements()) {
                    Integer i = (Integer)e.nextElement();
                    if (Visto.TabMailboxMap.get(i).equals(mailbox)) {
                        loc = i.intValue();
                        break;
                    }
                }
                visto.currentTabItem = loc;
                TabManager.getInstance().selectTab(loc);
                // Opens the same "i" special folder whose unviewed count updateItemRow shows on
                // the row.
                visto.showMailFolder((MailboxFolder) item.folder, "i");
                break;

            case 5:
                return;

        } // End switch (item.type <--

    } // End openItem method



    /**
     * Checks for errors before opening an item from the list.
     */
    private void openItemAt(int index) {

        // Read item info in a synchronized block
        SyncItem item;
        // Reads the item under itemsLock, then decides what opening means. Placeholders without a
        // reportable error stop early. Code 115 in state 5 shows its error screen, a disabled
        // channel before a completed sync shows unavailableForm, and other errors get their own
        // screens. Only then is a mailbox or task item opened.
        int itemError;
        String itemStatus;
        boolean isNonUrlMailbox = false;
        boolean showItemError = false;

        synchronized (itemsLock) {
            itemError = (item = items[index]).errorCode;
            itemStatus = item.detail;
            if (item.type == 5)
                isNonUrlMailbox = true;

            // Store the selected item for later use
            selectedItem = item;

            // 372 marks an entry that could not be added; it is never reported from here, so such
            // a placeholder returns at the check below.
            if (0 != itemError)
                if (372 != itemError)
                    showItemError = true;
        }

        // Example: a placeholder with 403 passes this check, skips the channel test because it is
        // a placeholder, and opens the mailbox manager in Add mode.
        if (isNonUrlMailbox && !showItemError)
            return;

        // Read sync state and status in a synchronized block
        int syncState2;
        int statusCode2;

        synchronized (statusLock) {
            syncState2 = syncState;
            statusCode2 = statusCode;
        }

        if (syncState2 == 5 && statusCode2 == 115) {
            Visto.myDisplay.setCurrent(new ErrorScreen(0, statusCode2));
            return;
        }

        // Channel state 1 counts as enabled; before a completed sync, items on any other channel
        // state lead to unavailableForm.
        boolean enabled = SyncService.channels[item.channel].getState() == 1;

        if (syncState2 != 3 && !isNonUrlMailbox && !enabled) {
            // The unavailable form is built once and reused; its open and retry commands act on
            // the selectedItem stored above.
            if (null == unavailableForm) {
                unavailableForm = new Form(Messages.unavailableTitle);
                unavailableForm.append(Messages.unavailableMessage);
                unavailableForm.addCommand(openCommand);
                unavailableForm.addCommand(retryCommand);
                unavailableForm.setCommandListener(this);
            }
            Visto.myDisplay.setCurrent(unavailableForm);
            return;
        }

        // Process errors based on the error code
        if (showItemError) {

            if (itemError == 403) {
                String mode = "Add";
                visto.mailboxManageMode = mode;
                MailboxManager.getInstance().show(5);
            }
            else if (itemError == 902) {
                MailboxManager.getInstance().show(2);
            }
            else if (itemError == 903) {
                SyncHelper.getInstance().start();
            }
            else {
                Hashtable subs = null;
                // The item's detail text replaces the "<%P0%>" marker in the error message; with
                // no detail, no substitution table is passed.
                if (null != itemStatus) {
                    subs = new Hashtable();
                    subs.put("<%P0%>", itemStatus);
                }
                ErrorScreen errorScreen = new ErrorScreen(0, itemError, subs);
                // No retry for these errors
                boolean showRetry = true;
                // Codes 371, which MAILBOX_FOUND entries carry, and 531 show their error without a
                // retry option.
                if (itemError == 371 ||
                        itemError == 531) {
                    showRetry = false;
                }
                errorScreen.retryEnabled = showRetry;
                Visto.myDisplay.setCurrent(errorScreen);
            }

            return;

        }  // End handle distinct error types <--

        if (item.type == 1) {

            MailboxFolder mailboxFolder = (MailboxFolder) item.folder;
            // A type-1 folder with accessState 21 is not opened and gets error 504 without retry;
            // type-2 mailboxes are opened without this check.
            if (mailboxFolder.accessState != 21) {
                openItem(item);
                return;
            }

            ErrorScreen errorScreen = new ErrorScreen(0, 504, null);
            errorScreen.retryEnabled = false;
            Visto.myDisplay.setCurrent(errorScreen);
        }
        else {
            openItem(item);
        }

    } // End openItemAt method



    /**
     * Handles a selection of the header row or of the type-100 notifier entry. Failure states
     * route by code to ConfigScreen, the connect prompt, the offline screen or a plain
     * ErrorScreen; other states show an information screen, except the idle setup case, which
     * opens ConfigScreen.
     */
    private void handleStatusOpen() {

        // Read the sync state and status code in a synchronized block
        int syncState2;
        int statusCode2;
        // Both fields are copied under statusLock so that the decisions below see one consistent
        // pair even if setStatus runs meanwhile.
        synchronized (statusLock) {
            syncState2 = syncState;
            statusCode2 = statusCode;
        }

        if (syncState2 == 4 || syncState2 == 5) {
            if (Visto.config.setupMode &&
                    Visto.config.setupPending &&
                    !Visto.config.setupDone &&
                    statusCode2 == 160) {
                ConfigScreen screen = ConfigScreen.getInstance();
                screen.show();
            }
            else if (statusCode2 == 161) {
                EulaManager eula = EulaManager.getInstance();
                // The EulaManager flags are set here as well as in updateStatusText, so opening
                // the status also hides manageCommand for codes 161 and 164.
                eula.pendingRefresh = true;
                eula.showConnectPrompt(Visto.myDisplay.getCurrent());
            }
            else if (statusCode2 == 164) {
                EulaManager eula = EulaManager.getInstance();
                eula.offline = true;
                eula.showOfflineScreen();
            }
            else {
                ErrorScreen errScreen = new ErrorScreen(0, statusCode2);
                Visto.myDisplay.setCurrent(errScreen);
            }
            return;
        } // End if (syncState2 == 4 ||

        String title = Messages.statusInfoTitle;
        String message = null;
        // States without a case (4 and 5 have already returned) leave message null, and nothing is
        // shown.
        switch (syncState2) {

            case 0:
                message = Messages.idleInfo;
                break;
            case 1:
            case 2:
                message = Messages.syncingInfo;
                break;
            case 3:
                message = Messages.completeInfo;
                break;
            case 7:
                message = Messages.notSubscribedInfo;
                break;
            case 6:
                message = Messages.offlineInfo;
                break;
        } // End switch

        if (Visto.config.setupMode &&
                Visto.config.setupPending &&
                !Visto.config.setupDone &&
                syncState2 == 0) {
            ConfigScreen screen = ConfigScreen.getInstance();
            screen.show();
        }
        else if (null != message && 0 != message.length()) {
            ErrorScreen statusScreen = new ErrorScreen(4, title, message);
            Visto.myDisplay.setCurrent(statusScreen);
        }

    } // End handleStatusOpen method



    /**
     * Displays the main menu About screen.
     */
    private void showAbout() {

        // Recreated on every call, so aboutForm always refers to the form currently shown, which
        // commandAction compares when OK is pressed.
        aboutForm = new Form(Messages.aboutTitle);
        aboutForm.addCommand(okCommand);
        aboutForm.setCommandListener(this);

        StringItem strItem = new StringItem("", Messages.aboutText);
        strItem.setLayout(StringItem.LAYOUT_LEFT | StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
        strItem.setFont(FontFactory.getLargeFont());
        aboutForm.append(strItem);

        Visto.myDisplay.setCurrent(aboutForm);

    } // End showAbout method



    /**
     * Displaying the feedback information
     */
    private void showFeedback() {

        // Built once and reused; OK on it returns to the account form.
        if (feedbackForm == null) {

            feedbackForm = new Form(Messages.feedbackLabel);
            feedbackForm.addCommand(okCommand);
            feedbackForm.setCommandListener(this);

            FontFactory.appendText(feedbackForm, Messages.feedbackText, 769, FontFactory.getLargeFont());

        }

        Visto.myDisplay.setCurrent(feedbackForm);

    } // End showFeedback



    /**
     * Handles selection of the current row.
     */
    private void onSelect() {

        // Rows are laid out as the header, then the notifier entries, then the items. With
        // headerCount 1 and two notifier entries, row 4 gives itemIndex 3, which is past the
        // entries, so openItemAt(1) is called. statusItems must already have been set by
        // rebuildRows.
        int item = super.selectedIndex;

        // Row 0 is the sync status header
        if (0 == item) {
            handleStatusOpen();
        }
        else {
            // Locate the corresponding data object
            int itemIndex;
            if ((itemIndex = item - headerCount) < statusItems.length) {
                StatusNotifier.select(statusItems[itemIndex]);
            }
            else {
                openItemAt(itemIndex - statusItems.length);
            }
        }

    } // End method onSelect



    /**
     * Sort the first itemCount entries of a SyncItem array
     * @param   items       The items to be sorted
     * @param   itemCount   Number of entries to sort
     */
    private static void sortItems(SyncItem items[], int itemCount) {

        // Selection sort on sortKey in ascending order: each pass finds the smallest remaining key
        // and swaps it into place only when it is not already there. Equal keys may change their
        // relative order. Entries at or past itemCount are never read, so unused null slots are
        // allowed.
        int i,j,k;
        SyncItem t;

        for(i = 0; i < itemCount - 1; i++){
            t = items[k = i];
            for(j = i + 1; j < itemCount; j++)
                if (items[j].sortKey.compareTo(t.sortKey) < 0) {
                    t = items[k = j];
                }
            if (k != i) {
                t = items[i];
                items[i] = items[k];
                items[k] = t;
            }
        }

    } // End sortItems method



    /**
     * Updates the icon and text of the row for the specified SyncItem.
     */
    private void updateItemRow(int updateIndex) {

        // Sets one row's icon, heading and status text from its item. Error text is used only when
        // the item has an error code and the last sync completed; otherwise the row shows counts
        // or state text. Callers hold itemsLock, while syncState and statusCode are read without
        // statusLock.
        SyncItem item = items[updateIndex];
        String heading = item.displayName;
        String status = "";
        boolean isNewStatus = true;
        Image image = null;
        int byteY = item.type;

        // Check for initialization and valid channel number
        byte channelNumber = item.channel;
        // Channel 0 is treated as disabled without looking up SyncService.channels.
        boolean channelEnabled = 0 == channelNumber ?
                false : SyncService.channels[channelNumber].enabled;

        boolean showStatus = syncState == 3;

        int itemError = item.errorCode;
        // Despite its name, itemValid is true when the item has a non-zero error code.
        boolean itemValid = itemError != 0;

        // The second icon of each pair is used only for a completed sync
        // of an enabled channel without error
        boolean isSyncing;
        // The second image of each pair is chosen only when the sync completed, the channel is
        // enabled and the item has no error; in every other case the first is used.
        if (showStatus && channelEnabled && !itemValid) {
            isSyncing = false;
        }
        else {
            isSyncing = true;
        }

        // Types 1, 2 and 5 share the mailbox image pair; type 0 falls through and gets no image.
        switch (byteY) {

            case 1:
            case 2:
                if (isSyncing)
                    image = FontFactory.getImage(29);
                else
                    image = FontFactory.getImage(28);
                break;
            case 3:
                if (isSyncing)
                    image = FontFactory.getImage(25);
                else
                    image = FontFactory.getImage(24);
                break;
            case 4:
                if (isSyncing)
                    image = FontFactory.getImage(23);
                else
                    image = FontFactory.getImage(22);
                break;
            case 5:
                if (isSyncing)
                    image = FontFactory.getImage(29);
                else
                    image = FontFactory.getImage(28);
                break;
        }

        if (itemValid && showStatus) {
            // A placeholder marked 403 replaces its heading with the add-mailbox title; every
            // other case keeps the fitted display name as the heading.
            if (item.type == 5 && itemError == 403) {
                heading = Messages.addMailboxTitle;
                status = Messages.addMailboxStatus;
            }
            else if (item.type == 5 && itemError == 372)
                status = Messages.unavailableStatus;
            else if (itemError == 521)
                status = Messages.internetErrorStatus;
            else if (itemError != 511 && itemError != 512) {
                // Codes 511 and 512 share the service-error text with 501; 521 gets the internet
                // text and any unlisted code gets the generic error text.
                if (itemError == 902)
                    status = Messages.serviceDisabledStatus;
                else if (itemError == 903)
                    status = Messages.syncPendingStatus;
                else if (itemError == 501)
                    status = Messages.serviceErrorStatus;
                else
                    status = Messages.errorStatus;
            }
            else
                status = Messages.serviceErrorStatus;
        } // End if (itemValid &&
        else {
            int count = 0;
            switch (byteY) {

                case 1:
                case 2: {
                    MailboxFolder mailbox = (MailboxFolder) item.folder;
                    // While state 5 with code 115 holds, every mailbox row shows the service-error
                    // text instead of its count.
                    if (syncState == 5 && statusCode == 115) {
                        status = Messages.serviceErrorStatus;
                        break;
                    }
                    if (mailbox.accessState == 21) {
                        status = Messages.unavailableStatus;
                        break;
                    }
                    MailboxAccess access = MailboxAccess.getInstance();
                    MailFolder inboxFolder = access.findSpecialFolder(mailbox, "i");
                    if (null != inboxFolder) {
                        // The inbox items are read once per item, with a failure ignored, so that
                        // unviewedCount is filled in before it is read.
                        if (!item.loaded) {
                            try {
                                inboxFolder.getItems();
                                item.loaded = true;
                            } catch (ProtocolException e) {
                            }
                        }
                        int unviewdMessageCount = inboxFolder.unviewedCount;
                        // Skip updating the text if the count is unchanged
                        if (unviewdMessageCount == item.lastCount) {
                            isNewStatus = false;
                            break;
                        }
                        item.lastCount = unviewdMessageCount;
                        // A count of -1 or 0 falls through to the no-new-messages text; for
                        // example, 3 shows as "3" followed by the plural suffix.
                        if (unviewdMessageCount != -1 && unviewdMessageCount != 0) {
                            if (unviewdMessageCount == 1)
                                status = unviewdMessageCount + Messages.newMessageSuffix;
                            else
                                status = unviewdMessageCount + Messages.newMessagesSuffix;
                            break;
                        }
                    }
                    status = Messages.noNewMessages;
                    break;
                }

                case 3:
                    // While channel 3 is in state 1 the row shows the pending text without
                    // touching lastCount, so the count is recomputed once the state changes.
                    if (SyncService.channels[3].getState() == 1) {
                        status = Messages.syncPendingStatus;
                        break;
                    }
                    if (null != calendarSummary)
                        count = calendarSummary.getCount();
                    // Skip updating the text if the count is unchanged
                    if (count == item.lastCount) {
                        isNewStatus = false;
                        break;
                    }
                    item.lastCount = count;
                    // A count of -1 shows an empty status line, unlike mailboxes, where -1 shows
                    // the no-new-messages text.
                    if (count == -1)
                        status = "";
                    else if (count == 0)
                        status = Messages.noCalendarItems;
                    else if (count == 1)
                        status = count + Messages.calendarItemSuffix;
                    else
                        status = count + Messages.calendarItemsSuffix;
                    break;

                case 4:
                    // Same flow as the calendar row, using channel 4 and the reminder folder's
                    // item count.
                    if (SyncService.channels[4].getState() == 1) {
                        status = Messages.syncPendingStatus;
                        break;
                    }
                    if (null != reminderTasks)
                        count = reminderTasks.itemCount;
                    // Skip updating the text if the count is unchanged
                    if (count == item.lastCount) {
                        isNewStatus = false;
                        break;
                    }
                    item.lastCount = count;
                    if (count == -1)
                        status = "";
                    else if (count == 0)
                        status = Messages.noReminders;
                    else if (count == 1)
                        status = count + Messages.reminderSuffix;
                    else
                        status = count + Messages.remindersSuffix;
                    break;

                case 5:
                    // A placeholder reaches this branch when it has no error or when the sync has
                    // not completed; 403 placeholders show the generic add-mailboxes hint until a
                    // completed sync.
                    if (syncState == 5 && statusCode == 115) {
                        heading = Messages.updatingTitle;
                        status = Messages.unavailableStatus;
                        break;
                    }
                    if (itemError == 372) {
                        status = Messages.unavailableStatus;
                        break;
                    }
                    heading = Messages.addMailboxesTitle;
                    status = Messages.addMailboxesHint;
                    break;
            }

        }

        // Update specific row elements
        itemRows[updateIndex].image = image;
        itemRows[updateIndex].setText(0, heading);
        if (isNewStatus) {
            itemRows[updateIndex].setText(1, status);
        }

    } // End updateItemRow method



    /**
     * Brings the header and item rows up to date from the dirty flags and then reinstalls all
     * rows. The two locks are taken one after the other, never nested, so a thread holding only
     * itemsLock can still enter here.
     */
    private void refreshView() {

        // The first call computes the header text even if no status event has arrived yet.
        if (!statusReady) {
            updateStatusText();
            headerDirty = true;
        }

        // Refresh the status header if necessary
        synchronized (statusLock) {
            if (headerDirty) {
                headerRows[0].image = FontFactory.getImage(headerIconIndex);
                StringBuffer sb = new StringBuffer(32);
                sb.append(statusTitle);
                headerRows[0].setText(0, sb.toString());
                headerRows[0].setText(1, statusMessage);
            }
            // Cleared whether or not a redraw happened, under the same lock that setStatus uses to
            // set it.
            headerDirty = false;
        }

        // Refresh the item rows
        synchronized (itemsLock) {
            if (listDirty) {
                // All rows are recomputed together; updateItemRow keeps the second line of any row
                // whose count has not changed.
                for (int i = 0; i < itemCount; i++)
                    updateItemRow(i);
                listDirty = false;
            }
        }

        // Runs on every refresh, so notifier entries that were added or cleared appear even when
        // neither dirty flag was set.
        rebuildRows();

    } // End refreshView method



    /**
     * Collects the current notifier entries and places their rows before the item rows. This
     * order, with headerCount header rows in front, is what onSelect and updateCommands use to map
     * a selected index back to an entry or an item.
     */
    private void rebuildRows() {

        // Status notifier entries are shown before the items
        StatusNotifier.getInstance();
        statusItems = StatusNotifier.getEvents(11, "Status");
        ListRow sRows[] = StatusNotifier.toRows(statusItems);
        // A null row array counts as zero notifier rows.
        int statusCount = sRows == null ? 0 : sRows.length;

        ListRow allRows[] = new ListRow[statusCount + itemRows.length];

        if (null != sRows)
           System.arraycopy(sRows, 0, allRows, 0, statusCount);

        System.arraycopy(itemRows, 0, allRows, statusCount, itemRows.length);

        addRows(headerRows, allRows, true, false);

    } // End method rebuildRows



    /**
     * Redisplays the list after a data change, but only when it is already the current screen and
     * no command has handed control elsewhere. During the first 5000 ms after an automatic start
     * nothing is redisplayed.
     */
    private void autoOpenIfIdle() {

        // Do nothing during the first 5 seconds after an automatic start
        if (visto.clientAutoStarted &&
            System.currentTimeMillis() - visto.startupTime < 5000L)
            return;

        // Redisplay the main screen if it is current and no command is pending
        Displayable current = Visto.myDisplay.getCurrent();
        if (current == this && !commandPending) {
            // Marks this call so that onResume ignores it if the screen is hidden by then.
            skipNextRepaint = true;
            onResume();
        }

    } // End method autoOpenIfIdle



    /**
     * With action 1, clears code 511 from mailbox (type 1), calendar and reminder items; any other
     * action leaves the items untouched. The caller then sets listDirty so the rows are redrawn.
     */
    private void clearRetryFlags(int action) {

        // Clear error 511 from items when action is 1
        if (items != null && items.length != 0) {
            int length = items.length;
            for(int x=0;x<length;++x) {
                SyncItem item = items[x];
                if (action == 1 && item.errorCode == 511 && (item.type == 1 || item.type == 3 || item.type == 4)) {
                    item.errorCode = 0;
                }
            }
        }

    } // End clearRetryFlags method



    /**
     * Requires a selectedItem whose folder is a MailboxFolder, which openItemAt or onStatusEvent
     * sets; it opens the mailbox manager in Edit mode for that mailbox's uid.
     */
    public final void editMailbox(Displayable nextScreen) {
        // Edit the item most recently selected
        MailboxFolder mailBox = (MailboxFolder)selectedItem.folder;
        String mode = "Edit";
        visto.mailboxManageMode = mode;
        MailboxManager.getInstance().edit(mailBox.uid, nextScreen);
    }



    /**
     * Handle a sync event.
     * @param   event       Type of event.
     * @param   data        Event data.
     */
    public final void handleSyncEvent(Object event, Object data) {

        // Event types are compared by reference against the SyncService constants registered in
        // init, so only those exact Integer objects are recognised.
        Integer owner = (Integer)event;

        if (owner == SyncService.SYNC_STATUS) {
            final SyncResult result = (SyncResult)data;
            // Only results with scope 0 change the screen's overall status; any other scope is
            // ignored here.
            int code = result.scope;
            if (0 == code)
                setStatus(result.state, result.code);
        }
        else if (owner == SyncService.CLEAR_ERRORS) {
            int code = ((Integer)data).intValue();
            clearRetryFlags(code);
            setListDirty(true);
        }
        else if (owner == SyncService.ITEM_RESULT || owner == SyncService.ITEM_FAILED ||
                 owner == SyncService.ITEM_ERROR) {
            applyUpdates(data, owner);
        }
        else if (owner == SyncService.MAILBOX_FOUND) {

            NamedValue nv = (NamedValue)data;
            // A found mailbox enters the list as a placeholder with code 371, and addItem lets it
            // take the place of a placeholder with the same name.
            SyncItem info = new SyncItem((byte)5, nv.name, (byte)0, null);
            info.errorCode = 371;

            addItem(info);
        }
        // Handle add mailbox errors
        else if (owner == SyncService.MAILBOX_ADD_FAILED) {
            String name = (String)data;
            SyncItem info = new SyncItem((byte)5, name, (byte)0, null);
            // A failed add is kept as a 372 placeholder; updateItemRow shows it as unavailable and
            // buildItems keeps it until a real mailbox of that name is listed.
            info.errorCode = 372;
            addItem(info);
        }
        else if (owner == SyncService.MANAGE_MAILBOXES) {
            manageMailboxes();
        }

    } // End handleSyncEvent method



    /**
     * Handle the selection of a status notifier entry.
     * @param   event       The selected entry
     */
    public final void onStatusEvent(StatusEvent event) {

        // Type 100 is the overall status entry, type 103 a per-mailbox entry matched by statusId,
        // and type 104 the entry cleared and replaced with the 115 error screen.
        if (event.type == 100) {
            handleStatusOpen();
        }
        else if (event.type == 103) {
            int mailboxId = event.id;
            for (int i=0; i<itemCount; i++) {

                SyncItem item = items[i];
                if (item.type != 1 && item.type != 2)
                    continue;

                MailboxFolder mailbox = (MailboxFolder)item.folder;
                if (mailbox.statusId == mailboxId) {

                    // A mailbox with code 902 opens the mailbox manager instead of an error
                    // screen, as openItemAt does for the same code.
                    if (item.errorCode == 902) {
                        MailboxManager.getInstance().show(2);
                        return;
                    }

                    Displayable tempScreen = null;
                    synchronized (itemsLock) {
                        selectedItem = items[i];
                    }

                    // As in openItemAt, the item's detail text fills the "<%P0%>" marker in the
                    // error message.
                    String reason = selectedItem.detail;   // Extra message text
                    Hashtable subs = null;
                    if (null != reason) {
                        subs = new Hashtable();
                        subs.put("<%P0%>", reason);
                    }
                    tempScreen = new ErrorScreen(0, item.errorCode, subs);
                    Visto.myDisplay.setCurrent(tempScreen);
                    return;
                }
            }
        }
        else if (event.type == 104) {
            StatusNotifier.clearType(104);
            ErrorScreen screen = new ErrorScreen(0, 115);
            Visto.myDisplay.setCurrent(screen);
        }

    } // End method onStatusEvent



    /**
     * Toggle help mode after the '*' key prompt was confirmed.
     */
    public final void toggleMode() {

        // Acts only when the prompt was opened by the '*' key, clearing the flag so that a second
        // confirmation does nothing.
        if (pendingMenuKey) {

            pendingMenuKey = false;
            helpMode = !helpMode;
            // Both requests are needed so that updateCommands swaps the whole command set for the
            // new mode on the next paint.
            requestMenuReset();
            requestMenuRebuild();
            onResume();

        }

    } // End method toggleMode



    /**
     * Drops a pending '*' prompt without changing the mode, then shows the list again.
     */
    public final void onDismiss() {
        if (pendingMenuKey)
            pendingMenuKey = false;
        showMainScreen();
    }


    /**
     * Static accessor used by the delayed error-screen thread started in updateStatusText; it
     * reads statusCode without taking statusLock.
     */
    public static int getStatusCode(MailboxListScreen owner) {
        return owner.statusCode;
    }



} // End MailboxListScreen class
