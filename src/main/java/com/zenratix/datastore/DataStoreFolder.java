/*
 * Keeps a tree of folders in RecordStore2: each folder is one record in the store's (0, 0) area,
 * and all known folders are cached in a static list. The first getRoot or getSystemFolder call
 * runs loadFolders. On a populated store it rebuilds every folder from its record and links
 * parents from the stored child ids. On an empty store it creates the default tree. A folder's
 * items are records addressed by its folderType and storeSlot, and changes to folders or items are
 * reported to the Visto listeners registered on that folder. The root record also carries the
 * static folder-id counter, so it is rewritten whenever a folder is added.
 */
package com.zenratix.datastore;

import com.zenratix.Visto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.ContactStore;
import unnamed.EventFolder;
import unnamed.ProtocolException;
import unnamed.RecordStore2;

/**
 * Base class for all folders in the application. This provides:
 * - Tree structure (folders can contain sub-folders)
 * - Persistence of the folder tree in the record store
 * - Item storage within the folder, with listener notifications
 */
public class DataStoreFolder {
    /**
     * Written as the first int of every folder record; loadFolders hands that first int to
     * createByType, so this value, not folderType, selects the class a record is rebuilt as, and
     * the default 1 yields a plain DataStoreFolder.
     */
    public int version = 1;
    /**
     * Set before any loading work, so loadFolders runs its body once even if it throws partway;
     * later calls keep whatever was loaded.
     */
    private static boolean initialized = false;
    /**
     * Assigned in loadFolders; the item and folder methods use it directly, so getRoot or
     * getSystemFolder must have run first.
     */
    public static RecordStore2 store = null;
    private static DataStoreFolder rootFolder = null;
    /**
     * Every folder created or loaded, in that order; findById and findChildByType scan it
     * linearly.
     */
    private static Vector allFolders = null;
    /**
     * Next folderId to hand out; stored only in the root record (folderType 1) and restored when
     * that record is deserialized.
     */
    private static int nextId;
    /**
     * clearItems sets this back to false when it empties a non-null items list.
     */
    public boolean childrenLoaded;
    public Vector listeners = new Vector(3);
    /**
     * Record id of this folder's own entry in the (0, 0) area, used to rewrite or delete it.
     */
    public int storeId;
    public int folderId;
    /**
     * Together with folderType, addresses this folder's item records in the store.
     */
    public int storeSlot;
    public String folderName = "";
    public int folderType;
    public DataStoreFolder parent;
    /**
     * folderIds of the children as Integer objects; null until the first addChild or a
     * deserialize, which getChildCount treats as 0.
     */
    public Vector childIds;
    public int flags;
    public Vector items;
    /**
     * Marks a folder whose deletion is under way, so deleting its children does not edit and
     * persist its childIds.
     */
    private boolean deleting = false;

    public DataStoreFolder() { }

    /**
     * Used for the default tree; folderId, storeId and parent are filled in later by createRoot or
     * addChild.
     */
    private DataStoreFolder(int type, String name) {
        folderType = type;
        folderName = name;
    }

    public DataStoreFolder(int type, int slot, String name) {
        folderType = type;
        folderName = name;
        storeSlot = slot;
    }

    /**
     * Loads the folder tree from the store on first call. If no folders
     * exist yet, creates the default structure:
     *   root/ -> system/ -> history/, quick_message/
     */
    private static synchronized void loadFolders()
            throws ProtocolException {
        if (initialized) return;
        initialized = true;

        if (allFolders == null) {
            allFolders = new Vector();
        }

        DataStoreFolder folder = null;
        store = RecordStore2.getInstance();
        // Folder records live at type 0, slot 0; a null or empty id list means the store has no
        // folders yet.
        int[] ids = store.getRecordIds(0, 0, false);

        if (ids != null && ids.length != 0) {
            int j = ids.length;
            for (int i = 0; i < j; i++) {
                byte[] data = store.getRecord(0, 0, false, ids[i]);
                folder = null;
                try {
                    // readId throws on a record shorter than 4 bytes, and createByType returns
                    // null for codes outside 1 to 5; either way the record is skipped.
                    int type = readId(data);
                    folder = createByType(type);
                } catch (Exception e) {}

                if (folder != null) {
                    folder.deserialize(data);
                    folder.storeId = ids[i];

                    // The root is recognised by the folderType read from the record; if several
                    // records have type 1, the last one read wins.
                    if (folder.folderType == 1) {
                        rootFolder = folder;
                    }
                    allFolders.addElement(folder);
                }
            }

            // Parents are linked in a second pass because a child's record may come before its
            // parent's; a child id with no loaded folder is ignored.
            int count = allFolders.size();
            for (int i = 0; i < count; i++) {
                folder = (DataStoreFolder) allFolders.elementAt(i);
                int childCount = folder.getChildCount();
                for (int k = 0; k < childCount; k++) {
                    int childId = ((Integer) folder.childIds.elementAt(k))
                            .intValue();
                    DataStoreFolder child = findById(childId);
                    if (child != null) {
                        child.parent = folder;
                    }
                }
            }
        } else {
            // Root is created and stored first because addChild rewrites rootFolder's record
            // through its storeId.
            createRoot();
            allFolders.addElement(rootFolder);

            // With nextId starting at 0, root gets folderId 0, system 1, history 2 and
            // quick_message 3, leaving nextId at 4. System is attached to root before its own
            // children, so it already has a storeId when their additions rewrite its record.
            DataStoreFolder sysFolder = new DataStoreFolder(2, "system");
            rootFolder.addChild(sysFolder);

            sysFolder.addChild(new DataStoreFolder(4, "history"));
            sysFolder.addChild(new DataStoreFolder(3, "quick_message"));
        }
    }

    public void refresh() throws ProtocolException { }

    public static DataStoreFolder createByType(int type) {
        DataStoreFolder folder = null;
        switch (type) {
            case 1:
                folder = new DataStoreFolder();
                break;
            case 2:
                folder = new MailboxFolder();
                break;
            case 3:
                folder = new MailFolder();
                break;
            case 4:
                folder = new ContactStore();
                break;
            case 5:
                folder = new EventFolder();
                break;
        }
        return folder;
    }

    /**
     * Load errors are dropped, so this returns null when loading failed before a root was found or
     * when no stored record has folderType 1.
     */
    public static synchronized DataStoreFolder getRoot() {
        try {
            loadFolders();
        } catch (Exception e) {}
        return rootFolder;
    }

    /**
     * Returns the first folder of type 2 in allFolders order; load errors are dropped here too.
     */
    public static synchronized DataStoreFolder getSystemFolder()
            throws ProtocolException {
        try {
            loadFolders();
        } catch (Exception e) {}

        if (allFolders != null) {
            int n = allFolders.size();
            for (int i = 0; i < n; i++) {
                DataStoreFolder folder
                        = (DataStoreFolder) allFolders.elementAt(i);
                if (folder.folderType == 2) {
                    return folder;
                }
            }
        }
        return null;
    }

    private static void createRoot() throws ProtocolException {
        rootFolder = new DataStoreFolder(1, "root");
        rootFolder.folderId = allocateId();

        byte[] data = rootFolder.serialize();
        rootFolder.storeId = store.addRecord(0, 0, false, data);
    }

    /**
     * Writes the child first to obtain its storeId, then the parent with the new child id
     * appended, then the root so the advanced nextId is kept. An exception partway leaves the
     * earlier writes in place. When this folder is the root, its record is written twice.
     * Listeners hear of the new folder only after the lock on this folder is released.
     */
    public final void addChild(DataStoreFolder child)
            throws ProtocolException {
        synchronized (this) {
            child.parent = this;
            child.folderId = allocateId();

            // Save the child to the store
            byte[] childData = child.serialize();
            child.storeId = store.addRecord(0, 0, false, childData);

            allFolders.addElement(child);

            // Add child ID to parent's children list
            if (childIds == null) {
                childIds = new Vector();
            }
            childIds.addElement(new Integer(child.folderId));

            // Save parent (updated children list)
            byte[] parentData = this.serialize();
            // setRecord takes the record id before the boolean flag, unlike addRecord and
            // getRecord.
            store.setRecord(0, 0, this.storeId, false, parentData);

            // Save root, whose record also holds nextId
            byte[] rootData = rootFolder.serialize();
            store.setRecord(0, 0, rootFolder.storeId, false, rootData);
        }
        notifyFolderAdded(child.folderId);
    }

    /**
     * Does nothing when no loaded folder has that id.
     */
    public final void deleteFolderById(int folderId)
            throws ProtocolException {
        DataStoreFolder folder = findById(folderId);
        if (folder != null) deleteFolder(folder);
    }

    /**
     * Recursively delete a folder and all its children.
     * Releases items first, removes from parent's children list,
     * deletes from the store, and notifies listeners.
     */
    public final void deleteFolder(DataStoreFolder folder)
            throws ProtocolException {
        // Setting deleting before the loop makes each child's deletion skip editing this folder's
        // childIds, so the loop's indices stay valid while children are removed depth first. Only
        // the topmost folder's parent loses the entry and is persisted. folder.parent is read
        // without a null check, so it must be set.
        folder.deleting = true;
        folder.releaseItems();
        folder.clearItems();

        int childCount = folder.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Integer childId = (Integer) folder.childIds.elementAt(i);
            deleteFolderById(childId.intValue());
        }

        DataStoreFolder parent = folder.parent;
        if (!parent.deleting) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                Integer id = (Integer) parent.childIds.elementAt(i);
                if (id.intValue() == folder.folderId) {
                    parent.childIds.removeElementAt(i);
                    break;
                }
            }
            parent.persist();
        }

        // The folder's own record is removed after its children's, and the folder leaves the cache
        // before listeners are told.
        store.deleteRecord(0, 0, folder.storeId, false);
        allFolders.removeElement(folder);
        notifyFolderDeleted(folder.folderId);
    }

    /**
     * Rewrites this folder's record and reports the change through the parent's listeners, passing
     * this folder's id; a folder without a parent notifies nobody.
     */
    public final void persist() throws ProtocolException {
        byte[] data = serialize();
        store.setRecord(0, 0, storeId, false, data);
        if (null != parent) {
            parent.notifyFolderChanged(folderId);
        }
    }

    public final int getChildCount() {
        if (childIds == null) return 0;
        return childIds.size();
    }

    /**
     * Only folders listed in childIds are considered; each id is resolved through the shared
     * cache.
     */
    public final DataStoreFolder getChildById(int folderId)
            throws ProtocolException {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Integer idObj = (Integer) childIds.elementAt(i);
            DataStoreFolder child = findById(idObj.intValue());
            if (child != null && child.folderId == folderId) return child;
        }
        return null;
    }

    /**
     * Goes by parent links in the cache rather than childIds and returns the first match in cache
     * order.
     */
    public final DataStoreFolder findChildByType(int type)
            throws ProtocolException {
        if (allFolders != null) {
            int n = allFolders.size();
            for (int i = 0; i < n; i++) {
                DataStoreFolder folder
                        = (DataStoreFolder) allFolders.elementAt(i);
                if (folder.parent == this && folder.folderType == type) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * refresh does nothing here; a subclass may override it to fill items, which otherwise can be
     * null.
     */
    public Vector getItems() throws ProtocolException {
        refresh();
        return items;
    }

    /**
     * Returns 0 when the store throws.
     */
    public final int getCount() {
        int n = 0;
        try {
            n = store.getRecordCount(folderType, storeSlot);
        } catch (ProtocolException e) {}
        return n;
    }

    public final int[] listItemIds() throws ProtocolException {
        return store.getRecordIds(folderType, storeSlot, true);
    }

    public final int[] listItemIdsRaw() throws ProtocolException {
        return store.getRecordIds(folderType, storeSlot, false);
    }

    /**
     * Reports the new record id to listeners with position -1.
     */
    public final int addItem(byte[] data) throws ProtocolException {
        int id = store.addRecord(folderType, storeSlot, false, data);
        notifyItemAdded(id, -1);
        return id;
    }

    /**
     * Calls refresh first and passes true to addRecord; no listener is notified.
     */
    public final int appendItem(byte[] data) throws ProtocolException {
        refresh();
        return store.addRecord(folderType, storeSlot, true, data);
    }

    public final byte[] readItem(int idx) throws ProtocolException {
        return store.getRecord(folderType, storeSlot, false, idx);
    }

    /**
     * Issues the same call as readItemWithHeader below.
     */
    public final byte[] readItemRetained(int idx)
            throws ProtocolException {
        return store.getRecord(folderType, storeSlot, true, idx);
    }

    public final byte[] readItemWithHeader(int idx)
            throws ProtocolException {
        return store.getRecord(folderType, storeSlot, true, idx);
    }

    public final void deleteItem(int idx) throws ProtocolException {
        store.deleteRecord(folderType, storeSlot, idx, false);
        notifyItemDeleted(idx);
    }

    public final void releaseItems() throws ProtocolException {
        store.deleteRecords(folderType, storeSlot, false);
    }

    /**
     * Despite its name, removes one record through deleteRecord with the flag set to true.
     */
    public final void setItemFlag(int idx) throws ProtocolException {
        store.deleteRecord(folderType, storeSlot, idx, true);
    }

    /**
     * Drops the records selected by the true flag and, if an items list exists, empties it and
     * clears childrenLoaded.
     */
    public final void clearItems() throws ProtocolException {
        store.deleteRecords(folderType, storeSlot, true);
        if (items != null) {
            items.removeAllElements();
            childrenLoaded = false;
        }
    }

    public final void writeItem(int idx, byte[] data)
            throws ProtocolException {
        store.setRecord(folderType, storeSlot, idx, false, data);
        notifyItemChanged(idx);
    }

    public final void writeItemRaw(int idx, byte[] data)
            throws ProtocolException {
        store.setRecord(folderType, storeSlot, idx, true, data);
    }

    /**
     * A listener already present is not added twice.
     */
    public final void addListener(Visto l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.addElement(l);
            }
        }
    }

    public static void flushStore() {
        RecordStore2.flush();
    }

    private static int allocateId() {
        return nextId++;
    }

    /**
     * Layout: version, folderId, folderType, storeSlot, name as UTF, child count, each child id,
     * flags, and for the root also nextId. For example, "system" with two children takes 4*4 +
     * (2+6) + 4 + 2*4 + 4 = 40 bytes. Returns null if any write throws.
     */
    public synchronized byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] result = null;
        try {
            dos.writeInt(version);
            dos.writeInt(folderId);
            dos.writeInt(folderType);
            dos.writeInt(storeSlot);
            dos.writeUTF(folderName);

            int count = getChildCount();
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeInt(((Integer)childIds.elementAt(i)).intValue());
            }
            dos.writeInt(flags);
            if (folderType == 1) {
                dos.writeInt(nextId);
            }
            dos.flush();
            result = baos.toByteArray();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Skips the leading int and reads the rest in serialize's order, so version keeps its current
     * value. Reading a root record replaces the static nextId for all folders. Returns the number
     * of bytes consumed, or 0 on any failure, with the fields read so far already changed.
     */
    public int deserialize(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int bytesRead = 0;
        try {
            dis.readInt(); // leading type code, read by readId()
            folderId = dis.readInt();
            folderType = dis.readInt();
            storeSlot = dis.readInt();
            folderName = dis.readUTF();
            int numChildren = dis.readInt();
            childIds = new Vector();
            for (int i = 0; i < numChildren; i++) {
                childIds.addElement(new Integer(dis.readInt()));
            }
            flags = dis.readInt();
            if (folderType == 1) {
                nextId = dis.readInt();
            }
            // available() on a ByteArrayInputStream is the count of unread bytes, so this
            // difference is the number consumed.
            bytesRead = data.length - dis.available();
        } catch (Exception e) {}
        return bytesRead;
    }

    private static DataStoreFolder findById(int folderId) {
        if (allFolders != null) {
            int n = allFolders.size();
            for (int i = 0; i < n; i++) {
                DataStoreFolder f
                        = (DataStoreFolder) allFolders.elementAt(i);
                if (f.folderId == folderId) return f;
            }
        }
        return null;
    }

    /**
     * Returns the record's first int, which serialize writes from version.
     */
    private static int readId(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        return dis.readInt();
    }

    /**
     * The size is re-read on each pass, so a listener added during notification is also called.
     */
    private void notifyFolderChanged(int folderId) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.folderChanged(this, folderId);
        }
    }

    private void notifyFolderAdded(int folderId) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.folderAdded(this, folderId);
        }
    }

    private void notifyFolderDeleted(int folderId) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.folderDeleted(this, folderId);
        }
    }

    public void notifyItemChanged(int index) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.itemChanged(this, index);
        }
    }

    public final void notifyItemAdded(int index, int position) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.itemAdded(this, index, position);
        }
    }

    public void notifyItemDeleted(int index) {
        for (int i = 0; i < listeners.size(); i++) {
            Visto l = (Visto) listeners.elementAt(i);
            l.itemDeleted(this, index);
        }
    }
}
