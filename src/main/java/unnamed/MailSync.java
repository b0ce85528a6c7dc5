/*
 * Keeps mail folders and the sync queue in step. The static finders scan an account's folders,
 * skipping the one coded "u", for the entry whose uid matches. The instance methods store, move,
 * remove and archive messages, choosing folder-add options by folder code. They also build
 * QueuedRequest operations that EventDispatcher dispatches and SyncService sends. The constructor
 * sets the shared static mailboxAccess, so a MailSync must exist before any static finder runs.
 * Failures are rethrown as ProtocolException with codes 221 to 224.
 */
package unnamed;

import com.zenratix.datastore.Config;
import com.zenratix.datastore.MailFolder;
import com.zenratix.datastore.MailboxAccess;
import com.zenratix.datastore.MailboxFolder;
import com.zenratix.datastore.Message;

import java.util.Vector;

public final class MailSync {
  /**
   * Shared by static and instance methods and replaced each time the constructor runs.
   */
  private static MailboxAccess mailboxAccess;
  private static MailSync instance;

  /**
   * Matches the uid stored on each folder entry, then loads the message by the entry's messageId.
   * It returns null when no entry matches, and wraps any failure as code 221.
   */
  public static Message findMessage(int accountIndex, int messageId)
      throws ProtocolException {
    try {
      Vector f = mailboxAccess.listFoldersForAccount(accountIndex);
      int size = f.size();
      for (int i = 0; i < size; i++) {
        MailFolder folder = (MailFolder) f.elementAt(i);
        if (!folder.folderName2.equals("u")) {
          Vector messages = folder.getItems();
          if (null != messages) {
            int mailCount = messages.size();
            for (int j = 0; j < mailCount; j++) {
              FolderEntry entry = (FolderEntry) messages.elementAt(j);
              if (entry.uid == messageId) {
                return folder.getMessage(entry.messageId);
              }
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      throw new ProtocolException(221, e
          .getMessage());
    }
  }

  /**
   * Uses the same scan as findMessage but returns the folder holding the match, so both calls
   * agree for one uid.
   */
  public static MailFolder findFolder(int accountIndex, int messageId)
      throws ProtocolException {
    try {
      Vector f = mailboxAccess.listFoldersForAccount(accountIndex);
      int size = f.size();
      for (int i = 0; i < size; i++) {
        MailFolder folder = (MailFolder) f.elementAt(i);
        if (!folder.folderName2.equals("u")) {
          Vector messages = folder.getItems();
          if (null != messages) {
            int mailCount = messages.size();
            for (int j = 0; j < mailCount; j++) {
              FolderEntry entry = (FolderEntry) messages.elementAt(j);
              if (entry.uid == messageId) {
                return folder;
              }
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      throw new ProtocolException(221, e
          .getMessage());
    }
  }

  public static Attachment[] getAttachments(Message message) {
    return message.attachments;
  }

  public final int storeMessage(MailFolder folder, Message message,
      boolean primary) throws ProtocolException {
    try {
      QueuedRequest command = null;
      if (primary) {
        // A uid of -1 marks a message that has none yet. AppBootstrap.init runs before
        // Config.nextSequence draws a fresh one.
        if (message.uid == -1) {
          AppBootstrap.init();
          message.uid = Config.nextSequence();
        }
        // Only primary stores into folder "o" create an operation, with code 0 and the account id
        // narrowed to a byte.
        if (folder.folderName2.equals("o")) {
          command = MailSync.createOperation(0,
              -1, message.uid, (byte) folder.accountId);
          EventDispatcher.getInstance().dispatch(command);
          // The retryCount read after dispatch is kept as operationId, which moveMessage and
          // updateMessageFlags later pass to cancel.
          message.operationId = command.retryCount;
        }
      }

      // Folder "i" adds with (true, false), "u" with (false, false) and any other folder with
      // (false, true). moveMessage and syncMessage use the same mapping.
      if (folder.folderName2.equals("i")) {
        folder.addMessage(message, true, false);
      } else if (folder.folderName2.equals("u")) {
        folder.addMessage(message, false, false);
      } else {
        folder.addMessage(message, false, true);
      }

      if (command != null) {
        // contactId is set again after the add, just before the command is completed and sent.
        command.contactId = message.id;
        EventDispatcher.getInstance().complete(command);

        SyncService.sendItem(command, message);

        if (message.originalUid > 0) {
          // Replication failures are ignored here so that a stored message still returns 200.
          try {
            replicateMessage(folder, message);
          } catch (Exception e) {
          }
        }
      }
      return 200;
    } catch (Exception e) {
      throw new ProtocolException(222, e
          .getMessage());
    }
  }

  public final boolean moveMessage(Message message, MailboxFolder mailbox,
      MailFolder source, MailFolder target) throws ProtocolException {
    try {
      QueuedRequest command = null;

      String sourceName = source.folderName2;
      String targetName = target.folderName2;

      boolean sendToTarget = false;
      // Moving from "o" to "d" cancels the pending operation. Moving from "d" to "o" queues a new
      // code 0 operation. Other pairs queue nothing.
      if (sourceName.equals("o") && targetName.equals("d")) {
        EventDispatcher.getInstance().cancel(message.operationId);
        message.operationId = -1;
      } else {
        if (sourceName.equals("d") && targetName.equals("o")) {
          sendToTarget = true;
          command = MailSync.createOperation(0,
              message.id, message.uid, (byte) mailbox.accountId);
        }

        if (command != null) {
          EventDispatcher.getInstance().dispatch(command);
          message.operationId = command.retryCount;
        }
      }

      if (targetName.equals("s")) {
        message.sentTime = Clock.getInstance().getTime().getTime();
      }

      if (target.folderName2.equals("i")) {
        source.moveMessage(message, target, true, false);
      } else if (target.folderName2.equals("u")) {
        source.moveMessage(message, target, false, false);
      } else {
        source.moveMessage(message, target, false, true);
      }

      if (command != null) {
        SyncService.sendItem(command, message);

        // Unlike storeMessage, a failing replication here is not ignored and surfaces as code 223.
        if (sendToTarget && message.originalUid > 0) {
          replicateMessage(target, message);
        }
      }
      return true;
    } catch (Exception e) {
      throw new ProtocolException(223, e
          .getMessage());
    }
  }

  public final boolean moveMessageByName(Message message,
      MailboxFolder mailbox, String sourceFolderName, String targetFolderName)
      throws ProtocolException {
    return moveMessage(message, mailbox, mailboxAccess.findSpecialFolder(
        mailbox, sourceFolderName), mailboxAccess.findSpecialFolder(mailbox,
        targetFolderName));
  }

  /**
   * Removes the message from the folder. When external is set, it also cancels the pending
   * operation in folder "o", or queues operation 2 (primary) or 3 in folder "i".
   */
  public final int updateMessageFlags(MailFolder folder, Message message,
      boolean external, boolean primary) throws ProtocolException {
    try {
      QueuedRequest command = null;
      if (external) {
        if (folder.folderName2.equals("o")) {
          EventDispatcher.getInstance().cancel(message.operationId); // Cancel any pending
                                                                     // operations.
          message.operationId = -1;
        } else if (folder.folderName2.equals("i")) {
          if (primary) {
            command = MailSync.createOperation(2,
                message.id, message.uid, (byte) folder.accountId);
          } else {
            command = MailSync.createOperation(3,
                message.id, message.uid, (byte) folder.accountId);
          }
        }
      }
      if (command != null) {
        EventDispatcher.getInstance().dispatch(command);
        // The item is sent with a null message, since the message is about to be removed.
        SyncService.sendItem(command, (Object) null);
      }
      // Attachments are deleted from storage except in folder "o".
      if (message.attachmentCount > 0) {
        if (!folder.folderName2.equals("o")) {
          deleteAttachments(message);
        }
      }
      folder.deleteMessage(message);
      return 200;
    } catch (Exception e) {
      throw new ProtocolException(224, e
          .getMessage());
    }
  }

  /**
   * Acts only on folder "i". It returns 200 after updating the message and, if external, queueing
   * operation 1. Otherwise, or on any failure, it returns 500 without throwing.
   */
  public final int archiveMessage(MailFolder folder, Message message,
      boolean external) {
    int statusCode = 500;
    if (folder.folderName2.equals("i")) {
      try {
        syncMessage(folder, message);
        if (external) {
          QueuedRequest command = MailSync.createOperation(
              1, message.id, message.uid, (byte) folder.accountId);
          EventDispatcher.getInstance().dispatch(command);
          SyncService.sendItem(command, message);
        }
        statusCode = 200;
      } catch (Exception e) {
      }
    }
    return statusCode;
  }

  public final boolean deleteMessage(MailFolder folder, Message message)
      throws ProtocolException {
    try {
      // Queues operation 4, then marks the message deleted and updates it in place instead of
      // removing it from the folder.
      QueuedRequest cmd = MailSync.createOperation(4,
          message.id, message.uid, (byte) folder.accountId);
      EventDispatcher.getInstance().dispatch(cmd);
      SyncService.sendItem(cmd, message);

      message.deleted = true;
      syncMessage(folder, message);
      return true;
    } catch (Exception e) {
      throw new ProtocolException(223, e
          .getMessage());
    }
  }

  public final boolean updateMessageState(MailFolder folder, Message message,
      int stateCode) throws ProtocolException {
    try {
      QueuedRequest cmd = MailSync.createOperation(
          5, message.id, message.uid, (byte) folder.accountId);
      // The state code travels in the command's sequence field.
      cmd.sequence = stateCode;
      EventDispatcher.getInstance().dispatch(cmd);
      message.operationId = cmd.retryCount;
      syncMessage(folder, message);
      SyncService.sendItem(cmd, message);
      return true;
    } catch (Exception e) {
      throw new ProtocolException(223, e
          .getMessage());
    }
  }

  /**
   * Static and synchronized, so updates from all callers are serialised on the class.
   */
  public static synchronized boolean syncMessage(MailFolder folder,
      Message message) throws ProtocolException {
    try {
      if (folder.folderName2.equals("i")) {
        folder.updateMessage(message, true, false);
      } else if (folder.folderName2.equals("u")) {
        folder.updateMessage(message, false, false);
      } else {
        folder.updateMessage(message, false, true);
      }
      return true;
    } catch (Exception e) {
      throw new ProtocolException(223, e
          .getMessage());
    }
  }

  /**
   * Maps messageId to contactId, primaryId to targetId and option to flags.
   */
  private static QueuedRequest createOperation(int opCode, int messageId,
      int primaryId, byte option) {
    QueuedRequest command = new QueuedRequest();
    command.action = opCode;
    command.contactId = messageId;
    command.flags = option;
    command.targetId = primaryId;
    return command;
  }

  /**
   * Carries the state of the supplied message over to the message it
   * originates from.
   */
  private void replicateMessage(MailFolder source, Message message)
      throws Exception {
    // Both lookups use originalUid, so they locate the original message and the folder holding it.
    MailFolder replicaFolder = findFolder(source.accountId, message.originalUid);
    Message replica = findMessage(source.accountId, message.originalUid);
    // An original that is no longer stored has nothing to carry the state over to.
    if (replica == null) {
      return;
    }
    // A deleted message removes its original without queueing an operation.
    if (message.isDeleted()) {
      updateMessageFlags(replicaFolder, replica, false, false);
    } else {
      // A reply type of 'f' clears flag 4 and sets flag 2, and 'r' does the reverse. Both archive
      // without queueing. Any other type archives with operation 1. archiveMessage only acts when
      // the original sits in folder "i".
      if (message.replyType == 'f') {
        replica.setFlag((byte) 4, false);
        replica.setFlag((byte) 2, true);
        archiveMessage(replicaFolder, replica, false);
      } else if (message.replyType == 'r') {
        replica.setFlag((byte) 4, true);
        replica.setFlag((byte) 2, false);
        archiveMessage(replicaFolder, replica, false);
      } else {
        archiveMessage(replicaFolder, replica, true);
      }
    }
  }

  private static void deleteAttachments(Message message) throws Exception {
    for (int j = 0; j < message.attachmentCount; j++) {
      AttachmentStore.delete(message.attachments[j].storageKey);
    }
  }

  /**
   * Removes old messages from the supplied folder.
   */
  public final void trimFolder(MailFolder folder) {
    try {
      MailboxFolder parent = (MailboxFolder) folder.parent;
      // Counts this folder's messages. evictOldest counts the whole mailbox instead.
      int mailboxSize = MailboxAccess.countFolderMessages(folder);
      MailFolder inbox = mailboxAccess.findSpecialFolder(parent, "i");
      MailFolder sent = mailboxAccess.findSpecialFolder(parent, "s");
      AppBootstrap.init();
      if (mailboxSize <= AppBootstrap.getConfig().pageSize) {
        return;
      } else {
        // Only folders sharing a store slot with folder "i" or "s" are trimmed, and any failure is
        // ignored.
        if (folder.storeSlot == inbox.storeSlot
            || folder.storeSlot == sent.storeSlot) {
          evictOldest(folder, true, true);
        }
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Prunes old messages from the supplied folder.
   */
  public final synchronized boolean evictOldest(MailFolder folder,
      boolean external, boolean limit) {
    if (limit) {
      int mailboxSize = mailboxAccess.countMailboxMessages((MailboxFolder) folder.parent);
      AppBootstrap.init();
      if (mailboxSize <= AppBootstrap.getConfig().pageSize) {
        return false;
      }
    }

    try {
      Vector lastProcessed = folder.getItems();
      long oldestTimestamp = java.lang.Long.MAX_VALUE;
      Message result = null;
      if (null == lastProcessed) {
        return false;
      }
      int entryCount = lastProcessed.size();
      // Walks from the last entry backward with a strict comparison, so among equal timestamps the
      // highest index wins. For timestamps [5, 3, 3] it picks index 2.
      for (int j = entryCount - 1; j >= 0; j--) {
        FolderEntry entry = (FolderEntry) lastProcessed.elementAt(j);
        if (entry.timestamp < oldestTimestamp) {
          result = folder.getMessage(entry.messageId);
          oldestTimestamp = entry.timestamp;
        }
      }
      // When the lookup for the oldest entry gives null, nothing is removed.
      if (result == null) {
        return false;
      } else {
        // Both branches remove the oldest message, but only folder "s" returns true.
        if (folder.folderName2.equals("s")) {
          updateMessageFlags(folder, result, external, false);
          return true;
        } else {
          updateMessageFlags(folder, result, external, false);
        }
      }
    } catch (Throwable t) {
      return false;
    }
    return false;
  }

  /**
   * Moves the supplied message out of its folder into the outbox or the
   * drafts folder; returns true if it went to the drafts folder. A failure is thrown.
   */
  public final boolean discardMessage(int accountId, Message message)
      throws ProtocolException {
    boolean deleted = false;
    try {
      // The message's own uid locates its current folder, and its originalUid locates the
      // original.
      MailFolder folder = findFolder(accountId, message.uid);
      MailboxFolder mailbox = (MailboxFolder) folder.parent;
      Message replica = MailSync.findMessage(accountId, message.originalUid);
      // A complete original without attachments sends the message through
      // the outbox, anything else puts it into the drafts folder.
      MailFolder trashFolder = null;
      // Drafts ("d") are chosen when no original is found, or when the original has attachments or
      // differs in received and total size.
      if (replica == null
          || (replica.attachmentCount > 0 || replica.receivedSize != replica.totalSize)) {
        deleted = true;
        trashFolder = mailboxAccess.findSpecialFolder(mailbox, "d");
      } else {
        deleted = false;
        trashFolder = mailboxAccess.findSpecialFolder(mailbox, "o");
      }

      // Removes the message from its current folder before re-storing it. Clearing uid to -1 then
      // makes storeMessage assign a fresh one.
      updateMessageFlags(folder, message, true, false);
      message.uid = -1;
      message.originalUid = -1;
      message.operationId = -1;
      message.replyType = 'c';

      message.storeSlot = trashFolder.storeSlot;
      // Stored as primary, so a move into "o" queues a new code 0 operation.
      storeMessage(trashFolder, message, true);
    } catch (ProtocolException e) {
      throw e;
    }

    return deleted;
  }

  /**
   * Creates the instance lazily on first call, which also sets mailboxAccess for the static
   * finders.
   */
  public static MailSync getInstance() {
    if (instance == null) {
      instance = new MailSync();
    }
    return instance;
  }

  public MailSync() {
    mailboxAccess = MailboxAccess.getInstance();
  }
}
