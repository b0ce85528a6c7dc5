/*
 * Runs the mailbox add, edit, delete and lookup flows as one lazily created controller that works
 * as a state machine. A form submit reaches onFormAction, and an alert button reaches
 * continueAfterDialog or cancelDialog. These record the request kind in actionType and start a
 * thread on run. run checks the sync service, builds a SETMB, MD or GETMB XML request from the
 * static fields the forms filled in, sends it and arms a keep-alive timer. Replies arrive in
 * handleSyncEvent, where the kind and status code choose the next alert and set pendingState, so
 * the button the user presses next resumes the flow at the matching branch. The partner entries
 * offered in the dialogs are parsed once from an XML resource when the controller is built.
 */
package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.MailboxAccess;
import com.zenratix.datastore.MailboxFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class MailboxSyncController implements Runnable, SyncEventListener, DataStoreListener
{
    /**
     * Timer for the delayed sync retry that onSyncStatus schedules. It is cancelled and replaced
     * on each schedule, so at most one task from this field is pending.
     */
    private Timer retryTimer;
    /**
     * Created by run when null and given a new KeepAliveTask on every run that reaches its end.
     * finishRequest cancels it, which drops every task queued on it, then clears the field.
     */
    private Timer keepAliveTimer;
    /**
     * MailboxEntry objects in resource order. The index taken by getEntry, sendOperation and
     * selectedIndex is a position in this Vector.
     */
    private Vector entries;
    private AlertScreen alert;
    private ProgressThread waitIndicator;
    /**
     * Selects what run does. 1 checks the sync service and then continues as 3. 2 starts a sync. 3
     * builds and sends a request, and while it stays 3 handleSyncEvent accepts replies. 5 counts a
     * retry and returns to 3. finishRequest sets 4, which makes late replies ignored.
     */
    private int syncState;
    /**
     * Identifies the alert currently shown, so continueAfterDialog (first button) and cancelDialog
     * (second button) know which flow to resume. cancelDialog resets it to -1.
     */
    private int pendingState;
    /**
     * Request kind that run builds and that the retry branches test. It is static and shared by
     * every flow, and clearSession and showMailboxManager reset it to -1.
     */
    public static int actionType = -1;
    private FormScreen form;
    /**
     * These static strings carry values collected over several form steps until run or a retry
     * dialog reads them. They keep whatever the last flow stored, so each flow must set every one
     * it later sends.
     */
    public static String userName;
    /**
     * Despite its name, this holds whatever the current flow puts there: the partner text key in
     * sendLogin, or the sixth field of the account details form in onFormAction case 4. run writes
     * it as the Fullname PARAM or as a PARAM name.
     */
    public static String pendingPassword;
    public static String selectedId;
    public static String tempId;
    public static String displayName;
    public static String serverAddress;
    /**
     * Screen that was current when handleOption or startSyncWithScreen began the session.
     * exitToPreviousScreen restores it.
     */
    private Displayable previousScreen;
    public static String selectedPid;
    /**
     * Created on first use. Keys are decimal id strings, because removePendingValue converts its
     * int with Integer.toString and showMailboxManager parses each key back with Integer.parseInt.
     */
    private Hashtable pendingValues;
    /**
     * onFormAction cases 12 and 13 set this to the same field value that goes into userPassword.
     */
    public static String lastEntryName = "";
    private static MailboxSyncController instance;
    /**
     * Incremented once per request sent by run and once per timeout retry in syncState 5. The
     * retry branches only offer another attempt while it is at most 1.
     */
    public int retryCount;
    /**
     * Guards adding and removing this controller as the listener for mailboxUpdateEvent.
     * handleSyncEvent and onSyncStatus ignore events while it is false.
     */
    public static boolean listenerRegistered = false;
    public static String userPassword;
    private static Visto visto;
    /**
     * Stops showWaitIndicator from starting a second ProgressThread before hideWaitIndicator has
     * run.
     */
    private boolean waitShown;
    /**
     * Screen current when the corporate confirmation was raised in onFormAction case 2 or a
     * partner update was submitted in case 12. cancelDialog state 3 returns to it.
     */
    private Displayable returnScreen;
    private MailboxAccess mailboxAccess;
    /**
     * Scratch buffer shared by buildMailboxDeleteXml and buildGetMailboxXml. Each clears it with
     * setLength(0) before appending.
     */
    private StringBuffer xmlBuffer;
    /**
     * Position in entries of the partner being set up. Alerts that reopen the partner form read it
     * back later.
     */
    private int selectedIndex;

    /**
     * Parses the entry resource before taking the MailboxAccess singleton. entries is filled only
     * here, so the partner list is fixed for the life of the controller.
     */
    private MailboxSyncController()
    {
        entries = null;
        waitIndicator = null;
        alert = null;
        syncState = -1;
        pendingState = -1;
        form = null;
        retryCount = 0;
        pendingValues = null;
        waitShown = false;

        mailboxAccess = null;
        xmlBuffer = new StringBuffer(64);
        selectedIndex = 0;
        loadEntriesFromResource();

        mailboxAccess = MailboxAccess.getInstance();

        // Called only for its effect. The returned instance is not kept.
        MailSync.getInstance();
    }


    /**
     * Synchronized, so concurrent first calls create a single controller. visto is assigned only
     * on that first creation, and handleOption fetches it again on each call.
     */
    public static synchronized MailboxSyncController getInstance()
    {
        if (instance == null)
        {
            instance = new MailboxSyncController();
            visto = Visto.getInstance();
        }
        return instance;
    }

    /**
     * Looks up the entry whose pid equals the argument and loads its image only when the resource
     * gave it a URL. Every other path (null or empty pid, no entries, no match, entry without URL)
     * returns image 28, the same image getPlaceholderImage returns.
     */
    private Image getEntryImage(String pid)
    {
       if(pid != null && pid.length() > 0)
       {
           if (entries != null)
           {
               for (int i = 0; i < entries.size(); i++)
               {
                   MailboxEntry e = (MailboxEntry) entries.elementAt(i);
                   if (e.pid != null && e.pid.equals(pid))
                   {
                       if (e.hasUrl)
                           return e.loadImage();
                       else
                           return FontFactory.getImage(28);
                   }
               }
           }
       }
       return FontFactory.getImage(28);
    }


    /**
     * getPlaceholderImage and getBlankImage return the same image as getEntryImage's fallback.
     * getErrorImage, used for pending rows, returns image 29.
     */
    public static Image getPlaceholderImage()
    {
        return FontFactory.getImage(28);
    }


    public static Image getBlankImage()
    {
        return FontFactory.getImage(28);
    }


    private static Image getErrorImage()
    {
        return FontFactory.getImage(29);
    }


    /**
     * The value comes first and the key second. A second put with the same key replaces the
     * earlier value. The key must be a decimal integer string, or showMailboxManager fails when it
     * parses the key.
     */
    public final void putPendingValue(String value, String key)
    {
        if(pendingValues == null)
            pendingValues = new Hashtable();
        pendingValues.put(key, value);
    }


    /**
     * Converts the id to its decimal string, so it only removes values stored under that exact
     * form, e.g. id 7 removes key "7".
     */
    public final void removePendingValue(int id)
    {
        if(pendingValues != null)
            pendingValues.remove(Integer.toString(id));
    }


    public final void handleOption(int option)
    {
        // Re-fetched on each call so the background check reads the current application instance.
        // Nothing happens while the application is in the background.
        visto = Visto.getInstance();
        if(visto.midletInBackground)
            return;

        // Registers at most once per session. exitToPreviousScreen, resetSession and clearSession
        // unregister and clear the flag.
        if(!listenerRegistered)
        {
            SyncService.getInstance();
            SyncService.addListener(SyncService.mailboxUpdateEvent, this);
            listenerRegistered = true;
        }
        previousScreen = Visto.myDisplay.getCurrent();
        // Option 1 offers to add a mailbox, 2 asks for the type 10 folder's password, 3 shows the
        // folder notice, 4 repeats the password prompt with the rejection text and 5 opens the
        // manager. Any other value only registers the listener and records the screen.
        if(option == 1)
        {
            showConfirmDialog(true);
            return;
        }

        // Option 5 reaches showMailboxManager, which calls equals on visto.mailboxManageMode, so
        // that mode must already be set.
        if(option == 2)
            showMailboxPrompt(false);
        else if(option == 3)
            showFolderDeleteConfirm();
        else if(option == 4)
            showMailboxPrompt(true);
        else if(option == 5)
            showMailboxManager();

    }


    /**
     * Ends the session the same way resetSession does, then restores the screen saved by
     * handleOption or startSyncWithScreen.
     */
    public final void exitToPreviousScreen()
    {
        retryCount = 0;
        actionType = -1;
        SyncService.getInstance();
        SyncService.removeListener(SyncService.mailboxUpdateEvent, this);
        listenerRegistered = false;
        visto.mailboxManageMode = null;
        Visto.getInstance();
        Visto.myDisplay.setCurrent(previousScreen);
    }


    /**
     * Same reset as clearSession but public. Neither changes the display, unlike
     * exitToPreviousScreen.
     */
    public final void resetSession()
    {
        retryCount = 0;
        actionType = -1;
        SyncService.getInstance();
        SyncService.removeListener(SyncService.mailboxUpdateEvent, this);
        listenerRegistered = false;
        visto.mailboxManageMode = null;
    }


    private void clearSession()
    {
        retryCount = 0;
        actionType = -1;
        SyncService.getInstance();
        SyncService.removeListener(SyncService.mailboxUpdateEvent, this);
        listenerRegistered = false;
        visto.mailboxManageMode = null;
    }


    /**
     * Shows the credential form for one way of adding or updating a mailbox. formId -1 picks the
     * form from the entry at index: type 1 gives the partner login form 1, any other type the
     * generic setup form 3. The same ids return to onFormAction, whose field reads match these
     * layouts.
     */
    public final void sendOperation(int formId, int index, String domain)
    {
        if(formId == -1)
        {
            MailboxEntry entry = getEntry(index);
            if(entry.type == 1)
                formId = 1;
            else
                formId = 3;
        }

        selectedIndex = index;
        // Generic setup form with account and password fields. A non-empty domain pre-fills the
        // account field with an "@" prefix, e.g. "mail.example" becomes "@mail.example". A null
        // domain leaves the field empty.
        if(formId == 3)
        {
            String title = Messages.setupTitle;
            MailboxEntry entry = null;
            // index may be -1 here, as continueAfterDialog passes; the other branches need a valid
            // index.
            if(index >= 0 && index < entries.size())
                entry = getEntry(index);
            if(entry != null && entry.label != null && entry.label.length() != 0)
                title = entry.label;
            if(domain != null && domain.length() != 0)
                domain = "@" + domain;
            showDialogFields(formId, title, Messages.newMailboxDesc, Messages.accountLabel, domain == null ? "" : domain, 2, Messages.passwordLabel, "", 3, Messages.signInCommand);
            return;
        }

        // Corporate setup form with a single user field. Index is not read here.
        if(formId == 2)
        {
            showSimpleDialog(formId, Messages.corporateTitle, Messages.corporateDesc, Messages.userLabel, "", 8, Messages.nextCommand);
            return;
        }

        // Partner login form. The entry's picture, labels and field names come from the parsed
        // resource, and its pid is remembered for run.
        if(formId == 1)
        {
            MailboxEntry entry = getEntry(index);
            selectedPid = entry.pid;
            showDialogWithImage(formId, entry.label, Messages.partnerLoginDesc, entry.getDescription(), entry.textLabel, "", 4, entry.secretLabel, "", 3, Messages.signInCommand);
            return;
        }

        // Partner update form. The login field is pre-filled with "@" plus the entry's domain when
        // it has one.
        if(formId == 12)
        {
            MailboxEntry entry = getEntry(index);
            selectedPid = entry.pid;
            String atDomain = "";
            if(entry.domain != null && entry.domain.length() != 0)
                atDomain = "@" + entry.domain;
            showDialogWithImage(formId, entry.label, Messages.partnerUpdateDesc, entry.getDescription(), entry.textLabel, atDomain, 4, entry.secretLabel, "", 3, Messages.signInCommand);
        }
    }


    /**
     * Shows the partner login form again for the entry with this pid, now with the Next command.
     * The entry must exist, because its fields are read without a null check.
     */
    private void sendEntryCommand(String pid, int formId)
    {
        MailboxEntry entry = findEntryByPid(pid);
        showDialogWithImage(formId, entry.label, Messages.partnerLoginDesc, entry.getDescription(), entry.textLabel, "", 4, entry.secretLabel, "", 3, Messages.nextCommand);
    }


    /**
     * Starts the corporate edit dialog for mailbox id, pre-filled with user. Submitting it reaches
     * onFormAction case 11, which sends a CORP request as actionType 41.
     */
    public final void beginEditEntry(int id, String user)
    {
        selectedId = Integer.toString(id);
        if(form == null)
            form = new FormScreen(this);
        else
            form.reset();
        showSimpleDialog(11, Messages.corporateTitle, Messages.corporateDesc, Messages.userLabel, user, 8, Messages.nextCommand);
    }


    /**
     * Shows the account retry form 5 pre-filled with the last account and password. onFormAction
     * case 5 compares the submitted values with these to decide the next step.
     */
    private void sendDeleteRequest(String account, String password)
    {
        showDialogFields(5, Messages.accountRetryTitle, Messages.accountRetryDesc, Messages.accountLabel, account, 2, Messages.passwordLabel, password, 3, Messages.signInCommand);
    }


    /**
     * Shows the step-by-step retry form 6 with the user name pre-filled. Submitting it moves on to
     * the login step, form 7.
     */
    private void sendSimpleRequest(String user)
    {
        showSimpleDialog(6, Messages.accountRetryTitle, Messages.simpleAccountDesc, Messages.userLabel, user, 2, Messages.nextCommand);
    }


    /**
     * Requests the stored settings of mailbox id with a GETMB. syncState 1 makes run check the
     * sync service first. A status 200 reply is handled by the actionType 31 branch of
     * handleSyncEvent.
     */
    public final void startSyncForId(int id)
    {
        actionType = 31;
        syncState = 1;
        selectedId = Integer.toString(id);
        new Thread(this).start();
    }


    /**
     * textKey is kept as pendingPassword and login as displayName, which also pre-fills the first
     * field. When pid matches no entry and textKey is non-empty, textKey is used as that field's
     * label. flag selects field type 9 instead of 4. Every variant uses formId 10, which
     * onFormAction maps to actionType 12.
     */
    private void sendLogin(String pid, String textKey, String login, boolean flag)
    {
        selectedPid = pid;
        displayName = login;
        pendingPassword = textKey;
        MailboxEntry entry = findEntryByPid(pid);
        // With no matching entry, the fields use the literal keys "login" and "password". run's
        // case 12 falls back to the same literals when it builds the update request.
        if(entry == null)
        {
            if(textKey != null && textKey.length() > 0)
            {
                showDialogWithImage(10, Messages.partnerLoginTitle, Messages.partnerLoginDesc, null, textKey, login, 4, "password", "", 3, Messages.nextCommand);
                return;
            }
            showDialogFields(10, Messages.partnerLoginTitle, Messages.partnerLoginDesc, "login", "", 4, "password", "", 3, Messages.nextCommand);
            return;
        }
        if(flag)
            showDialogWithImage(10, entry.label, Messages.partnerLoginDesc, entry.getDescription(), entry.textLabel, login, 9, entry.secretLabel, "", 3, Messages.nextCommand);
        else
            showDialogWithImage(10, entry.label, Messages.partnerLoginDesc, entry.getDescription(), entry.textLabel, login, 4, entry.secretLabel, "", 3, Messages.nextCommand);

    }


    /**
     * Six-field account details form. The field order is what onFormAction case 4 reads: tempId,
     * displayName, userName, userPassword, serverAddress, pendingPassword. The password field
     * always starts empty.
     */
    private void showLoginForm(String pidId, String loginName, String initialEmail, String initialServer, String fullName)
    {
        if(form == null)
            form = new FormScreen(this);
        else
            form.reset();
        form.formId = 4;
        form.setTitle(Messages.accountDetailsTitle);
        form.addField(Messages.mailboxNameLabel, pidId, 7);
        form.addField(Messages.displayNameLabel, loginName, 1);
        form.addField(Messages.userLabel, initialEmail, 2);
        form.addField(Messages.passwordLabel, "", 3, false);
        form.addField(Messages.serverLabel, initialServer, 5);
        form.addField(Messages.fullNameLabel, fullName, 6);
        form.okLabel = Messages.nextCommand;
        form.show();
    }


    /**
     * Asks for confirmation before deleting mailbox id. Confirm reaches continueAfterDialog case
     * 21, which runs an MD request as actionType 2. Decline reaches cancelDialog case 21, which
     * switches to Edit mode and shows the manager. mode 2 appends an extra note to the text.
     */
    public final void showInfoDialog(int mode, int id)
    {
        actionType = 2;
        syncState = 1;
        selectedId = Integer.toString(id);
        pendingState = 21;
        String message = Messages.deleteMailboxText;
        if(mode == 2)
            message = message + "\n \n" + Messages.deleteMailboxNote;
        alert = new AlertScreen(Messages.deleteMailboxTitle, message, Messages.confirmCommand, Messages.declineCommand, this);
        alert.show();
    }


    /**
     * buildCorpRequest and buildCorpStatusRequest produce identical XML: a SETMB with only CmdId
     * and a CORP element holding the address.
     */
    private String buildCorpRequest(String cmdId, String emailAddress)
    {
        return buildSetMailboxXml(1, cmdId, null, emailAddress, null, null, null, null, null, null, false);
    }


    private String buildCorpStatusRequest(String cmdId, String emailAddress)
    {
        return buildSetMailboxXml(1, cmdId, null, emailAddress, null, null, null, null, null, null, false);
    }


    /**
     * The username becomes EMAIL and the password the Password PARAM, and no other fields are
     * written.
     */
    private String buildNewAccountRequest(String cmdId, String username, String password)
    {
        return buildSetMailboxXml(21, cmdId, null, null, username, password, null, null, null, null, false);
    }


    /**
     * Writes PARTNER with the pid, ACTOU when acceptTerms is true, then the PARAMs
     * textKey=loginValue and secretKey=secretValue.
     */
    private String buildPartnerRequest(String cmdId, String pid, String textKey, String loginValue, String secretKey, String secretValue, boolean acceptTerms)
    {
        return buildSetMailboxXml(11, cmdId, null, pid, textKey, loginValue, secretKey, secretValue, null, null, acceptTerms);
    }


    /**
     * Positions map username to EMAIL, password to Password, serverAddress to the Username PARAM,
     * server to Server and fullname to Type. Any null argument is left out.
     */
    private String buildAccountRequest(String cmdId, String username, String password, String serverAddress, String server, String fullname)
    {
        return buildSetMailboxXml(24, cmdId, null, null, username, password, serverAddress, server, fullname, null, false);
    }


    /**
     * Positional mapping: emailAddress becomes NAME, username EMAIL, password Password,
     * serverAddress the Username PARAM, server Server, fullname Type and displayName Fullname.
     * pidId is written as ID.
     */
    private String buildEditAccountRequest(String cmdId, String pidId, String username, String password, String serverAddress, String server, String fullname, String emailAddress, String displayName)
    {
        return buildSetMailboxXml(22, cmdId, pidId, emailAddress, username, password, serverAddress, server, fullname, displayName, false);
    }


    /**
     * Same body as the partner request, plus an ID element holding id, and never with ACTOU.
     */
    private String buildPartnerUpdateRequest(String cmdId, String id, String pid, String textKey, String loginValue, String secretKey, String secretValue)
    {
        return buildSetMailboxXml(12, cmdId, id, pid, textKey, loginValue, secretKey, secretValue, null, null, false);
    }


    // Escapes XML special characters so entered values cannot change the request structure
    private static String escapeXml(String value)
    {
        // A null value stays null, so a caller appending the result writes the text "null".
        if(value == null)
            return null;
        StringBuffer escaped = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            // Each special character is replaced by its entity, e.g. a<b&c becomes a&lt;b&amp;c.
            // Every other character is copied unchanged.
            switch(ch)
            {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&apos;");
                break;
            default:
                escaped.append(ch);
                break;
            }
        }
        return escaped.toString();
    }


    /**
     * type selects the body. 1 writes CORP; 11 and 12 write PARTNER plus two PARAMs; 21, 22 and
     * 24 write each field only when it is non-null. Any other value yields a SETMB holding just
     * CmdId and the optional ID. In cases 1, 11 and 12 a null value is appended by StringBuffer as the
     * text "null".
     */
    private static String buildSetMailboxXml(int type, String cmdId, String id, String s2, String s3, String s4, String s5, String s6, String s7, String s8, boolean acceptTerms)
    {
        StringBuffer stringbuffer = new StringBuffer(1024);
        stringbuffer.append(SyncService.xmlHeader);
        // Every request starts with the shared header and a SETMB element carrying the escaped
        // command id. For example, type 24 with cmdId "7", username "a", password "b" and the rest
        // null yields header + <SETMB CmdId="7"><EMAIL>a</EMAIL><PARAM
        // name="Password">b</PARAM></SETMB>.
        stringbuffer.append("<SETMB CmdId=\"").append(escapeXml(cmdId)).append("\">");
        if(id != null)
            stringbuffer.append("<ID>").append(escapeXml(id)).append("</ID>");
        switch(type)
        {
        case 1:
            stringbuffer.append("<CORP>").append(escapeXml(s2)).append("</CORP>");
            break;

        case 11:
        case 12:
            stringbuffer.append("<PARTNER>").append(escapeXml(s2)).append("</PARTNER>");
            if(acceptTerms)
                stringbuffer.append("<ACTOU/>");
            stringbuffer.append("<PARAM name=\"").append(escapeXml(s3)).append("\">").append(escapeXml(s4)).append("</PARAM>");
            stringbuffer.append("<PARAM name=\"").append(escapeXml(s5)).append("\">").append(escapeXml(s6)).append("</PARAM>");
            break;

        case 21:
        case 22:
        case 24:
            if(s2 != null)
                stringbuffer.append("<NAME>").append(escapeXml(s2)).append("</NAME>");
            if(s3 != null)
                stringbuffer.append("<EMAIL>").append(escapeXml(s3)).append("</EMAIL>");
            if(s4 != null)
                stringbuffer.append("<PARAM name=\"Password\">").append(escapeXml(s4)).append("</PARAM>");
            if(s5 != null)
                stringbuffer.append("<PARAM name=\"Username\">").append(escapeXml(s5)).append("</PARAM>");
            if(s6 != null)
                stringbuffer.append("<PARAM name=\"Server\">").append(escapeXml(s6)).append("</PARAM>");
            if(s7 != null)
                stringbuffer.append("<PARAM name=\"Type\">").append(escapeXml(s7)).append("</PARAM>");
            if(s8 != null)
                stringbuffer.append("<PARAM name=\"Fullname\">").append(escapeXml(s8)).append("</PARAM>");
            break;

        default:
            break;
        }
        stringbuffer.append("</SETMB>");
        return stringbuffer.toString();
    }


    /**
     * Builds an MD request naming one mailbox id. The result is a String built from the shared
     * xmlBuffer, which the next call clears.
     */
    private String buildMailboxDeleteXml(String cmdId, String mailboxId)
    {
        xmlBuffer.setLength(0);
        xmlBuffer.append(SyncService.xmlHeader);
        xmlBuffer.append("<MD CmdId=\"").append(escapeXml(cmdId)).append("\">");
        xmlBuffer.append("<ID>").append(escapeXml(mailboxId)).append("</ID>");
        xmlBuffer.append("</MD>");
        return xmlBuffer.toString();
    }


    /**
     * Builds a GETMB request for one mailbox id, with the same shared-buffer handling as
     * buildMailboxDeleteXml.
     */
    private String buildGetMailboxXml(String cmdId, String mailboxId)
    {
        xmlBuffer.setLength(0);
        xmlBuffer.append(SyncService.xmlHeader);
        xmlBuffer.append("<GETMB CmdId=\"").append(escapeXml(cmdId)).append("\">");
        xmlBuffer.append("<ID>").append(escapeXml(mailboxId)).append("</ID>");
        xmlBuffer.append("</GETMB>");
        return xmlBuffer.toString();
    }


    /**
     * Fills entries from the bundled XML resource with a pull parser. Each entry is appended only
     * when its closing HIGHLIGHT or PARTNER tag is read.
     */
    private void loadEntriesFromResource()
    {
        if(entries == null)
            entries = new Vector();

        // Any exception, including a missing resource or a bad number, ends parsing quietly.
        // Entries whose closing tag was already read stay in the list.
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(ResourcePaths.entriesPath);
            XmlReader xmlReader = new XmlReader();
            xmlReader.setInput(new InputStreamReader(inputstream, "UTF-8"));
            xmlReader.next();
            // A root element other than ISP leaves entries empty.
            if(!"ISP".equals(xmlReader.name))
                return;
            int j = xmlReader.attrCount;
            for(int k = 0; k < j; k++)
                if("id".equals(xmlReader.attrName(k)))
                    new String(xmlReader.attrValue(k));

            MailboxEntry entry = null;
            boolean inPartner = false;
            boolean isLarge = false;
            String paramName = "";
            String paramDescription = "";
            String href = "";
            int n;
            String val;
            // The branches treat event 2 as a start tag, 3 as an end tag and 4 as text. The loop
            // ends when the reader's event type becomes 1.
            while(xmlReader.eventType != 1)
            {
                if((n = xmlReader.next()) == 2)
                {
                    val = xmlReader.name;
                    if(val.equals("HIGHLIGHT"))
                    {
                        // HIGHLIGHT starts a type 2 entry and PARTNER a type 1 entry. Every tag
                        // below writes into the current entry, so it has to appear inside one of
                        // these two elements.
                        entry = new MailboxEntry(2);
                        inPartner = false;
                        continue;
                    }
                    if(val.equals("PARTNER"))
                    {
                        entry = new MailboxEntry(1);
                        inPartner = true;
                        isLarge = false;
                        continue;
                    }
                    // NAME, DOMAIN and PID take the text of the following event. An empty element
                    // produces no text event and leaves the field unset.
                    if(val.equals("NAME"))
                    {
                        if((n = xmlReader.next()) == 4)
                            entry.label = xmlReader.text();
                        continue;
                    }
                    if(val.equals("INDEX"))
                    {
                        if((n = xmlReader.next()) == 4)
                            Integer.parseInt(xmlReader.text());
                        continue;
                    }
                    if(val.equals("DOMAIN"))
                    {
                        if((n = xmlReader.next()) == 4)
                            entry.domain = xmlReader.text();
                        continue;
                    }
                    if(val.equals("FOLDER"))
                    {
                        if((n = xmlReader.next()) == 4)
                            xmlReader.text();
                        continue;
                    }
                    if(val.equals("LARGE"))
                    {
                        isLarge = true;
                        continue;
                    }
                    if(val.equals("SMALL"))
                    {
                        isLarge = false;
                        continue;
                    }
                    // Inside PARTNER after a LARGE tag, the URL becomes secondUrl. Otherwise,
                    // including every HIGHLIGHT URL, it becomes url. For example, PARTNER, LARGE,
                    // URL x, SMALL, URL y gives secondUrl x and url y.
                    if(val.equals("URL"))
                    {
                        if((n = xmlReader.next()) == 4)
                        {
                            if(!inPartner || !isLarge)
                            {
                                entry.hasUrl = true;
                                entry.url = xmlReader.text();
                            }
                            else
                            {
                                entry.hasSecondUrl = true;
                                entry.secondUrl = xmlReader.text();
                            }
                        }
                        continue;
                    }
                    if(val.equals("PID"))
                    {
                        if((n = xmlReader.next()) == 4)
                            entry.pid = xmlReader.text();
                        continue;
                    }
                    // The name and description of the latest PARAM stay in the loop variables
                    // until a TEXT or SECRET tag copies them, even into a later entry.
                    if(val.equals("PARAM"))
                    {
                        paramName = xmlReader.attrValue(null, "name");
                        paramDescription = xmlReader.attrValue(null, "description");
                        continue;
                    }
                    if(val.equals("TEXT"))
                    {
                        entry.textLabel = paramDescription;
                        entry.textKey = paramName;
                        continue;
                    }
                    if(val.equals("SECRET"))
                    {
                        entry.secretLabel = paramDescription;
                        entry.secretKey = paramName;
                        continue;
                    }
                    if(val.equals("BGCOL"))
                    {
                        if((n = xmlReader.next()) == 4)
                            Integer.parseInt(xmlReader.text(), 16);
                        continue;
                    }
                    if(val.equals("FGCOL"))
                    {
                        if((n = xmlReader.next()) == 4)
                            Integer.parseInt(xmlReader.text(), 16);
                        continue;
                    }
                    if(val.equals("TOU"))
                    {
                        entry.tou = true;
                        continue;
                    }
                    if(val.equals("title"))
                    {
                        if((n = xmlReader.next()) == 4)
                            xmlReader.text();
                        continue;
                    }
                    // href lives across the whole loop, so an <a> without one reuses the previous
                    // link's href.
                    if(val.equals("a"))
                    {
                        if(n == 2)
                        {
                            int count = xmlReader.attrCount;
                            for(int k = 0; k < count; k++)
                                if("href".equals(xmlReader.attrName(k)))
                                    href = xmlReader.attrValue(k);
                        }
                        if((n = xmlReader.next()) == 4)
                            entry.addLink(xmlReader.text(), href);
                        continue;
                    }
                    if(val.equals("p"))
                    {
                        if((n = xmlReader.next()) == 4)
                            entry.addParagraph(xmlReader.text());
                        continue;
                    }
                    if(val.equals("ML"))
                    {
                        if((n = xmlReader.next()) == 4 && "true".equals(xmlReader.text()))
                        {
                        }
                        continue;
                    }
                    // CAP text sets one capability flag. NPR, PRM and PTS are recognised, and any
                    // other text is ignored.
                    if(val.equals("CAP") && (n = xmlReader.next()) == 4)
                    {
                        if("NPR".equals(xmlReader.text()))
                            entry.npr = true;
                        else if("PRM".equals(xmlReader.text()))
                            entry.prm = true;
                        else if("PTS".equals(xmlReader.text()))
                            entry.pts = true;
                    }
                }
                else if(n == 3)
                {
                    String endTag = xmlReader.name;
                    if(endTag.equals("HIGHLIGHT") || endTag.equals("PARTNER"))
                    {
                        // An entry that declared neither PRM nor NPR gets npr. For example, CAP
                        // PTS alone ends with pts and npr both true.
                        if(!entry.prm && !entry.npr)
                            entry.npr = true;
                        entries.addElement(entry);
                    }
                }
            }
        }
        catch(IOException e) { }
        catch(XmlException e) { }
        catch(Exception e) { }
    }


    /**
     * Returns 0 only while entries is still null.
     */
    public final int getEntryCount()
    {
        if(entries != null)
            return entries.size();
        else
            return 0;
    }


    /**
     * The index must lie in 0..getEntryCount()-1. Vector.elementAt throws for any other value.
     */
    public final MailboxEntry getEntry(int i)
    {
        return (MailboxEntry) entries.elementAt(i);
    }


    /**
     * Returns the first entry whose pid equals the argument, or null when none does, including
     * when pid is null.
     */
    private MailboxEntry findEntryByPid(String pid)
    {
        for(int i = 0; i < entries.size(); i++)
        {
            MailboxEntry entry = (MailboxEntry) entries.elementAt(i);
            if(entry.pid != null && entry.pid.equals(pid))
            {
                return entry;
            }
        }
        return null;
    }


    /**
     * Returns the index of the last matching entry. It returns 0 when nothing matches, the same
     * value as a match at index 0.
     */
    private int findEntryIndexByPid(String pid)
    {
        int i = 0;
        for(int j = 0; j < entries.size(); j++)
        {
            MailboxEntry entry = (MailboxEntry) entries.elementAt(j);
            if(entry.pid != null && entry.pid.equals(pid))
            {
                i = j;
            }
        }
        return i;
    }


    /**
     * True as soon as one entry has prm or pts set. npr alone does not count.
     */
    public final boolean hasCapableEntry()
    {
        boolean found = false;
        for(int i = 0; i < entries.size(); i++)
        {
            MailboxEntry entry = (MailboxEntry) entries.elementAt(i);
            if(entry.prm || entry.pts)
            {
                found = true;
                break;
            }
        }

        return found;
    }


    public final void cancelAndShowStatus()
    {
        clearSession();
        visto.showStatus();
    }


    /**
     * With no mailboxes it only returns to the previous screen. Otherwise it empties the Vector
     * returned by listMailboxes, returns to the previous screen and shows the status screen.
     */
    public final void removeAllMailboxes()
    {
        Vector vector = MailboxAccess.getInstance().listMailboxes();
        if(vector.size() <= 0)
        {
            exitToPreviousScreen();
            return;
        }
        vector.removeAllElements();
        exitToPreviousScreen();
        visto.showStatus();
    }


    /**
     * Handles the first button of the alert recorded in pendingState. States without a case, and
     * case 22 after too many retries, break out of the switch and end with exitToPreviousScreen.
     */
    public final void continueAfterDialog()
    {
        switch(pendingState)
        {
        // The offline alert was accepted. syncState 2 makes run start a sync, and onSyncStatus
        // later moves to sending once the service reports status 3.
        case 1:
        {
            syncState = 2;
            MailboxSyncController controller = MailboxSyncController.getInstance();
            new Thread(controller).start();
            return;
        }

        // The add-mailbox confirmation was accepted, so the wizard opens in Add mode. The second
        // flag says whether a type 10 folder already exists.
        case 2:
        {
            visto.mailboxManageMode = "Add";
            MailboxWizard wizard = MailboxWizard.getInstance();
            wizard.open(false, mailboxAccess.hasType10Folder());
            wizard.show();
            return;
        }

        // The corporate confirmation was accepted. run sends the CORP request with actionType 1,
        // which onFormAction case 2 set.
        case 3:
            syncState = 1;
            new Thread(this).start();
            return;

        case 4:
        case 5:
            exitToPreviousScreen();
            return;

        // Retry alerts resume the form that matches the current actionType. 21 and 23 are retried
        // only while retryCount is at most 1, and any other kind falls back to the manager. For
        // example, after one failed actionType 21 send retryCount is 1, so form 5 is offered
        // again.
        case 7:
        case 8:
        case 24:
        case 29:
        case 33:
            // actionType 15 looks the partner up by pid again, because enableEntry reaches this
            // state without going through a form that sets selectedIndex.
            if(actionType == 11)
                sendEntryCommand(selectedPid, actionType);
            else if(actionType == 13)
                sendOperation(12, selectedIndex, null);
            else if(actionType == 15)
            {
                selectedIndex = findEntryIndexByPid(selectedPid);
                sendOperation(12, selectedIndex, null);
            }
            else if(actionType == 12)
                sendLogin(selectedPid, pendingPassword, displayName, false);
            else if(actionType == 21 && retryCount <= 1)
                sendDeleteRequest(userName, userPassword);
            else if(actionType == 23 && retryCount <= 1)
                sendSimpleRequest(userName);
            else if(actionType == 22)
                showLoginForm(tempId, displayName, userName, serverAddress, pendingPassword);
            else
                showMailboxManager();
            return;

        // Reached from the status 405 alert. Only a partner login, actionType 11, goes back to the
        // generic setup form.
        case 9:
            if(actionType == 11)
                sendOperation(3, -1, null);
            else
                showMailboxManager();
            return;

        // Reached from the status 412 and 413 alerts. Account edits reopen the details form,
        // partner flows return to the manager and everything else gets the generic setup form.
        case 10:
        case 19:
            if(actionType == 22)
                showLoginForm(tempId, displayName, userName, serverAddress, pendingPassword);
            else if(actionType != 11 && actionType != 12)
                sendOperation(3, -1, null);
            else
                showMailboxManager();
            return;

        // Reached from the status 501 and 421 alerts. Same order of checks as the retry group, but
        // the account flows are tested first.
        case 11:
        case 12:
            if(actionType == 21 && retryCount <= 1)
                sendDeleteRequest(userName, userPassword);
            else if(actionType == 23 && retryCount <= 1)
                sendSimpleRequest(userName);
            else if(actionType == 22)
                showLoginForm(tempId, displayName, userName, serverAddress, pendingPassword);
            else if(actionType == 11)
                sendEntryCommand(selectedPid, actionType);
            else if(actionType == 12)
                sendLogin(selectedPid, pendingPassword, displayName, false);
            else
                showMailboxManager();
            return;

        case 13:
        case 14:
            showMailboxManager();
            return;

        case 20:
        case 23:
            exitToPreviousScreen();
            return;

        // The delete confirmation was accepted. run sends the MD request, because showInfoDialog
        // set actionType 2.
        case 21:
            syncState = 1;
            new Thread(this).start();
            return;

        // The timeout alert's first button waits once more. After a second attempt retryCount
        // exceeds 1 and the break leads to exitToPreviousScreen.
        case 22:
            if(retryCount > 1)
                break;
            syncState = 5;
            new Thread(this).start();
            return;

        // Success alerts for a new mailbox end the session and open the mail folder.
        case 25:
        case 27:
            clearSession();
            visto.showMailFolder();
            return;

        case 28:
            showMailboxManager();
            return;

        case 30:
            exitToPreviousScreen();
            return;

        // A status 426 reply for an entry with npr is retried as a plain account request,
        // actionType 21.
        case 31:
            syncState = 1;
            actionType = 21;
            new Thread(this).start();
            return;

        // A status 426 reply for an entry without npr reopens the generic setup form titled with
        // the same entry.
        case 32:
            sendOperation(3, selectedIndex, null);
            return;

        case 34:
            showMailboxManager();
            return;

        default:
            break;
        }
        exitToPreviousScreen();
    }


    /**
     * Handles the second button of the alert recorded in pendingState. Except for case 28, it ends
     * by clearing pendingState and dropping the alert.
     */
    public final void cancelDialog()
    {
        switch(pendingState)
        {
        case 1:
        case 22:
            exitToPreviousScreen();
            break;

        case 2:
            clearSession();
            visto.showStatus();
            break;

        // Declining the corporate confirmation returns to the form screen saved in onFormAction
        // case 2.
        case 3:
            Visto.getInstance();
            Visto.myDisplay.setCurrent(returnScreen);
            break;

        case 7:
        case 8:
        case 11:
        case 12:
        case 23:
            showMailboxManager();
            break;

        // Declining a deletion switches the manager to Edit mode before showing it, because
        // showMailboxManager reads that mode.
        case 21:
            visto.mailboxManageMode = "Edit";
            showMailboxManager();
            break;

        // The Change button on the step-by-step summary restarts that flow as actionType 23 with a
        // fresh retry count.
        case 24:
            actionType = 23;
            retryCount = 0;
            sendSimpleRequest(userName);
            break;

        // Declining an entry deletion reopens the entry editor. It returns early, so pendingState
        // keeps 28 and alert is already null.
        case 28:
        {
            MailboxEntry entry = findEntryByPid(selectedPid);
            alert = null;
            if(entry != null)
                EntryEditor.getInstance().open(entry);
            return;
        }

        // The Change button on the account summary shows the four-field advanced form 15.
        // onFormAction case 15 reads its fields in this order.
        case 33:
            showFormDialog(15, Messages.advancedSetupTitle, Messages.advancedSetupDesc, Messages.accountLabel, userName, 2, Messages.loginLabel, displayName, 1, Messages.passwordLabel, "", 3, Messages.serverNameLabel, serverAddress, 5, Messages.signInCommand);
            break;

        default:
            break;
        }
        pendingState = -1;
        if(alert != null)
            alert = null;
    }


    /**
     * Ends a request: hides the wait screen, stops the keep-alive timer and resets retries.
     * syncState 4 makes handleSyncEvent ignore any later reply.
     */
    private void finishRequest()
    {
        hideWaitIndicator();
        syncState = 4;
        if(keepAliveTimer != null)
        {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        retryCount = 0;
    }


    public final void handleSyncEvent(Object event, Object data)
    {
        // Events arriving after the session was cleared are dropped.
        if(!listenerRegistered)
            return;
        // The event id is compared by reference, so event must be the very Integer object held in
        // SyncService.mailboxUpdateEvent. Responses only count while syncState is 3, meaning a
        // request is out.
        if((Integer) event == SyncService.mailboxUpdateEvent && syncState == 3)
        {
            SyncResponse response = (SyncResponse) data;
            int kind = response.kind;
            // The status text must be numeric, because Integer.parseInt throws otherwise.
            int status = Integer.parseInt(response.statusCode);
            // Kind 4 replies with a status other than 200 report errors. Each case sets the
            // pendingState that continueAfterDialog and cancelDialog act on. Branches that skip
            // finishRequest leave syncState at 3 and the keep-alive timer running.
            if(kind == 4 && status != 200)
            {
                hideWaitIndicator();
                switch(status)
                {
                // Status 201 goes straight to the manager with no alert.
                case 201:
                    showMailboxManager();
                    break;

                case 403:
                    pendingState = 5;
                    alert = new AlertScreen(Messages.status403Title, Messages.status403Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 404:
                    pendingState = 13;
                    alert = new AlertScreen(Messages.status404Title, Messages.status404Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 405:
                    pendingState = 9;
                    alert = new AlertScreen(Messages.status405Title, Messages.status405Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 410:
                    pendingState = 6;
                    alert = new AlertScreen(Messages.status410Title, Messages.status410Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 411:
                    // Status 411 during the step-by-step flow shows what was entered. OK reaches
                    // continueAfterDialog case 24, and Change restarts the steps through
                    // cancelDialog case 24.
                    if(actionType == 24)
                    {
                        pendingState = 24;
                        String message = Messages.accountCheckIntro + "\n" + Messages.accountCheckHint + "\n" + Messages.userLabel + userName + "\n" + Messages.loginLabel + displayName + "\n" + Messages.serverLabel + serverAddress + "\n" + Messages.accountCheckOutro + "\n" + Messages.accountCheckQuestion;
                        alert = new AlertScreen(Messages.status411Title, message, Messages.okCommand, Messages.changeCommand, this);
                        alert.show();
                        break;
                    }
                    // Status 411 after the retry form shows a summary with the password masked,
                    // one "*" per character, e.g. "abc" becomes "***". Change leads to the
                    // advanced form through cancelDialog case 33.
                    if(actionType == 25)
                    {
                        String mask = "";
                        for(int l = 0; l < userPassword.length(); l++)
                            mask = mask + "*";

                        pendingState = 33;
                        String summary = Messages.accountSummaryIntro + "\n\n" + Messages.userLabel + "\n    " + userName + "\n" + Messages.loginLabel + "\n    " + displayName + "\n" + Messages.passwordLabel + "\n    " + mask + "\n" + Messages.serverSummaryLabel + "\n    " + serverAddress + "\n\n" + Messages.accountSummaryQuestion;
                        alert = new AlertScreen(Messages.accountSummaryTitle, summary, Messages.okCommand, Messages.changeCommand, this);
                        alert.show();
                        break;
                    }
                    // Other request kinds finish the request first, then either reopen the
                    // matching form at once or show the generic 411 alert with state 29.
                    if(actionType != 13 && actionType != 15)
                    {
                        finishRequest();
                        if(actionType == 11)
                        {
                            sendEntryCommand(selectedPid, actionType);
                            break;
                        }
                        if(actionType == 13)
                        {
                            sendOperation(12, selectedIndex, null);
                            break;
                        }
                        if(actionType == 21 && retryCount <= 1)
                        {
                            pendingState = 29;
                            alert = new AlertScreen(Messages.status411Title, Messages.status411Text, Messages.okCommand, null, this);
                            alert.show();
                            break;
                        }
                        if(actionType == 23 && retryCount <= 1)
                        {
                            sendSimpleRequest(userName);
                            break;
                        }
                        if(actionType != 22 && actionType != 12)
                        {
                            showMailboxManager();
                            break;
                        }
                        pendingState = 29;
                        alert = new AlertScreen(Messages.status411Title, Messages.status411Text, Messages.okCommand, null, this);
                        alert.show();
                        break;
                    }
                    // Partner logins (actionType 13 and 15) get the partner retry alert. OK then
                    // reaches continueAfterDialog's retry group, which reopens the partner update
                    // form.
                    pendingState = 29;
                    alert = new AlertScreen(Messages.partnerRetryTitle, Messages.partnerRetryText, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 412:
                    pendingState = 10;
                    alert = new AlertScreen(Messages.status412Title, Messages.status412Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 413:
                    pendingState = 19;
                    alert = new AlertScreen(Messages.status413Title, Messages.status413Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 414:
                    pendingState = 20;
                    alert = new AlertScreen(Messages.status414Title, Messages.status414Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 416:
                case 500:
                    pendingState = 14;
                    alert = new AlertScreen(Messages.serverErrorTitle, Messages.serverErrorText, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 420:
                    pendingState = 7;
                    alert = new AlertScreen(Messages.status420Title, Messages.status420Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                case 421:
                    pendingState = 12;
                    alert = new AlertScreen(Messages.status421Title, Messages.status421Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                // The reply's pid must match a parsed entry, because entry.npr is read without a
                // null check.
                case 426:
                {
                    MailboxEntry entry = findEntryByPid(response.pid);
                    // In compact mode an entry with npr is resent at once as an account request,
                    // with no alert shown.
                    if(Visto.config.compactMode && entry.npr)
                    {
                        syncState = 1;
                        actionType = 21;
                        new Thread(this).start();
                        break;
                    }
                    String title = Messages.status426TitlePrefix + response.mailboxName + Messages.status426TitleSuffix;
                    String text = Messages.status426TextPrefix + response.mailboxName + Messages.status426TextMiddle;
                    if(response.shared)
                        text = text + Messages.sharedNotice;
                    if(response.hasOther)
                        text = text + Messages.otherNotice;
                    text = text + Messages.status426ProductPrefix + Messages.productName + Messages.status426ProductSuffix;
                    // The retry sentence is added only for npr entries. The same flag then chooses
                    // state 31 (retry as account) or 32 (back to the setup form).
                    if(entry.npr)
                        text = text + Messages.status426RetryPrefix + response.mailboxName + Messages.status426RetrySuffix;
                    text = text + Messages.status426TextEnd;
                    if(entry.npr)
                        pendingState = 31;
                    else
                        pendingState = 32;
                    alert = new AlertScreen(title, text, Messages.okCommand, null, this);
                    alert.show();
                    break;
                }

                // Status 427 opens the entry editor when the entry has tou. Otherwise it finishes
                // the request and reopens the partner update form for actionType 13 only.
                case 427:
                {
                    MailboxEntry entry = findEntryByPid(response.pid);
                    selectedPid = response.pid;
                    if(entry.tou)
                    {
                        EntryEditor.getInstance().open(entry);
                        break;
                    }
                    finishRequest();
                    if(actionType == 13)
                        sendOperation(12, selectedIndex, null);
                    break;
                }

                case 501:
                    pendingState = 11;
                    alert = new AlertScreen(Messages.status501Title, Messages.status501Text, Messages.okCommand, null, this);
                    alert.show();
                    break;

                // Any other status shows the generic server error with the code appended, e.g. 418
                // gives "... (418)".
                default:
                    pendingState = 14;
                    alert = new AlertScreen(Messages.serverErrorTitle, Messages.serverErrorText + " (" + status + ")", Messages.okCommand, null, this);
                    alert.show();
                    break;
                }
            }
            else if(kind == 4 && status == 200 && actionType == 31)
            {
                // A GETMB answer with status 200. A non-empty pid reopens the partner login with
                // field type 9, passing the reply's display name as the text key and its secret
                // or, if that is empty, its server as the login. An empty pid opens the six-field
                // details form.
                finishRequest();
                if(response.pid.length() > 0)
                {
                    if(response.secret != null && response.secret.length() > 0)
                        sendLogin(response.pid, response.displayName, response.secret, true);
                    else
                        sendLogin(response.pid, response.displayName, response.server, true);
                }
                else
                {
                    showLoginForm(response.mailboxName, response.server, response.secret, response.email, response.displayName);
                }
            }
            // A non-error reply completes the request when the controller is still waiting and the
            // reply is kind 1, kind 3, kind 2 marked pending, or, for actionType 12 or 22, carries
            // the mailbox id in selectedId. && binds tighter than ||, so the id test applies only
            // to those two action types.
            if(kind != 4 && syncState == 3 && ((kind == 2 && response.pending) || kind == 1 || kind == 3 || (actionType == 12 || actionType == 22) && response.value.equals(selectedId)))
            {
                finishRequest();
                // A finished corporate request ends with an alert whose OK exits through state 23.
                if(actionType == 1)
                {
                    pendingState = 23;
                    alert = new AlertScreen(Messages.corporateTitle, Messages.corporateDoneText, Messages.okCommand, null, this);
                    alert.show();
                    return;
                }
                // A finished partner setup (actionType 13 or 15) makes the new mailbox current.
                // Its shared and other notices are joined with a separator only when both apply.
                if(actionType == 13 || actionType == 15)
                {
                    pendingState = 27;

                    String text = Messages.partnerDonePrefix + response.mailboxName + Messages.partnerDoneSuffix;
                    if(response.shared || response.hasOther)
                    {
                        String notice = text + Messages.partnerNoticePrefix + response.mailboxName + Messages.partnerNoticeMiddle + response.mailboxName + " ";
                        if(response.shared)
                            notice = notice + Messages.sharedNotice;
                        if(response.hasOther)
                        {
                            if(response.shared)
                                notice = notice + Messages.noticeSeparator;
                            notice = notice + Messages.otherNotice;
                        }
                        text = notice + Messages.partnerNoticeEnd;
                    }
                    // The SkipSetupSuccess property, compared ignoring case, skips the success
                    // alert and opens the mail folder directly. Without it, OK in state 27 does
                    // the same.
                    String skip = visto.getAppProperty("SkipSetupSuccess");
                    if(skip == null || !skip.equalsIgnoreCase("True"))
                    {
                        Visto.config.currentMailboxId = Integer.valueOf(response.value).intValue();
                        alert = new AlertScreen(Messages.setupDoneTitle, text, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    Visto.config.currentMailboxId = Integer.valueOf(response.value).intValue();
                    clearSession();
                    visto.showMailFolder();
                    return;
                }
                // Kind 1 follows the same skip rule, with its own text and state 25.
                if(kind == 1)
                {
                    String skip = visto.getAppProperty("SkipSetupSuccess");
                    if(skip == null || !skip.equalsIgnoreCase("True"))
                    {
                        pendingState = 25;
                        Visto.config.currentMailboxId = Integer.valueOf(response.value).intValue();
                        alert = new AlertScreen(Messages.setupDoneTitle, Messages.setupDoneText, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    Visto.config.currentMailboxId = Integer.valueOf(response.value).intValue();
                    clearSession();
                    visto.showMailFolder();
                }
                else if(kind == 3)
                {
                    // When the mailbox the reply names is the current one, another becomes
                    // current. With exactly one left it is chosen. With several, the first of type
                    // 6 or 10 is chosen, otherwise the first in the list. With none left the id
                    // stays unchanged.
                    if(Visto.config.currentMailboxId == Integer.valueOf(response.value).intValue())
                    {
                        Vector vector = MailboxAccess.getInstance().listMailboxes();

                        int count = vector.size();
                        if(count == 1)
                        {
                            MailboxFolder folder = (MailboxFolder) vector.elementAt(0);
                            Visto.config.currentMailboxId = folder.id;
                        }
                        else if(count > 0)
                        {
                            // The loop leaves folder set to the last one examined even when
                            // nothing matched, so found decides whether it is used. For example,
                            // types 5, 10, 6 pick the second folder.
                            boolean found = false;
                            MailboxFolder folder = null;
                            for(int n = 0; n < count; n++)
                                if((folder = (MailboxFolder) vector.elementAt(n)).type == 6 || folder.type == 10)
                                {
                                    found = true;
                                    break;
                                }

                            if(found && folder != null)
                                Visto.config.currentMailboxId = folder.id;
                            else
                                Visto.config.currentMailboxId = ((MailboxFolder) vector.elementAt(0)).id;
                        }
                    }
                    pendingState = 34;
                    alert = new AlertScreen(Messages.mailboxDoneTitle, Messages.mailboxDoneText, Messages.okCommand, null, this);
                    alert.show();
                }
                else if(kind == 2)
                {
                    // Without the compact, pending case, the mailbox list gets a one-descriptor
                    // update for the reply's mailbox id and the manager is shown.
                    if(Visto.config.compactMode && response.pending)
                    {
                        pendingState = 34;
                        alert = new AlertScreen(Messages.mailboxDoneTitle, Messages.mailboxDoneText, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    Descriptor[] descriptors = new Descriptor[1];
                    descriptors[0] = new Descriptor((byte)6, Integer.parseInt(response.value), 0, null);
                    SyncRequest syncrequest = new SyncRequest(descriptors);
                    MailboxListScreen.getInstance().applyUpdates(syncrequest, SyncService.errorStateEvent);
                    showMailboxManager();
                }
            }
        }
    }


    /**
     * With status 0 while listening, a sync the user asked for (syncState 2) gets a failure alert
     * that exits. Any other state schedules a DelayedSyncTask 3000 ms later, replacing the
     * previous one.
     */
    public final void onSyncStatus(int status)
    {
        if(status == 0 && listenerRegistered)
        {
            if(syncState == 2)
            {
                pendingState = 4;
                alert = new AlertScreen(Messages.syncFailedTitle, Messages.syncFailedText, Messages.okCommand, null, this);
                alert.show();
            }
            else
            {
                if(retryTimer != null)
                {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                retryTimer = new Timer();
                retryTimer.schedule(new DelayedSyncTask(this), 3000L);
            }
        }
        // Status 3 during syncState 2 moves to sending. The new thread's run then builds and sends
        // the request for the current actionType.
        if(status == 3 && syncState == 2)
        {
            syncState = 3;
            new Thread(this).start();
        }
    }


    /**
     * Every dialog helper funnels into showLargeDialog. A null label leaves out that field and its
     * value, so these variants show one, two or four fields.
     */
    private void showDialogWithImage(int formId, String title, String desc, Image image, String label1,
            String value1, int type1, String label2, String value2, int type2, String okLabel)
    {
        showDialogCore(formId, title, desc, image, label1, value1, type1, label2, value2, type2, okLabel);
    }

    private void showFormDialog(int formId, String title, String desc, String label1, String value1,
            int type1, String label2, String value2, int type2, String label3,
            String value3, int type3, String label4, String value4, int type4, String okLabel)
    {
        showLargeDialog(formId, title, desc, null, label1, value1, type1, label2, value2, type2, label3, value3, type3, label4, value4, type4, okLabel);
    }

    private void showDialogFields(int formId, String title, String desc, String label1, String value1, int type1, String label2, String value2, int type2, String okLabel)
    {
        showDialogCore(formId, title, desc, null, label1, value1, type1, label2, value2, type2, okLabel);
    }


    private void showSimpleDialog(int formId, String title, String desc, String label1, String value1, int type1, String okLabel)
    {
        showDialogCore(formId, title, desc, null, label1, value1, type1, null, null, 0, okLabel);
    }


    private void showDialogCore(int formId, String title, String desc, Image image, String label1, String value1, int type1, String label2, String value2, int type2, String okLabel)
    {
        showLargeDialog(formId, title, desc, image, label1, value1, type1, label2, value2, type2, null, null, 0, null, null, 0, okLabel);
    }


    private void showLargeDialog(int formId, String title, String desc, Image image, String label1, String value1,
            int type1, String label2, String value2, int type2, String label3, String value3, int type3, String label4, String value4, int type4, String okLabel)
    {
        // One FormScreen is reused. reset prepares it before the new id, title and fields are
        // applied.
        if(form == null)
            form = new FormScreen(this);
        else
            form.reset();
        form.formId = formId;
        form.setTitle(title);
        // description and image are assigned only when non-null.
        if(desc != null)
            form.description = desc;
        if(image != null)
            form.image = image;
        if(label1 != null)
            form.addField(label1, value1, type1);
        if(label2 != null)
            form.addField(label2, value2, type2);
        if(label3 != null)
            form.addField(label3, value3, type3);
        if(label4 != null)
            form.addField(label4, value4, type4);
        form.okLabel = okLabel;
        form.show();
    }


    /**
     * actionId is the id of the submitted form. Cases that break store the fields and fall through
     * to start run. Cases that return either show the next step or wait for an alert.
     */
    public final void onFormAction(int actionId)
    {
        switch(actionId)
        {
        // Partner login form 1: login and secret are sent as a partner request, actionType 11.
        case 1:
            actionType = 11;
            displayName = form.getValue(0);
            userPassword = form.getValue(1);
            break;

        // The corporate form first asks for confirmation. Accepting it in state 3 is what starts
        // run.
        case 2:
        {
            returnScreen = Visto.myDisplay.getCurrent();
            actionType = 1;
            userName = form.getValue(0);
            String message = Messages.corporateConfirmPrefix + form.getValue(0) + Messages.corporateConfirmSuffix;
            pendingState = 3;
            alert = new AlertScreen(Messages.corporateConfirmTitle, message, Messages.acceptCommand, Messages.cancelCommand, this);
            alert.show();
            return;
        }

        case 3:
            actionType = 21;
            userName = form.getValue(0);
            userPassword = form.getValue(1);
            displayName = null;
            serverAddress = null;
            break;

        // Account details form 4: all six fields become an edit request, actionType 22. The fields
        // are read in the order showLoginForm added them.
        case 4:
            actionType = 22;
            tempId = form.getValue(0);
            displayName = form.getValue(1);
            userName = form.getValue(2);
            userPassword = form.getValue(3);
            serverAddress = form.getValue(4);
            pendingPassword = form.getValue(5);
            break;

        // Retry form 5: unchanged account and password lead to the login and server form 14 as
        // actionType 25. Changed values resend the account request with a fresh retry count.
        // userName must be non-null here.
        case 5:
            if(userName.equals(form.getValue(0)) && userPassword.equals(form.getValue(1)))
            {
                actionType = 25;
                showDialogFields(14, Messages.serverSetupTitle, Messages.serverSetupDesc, Messages.loginLabel, "", 4, Messages.serverNameLabel, "", 5, Messages.signInCommand);
                return;
            }
            actionType = 21;
            retryCount = 0;
            userName = form.getValue(0);
            userPassword = form.getValue(1);
            break;

        case 6:
            showSimpleDialog(7, Messages.setupTitle, Messages.loginStepDesc, Messages.loginLabel, "", 1, Messages.nextCommand);
            return;

        // Login step 7: the step-by-step flow (actionType 23) asks for the password next, while
        // other flows go straight to the server step.
        case 7:
            displayName = form.getValue(0);
            if(actionType == 23)
            {
                showSimpleDialog(8, Messages.setupTitle, Messages.passwordStepDesc, Messages.passwordLabel, "", 3, Messages.nextCommand);
                return;
            }
            showSimpleDialog(9, Messages.setupTitle, Messages.serverStepDesc, Messages.serverLabel, "", 5, Messages.finishCommand);
            return;

        case 8:
            userPassword = form.getValue(0);
            showSimpleDialog(9, Messages.setupTitle, Messages.serverStepDesc, Messages.serverLabel, "", 5, Messages.finishCommand);
            return;

        // Server step 9 sends everything gathered in the steps as an account request, actionType
        // 24.
        case 9:
            serverAddress = form.getValue(0);
            actionType = 24;
            break;

        case 10:
            actionType = 12;
            displayName = form.getValue(0);
            userPassword = form.getValue(1);
            break;

        case 11:
            actionType = 41;
            userName = form.getValue(0);
            break;

        // Partner update form 12: with no matching entry nothing is sent. An entry with tou opens
        // the editor first. Otherwise the break sends a partner request as actionType 13.
        case 12:
        {
            returnScreen = Visto.myDisplay.getCurrent();
            actionType = 13;
            displayName = form.getValue(0);
            userPassword = form.getValue(1);
            lastEntryName = form.getValue(1);
            MailboxEntry entry = findEntryByPid(selectedPid);
            if(entry != null)
            {
                if(!entry.tou)
                    break;
                EntryEditor.getInstance().open(entry);
            }
            return;
        }

        // Password form 13 updates the type 10 folder locally instead of sending a request. Status
        // 41 is cleared and the list refreshed, then the folder is saved and the service woken. If
        // save throws, the form stays on screen.
        case 13:
        {
            MailboxSyncController.userPassword = form.getValue(0);
            lastEntryName = form.getValue(0);
            MailboxFolder folder = mailboxAccess.findType10Folder();
            folder.setPassword(form.getValue(0));
            if(folder.status == 41)
            {
                folder.status = 0;
                MailboxListScreen.getInstance().refreshFolderStatus(1);
            }
            try
            {
                folder.save();
                exitToPreviousScreen();
                SyncService.sendWakeUp(1);
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }

        // Forms 14 and 15 keep the actionType already set, 25 from the retry form, so run sends
        // them as an account request.
        case 14:
            displayName = form.getValue(0);
            serverAddress = form.getValue(1);
            break;

        case 15:
            userName = form.getValue(0);
            displayName = form.getValue(1);
            userPassword = form.getValue(2);
            serverAddress = form.getValue(3);
            break;

        default:
            break;
        }
        // syncState 1 makes run check that the sync service is usable before building the request.
        syncState = 1;
        new Thread(this).start();
    }


    /**
     * Handles a form's cancel command. The step-by-step forms step back one form and pre-fill
     * values already entered. Forms 4 and 10 return to the manager.
     */
    public final void onFormCancel(int formId)
    {
        if(formId == 4 || formId == 10)
        {
            showMailboxManager();
        }
        else if(formId == 7 && actionType == 23)
        {
            // Cancelling the login step goes back only in the step-by-step flow. Any other
            // actionType falls to the final branch.
            showSimpleDialog(6, Messages.setupTitle, Messages.loginStepDesc, Messages.loginLabel, displayName, 1, Messages.nextCommand);
        }
        else if(formId == 8)
        {
            showSimpleDialog(7, Messages.setupTitle, Messages.loginStepDesc, Messages.loginLabel, displayName, 1, Messages.nextCommand);
        }
        else if(formId == 9)
        {
            if(actionType == 23)
                showSimpleDialog(8, Messages.setupTitle, Messages.passwordStepDesc, Messages.passwordLabel, userPassword, 3, Messages.nextCommand);
            else
                showSimpleDialog(7, Messages.setupTitle, Messages.loginStepDesc, Messages.loginLabel, displayName, 1, Messages.nextCommand);
        }
        else if(formId == 13)
        {
            // Cancelling the password prompt marks the type 10 folder with status 41, the value
            // case 13 clears.
            mailboxAccess.findType10Folder().status = 41;
            MailboxListScreen.getInstance().updateFolderState(1, 902);
            exitToPreviousScreen();
        }
        else
        {
            // SkipMailboxList must equal "True" exactly here, unlike SkipSetupSuccess, which
            // ignores case.
            String skip = visto.getAppProperty("SkipMailboxList");
            if(skip != null && skip.equals("True"))
            {
                exitToPreviousScreen();
            }
            else
            {
                MailboxWizard.getInstance().show();
            }
        }
    }


    /**
     * Marks the current partner entry enabled, which run writes as ACTOU. A pending account flow,
     * actionType 21, switches to a partner login using userName as the login. The request is then
     * sent again.
     */
    public final void enableEntry()
    {
        MailboxEntry entry = findEntryByPid(selectedPid);
        if(entry != null)
        {
            entry.enabled = true;
        }
        if(actionType == 21)
        {
            actionType = 15;
            displayName = userName;
        }
        syncState = 1;
        new Thread(this).start();
    }


    /**
     * Clears the entry's enabled flag and asks for confirmation in state 28. Declining reopens the
     * editor, and confirming shows the manager. The entry for selectedPid must exist, because its
     * label is read without a null check.
     */
    public final void confirmEntryDeletion()
    {
        MailboxEntry entry = findEntryByPid(selectedPid);
        if(entry != null)
        {
            entry.enabled = false;
        }
        alert = null;

        String message = Messages.entryDeletePrefix + " " + entry.label + " " + Messages.entryDeleteMiddle + " " + entry.label + "?";
        pendingState = 28;
        alert = new AlertScreen(Messages.entryDeleteTitle, message, Messages.confirmCommand, Messages.declineCommand, this);
        alert.show();
    }


    /**
     * State 2: confirming opens the wizard in Add mode, cancelling clears the session and shows
     * the status screen.
     */
    private void showConfirmDialog(boolean noMailbox)
    {
        pendingState = 2;
        if(noMailbox)
            alert = new AlertScreen(Messages.noMailboxTitle, Messages.noMailboxText, Messages.confirmCommand, Messages.cancelCommand, this);
        else
            alert = new AlertScreen(Messages.addMailboxTitle, Messages.addMailboxText, Messages.continueCommand, Messages.cancelCommand, this);
        alert.show();
    }


    /**
     * Notice about the type 10 folder. Its OK, state 30, returns to the previous screen. The
     * folder must exist.
     */
    private void showFolderDeleteConfirm()
    {
        MailboxFolder folder = mailboxAccess.findType10Folder();
        String text = Messages.folderNoticePrefix + folder.address + Messages.folderNoticeSuffix;
        // Compact mode shows only the base text. Otherwise the other and shared notices are
        // appended, with a separator only when both apply, e.g. shared alone gives base + shared +
        // end.
        if(!Visto.config.compactMode)
        {
            if(folder.hasOther)
            {
                text = text + Messages.otherNotice;
            }
            if(folder.shared)
            {
                if(folder.hasOther)
                    text = text + Messages.folderNoticeSeparator;
                text = text + Messages.sharedNotice;
            }
            if(folder.shared || folder.hasOther)
            {
                text = text + Messages.folderNoticeEnd;
            }
        }
        pendingState = 30;
        alert = new AlertScreen(Messages.folderNoticeTitle, text, Messages.okCommand, null, this);
        alert.show();
    }

    /**
     * Resets the retry state and shows either the edit list or the add wizard, chosen by
     * visto.mailboxManageMode. The mode must be non-null, and any value other than "Edit" or "Add"
     * shows nothing.
     */
    private void showMailboxManager()
    {
        retryCount = 0;
        actionType = -1;
        MailboxAccess access = MailboxAccess.getInstance();
        Vector vector = access.listMailboxes();
        int size = vector.size();
        if(visto.mailboxManageMode.equals("Edit"))
        {
            // With no mailboxes the edit list is replaced by the add-mailbox offer.
            if(size <= 0)
            {
                showConfirmDialog(true);
                return;
            }
            MailboxListEditor editor = MailboxListEditor.getInstance();
            editor.clear();
            for(int i = 0; i < size; i++)
            {
                MailboxFolder folder = (MailboxFolder) vector.elementAt(i);
                // Row kinds are chosen by folder type. Type 6 gives 2, shown under the pending
                // name when its status is 21. Type 5 gives 1 with the partner image or 3 without a
                // partner. Type 10 gives 12. Other folder types are not listed.
                if(folder.type == 6)
                {
                    if(folder.status == 21)
                        editor.addItem(2, folder.id, Messages.pendingMailboxName, folder.address, getPlaceholderImage());
                    else
                        editor.addItem(2, folder.id, folder.name, folder.address, getPlaceholderImage());
                }
                else if(folder.type == 5)
                {
                    if(folder.partnerId != null && folder.partnerId.length() > 0)
                    {
                        Image image = getEntryImage(folder.partnerId);
                        editor.addItem(1, folder.id, folder.name, folder.address, image);
                    }
                    else
                        editor.addItem(3, folder.id, folder.name, folder.address, getBlankImage());
                }
                else if(folder.type == 10)
                {
                    if(folder.partnerId != null && folder.partnerId.length() > 0)
                    {
                        Image image = getEntryImage(folder.partnerId);
                        editor.addItem(12, folder.id, folder.name, folder.address, image);
                    }
                    else
                    {
                        editor.addItem(12, folder.id, folder.name, folder.address, getBlankImage());
                    }
                }
            }

            // Each pending value becomes a kind 4 row with the error image, its key parsed back
            // into the row id.
            if(pendingValues != null)
            {
                Enumeration enumeration = pendingValues.keys();

                while(enumeration.hasMoreElements())
                {
                    String key = (String) enumeration.nextElement();
                    if(key != null)
                    {
                        String value = (String) pendingValues.get(key);
                        editor.addItem(4, Integer.parseInt(key), value, Messages.pendingMailboxStatus, getErrorImage());
                    }
                }
            }
            vector.removeAllElements();
            editor.show();
            return;
        }
        if(visto.mailboxManageMode.equals("Add"))
        {
            // With SkipMailboxList set, the wizard is bypassed: under maxMailboxes the generic
            // setup form opens directly, otherwise the limit alert (state 20) exits.
            String skip = visto.getAppProperty("SkipMailboxList");
            if(skip != null && skip.equals("True"))
            {
                Visto.getInstance();
                if(size < Visto.config.maxMailboxes)
                {
                    sendOperation(3, -1, null);
                }
                else
                {
                    pendingState = 20;
                    new AlertScreen(Messages.status414Title, Messages.status414Text, Messages.okCommand, null, this).show();
                    vector.removeAllElements();
                }
                return;
            }
            MailboxFolder mailboxfolder1 = null;
            for(int j = 0; j < size && (mailboxfolder1 = (MailboxFolder) vector.elementAt(j)).type != 6; j++)
            {
            }

            MailboxWizard wizard = MailboxWizard.getInstance();

            // For this edition the wizard opens without the maxMailboxes check and with its first
            // flag always true.
            if(Visto.config.edition.equals("VMES"))
            {
                wizard.open(true, mailboxAccess.hasType10Folder());
            }
            else
            {
                Visto.getInstance();
                if(size >= Visto.config.maxMailboxes)
                {
                    pendingState = 20;
                    new AlertScreen(Messages.status414Title, Messages.status414Text, Messages.okCommand, null, this).show();
                    vector.removeAllElements();
                    return;
                }
                wizard.open(mailboxAccess.hasType6Folder(), mailboxAccess.hasType10Folder());
            }
            vector.removeAllElements();
            wizard.show();
        }
    }


    /**
     * Asks for the type 10 folder's password with form 13, naming the folder's address. rejected
     * puts the rejection text first.
     */
    private void showMailboxPrompt(boolean rejected)
    {
        String prefix = "";
        if(rejected)
            prefix = prefix + Messages.passwordRejectedText;
        MailboxFolder folder = mailboxAccess.findType10Folder();
        String text = prefix + Messages.passwordPromptText + folder.address;
        showSimpleDialog(13, Messages.passwordPromptTitle, text, Messages.passwordLabel, "", 3, Messages.signInCommand);
    }


    private void showWaitIndicator()
    {
        // Only one progress thread runs at a time. A repeated call returns until hideWaitIndicator
        // clears the flag.
        if(waitShown)
            return;
        waitShown = true;
        Form progressForm = new Form(Messages.progressTitle);
        ProgressThread progressThread = new ProgressThread(progressForm);
        progressThread.setPriority(Thread.MAX_PRIORITY);
        // Delete requests (actionType 2) get their own progress title.
        if(actionType == 2)
            progressThread.title = Messages.deleteProgressTitle;
        else
            progressThread.title = Messages.progressTitle;
        Clock.statusText = Messages.progressStatus;
        waitIndicator = progressThread;
        waitIndicator.start();
    }


    private void hideWaitIndicator()
    {
        waitShown = false;
        if(waitIndicator != null)
        {
            waitIndicator.cancel();
            waitIndicator = null;
        }
    }


    /**
     * Runs on a fresh thread for each step. syncState decides whether to check the service, start
     * a sync, send the request or resume waiting, and each state may fall through into the next
     * within one call.
     */
    public final void run()
    {
        if(syncState == 1)
        {
            SyncService.getInstance();
            // Sync state 0 shows the offline alert. Accepting it moves to state 2 through
            // continueAfterDialog case 1.
            if(SyncService.getSyncState() == 0)
            {
                pendingState = 1;
                alert = new AlertScreen(Messages.offlineTitle, Messages.offlineText, Messages.okCommand, Messages.cancelCommand, this);
                alert.show();
                return;
            }
            // Sync state 5 together with last error 115 shows the error screen instead of sending.
            if(SyncService.getSyncState() == 5 && SyncService.lastErrorCode == 115)
            {
                Visto.getInstance();
                Visto.myDisplay.setCurrent(new ErrorScreen(0, 115));
                return;
            }
            // Falls through, so the same call goes on to build and send the request.
            syncState = 3;
        }
        // Starting a sync does not send the request yet. onSyncStatus sends it when the service
        // reports status 3.
        if(syncState == 2)
        {
            showWaitIndicator();
            Visto.getInstance();
            Visto.startSync(false, null);
        }
        else if(syncState == 3)
        {
            SyncService.getInstance();
            String cmdId = SyncService.nextCmdId();
            byte request[] = null;
            try
            {
                switch (actionType)
                {
                case 1:
                    request = buildCorpRequest(cmdId, userName).getBytes("UTF-8");
                    break;

                case 2:
                    request = buildMailboxDeleteXml(cmdId, selectedId).getBytes("UTF-8");
                    break;

                // Partner logins use the entry's field keys, and its enabled flag becomes ACTOU.
                // The entry for selectedPid must exist.
                case 11:
                case 13:
                case 15:
                {
                    MailboxEntry entry = findEntryByPid(selectedPid);
                    request = buildPartnerRequest(cmdId, selectedPid, entry.textKey, displayName, entry.secretKey, userPassword, entry.enabled).getBytes("UTF-8");
                    break;
                }

                case 12:
                case 14:
                {
                    MailboxEntry entry = findEntryByPid(selectedPid);
                    // Without an entry, the text key kept by sendLogin names the login PARAM, or
                    // "login" when none was kept.
                    if (entry == null)
                    {
                        if (pendingPassword != null && pendingPassword.length() > 0)
                        {
                            request = buildPartnerUpdateRequest(cmdId, selectedId, selectedPid, pendingPassword, displayName, "password", userPassword).getBytes("UTF-8");
                            break;
                        }
                        request = buildPartnerUpdateRequest(cmdId, selectedId, selectedPid, "login", displayName, "password", userPassword).getBytes("UTF-8");
                        break;
                    }
                    request = buildPartnerUpdateRequest(cmdId, selectedId, selectedPid, entry.textKey, displayName, entry.secretKey, userPassword).getBytes("UTF-8");
                    break;
                }

                // displayName goes into the Username PARAM and serverAddress into Server, by
                // buildAccountRequest's positions.
                case 21:
                case 25:
                    request = buildAccountRequest(cmdId, userName, userPassword, displayName, serverAddress, null).getBytes("UTF-8");
                    break;

                // The edit request writes tempId as NAME and pendingPassword as Fullname, by
                // buildEditAccountRequest's positions.
                case 22:
                    request = buildEditAccountRequest(cmdId, selectedId, userName, userPassword, displayName, serverAddress, null, tempId, pendingPassword).getBytes("UTF-8");
                    break;

                case 23:
                    request = buildNewAccountRequest(cmdId, userName, userPassword).getBytes("UTF-8");
                    break;

                case 24:
                    request = buildAccountRequest(cmdId, userName, userPassword, displayName, serverAddress, null).getBytes("UTF-8");
                    break;

                case 31:
                    request = buildGetMailboxXml(cmdId, selectedId).getBytes("UTF-8");
                    break;

                case 41:
                    request = buildCorpStatusRequest(cmdId, userName).getBytes("UTF-8");
                    break;

                default:
                    break;
                }
            }
            catch (UnsupportedEncodingException ex) { }
            showWaitIndicator();
            SyncService.sendMessage(SyncService.sendChannel, (byte)5, request, cmdId, false);
            // Counts sends, so the retry branches can stop offering retries after the second
            // attempt.
            retryCount++;
        }
        // A timeout retry sends nothing new. It shows the wait screen again, counts the attempt
        // and restores syncState 3 so the reply to the earlier request is still accepted.
        if(syncState == 5)
        {
            showWaitIndicator();
            retryCount++;
            syncState = 3;
        }
        // Every call that reaches here queues another KeepAliveTask 240000 ms ahead on the same
        // Timer, and finishRequest cancels them all.
        if(keepAliveTimer == null)
            keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new KeepAliveTask(this), 240000L);
    }


    /**
     * Hides the wait screen, then either offers a retry or reports failure. In state 3 with
     * retryCount at most 1 it shows the timeout alert (state 22). For example, after the first
     * send retryCount is 1, so the alert is offered, and after one retry it is 2, so the failure
     * alert appears.
     */
    public final void handleSyncFailure()
    {
        hideWaitIndicator();
        // In other states with retries left, nothing is shown.
        if(syncState != 2 && retryCount <= 1)
        {
            if(syncState == 3)
            {
                pendingState = 22;
                alert = new AlertScreen(Messages.timeoutTitle, Messages.timeoutText, Messages.changeCommand, Messages.stopCommand, this);
                alert.show();
            }
            return;
        }
        // A sync the user asked for (state 2), or a request past its retry, ends with the failure
        // alert, whose OK returns to the previous screen.
        pendingState = 4;
        alert = new AlertScreen(Messages.syncFailedTitle, Messages.syncFailedText, Messages.okCommand, null, this);
        alert.show();
    }


    public static void startSyncNow()
    {
        Visto.getInstance();
        Visto.startSync(false, null);
    }


    /**
     * Entry point for looking up one mailbox from another screen. It registers the listener if
     * needed, remembers screen for exitToPreviousScreen and sends the GETMB request.
     */
    public final void startSyncWithScreen(int id, Displayable screen)
    {
        if(!listenerRegistered)
        {
            SyncService.getInstance();
            SyncService.addListener(SyncService.mailboxUpdateEvent, this);
            listenerRegistered = true;
        }
        previousScreen = screen;
        startSyncForId(id);
    }
}
