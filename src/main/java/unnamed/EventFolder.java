/*
 * Keeps a store-backed folder of event records in step with the calendar events on the device.
 * Each record is keyed by event uid and points to a stored data item (dataId) and its own stored
 * record (recordId). refresh loads the records once, until invalidate clears them. save, modify
 * and delete work on the device between begin and end, then write the store. createRoot reconciles
 * the device with the store: it adds unknown uids, reports changed hashes, then drops records not
 * marked seen and every retired record. Public methods are synchronized and share the entries map,
 * the retired list and the seen flags.
 */
package unnamed;

import com.zenratix.datastore.Config;
import com.zenratix.datastore.DataStoreFolder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Event;

public final class EventFolder extends DataStoreFolder
{
  /**
   * Live records by uid; null until the first refresh, so methods call refresh (directly or
   * through a finder) before touching it.
   */
  private Hashtable entries = null;
  /**
   * Records whose uid was blanked; createRoot drains this list at the end of a successful pass.
   */
  private Vector retiredEntries = null;
  /**
   * Running sum of device counts: createRoot recomputes it, save adds to it and delete subtracts
   * from it.
   */
  public int totalSize = 0;
  
  public EventFolder()
  {
    this.folderType = 9;
    this.version = 5;
  }
  
  public final synchronized void refresh()
    throws ProtocolException
  {
    if (this.childrenLoaded) {
      return;
    }
    // The flag is set before loading, so later calls skip the load until invalidate clears the
    // flag again.
    this.childrenLoaded = true;
    if (this.entries == null) {
      this.entries = new Hashtable();
    }
    if (this.retiredEntries == null) {
      this.retiredEntries = new Vector();
    }
    int[] ids = listItemIds();
    int i = 0;
    // A null id list is treated as an empty folder.
    if (ids != null) {
      i = ids.length;
    }
    for (int j = 0; j < i; j++)
    {
      EventRecord record = new EventRecord();
      record.readFrom(readItemWithHeader(ids[j]));
      record.recordId = ids[j];
      // Records without a uid were replaced and are purged on the next sync
      if (record.uid.equals("")) {
        this.retiredEntries.addElement(record);
      } else {
        // Cleared so that only the events found by the next createRoot pass mark their record as
        // seen.
        record.seen = false;
        this.entries.put(record.uid, record);
      }
    }
  }
  
  public final void invalidate()
  {
    if (this.entries != null) {
      this.entries.clear();
    }
    if (this.retiredEntries != null) {
      this.retiredEntries.removeAllElements();
    }
    this.childrenLoaded = false;
  }
  
  /**
   * Linear scan over the live records; returns null when no record has this itemId.
   */
  public final EventRecord findByItemId(int itemId)
    throws ProtocolException
  {
    refresh();
    Enumeration enumeration = this.entries.elements();
    while (enumeration.hasMoreElements())
    {
      EventRecord record = (EventRecord)enumeration.nextElement();
      if (record.itemId == itemId) {
        return record;
      }
    }
    return null;
  }
  
  private EventRecord findByCode(int dataId)
    throws ProtocolException
  {
    refresh();
    Enumeration enumeration = this.entries.elements();
    while (enumeration.hasMoreElements())
    {
      EventRecord record = (EventRecord)enumeration.nextElement();
      if (record.dataId == dataId) {
        return record;
      }
    }
    return null;
  }
  
  /**
   * The item is read from the data item and then filled from the device event found by the
   * record's uid, with begin and end around the device access.
   */
  public final synchronized CalendarItem readRecord(int dataId)
    throws ProtocolException
  {
    CalendarItem item = new CalendarItem();
    item.readFrom(readItem(dataId));
    EventRecord record;

    record = findByCode(dataId);
    item.id = record.itemId;
    DeviceCleanup device = DeviceCleanup.getInstance();
    try
    {
      device.begin();
      device.fill(item, device.findEvent(record.uid));
    }

    finally
    {
      device.end();
    }
    return item;
  }
  
  public final synchronized void save(CalendarItem item)
    throws ProtocolException
  {
    DeviceCleanup device = DeviceCleanup.getInstance();
    device.begin();
    String[] result;
    try
    {
      result = device.save(item);
    }
    catch (ProtocolException e)
    {
      device.end();
      throw e;
    }
    // result holds a success flag, the new uid, its hash and an amount added to totalSize once
    // the save has held.
    if ("false".equalsIgnoreCase(result[0])) {
      device.end();
      throw new ProtocolException(901);
    }
    EventRecord record;

    record = new EventRecord();
    record.itemId = item.id;
    record.uid = result[1];
    record.hash = Integer.parseInt(result[2]);
    try
    {
      // Each later failure undoes the earlier steps: the device entry, then the data item, then
      // the map entry, and finally the appended record is flagged.
      refresh();
      record.dataId = addItem(item.toBytes());
    }
    catch (ProtocolException e)
    {
      device.remove(record.uid);
      device.end();
      throw e;
    }
    EventRecord replaced;
    try
    {
      // put returns any earlier record for the same uid; it is retired by blanking its uid and
      // rewriting it, so createRoot later removes its items.
      replaced = (EventRecord)this.entries.put(record.uid, record);
      record.recordId = appendItem(record.toBytes());
    }
    catch (ProtocolException e)
    {
      device.remove(record.uid);
      device.end();
      this.entries.remove(record.uid);
      deleteItem(record.dataId);
      throw e;
    }
    if (replaced != null)
    {
      replaced.uid = "";
      this.retiredEntries.addElement(replaced);
      try
      {
        writeItemRaw(replaced.recordId, replaced.toBytes());
      }
      catch (ProtocolException e)
      {
        this.retiredEntries.removeElement(replaced);
        device.remove(record.uid);
        device.end();
        deleteItem(record.dataId);
        this.entries.remove(record.uid);
        setItemFlag(record.recordId);
        throw e;
      }
    }
    // The size is only added once every store step has succeeded.
    this.totalSize += Integer.parseInt(result[3]);
    device.end();
  }
  
  private void addNew(Event event)
    throws ProtocolException
  {
    DeviceCleanup device = DeviceCleanup.getInstance();
    CalendarItem item = new CalendarItem();
    device.fill(item, event);
    // Each new event gets a fresh itemId from the shared sequence.
    item.id = Config.nextSequence();
    EventRecord record;

    record = new EventRecord();
    record.uid = DeviceCleanup.uidOf(event);
    record.hash = device.hashOf(event);
    record.itemId = item.id;
    record.dataId = addItem(item.toBytes());
    record.recordId = appendItem(record.toBytes());
    this.entries.put(record.uid, record);
    // The event is on the device, so the sweep in the same pass keeps its record.
    record.seen = true;
    
    try
    {
      // If the change cannot be sent, the new record is flagged, its data item is deleted and its
      // map entry is dropped.
      notifyChange(item, 0, record);
    }
    catch (ProtocolException e)
    {
      setItemFlag(record.recordId);
      deleteItem(record.dataId);
      this.entries.remove(record.uid);
      throw e;
    }
  }
  
  public final synchronized void modify(CalendarItem item)
    throws ProtocolException
  {
    EventRecord record = findByItemId(item.id);
    DeviceCleanup device = DeviceCleanup.getInstance();
    try
    {
      device.begin();
      // Storing the hash returned by the device means the next createRoot sees no difference and
      // does not report this change again.
      record.hash = device.update(record.uid, item);
    }
    finally
    {
      device.end();
    }
    writeItemRaw(record.recordId, record.toBytes());
    writeItem(record.dataId, item.toBytes());
  }
  
  private void update(Event event, EventRecord record)
    throws ProtocolException
  {
    CalendarItem item = new CalendarItem();
    DeviceCleanup.getInstance().fill(item, event);
    item.id = record.itemId;
    // Action 1 is reported before the record carrying the caller's new hash is rewritten.
    notifyChange(item, 1, record);
    byte[] bytes = record.toBytes();
    writeItemRaw(record.recordId, bytes);
  }
  
  public final synchronized void delete(CalendarItem item)
    throws ProtocolException
  {
    refresh();
    EventRecord record;



    record = findByItemId(item.id);
    DeviceCleanup device = DeviceCleanup.getInstance();
    try
    {
      device.begin();
      // device.remove returns the amount to subtract from the running total.
      this.totalSize -= device.remove(record.uid);
    }
    finally
    {
      device.end();
    }
    deleteItem(record.dataId);
    setItemFlag(record.recordId);
    this.entries.remove(record.uid);
  }
  
  private void remove(EventRecord record)
    throws ProtocolException
  {
    CalendarItem item = new CalendarItem();
    item.id = record.itemId;
    // Action 2 is reported first, then the data item is deleted, the record is flagged and the map
    // entry is dropped.
    notifyChange(item, 2, record);
    deleteItem(record.dataId);
    setItemFlag(record.recordId);
    this.entries.remove(record.uid);
  }
  
  // action: 0 = added, 1 = changed, 2 = removed
  private static void notifyChange(CalendarItem item, int action, EventRecord record)
    throws ProtocolException
  {
    // Requests use itemType 4 and are dispatched locally before being sent together with the item.
    QueuedRequest request = new QueuedRequest();
    request.action = action;
    request.dataId = record.dataId;
    request.itemType = 4;
    request.itemId = record.itemId;
    EventDispatcher.getInstance().dispatch(request);
    SyncService.sendItem(request, item);
  }
  
  public final synchronized void createRoot()
    throws ProtocolException
  {
    // The busy flag covers the whole pass and is reset in the finally block.
    AppLifecycle.setBusy(true);
    DeviceCleanup device = DeviceCleanup.getInstance();
    try
    {
      device.begin();
      refresh();
      Enumeration events = DeviceCleanup.events();
      int i = 0;
      while (events.hasMoreElements())
      {
        String str;
        Event event;
        EventRecord record;

        str = DeviceCleanup.uidOf(event = (Event)events.nextElement());
        // Counts are summed over every event; for example, counts 1, 2 and 1 give a totalSize of
        // 4.
        i += device.countOf(event);
        if (!this.entries.containsKey(str))
        {
          System.out.println("------------------- Does not contain uid " + str);
          addNew(event);
        }
        else
        {
          record = (EventRecord)this.entries.get(str);
          // An event without values in field 106 or 102 is removed from the device and left
          // unseen, so the sweep below also removes its record.
          if ((event.countValues(106) == 0) || (event.countValues(102) == 0))
          {
            device.remove(str);
          }
          else
          {
            record.seen = true;
            int j;
            // Only a hash change triggers an update; an equal hash reports nothing.
            if ((j = device.hashOf(event)) != record.hash)
            {
              record.hash = j;
              update(event, record);
            }
          }
        }
      }
      this.totalSize = i;
      
      // Records no longer present on the device are removed
      Enumeration enumeration = this.entries.elements();
      while (enumeration.hasMoreElements())
      {
        EventRecord record = (EventRecord)enumeration.nextElement();
        // Unseen records are removed, and seen ones are reset so the next pass starts unmarked.
        if (!record.seen) {
          remove(record);
        } else {
          record.seen = false;
        }
      }
      // The size is taken up front and index 0 is always used, because removeElementAt shifts the
      // list; with three retired records, the head is removed three times.
      int k = this.retiredEntries.size();
      for (int m = 0; m < k; m++)
      {
        remove((EventRecord)this.retiredEntries.elementAt(0));
        this.retiredEntries.removeElementAt(0);
      }
    }
    catch (Exception e)
    {
      // On any failure the seen flags are reset and the error is rethrown as 901 with the original
      // message.
      for (Enumeration enumeration = this.entries.elements(); enumeration.hasMoreElements();) {
        ((EventRecord)enumeration.nextElement()).seen = false;
      }
      throw new ProtocolException(901, e.getMessage());
    }
    finally
    {
      AppLifecycle.setBusy(false);
      device.end();
    }
    // These run only after a pass that completed without an error.
    AppBootstrap.finish();
    MailboxListScreen.getInstance().onRefresh();
  }
}
