package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.DataStoreFolder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Manage all calendar synchronizations and updates to and from the
 * server.
 */

public final class CalendarSync {
	static {
		// Loading this class first obtains the application singleton, so it exists before any sync
		// work starts.
		Visto.getInstance();
	}
	private static EventFolder store = null;
	private static CalendarSync instance = null;
	private ByteArrayInputStream payload = null;
	private String msgId = null;
	private int contactId = 0;

	private CalendarSync() {}
	
	/**
	 * The event folder is looked up on each call until a lookup finds it.
	 */
	public static CalendarSync getInstance() {
		if (instance == null || store == null) {
			try {
				DataStoreFolder dsfolder = DataStoreFolder.getRoot();
				// The cast assumes the child folder of this type is an EventFolder.
				store = (EventFolder) dsfolder.findChildByType(9);
			} catch (ProtocolException pe) {
				// folder not available; store stays unset
			}
			instance = new CalendarSync();
		}
		return instance;
	}
	
	/**
	 * Handle a message received
	 *
	 * @param buf	an array of bytes containing the message; the first 4 bytes are skipped
	 */
	public final void handleMessage(byte[] buf) {
		XmlReader parser = null;
		int httpCode = 200;
		int subCode;
		String type = null;
		
		try {
			// Cleared first so that a failure before the descriptor is parsed acks with a null ID,
			// not the previous message's ID.
			msgId = null;
			// The XML starts at offset 4, so the first four bytes are never parsed.
			payload = new ByteArrayInputStream(buf,4,(buf.length-4));
			parser = new XmlReader();
			parser.setInput(new InputStreamReader(payload, "UTF-8"));
			parser.begin();
			// The command type is the name of the root element the parser is positioned on after
			// begin().
			type = parser.name;
			// extract message ID and event ID
			Descriptor desc = MessageParser.parseDescriptor(parser);
			msgId = desc.label;
			contactId = desc.code;
			// process command
			EventRecord got = store.findById2(contactId);
			// An Add for an event that already exists replies 201 and changes nothing.
			if ("Add".equals(type)) {
				if (got == null) {
					saveItem(-1, parser);
				} else {
					// event exists already
					httpCode = 201;
				}
			} else if ("Update".equals(type)) {
				// An Update for an unknown event replies 401 rather than creating it.
				if (got == null) {
					// event not found
					httpCode = 401;
				} else {
					saveItem(got.localId, parser);
				}
			} else if ("Delete".equals(type)) {
				// Deleting an event that is already gone also replies 201.
				if (got != null) {
					// event exists
					deleteItem(got.localId);
				} else {
					// could not find event to delete
					httpCode = 201;
				}
			} else if ("Ack".equals(type)) {
				// Only a result code of 415 in an Ack clears channel flag 4. Any other code leaves
				// it unchanged.
				SyncService.validateSimple(msgId);
				subCode = parseResultCode(parser);
				if (subCode == 415) {
					SyncService.setChannelFlag((byte) 4,false);
				}
			}
			// all done
			payload = null;
			contactId = -1;
			SyncSettings.resyncRequired = false;
		} catch (ProtocolException pe) {
			// Only code 904 maps to 415 and requests a full resync. Every other failure replies
			// 500.
			if (pe.code == 904) {
				// flag that a full resync is needed
				httpCode = 415;
				SyncSettings.resyncRequired = true;
			} else {
				httpCode = 500;
			}
		} catch (Exception e) {
			httpCode = 500;
		}
		// Acks are never acknowledged. Every other type gets an ack, and an unrecognised type
		// still gets 200.
		if (!"Ack".equals(type)) {
			SyncService.sendAck((byte) 4,msgId,httpCode);
		}
	} // end of handleMessage

	/**
	 * Save a new or modified calendar item
	 */
	private void saveItem(int localId, XmlReader parser) throws Exception {
		CalendarItem item = null;
		String name = null;
		String value = null;
		// Check if new or modified
		if(localId != -1) {
			// existing item
			item = (CalendarItem) store.readRecord(localId);
		} else {
			// new item
			item = new CalendarItem();
			item.id = contactId;
		}
		// Text is assigned to whichever element opened last. Any end tag other than Add/Update
		// resets name to "", so whitespace between elements is ignored.
		int eventType = parser.eventType;
		/* Parse XML: upon encountering a tag,
		 * assign it to the 'name' variable until the end tag occurs.
		 * If we encounter an end tag for <Add> or <Update>,
		 * stop parsing
		 */
		while (eventType != 1) { // 1: end of document
			if (eventType == 2) { // 2: start tag
				name = parser.name;
				if (name.equals("Repeat")) {
					item.recurrence = MessageParser.parseRecurrence(parser);
				}
			} else if (eventType == 3) { // 3: end tag
				name = parser.name;
				if ("Add".equals(name) || "Update".equals(name)) {
					break;
				} else {
					name = "";
				}
			} else if (eventType == 4) { // 4: text
				value = parser.text();
				if ("StartDate".equals(name)) {
					// Dates are trimmed before parsing, but Location, Subject and Description are
					// stored exactly as received.
					item.startDate = Clock.parse(value.trim());
				} else if ("EndDate".equals(name)) {
					item.endDate = Clock.parse(value.trim());
				} else if ("Location".equals(name)) {
					item.location = value;
				} else if ("Subject".equals(name)) {
					item.subject = value;
				} else if ("Description".equals(name)) {
					item.description = value;
				} else if ("AllDayEvent".equals(name)) {
					if ("true".equals(value)) {
						// all-day flag is ignored
					}
				} else if ("Alarm".equals(name)) {
					// An empty Alarm means no alarm (-1), matching the <Alarm/> written by
					// buildItemXml. An unparsable value keeps the alarm already on the item.
					if ("".equals(value)) {
						item.alarm = -1;
					} else {
						try {
							item.alarm = Integer.parseInt(value);
						} catch (Exception ng) {}
					}
				} else if ("Sensitivity".equals(name)) {
					// Sensitivity falls back to 0 when it is empty or unparsable.
					if ("".equals(value)) {
						item.sensitivity = 0;
					} else {
						try {
							item.sensitivity = Integer.parseInt(value);
						} catch (Exception ng) {
							item.sensitivity = 0;
						}
					}
				} else if ("Exception".equals(name)) {
					// exception dates apply only to recurring events
					RecurrenceRule rule = item.recurrence;
					// An Exception date is kept only if a Repeat element was already parsed
					// earlier in the same message. Otherwise it is dropped.
					if (rule != null) {
						rule.addException(Clock.parse(value.trim()));
					} else {
						System.out.println(" -- CalendarAdapter :: add()  Error parsing XML : Except Dates");
					}
				}
			}
			eventType = parser.next();
		} // parse loop
		// if event is new-to-device, add; otherwise modify
		if (localId == -1) {
			store.save(item);
		} else {
			store.modify(item);
		}
	} // end of saveItem

	/**
	 * Delete a previously synchronized calendar item
	 */
	private static void deleteItem(int localId) throws Exception {
		CalendarItem item = (CalendarItem) store.readRecord(localId);
		store.delete(item);
	} // end of deleteItem
	
	/**
	 * Build an XML request command to remote server.
	 *
	 * @param req	the sync request
	 * @param additionalData	the CalendarItem to send, or null to read it from the store
	 * @param cmdId	a request identifier
	 * @return		a byte array containing UTF-8 XML, or null
	 */
	public final byte[] buildRequest(QueuedRequest req, Object additionalData, String cmdId) {
		CalendarItem item = (CalendarItem) additionalData;
		try {
			switch (req.action) {
				case 0: // add
					if (null == item) {
						item = (CalendarItem) store.readRecord(req.contactId);
					}
					return buildItemXml(cmdId,"Add",item);
				case 1: // update
					if (null == item) {
						item = (CalendarItem) store.readRecord(req.contactId);
					}
					return buildItemXml(cmdId,"Update",item);
				case 2: // delete
					return buildDeleteXml(cmdId,"Delete",req.targetId);
				case 3: // orphan
					return buildDeleteXml(cmdId,"Orphan",req.targetId);
			}
		} catch (ProtocolException pe) {
		}
		return null;
	} // end buildRequest()


	/**
	 * Build a request for syncing up a local object to the server
	 *
	 * @param cmdId the request identifier
	 * @param type	the message type to do (name of Visto call)
	 * @param item	the full CalendarItem to save
	 */
	private static byte[] buildItemXml(String cmdId, String type, CalendarItem item) {
		// No item means no request, and null is returned.
		if (item == null) {
			return null;
		}
		StringBuffer xmlBuf = new StringBuffer();
		xmlBuf.append(SyncService.xmlHeader);
		xmlBuf.append("<").append(type);
		xmlBuf.append(" CmdId=\"").append(cmdId);
		xmlBuf.append("\" Id=\"").append(item.id).append("\">");
		// Each field is written only when its SyncSettings flag is on, so the server receives just
		// the enabled fields.
		if(SyncSettings.includeStartDate) {
			xmlBuf.append("<StartDate>");
			xmlBuf.append(Clock.format(new Date(item.startDate)));
			xmlBuf.append("</StartDate>");
		}
		if(SyncSettings.includeEndDate) {
			xmlBuf.append("<EndDate>");
			xmlBuf.append(Clock.format(new Date(item.endDate)));
			xmlBuf.append("</EndDate>");
		}
		if(SyncSettings.includeSubject) {
			xmlBuf.append("<Subject>");
			xmlBuf.append(SyncService.escapeXml(item.subject));
			xmlBuf.append("</Subject>");
		}
		if(SyncSettings.includeLocation) {
			xmlBuf.append("<Location>");
			xmlBuf.append(SyncService.escapeXml(item.location));
			xmlBuf.append("</Location>");
		}
		if(SyncSettings.includeDescription) {
			xmlBuf.append("<Description>");
			xmlBuf.append(SyncService.escapeXml(item.description));
			xmlBuf.append("</Description>");
		}
		if(SyncSettings.includeAlarm) {
			// A negative alarm is sent as an empty element, which saveItem reads back as -1.
			if (item.alarm < 0) {
				xmlBuf.append("<Alarm/>");
			} else {
				xmlBuf.append("<Alarm>");
				xmlBuf.append(item.alarm);
				xmlBuf.append("</Alarm>");
			}
		}
		if (SyncSettings.includeSensitivity) {
			xmlBuf.append("<Sensitivity>");
			xmlBuf.append(String.valueOf(item.sensitivity));
			xmlBuf.append("</Sensitivity>");
		}
		RecurrenceRule rule;
		RecurrenceDay[] days;
		long[] exceptDates;
		if ((rule = item.recurrence) != null) {
			xmlBuf.append("<Repeat Type=\"").append(rule.type).append("\">");
			// An until value of -1 means the rule has no end date, so Until is omitted.
			if (rule.until != -1) {
				xmlBuf.append("<Until>").append(Clock.format(new Date(rule.until))).append("</Until>");
			}
			xmlBuf.append("<Interval>").append(String.valueOf(rule.interval)).append("</Interval>");
			// The week start and time zone offset are always sent fixed, whatever the rule holds.
			xmlBuf.append("<Wkst>1</Wkst>");
			xmlBuf.append("<Tzone><Offset>+0000</Offset></Tzone>");
			days = rule.getDays();
			// Only the first day is sent. getDays() must return at least one entry for every rule,
			// Daily included, because it is read before the type check.
			RecurrenceDay day = days[0];
			if (!rule.type.equals("Daily")) {
				if (rule.type.equals("Weekly")) {
					xmlBuf.append("<On><Day>");
					xmlBuf.append(String.valueOf(day.getDay()));
					xmlBuf.append("</Day></On>");
				} else if (rule.type.equals("MonthlyByDate")) {
					xmlBuf.append("<On><Date>");
					xmlBuf.append(String.valueOf(day.date));
					xmlBuf.append("</Date></On>");
				} else if (rule.type.equals("MonthlyByDay")) {
					xmlBuf.append("<On>");
					xmlBuf.append("<Day>").append(String.valueOf(day.getDay())).append("</Day>");
					xmlBuf.append("<Pos>").append(String.valueOf(day.getPosition())).append("</Pos>");
					xmlBuf.append("</On>");
				} else if (rule.type.equals("YearlyByDate")) {
					xmlBuf.append("<On>");
					xmlBuf.append("<Date>").append(String.valueOf(day.date)).append("</Date>");
					xmlBuf.append("<Month>").append(String.valueOf(day.getMonth())).append("</Month>");
					xmlBuf.append("</On>");
				} else if (rule.type.equals("YearlyByDay")) {
					xmlBuf.append("<On>");
					xmlBuf.append("<Day>").append(String.valueOf(day.getDay())).append("</Day>");
					xmlBuf.append("<Pos>").append(String.valueOf(day.getPosition())).append("</Pos>");
					xmlBuf.append("<Month>").append(String.valueOf(day.getMonth())).append("</Month>");
					xmlBuf.append("</On>");
				}
			}
			xmlBuf.append("</Repeat>");
			// Exception dates follow </Repeat> as sibling elements, in the position where saveItem
			// expects them.
			exceptDates = rule.getExceptionDates();
			if (exceptDates.length > 0) {
				for (int i = 0; i < exceptDates.length; i++) {
					xmlBuf.append("<Exception>");
					xmlBuf.append(Clock.format(new Date(exceptDates[i])));
					xmlBuf.append("</Exception>");
				}
			}
		}
		xmlBuf.append("</").append(type);
		xmlBuf.append(">");
		byte body[] = null;
		try {
			// If UTF-8 encoding is unsupported, body stays null and the caller receives null.
			body = xmlBuf.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException uex) {}
		return body;
	} // end buildItemXml

	/**
	 * Build a request for purging an object on the server
	 *
	 * @param cmdId the request identifier
	 * @param type	the message type to do (name of Visto call)
	 * @param rowId	the identifier of the item to remove
	 */
	private static byte[] buildDeleteXml(String cmdId, String type, int rowId) throws ProtocolException {
		StringBuffer xmlBuf = new StringBuffer(64);
		xmlBuf.append(SyncService.xmlHeader);
		xmlBuf.append("<").append(type);
		xmlBuf.append(" CmdId=\"").append(cmdId);
		xmlBuf.append("\" Id=\"").append(rowId);
		xmlBuf.append("\" />");
		byte body[] = null;
		try {
			body = xmlBuf.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException uex) {}
		return body;
	} // end buildDeleteXml

	/**
	 * Get the result code out of an XML fragment
	 */
	private static int parseResultCode(XmlReader parser) throws Exception {
		int eventType = parser.eventType;
		String name = null;
		String value = null;
		while (eventType != 1) { // 1: end of document
			if (eventType == 2) { // 2: start tag
				name = parser.name;
				// The text is reset on every start tag, so an empty Code yields "" rather than
				// text from an earlier element.
				value = "";
			} else if (eventType == 3) { // 3: end tag
				if (name.equals(parser.name)) {
					if ("Code".equals(name)) {
						return Integer.parseInt(value);
					}
				} else if ("Ack".equals(parser.name)) {
					return -1;
				}
			} else if (eventType == 4) { // 4: text
				value = parser.text();
			}
			eventType = parser.next();
		}
		return -1;
	} // end parseResultCode

} // end CalendarSync
