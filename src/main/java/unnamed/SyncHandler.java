/*
 * Handles a mail channel's traffic with the server in both directions. Incoming packets are split
 * into an XML header and a raw payload, and the header's root element selects an add, update,
 * delete, acknowledgment, delivery or folder operation on the local mail store; a status
 * acknowledgment is sent back for the operations that need one. Outgoing work goes through
 * buildCommand, which turns a queued request into XML, a zero byte and optional body or attachment
 * bytes. Multi-packet sends are paced by acknowledgments: handleResponse advances the message's
 * body/attachment cursor and asks SyncService to send again, and buildSendXml builds the next
 * packet from that cursor.
 */
package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.Config;
import com.zenratix.datastore.MailFolder;
import com.zenratix.datastore.MailboxAccess;
import com.zenratix.datastore.MailboxFolder;
import com.zenratix.datastore.Message;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Singleton, obtained through getInstance. serverId, messageId and requestStream are instance
 * fields overwritten by every handleRequest call, and the folder, message and delivery helpers
 * read messageId from them, so those helpers only see meaningful values while a request is being
 * handled.
 */
public final class SyncHandler
{
    // static instance ... this is a singleton class
    private static SyncHandler instance;

    // stream over the XML part of the current request
    private ByteArrayInputStream requestStream;

    // server ID of the request being processed
    private String serverId;

    // keep track of the current message being process
    private int messageId;

    /**
     * Resolves channel and folder IDs to MailFolder objects, and creates, updates and deletes
     * folders for the folder requests.
     */
    private MailboxAccess mailboxAccess = MailboxAccess.getInstance();

    /**
     * Shared store used to store, archive, move and re-flag messages.
     */
    private static MailSync messageStore = MailSync.getInstance();

    private static Config config;

    static
    {
        // Taken from Visto once, at class initialization. showPreview, sendCopyToSelf, saveSent
        // and displayName are read from this captured object later.
        config = Visto.getInstance().config;
    }

    // create the singleton class
    private SyncHandler()
    {
    }

    // return the singleton instance
    public static SyncHandler getInstance()
    {
        // The first call creates the instance; every later call returns that same object.
        if (instance == null)
            instance = new SyncHandler();

        return instance;
    }

    // process request for specified channel
    public final void handleRequest(byte channel, byte[] request)
    {
        // Default status. The branches below overwrite it with a helper's result or an error code,
        // and it is sent back for every request type except Ack and Deliver.
        int status = 200;
        String type = null;

        try
        {
            // Cleared so that a request which fails before its identifiers are parsed acknowledges
            // with a null server ID rather than the previous request's ID.
            serverId = null;
            // Stays null when the packet has no zero separator, that is, no payload follows the
            // XML.
            byte[] data = null;

            // find the end of the XML data
            int xmlLen = request.length;
            // The first four bytes are skipped. The XML runs from byte 4 up to the first zero
            // byte, and everything after that byte is the payload. For example, a 100-byte packet
            // with a zero at index 60 gives 56 XML bytes (4 to 59) and a 39-byte payload (61 to
            // 99). With no zero, everything from byte 4 on is XML.
            for (int i = 4; i < request.length; i++)
            {
                if (0 == request[i])
                {
                    xmlLen = i;
                    data = new byte[request.length - i - 1];
                    System.arraycopy(request, i + 1, data, 0, data.length);
                    break;
                }
            }

            // parse the XML data
            requestStream = new ByteArrayInputStream(request, 4, xmlLen - 4);
            // start() positions the reader on the root element, so the name read next is the
            // request type.
            XmlReader xr = new XmlReader();
            xr.setInput(requestStream, "UTF-8");
            xr.start();

            // Also checked after the try block to decide whether an ack is sent; it stays null if
            // parsing fails before this point, and then an ack is sent.
            type = xr.name; // the type of request

            // parse out identifying info for message:
            // serverId, messageId
            Triplet sync = MessageParser.parseIdentifiers(xr);
            // Kept in fields because addFolder, updateFolder, deleteFolder and handleDeliver read
            // messageId instead of taking it as a parameter.
            serverId = sync.serverId;
            messageId = sync.itemId;
            // Looked up before branching so each branch can tell whether the item already exists
            // locally. The mismatch cases map to 401 (add of a known message), 402 (update of an
            // unknown one) and 201 (delete of an unknown one).
            Message msg = MailSync.findMessage(channel, messageId);

            // handle Add, Update, or Delete requests
            if ("Add".equals(type))
            {
                if (null == msg)
                    status = addMessage(channel, data, xr);
                else
                    status = 401; // Can't add; already have data for msg
            }
            else if ("Update".equals(type))
            {
                if (null != msg)
                    status = updateMessage(channel, msg, xr);
                else
                    status = 402; // Can't update; no data for msg
            }
            else if ("Delete".equals(type))
            {
                if (null != msg)
                    status = deleteMessage(channel, msg);
                else
                    status = 201; // Doesn't exist
            }
            else if ("Ack".equals(type))
            {
                // The value returned for this server ID is the token that identifies the queued
                // outgoing request this Ack answers. The Code element's number, or -1 when it is
                // absent, drives handleResponse.
                int t = SyncService.validateToken(serverId, false);
                handleResponse(channel, parseStatusCode(xr), t);
            }
            else if ("Deliver".equals(type))
            {
                // handle delivery
                try
                {
                    // get the data from the Deliver request
                    handleDeliver((int) channel, data, xr);
                }
                catch (Exception e)
                {
                }
                
                // Runs even when handleDeliver throws, because the inner catch absorbs the
                // delivery's exceptions. Deliveries never get an ack.
                SyncService.validateSimple(serverId);
            }
            else if ("AddFolder".equals(type))
            {
                status = addFolder(channel, xr);
            }
            else if ("UpdateFolder".equals(type))
            {
                status = updateFolder(channel, xr);
            }
            else if ("DeleteFolder".equals(type))
            {
                // Only the messageId parsed above identifies the folder to delete; no further XML
                // is read.
                status = deleteFolder(channel);
            }

            // Cleared on the normal path only. When an exception jumps to the catch, these keep
            // their values until the next request overwrites them.
            requestStream = null;
            messageId = -1;
        } // end try
        catch (Exception e)
        {
            // Any exception from parsing or from a handler becomes status 500 in the ack. Ack and
            // Deliver requests still send no ack.
            status = 500;
        }

        // Send status back to server
        if ( (!"Ack".equals(type)) && (!"Deliver".equals(type)) )
        {
            // serverId is null here if the request failed before its identifiers were parsed.
            SyncService.sendAck(channel, serverId, status);
        }
    } // end handleRequest

    private void handleResponse(byte channel, int status, int t)
    throws Exception
    {
        // Status 415 only switches the channel flag off. The queued request is neither completed
        // nor retried here.
        if (status == 415)
        {
            SyncService.setChannelFlag(channel, false);
            return;
        }

        // get the request from the request queue
        QueuedRequest request = EventDispatcher.getInstance().findRequest(t);
        request.retryCount = t;
        boolean complete = true; // assume request will be completed

        // get the message that corresponds to this response
        Message msg = MailSync.findMessage(request.flags, request.targetId);

        // Anything other than 200 or 202 is an error. Non-Send actions, and replies or forwards
        // (originalId not -1), are reported through postEvent. A plain Send stays queued, and on
        // 405 it is rewound and resent.
        if ((status != 200) && (status != 202))
        // something went wrong
        {
            if ((request.action != 0) || (msg.originalId != -1))
            {
                SyncService.postEvent(status, request);
            }
            else
            // basic Send request
            {
                // 405 rewinds the send cursor to the start: body unsent, attachment index 0,
                // offset 0, and sendCount 0, so the next Send packet carries the full header
                // again.
                if (status == 405)
                {
                    // facilitate retry
                    msg.attachmentIndex = 0;
                    msg.bodySent = false;
                    msg.sendCount = 0;
                    msg.attachmentOffset = 0;
                }

                // lookup appropriate MailFolder
                MailFolder folder = mailboxAccess
                        .findMailFolder(channel, msg.folderId);

                msg.retryCount = request.retryCount;
                // Persists the retry count and any rewound cursor before a resend is issued.
                MailSync.syncMessage(folder, msg);

                // retry sending
                if (status == 405)
                {
                    SyncService.sendItem(request, msg);
                }

                // For a plain Send the request stays in the dispatcher queue after an error,
                // whether or not it was resent.
                complete = false;
            }
        }
        else if (request.action == 0) // Send
        {
            // Counts the acknowledged packets. buildSendXml writes this count in the C attribute
            // and emits recipients, subject and body only while it is zero.
            msg.sendCount++;

            // The first ack after the body packet switches to the attachment phase.
            // attachmentIndex becomes the number of attachments flagged onServer; for example, 3
            // attachments of which 2 are on the server resume sending at index 2.
            if (!msg.bodySent)
            {
                // done with message, now sending attachments
                msg.bodySent = true;
                msg.attachmentOffset = 0;
                msg.attachmentIndex = 0;
                for (int i = 0; i < msg.attachmentCount; i++)
                {
                    if (msg.attachments[i].onServer)
                    {
                        msg.attachmentIndex++;
                    }
                }
            }
            else
            {
                // record data sent in last request
                Attachment currAttachment = msg.attachments[msg.attachmentIndex];

                // Must match the 10240-byte chunk that buildSendXml reads. Example: a 25000-byte
                // attachment advances its offset from 0 to 10240 to 20480. At 20480, 20480 + 10240
                // is at least 25000, so the index moves to the next attachment and the offset
                // resets to 0.
                int chunkSize = 10240;
                if ((msg.attachmentOffset + chunkSize) >= currAttachment.size)
                {
                    // sent last chunk, move on to next attachment
                    msg.attachmentIndex++;
                    msg.attachmentOffset = 0;
                }
                else
                {
                    msg.attachmentOffset += chunkSize;
                }
            }

            // More attachments remain, so the request stays queued, the advanced cursor is saved
            // and the next packet is sent at once.
            if (msg.attachmentIndex < msg.attachmentCount)
            {
                // still have more attachments to send
                complete = false;

                // lookup appropriate MailFolder
                MailFolder folder = mailboxAccess
                        .findMailFolder(channel, msg.folderId);

                msg.retryCount = request.retryCount;
                MailSync.syncMessage(folder, msg);
                SyncService.sendItem(request, msg);
            } // end if
            else
            {
                // all done, do we need to move the message to another folder?
                MailFolder folder = mailboxAccess.findMailFolder(channel,
                        msg.folderId);
                MailSync.syncMessage(folder, msg);
                // After a completed Send, a message whose folder has folderName2 "o" is moved to
                // the mailbox's special folder looked up with "s"; other messages stay where they
                // are.
                if (folder.folderName2.equals("o")) // Outbox
                {
                    MailboxFolder mailbox = (MailboxFolder) folder.parent;
                    MailFolder sent = mailboxAccess.findSpecialFolder(mailbox,
                            "s");
                    messageStore.moveMessage(msg, mailbox, folder, sent);
                }
            }
        } // end Send

        if (complete)
        {
            // finished, remove request from queue
            try
            {
                // Completion removes the request from the dispatcher. If a multi-packet send had
                // claimed the channel through pendingMessageId, the claim is cleared and queued
                // sends are released. Any exception in this block is ignored.
                EventDispatcher.getInstance().complete(t);

                // see if there's a deferred message
                if (SyncService.channels[channel].pendingMessageId != 0)
                {
                    SyncService.channels[request.flags].pendingMessageId = 0;
                    SyncService.sendQueued(channel);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Scans forward from the reader's current position for the Code element and returns its
     * integer text. It returns -1 when the closing Ack tag comes first or the document ends
     * without a Code element. Event types follow the comments below: 1 end of document, 2 start
     * tag, 3 end tag, 4 text.
     */
    private static int parseStatusCode(XmlReader xr)
    throws Exception
    {
        int eventType = xr.eventType;
        String currTag = null;
        int code = -1;
        String text = null;

        while (eventType != 1) // end of document
        {
            if (eventType == 2) // start tag
            {
                currTag = xr.name;
                // Reset at each start tag so the text belongs to the innermost element.
                text = "";
            }
            else if (eventType == 3) // end tag
            {
                // Only an end tag that matches the most recent start tag closes a leaf element
                // whose text is complete; any other end tag closes a parent.
                if (currTag.equals(xr.name))
                {
                    if ("Code".equals(currTag))
                    {
                        // Non-numeric text throws NumberFormatException, which propagates to
                        // handleRequest's catch.
                        code = Integer.parseInt(text);
                        break;
                    }
                }
                else if ("Ack".equals(xr.name))
                    return -1; // didn't find Code, return
            }
            else if (eventType == 4) // text
            {
                text = xr.text();
            }
            eventType = xr.next();
        } // end while

        return code;
    }

    /**
     * Adds a new mail folder to the store.
     */
    private int addFolder(byte channel, XmlReader xr)
    throws Exception
    {
        int status = 0;
        // Parses the folder attributes from the remaining XML. The new folder takes the request's
        // messageId as its ID, and the store's result becomes the ack status.
        Quartet parms = MessageParser.parseFolder(xr);

        status = mailboxAccess.createMailFolder(messageId, channel, parms.parentId,
                parms.displayName, parms.folderType, parms.folderFlags, parms.mailboxId);

        return status;
    }

    /**
     * Updates a mail folder in the store.
     */
    private int updateFolder(byte channel, XmlReader xr)
    throws Exception
    {
        int status = 0;
        Quartet parms = MessageParser.parseFolder(xr);

        // Applies the new name, flags, mailbox and parent to the folder identified by messageId;
        // the store's result becomes the ack status.
        status = mailboxAccess.updateMailFolder(messageId, channel, parms.displayName,
                parms.folderFlags, parms.mailboxId, parms.newParentId);

        return status;
    }

    /**
     * Deletes a mail folder from the store.
     */
    private int deleteFolder(byte channel)
    throws Exception
    {
        int status = 0;

        // The folder is identified only by the messageId parsed in handleRequest.
        status = mailboxAccess.deleteMailFolder(messageId, channel);

        return status;
    }

    /**
     * Reconstructs an incomming message.
     */
    private int addMessage(byte channel, byte[] data, XmlReader xr)
    throws Exception
    {
        int status = 200;

        int eventType = xr.eventType;
        String currTag = null;
        String text = null;
        Message message = null;
        // Created on first use. It stays null when the message has no Attachment elements, and
        // message.attachments is then left as Message initializes it.
        Vector attachments = null;

        MailFolder folder = null;

        message = new Message();
        // The new message takes the server's item ID, the same ID later used to find it for
        // updates, deletes and deliveries.
        message.id = messageId;

        // read in new message from server
        int attrCount = 0;
        // to and cc are scratch accumulators shared by From, To and Cc: to collects display names
        // and cc collects addresses, each comma separated. The closing From, To or Cc tag moves
        // them into the message and clears them.
        String to = "";
        String cc = "";
        String emailAddress = "";
        String emailName = "";

        while (eventType != 1) // end of document
        {
            if (eventType == 2) // start tag
            {
                currTag = xr.name;
                // Reset per start tag, so an end tag sees only the text gathered since the last
                // start tag.
                text = "";
                if ("FolderId".equals(currTag))
                {
                    // An unknown folder aborts with 422 before the rest of the message is read.
                    message.folderId = MessageParser.parseFolderId(xr);
                    folder = mailboxAccess.findMailFolder(channel, message.folderId);
                    if (null == folder)
                        return 422;
                }
                else if ("Body".equals(currTag))
                {
                    // Size and Length are recorded here, but bodyLength is overwritten after
                    // parsing with the length of the decoded body.
                    attrCount = xr.attributeCount;
                    for (int attr = 0; attr < attrCount; attr++)
                    {
                        if ("Size".equals(xr.attributeName(attr)))
                            message.bodySize = Integer
                                    .parseInt(xr.attributeValue(attr));

                        if ("Length".equals(xr.attributeName(attr)))
                            message.bodyLength = Integer.parseInt(xr
                                    .attributeValue(attr));
                    }
                }
                else if ("Attachment".equals(currTag))
                {
                    // Each Attachment element yields one Attachment in document order; attributes
                    // that are missing leave the object's defaults.
                    Attachment attch = new Attachment();

                    attrCount = xr.attributeCount;
                    for (int i = 0; i < attrCount; i++)
                    {
                        if ("Id".equals(xr.attributeName(i)))
                            attch.id = Integer.parseInt(xr.attributeValue(i));
                        if ("Name".equals(xr.attributeName(i)))
                            attch.name = xr.attributeValue(i);
                        if ("Size".equals(xr.attributeName(i)))
                            attch.size = Integer.parseInt(xr.attributeValue(i));
                    }

                    if (null == attachments)
                        attachments = new Vector();

                    attachments.addElement(attch);
                }
                else if ("To".equals(currTag))
                {
                    attrCount = xr.attributeCount;
                    for (int attr = 0; attr < attrCount; attr++)
                    {
                        // The presence of an Omitted attribute marks the list as omitted, whatever
                        // its value.
                        if ("Omitted".equals(xr.attributeName(attr)))
                            message.toOmitted = true;
                    }
                }
                else if ("Cc".equals(currTag))
                {
                    attrCount = xr.attributeCount;
                    for (int attr = 0; attr < attrCount; attr++)
                    {
                        if ("Omitted".equals(xr.attributeName(attr)))
                            message.ccOmitted = true;
                    }
                }
            } // end parsing start tag
            else if (eventType == 3) // end tag
            {
                currTag = xr.name;
                // The closing Add tag ends parsing; nothing after it is read.
                if ("Add".equals(currTag))
                    break; // done parsing new message request from server

                if ("From".equals(currTag))
                {
                    // From reuses the same accumulators, so fromName and fromAddress receive
                    // comma-joined lists if several addresses appear.
                    message.fromName = to;
                    message.fromAddress = cc;

                    to = "";
                    cc = "";
                }
                else if ("To".equals(currTag))
                {
                    message.toNames = to;
                    message.toAddresses = cc;

                    to = "";
                    cc = "";
                }
                else if ("Cc".equals(currTag))
                {
                    message.ccNames = to;
                    message.ccAddresses = cc;

                    to = "";
                    cc = "";

                    attrCount = xr.attributeCount;
                    for (int attr = 0; attr < attrCount; attr++)
                    {
                        if ("Omitted".equals(xr.attributeName(attr)))
                            message.ccOmitted = true;
                    }
                }
                else if ("EmailAddress".equals(currTag))
                {
                    // An address with no Name uses the address as its display name. Example: Name
                    // "Ann" with a@x, then a bare b@y, gives to "Ann, b@y" and cc "a@x, b@y".
                    if ("".equals(emailName))
                        emailName = emailAddress;

                    if ("".equals(to) && "".equals(cc))
                    {
                        to = emailName;
                        cc = emailAddress;
                    }
                    else
                    {
                        to += ", " + emailName;
                        cc += ", " + emailAddress;
                    }

                    emailAddress = "";
                    emailName = "";
                }
                else if ("Name".equals(currTag))
                {
                    // Name and BaseAddress close before their EmailAddress, so they are captured
                    // here and consumed by the EmailAddress branch above.
                    emailName = text;
                }
                else if ("BaseAddress".equals(currTag))
                {
                    emailAddress = text;
                }
                else if ("Subject".equals(currTag))
                {
                    message.subject = text;
                }
                else if ("Importance".equals(currTag))
                {
                    // Only "h" (1) and "l" (2) change importance; any other value leaves the
                    // default.
                    if ("h".equals(text))
                        message.importance = 1;
                    else if ("l".equals(text))
                        message.importance = 2;
                }
                else if ("Read".equals(currTag))
                {
                    // Flag 1 holds the read state, 4 replied-to and 2 forwarded, the same numbers
                    // buildUpdateXml and updateMessage use. Only the exact text "true" sets a
                    // flag.
                    message.setFlag((byte) 1, "true".equals(text));
                }
                else if ("Replied-To".equals(currTag))
                {
                    message.setFlag((byte) 4, "true".equals(text));
                }
                else if ("Forwarded".equals(currTag))
                {
                    message.setFlag((byte) 2, "true".equals(text));
                }
                else if ("Date".equals(currTag))
                {
                    // Text is trimmed before Clock.parseDate, so whitespace around the value is
                    // allowed.
                    message.date = Clock.parseDate(text.trim());
                }
                else if ("MeetingRequest".equals(currTag))
                {
                    // Any MeetingRequest element marks the message as type 2, regardless of its
                    // content.
                    message.messageType = 2;
                }
                else if ("StartDate".equals(currTag))
                {
                    message.startDate = Clock.parseDate(text.trim());
                }
                else if ("EndDate".equals(currTag))
                {
                    message.endDate = Clock.parseDate(text.trim());
                }
                else if ("Location".equals(currTag))
                {
                    message.location = text;
                }
            } // end parsing end tag
            else if (eventType == 4) // text
                text += xr.text();

            eventType = xr.next();
        }

        // The payload after the zero separator is the body, decoded as UTF-8.
        if (data != null)
        {
            message.body = new String(data, "UTF-8"); // init message body
        }

        // Counted in chars of the decoded body, replacing any Length attribute. handleDeliver and
        // buildRequestXml use this value as the offset of the next body chunk.
        message.bodyLength = message.body.length();

        // message received
        if (null == folder)
            return 422;

        // add message to store
        if (attachments != null)
        {
            // reset attachments
            message.attachments = new Attachment[attachments.size()];
            // attachmentsSize is the sum of the declared Size attributes; for example, 1200 and
            // 3400 give 4600.
            message.attachmentCount = attachments.size();
            message.attachmentsSize = 0;

            for (int i = 0; i < attachments.size(); i++)
            {
                message.attachments[i] = (Attachment) attachments.elementAt(i);
                message.attachmentsSize += message.attachments[i].size;
            }
        }

        // before storing the message, make sure the folder is already in
        // cache
        FolderCache.getInstance().cache(folder);
        // The store's result becomes the ack status that handleRequest sends.
        status = messageStore.storeMessage(folder, message, false);

        // display notification for newly-delivered message
        if ((Config.getInstance().confirmed) && (!message.getFlag((byte) 1)) )
            NotificationManager.getInstance().notifyNewMail(folder.storeSlot);

        // play a beep
        if (config.showPreview
                && (message.getFlag((byte) 1) == false))
        {
            // Unread messages also beep when config.showPreview is set, independent of the
            // notification above.
            Visto.getInstance().playBeep();
        }

        return status;
    } // end AddMessage

    private int updateMessage(byte channel, Message message, XmlReader xr)
        throws Exception
    {
        int status = 200;

        int eventType = xr.eventType;
        String currTag = null;
        String text = null;

        // handleRequest only calls this method with a message it has found; this check returns 402
        // for a null one.
        if (null == message)
            return 402; // Can't update, no message

        while (eventType != 1) // end of document
        {
            if (eventType == 2) // start tag
            {
                currTag = xr.name;
                text = "";
            } // end parsing start tag
            else if (eventType == 3) // end tag
            {
                // Only leaf elements matter: an end tag whose name equals the last start tag.
                if (currTag.equals(xr.name))
                {
                    if ("Read".equals(currTag))
                    {
                        // Any Read text other than "false" means read, and the flag is written
                        // only when it differs from the current value.
                        boolean read = message.getFlag((byte) 1);
                        boolean read2 = true;
                        if ("false".equals(text))
                            read2 = false;

                        // toggle read status
                        if (read ^ read2)
                            message.setFlag((byte) 1, read2);
                    }
                    else if ("Replied-To".equals(currTag))
                    {
                        // Set from the text, so anything other than "true" clears the flag.
                        message.setFlag((byte) 4, "true".equals(text));
                    }
                    else if ("Forwarded".equals(currTag))
                    {
                        message.setFlag((byte) 2, "true".equals(text));
                    }
                }
                else
                {
                    // The closing Update tag ends parsing.
                    if ("Update".equals(xr.name))
                        break; // done parsing update request from server
                }
            } // end parsing end tag
            else if (eventType == 4) // text
                text += xr.text();

            eventType = xr.next();
        }

        // get MailFolder specified in message
        MailFolder folder = mailboxAccess.findMailFolder(channel, message.folderId);
        if (null == folder)
        {
            // The flags have already changed on the in-memory message; without a folder they are
            // not archived, and 422 is returned.
            status = 422;
        }
        else
        {
            // update message in store
            status = messageStore.archiveMessage(folder, message, false);
        }

        return status;
    } // end UpdateMessage

    /**
     * Deletes the specific message from the store.
     */
    private int deleteMessage(byte channel, Message msg)
    throws Exception
    {
        int status = 0;
        if (null == msg)
        {
            status = 201; // no message to delete
        }
        else
        {
            // lookup appropriate MailFolder
            MailFolder folder = mailboxAccess.findMailFolder(channel, msg.folderId);
            // A folder that cannot be found gives 500. Otherwise the result of updateMessageFlags,
            // called with both booleans false, is the status.
            if (null == folder)
                status = 500;
            else
                status = messageStore.updateMessageFlags(folder, msg, false,
                        false);
        }

        return status;
    } // end DeleteMessage

    /**
     * Applies one Deliver packet: either a body chunk appended to the message text, or an
     * attachment chunk written to the attachment's file. Returns the message, or null when a body
     * chunk arrives out of order. The folder and message are found through the messageId set by
     * handleRequest, and msg is used without a null check.
     */
    private Message handleDeliver(int channel, byte[] data, XmlReader xr)
    throws Exception
    {
        int eventType = xr.eventType;
        String currTag = null; // current XML tags we're inside of
        // Only one kind of chunk is applied; if both Body and Attachment elements appear, the body
        // wins.
        boolean deliverBody = false;
        boolean deliverAttachment = false;
        int size = 0;
        int bodyStart = 0;
        int offset = 0;
        int length = 0;
        int attId = 0;
        int attSize = 0;

        MailFolder folder = MailSync.findFolder(channel, messageId);

        Message msg = MailSync.findMessage(channel, messageId);
        int start = 0;
        while (eventType != 1) // end of document
        {
            if (eventType == 2) // start tag
            {
                currTag = xr.name;

                if ("Body".equals(currTag))
                {
                    deliverBody = true;
                    int attrCount = xr.attributeCount;
                    for (int attr = 0; attr < attrCount; attr++)
                    {
                        if ("Size".equals(xr.attributeName(attr)))
                        {
                            size = Integer.parseInt(xr.attributeValue(attr));
                         }
                         else if ("Length".equals(xr.attributeName(attr)))
                         {
                             length = Integer.parseInt(xr.attributeValue(attr));
                         }
                         else if ("Start".equals(xr.attributeName(attr)))
                         {
                             bodyStart = Integer.parseInt(xr.attributeValue(attr));
                         }
                    }
                }
                else if ("Attachment".equals(currTag))
                {
                    int attrCount = xr.attributeCount;
                    deliverAttachment = true;
                    for (int i = 0; i < attrCount; i++)
                    {
                        String name = xr.attributeName(i);
                        String value = xr.attributeValue(i);

                        if ("Id".equals(name))
                            attId = Integer.parseInt(value);
                        else if ("Name".equals(name))
                             ;
                        else if ("Size".equals(name))
                            attSize = Integer.parseInt(value);
                        else if ("Start".equals(name))
                            start = Integer.parseInt(value);
                        else if ("Offset".equals(name))
                            offset = Integer.parseInt(value);
                        else if ("Length".equals(name))
                            length = Integer.parseInt(value);
                    }
                }
            } // end parse start tag
            else if (eventType == 3) // end tag
            {
                // Parsing stops at the closing Deliver tag. Values come only from start-tag
                // attributes; text content is ignored.
                if ("Deliver".equals(xr.name))
                {
                    break;
                }
            }

            eventType = xr.next();
        } // end while not end document

        if (deliverBody)
        {
            // Body chunks must arrive in sequence: Start must equal the current bodyLength, which
            // is the Start that buildRequestXml sent. Example: with 4096 chars held, a chunk with
            // Start 4096 is appended and one with Start 0 is dropped.
            if (msg.bodyLength != bodyStart)
            {
                // body out of order, ignore
                return null;
            }

            if (data != null)
            {
                // Appended up to a total of 55296 UTF-8 bytes. Beyond that the body is marked
                // complete, and later chunks are dropped by appendBodyChunk.
                appendBodyChunk(msg, data, "UTF-8", 55296);
            }

            // Recomputed in chars, so the next body request starts where this chunk ended.
            msg.bodyLength = msg.body.length();
            msg.bodyRequested = false;
            MailSync.syncMessage(folder, msg); // force update
        }
        else if (deliverAttachment)
        {
            Attachment att = msg.findAttachment(attId);
            // received counts up to the end of this chunk; for example, Start 10240 with Length
            // 10240 gives 20480. Size replaces the stored size.
            att.received = start + length;
            att.size = attSize;

            if (data == null)
            {
                // With no payload, nothing is written and the attachment resets to state 0, so the
                // next chunk starts a new file; listeners are still notified.
                att.state = 0;
                MailSync.syncMessage(folder, msg); // force update
                Visto.getInstance().notifyAttachmentStatusChanged();
                return msg;
            }

            // State 0 means no file data yet, so the chunk starts a new file. In any other state
            // it is written into the existing file at start.
            boolean createFile = (att.state == 0);

            // The path is built only when none is set, from the base directory and the last
            // segment of the name, or the id.
            if (att.filePath == null || att.filePath.length() == 0)
            {
                // build the path from the base directory and the file name
                att.filePath = AttachmentStore.baseDir + fileNameOf(att.name, att.id);
            }

            // storeChunk returns the path written, or null. Null skips the progress update below
            // and leaves the path empty, so the next chunk rebuilds it.
            att.filePath = AttachmentStore.storeChunk(att.filePath, !createFile, start,
                    data, 0, data.length);
            // if the file was stored successfully, mark progress
            if (att.filePath != null)
            {
                msg.attachmentsChanged();
                // Example: 20480 received of 25000 gives state 1. A final chunk reaching 25000
                // gives state 2 and clears pendingAction.
                if (att.received >= att.size)
                {
                    // we got all the data
                    att.state = 2; // stored
                    att.pendingAction = 0;
                }
                else
                {
                    // we still are getting data, but are partially done
                    att.state = 1;
                }

                MailSync.syncMessage(folder, msg); // force update
                Visto.getInstance().notifyAttachmentStatusChanged();
            } // end if able to store attachment chunk

            // pendingAction 1 is still set only while the attachment is incomplete or its chunk
            // failed to store; in that case the message state is updated for this attachment.
            if (att.pendingAction == 1)
            {
                MailSync.getInstance().updateMessageState(folder, msg,
                        att.id);
            }
        } // end if deliver attachment
        return msg;
    } // end handleDeliver


    /**
     * Turns a queued request into packet bytes according to its action: 0 send, 1 update, 2
     * delete, 3 orphan, 4 body request, 5 attachment request. A non-null data argument is used as
     * the Message; otherwise the message is looked up by request.flags, used as the channel, and
     * request.targetId. Unknown actions, a missing message or a ProtocolException give null.
     */
    public final byte[] buildCommand(QueuedRequest request, Object data,
                                    String syncCmdId)
    {
        Message msg = (Message) data;
        byte[] bytes = null;
        try
        {
            switch (request.action)
            {
                case 0: // send
                    if (null == msg)
                        msg = MailSync.findMessage(request.flags,
                                request.targetId);

                    bytes = buildSendXml(syncCmdId, msg, request.flags);
                    break;

                case 2: // delete
                    bytes = buildDeleteXml(syncCmdId, request.targetId);
                    break;

                case 1: // update
                    if (null == msg)
                        msg = MailSync.findMessage(request.flags,
                                request.targetId);

                    bytes = buildUpdateXml(syncCmdId, msg);
                    break;

                case 3: // orphan
                    bytes = buildOrphanXml(syncCmdId, request.targetId);
                    break;

                case 4: // request body
                    bytes = buildRequestXml(syncCmdId, request.targetId,
                            request.flags);
                    break;

                case 5: // request attachment
                    bytes = buildAttachmentRequestXml(syncCmdId, request);
                    break;

                default:
                    break;
            }
        }
        catch (ProtocolException e)
        {
        }

        return bytes;
    } // end buildCommand


    /**
     * Checks whether all of the addresses in <i>list1</i> can be found in the
     * string <i>list2</i>; an address equal to the mailbox's cacheStale value
     * also counts as found.
     */
    private static boolean allAddressesMatch(String list1, String list2, MailboxFolder mailbox)
    {
        
        int listLen = list1.length();
        boolean allFound = true;
        // Matching is a substring search in list2, so an entry counts as found if it occurs
        // anywhere in that string. An entry equal to mailbox.cacheStale always counts as found,
        // and if the split yields no entries the result is true.
        String[] addresses = Clock.splitAddresses(list1);
        for (int i = 0; i < addresses.length; i++)
        {
            if (list2.indexOf(addresses[i]) == -1
                    && (!addresses[i].equals(mailbox.cacheStale)))
            {
                allFound = false;
                break;
            }
        }
        return allFound;
    }


    private static String[] missingAddresses(String list1, String list2)
    {
        String[] mis = null;

        // Returns, in order, the entries of list2 that occur nowhere in list1, or an empty array.
        // Example: if list1 splits to a@x and list2 to a@x and c@z, the result is {c@z}.
        String[] addresses = Clock.splitAddresses(list2);
        Vector v = new Vector(20);
        for (int i = 0; i < addresses.length; i++)
        {
            if (list1.indexOf(addresses[i]) == -1)
            {
                v.addElement(addresses[i]);
            }
        }

        mis = new String[v.size()];
        for (int i = 0; i < mis.length; i++)
        {
            mis[i] = (String) v.elementAt(i);
        }

        return mis;
    }


    /**
     * Builds one Send packet from the message's send cursor: the XML, a zero byte, and then either
     * the whole UTF-8 body or the next attachment chunk of at most 10240 bytes read from the
     * attachment file. References, recipients, importance, subject and body text are added only
     * when sendCount is 0. Returns null for a null message; any exception is printed, and sendData
     * is returned as it stands.
     */
    private byte[] buildSendXml(String cmdId, Message msg, byte channel)
    {

        if (msg == null)
        {
            return null;
        }

        MailFolder folder = mailboxAccess.findMailFolder(channel, msg.folderId);
        // The folder's parent is used as the mailbox; its mailboxId is sent, and its cacheStale
        // value takes part in the recipient comparison.
        MailboxFolder mailbox = (MailboxFolder) folder.parent;

        String data = "";
        byte[] xmlData = null;
        byte[] sendData = null;
        StringBuffer sb = new StringBuffer(512);

        sb.append(SyncService.xmlHeader);

        // C carries the number of packets already acknowledged for this message.
        sb.append("<Send CmdId=\"").append(cmdId).append("\" C=\"")
                .append(msg.sendCount);
        sb.append("\" Id=\"").append(msg.id).append("\">");

        if (msg.sendCount == 0)
        {
            // add reference to original message, if applicable
            int numOldAttachments = 0;
            // Replies and forwards reference the original message in Sid: "forward" when
            // responseType is 'f', "reply" otherwise.
            if (msg.originalId != -1)
            {
                sb.append("<Sid Type=\"");
                if ('f' == msg.responseType)
                {
                    sb.append("forward");
                }
                else
                {
                    sb.append("reply");
                }
                sb.append("\">").append(msg.originalId).append("</Sid>");

                // Meeting responses map responseType 'a', 'e' and 't' to accept, reject and
                // tentative; any other type sends an empty response.
                if (msg.isMeetingResponse())
                {
                    String response = "";
                    if (msg.responseType == 'a')
                    {
                        response = "accept";
                    }
                    else if (msg.responseType == 'e')
                    {
                        response = "reject";
                    }
                    else if (msg.responseType == 't')
                    {
                        response = "tentative";
                    }

                    sb
                            .append(
                                    "<MeetingResponse SendResponse=\"true\">")
                            .append(response).append(
                                    "</MeetingResponse>");
                }
                else if ('f' == msg.responseType)
                {
                    // Forwards reference each attachment already on the server by id instead of
                    // resending it, and count these for the Final test below.
                    sb.append("<OldBody/>");
                    for (int i = 0; i < msg.attachmentCount; i++)
                    {
                        if (msg.attachments[i].onServer)
                        // server already has it
                        {
                            numOldAttachments++;
                            sb.append("<OldAttachment Id=\"").append(
                                    msg.attachments[i].id).append("\"/>");
                        }
                    }
                }
                else
                {
                    sb.append("<OldBody/>");
                }
            }


            // Final marks a one-packet send: no attachments, or a forward whose attachments are
            // all on the server. Otherwise more packets follow, and the channel is claimed with
            // this message's id if no message holds it yet; handleResponse releases the claim when
            // the request completes.
            if ( (msg.attachmentCount == 0) ||
               ( (msg.responseType == 'f') && 
               (numOldAttachments == msg.attachmentCount) ))
            {
              sb.append("<Final/>");
            }
            else
            {
                // Attachments will be sent over here; remember to lock it up
                if (SyncService.channels[channel].pendingMessageId == 0)
                    SyncService.channels[channel].pendingMessageId = msg.id;
            }


            // Meeting responses send no MailboxId and no recipients.
            if ( !msg.isMeetingResponse() )
            {
                // not a meeting response: include the recipients
                sb.append("<MailboxId>");
                sb.append(mailbox.mailboxId);
                sb.append("</MailboxId>");

                String collapsedTo = null;

                // if "To:" element was elided, just report deltas
                if ( (msg.toOmitted) &&
                     allAddressesMatch(msg.originalTo, msg.toAddresses, mailbox) )
                {
                    // When To was omitted in the received message and every original To address
                    // still appears, only OldTo plus the added addresses go out. If nothing was
                    // added, no To element is written.
                    sb.append("<OldTo />");
                    collapsedTo = "<To>";

                    String[] missing = missingAddresses(msg.originalTo, msg.toAddresses);
                    if (missing.length > 0)
                    {
                        sb.append(collapsedTo);
                        appendAddresses(sb, missing);
                        sb.append("</To>");
                    }
                }
                else
                {
                    sb.append("<To>");
                    appendAddresses(sb, Clock.splitAddresses(msg.toAddresses));
                    sb.append("</To>");
                }

                // if "Cc:" element was elided, just report deltas
                if ( (msg.ccOmitted) &&
                     allAddressesMatch(msg.originalCc, msg.ccAddresses, mailbox) )
                {
                    // Same delta rule as To: OldCc, plus a Cc element only when new addresses were
                    // added.
                    sb.append("<OldCc />");

                    String[] missing = missingAddresses(msg.originalCc, msg.ccAddresses);
                    if (missing.length > 0)
                    {
                        sb.append("<Cc>");
                        appendAddresses(sb, missing);
                        sb.append("</Cc>");
                    }
                }
                else if ("".equals(msg.ccAddresses))
                {
                    // An empty Cc list is sent as an empty element rather than left out.
                    sb.append("<Cc />");
                }
                else
                {
                    sb.append("<Cc>");
                    appendAddresses(sb, Clock.splitAddresses(msg.ccAddresses));
                    sb.append("</Cc>");
                }

                // always ship full Bcc string
                if ("".equals(msg.bcc))
                {
                    // Bcc is always sent in full; an empty value becomes an empty element.
                    sb.append("<Bcc />");
                }
                else
                {
                    sb.append("<Bcc>");
                    appendAddresses(sb, Clock.splitAddresses(msg.bcc));
                    sb.append("</Bcc>");
                }
            }

            // Reverses the mapping addMessage reads: 1 becomes h and 2 becomes l.
            if (msg.importance == 1)
            {
                sb.append("<Importance>h</Importance>");
            }
            else if (msg.importance == 2)
            {
                sb.append("<Importance>l</Importance>");
            }

            // The subject is escaped because it sits inside the XML. The body travels as raw bytes
            // after the zero separator.
            sb.append("<Subject>").append(escapeXml(msg.subject)).append("</Subject>");
            data = msg.body;

            // append signature if enabled
            if (config.sendCopyToSelf
                    && ((config.saveSent == false) || ((config.saveSent == true) && (msg.originalId == -1))))
            {
                // Applies when config.sendCopyToSelf is set and either saveSent is off or the
                // message is new (originalId -1). The body is followed by two CRLFs and
                // config.displayName.
                StringBuffer temp = new StringBuffer(512);
                temp.append(msg.body);
                temp.append("\r\n");
                temp.append("\r\n");
                temp.append(config.displayName);
                data = temp.toString();
            }
        } // end if creating new message

        try
        {
            // bodySent stays false until the first acknowledgment of the body packet, when
            // handleResponse sets it and moves the cursor to the attachments.
            if (!msg.bodySent)
            { // body not done
                // we haven't reached the attachments
                xmlData = data.getBytes("UTF-8");

                // Size is the body's length in chars and Length its UTF-8 byte count; a five-char
                // body containing one é gives Size 5 and Length 6.
                int origLen = xmlData.length;

                sb.append("<Body Size=\"").append(data.length());
                sb
                        .append(
                                "\" Start=\"0\" Offset=\"0\" ")
                        .append("Length=\"").append(origLen).append("\"")
                        .append(" />");

                sb.append("</Send>");

                byte[] headerData = sb.toString().getBytes("UTF-8");
                // Combine XML data and file data into single command packet
                int headerLen = headerData.length;

                sendData = new byte[headerLen + 1 + origLen];
                System.arraycopy(headerData, 0, sendData, 0, headerLen);
                // The zero byte separates the XML from the payload, the same split handleRequest
                // applies to incoming packets.
                sendData[headerLen] = 0; // separate XML and file data with a null
                // byte
                System.arraycopy(xmlData, 0, sendData, headerLen + 1, origLen);
            } // end if in body
            else
            {
                // we are in attachments
                byte[] readData = null;
                Attachment attachment = null;

                attachment = msg.attachments[msg.attachmentIndex];

                int chunkSize = 10240;
                // The chunk is the remaining bytes, capped at 10240. Example: a 25000-byte
                // attachment at offset 20480 sends 4520 bytes, and Final is added if it is the
                // last attachment.
                chunkSize = attachment.size - msg.attachmentOffset;
                if (chunkSize > 10240)
                    chunkSize = 10240;
                else
                {
                    // check if it's the last attachment
                    if (msg.attachmentIndex + 1 == msg.attachmentCount)
                    {
                        sb.append("<Final/>");
                    }
                }

                // Id is the attachment's index within the message, not its id field. Offset is
                // always 0; Start gives the position within the file.
                sb.append("<Attachment Id=\"").append(msg.attachmentIndex);
                sb.append("\" Size=\"").append(attachment.size);
                sb.append("\" Name=\"").append(escapeXml(attachment.name));
                sb.append("\" Length=\"").append(chunkSize);
                sb.append("\" Offset=\"").append("0");
                sb.append(
                        "\" Start=\"").append(msg.attachmentOffset)
                        .append("\"/>");

                sb.append("</Send>");

                byte[] headerData = sb.toString().getBytes("UTF-8");
                // Combine XML data and file data into single command packet
                int headerLen = headerData.length;
                // Reads chunkSize bytes of the attachment file, starting at the current offset.
                readData = AttachmentStore.readChunk(attachment.filePath,
                        msg.attachmentOffset, chunkSize);

                sendData = new byte[headerLen + 1 + readData.length];
                System.arraycopy(headerData, 0, sendData, 0, headerLen);
                sendData[headerLen] = 0;
                System.arraycopy(readData, 0, sendData, headerLen + 1,
                        chunkSize);
                headerData = null;
                xmlData = null;
                readData = null;
                // Requests a garbage collection after the chunk buffers are released.
                System.gc();
            } // end else in attachments
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

        msg = null;
        return sendData;

    } // end buildSendXml

    /**
     * Reports the three flags as true or false text, using the element names and flag numbers that
     * updateMessage reads.
     */
    private static byte[] buildUpdateXml(String cmdId, Message msg)
    {
        if (msg == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(128);
        byte[] data = null;

        sb.append(SyncService.xmlHeader);
        sb.append("<Update CmdId=\"").append(cmdId);
        sb.append("\" Id=\"").append(msg.id).append("\">");
        sb.append("<Read>").append(msg.getFlag((byte) 1)).append("</Read>")
          .append("<Replied-To>")
          .append(msg.getFlag((byte) 4)).append("</Replied-To>")
          .append("<Forwarded>")
          .append(msg.getFlag((byte) 2)).append("</Forwarded>");

        sb.append("</Update>");
        try
        {
            // UTF-8 is a charset every Java platform must support, so this catch does not run in
            // practice.
            data = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    } // end buildUpdateXml


    /**
     * A self-closing Delete that carries only the server id; no message lookup is needed.
     */
    private static byte[] buildDeleteXml(String cmdId, int id)
    {
        StringBuffer sb = new StringBuffer(64);
        byte[] data = null;

        sb.append(SyncService.xmlHeader);
        sb.append("<Delete CmdId=\"").append(cmdId);
        sb.append("\" Id=\"").append(id).append("\" />");

        try
        {
            data = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    } // end buildDeleteXml

    /**
     * Same shape as Delete, with an Orphan element.
     */
    private static byte[] buildOrphanXml(String cmdId, int id)
    {
        StringBuffer sb = new StringBuffer(64);
        byte[] data = null;

        sb.append(SyncService.xmlHeader);
        sb.append("<Orphan CmdId=\"").append(cmdId);
        sb.append("\" Id=\"").append(id).append("\" />");

        try
        {
            data = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    } // end buildOrphanXml

    /**
     * Asks the server for the next body piece. Size is fixed at 4096, and Start is the number of
     * chars already held, which handleDeliver compares with the reply's Start. Returns null when
     * the message is not stored locally.
     */
    private static byte[] buildRequestXml(String cmdId, int id, int channelId)
    throws ProtocolException
    {
        // construct Request action
        Message msg = MailSync.findMessage(channelId, id); // get message locally
        if (msg == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(128);
        byte[] data = null;

        sb.append(SyncService.xmlHeader);
        sb.append("<Request CmdId=\"").append(cmdId);
        sb.append("\" Id=\"").append(id).append("\">");
        sb.append("<Body Size=\"").append(4096).append("\" ");
        sb.append(" Start=\"").append(msg.bodyLength).append("\"/>");

        sb.append("</Request>");

        try
        {
            data = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    } // end buildRequestXml


    private static byte[] buildAttachmentRequestXml(String cmdId,
                                                    QueuedRequest request)
    throws ProtocolException
    {

        int id = request.targetId;
        Message msg = MailSync.findMessage(request.flags, id); // get message locally
        if (msg == null)
            return null;

        // request.sequence carries the attachment id.
        Attachment attachment = msg.findAttachment(request.sequence);

        int chunkSize = 10240;
        // Asks for the remainder, capped at 10240; for example, Size 25000 with 20480 received
        // asks for 4520 bytes starting at 20480.
        chunkSize = attachment.size - attachment.received;
        if (chunkSize > 10240)
            chunkSize = 10240;

        StringBuffer sb = new StringBuffer(128);
        byte[] data = null;

        sb.append(SyncService.xmlHeader);
        sb.append("<Request CmdId=\"").append(cmdId);
        sb.append("\" Id=\"").append(msg.id).append("\">");
        sb.append("<Attachment Id=\"").append(request.sequence).append("\" ");
        sb.append(" Size=\"").append(chunkSize).append("\"");
        sb.append(" Start=\"").append(attachment.received).append("\"/>");

        sb.append("</Request>");

        try
        {
            data = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return data;
    } // end buildAttachmentRequestXml


    /**
     * Each address is escaped and wrapped in EmailAddress and BaseAddress, the same shape
     * addMessage parses.
     */
    private static void appendAddresses(StringBuffer xml, String[] addresses)
    {
        for (int i = 0; i < addresses.length; i++)
        {
            xml.append("<EmailAddress><BaseAddress>");
            xml.append(escapeXml(addresses[i]));
            xml.append("</BaseAddress></EmailAddress>");
        }
    }

    // last path segment of an attachment name, or the attachment id if none is left
    private static String fileNameOf(String name, int id)
    {
        // Null counts as empty. Examples: "dir/sub\report.pdf" gives "report.pdf"; "../" leaves
        // "", and "a/.." leaves "..", so both fall back to the id.
        String n = (name == null) ? "" : name;
        int cut = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        n = n.substring(cut + 1);
        if (n.length() == 0 || ".".equals(n) || "..".equals(n))
            n = String.valueOf(id);
        return n;
    }

    // escape XML special characters in text content and attribute values
    private static String escapeXml(String s)
    {
        // Null is returned unchanged. Apostrophes are not escaped; every attribute built here uses
        // double quotes.
        if (s == null)
            return null;

        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Append body chunk to message, up to maxLen bytes of UTF-8 in total.
     */
    private static void appendBodyChunk(Message message, byte[] body, String charSet, int maxLen)
    {
        // return if message body is done
        if (message.bodyComplete)
        {
            return;
        }

        try
        {
            // get length of existing data
            int prevLen = message.body.getBytes("UTF-8").length;

            // see if entire chunk will fit
            String chunk = new String(body, charSet);
            // Both lengths are UTF-8 byte counts; the chunk is decoded with charSet and re-encoded
            // for measuring.
            int chunkLen = chunk.getBytes("UTF-8").length;
            if (prevLen + chunkLen <= maxLen)
            {
                // safely append entire chunk to message body
                message.body += chunk;
                // Reaching exactly maxLen also marks the body complete, so later chunks are
                // ignored.
                if (prevLen + chunkLen == maxLen)
                    message.bodyComplete = true; // flag as complete
                return;
            }

            // determine how much of the chunk will fit
            int altLen = 0;
            // Otherwise chars are added one at a time with an estimated UTF-8 width (1 byte below
            // 128, 2 below 2048, else 3) until the total would exceed maxLen. Example: with 55290
            // bytes held, maxLen 55296 and chunk "abcdefgh", the seventh char brings the total to
            // 55297, so "abcdef" is appended and the body is marked complete.
            int x = 0;
            while (x < chunk.length())
            {
                char ch = chunk.charAt(x);
                // determine how many bytes current char consumes
                if (ch < 128)
                    altLen += 1;
                else if (ch < 2048)
                    altLen += 2;
                else
                    altLen += 3;
                if ((prevLen + altLen) > maxLen)
                {
                    // append almost-full chunk, then jump out
                    message.body += chunk.substring(0, x);
                    message.bodyComplete = true; // flag as complete
                    return;
                }
                x++;
            }
            // Reached only when the per-char estimate never exceeds maxLen, and then nothing is
            // appended.
            return;
         } // end try
        catch (java.io.UnsupportedEncodingException e)
        {
        }
    } // end appendBodyChunk

} // end class SyncHandler
