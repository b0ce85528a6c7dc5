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

/**
 * Singleton that drives the mailbox setup dialogs and the requests behind them. actionType picks
 * the request run builds, syncState tracks its progress, and pendingState tells the dialog
 * callbacks which alert was answered.
 */
public final class MailboxSyncController implements Runnable, SyncEventListener, DataStoreListener
{
    private Timer retryTimer;
    private Timer keepAliveTimer;
    private Vector entries;
    private AlertScreen alert;
    private ProgressThread waitIndicator;
    /**
     * 1 means check the connection and send, 2 means wait for a full sync, 3 means a request is
     * out, 4 means finished, and 5 means resume waiting after a timeout.
     */
    private int syncState;
    private int pendingState;
    public static int actionType = -1;
    private FormScreen form;
    public static String userName;
    public static String pendingPassword;
    public static String selectedId;
    public static String tempId;
    public static String displayName;
    public static String serverAddress;
    private Displayable previousScreen;
    public static String selectedPid;
    private Hashtable pendingValues;
    public static String lastEntryName = "";
    private static MailboxSyncController instance;
    public int retryCount;
    /**
     * Guards against adding the listener twice. handleSyncEvent ignores everything while this is
     * false.
     */
    public static boolean listenerRegistered = false;
    public static String userPassword;
    private static Visto visto;
    private boolean waitShown;
    private Displayable returnScreen;
    private MailboxAccess mailboxAccess;
    /**
     * Shared by the MD and GETMB builders. Each resets it, and a String already returned does not
     * change when it is reset.
     */
    private StringBuffer xmlBuffer;
    private int selectedIndex;

    private MailboxSyncController()
    {
        entries = null;
        waitIndicator = null;
        alert = null;
        syncState = -1;
        pendingState = -1;
        form = null;
        retryCount = 0;
        new Object();
        pendingValues = null;
        waitShown = false;

        mailboxAccess = null;
        xmlBuffer = new StringBuffer(64);
        selectedIndex = 0;
        loadEntriesFromResource();

        mailboxAccess = MailboxAccess.getInstance();

        MailSync.getInstance();
    }


    /**
     * visto is set only when the instance is first created; handleOption refreshes it later.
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
     * Falls back to image 28 for an empty or null pid, an unknown pid, or an entry without a URL.
     */
    private Image getEntryImage(String s)
    {
       if(s != null && s.length() > 0)
       {
           if (entries != null)
           {
               for (int i = 0; i < entries.size(); i++)
               {
                   MailboxEntry e = (MailboxEntry) entries.elementAt(i);
                   if (e.pid != null && e.pid.equals(s))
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
     * The second argument is the key and the first is the value. Keys must be decimal integers as
     * strings, to match removePendingValue and the parseInt in showMailboxManager.
     */
    public final void putPendingValue(String s, String s1)
    {
        if(pendingValues == null)
            pendingValues = new Hashtable();
        pendingValues.put(s1, s);
    }


    public final void removePendingValue(int i)
    {
        if(pendingValues != null)
            pendingValues.remove(Integer.toString(i));
    }


    /**
     * Nothing happens while the midlet is in the background. The current screen is remembered so
     * exitToPreviousScreen can return to it. Values other than 1 to 5 only register the listener.
     */
    public final void handleOption(int i)
    {
        visto = Visto.getInstance();
        if(visto.midletInBackground)
            return;

        if(!listenerRegistered)
        {
            SyncService.getInstance();
            SyncService.addListener(SyncService.mailboxUpdateEvent, this);
            listenerRegistered = true;
        }
        previousScreen = Visto.myDisplay.getCurrent();
        if(i == 1)
        {
            showConfirmDialog(true);
            return;
        }

        if(i == 2)
            showMailboxPrompt(false);
        else if(i == 3)
            showFolderDeleteConfirm();
        else if(i == 4)
            showMailboxPrompt(true);
        else if(i == 5)
            showMailboxManager();

    }


    /**
     * Clears the session and unregisters from SyncService, then returns to the screen captured
     * when the session began.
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
     * Same reset as exitToPreviousScreen, but without changing the screen.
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
     * -1 picks the form from the entry: type 1 entries, created from PARTNER elements, get the
     * partner login; all others get the generic setup.
     */
    public final void sendOperation(int i, int j, String s)
    {
        if(i == -1)
        {
            MailboxEntry entry2 = getEntry(j);
            if(entry2.type == 1)
                i = 1;
            else
                i = 3;
        }

        selectedIndex = j;
        if(i == 3)
        {
            String title = Messages.setupTitle;
            MailboxEntry entry = null;
            // j may be -1 here, as continueAfterDialog passes; the other branches need a valid
            // index.
            if(j >= 0 && j < entries.size())
                entry = getEntry(j);
            if(entry != null && entry.label != null && entry.label.length() != 0)
                title = entry.label;
            // A domain is shown with a leading "@", so "host" becomes "@host".
            if(s != null && s.length() != 0)
                s = new StringBuffer().append("@").append(s).toString();
            showDialogFields(i, title, Messages.newMailboxDesc, Messages.accountLabel, s == null ? "" : s, 2, Messages.passwordLabel, "", 3, Messages.signInCommand);
            return;
        }

        if(i == 2)
        {
            showSimpleDialog(i, Messages.corporateTitle, Messages.corporateDesc, Messages.userLabel, "", 8, Messages.nextCommand);
            return;
        }

        if(i == 1)
        {
            MailboxEntry entry1 = getEntry(j);
            selectedPid = entry1.pid;
            showDialogWithImage(i, entry1.label, Messages.partnerLoginDesc, entry1.getDescription(), entry1.textLabel, "", 4, entry1.secretLabel, "", 3, Messages.signInCommand);
            return;
        }

        if(i == 12)
        {
            MailboxEntry entry1 = getEntry(j);
            selectedPid = entry1.pid;
            String s1 = "";
            if(entry1.domain != null && entry1.domain.length() != 0)
                s1 = new StringBuffer().append("@").append(entry1.domain).toString();
            showDialogWithImage(i, entry1.label, Messages.partnerUpdateDesc, entry1.getDescription(), entry1.textLabel, s1, 4, entry1.secretLabel, "", 3, Messages.signInCommand);
        }
    }


    private void sendEntryCommand(String s, int i)
    {
        MailboxEntry labelText = findEntryByPid(s);
        showDialogWithImage(i, labelText.label, Messages.partnerLoginDesc, labelText.getDescription(), labelText.textLabel, "", 4, labelText.secretLabel, "", 3, Messages.nextCommand);
    }


    public final void beginEditEntry(int i, String s)
    {
        selectedId = Integer.toString(i);
        if(form == null)
            form = new FormScreen(this);
        else
            form.reset();
        showSimpleDialog(11, Messages.corporateTitle, Messages.corporateDesc, Messages.userLabel, s, 8, Messages.nextCommand);
    }


    private void sendDeleteRequest(String s, String s1)
    {
        showDialogFields(5, Messages.accountRetryTitle, Messages.accountRetryDesc, Messages.accountLabel, s, 2, Messages.passwordLabel, s1, 3, Messages.signInCommand);
    }


    private void sendSimpleRequest(String s)
    {
        showSimpleDialog(6, Messages.accountRetryTitle, Messages.simpleAccountDesc, Messages.userLabel, s, 2, Messages.nextCommand);
    }


    /**
     * actionType 31 makes run send a GETMB for this id after the connection check in state 1.
     */
    public final void startSyncForId(int i)
    {
        actionType = 31;
        syncState = 1;
        selectedId = Integer.toString(i);
        new Thread(this).start();
    }


    /**
     * s is the partner id, s1 is kept as pendingPassword and s2 as displayName, which also
     * pre-fills the first field. When the id matches no entry and s1 is non-empty, s1 is used as
     * that field's label. flag selects field type 9 instead of 4. Every variant uses formId 10,
     * which onFormAction maps to actionType 12.
     */
    private void sendLogin(String s, String s1, String s2, boolean flag)
    {
        selectedPid = s;
        displayName = s2;
        pendingPassword = s1;
        MailboxEntry entry2;
        if((entry2 = findEntryByPid(s)) == null)
        {
            if(s1 != null && s1.length() > 0)
            {
                showDialogWithImage(10, Messages.partnerLoginTitle, Messages.partnerLoginDesc, null, s1, s2, 4, "password", "", 3, Messages.nextCommand);
                return;
            }
            showDialogFields(10, Messages.partnerLoginTitle, Messages.partnerLoginDesc, "login", "", 4, "password", "", 3, Messages.nextCommand);
            return;
        }
        if(flag)
            showDialogWithImage(10, entry2.label, Messages.partnerLoginDesc, entry2.getDescription(), entry2.textLabel, s2, 9, entry2.secretLabel, "", 3, Messages.nextCommand);
        else
            showDialogWithImage(10, entry2.label, Messages.partnerLoginDesc, entry2.getDescription(), entry2.textLabel, s2, 4, entry2.secretLabel, "", 3, Messages.nextCommand);

    }


    /**
     * The field order has to match onFormAction case 4, which reads values 0 to 5 by position into
     * tempId, displayName, userName, userPassword, serverAddress and pendingPassword.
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
     * Confirming leads to continueAfterDialog case 21 and from there to an MD request in run.
     * Passing 2 appends the extra note.
     */
    public final void showInfoDialog(int i, int j)
    {
        actionType = 2;
        syncState = 1;
        selectedId = Integer.toString(j);
        pendingState = 21;
        String message = Messages.deleteMailboxText;
        if(i == 2)
            message = new StringBuffer().append(message).append("\n \n").append(Messages.deleteMailboxNote).toString();
        alert = new AlertScreen(Messages.deleteMailboxTitle, message, Messages.confirmCommand, Messages.declineCommand, this);
        alert.show();
    }


    private String buildCorpRequest(String s, String emailAddress)
    {
        return buildSetMailboxXml(1, s, null, emailAddress, null, null, null, null, null, null, false);
    }


    private String buildCorpStatusRequest(String s, String emailAddress)
    {
        return buildSetMailboxXml(1, s, null, emailAddress, null, null, null, null, null, null, false);
    }


    private String buildNewAccountRequest(String s, String username, String password)
    {
        return buildSetMailboxXml(21, s, null, null, username, password, null, null, null, null, false);
    }


    private String buildPartnerRequest(String s, String pid, String textKey, String loginValue, String secretKey, String secretValue, boolean flag)
    {
        return buildSetMailboxXml(11, s, null, pid, textKey, loginValue, secretKey, secretValue, null, null, flag);
    }


    /**
     * The XML tag is chosen by position in buildSetMailboxXml, not by parameter name: username
     * becomes EMAIL, password becomes Password, the fourth argument becomes the Username PARAM,
     * the fifth Server and the sixth Type. For example, run passes displayName fourth, so it goes
     * out as Username.
     */
    private String buildAccountRequest(String s, String username, String password, String serverAddress, String s1, String fullname)
    {
        return buildSetMailboxXml(24, s, null, null, username, password, serverAddress, s1, fullname, null, false);
    }


    /**
     * Positional mapping: emailAddress becomes NAME, username EMAIL, password Password,
     * serverAddress the Username PARAM, s1 Server, fullname Type and displayName Fullname. pidId
     * is written as ID.
     */
    private String buildEditAccountRequest(String s, String pidId, String username, String password, String serverAddress, String s1, String fullname, String emailAddress, String displayName)
    {
        return buildSetMailboxXml(22, s, pidId, emailAddress, username, password, serverAddress, s1, fullname, displayName, false);
    }


    private String buildPartnerUpdateRequest(String s, String s1, String pid, String textKey, String loginValue, String secretKey, String secretValue)
    {
        return buildSetMailboxXml(12, s, s1, pid, textKey, loginValue, secretKey, secretValue, null, null, false);
    }


    // Escapes XML special characters so entered values cannot change the request structure
    private static String escapeXml(String value)
    {
        if(value == null)
            return null;
        StringBuffer escaped = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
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
     * i selects the body. 1 writes CORP; 11 and 12 write PARTNER plus two PARAMs; 21, 22 and 24
     * write each field only when it is non-null. Any other value yields a SETMB holding just CmdId
     * and the optional ID. In cases 1, 11 and 12 a null value is appended by StringBuffer as the
     * text "null".
     */
    private static String buildSetMailboxXml(int i, String s, String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8, boolean flag)
    {
        StringBuffer stringbuffer = new StringBuffer(1024);
        stringbuffer.append(SyncService.xmlHeader);
        stringbuffer.append("<SETMB CmdId=\"").append(escapeXml(s)).append("\">");
        if(s1 != null)
            stringbuffer.append("<ID>").append(escapeXml(s1)).append("</ID>");
        switch(i)
        {
        case 1:
            stringbuffer.append("<CORP>").append(escapeXml(s2)).append("</CORP>");
            break;

        case 11:
        case 12:
            stringbuffer.append("<PARTNER>").append(escapeXml(s2)).append("</PARTNER>");
            if(flag)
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


    private String buildMailboxDeleteXml(String cmdId, String mailboxId)
    {
        xmlBuffer.setLength(0);
        xmlBuffer.append(SyncService.xmlHeader);
        xmlBuffer.append("<MD CmdId=\"").append(escapeXml(cmdId)).append("\">");
        xmlBuffer.append("<ID>").append(escapeXml(mailboxId)).append("</ID>");
        xmlBuffer.append("</MD>");
        return xmlBuffer.toString();
    }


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
     * Loads the partner and highlight entries from the bundled resource. As this loop uses them,
     * next() returns 2 for a start tag, 3 for an end tag and 4 for text, and eventType 1 ends the
     * loop. Any exception stops parsing quietly, and entries added so far are kept.
     */
    private void loadEntriesFromResource()
    {
        // The vector exists before parsing starts, so entries is non-null after construction even
        // when the resource is missing or malformed.
        if(entries == null)
            entries = new Vector();

        try
        {
            InputStream inputstream = getClass().getResourceAsStream(ResourcePaths.entriesPath);
            XmlReader xmlReader = new XmlReader();
            xmlReader.setInput(new InputStreamReader(inputstream, "UTF-8"));
            xmlReader.next();
            // With any other root element the list stays empty.
            if(!"ISP".equals(xmlReader.name))
                return;
            int j = xmlReader.attrCount;
            for(int k = 0; k < j; k++)
                if("id".equals(xmlReader.attrName(k)))
                    new String(xmlReader.attrValue(k));

            MailboxEntry entry = null;
            boolean fScroll = false;
            boolean isSmall = false;
            String textKey1 = "";
            String textKey = "";
            String s2 = "";
            int n;
            String val;
            while(xmlReader.eventType != 1)
            {
                if((n = xmlReader.next()) == 2)
                {
                    val = xmlReader.name;
                    if(val.equals("HIGHLIGHT"))
                    {
                        entry = new MailboxEntry(2);
                        fScroll = false;
                        continue;
                    }
                    if(val.equals("PARTNER"))
                    {
                        entry = new MailboxEntry(1);
                        fScroll = true;
                        isSmall = false;
                        continue;
                    }
                    // These tags write into the current entry. If one appears before any HIGHLIGHT
                    // or PARTNER, the null entry throws, and the catch below ends the whole parse.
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
                        isSmall = true;
                        continue;
                    }
                    if(val.equals("SMALL"))
                    {
                        isSmall = false;
                        continue;
                    }
                    if(val.equals("URL"))
                    {
                        if((n = xmlReader.next()) == 4)
                        {
                            // The URL goes to secondUrl only inside a PARTNER after a LARGE tag
                            // with no later SMALL. Every other URL is stored as url and sets
                            // hasUrl.
                            if(!fScroll || !isSmall)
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
                    // The name and description wait here until the next TEXT or SECRET takes them,
                    // so each of those uses the most recent PARAM.
                    if(val.equals("PARAM"))
                    {
                        textKey1 = xmlReader.attrValue(null, "name");
                        textKey = xmlReader.attrValue(null, "description");
                        continue;
                    }
                    if(val.equals("TEXT"))
                    {
                        entry.textLabel = textKey;
                        entry.textKey = textKey1;
                        continue;
                    }
                    if(val.equals("SECRET"))
                    {
                        entry.secretLabel = textKey;
                        entry.secretKey = textKey1;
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
                    // s2 lives across the whole loop, so an <a> without href reuses the previous
                    // link's href.
                    if(val.equals("a"))
                    {
                        if(n == 2)
                        {
                            int l1 = xmlReader.attrCount;
                            for(int i1 = 0; i1 < l1; i1++)
                                if("href".equals(xmlReader.attrName(i1)))
                                    s2 = xmlReader.attrValue(i1);
                        }
                        if((n = xmlReader.next()) == 4)
                            entry.addLink(xmlReader.text(), s2);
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
                    String s5 = xmlReader.name;
                    // An entry is stored only at its own end tag. One that declared neither PRM
                    // nor NPR gets npr set by default.
                    if(s5.equals("HIGHLIGHT") || s5.equals("PARTNER"))
                    {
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


    public final int getEntryCount()
    {
        if(entries != null)
            return entries.size();
        else
            return 0;
    }


    /**
     * There is no bounds check; an index outside the list throws ArrayIndexOutOfBoundsException.
     */
    public final MailboxEntry getEntry(int i)
    {
        return (MailboxEntry) entries.elementAt(i);
    }


    /**
     * Returns the first entry whose pid equals the argument, or null. A null argument never
     * matches.
     */
    private MailboxEntry findEntryByPid(String pid)
    {
        for(int i = 0; i < entries.size(); i++)
        {
            MailboxEntry mailboxentry;
            if((mailboxentry = (MailboxEntry) entries.elementAt(i)).pid != null && mailboxentry.pid.equals(pid))
            {
                return mailboxentry;
            }
        }
        return null;
    }


    /**
     * Returns the last match, not the first, and 0 when nothing matches, which cannot be told
     * apart from a match at index 0.
     */
    private int findEntryIndexByPid(String pid)
    {
        int i = 0;
        for(int j = 0; j < entries.size(); j++)
        {
            MailboxEntry entry;
            if((entry = (MailboxEntry) entries.elementAt(j)).pid != null && entry.pid.equals(pid))
            {
                i = j;
            }
        }
        return i;
    }


    public final boolean hasCapableEntry()
    {
        boolean flag;
        flag = false;
        for(int i = 0; i < entries.size(); i++)
        {
            MailboxEntry mailboxentry;
            if((mailboxentry = (MailboxEntry) entries.elementAt(i)).prm || mailboxentry.pts)
            {
                flag = true;
                break;
            }
        }

        return flag;
    }


    public final void cancelAndShowStatus()
    {
        clearSession();
        visto.showStatus();
    }


    public final void removeAllMailboxes()
    {
        Vector vector = MailboxAccess.getInstance().listMailboxes();
        int i;
        if((i = vector.size()) <= 0)
        {
            exitToPreviousScreen();
            return;
        }
        vector.removeAllElements();
        exitToPreviousScreen();
        visto.showStatus();
    }


    /**
     * Handles the positive button of the current alert, keyed by pendingState. Unmatched states,
     * and case 22 once retryCount is above 1, fall through to exitToPreviousScreen.
     */
    public final void continueAfterDialog()
    {
        switch(pendingState)
        {
        // After the offline alert, state 2 starts a full sync. onSyncStatus moves on to sending
        // once it reports status 3.
        case 1:
        {
            syncState = 2;
            MailboxSyncController controller = MailboxSyncController.getInstance();
            new Thread(controller).start();
            return;
        }

        case 2:
        {
            visto.mailboxManageMode = "Add";
            MailboxWizard mailboxwizard;
            (mailboxwizard = MailboxWizard.getInstance()).open(false, mailboxAccess.hasType10Folder());
            mailboxwizard.show();
            return;
        }

        case 3:
            syncState = 1;
            new Thread(this).start();
            return;

        case 4:
        case 5:
            exitToPreviousScreen();
            return;

        // These are the retry alerts. The form matching actionType is reopened, and credential
        // resends are offered only while retryCount is at most 1, meaning just after the first
        // send.
        case 7:
        case 8:
        case 24:
        case 29:
        case 33:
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

        case 9:
            if(actionType == 11)
                sendOperation(3, -1, null);
            else
                showMailboxManager();
            return;

        case 10:
        case 19:
            if(actionType == 22)
                showLoginForm(tempId, displayName, userName, serverAddress, pendingPassword);
            else if(actionType != 11 && actionType != 12)
                sendOperation(3, -1, null);
            else
                showMailboxManager();
            return;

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

        case 21:
            syncState = 1;
            new Thread(this).start();
            return;

        // Resumes waiting through state 5 in run without resending. Past the first attempt it
        // breaks out and exits instead.
        case 22:
            if(retryCount > 1)
                break;
            syncState = 5;
            new Thread(this).start();
            return;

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

        // Reached from the 426 alert for an npr entry: the attempt is repeated as a plain account
        // request.
        case 31:
            syncState = 1;
            actionType = 21;
            new Thread(this).start();
            return;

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
     * Handles the negative button. Every case except 28 then clears pendingState and drops the
     * alert. Case 28 returns early, so both stay set.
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

        case 21:
            visto.mailboxManageMode = "Edit";
            showMailboxManager();
            break;

        // Choosing "change" on the 411 account check switches to the step-by-step setup
        // (actionType 23) with a fresh retry count.
        case 24:
            actionType = 23;
            retryCount = 0;
            sendSimpleRequest(userName);
            break;

        case 28:
        {
            MailboxEntry entry = findEntryByPid(selectedPid);
            alert = null;
            if(entry != null)
                EntryEditor.getInstance().open(entry);
            return;
        }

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
     * The keep-alive timer is cancelled so no pending KeepAliveTask fires after the response.
     * syncState 4 keeps later events for this request out of handleSyncEvent.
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


    public final void handleSyncEvent(Object obj, Object obj1)
    {
        if(!listenerRegistered)
            return;
        Integer integer;
        // The event id is compared by reference, so obj must be the very Integer object held in
        // SyncService.mailboxUpdateEvent. Responses only count while syncState is 3, meaning a
        // request is out.
        if((integer = (Integer) obj) == SyncService.mailboxUpdateEvent && syncState == 3)
        {
            SyncResponse syncresponse;
            int i = (syncresponse = (SyncResponse) obj1).kind;
            // statusCode must be numeric text; otherwise parseInt throws out of the listener.
            int j = Integer.parseInt(syncresponse.statusCode);
            // For a kind 4 response with any status other than 200, the status picks an alert and
            // a pendingState. That pendingState decides what continueAfterDialog or cancelDialog
            // does next.
            if(i == 4 && j != 200)
            {
                hideWaitIndicator();
                switch(j)
                {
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
                    if(actionType == 24)
                    {
                        pendingState = 24;
                        String s2 = new StringBuffer().append(Messages.accountCheckIntro).append("\n").append(Messages.accountCheckHint).append("\n").append(Messages.userLabel).append(userName).append("\n").append(Messages.loginLabel).append(displayName).append("\n").append(Messages.serverLabel).append(serverAddress).append("\n").append(Messages.accountCheckOutro).append("\n").append(Messages.accountCheckQuestion).toString();
                        alert = new AlertScreen(Messages.status411Title, s2, Messages.okCommand, Messages.changeCommand, this);
                        alert.show();
                        break;
                    }
                    if(actionType == 25)
                    {
                        String s3 = "";
                        // One '*' per password character; for example, a 3-character password
                        // shows as "***".
                        for(int l = 0; l < userPassword.length(); l++)
                            s3 = new StringBuffer().append(s3).append("*").toString();

                        pendingState = 33;
                        String s5 = new StringBuffer().append(Messages.accountSummaryIntro).append("\n\n").append(Messages.userLabel).append("\n    ").append(userName).append("\n").append(Messages.loginLabel).append("\n    ").append(displayName).append("\n").append(Messages.passwordLabel).append("\n    ").append(s3).append("\n").append(Messages.serverSummaryLabel).append("\n    ").append(serverAddress).append("\n\n").append(Messages.accountSummaryQuestion).toString();
                        alert = new AlertScreen(Messages.accountSummaryTitle, s5, Messages.okCommand, Messages.changeCommand, this);
                        alert.show();
                        break;
                    }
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

                case 426:
                {
                    MailboxEntry entry1 = findEntryByPid(syncresponse.pid);
                    String s = "";
                    String s1 = "";
                    // In compact mode an npr entry skips this alert and retries right away as an
                    // account request.
                    if(Visto.config.compactMode && entry1.npr)
                    {
                        syncState = 1;
                        actionType = 21;
                        new Thread(this).start();
                        break;
                    }
                    String title = new StringBuffer().append(s).append(Messages.status426TitlePrefix).append(syncresponse.mailboxName).append(Messages.status426TitleSuffix).toString();
                    String text = new StringBuffer().append(s1).append(Messages.status426TextPrefix).append(syncresponse.mailboxName).append(Messages.status426TextMiddle).toString();
                    if(syncresponse.shared)
                        text = new StringBuffer().append(text).append(Messages.sharedNotice).toString();
                    if(syncresponse.hasOther)
                        text = new StringBuffer().append(text).append(Messages.otherNotice).toString();
                    text = new StringBuffer().append(text).append(Messages.status426ProductPrefix).append(Messages.productName).append(Messages.status426ProductSuffix).toString();
                    if(entry1.npr)
                        text = new StringBuffer().append(text).append(Messages.status426RetryPrefix).append(syncresponse.mailboxName).append(Messages.status426RetrySuffix).toString();
                    text = new StringBuffer().append(text).append(Messages.status426TextEnd).toString();
                    if(entry1.npr)
                        pendingState = 31;
                    else
                        pendingState = 32;
                    alert = new AlertScreen(title, text, Messages.okCommand, null, this);
                    alert.show();
                    break;
                }

                case 427:
                {
                    MailboxEntry mailboxentry = findEntryByPid(syncresponse.pid);
                    selectedPid = syncresponse.pid;
                    if(mailboxentry.tou)
                    {
                        EntryEditor.getInstance().open(mailboxentry);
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

                default:
                    pendingState = 14;
                    alert = new AlertScreen(Messages.serverErrorTitle, new StringBuffer().append(Messages.serverErrorText).append(" (").append(j).append(")").toString(), Messages.okCommand, null, this);
                    alert.show();
                    break;
                }
            }
            else if(i == 4 && j == 200 && actionType == 31)
            {
                finishRequest();
                if(syncresponse.pid.length() > 0)
                {
                    if(syncresponse.secret != null && syncresponse.secret.length() > 0)
                        sendLogin(syncresponse.pid, syncresponse.displayName, syncresponse.secret, true);
                    else
                        sendLogin(syncresponse.pid, syncresponse.displayName, syncresponse.server, true);
                }
                else
                {
                    showLoginForm(syncresponse.mailboxName, syncresponse.server, syncresponse.secret, syncresponse.email, syncresponse.displayName);
                }
            }
            // Because && binds tighter than ||, this reads: kind is not 4, and either (kind 2 with
            // pending set), kind 1, kind 3, or (actionType 12 or 22 with a value equal to
            // selectedId). finishRequest in the 200 branch above sets syncState to 4, so a
            // response handled there never enters this block as well.
            if(i != 4 && syncState == 3 && ((i == 2 && syncresponse.pending) || i == 1 || i == 3 || (actionType == 12 || actionType == 22) && syncresponse.value.equals(selectedId)))
            {
                finishRequest();
                if(actionType == 1)
                {
                    pendingState = 23;
                    alert = new AlertScreen(Messages.corporateTitle, Messages.corporateDoneText, Messages.okCommand, null, this);
                    alert.show();
                    return;
                }
                if(actionType == 13 || actionType == 15)
                {
                    pendingState = 27;

                    String s4 = new StringBuffer().append(Messages.partnerDonePrefix).append(syncresponse.mailboxName).append(Messages.partnerDoneSuffix).toString();
                    if(syncresponse.shared || syncresponse.hasOther)
                    {
                        String s6 = new StringBuffer().append(s4).append(Messages.partnerNoticePrefix).append(syncresponse.mailboxName).append(Messages.partnerNoticeMiddle).append(syncresponse.mailboxName).append(" ").toString();
                        if(syncresponse.shared)
                            s6 = new StringBuffer().append(s6).append(Messages.sharedNotice).toString();
                        if(syncresponse.hasOther)
                        {
                            if(syncresponse.shared)
                                s6 = new StringBuffer().append(s6).append(Messages.noticeSeparator).toString();
                            s6 = new StringBuffer().append(s6).append(Messages.otherNotice).toString();
                        }
                        s4 = new StringBuffer().append(s6).append(Messages.partnerNoticeEnd).toString();
                    }
                    String s8 = null;
                    // The alert is skipped only when the SkipSetupSuccess application property
                    // equals "True", ignoring case.
                    s8 = visto.getAppProperty("SkipSetupSuccess");
                    if(s8 == null || !s8.equalsIgnoreCase("True"))
                    {
                        Visto.config.currentMailboxId = Integer.valueOf(syncresponse.value).intValue();
                        alert = new AlertScreen(Messages.setupDoneTitle, s4, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    Visto.config.currentMailboxId = Integer.valueOf(syncresponse.value).intValue();
                    clearSession();
                    visto.showMailFolder();
                    return;
                }
                if(i == 1)
                {
                    String s7 = null;
                    if((s7 = visto.getAppProperty("SkipSetupSuccess")) == null || !s7.equalsIgnoreCase("True"))
                    {
                        pendingState = 25;
                        Visto.config.currentMailboxId = Integer.valueOf(syncresponse.value).intValue();
                        alert = new AlertScreen(Messages.setupDoneTitle, Messages.setupDoneText, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    Visto.config.currentMailboxId = Integer.valueOf(syncresponse.value).intValue();
                    clearSession();
                    visto.showMailFolder();
                }
                else if(i == 3)
                {
                    // If the removed mailbox was the current one, a replacement is chosen. With
                    // one left, that one is used. With several, the first of type 6 or 10 wins,
                    // and the first in the list is the fallback. With none left, the id stays
                    // unchanged.
                    if(Visto.config.currentMailboxId == Integer.valueOf(syncresponse.value).intValue())
                    {
                        Vector vector = MailboxAccess.getInstance().listMailboxes();

                        int k;
                        if((k = vector.size()) == 1)
                        {
                            MailboxFolder mailboxfolder2 = (MailboxFolder) vector.elementAt(0);
                            Visto.config.currentMailboxId = mailboxfolder2.id;
                        }
                        else if(k > 0)
                        {
                            boolean flag1 = false;
                            MailboxFolder mailboxfolder3 = null;
                            for(int i1 = 0; i1 < k; i1++)
                                if((mailboxfolder3 = (MailboxFolder) vector.elementAt(i1)).type == 6 || mailboxfolder3.type == 10)
                                {
                                    flag1 = true;
                                    break;
                                }

                            if(flag1 && mailboxfolder3 != null)
                                Visto.config.currentMailboxId = mailboxfolder3.id;
                            else
                                Visto.config.currentMailboxId = ((MailboxFolder) vector.elementAt(0)).id;
                        }
                    }
                    pendingState = 34;
                    alert = new AlertScreen(Messages.mailboxDoneTitle, Messages.mailboxDoneText, Messages.okCommand, null, this);
                    alert.show();
                }
                else if(i == 2)
                {
                    if(Visto.config.compactMode && syncresponse.pending)
                    {
                        pendingState = 34;
                        alert = new AlertScreen(Messages.mailboxDoneTitle, Messages.mailboxDoneText, Messages.okCommand, null, this);
                        alert.show();
                        return;
                    }
                    // In full mode, the list screen gets an update for this mailbox id before the
                    // manager is shown.
                    Descriptor[] descriptors = new Descriptor[1];
                    descriptors[0] = new Descriptor((byte)6, Integer.parseInt(syncresponse.value), 0, null);
                    SyncRequest syncrequest = new SyncRequest(descriptors);
                    MailboxListScreen.getInstance().applyUpdates(syncrequest, SyncService.errorStateEvent);
                    showMailboxManager();
                }
            }
        }
    }


    /**
     * Status 0 while registered shows the failure alert if a full sync was awaited. In other
     * states it schedules a DelayedSyncTask 3000 ms ahead, cancelling any earlier timer so only
     * one is pending. Status 3 during state 2 moves on to sending the request.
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
        if(status == 3 && syncState == 2)
        {
            syncState = 3;
            new Thread(this).start();
        }
    }


    private void showDialogWithImage(int i, String s, String s1, Image eitherObject, String s3,
            String s4, int j, String s5, String s6, int k, String s7)
    {
        showDialogCore(i, s, s1, eitherObject, s3, s4, j, s5, s6, k, s7);
    }

    private void showFormDialog(int i, String s, String s1, String s2, String s3,
            int j, String s4, String s5, int k, String s6,
            String s7, int l, String s8, String s9, int i1, String s10)
    {
        showLargeDialog(i, s, s1, null, s2, s3, j, s4, s5, k, s6, s7, l, s8, s9, i1, s10);
    }

    private void showDialogFields(int i, String s, String s1, String s2, String s3, int j, String s4, String s5, int k, String s6)
    {
        showDialogCore(i, s, s1, null, s2, s3, j, s4, s5, k, s6);
    }


    private void showSimpleDialog(int i, String s, String s1, String s2, String s3, int j, String s4)
    {
        showDialogCore(i, s, s1, null, s2, s3, j, null, null, 0, s4);
    }


    private void showDialogCore(int i, String title, String desc, Image image, String s3, String s4, int j, String s5, String s6, int k, String ok)
    {
        showLargeDialog(i, title, desc, image, s3, s4, j, s5, s6, k, null, null, 0, null, null, 0, ok);
    }


    /**
     * Each of the up to four fields is added only when its label is non-null. onFormAction reads
     * values by position, so a skipped field moves every later value down one index. formId picks
     * the onFormAction branch on submit.
     */
    private void showLargeDialog(int i, String s, String s1, Image image, String s2, String s3,
            int j, String s4, String s5, int k, String s6, String s7, int l, String s8, String s9, int i1, String s10)
    {
        if(form == null)
            form = new FormScreen(this);
        else
            form.reset();
        form.formId = i;
        form.setTitle(s);
        if(s1 != null)
            form.description = s1;
        if(image != null)
            form.image = image;
        if(s2 != null)
            form.addField(s2, s3, j);
        if(s4 != null)
            form.addField(s4, s5, k);
        if(s6 != null)
            form.addField(s6, s7, l);
        if(s8 != null)
            form.addField(s8, s9, i1);
        form.okLabel = s10;
        form.show();
    }


    /**
     * Stores the submitted values for the request named by formId. Unless a branch returns first,
     * it ends by starting run with syncState 1, which checks the connection and then sends.
     */
    public final void onFormAction(int actionId)
    {
        switch(actionId)
        {
        case 1:
            actionType = 11;
            displayName = form.getValue(0);
            userPassword = form.getValue(1);
            break;

        case 2:
        {
            returnScreen = Visto.myDisplay.getCurrent();
            actionType = 1;
            userName = form.getValue(0);
            String s1 = new StringBuffer().append(Messages.corporateConfirmPrefix).append(form.getValue(0)).append(Messages.corporateConfirmSuffix).toString();
            pendingState = 3;
            alert = new AlertScreen(Messages.corporateConfirmTitle, s1, Messages.acceptCommand, Messages.cancelCommand, this);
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

        case 4:
            actionType = 22;
            tempId = form.getValue(0);
            displayName = form.getValue(1);
            userName = form.getValue(2);
            userPassword = form.getValue(3);
            serverAddress = form.getValue(4);
            pendingPassword = form.getValue(5);
            break;

        case 5:
            // Re-entering the same account and password moves to the login and server step (form
            // 14, actionType 25). Different values restart as a new account request with the retry
            // count cleared.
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

        case 12:
        {
            returnScreen = Visto.myDisplay.getCurrent();
            actionType = 13;
            displayName = form.getValue(0);
            userPassword = form.getValue(1);
            lastEntryName = form.getValue(1);
            MailboxEntry mailboxentry;
            // Entries flagged tou open the EntryEditor and send nothing here; enableEntry sends
            // later. If selectedPid matches no entry, nothing is sent either.
            if((mailboxentry = findEntryByPid(selectedPid)) != null)
            {
                if(!mailboxentry.tou)
                    break;
                EntryEditor.getInstance().open(mailboxentry);
            }
            return;
        }

        case 13:
        {
            MailboxSyncController.userPassword = form.getValue(0);
            lastEntryName = form.getValue(0);
            MailboxFolder mailboxfolder1;
            (mailboxfolder1 = mailboxAccess.findType10Folder()).setPassword(form.getValue(0));
            // Status 41 is the value set in onFormCancel for form 13, and it is cleared here once
            // a password is entered.
            if(mailboxfolder1.status == 41)
            {
                mailboxfolder1.status = 0;
                MailboxListScreen listScreen;
                (listScreen = MailboxListScreen.getInstance()).refreshFolderStatus(1);
            }
            // If save throws, the prompt stays on screen and no wake-up is sent.
            try
            {
                mailboxfolder1.save();
                exitToPreviousScreen();
                SyncService.sendWakeUp(1);
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }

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
        syncState = 1;
        new Thread(this).start();
    }


    /**
     * Cancel steps back through the forms. Forms 7 to 9 reopen the previous step with what was
     * already entered.
     */
    public final void onFormCancel(int formId)
    {
        if(formId == 4 || formId == 10)
        {
            showMailboxManager();
        }
        else if(formId == 7 && actionType == 23)
        {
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
            MailboxFolder mailboxfolder;
            (mailboxfolder = mailboxAccess.findType10Folder()).status = 41;
            MailboxListScreen listScreen;
            (listScreen = MailboxListScreen.getInstance()).updateFolderState(1, 902);
            exitToPreviousScreen();
        }
        else
        {
            String s = null;
            s = visto.getAppProperty("SkipMailboxList");
            if(s != null && s.equals("True"))
            {
                exitToPreviousScreen();
            }
            else
            {
                MailboxWizard wizard;
                (wizard = MailboxWizard.getInstance()).show();
            }
        }
    }


    /**
     * enabled feeds the ACTOU flag of the partner request built in run. A plain account action
     * (21) is turned into a partner one (15), with userName reused as the login.
     */
    public final void enableEntry()
    {
        MailboxEntry mailboxentry;
        if((mailboxentry = findEntryByPid(selectedPid)) != null)
        {
            mailboxentry.enabled = true;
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
     * The entry is marked not enabled before the question is asked. Answering no (case 28 in
     * cancelDialog) reopens the EntryEditor.
     */
    public final void confirmEntryDeletion()
    {
        MailboxEntry mailboxentry;
        if((mailboxentry = findEntryByPid(selectedPid)) != null)
        {
            mailboxentry.enabled = false;
        }
        alert = null;

        String s = new StringBuffer().append(Messages.entryDeletePrefix).append(" ").append(mailboxentry.label).append(" ").append(Messages.entryDeleteMiddle).append(" ").append(mailboxentry.label).append("?").toString();
        pendingState = 28;
        alert = new AlertScreen(Messages.entryDeleteTitle, s, Messages.confirmCommand, Messages.declineCommand, this);
        alert.show();
    }


    private void showConfirmDialog(boolean flag)
    {
        pendingState = 2;
        if(flag)
            alert = new AlertScreen(Messages.noMailboxTitle, Messages.noMailboxText, Messages.confirmCommand, Messages.cancelCommand, this);
        else
            alert = new AlertScreen(Messages.addMailboxTitle, Messages.addMailboxText, Messages.continueCommand, Messages.cancelCommand, this);
        alert.show();
    }


    private void showFolderDeleteConfirm()
    {
        MailboxFolder folder;
        folder = mailboxAccess.findType10Folder();
        String name = new StringBuffer().append(Messages.folderNoticePrefix).append(folder.address).append(Messages.folderNoticeSuffix).toString();
        if(!Visto.config.compactMode)
        {
            if(folder.hasOther)
            {
                name = new StringBuffer().append(name).append(Messages.otherNotice).toString();
            }
            if(folder.shared)
            {
                if(folder.hasOther)
                    name = new StringBuffer().append(name).append(Messages.folderNoticeSeparator).toString();
                name = new StringBuffer().append(name).append(Messages.sharedNotice).toString();
            }
            if(folder.shared || folder.hasOther)
            {
                name = new StringBuffer().append(name).append(Messages.folderNoticeEnd).toString();
            }
        }
        pendingState = 30;
        alert = new AlertScreen(Messages.folderNoticeTitle, name, Messages.okCommand, null, this);
        alert.show();
    }

    /**
     * mailboxManageMode must be non-null here, because equals is called on it; "Edit" and "Add"
     * are the only modes acted on. Any other value just resets retryCount and actionType.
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
            if(size <= 0)
            {
                showConfirmDialog(true);
                return;
            }
            MailboxListEditor editor = MailboxListEditor.getInstance();
            editor.clear();
            for(int i = 0; i < size; i++)
            {
                MailboxFolder mailboxfolder;
                if((mailboxfolder = (MailboxFolder) vector.elementAt(i)).type == 6)
                {
                    if(mailboxfolder.status == 21)
                        editor.addItem(2, mailboxfolder.id, Messages.pendingMailboxName, mailboxfolder.address, getPlaceholderImage());
                    else
                        editor.addItem(2, mailboxfolder.id, mailboxfolder.name, mailboxfolder.address, getPlaceholderImage());
                }
                else if(mailboxfolder.type == 5)
                {
                    if(mailboxfolder.partnerId != null && mailboxfolder.partnerId.length() > 0)
                    {
                        Image image = getEntryImage(mailboxfolder.partnerId);
                        editor.addItem(1, mailboxfolder.id, mailboxfolder.name, mailboxfolder.address, image);
                    }
                    else
                        editor.addItem(3, mailboxfolder.id, mailboxfolder.name, mailboxfolder.address, getBlankImage());
                }
                else if(mailboxfolder.type == 10)
                {
                    if(mailboxfolder.partnerId != null && mailboxfolder.partnerId.length() > 0)
                    {
                        Image image1 = getEntryImage(mailboxfolder.partnerId);
                        editor.addItem(12, mailboxfolder.id, mailboxfolder.name, mailboxfolder.address, image1);
                    }
                    else
                    {
                        editor.addItem(12, mailboxfolder.id, mailboxfolder.name, mailboxfolder.address, getBlankImage());
                    }
                }
            }

            // Pending values are listed after the stored mailboxes. Their keys are parsed as
            // integer ids, so they must be decimal strings.
            if(pendingValues != null)
            {
                Enumeration enumeration = pendingValues.keys();

                while(enumeration.hasMoreElements())
                {
                    String s3;
                    if((s3 = (String) enumeration.nextElement()) != null)
                    {
                        String value = (String) pendingValues.get(s3);
                        editor.addItem(4, Integer.parseInt(s3), value, Messages.pendingMailboxStatus, getErrorImage());
                    }
                }
            }
            vector.removeAllElements();
            editor.show();
            return;
        }
        if(visto.mailboxManageMode.equals("Add"))
        {
            String s = null;
            s = visto.getAppProperty("SkipMailboxList");
            if(s != null && s.equals("True"))
            {
                Visto.getInstance();
                if(size < Visto.config.maxMailboxes)
                {
                    sendOperation(3, -1, null);
                }
                else
                {
                    pendingState = 20;
                    AlertScreen maboxlistwiz;
                    (maboxlistwiz = new AlertScreen(Messages.status414Title, Messages.status414Text, Messages.okCommand, null, this)).show();
                    vector.removeAllElements();
                }
                return;
            }
            MailboxFolder mailboxfolder1 = null;
            for(int j = 0; j < size && (mailboxfolder1 = (MailboxFolder) vector.elementAt(j)).type != 6; j++)
            {
            }

            MailboxWizard mailboxwizard = MailboxWizard.getInstance();

            // The VMES edition opens the wizard without checking maxMailboxes.
            if(Visto.config.edition.equals("VMES"))
            {
                mailboxwizard.open(true, mailboxAccess.hasType10Folder());
            }
            else
            {
                Visto.getInstance();
                if(size >= Visto.config.maxMailboxes)
                {
                    pendingState = 20;
                    AlertScreen maboxlistwiz;
                    (maboxlistwiz = new AlertScreen(Messages.status414Title, Messages.status414Text, Messages.okCommand, null, this)).show();
                    vector.removeAllElements();
                    return;
                }
                mailboxwizard.open(mailboxAccess.hasType6Folder(), mailboxAccess.hasType10Folder());
            }
            vector.removeAllElements();
            mailboxwizard.show();
        }
    }


    private void showMailboxPrompt(boolean flag)
    {
        String s = "";
        if(flag)
            s = new StringBuffer().append(s).append(Messages.passwordRejectedText).toString();
        MailboxFolder mailboxfolder = mailboxAccess.findType10Folder();
        String s1 = new StringBuffer().append(s).append(Messages.passwordPromptText).append(mailboxfolder.address).toString();
        showSimpleDialog(13, Messages.passwordPromptTitle, s1, Messages.passwordLabel, "", 3, Messages.signInCommand);
    }


    /**
     * waitShown keeps a second progress thread from starting while one is already showing.
     */
    private void showWaitIndicator()
    {
        if(waitShown)
            return;
        waitShown = true;
        Form progressForm = new Form(Messages.progressTitle);
        ProgressThread progressthread;
        (progressthread = new ProgressThread(progressForm)).setPriority(10);
        if(actionType == 2)
            progressthread.title = Messages.deleteProgressTitle;
        else
            progressthread.title = Messages.progressTitle;
        Clock.statusText = Messages.progressStatus;
        waitIndicator = progressthread;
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
     * Runs on its own thread for each request. syncState 1 first checks the connection: state 0
     * shows the offline alert, and state 5 with error 115 shows the error screen. Otherwise it
     * falls through to sending in the same pass.
     */
    public final void run()
    {
        if(syncState == 1)
        {
            SyncService.getInstance();
            if(SyncService.getSyncState() == 0)
            {
                pendingState = 1;
                alert = new AlertScreen(Messages.offlineTitle, Messages.offlineText, Messages.okCommand, Messages.cancelCommand, this);
                alert.show();
                return;
            }
            if(SyncService.getSyncState() == 5 && SyncService.lastErrorCode == 115)
            {
                Visto.getInstance();
                Visto.myDisplay.setCurrent(new ErrorScreen(0, 115));
                return;
            }
            syncState = 3;
        }
        if(syncState == 2)
        {
            showWaitIndicator();
            Visto.getInstance();
            Visto.startSync(false, null);
        }
        else if(syncState == 3)
        {
            SyncService.getInstance();
            String s = SyncService.nextCmdId();
            byte abyte0[] = null;
            try
            {
                switch (actionType)
                {
                case 1:
                    abyte0 = buildCorpRequest(s, userName).getBytes("UTF-8");
                    break;

                case 2:
                    abyte0 = buildMailboxDeleteXml(s, selectedId).getBytes("UTF-8");
                    break;

                case 11:
                case 13:
                case 15:
                {
                    MailboxEntry mailboxentry1 = findEntryByPid(selectedPid);
                    abyte0 = buildPartnerRequest(s, selectedPid, mailboxentry1.textKey, displayName, mailboxentry1.secretKey, userPassword, mailboxentry1.enabled).getBytes("UTF-8");
                    break;
                }

                case 12:
                case 14:
                {
                    MailboxEntry mailboxentry;
                    if ((mailboxentry = findEntryByPid(selectedPid)) == null)
                    {
                        if (pendingPassword != null && pendingPassword.length() > 0)
                        {
                            abyte0 = buildPartnerUpdateRequest(s, selectedId, selectedPid, pendingPassword, displayName, "password", userPassword).getBytes("UTF-8");
                            break;
                        }
                        abyte0 = buildPartnerUpdateRequest(s, selectedId, selectedPid, "login", displayName, "password", userPassword).getBytes("UTF-8");
                        break;
                    }
                    abyte0 = buildPartnerUpdateRequest(s, selectedId, selectedPid, mailboxentry.textKey, displayName, mailboxentry.secretKey, userPassword).getBytes("UTF-8");
                    break;
                }

                case 21:
                case 25:
                    abyte0 = buildAccountRequest(s, userName, userPassword, displayName, serverAddress, null).getBytes("UTF-8");
                    break;

                case 22:
                    abyte0 = buildEditAccountRequest(s, selectedId, userName, userPassword, displayName, serverAddress, null, tempId, pendingPassword).getBytes("UTF-8");
                    break;

                case 23:
                    abyte0 = buildNewAccountRequest(s, userName, userPassword).getBytes("UTF-8");
                    break;

                case 24:
                    abyte0 = buildAccountRequest(s, userName, userPassword, displayName, serverAddress, null).getBytes("UTF-8");
                    break;

                case 31:
                    abyte0 = buildGetMailboxXml(s, selectedId).getBytes("UTF-8");
                    break;

                case 41:
                    abyte0 = buildCorpStatusRequest(s, userName).getBytes("UTF-8");
                    break;

                default:
                    break;
                }
            }
            catch (UnsupportedEncodingException ex) { }
            showWaitIndicator();
            SyncService.sendMessage(SyncService.sendChannel, (byte)5, abyte0, s, false);
            // retryCount counts sends since the last finishRequest. After the first send it is 1,
            // which is what the "retryCount <= 1" tests treat as the first attempt. A second send
            // makes it 2, and the retry forms are no longer offered.
            retryCount++;
        }
        // State 5 only restarts the waiting. The send block above is tested before 5 is turned
        // into 3, so no request goes out in this pass; it just shows the indicator, counts a retry
        // and arms the keep-alive timer again.
        if(syncState == 5)
        {
            showWaitIndicator();
            retryCount++;
            syncState = 3;
        }
        // Every pass through run schedules one more KeepAliveTask on the same timer, 240000 ms (4
        // minutes) ahead, so several can be pending at once. Only finishRequest cancels them all.
        if(keepAliveTimer == null)
            keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new KeepAliveTask(this), 240000L);
    }


    /**
     * During the first attempt (retryCount at most 1), only a pending response (state 3) gets the
     * timeout alert, with "change" and "stop". In states 1 and 4 nothing is shown. A full sync
     * (state 2), or any later attempt, gets the failure alert.
     */
    public final void handleSyncFailure()
    {
        hideWaitIndicator();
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
     * Registers the listener if needed and returns to the given screen when the session ends.
     */
    public final void startSyncWithScreen(int j, Displayable displayable)
    {
        if(!listenerRegistered)
        {
            SyncService.getInstance();
            SyncService.addListener(SyncService.mailboxUpdateEvent, this);
            listenerRegistered = true;
        }
        previousScreen = displayable;
        startSyncForId(j);
    }
}
