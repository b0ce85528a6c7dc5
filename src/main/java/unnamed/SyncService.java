package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.Config;
import com.zenratix.datastore.DataStoreFolder;
import com.zenratix.datastore.MailboxAccess;
import com.zenratix.datastore.MailboxFolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Singleton that runs one sync session on its own thread and keeps channel state, timers and
 * listeners in static fields.
 */
public final class SyncService implements Runnable
{

	private static SyncService instance;
	private static Visto visto;
	private static MailboxAccess mailboxAccess;
	public static byte sendChannel = 4;

	public static int versionMajor = 3;
	public static int versionMinor = 7;
	/**
	 * Four chars prepended to every outgoing channel message: the major and minor version as raw
	 * char codes (3 and 7 here), then two NULs. parseChannelMessage skips the same 4 bytes on
	 * input.
	 */
	public static char[] xmlHeader = { (char)versionMajor, (char)versionMinor, '\0', '\0' };

	public static byte channelCount = 8;
	/**
	 * One slot each for channel 0, channel 1 and channel 5; see setChannelStateCode for the
	 * mapping.
	 */
	public static final int[] channelStates = new int[3];
	
	private static Timer[] syncTimers = new Timer[2];
	public static int lastErrorCode = -1;
	public static long lastSyncTime = 0;
	public static boolean syncing = false;

	private static boolean mailboxSyncPending = false;
	private static boolean needsReconnect = false;
	private static boolean needsSchedule = false;
	private static Timer restartTimer = new Timer();
	private static int restartDelay = 0;
	private static Timer[] channelAckTimers = new Timer[8];
	public static int heartbeatMillis = 300000;
	public static int ackTimeoutMillis = 60000;
	private static Timer heartbeatTimer = new Timer();
	public static long nextHeartbeatTime = 0;
	public static int failureCount = 0;
	private static boolean enabled = true;
	private static boolean calendarEnabled = false;
	private static boolean contactsEnabled = false;
	private static boolean pendingUpdate = false;
	private static boolean autoStarted = false;
	public static boolean pimSupported;
	public static boolean channel1Awake = false;
	public static boolean channel5Awake = false;
	public static ChannelState[] channels = new ChannelState[8];
	private static int cmdIdCounter = 0;
	public static Integer channelStatusEvent = new Integer(1);
	public static Integer wakeUpEvent = new Integer(2);
	public static Integer contactsEvent = new Integer(3);
	public static Integer calendarEvent = new Integer(4);
	public static Integer errorStateEvent = new Integer(5);
	public static Integer credentialEvent = new Integer(6);
	public static Integer mailboxUpdateEvent = new Integer(7);
	public static Integer syncCompleteEvent = new Integer(8);
	public static Integer channelEvent = new Integer(9);
	public static Integer ackEvent = new Integer(10);
	public static Integer wipeEvent = new Integer(11);
	public static Integer mailboxErrorEvent = new Integer(12);
	private static Integer listenerLock = new Integer(0);
	private static Hashtable listeners = new Hashtable();
	public static Object stateLock = new Object();
	private static boolean permissionGranted;

	private SyncService()
	{
		// The switch covers every index, so no entry is left null while channels has 8 slots.
		for( int i = 0; i < channels.length; ++i )
		{
			switch( i )
			{
			case 0:
				channels[ i ] = new ChannelState( (byte)0, (byte)-1 );
				break;
			case 1:
				channels[ i ] = new ChannelState( (byte)1, (byte)-1 );
				break;
			case 6:
				channels[ i ] = new ChannelState( (byte)2, (byte)5 );
				break;
			case 7:
				channels[ i ] = new ChannelState( (byte)5, (byte)-1 );
				break;
			case 2:
				channels[ i ] = new ChannelState( (byte)2, (byte)1 );
				break;
			case 3:
				channels[ i ] = new ChannelState( (byte)3, (byte)1 );
				break;
			case 4:
				channels[ i ] = new ChannelState( (byte)4, (byte)1 );
				break;
			case 5:
				channels[ i ] = new ChannelState( (byte)1, (byte)-1 );
				break;
			}
		}

		for( int i = 0; i < channelStates.length; ++i )
		{
			channelStates[ i ] = 0;
		}
		
		String verprop = System.getProperty("microedition.pim.version");
		// Set only when the property exists and never cleared.
		if( verprop != null )
			pimSupported = true;
	}

	/**
	 * visto and mailboxAccess are only set here, so static methods that use them need this call
	 * first.
	 */
	public static SyncService getInstance()
	{
		if( instance == null )
		{
			instance = new SyncService();
			visto = Visto.getInstance();
			mailboxAccess = MailboxAccess.getInstance();
		}
		return instance;
	}

	/**
	 * Ids start at "1". Synchronized, so threads that send at once get distinct ids.
	 */
	public static synchronized String nextCmdId()
	{
		cmdIdCounter++;
		return Integer.toString( cmdIdCounter );
	}
	
	private static void releaseResources()
	{
		Clock.reset();
	}

	private static byte[] buildPayload( QueuedRequest req, Object additionalData, String cmdId )
	{
		byte data[] = null;

		// Only kinds 2, 3 and 4 build a payload; any other kind returns null, and callers then
		// drop the request.
		int kind = channels[req.flags].kind;
		if( kind == 2 )
		{
			SyncHandler sh = SyncHandler.getInstance();
			data = sh.buildCommand( req, additionalData, cmdId );
		}
		else
		if( kind == 3 )
		{
			CommandProcessor handler = CommandProcessor.getInstance();
			data = handler.buildRequest( req, additionalData, cmdId );
		}
		else
		if( kind == 4 )
		{
			CalendarSync sync = CalendarSync.getInstance();
			data = sync.buildRequest( req, additionalData, cmdId );
		}
		return data;
	}

	public static void sendQueued( byte channel )
	{
		EventDispatcher q = EventDispatcher.getInstance();
		Vector pending = null;
		try
		{
			pending = q.getPending( channel );
		}
		catch (Exception e)
		{
		}

		if (pending == null)
		{
			return;
		}

		int count = pending.size();
		for (int j = 0; j < count; j++) 
		{
			QueuedRequest req = (QueuedRequest)pending.elementAt( j );

			// Requests on blocked entries are skipped but left queued for a later pass.
			if( isChannelBlocked( req.flags ) )
			{
				continue;
			}

			String cmdId = nextCmdId();

			byte[] data;
			if( ( data = buildPayload( req, null, cmdId ) ) == null )
			{
				try
				{
					q.remove( req );
				}
				catch (Exception e)
				{
				}
				// The request is dropped from the queue and from this snapshot. j is stepped back
				// so the element that shifted into slot j is not skipped.
				pending.removeElementAt( j );
				count--;
				// the next request has moved into this slot
				j--;
				continue;
			}
			sendMessage( sendChannel, req.flags, data, req.action, req.contactId, req.retryCount, cmdId,
					true );
		}
	}

	/**
	 * Does nothing until configured. enabled is set even when a session is already running.
	 */
	public static void startSync( boolean reset )
	{
		if( !Visto.config.isConfigured() )
		{
			return;
		}

		SyncService p = getInstance();
		enabled = true;

		synchronized( p )
		{
			if( syncing )
			{
				return;
			}
			
			Thread t = new Thread( p );
			
			t.start();
		}
	}
	
	private static void initChannels()
	{
		if( failureCount < 0 )
		{
			failureCount = 0;
		}
		
		for( int i = 0; i < channelStates.length; i++ )
		{
			channelStates[i] = 0;
		}
		
		scheduleRestart( 0 );
		
		try
		{
			for( int i = 0; i < channelAckTimers.length; i++ )
			{
				if( channelAckTimers[i] != null )
				{
					channelAckTimers[i].cancel();
				}
				
				channelAckTimers[i] = new Timer();
			}
		}
		catch( IllegalStateException _ex )
		{
		}
		
		for( int i = 0; i < channels.length; i++ )
		{
			setChannelFlag( (byte)i, false );
		}
		
		setChannelFlag( (byte)0, true );

		if( !Visto.config.hidden )
		{
			setChannelFlag( (byte)1, true );
			setChannelFlag( (byte)5, true );
			setChannelFlag( (byte)6, true );

			if( Visto.config.emailSync )
			{
				setChannelFlag( (byte)2, true );
			}

			if( Visto.config.contactsSync )
			{
				setChannelFlag( (byte)3, true );
			}

			if( Visto.config.calendarSync )
			{
				setChannelFlag( (byte)4, true );
			}
		}
	}


	public final void run()
	{
		int connectError = 0;
		// State 1 is set before syncing becomes true. Calls to startSync within the 100 ms sleep
		// still see syncing false.
		setChannelState( 0, 1 );

		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception _ex )
		{
		}
		syncing = true;
		// Both channel timeouts and the heartbeat are cancelled here; scheduleHeartbeat(-1)
		// cancels without rescheduling.
		scheduleChannelTimeout( 5, true );
		scheduleChannelTimeout( 1, true );
		scheduleHeartbeat( -1 );
		resetDataSources();
		boolean retry = true;

		try
		{
			initChannels();
			Session.init();
			Session.connect();
		}
		catch( SecurityException _ex )
		{
			getInstance();
			// Code 162 is recorded with state 5; connectError stays 0, so the finally block does
			// not retry.
			setChannelStateCode( 0, 5, 162 );
		}
		catch( ConnectionNotFoundException _ex )
		{
			connectError = 1;
		}
		catch( IllegalArgumentException _ex )
		{
			connectError = 1;
		}
		catch( IOException _ex )
		{
			getInstance();

			// After disableSync has cleared enabled, an IOException is treated as a deliberate
			// stop, so it neither counts as a failure nor triggers a retry.
			if( enabled )
			{
				connectError = 1;
			}
			else
			{
				connectError = 0;
			}
		}
		catch( Exception _ex )
		{
		}
		finally
		{
			synchronized( stateLock )
			{
				try
				{
					syncing = false;

					// A retry is skipped only when state 0 ended in 0, 4, 5 or 7 and no connection
					// error was recorded. Any other outcome counts a failure and shows state 6.
					if( ( channelStates[0] == 5 || channelStates[0] == 0 || channelStates[ 0 ] == 4 || channelStates[ 0 ] == 7 ) && connectError == 0 )
					{
						retry = false;
					}

					onSyncStopped( retry );

					if( retry )
					{
						setChannelState( 0, 6 );
					}
					resetDataSources();
					scheduleRestart( 0 );
				}
				catch( Exception _ex )
				{
				}
			}
		}
	}

	public static void sendAuth()
	{
		setChannelState( 0, 1 );

		// Any failure leaves state 1.
		try
		{
			StringBuffer challenge = new StringBuffer( 128 );
			challenge.append( Visto.config.host );
			challenge.append( '\0' ).append( Visto.config.terminalId );
			challenge.append( '\0' ).append( Visto.config.password );

			String credentials = new String( Clock.encode( challenge.toString().getBytes( "UTF-8" ) ), "UTF-8" );
			StringBuffer authXml = new StringBuffer( 128 );
			authXml.append( "<Auth sasl-type=\"PLAIN\">" );
			authXml.append( "<port>" ).append( Config.getInstance().port ).append( "</port>" );
			authXml.append( "<server>" ).append( Config.getInstance().signature ).append( "</server>" );
			authXml.append( "<charset>" ).append( "UTF-8" ).append( "</charset>" );
			authXml.append( "<credentials>" ).append( credentials ).append( "</credentials>" );
			authXml.append( "</Auth>" );
			
			sendMessage( sendChannel, (byte)0, authXml.toString().getBytes( "UTF-8" ), "0", true );

			setChannelState( 0, 2 );
		}
		catch( Exception _ex )
		{
		}
	}

	public static void sendCredentials( String passwd )
	{
		try
		{
			getInstance();

			// Credentials are only sent in state 3; otherwise a new session is started.
			if( 3 == getSyncState() )
			{
				StringBuffer challenge = new StringBuffer( 64 );
				challenge.append( Visto.config.host );
				challenge.append( '\0' ).append( Visto.config.terminalId );
				challenge.append( '\0' ).append( passwd );

				String credentials = new String( Clock.encode( challenge.toString().getBytes( "UTF-8" ) ), "UTF-8" );

				StringBuffer authXml = new StringBuffer( 128 );
				authXml.append( "<Auth sasl-type=\"PLAIN\">" );
				authXml.append( "<charset>" ).append( "UTF-8" ).append( "</charset>" );
				authXml.append( "<credentials>" ).append( credentials ).append( "</credentials>" );
				authXml.append( "</Auth>" );
			
				sendMessage( sendChannel, (byte)0, authXml.toString().getBytes( "UTF-8" ), "0", true );

				setChannelState( 0, 2 );
			}
			else
			{
				startSync( true );
			}
		}
		catch( Exception _ex )
		{
		}
	}

	public static int validateToken( String token, boolean freeMemory )
	{
		releaseResources();
		OutboundQueue.getInstance();
		return OutboundQueue.validateAuth( token, freeMemory );
	}

	public static int validateSimple( String original )
	{
		return validateToken( original, true );
	}

	private static void resetDataSources()
	{
		OutboundQueue.getInstance();
		OutboundQueue.reset();
	}

	/**
	 * Out-of-range indexes count as blocked, and so do entries whose isEnabled() returns true.
	 */
	private static boolean isChannelBlocked( byte flags )
	{
		if( flags < 0 || flags >= 8 )
		{
			return true;
		}
		ChannelState ch = channels[flags];

		if(ch.isEnabled())
		{
			return true;
		}

		return false;
	}

	public static void sendItem( QueuedRequest req, Object additionalData )
	{
		EventDispatcher q = EventDispatcher.getInstance();

		byte data[] ;

		if( syncing )
		{
			ChannelState ch = channels[ req.flags ];

			// Only entries with no bound channel (-1) or with pending set are sent now; anything
			// else is not sent by this method.
			if( ch.channel == -1 || ch.pending )
			{
				String cmdId = nextCmdId();
	
				if( (data = buildPayload( req, additionalData, cmdId )) == null )
				{
					try
					{
						q.remove( req );
					}
					catch (Exception e)
					{
					}

					return;
				}

				sendMessage( sendChannel, req.flags, data, req.action, req.contactId, req.retryCount, cmdId, true );
			}
		}
	}

	public static void sendMessage( byte handle, byte channel, byte[] data, String cmdId, boolean async )
	{
		sendMessage( handle, channel, data, -1, -1, -1, cmdId, async, null );
	}

	private static void sendMessage( byte handle, byte channel, byte[] data, String cmdId, boolean async,
			Object metadata )
	{
		sendMessage( handle, channel, data, -1, -1, -1, cmdId, async, metadata );
	}

	private static void sendMessage( byte handle, byte backendId, byte[] data, int count, int chunkSize, int offset,
			String cmdId, boolean async )
	{
		sendMessage( handle, backendId, data, count, chunkSize, offset, cmdId, async, null );
	}

	private static void sendMessage( byte handle, byte backendId, byte[] data, int count, int chunkSize, int offset,
			String cmdId, boolean async, Object metadata )
	{
		// Messages for a blocked backend are dropped, except while a mailbox exchange is pending
		// or for backend 2. Outside a sync they are dropped silently.
		if( isChannelBlocked( backendId ) && !mailboxSyncPending && backendId != 2 )
		{
			return;
		}

		if( syncing )
		{
			int mailboxIndex = 0;
			
			// Backends 1 to 4 are tagged with a mailbox index: the color scheme when starred,
			// otherwise the special folder id. All others get 0.
			if( Visto.config.starred && ( backendId == 2 || backendId == 3 || backendId == 4 || backendId == 1 ) )
			{
				mailboxIndex = Config.getInstance().colorScheme;
			}
			else
			{
				if( backendId == 1 || backendId == 2 || backendId == 3 || backendId == 4 )
				{
					mailboxIndex = mailboxAccess.findSpecialFolderId();
				}
			}

			OutboundQueue q = OutboundQueue.getInstance();
			q.enqueue( handle, backendId, mailboxIndex, data, count, chunkSize, offset, cmdId, async, metadata );
		}
	}

	/**
	 * Each message records the time and resets the restart timer; an out-of-range backend raises
	 * code 100.
	 */
	public static void handleMessage( byte backendId, byte[] data ) throws ProtocolException
	{
		System.gc();

		lastSyncTime = Clock.getInstance().getTime().getTime();
		// A negative delay keeps the last restart delay and re-arms it, so every inbound message
		// pushes the restart deadline forward by the full delay.
		scheduleRestart( -1 );
		SyncHandler sh;
		int kind = 0;

		if( backendId < 0 || backendId >= channels.length )
		{
			throw new ProtocolException( 100 );
		}
		
		kind = channels[backendId].kind;

		if( kind == 0 )
		{
			parseServerResponse( data );
		}
		else
		if( kind == 1 )
		{
			parseChannelMessage( backendId, data );
		}
		else
		if( kind == 2 )
		{
			sh = SyncHandler.getInstance();
			sh.handleRequest( backendId, data );
		}
		else
		if( kind == 3 )
		{
			CommandProcessor  ch = CommandProcessor.getInstance();
			ch.processMessage( data );
		}
		else
		if( kind == 4 )
		{
			CalendarSync cnt = CalendarSync.getInstance();
			cnt.handleMessage( data );
		}
		System.gc();
	}

	private static void parseServerResponse( byte[] data ) throws ProtocolException
	{
		try
		{
			XmlReader xml = new XmlReader();

			ByteArrayInputStream in = new ByteArrayInputStream( data );

			xml.open( new InputStreamReader( in, "UTF-8" ) );
			xml.next();
			String tag = xml.tagName;

			if( "Auth-Result".equals( tag ) )
			{
				setAckTimer( 0, (byte)0 );
				
				// The permission check runs at most once per process.
				if( !permissionGranted )
				{
					visto.checkAllPermissions();
					permissionGranted = true;
				}

				int attrCount = xml.attrCount;
				for( int i = 0; i < attrCount; i++ )
				{
					String name = xml.attrName( i );
					String value = xml.attrValue( i );

					if( "result".equals( name ) )
					{
						if( "success".equals( value ) )
						{
							setChannelState( 0, 3 );

							// The rest of the message is read so the KEY value can be picked up.
							while( xml.eventType != 1 )
							{
								xml.next();
								if( "KEY".equals( xml.tagName ) && xml.eventType == 2 )
								{
									String key = xml.readText();
									visto.mdcAuthFirstKey = Clock.decode( key.getBytes( "UTF-8" ) );
								}
							}

							String t = Visto.config.wakeChannels;

							// With no wake list configured, only channel 5 is woken. Tokens that
							// are not numbers are skipped.
							if( Clock.isBlank( t ) )
							{
								t = String.valueOf( 5 );
							}

							ResponseTokenizer tok = new ResponseTokenizer( t, "," );

							while( null != tok && tok.hasMoreTokens() )
							{
								String token = tok.nextToken();

								try
								{
									int channel = Integer.parseInt( token );

									sendWakeUp( channel );
								}
								catch( NumberFormatException _ex )
								{
								}
							}
							failureCount = 0;
						}
						else
						if( "wipe".equals( value ) )
						{
							wipeData();
						}
						else
						{
							// Every failure result first disables sync, so no retry follows.
							disableSync();

							if( "auth_failure".equals( value ) )
							{
								setChannelStateCode( 0, 4, 151 );
							}
							else
							if( "invalid_auth_request".equals( value ) )
							{
								setChannelStateCode( 0, 4, 152 );
							}
							else if ("trial over".equals(value) || "tariff-over".equals(value) || "trial_over".equals(value)) 
							{
								setChannelStateCode( 0, 4, 161 );
							}
							else if ("tandc_required".equals(value)) 
							{
								setChannelStateCode( 0, 4, 164 );
							}
							else
							if( "wrong_service".equals( value ) )
							{
								if( !Config.getInstance().notifySound )
								{
									visto.connect( null );
								}
								else
								{
									ConfigScreen.show();
									ConfigScreen.hide();
	
									if( Config.getInstance().silent )
									{
										setChannelStateCode( 0, 5, 160 );
	
										if( Config.getInstance().lastCheck == 0L )
										{
											Config.getInstance().lastCheck = Clock.getInstance().getTime().getTime();
										}
	
										Config.getInstance().indexed = false;
										try
										{
											AppBootstrap.start();
											AppBootstrap.save();
										}
										catch( Exception _ex )
										{
										}
									}
									else
									{
										visto.connect( null );
									}
								}
							}
							else
							if( "auth_timeout".equals( value ) )
							{
								setChannelStateCode( 0, 4, 158 );
							}
							else
							if( "lockout".equals( value ) )
							{
								setChannelStateCode( 0, 4, 153 );
							}
							else
							if( "unknown_terminal".equals( value ) )
							{
								// Credentials are cleared and saved before state 7 is set.
								Config.getInstance().host = "";
								Config.getInstance().password = "";
								Config.getInstance().terminalId = "";

								try
								{
									AppBootstrap.start();
									AppBootstrap.save();
								}
								catch( Exception _ex )
								{
								}

								setChannelState( 0, 7 );
							}
							else
							if( "not_allowed".equals( value ) )
							{
								setChannelStateCode( 0, 4, 155 );
							}
							else
							if( "suspended".equals( value ) )
							{
								setChannelStateCode( 0, 4, 156 );
							}
							else
							if( "upgrade_required".equals( value ) )
							{
								setChannelStateCode( 0, 4, 157 );
							}
							else if( "radius_auth_failure".equals( value ) )
							{
								setChannelStateCode( 0, 4, 159 );
							}
							else
							{
								// Unrecognised results become state 4, and the value is carried in
								// the exception.
								setChannelState( 0, 4 );
								throw new ProtocolException( 100, value );
							}
						}
					}
				}
			}
			else if( "wipe".equals( tag ) )
			{
				wipeData();
			}
			else if( "hb".equals( tag ) )
			{
				int attrCount = xml.attrCount;
				for( int i = 0; i < attrCount; i++ )
				{
					String name = xml.attrName( i );
					String value = xml.attrValue( i );

					if( "next".equals( name ) )
					{
						int millis = -1;
						try
						{
							// the server's interval in seconds plus a minute of slack
							millis = ( Integer.parseInt( value ) + 60 ) * 1000;
						}
						catch( Exception e )
						{
						}
						scheduleRestart( millis );
					}
				}
			}
			else
			if( "cn".equals( tag ) )
			{
				MessageParser.ChannelNotice[] list = MessageParser.parseContacts( xml );
				if( null != list )
				{
					applyChannelUpdates( list );
				}
			}
		}
		catch( ProtocolException e )
		{
			throw e;
		}
		catch( Exception _ex )
		{
			throw new ProtocolException( 100 );
		}
	}

	private static void parseChannelMessage( byte backendId, byte[] data ) throws ProtocolException
	{
		try
		{
			XmlReader xml = new XmlReader();

			// Incoming channel frames start with a 4-byte prefix, the same size as xmlHeader, so
			// parsing begins at offset 4. xmlHeader stays 4 bytes in UTF-8 only while both version
			// numbers are below 128.
			ByteArrayInputStream in = new ByteArrayInputStream( data, 4, data.length - 4 );

			xml.open( new InputStreamReader( in, "UTF-8" ) );
			xml.next();
			String tag = xml.tagName;

			if( "WakeUpAck".equals( tag ) )
			{
				if( backendId == 1 )
				{
					channel1Awake = true;
				}
				else if( backendId == 5 )
				{
					channel5Awake = true;
				}
				
				while( xml.eventType != 1 )
				{
					xml.next();

					String t = xml.tagName;

					if( "Code".equals( t ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 && !"200".equals( xml.text() ) )
						{
							reportChannelError( backendId );
						}
					}
					else if( "ServerProfile".equals( t ) && xml.eventType == 2 )
					{
						// When ServerProfile arrives, flags of every entry bound to this backend
						// are cleared.
						for( int i = 0; i < channels.length; i++ )
						{
							if( backendId == channels[i].channel )
							{
								setChannelFlag( (byte)i, false );
							}
						}

						while( xml.eventType != 1 )
						{
							xml.next();
							t = xml.tagName;

							// The client advertises an empty cipher list, so any Cipher in the
							// server profile is reported as an error.
							if( "Cipher".equals( t ) && xml.eventType == 2 )
							{
								reportChannelError( backendId );
							}
							else if( "ServerProfile".equals( t ) && xml.eventType == 3 )
							{
								break;
							}
						}
					}
				}

				// The first call only cancels. The second arms a fresh ackTimeoutMillis timer that
				// waits for the next step.
				scheduleChannelTimeout( backendId, true );
				scheduleChannelTimeout( backendId, false );
			}
			else if( "WakeUp".equals( tag ) )
			{
				if( backendId == 1 )
				{
					channel1Awake = true;
				}
				else if( backendId == 5 )
				{
					channel5Awake = true;
				}

				// While channel 0 is in state 3, the reporting channel's state is left unchanged.
				if( channelStates[0] != 3 )
				{
					setChannelState( backendId, 2 );
				}

				StringBuffer xmlBuf = new StringBuffer( 256 );
				xmlBuf.append( xmlHeader );
				xmlBuf.append( "<WakeUpAck " );

				String minVersion = null;
				String maxVersion = null;
				String currentVersion = versionMajor + "." + versionMinor;
				
				int attrCount = xml.attrCount;
				for( int i = 0; i < attrCount; i++ )
				{
					if( "CmdId".equals( xml.attrName( i ) ) )
					{
						xmlBuf.append( "CmdRef=\"" );
						xmlBuf.append( escapeXml( xml.attrValue( i ) ) );
						xmlBuf.append( "\" " );
					}
					else if( "OriginId".equals( xml.attrName( i ) ) )
					{
						xmlBuf.append( "OriginRef=\"" );
						xmlBuf.append( escapeXml( xml.attrValue( i ) ) );
						xmlBuf.append( "\" " );
					}
					else if( "VAPLow".equals( xml.attrName( i ) ) )
					{
						minVersion = xml.attrValue( i );
					}
					else if( "VAPHigh".equals( xml.attrName( i ) ) )
					{
						maxVersion = xml.attrValue( i );
					}
				}

				// Versions are compared as strings, not numbers. For example,
				// "3.10".compareTo("3.7") is negative because '1' sorts before '7', so a server
				// bound of "3.10" counts as lower than 3.7.
				if( ( minVersion != null && minVersion.compareTo( currentVersion ) > 0 ) || ( maxVersion != null && maxVersion.compareTo( currentVersion ) < 0 ) )
				{
					reportChannelError( backendId );
				}
				else
				{
					xmlBuf.append( "VAPVer=\"" ).append( currentVersion ).append( "\">" );
					
					xmlBuf.append( "<Code>" ).append( "200" ).append( "</Code>" );
					xmlBuf.append( "<TerminalProfile><Ciphers/></TerminalProfile>" );
					xmlBuf.append( "</WakeUpAck>" );
					sendMessage( sendChannel, backendId, xmlBuf.toString().getBytes("UTF-8"), "0", false );
				}

				scheduleChannelTimeout( backendId, true );
			}
			else if( "CX".equals( tag ) )
			{
				// CX is ignored until this channel has seen WakeUp or WakeUpAck; sendWakeUp clears
				// the awake flag each time it sends.
				if( !( backendId == 1 && channel1Awake || backendId == 5 && channel5Awake ) )
				{
					return;
				}

				needsReconnect = false;
				needsSchedule = false;

				boolean verified = false;

				int gatewayId = 0;
				StringBuffer xmlBuf = new StringBuffer( 512 );
				StringBuffer ack = new StringBuffer( 512 );
				
				mailboxSyncPending = false;

				xmlBuf.append( xmlHeader );
				xmlBuf.append( "<CXA " );

				int attrCount = xml.attrCount;
				
				for( int i = 0; i < attrCount; i++ )
				{
					if( "CmdId".equals( xml.attrName( i ) ) )
					{
						xmlBuf.append( "CmdRef=\"" );
						xmlBuf.append( escapeXml( xml.attrValue( i ) ) );
						xmlBuf.append( "\"" );
					}
				}

				while( xml.eventType != 1 )
				{
					xml.next();

					if( "SC".equals( xml.tagName ) && xml.eventType == 2 )
					{
						// Flags of every entry bound to this backend are cleared, and only
						// services listed in SC turn them back on.
						for( int i = 0; i < channels.length; i++ )
						{
							if( backendId == channels[i].channel )
							{
								setChannelFlag( (byte)i, false );
							}
						}

						while( xml.eventType != 1 )
						{
							xml.next();

							String t = xml.tagName;

							if( "EMAIL".equals( t ) && xml.eventType == 2 )
							{
								if( backendId == 1 )
								{
									// EMAIL turns on entry 2 on channel 1 and entry 6 on any other
									// channel.
									setChannelFlag( (byte)2, true );
								}
								else
								{
									setChannelFlag( (byte)6, true );
								}
							}
							else if( "PRM".equals( t ) && xml.eventType == 2 )
							{
								gatewayId = Integer.parseInt( xml.readText() );
							}
							else if( "PTS".equals( t ) && xml.eventType == 2 )
							{
								Visto.config.starred = true;
								AppBootstrap.start();
								AppBootstrap.save();
							}
							else if( "CLIENT".equals( t ) && xml.eventType == 2 )
							{
								String clientState = xml.readText();
								
								if( clientState != null )
								{
									if( clientState.equals( "exists" ) )
									{
										verified = true;
									}
									
									if( clientState.equals( "prohibited" )  )
									{
										Visto.config.useCache = false;

										if( Visto.config.proxyHost.equals( "VMES" ) )
										{
											verified = true;
										}
									}
									else
									{
										Visto.config.useCache = true;
									}
								}
							}
							else if( "ISP".equals( t ) && xml.eventType == 2 )
							{
								int attrs = xml.attrCount;

								int count = 0;
								int max = 0;

								for( int i = 0; i < attrs; ++i )
								{
									if( "COUNT".equals( xml.attrName( i ) ) )
									{
										count = Integer.parseInt( xml.attrValue( i ) );
									}

									if( "MAX".equals( xml.attrName( i ) ) )
									{
										max = Integer.parseInt( xml.attrValue( i ) );
									}
								}

								// PRM must come before ISP in the SC block for gatewayId to count
								// here.
								if( count > 0 || gatewayId > 0 )
								{
									verified = true;
								}

								if( max > 0 )
								{
									Visto.config.encrypted = true;
								}

								// When MAX is absent it stays 0, so any positive threadCount drops
								// to 0.
								if( max < Visto.config.threadCount )
								{
									Visto.config.threadCount = max;
								}
							}
							else if( "CONTACTS".equals( t ) && xml.eventType == 2 )
							{
								if( backendId == 1 )
								{
									// Without permission, sync has already been stopped and no CXA
									// reply is sent.
									if( !checkUserDataPermission() )
									{
										return;
									}

									setChannelFlag( (byte)3, true );
															
									int attrs = xml.attrCount;
									boolean state = false;

									// COUNT is only recognised as the first attribute. A value of
									// 0 turns on automatic enabling.
									if( attrs > 0 && "COUNT".equalsIgnoreCase( xml.attrName( 0 ) ) )
									{
										state = Integer.parseInt( xml.attrValue( 0 ) ) == 0;
									}

									activateChannel( 3, state );
									mailboxAccess.markSyncRequested();
								}
							}
							else if( "CALENDAR".equals( t ) && xml.eventType == 2 )
							{
								if( backendId == 1 )
								{
									if( !checkUserDataPermission() )
									{
										return;
									}

									setChannelFlag( (byte)4, true );
															
									int attrs = xml.attrCount;
									boolean state = false;

									if( attrs > 0 && "COUNT".equalsIgnoreCase( xml.attrName( 0 ) ) )
									{
										state = Integer.parseInt( xml.attrValue( 0 ) ) == 0;
									}

									activateChannel( 4, state );
									mailboxAccess.markPurgeRequested(); 
								}
							}
							else if( "SC".equals( t ) && xml.eventType == 3 )
							{
								break;
							}
						}

						applyProfileChanges( backendId );
						MailboxListScreen.getInstance().onRefresh();

						if( !Visto.config.servicesConfigured ) Visto.config.servicesConfigured = true;
								
						MailboxSyncController.getInstance();

						if( !verified && backendId == 5 && !MailboxSyncController.listenerRegistered )
						{
							postSyncComplete();
						}

						try
						{
							AppBootstrap.save();
						}
						catch (ProtocolException e)
						{
						}
					}
					else if( "KX".equals( xml.tagName ) && xml.eventType == 2 )
					{
						while( xml.eventType != 1 )
						{
							xml.next();

							String t = xml.tagName;

							if( "PKEY".equals( t ) && xml.eventType == 2 )
							{
								String pKey = xml.readText();
								
								if( pKey != null && !"".equals( pKey ) )
								{
									reportChannelError( backendId );
								}
							}
							else if( "KX".equals( t ) && xml.eventType == 3 )
							{
								break;
							}
						}
					}
					else if( "AXR".equals( xml.tagName ) && xml.eventType == 2 )
					{
						mailboxSyncPending = true;
					}
				}

				scheduleChannelTimeout( backendId, true );
				
				// needsSchedule is set when a channel waits for the user. If shouldStopSync
				// disconnects, no CXA is sent.
				if( needsSchedule )
				{
					if( shouldStopSync() )
					{
						return;
					}
				}

				xmlBuf.append( ">" );
				xmlBuf.append( "<Code>" ).append( "200" ).append( "</Code>" );

				xmlBuf.append( "<TC><LimEnv>" ).append( "15360" ).append( "</LimEnv>" );

				xmlBuf.append( "<LimEmail>" ).append( Visto.config.maxMessageSize ).append( "</LimEmail>" );
				xmlBuf.append( "<LimInbox>" ).append( Visto.config.pageSize ).append( "</LimInbox>" );

				if( channels[3].getState() == 2 && pimSupported )
				{
					xmlBuf.append( "<Contacts/>" );
				}

				if( channels[4].getState() == 2 && pimSupported)
				{
					xmlBuf.append( "<Calendar/>" );
				}

				xmlBuf.append( "<EMAIL/>" );

				xmlBuf.append( "<Cfrom>" ).append( 14 ).append( "</Cfrom>" );
				xmlBuf.append( "<Cto>" ).append( 90 ).append( "</Cto>" );

				xmlBuf.append( "<Locale>" ).append( "en_us" ).append( "</Locale>" );
				xmlBuf.append( "<Tz/>" );
				xmlBuf.append( "<Qn>" ).append( "false" ).append( "</Qn>" );

				xmlBuf.append( "<rlimdint>" ).append( String.valueOf( Visto.config.readTimeout ) ).append( "</rlimdint>" );
				xmlBuf.append( "<rlimwint>" ).append( String.valueOf( Visto.config.writeTimeout ) ).append( "</rlimwint>" );
				xmlBuf.append( "<rlimmdayint>" ).append( String.valueOf( Visto.config.pollRate ) ).append( "</rlimmdayint>" );
				xmlBuf.append( "<rlimmdateint>" ).append( String.valueOf( Visto.config.keepAlive ) ).append( "</rlimmdateint>" );
				xmlBuf.append( "<rlimydayint>" ).append( String.valueOf( Visto.config.burst ) ).append( "</rlimydayint>" );
				xmlBuf.append( "<rlimydateint>" ).append( String.valueOf( Visto.config.backoff ) ).append( "</rlimydateint>" );

				xmlBuf.append( "<rmmday>" ).append( "false" ).append( "</rmmday>" );
				xmlBuf.append( "<rmmdate>" ).append( "false" ).append( "</rmmdate>" );
				xmlBuf.append( "<rwday>" ).append( "false" ).append( "</rwday>" );
				xmlBuf.append( "<rlastin4th>" ).append( "false" ).append( "</rlastin4th>" );
				xmlBuf.append( "<r29th>" ).append( "s" ).append( "</r29th>" );
				xmlBuf.append( "<r30th>" ).append( "s" ).append( "</r30th>" );
				xmlBuf.append( "<r31th>" ).append( "s" ).append( "</r31th>" );
				xmlBuf.append( "<Cr/>" ).append( "</TC>" );
				xmlBuf.append( "<KX/>" );
				xmlBuf.append( "</CXA>" );

				sendMessage( sendChannel, backendId, xmlBuf.toString().getBytes( "UTF-8" ), "0", false );

				// Without a pending mailbox exchange, the channel is ready at once. Otherwise it
				// becomes ready only after AXA returns 200.
				if( !mailboxSyncPending )
				{
					if( backendId == 1 )
					{
						Visto.config.autoSync = true;
						AppBootstrap.save();
					}
					setChannelState( backendId, 3 );
					setChannelEnabledFlag( backendId, true );
				}
				
				if( mailboxSyncPending )
				{
					MailboxFolder folder = mailboxAccess.findType10Folder();
					String password = folder != null ? folder.getPassword() : null;

					ack.append( xmlHeader );

					ack.append( "<AX CmdId=\"" ).append( nextCmdId() ).append( "\">" );

					// The Password element is sent only when a type-10 folder exists and its
					// password is non-empty.
					if( folder != null && ( password != null && password.length() > 0 ) )
					{
						ack.append( "<RESP>" );
						ack.append( "<APARAM name=\"Password\">" ).append( escapeXml( password ) ).append( "</APARAM>" );
						ack.append( "</RESP>" );
					}

					ack.append( "</AX>" );
					
					sendMessage( sendChannel, backendId, ack.toString().getBytes("UTF-8"), "0", false );
					scheduleChannelTimeout( backendId, false );
				}
				
				// Queued requests for this backend are flushed only after the CXA reply has been
				// queued.
				sendQueued( backendId );
			}
			else if( "AXA".equals( tag ) )
			{
				mailboxSyncPending = false;
				needsReconnect = false;
				needsSchedule = false;

				while( xml.eventType != 1 )
				{
					xml.next();

					if( "CODE".equals( xml.tagName ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 )
						{
							// The first failure uses option 2, and repeated failures use option 4
							// until a 200 clears pendingUpdate.
							if( "411".equals( xml.text() ) || "410".equals( xml.text() ) || "500".equals( xml.text() ) )
							{
								MailboxSyncController con = MailboxSyncController.getInstance();

								if( pendingUpdate ) 
								{
									con.handleOption( 4 );
								}
								else
								{
									con.handleOption( 2 );
								}
								pendingUpdate = true;
							}
							else if( "200".equals( xml.text() ) )
							{
								MailboxFolder folder = mailboxAccess.findType10Folder();
								if( folder != null )
								{
									folder.status = 0;
								}

								if( pendingUpdate )
								{
									MailboxSyncController con = MailboxSyncController.getInstance();
									con.handleOption( 3 );

									pendingUpdate = false;
								}
				
								setChannelState( backendId, 3 );
								setChannelEnabledFlag( backendId, true );
							}
						}
					}
					else if( "SC".equals( xml.tagName ) && xml.eventType == 2 )
					{
						while( xml.eventType != 1 )
						{
							xml.next();
							
							String t = xml.tagName;

							if( "EMAIL".equals( t ) && xml.eventType == 2 )
							{
								setChannelFlag( (byte)2, true );
							}
							else
							if( "CONTACTS".equals( t ) && xml.eventType == 2 )
							{
								if( backendId == 1 )
								{
									setChannelFlag( (byte)3, true );
															
									int attrs = xml.attrCount;
									boolean state = false;

									if( attrs > 0 && "COUNT".equalsIgnoreCase( xml.attrName( 0 ) ) )
									{
										state = Integer.parseInt( xml.attrValue( 0 ) ) == 0;
									}

									Visto.config.locked = true;
									enableChannel( 3, state );
									mailboxAccess.markSyncRequested();
								}
							}
							else
							if( "CALENDAR".equals( t ) && xml.eventType == 2 )
							{
								if( backendId == 1 )
								{
									setChannelFlag( (byte)4, true );
															
									int attrs = xml.attrCount;
									boolean state = false;

									if( attrs > 0 && "COUNT".equalsIgnoreCase( xml.attrName( 0 ) ) )
									{
										state = Integer.parseInt( xml.attrValue( 0 ) ) == 0;
									}
									
									Visto.config.archived = true;
									enableChannel( 4, state );
									mailboxAccess.markPurgeRequested();
								}
							}
							else if( "SC".equals( t ) && xml.eventType == 3 )
							{
								break;
							}
						}

						MailboxListScreen.getInstance().onRefresh();
					}
				}

				scheduleChannelTimeout( backendId, true );
				// needsReconnect is set by enableChannel. Channel 1 is woken again so the new
				// services are negotiated, and the stop check is skipped.
				if( needsReconnect )
				{
					sendWakeUp( 1 );
				}
				else
				{
					if( needsSchedule )
					{
						if( shouldStopSync() )
						{
							return;
						}
					}
				}

				Visto.config.autoSync = true;
				AppBootstrap.save();
			}
			else if( "AddMailbox".equals( tag ) )
			{
				MessageParser.MailboxHeader mailbox = MessageParser.parseMailboxHeader( xml );
				MessageParser.MailboxSettings descriptor = MessageParser.parseMailboxBody( xml );
				int channel = descriptor.channel;
				int creatorId = 1;

				if( mailbox.type == 0 )
				{
					creatorId = 21;
				}
				else if( mailbox.type == 1 )
				{
					creatorId = 22;
				}

				int nextColor = channel + 1;
				int finalCode = 500;
				boolean create = true;

				if( Visto.config.starred && channel == 1 )
				{
					Config.getInstance().colorScheme = mailbox.id;
				}

				// Backend 5 creates no mailbox beyond threadCount mailboxes of type 5; channel 1
				// is exempt.
				if( backendId == 5 && channel != 1 && mailboxAccess.countMailboxesOfType( 5 ) >= Visto.config.threadCount )
				{
					create = false;
				}

				// A disabled mailbox is acknowledged with 200 and nothing is created.
				if( descriptor.enabled.equals( "false" ) )
				{
					create = false;
					finalCode = 200;
				}

				if( create )
				{
					String password = "";
					int folderType;

					if( channel == 1 && descriptor.authToken != null && descriptor.authToken.length() != 0 )
					{
						folderType = 10;
						MailboxSyncController.getInstance();
						password = MailboxSyncController.lastEntryName;
					}
					else if( channel == 1 )
					{
						folderType = 6;
					}
					else
					{
						folderType = 5;
					}
					
					finalCode = mailboxAccess.createMailbox( mailbox.id, folderType, descriptor.name, descriptor.address, descriptor.server, descriptor.login, nextColor, creatorId, descriptor.authToken, password );
				}

				// Any result other than 200, 203 or 401 stores the name and id as pending and
				// posts a credential event.
				if( finalCode != 200 && finalCode != 203 && finalCode != 401 )
				{
					MailboxSyncController.getInstance().putPendingValue( descriptor.name, Integer.toString( mailbox.id ) );

					postCredentials( descriptor.name, Integer.toString( mailbox.id ) );
				}

				sendAck( backendId, mailbox.cmdId, finalCode );
				
				sendOperation( Integer.toString( mailbox.id ), 1, Integer.toString( finalCode ), descriptor.name, null, null, null, null, null, null, calendarEnabled, contactsEnabled, false );

				// For example, wakeChannels "5" with channel 1 becomes "5," during the check and
				// is saved as "5,1". The trailing comma lets the last entry match.
				if( creatorId != 21 && backendId != channel && channel != -1 && ( finalCode == 200 || finalCode == 203 ) )
				{
					String existing = Visto.config.wakeChannels;
					existing += ",";

					if( existing.indexOf( String.valueOf( channel ) + "," ) == -1 )
					{
						existing += channel;
						Visto.config.wakeChannels = existing;
						AppBootstrap.save();
					}

					sendWakeUp( channel );
				}
			}
			else
			if( "UpdateMailbox".equals( tag ) )
			{
				boolean mailboxesChanged = false;
				boolean useSync = false;
				MessageParser.MailboxHeader hdr = MessageParser.parseMailboxHeader( xml );
				MessageParser.MailboxSettings mbx = MessageParser.parseMailboxBody( xml );

				int creatorId = 1;
				MailboxFolder folder = mailboxAccess.findMailbox( hdr.id );

				// Header types only change creatorId for a type-6 folder whose status is 21.
				if( folder != null && folder.folderType == 6 && folder.status == 21 )
				{
					if( hdr.type == 0 )
					{
						creatorId = 21;
					}
					else if( hdr.type == 1 )
					{
						creatorId = 22;
					}
					else
					{
						creatorId = folder.status;
					}
				}

				int result = 500;

				if( folder != null )
				{
					if( ( mbx.enabled ).equalsIgnoreCase( "FALSE" ) )
					{
						result = mailboxAccess.deleteMailbox( hdr.id );
						useSync = true;
						mailboxesChanged = true;
					}
					else
					{
						result = mailboxAccess.updateMailbox( hdr.id, mbx.name, mbx.address, mbx.server, mbx.login, mbx.options, creatorId );
					}
				}
				else if( ( folder == null ) && ( !mbx.enabled.equalsIgnoreCase( "FALSE" ) ) && ( Visto.config.starred ) )
				{
					String password = "";

					int folderType;
					if( mbx.authToken != null )
					{
						folderType = 10;
						MailboxSyncController.getInstance();
						password = MailboxSyncController.lastEntryName;
					}
					else
					{
						folderType = 6;
					}

					result = mailboxAccess.createMailbox( hdr.id, folderType, mbx.name, mbx.address, mbx.server, mbx.login, 2, creatorId, mbx.authToken, password );

					useSync = true;
					mailboxesChanged = true;
				}
				else if( ( folder == null ) && ( mbx.enabled.equalsIgnoreCase( "FALSE" ) ) && ( Visto.config.starred ) )
				{
					result = 200;
				}

				sendAck( backendId, hdr.cmdId, result );
				
				sendOperation( Integer.toString( hdr.id ), 2, Integer.toString( result ), mbx.name, null, null, null, null, null, null, false, false, useSync );

				// Creator 22 with success turns on all three syncs and wakes the mailbox's channel
				// (folderIndex - 1).
				if( creatorId == 22 && ( result == 200 || result == 203 ) )
				{
					Visto.config.emailSync = true;
					Visto.config.contactsSync = true;
					Visto.config.calendarSync = true;

					folder = mailboxAccess.findMailbox( hdr.id );

					// A mailbox that the update disabled is deleted, so it is no longer found.
					if( folder != null && folder.folderIndex != -1 && backendId != ( folder.folderIndex - 1 ) )
					{
						String existing = Visto.config.wakeChannels;
						existing += ",";

						if( existing.indexOf( ( "" + ( folder.folderIndex - 1 ) + "," ) ) == -1 )
						{
							existing += ( folder.folderIndex - 1 );
							Visto.config.wakeChannels = existing;
							AppBootstrap.save();
						}

						sendWakeUp( folder.folderIndex - 1 );
					}
				}

				if( mailboxesChanged )
				{
					sendWakeUp( 1 );
				}
			}
			else
			if( "DeleteMailbox".equals( tag ) )
			{
				MessageParser.MailboxHeader action = MessageParser.parseMailboxHeader( xml );
				MailboxFolder folder = mailboxAccess.findMailbox( action.id );
				int key = -1;
				int result;

				// Deleting an unknown mailbox still reports 200 and drops any pending entry for
				// it.
				if( folder == null )
				{
					MailboxSyncController.getInstance().removePendingValue( action.id );
					result = 200;
				}
				else
				{
					if( folder.folderType == 6 || folder.folderType == 10 )
					{
						key = folder.folderIndex - 1;
					}

					result = mailboxAccess.deleteMailbox( action.id );

					MailboxFolder mailbox;
					if( Visto.myDisplay.getCurrent() instanceof FolderCache
							&& !mailboxAccess.listMailboxes().isEmpty()
							&& ( mailbox = (MailboxFolder) mailboxAccess.listMailboxes().firstElement() ) != null )
					{
						Visto.getInstance().showMailFolder( mailbox, "i" );
					}
				}

				sendAck( backendId, action.cmdId, result );
				
				sendOperation( Integer.toString( action.id ), 3, Integer.toString( result ), null, null, null, null, null, null, null, false, false, false );

				// Only a mailbox on channel 1 clears the channel from wakeChannels and resets
				// contacts and calendar. For example, "5,1" becomes "5,".
				if( key == 1 )
				{
					String existing = Visto.config.wakeChannels;
					existing += ",";

					int index = existing.indexOf( "," + String.valueOf( key ) );

					if( index != -1 )
					{
						int lastIndex = existing.indexOf( ",", index + 1 );

						if( lastIndex == -1 )
						{
							existing = existing.substring( 0, index );
						}
						else
						{
							existing = existing.substring( 0, index ) + existing.substring( lastIndex );
						}

						Visto.config.wakeChannels = existing;
					}

					Visto.config.emailSync = false;
					Visto.config.contactsSync = false;
					Visto.config.calendarSync = false;
					Visto.config.locked = false;
					Visto.config.archived = false;

					channels[3].setState( 0 );
					channels[4].setState( 0 );

					cleanupChannel( 3 );
					cleanupChannel( 4 );

					cleanupChannel( 3 );
					cleanupChannel( 4 );

					MailboxListScreen m = MailboxListScreen.getInstance();
					m.onRefresh();

					try
					{
						AppBootstrap.save();
					}
					catch( ProtocolException _ex )
					{
					}

					scheduleChannelTimeout( key, true );
				}
			}
			else
			if( "ErrorState".equals( tag ) )
			{
				Vector errors = null;

				while( xml.eventType != 1 )
				{
					xml.next();

					if( "DataSourceStatus".equals( xml.tagName ) && xml.eventType == 2 )
					{
						MessageParser.DataSourceStatus[] list = MessageParser.parseDataSources( xml );

						if( null != list )
						{
							if( null == errors )
							{
								errors = new Vector();
							}

							int descCount = list.length;
							for( int i = 0; i < descCount; i++ )
							{
								// Sources with code -1 are skipped; if none remain, no event is
								// posted.
								if( list[i].code != -1 )
								{
									errors.addElement( new Descriptor( (byte)list[i].channel, list[i].id, list[i].code, list[i].message ) );
								}
							}
						}
					}
				}

				postBatch( errors, errorStateEvent );
			}
			else if( "ACK".equals( tag ) )
			{
				// Any ACK on a backend cancels that backend's ack timer.
				setAckTimer( 0, backendId );

				String ref = "";
				String code = "";

				int attrCount = xml.attrCount;
				for( int i = 0; i < attrCount; i++ )
				{
					if( "CmdRef".equals( xml.attrName( i ) ) )
					{
						ref = xml.attrValue( i );
					}
				}

				while( xml.eventType != 1 )
				{
					xml.next();

					if( "Code".equals( xml.tagName ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 )
						{
							code = xml.text();
						}
					}
				}

				sendOperation( ref, 4, code, null, null, null, null, null, null, null, false, false, false );
			}
			else if( "MBA".equals( tag ) )
			{
				setAckTimer( 0, backendId );

				String code = "";
				String id = "";
				String name = "";
				String email = "";
				String username = "";
				String server = "";
				String type = "";
				String fullName = "";
				String partner = "";

				// Both app flags are reset for each MBA and only set by an "a" inside APPS.
				contactsEnabled = false;
				calendarEnabled = false;

				int numAttrs = xml.attrCount;
				for( int i = 0; i < numAttrs; ++i )
				{
					if( "CmdRef".equals( xml.attrName( i ) ) )
					{
						xml.attrValue( i );
					}
					else
					if( "code".equals( xml.attrName( i ) ) )
					{
						code = xml.attrValue( i );
					}
				}

				while( xml.eventType != 1 )
				{
					xml.next();
					String tag_ = xml.tagName;

					if( "ID".equals( tag_ ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 ) 
						{
							id = xml.text();
						}
					}
					else if( "EMAIL".equals( tag_ ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 )
						{
							email = xml.text();
						}
					}
					else
					if( "NAME".equals( tag_ ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 )
						{
							name = xml.text();
						}
					}
					else
					if( "PARTNER".equals( tag_ ) && xml.eventType == 2 )
					{
						xml.next();

						if( xml.eventType == 4 )
						{
							partner = xml.text();
						}
					}
					else if( "APPS".equals( tag_ ) && xml.eventType == 2 )
					{
						while( xml.eventType != 1 )
						{
							xml.next();
							tag_ = xml.tagName;

							if( "EMAIL".equals( tag_ ) && xml.eventType == 2 )
							{
								xml.next();

								if( xml.eventType == 4 )
								{
									// Inside APPS, the EMAIL value overrides any earlier ID.
									id = xml.text();
								}
							}
							else if( "CONTACTS".equals( tag_ ) && xml.eventType == 2 )
							{
								xml.next();

								if( "a".equals( xml.text() ) )
								{
									contactsEnabled = true;
								}
							}
							else if( "CALENDAR".equals( tag_ ) && xml.eventType == 2 )
							{
								xml.next();

								if( "a".equals( xml.text() ) )
								{
									calendarEnabled = true;
								}
							}
						}
					}
					else
					if( "PARAM".equals( tag_ ) && xml.eventType == 2 )
					{
						String paramName = "";

						// The Name attribute is only read from position 0.
						if( "Name".equals( xml.attrName( 0 ) ) )
						{
							paramName = xml.attrValue( 0 );
						}

						xml.next();

						if( xml.eventType == 4 )
						{
							if( paramName.equals( "Username" ) )
							{
								username = xml.text();
							}
							else if( paramName.equals( "Server" ) )
							{
								server = xml.text();
							}
							else if( paramName.equals( "Type" ) )
							{
								type = xml.text();
							}
							else if( paramName.equals( "Fullname" ) )
							{
								fullName = xml.text();
							}
							else if( !paramName.equals( "password" ) )
							{
								fullName = paramName;
								username = xml.text();
							}
						}
					}
				}

				sendOperation( id, 4, code, name, email, username, server, type, fullName, partner, calendarEnabled, contactsEnabled, false );

				// A numeric id with no local mailbox posts a mailbox error. A non-numeric id fails
				// the whole message as ProtocolException(100).
				if( id != null && id.length() != 0 && MailboxAccess.getInstance().findMailbox( Integer.parseInt( id ) ) == null )
				{
					postMailboxError( name );
				}
			}
		}
		catch( ProtocolException _e )
		{
			throw _e;
		}
		catch( Exception _ex )
		{
			throw new ProtocolException( 100 );
		}
	}

	/**
	 * Returns false, leaving the session running, only when a type-10 folder exists and autoSync
	 * is on with a lock or archive flag out of step. Otherwise the session is disconnected on its
	 * own thread and true is returned, so the caller must stop.
	 */
	private static boolean shouldStopSync()
	{
		if( Config.getInstance().fetchMode == 1 )
		{
			StatusNotifier.getInstance();
			StatusNotifier.cancel( 102, 220 );

			StatusNotifier.getInstance();
			StatusNotifier.show( 102, 220, Messages.contactsText, Messages.bodyText, 3 );
		}

		if( Config.getInstance().fetchLimit == 1 )
		{
			StatusNotifier.getInstance();
			StatusNotifier.cancel( 102, 221 );

			StatusNotifier.getInstance();
			StatusNotifier.show( 102, 221, Messages.calendarText, Messages.bodyText, 3 );
		}

		boolean changed = Visto.config.autoSync
				&& ( Config.getInstance().locked != mailboxAccess.isSyncRequested()
						|| Config.getInstance().archived != mailboxAccess.isPurgeRequested() );

		if( MailboxAccess.getInstance().hasType10Folder() && changed )
		{
			return false;
		}

		MailboxSyncController c = MailboxSyncController.getInstance();
		if( MailboxSyncController.listenerRegistered )
		{
			c.exitToPreviousScreen();
		}

		Thread disconnect = new Thread()
		{
			public final void run()
			{
				SyncService.getVisto().disconnect( false, null );
			}
		};

		disconnect.start();

		try
		{
			// Gives the disconnect thread a second before cleanup.
			Thread.sleep( 1000 );
		}
		catch( Exception _ex )
		{
		}

		if( !visto.midletInBackground )
		{
			SyncHelper h = SyncHelper.getInstance();
			h.clean();
		}

		return true;
	}

	/**
	 * State 1 means waiting for the user, and 2 means enabled. Reaching 2 sets needsReconnect so
	 * the caller wakes channel 1 again.
	 */
	private static void enableChannel( int kind, boolean autoEnable )
	{
		if( channels[kind].getState() != 2 )
		{
			if( !isChannelReady( kind ) )
			{
				if( !autoEnable )
				{
					needsSchedule = true;
					channels[kind].setState( 1 );
					return;
				}

				if( !tryActivate( kind ) )
				{
					return;
				}
			}
			else if( kind == 3 )
			{
				StatusNotifier.getInstance();
				StatusNotifier.cancel(102, 220);
			}
			else
				if( kind == 4 )
				{
					StatusNotifier.getInstance();
					StatusNotifier.cancel(102, 221);
				}

			channels[kind].setState( 2 );

			needsReconnect = true;
		}
	}

	/**
	 * Like enableChannel, but a data store that is not ready and not starred is marked enabled
	 * without cleanup. App start-up runs at most once per process.
	 */
	private static void activateChannel( int kind, boolean autoEnable )
	{
		if( channels[kind].getState() != 2 )
		{
			if( !isChannelReady( kind ) )
			{
				if( !autoEnable )
				{
					needsSchedule = true;
					channels[kind].setState( 1 );
					return;
				}

				if( !Visto.config.starred )
				{
					channels[kind].setState( 2 );
					return;
				}

				if( !tryActivate( kind ) )
				{
					return;
				}
				
				channels[kind].setState( 2 );
				
				if( !autoStarted )
				{
					autoStarted = true;
					
					try
					{
						AppLifecycle.start();
					}
					catch( Exception ex )
					{
						return;
					}
				}
			}
			else
			{
				try
				{
					cleanupChannel( kind );
				}
				catch( Exception E )
				{
				}
				
				if( kind == 3 )
				{
					StatusNotifier.getInstance();
					StatusNotifier.cancel(102, 220);
				}
				else
					if( kind == 4 )
					{
						StatusNotifier.getInstance();
						StatusNotifier.cancel(102, 221);
					}

				channels[kind].setState( 2 );
				
				if( !autoStarted )
				{
					autoStarted = true;

					try
					{
						AppLifecycle.start();
					}
					catch( Exception ex )
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * On channel 1 an alert is shown and processing continues. Any other channel disables sync and
	 * throws code 157.
	 */
	private static void reportChannelError( int channel ) throws ProtocolException
	{
		if( channel == 1 )
		{
			MailboxListScreen.getInstance().showAlert( channel, 531 );
			return;
		}
		disableSync();
		setChannelStateCode( 0, 5, 157 );
		throw new ProtocolException( 157 );
	}

	public static void resetPimFolders()
	{
		try
		{
			DataStoreFolder root = DataStoreFolder.getRoot();
			if( Config.getInstance().fetchMode == 1 )
			{
				ContactsFolder contacts = (ContactsFolder) root.findChildByType( 8 );
				if( null != contacts )
				{
					contacts.clearItems();
					contacts.resetSyncState();
					contacts.commit();
				}
			}
			if( Config.getInstance().fetchLimit == 1 )
			{
				CalendarFolder calendar = (CalendarFolder) root.findChildByType( 9 );
				if( null != calendar )
				{
					calendar.clearItems();
					calendar.resetSyncState();
					calendar.commit();
				}
			}
			finishPimReset();
		}
		catch( Exception _ex )
		{
		}
	}

	public static void clearPimData()
	{
		try
		{
			DataStoreFolder.getRoot();
			if( Config.getInstance().fetchMode == 1 )
			{
				cleanupChannel( 3 );
				CleanupTask.getInstance().run();
			}
			if( Config.getInstance().fetchLimit == 1 )
			{
				cleanupChannel( 4 );
				DeviceCleanup.getInstance().clear();
			}
			finishPimReset();
		}
		catch( Exception _ex )
		{
		}
	}

	/**
	 * Each mode still at 1 is moved to 2 and its notice cancelled. If no session is running, a new
	 * one is started; otherwise channel 1 is woken again.
	 */
	private static void finishPimReset() throws Exception
	{
		if( Config.getInstance().fetchMode == 1 )
		{
			Config.getInstance().fetchMode = 2;
			StatusNotifier.cancel( 102, 220 );
		}
		if( Config.getInstance().fetchLimit == 1 )
		{
			Config.getInstance().fetchLimit = 2;
			StatusNotifier.cancel( 102, 221 );
		}
		MailboxListScreen screen = MailboxListScreen.getInstance();
		screen.reload();
		screen.onRefresh();
		AppBootstrap.save();
		AppLifecycle.start();
		if( !syncing )
		{
			Visto.startSync( false, null );
			return;
		}
		sendWakeUp( 1 );
	}

	private static void cleanupChannel( int kind ) throws Exception
	{
		DataStoreFolder root = DataStoreFolder.getRoot();
		if( kind == 3 )
		{
			ContactsFolder contacts = (ContactsFolder) root.findChildByType( 8 );
			if( null != contacts )
			{
				contacts.clearItems();
				contacts.resetSyncState();
				contacts.commit();
			}
			return;
		}
		if( kind == 4 )
		{
			CalendarFolder calendar = (CalendarFolder) root.findChildByType( 9 );
			if( null != calendar )
			{
				calendar.clearItems();
				calendar.resetSyncState();
				calendar.commit();
			}
		}
	}

	public static void sendAck( byte channel, String cmdRef, int code )
	{
		StringBuffer reply = new StringBuffer( 32 );
		reply.append( xmlHeader );
		reply.append( "<Ack " );
		reply.append( "CmdRef=\"" ).append( escapeXml( cmdRef ) ).append( "\">" );
		reply.append( "<Code>" ).append( code ).append( "</Code>" );
		reply.append( "</Ack>" );
		try
		{
			sendMessage( sendChannel, channel, reply.toString().getBytes( "UTF-8" ), "0", false );
		}
		catch( UnsupportedEncodingException _ex )
		{
		}
		// Acks on data channels 2, 3, 4 and 6 also call releaseResources.
		if( channel == 2 || channel == 3 || channel == 4 || channel == 6 )
		{
			releaseResources();
		}
	}

	/**
	 * A delay of 0 or more replaces the stored delay, and -1 reuses it. Any running timer is
	 * always cancelled first, and a stored delay of 0 leaves no timer at all.
	 */
	private static void scheduleRestart( int delay )
	{
		if( delay >= 0 )
		{
			restartDelay = delay;
		}
		if( restartTimer != null )
		{
			restartTimer.cancel();
			restartTimer = null;
		}
		if( restartDelay != 0 )
		{
			restartTimer = new Timer();
			RestartTask task = new RestartTask();
			restartTimer.schedule( task, restartDelay );
		}
	}

	/**
	 * A non-zero delay arms a new timer, and 0 cancels the current one. Channels outside the timer
	 * array are ignored.
	 */
	public static synchronized void setAckTimer( int delay, byte channel )
	{
		if( channel >= 0 && channel < channelAckTimers.length )
		{
			try
			{
				if( delay != 0 )
				{
					channelAckTimers[channel] = new Timer();
					AckTimeoutTask task = new AckTimeoutTask( channel );
					channelAckTimers[channel].schedule( task, delay );
					return;
				}
				if( channelAckTimers[channel] == null )
				{
					return;
				}
				channelAckTimers[channel].cancel();
				channelAckTimers[channel] = null;
			}
			catch( IllegalStateException e )
			{
				System.out.println( "IllegalStateException of channelAckTimer -" + e.getMessage() );
			}
		}
	}

	/**
	 * Nothing is scheduled after disableSync or for a negative failure count.
	 */
	private static synchronized void scheduleHeartbeat( int failures )
	{
		if( heartbeatTimer != null )
		{
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if( !enabled )
		{
			return;
		}
		if( failures < 0 )
		{
			return;
		}
		int delay = getRetryDelay( failures );
		heartbeatTimer = new Timer();
		HeartbeatTask task = new HeartbeatTask();
		heartbeatTimer.schedule( task, delay );
		nextHeartbeatTime = Clock.getInstance().getTime().getTime() + delay;
	}

	/**
	 * Channel 1 has timer slot 0, and every other channel shares slot 1, so arming one non-1
	 * channel cancels another's. With cancelOnly set, the running timer is only cancelled.
	 */
	private static synchronized void scheduleChannelTimeout( int channel, boolean cancelOnly )
	{
		int slot = channel == 1 ? 0 : 1;
		if( syncTimers[slot] != null )
		{
			syncTimers[slot].cancel();
			syncTimers[slot] = null;
		}
		if( !cancelOnly )
		{
			syncTimers[slot] = new Timer();
			syncTimers[slot].schedule( new ChannelTimeoutTask( channel ), ackTimeoutMillis );
		}
	}

	// back-off that grows with the number of consecutive failures
	private static int getRetryDelay( int failures )
	{
		int delay = 5000;
		if( failures >= 1 && failures <= 5 )
		{
			delay = 60000;
		}
		else if( failures >= 6 && failures <= 10 )
		{
			delay = 120000;
		}
		else if( failures >= 11 && failures <= 13 )
		{
			delay = 300000;
		}
		else if( failures >= 14 && failures <= 16 )
		{
			delay = 600000;
		}
		else if( failures >= 17 && failures <= 20 )
		{
			delay = 900000;
		}
		else if( failures > 20 )
		{
			delay = 3600000;
		}
		return delay;
	}

	public static void disableSync()
	{
		enabled = false;
		onSyncStopped( false );
	}

	/**
	 * A retry counts one more failure, except that -1 (the last stop was deliberate) restarts the
	 * count at 0. For example, -1 becomes 0 (5 s), then 1 (60 s). With no retry, the count is set
	 * to -1 and no heartbeat is scheduled.
	 */
	public static synchronized void onSyncStopped( boolean retry )
	{
		syncing = false;
		ConnectionManager connection = ConnectionManager.getInstance();
		connection.close();
		if( retry )
		{
			if( failureCount < 0 )
			{
				failureCount = 0;
			}
			else
			{
				failureCount++;
			}
		}
		else
		{
			failureCount = -1;
		}
		scheduleHeartbeat( failureCount );
	}

	public static void setChannelState( int channel, int state )
	{
		setChannelStateCode( channel, state, -1 );
	}

	/**
	 * Channel 5 maps to slot 2; channels 0 and 1 use their own slot. Any other channel is outside
	 * channelStates. A repeat of the same state and code posts nothing.
	 */
	public static void setChannelStateCode( int channel, int state, int code )
	{
		int slot = channel == 5 ? 2 : channel;
		if( channelStates[slot] == state && lastErrorCode == code )
		{
			return;
		}
		// States 0, 4 and 5 cancel the channel 0 ack timer. State 0 also clears pending on every
		// entry and posts wakeUpEvent before the status event.
		if( state == 0 || state == 5 || state == 4 )
		{
			setAckTimer( 0, (byte)0 );
		}
		channelStates[slot] = state;
		lastErrorCode = code;
		if( state == 0 )
		{
			for( int i = 0; i < 8; i++ )
			{
				ChannelState ch = channels[i];
				ch.pending = false;
			}
			postEvent( wakeUpEvent, new Integer( channel ) );
		}
		postEvent( channelStatusEvent, new ChannelStatus( channel, state, code ) );
		// States 0, 4, 5 and 7 unregister auto-start, and every other state registers it.
		switch( state )
		{
		case 0:
		case 4:
		case 5:
		case 7:
			visto.unregisterForAutoStart();
			return;
		default:
			visto.registerForAutoStart();
			return;
		}
	}

	public static void postChannelEvent( int channel, Object data )
	{
		postEvent( channelEvent, new ChannelData( channel, data ) );
	}

	public static void postAckEvent( Object data )
	{
		postEvent( ackEvent, new AckNotice( data ) );
	}

	private static void postWipeEvent()
	{
		postEvent( wipeEvent, null );
	}

	public static int getSyncState()
	{
		return getChannelState( 0 );
	}

	private static int getChannelState( int channel )
	{
		return channelStates[ channel == 5 ? 2 : channel ];
	}

	public static void setChannelFlag( byte channel, boolean active )
	{
		channels[channel].active = active;
	}

	private static boolean isChannelReady( int kind )
	{
		boolean ready = false;
		if( kind == 3 )
		{
			CleanupTask contacts = CleanupTask.getInstance();
			ready = contacts.isReady();
		}
		else if( kind == 4 )
		{
			DeviceCleanup calendar = DeviceCleanup.getInstance();
			ready = calendar.isReady();
		}
		return ready;
	}

	private static boolean tryActivate( int kind )
	{
		try
		{
			cleanupChannel( kind );
			return true;
		}
		catch( Exception _ex )
		{
			return false;
		}
	}

	/**
	 * Listeners are kept per event and compared by identity, so adding the same one twice
	 * registers it once.
	 */
	public static void addListener( Object event, SyncListener listener )
	{
		synchronized( listenerLock )
		{
			Vector list = (Vector) listeners.get( event );
			if( null == list )
			{
				list = new Vector();
				listeners.put( event, list );
			}
			int size = list.size();
			boolean found = false;
			for( int i = 0; i < size; i++ )
			{
				SyncListener registered = (SyncListener) list.elementAt( i );
				if( registered == listener )
				{
					found = true;
				}
			}
			if( !found )
			{
				list.addElement( listener );
			}
		}
	}

	public static void removeListener( Object event, SyncListener listener )
	{
		synchronized( listenerLock )
		{
			Vector list = (Vector) listeners.get( event );
			if( null != list )
			{
				list.removeElement( listener );
			}
		}
	}

	/**
	 * Listeners run on the posting thread while listenerLock is held, so a slow listener delays
	 * every other post.
	 */
	private static void postEvent( Object event, Object data )
	{
		synchronized( listenerLock )
		{
			Vector list = (Vector) listeners.get( event );
			if( null != list )
			{
				int size = list.size();
				for( int i = 0; i < size; i++ )
				{
					SyncListener listener = (SyncListener) list.elementAt( i );
					listener.handleSyncEvent( event, data );
				}
			}
		}
	}

	/**
	 * A null or empty list posts nothing.
	 */
	private static void postBatch( Vector items, Object event )
	{
		if( null == items )
		{
			return;
		}
		int size;
		if( ( size = items.size() ) > 0 )
		{
			Descriptor[] descriptors = new Descriptor[size];
			items.copyInto( descriptors );
			postEvent( event, new DescriptorBatch( descriptors ) );
		}
	}

	public static void sendWakeUp( int channel ) throws Exception
	{
		String cmdId = nextCmdId();
		StringBuffer xmlBuf = new StringBuffer( 512 );
		// Only 1 and 5 are taken as channel numbers. Any other value is read as an index into
		// channels and replaced by that entry's channel.
		if( channel != 1 && channel != 5 )
		{
			channel = channels[channel].channel;
		}
		// Clearing the awake flag makes CX on this channel ignored until the next WakeUp or
		// WakeUpAck. Queued outbound data for the channel is dropped as well.
		if( channel == 1 )
		{
			channel1Awake = false;
		}
		else if( channel == 5 )
		{
			channel5Awake = false;
		}
		OutboundQueue.clearChannel( channel );
		xmlBuf.append( xmlHeader );
		xmlBuf.append( "<WakeUp CmdId=\"" );
		xmlBuf.append( cmdId );
		xmlBuf.append( "\" OriginId=\"" );
		xmlBuf.append( Visto.config.terminalId );
		xmlBuf.append( "\" VAPHigh=\"" ).append( versionMajor ).append( "." ).append( versionMinor );
		xmlBuf.append( "\" VAPLow=\"" ).append( versionMajor ).append( "." ).append( versionMinor );
		xmlBuf.append( "\">" );
		xmlBuf.append( "<TerminalProfile><Ciphers/></TerminalProfile>" );
		xmlBuf.append( "</WakeUp>" );
		String message = xmlBuf.toString();
		sendMessage( sendChannel, (byte)channel, message.getBytes( "UTF-8" ), cmdId, false );
		scheduleChannelTimeout( channel, false );
	}

	/**
	 * pending is set on every entry bound to this channel.
	 */
	private static void setChannelEnabledFlag( int channel, boolean pending )
	{
		for( int i = 0; i < 8; i++ )
		{
			ChannelState ch = channels[i];
			if( channel == ch.channel )
			{
				ch.pending = pending;
			}
		}
		postEvent( wakeUpEvent, new Integer( channel ) );
	}

	private static void applyChannelUpdates( MessageParser.ChannelNotice[] notices )
	{
		Vector updates = new Vector();
		for( int n = 0; n < notices.length; n++ )
		{
			MessageParser.ChannelNotice notice = notices[n];
			byte channel = (byte) notice.channel;
			for( int i = 0; i < 8; i++ )
			{
				ChannelState ch = channels[i];
				if( channel == ch.channel )
				{
					updates.addElement( new Descriptor( (byte)i, -1, notice.status, null ) );
					// A non-zero status clears pending on the matching entries; each match is
					// still reported.
					if( notice.status != 0 )
					{
						ch.pending = false;
					}
				}
			}
		}
		postBatch( updates, contactsEvent );
	}

	/**
	 * Only channel 1 writes the entries' state into the sync settings. The settings are saved only
	 * when one changed.
	 */
	private static void applyProfileChanges( byte channel )
	{
		if( channel == 1 )
		{
			boolean changed = false;

			ChannelState ch = channels[2];
			boolean val = !ch.isEnabled();
			if( Visto.config.emailSync != val )
			{
				Visto.config.emailSync = val;
				changed = true;
			}

			ch = channels[3];

			val = !ch.isEnabled();
			
			if( Visto.config.contactsSync != val )
			{
				Visto.config.contactsSync = val;
				changed = true;
			}

			ch = channels[4];

			val = !ch.isEnabled();

			if( Visto.config.calendarSync != val )
			{
				Visto.config.calendarSync = val;
				changed = true;
			}

			if( changed )
			{
				try
				{
					AppBootstrap.save();
				}
				catch( ProtocolException _ex )
				{
				}
			}
		}
		Vector metadata = new Vector();

		for( int i = 0; i < channels.length; i++ ) {
			ChannelState ch = channels[i];

			if( channel == ch.channel && ch.isEnabled() ) {
				metadata.addElement( new Descriptor( (byte)i, -1, 0, null ) );
			}
		}

		postBatch( metadata, calendarEvent );
	}

	private static void postCredentials( String username, String token )
	{
		postEvent( credentialEvent, new NamedValue( username, token ) );
	}

	private static void postMailboxError( String account ) 
	{
		postEvent( mailboxErrorEvent, account );
	}

	private static void sendOperation( String id, int op, String result, String errorMsg, String email, String username, String server, String type, String fullName, String partner, boolean calendar, boolean contacts, boolean resync )
	{
		postEvent( mailboxUpdateEvent, new SyncResponse( id, op, result, errorMsg, email, username, server, type, fullName, partner, calendar, contacts, resync ) );
	}

	private static void postSyncComplete()
	{
		postEvent( syncCompleteEvent, new SyncComplete() );
	}

	/**
	 * hidden is saved first; if that save fails, the device is deactivated but the wipe continues.
	 */
	private static void wipeData() throws ProtocolException
	{
		try
		{
			Visto.config.hidden = true;
			AppBootstrap.save();
		}
		catch( ProtocolException _ex )
		{
			visto.deactivateDevice();
		}

		// Every entry but 0 is switched off; the ack below goes out on channel 0.
		for( int i = 0; i < channels.length; i++ ) 
		{
			if( i != 0 )
			{
				setChannelFlag( (byte)i, false );
			}
		}

		sendWipeAck();

		DataStoreFolder root = DataStoreFolder.getRoot();

		try
		{
			Vector list = mailboxAccess.listMailboxes();

			int total = list.size();
			for( int i = 0; i < total; i++ )
			{
				root.deleteFolder( (MailboxFolder)list.elementAt( i ) );
			}

			list.removeAllElements();

			DataStoreFolder type8 = root.findChildByType( 8 );

			if( null != type8 )
			{
				root.deleteFolder( type8 );
			}

			DataStoreFolder type9Container = root.findChildByType( 9 );

			if( null != type9Container )
			{
				root.deleteFolder( type9Container );
			}

			DataStoreFolder projectFolder = root.findChildByType( 2 );

			if( null != projectFolder )
			{
				projectFolder.deleteFolder( projectFolder.findChildByType( 4 ) );
			}

			CleanupTask.getInstance().run();

			DeviceCleanup.getInstance().clear();
		}
		catch( ProtocolException _ex )
		{
			visto.deactivateDevice();
		}

		postWipeEvent();
	}

	private static void sendWipeAck()
	{
		StringBuffer reply = new StringBuffer( "<wipeAck/>" );

		try
		{
			sendMessage( sendChannel, (byte)0, reply.toString().getBytes( "UTF-8" ), "0", false, "<wipeAck/>" );
		}
		catch( UnsupportedEncodingException _ex )
		{
		}
	}

	/**
	 * A denial ends the session and records state 5 with code 115.
	 */
	private static boolean checkUserDataPermission()
	{
		boolean hasPermission = visto.hasUserDataPermission();

		if( !hasPermission )
		{
			MailboxSyncController.getInstance();

			if( MailboxSyncController.listenerRegistered )
			{
				MailboxSyncController.getInstance().resetSession();
			}
			
			Visto.stopSync( false, null );
			setChannelStateCode( 0, 5, 115 );
		}

		return hasPermission;
	}

	public static Visto getVisto()
	{
		return visto;
	}

	/**
	 * Null stays null. For example, a&"b becomes a&amp;&quot;b.
	 */
	static String escapeXml( String value )
	{
		if( value == null )
		{
			return null;
		}
		StringBuffer out = new StringBuffer( value.length() + 16 );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch( c )
			{
			case '&':
				out.append( "&amp;" );
				break;
			case '<':
				out.append( "&lt;" );
				break;
			case '>':
				out.append( "&gt;" );
				break;
			case '"':
				out.append( "&quot;" );
				break;
			case '\'':
				out.append( "&apos;" );
				break;
			default:
				out.append( c );
			}
		}
		return out.toString();
	}
}
