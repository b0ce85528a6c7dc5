/*
 * Applies incoming XML contact commands to a shared contact store and builds the outgoing XML for
 * queued requests. processMessage skips a 4-byte prefix and takes the root element's name as the
 * action. readIdentifiers copies the root's attributes into commandId and contactId, and the
 * method then dispatches Add, Update, Delete or Ack. Add and Update use fillContactFields, which
 * walks the rest of the document, and every non-Ack message ends with a sendAck carrying a status
 * code. buildRequest works the other way: it turns a QueuedRequest into UTF-8 bytes through
 * buildContactXml or buildDeleteXml, whose output SyncSettings flags and per-contact hide flags
 * shape. contactStore is set only inside getInstance, so that call must come before the others.
 */
package unnamed;

import com.zenratix.datastore.Config;
import com.zenratix.datastore.DataStoreFolder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Singleton with a private constructor; the contact store and config are static, shared by all
 * callers.
 */
public final class CommandProcessor {

	/**
	 * Stays null until getInstance finds it under the root folder; processMessage, buildRequest
	 * and the helpers all use it through this field.
	 */
	private static CalendarSummary contactStore;
	private static CommandProcessor instance;
	/**
	 * Read after AppBootstrap.initialize in the static block; processMessage uses its maxWidth as
	 * the cap on stored contacts for an Add.
	 */
	private static Config config;

	static {
		// Runs once when the class loads, so bootstrap and config are ready before the first
		// getInstance call.
		AppBootstrap.initialize();
		config = AppBootstrap.getConfig();
	}

	private CommandProcessor() {}

	/**
	 * Creates the instance and loads contactStore on the first call only. instance is assigned
	 * after the lookup, so if the lookup throws ProtocolException the method returns null and the
	 * next call tries again.
	 */
	public static CommandProcessor getInstance() {
		try {
			if (instance == null) {
				DataStoreFolder folder = DataStoreFolder.getRoot();
				contactStore = (CalendarSummary) folder.findChildByType(8);
				instance = new CommandProcessor();
			}
		} catch (ProtocolException ex) {}
		return instance;
	}

	/**
	 * Identifiers of the message now being processed; kept as instance state so addContact reads
	 * contactId without it being passed in.
	 */
	private String commandId;
	private int contactId;
	private ByteArrayInputStream requestStream;

	/**
	 * Parses one framed command, applies it to the store and sends an ack for it. Status starts at
	 * 200. It becomes 401 when an Add names an existing Id, or when an Update or Delete names a
	 * missing one. It becomes 500 when the store is full or on any other failure, and 415 after a
	 * ProtocolException with code 904. Example: an Update with Id 7 not in the store gives ref
	 * null, status 401, and an ack with that message's CmdId.
	 */
	public final void processMessage(byte[] message) {
		int status = 200;
		XmlReader reader = null;
		String action = null;
		try {
			reader = new XmlReader();
			// Reset for each message, so a message without CmdId or CmdRef is acked with null
			// rather than the previous message's id, and one without Id names no contact.
			commandId = null;
			contactId = -1;
			// the first 4 bytes of the message are skipped
			requestStream = new ByteArrayInputStream(message, 4, message.length - 4);
			reader.setInput(new InputStreamReader(requestStream, "UTF-8"));
			// The root element's name becomes the action, and its attributes are the ones
			// readIdentifiers scans.
			reader.beginDocument();
			action = reader.name;
			readIdentifiers(reader);
			// Looked up for every action; with no Id attribute the lookup uses -1, and for Ack the
			// result is not used.
			ContactRef ref = contactStore.findContact(contactId);
			if ("Add".equals(action)) {
				if (null == ref) {
					// Uses a strict less-than, so with maxWidth 100 a store holding 100 contacts
					// rejects the Add with 500.
					if (contactStore.count() < config.maxWidth) {
						addContact(reader);
					} else {
						status = 500;
					}
				} else {
					status = 401;
				}
			} else {
				if ("Update".equals(action)) {
					if (null != ref) {
						updateContact(ref.id, reader);
					} else {
						status = 401;
					}
				} else {
					if ("Delete".equals(action)) {
						if (ref != null) {
							deleteContact(ref.id);
						} else {
							status = 401;
						}
					} else {
						if ("Ack".equals(action)) {
							// An Ack names the command it answers through CmdRef, which
							// readIdentifiers has put into commandId; a Code of 415 in its body
							// turns the flag off through setChannelFlag.
							SyncService.validateSimple(commandId);
							if (parseResultCode(reader) == 415) {
								SyncService.setChannelFlag((byte) 3, false);
							}
						}
					}
				}
			}
			// Reached only when nothing was thrown, so a handled message clears resyncRequired;
			// the 904 path sets it, and other failures leave it as it was.
			requestStream = null;
			SyncSettings.resyncRequired = false;
		} catch (ProtocolException ex) {
			if (ex.code == 904) {
				status = 415;
				SyncSettings.resyncRequired = true;
			} else {
				status = 500;
			}
		} catch (Exception e) {
			status = 500;
		}
		// Acks never get a reply, even when handling one fails. Unknown action names pass through
		// every branch and are acked with 200. If parsing fails before the root is read, action is
		// null and a 500 ack is still sent.
		if (!"Ack".equals(action)) {
			SyncService.sendAck((byte) 3, commandId, status);
		}
	}

	/**
	 * Scans every root attribute. CmdId and CmdRef both write commandId, so if both appear the one
	 * later in attribute order wins. A non-numeric Id makes parseInt throw, which processMessage
	 * turns into status 500.
	 */
	private void readIdentifiers(XmlReader reader) {
		int count = reader.attributeCount;
		for (int i = 0; i < count; i++) {
			if ("CmdId".equals(reader.getAttributeName(i))) {
				commandId = reader.getAttributeValue(i);
			}
			if ("CmdRef".equals(reader.getAttributeName(i))) {
				commandId = reader.getAttributeValue(i);
			}
			if ("Id".equals(reader.getAttributeName(i))) {
				contactId = Integer.parseInt(reader.getAttributeValue(i));
			}
		}
	}

	/**
	 * The new record takes its id from the root's Id attribute; fields whose elements are absent
	 * keep ContactRecord's initial values.
	 */
	private void addContact(XmlReader reader) throws Exception {
		ContactRecord contact = new ContactRecord();
		contact.id = contactId;
		fillContactFields(contact, reader);
		contactStore.insert(contact, false);
	}

	/**
	 * Reads the stored record first, so only the elements present in the message overwrite fields
	 * and the rest keep their stored values.
	 */
	private void updateContact(int id, XmlReader reader) throws Exception {
		ContactRecord contact = contactStore.getContact(id);
		fillContactFields(contact, reader);
		contactStore.update(contact);
	}

	private static void deleteContact(int id) throws Exception {
		contactStore.delete(contactStore.getContact(id));
	}

	// reader event types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text
	private static void fillContactFields(ContactRecord contact, XmlReader reader) throws Exception {
		// Walks events from the reader's current position. A start tag resets value to empty, a
		// text event replaces it, and an end tag stores value into the field named by that tag. It
		// returns at the closing Add or Update tag or at end of document, and unknown tags are
		// ignored. Example: <first_name> Ann </first_name> sets firstName to "Ann", while
		// <note></note> sets note to "" because no text event arrives.
		String value = null;
		String current = null;
		for (int event = reader.eventType; event != 1; event = reader.next()) {
			if (event == 2) {
				value = "";
			} else {
				if (event == 3) {
					current = reader.name;
					if ("Add".equals(current)) {
						return;
					}
					if ("Update".equals(current)) {
						return;
					}
					if ("birthday".equals(current)) {
						// Birthday is converted through Clock.parse and Clock.toMillis; the other
						// fields are stored as strings.
						contact.birthday = Clock.toMillis(Clock.parse(value.trim()));
					} else {
						if ("title".equals(current)) {
							contact.title = value;
						} else {
							if ("display_name".equals(current)) {
								contact.displayName = value;
							} else {
								if ("first_name".equals(current)) {
									contact.firstName = value;
								} else {
									if ("last_name".equals(current)) {
										contact.lastName = value;
									} else {
										if ("other_name".equals(current)) {
											contact.otherName = value;
										} else {
											if ("suffix".equals(current)) {
												contact.suffix = value;
											} else {
												if ("company".equals(current)) {
													contact.company = value;
												} else {
													if ("job_title".equals(current)) {
														contact.jobTitle = value;
													} else {
														if ("email_business".equals(current)) {
															// The three email fields go through
															// Clock.normalizeEmail before being stored; other
															// text fields are stored as read.
															contact.emailBusiness = Clock.normalizeEmail(value);
														} else {
															if ("email_home".equals(current)) {
																contact.emailHome = Clock.normalizeEmail(value);
															} else {
																if ("email".equals(current)) {
																	contact.email = Clock.normalizeEmail(value);
																} else {
																	if ("mobile_phone".equals(current)) {
																		contact.mobilePhone = value;
																	} else {
																		if ("mobile_business".equals(current)) {
																			contact.mobileBusiness = value;
																		} else {
																			if ("mobile_home".equals(current)) {
																				contact.mobileHome = value;
																			} else {
																				if ("telephone".equals(current)) {
																					contact.telephone = value;
																				} else {
																					if ("telephone_business".equals(current)) {
																						contact.telephoneBusiness = value;
																					} else {
																						if ("telephone_business2".equals(current)) {
																							contact.telephoneBusiness2 = value;
																						} else {
																							if ("telephone_home".equals(current)) {
																								contact.telephoneHome = value;
																							} else {
																								if ("telephone_home2".equals(current)) {
																									contact.telephoneHome2 = value;
																								} else {
																									if ("radio".equals(current)) {
																										contact.radio = value;
																									} else {
																										if ("pager".equals(current)) {
																											contact.pager = value;
																										} else {
																											if ("note".equals(current)) {
																												contact.note = value;
																											} else {
																												if ("personal_home_page".equals(current)) {
																													contact.personalHomePage = value;
																												} else {
																													if ("url_add_business".equals(current)) {
																														contact.urlAddBusiness = value;
																													} else {
																														if ("url_add_home".equals(current)) {
																															contact.urlAddHome = value;
																														} else {
																															if ("fax".equals(current)) {
																																contact.fax = value;
																															} else {
																																if ("fax_business".equals(current)) {
																																	contact.faxBusiness = value;
																																} else {
																																	if ("fax_home".equals(current)) {
																																		contact.faxHome = value;
																																	} else {
																																		if ("street".equals(current)) {
																																			contact.street = value;
																																		} else {
																																			if ("city".equals(current)) {
																																				contact.city = value;
																																			} else {
																																				if ("stprov".equals(current)) {
																																					contact.stateProvince = value;
																																				} else {
																																					if ("postalzip".equals(current)) {
																																						contact.postalZip = value;
																																					} else {
																																						if ("ctryreg".equals(current)) {
																																							contact.countryRegion = value;
																																						} else {
																																							if ("street_home".equals(current)) {
																																								contact.streetHome = value;
																																							} else {
																																								if ("city_home".equals(current)) {
																																									contact.cityHome = value;
																																								} else {
																																									if ("stprov_home".equals(current)) {
																																										contact.stateHome = value;
																																									} else {
																																										if ("postalzip_home".equals(current)) {
																																											contact.postalHome = value;
																																										} else {
																																											if ("ctryreg_home".equals(current)) {
																																												contact.countryHome = value;
																																											} else {
																																												if ("street_business".equals(current)) {
																																													contact.streetBusiness = value;
																																												} else {
																																													if ("city_business".equals(current)) {
																																														contact.cityBusiness = value;
																																													} else {
																																														if ("stprov_business".equals(current)) {
																																															contact.stateBusiness = value;
																																														} else {
																																															if ("postalzip_business".equals(current)) {
																																																contact.postalBusiness = value;
																																															} else {
																																																if ("ctryreg_business".equals(current)) {
																																																	contact.countryBusiness = value;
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
				} else {
					if (event == 4) {
						// If an element's content arrives as several text events, only the last
						// one, trimmed, is kept.
						value = reader.getText().trim();
					}
				}
			}
		}
	}

	/**
	 * Turns a queued request into outgoing XML bytes: action 0 builds Add, 1 builds Update, 2
	 * builds Delete, and any other value returns null. For Add and Update, a contact passed in is
	 * used as is; otherwise the record is read from the store by contactId. Delete uses targetId
	 * instead. A ProtocolException from the store also yields null.
	 */
	public final byte[] buildRequest(QueuedRequest request, Object contact, String commandId) {
		try {
			ContactRecord record = (ContactRecord) contact;
			byte[] result = null;
			switch (request.action) {
			case 0:
				if (null == record) {
					record = contactStore.getContact(request.contactId);
				}
				result = buildContactXml(commandId, "Add", record);
				break;
			case 1:
				if (null == record) {
					record = contactStore.getContact(request.contactId);
				}
				result = buildContactXml(commandId, "Update", record);
				break;
			case 2:
				result = buildDeleteXml(commandId, request.targetId);
				break;
			}
			return result;
		} catch (ProtocolException ex) {
			return null;
		}
	}

	// Escapes text for use as XML element content; null becomes "null" as with append
	private static String escapeXml(Object value) {
		// Quotes pass through unchanged, so the result is not fit for attribute values. For
		// example, "a<b & c" becomes "a&lt;b &amp; c".
		String text = String.valueOf(value);
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&') {
				escaped.append("&amp;");
			} else if (ch == '<') {
				escaped.append("&lt;");
			} else if (ch == '>') {
				escaped.append("&gt;");
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns null for a null contact. Otherwise it writes one root element named by action, with
	 * CmdId and Id attributes, and one child per enabled field. Group flags such as syncNames,
	 * syncPhone or syncAddress gate their inner flags, and the contact's hide flags drop single
	 * fields. Example: with only syncNote on and an empty display name, command "12" for contact 5
	 * gives the header followed by <Update CmdId="12" Id="5"><note>…</note></Update>.
	 */
	private static byte[] buildContactXml(String commandId, String action, ContactRecord contact) {
		if (contact == null) {
			return null;
		} else {
			byte[] result = null;
			StringBuffer buffer = new StringBuffer(512);
			buffer.append(SyncService.xmlHeader);
			buffer.append("<").append(action);
			buffer.append(" CmdId=\"").append(commandId);
			buffer.append("\" Id=\"").append(contact.id).append("\">");
			if (SyncSettings.birthdaySync) {
				// -1 marks a contact with no birthday, so no element is written for it.
				if (contact.birthday != -1) {
					buffer.append("<birthday>").append(Clock.format(new Date(contact.birthday))).append("</birthday>");
				}
			}
			// display_name needs no sync setting but is skipped when Clock.isEmpty says so.
			// Enabled fields below are written even when null, which escapeXml renders as null.
			if (!Clock.isEmpty(contact.displayName)) {
				buffer.append("<display_name>").append(escapeXml(contact.displayName)).append("</display_name>");
			}
			if (SyncSettings.syncNames) {
				if (SyncSettings.syncTitle) {
					buffer.append("<title>").append(escapeXml(contact.title)).append("</title>");
				}
				if (SyncSettings.syncFirstName) {
					buffer.append("<first_name>").append(escapeXml(contact.firstName)).append("</first_name>");
				}
				if (SyncSettings.syncLastName) {
					buffer.append("<last_name>").append(escapeXml(contact.lastName)).append("</last_name>");
				}
				if (SyncSettings.syncOtherName) {
					buffer.append("<other_name>").append(escapeXml(contact.otherName)).append("</other_name>");
				}
				if (SyncSettings.syncSuffix) {
					buffer.append("<suffix>").append(escapeXml(contact.suffix)).append("</suffix>");
				}
			}
			if (SyncSettings.syncEmail) {
				if (!contact.hideEmailBusiness) {
					buffer.append("<email_business>").append(escapeXml(contact.emailBusiness)).append("</email_business>");
				}
				if (!contact.hideEmailHome) {
					buffer.append("<email_home>").append(escapeXml(contact.emailHome)).append("</email_home>");
				}
				if (!contact.hideEmail) {
					buffer.append("<email>").append(escapeXml(contact.email)).append("</email>");
				}
			}
			if (SyncSettings.syncPhone) {
				if (SyncSettings.syncMobilePhone) {
					if (!contact.hideMobilePhone) {
						buffer.append("<mobile_phone>").append(escapeXml(contact.mobilePhone)).append("</mobile_phone>");
					}
				}
				if (SyncSettings.syncMobileBusiness) {
					if (!contact.hideMobileBusiness) {
						buffer.append("<mobile_business>").append(escapeXml(contact.mobileBusiness)).append("</mobile_business>");
					}
				}
				if (SyncSettings.syncMobileHome) {
					if (!contact.hideMobileHome) {
						buffer.append("<mobile_home>").append(escapeXml(contact.mobileHome)).append("</mobile_home>");
					}
				}
				// telephone has no setting of its own; inside the phone group only its hide flag
				// controls it.
				if (!contact.hideTelephone) {
					buffer.append("<telephone>").append(escapeXml(contact.telephone)).append("</telephone>");
				}
				if (SyncSettings.syncTelephoneBusiness) {
					if (!contact.hideTelephoneBusiness) {
						buffer.append("<telephone_business>").append(escapeXml(contact.telephoneBusiness)).append("</telephone_business>");
					}
				}
				if (SyncSettings.syncTelephoneBusiness2) {
					if (!contact.hideTelephoneBusiness2) {
						buffer.append("<telephone_business2>").append(escapeXml(contact.telephoneBusiness2)).append("</telephone_business2>");
					}
				}
				if (SyncSettings.syncTelephoneHome) {
					if (!contact.hideTelephoneHome) {
						buffer.append("<telephone_home>").append(escapeXml(contact.telephoneHome)).append("</telephone_home>");
					}
				}
				if (SyncSettings.syncTelephoneHome2) {
					if (!contact.hideTelephoneHome2) {
						buffer.append("<telephone_home2>").append(escapeXml(contact.telephoneHome2)).append("</telephone_home2>");
					}
				}
				if (SyncSettings.syncFax) {
					if (!contact.hideFax) {
						buffer.append("<fax>").append(escapeXml(contact.fax)).append("</fax>");
					}
				}
				if (SyncSettings.syncFaxBusiness) {
					if (!contact.hideFaxBusiness) {
						buffer.append("<fax_business>").append(escapeXml(contact.faxBusiness)).append("</fax_business>");
					}
				}
				if (SyncSettings.syncFaxHome) {
					if (!contact.hideFaxHome) {
						buffer.append("<fax_home>").append(escapeXml(contact.faxHome)).append("</fax_home>");
					}
				}
				if (SyncSettings.syncPager) {
					if (!contact.hidePager) {
						buffer.append("<pager>").append(escapeXml(contact.pager)).append("</pager>");
					}
				}
			}
			// note, personal_home_page, company and job_title have no hide flag; only their
			// settings decide.
			if (SyncSettings.syncNote) {
				buffer.append("<note>").append(escapeXml(contact.note)).append("</note>");
			}
			if (SyncSettings.syncWeb) {
				buffer.append("<personal_home_page>").append(escapeXml(contact.personalHomePage)).append("</personal_home_page>");
				if (SyncSettings.syncUrlBusiness) {
					if (!contact.hideUrlBusiness) {
						buffer.append("<url_add_business>").append(escapeXml(contact.urlAddBusiness)).append("</url_add_business>");
					}
				}
				if (SyncSettings.syncUrlHome) {
					if (!contact.hideUrlHome) {
						buffer.append("<url_add_home>").append(escapeXml(contact.urlAddHome)).append("</url_add_home>");
					}
				}
			}
			if (SyncSettings.syncCompany) {
				buffer.append("<company>").append(escapeXml(contact.company)).append("</company>");
			}
			if (SyncSettings.syncJobTitle) {
				buffer.append("<job_title>").append(escapeXml(contact.jobTitle)).append("</job_title>");
			}
			if (SyncSettings.syncAddress) {
				if (SyncSettings.syncStreet) {
					// A single setting and a single hide flag cover all five address parts, so
					// street, city, province, postal code and country are written or dropped
					// together; the home and business blocks follow the same rule.
					if (!contact.hideStreet) {
						buffer.append("<street>").append(escapeXml(contact.street)).append("</street>");
						buffer.append("<city>").append(escapeXml(contact.city)).append("</city>");
						buffer.append("<stprov>").append(escapeXml(contact.stateProvince)).append("</stprov>");
						buffer.append("<postalzip>").append(escapeXml(contact.postalZip)).append("</postalzip>");
						buffer.append("<ctryreg>").append(escapeXml(contact.countryRegion)).append("</ctryreg>");
					}
				}
				if (SyncSettings.syncStreetHome) {
					if (!contact.hideStreetHome) {
						buffer.append("<street_home>").append(escapeXml(contact.streetHome)).append("</street_home>");
						buffer.append("<city_home>").append(escapeXml(contact.cityHome)).append("</city_home>");
						buffer.append("<stprov_home>").append(escapeXml(contact.stateHome)).append("</stprov_home>");
						buffer.append("<postalzip_home>").append(escapeXml(contact.postalHome)).append("</postalzip_home>");
						buffer.append("<ctryreg_home>").append(escapeXml(contact.countryHome)).append("</ctryreg_home>");
					}
				}
				if (SyncSettings.syncStreetBusiness) {
					if (!contact.hideStreetBusiness) {
						buffer.append("<street_business>").append(escapeXml(contact.streetBusiness)).append(
								"</street_business>");
						buffer.append("<city_business>").append(escapeXml(contact.cityBusiness)).append("</city_business>");
						buffer.append("<stprov_business>").append(escapeXml(contact.stateBusiness)).append("</stprov_business>");
						buffer.append("<postalzip_business>").append(escapeXml(contact.postalBusiness)).append(
								"</postalzip_business>");
						buffer.append("<ctryreg_business>").append(escapeXml(contact.countryBusiness)).append("</ctryreg_business>");
					}
				}
			}
			// Closes the root with the same action name that opened it.
			buffer.append("</").append(action).append(">");
			try {
				// UTF-8 is a charset every Java platform must support, so the null fallback is not
				// expected to be reached.
				result = buffer.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				result = null;
			}
			return result;
		}
	}

	/**
	 * Writes a self-closing Delete element with only CmdId and Id; command "9" and id 42 give the
	 * header followed by <Delete CmdId="9" Id="42" />.
	 */
	private static byte[] buildDeleteXml(String commandId, int contactId) throws ProtocolException {
		byte[] result = null;
		StringBuffer buffer = new StringBuffer(64);
		buffer.append(SyncService.xmlHeader);
		buffer.append("<Delete CmdId=\"").append(commandId);
		buffer.append("\" Id=\"").append(contactId).append("\" />");
		try {
			result = buffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			result = null;
		}
		return result;
	}

	/**
	 * Scans the Ack body for a Code element and returns its text as an int. It returns -1 when the
	 * Ack closes first or the document ends without a Code. Example: <Ack
	 * CmdRef="3"><Code>415</Code></Ack> returns 415. The text is not trimmed, so whitespace around
	 * the number makes parseInt throw.
	 */
	private static int parseResultCode(XmlReader reader) throws Exception {
		String paramName = null;
		String paramValue = null;
		for (int event = reader.eventType; event != 1; event = reader.next()) {
			if (event == 2) {
				paramName = reader.name;
				paramValue = "";
			} else if (event == 3) {
				// Compares with the most recently opened tag, so a Code is recognised only when
				// its end tag directly follows its own text.
				if (paramName.equals(reader.name)) {
					if ("Code".equals(paramName)) {
						return Integer.parseInt(paramValue);
					}
				} else if ("Ack".equals(reader.name)) {
					return -1;
				}
			} else if (event == 4) {
				paramValue = reader.getText();
			}
		}
		return -1;
	}
}
