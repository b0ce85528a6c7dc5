/*
 * Holds the application's settings in one lazily created instance and turns them into a byte array
 * and back. toBytes writes every field with DataOutputStream in one fixed sequence, and load reads
 * them back with DataInputStream in that same sequence. The two methods must change together, and
 * the stored layout follows their order, not the order of the declarations. The static counter
 * behind nextSequence is part of that layout, so loading a buffer also replaces the shared
 * sequence value. isConfigured combines the stored password with the blocked state reported by
 * ClientState.
 */
package com.zenratix.datastore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.AppBootstrap;
import unnamed.BinaryRecord;
import unnamed.ClientState;
import unnamed.ProtocolException;

/**
 * Singleton configuration that holds the application settings and
 * converts them to and from a byte array for storage.
 */
public class Config extends BinaryRecord {
    /**
     * First int of the byte layout; load overwrites it with whatever the buffer holds and does not
     * branch on it.
     */
    public int version = 1;

    /**
     * Every String field is written with writeUTF, which stores a 2-byte length followed by
     * modified UTF-8, so an empty string costs 2 bytes. A value whose encoding exceeds 65535 bytes
     * makes writeUTF throw, and toBytes then returns null. None of these fields may be null when
     * toBytes runs, since writeUTF of null throws NullPointerException, which the IOException
     * handler does not catch.
     */
    public String host = "";
    public String user = "";
    public String password = "";
    public String domain = "";
    public String emailAddress = "";

    public String displayName = "";
    /**
     * In the stored layout smtpServer comes before replyAddress, the reverse of their declaration
     * order.
     */
    public String signature = "";
    public String replyAddress = "";

    public String smtpServer = "";
    /**
     * Written right after replyAddress and followed by inPort, outPort and the sequence counter;
     * maxMessageSize, declared next, is stored near the end instead.
     */
    public int port = 80;
    public int maxMessageSize = 2048;

    // Sequence counter, stepped by nextSequence() and stored with the settings
    private static int counter = 1;

    public boolean useSsl = false;
    public boolean autoLogin = false;
    public boolean deleteOnServer = false;
    public boolean notify = true;
    public boolean confirmRead = false;
    public boolean sendCopyToSelf = false;
    public boolean saveSent = false;
    public boolean ignoreErrors = false;

    public boolean showPreview = true;
    public boolean compress = true;
    public int fetchMode = 0;
    public int fetchLimit = 0;
    public boolean autoSync = false;
    public boolean offline = false;
    public boolean verbose = false;

    /**
     * The long fields take 8 bytes each in the layout; these -1 defaults stay in place until load
     * reads a buffer long enough to reach them.
     */
    public long lastSync = -1;
    public long lastFetch = -1;
    public long lastUpdate = 0;
    public boolean dirty = false;
    public long startTime = 0;
    public long endTime = 0;
    public String timezone = "";
    public int retries = 0;
    public long retryDelay = 0;

    public boolean pushEnabled = false;
    public long idleTimeout = 28800000L;
    public long maxIdle = 64800000L;
    public String language = "";
    public String protocolVersion = "1.6";
    public String clientVersion = "";
    public String userAgent = "";

    public int minWidth = 100;
    public int maxWidth = 400;
    public String defaultFolder = "Yes";
    public String theme = "";
    public String font = "";
    public String sortOrder = "No";
    public int pageSize = 80;
    /**
     * batchSize is stored after region, not next to pageSize.
     */
    public int batchSize = 5;
    public boolean showThumbnails = true;

    public String proxyHost = "";
    public String proxyUser = "";
    public int threadCount = 2;
    public int threadPriority = 0;
    public int queueSize = 0;

    public boolean useCache = false;
    public boolean encrypted = false;
    public int cacheLimit = -1;
    public boolean indexed = true;

    public boolean bookmarked = false;
    public boolean hidden = false;
    public boolean locked = false;

    public boolean archived = false;
    public boolean starred = false;
    public int colorScheme = 0;
    public boolean enabled = true;
    public String region = "";

    public long nextCheck = 0;
    public long lastCheck = 0;
    public int syncMode = 0;
    public long shortInterval = 600000L;
    public long longInterval = 86400000L;
    public long checkInterval = 3600000L;

    public int priority = 1;
    public boolean notifySound = true;
    public boolean secureConnection = false;
    public boolean silent = false;

    public int maxRetries = 3;
    public int connectTimeout = 3;
    public int readTimeout = 1;
    public int writeTimeout = 1;
    public int keepAlive = 1;
    public int pollRate = 1;
    public int backoff = 1;
    public int burst = 1;

    public String authToken = "";
    public boolean verified = false;
    public int lastErrorCode = 0;
    public String pushToken = "";
    public boolean purgeOld = false;
    public boolean confirmed = false;
    public boolean backup = false;
    public long lastBackup = -1;

    public int inPort = 111;
    public int outPort = 110;

    /**
     * Created by the first getInstance call and returned by every later one; the private
     * constructor keeps other classes from making more instances.
     */
    private static Config instance;

    private Config() {}

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Returns false when the password is empty, or when ClientState says the client is blocked,
     * and true only when neither holds; for example, password "" gives false whatever the client
     * state.
     */
    public final boolean isConfigured() {
        if (password.length() == 0) {
            return false;
        }
        if (ClientState.getInstance().isBlocked()) {
            return false;
        }
        return true;
    }

    /**
     * Steps the shared counter by 2 and returns the new value, so from the default 1 successive
     * calls give 3, 5, 7. The method is synchronized on the class, so two concurrent calls cannot
     * return the same number. AppBootstrap.save runs after each step; a ProtocolException from it
     * is dropped, so the value is returned even when saving fails.
     */
    public static synchronized int nextSequence() {
        counter += 2;
        try {
            AppBootstrap.save();
        } catch (ProtocolException e) {}
        return counter;
    }

    /**
     * Reads the fields in exactly the order toBytes writes them. An IOException, such as
     * EOFException from a buffer shorter than the full layout, ends reading silently: fields read
     * before the failure hold the new values and the rest keep what they had. For example, a
     * buffer that stops after replyAddress updates the ten leading fields and leaves port and
     * everything after it unchanged.
     */
    public final void load(byte[] buf) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        try {
            version = dis.readInt();
            host = dis.readUTF();
            user = dis.readUTF();
            password = dis.readUTF();
            domain = dis.readUTF();
            emailAddress = dis.readUTF();
            displayName = dis.readUTF();
            signature = dis.readUTF();
            smtpServer = dis.readUTF();
            replyAddress = dis.readUTF();
            port = dis.readInt();
            inPort = dis.readInt();
            outPort = dis.readInt();
            // counter is static, so this replaces the sequence value seen by every nextSequence
            // caller.
            counter = dis.readInt();
            useSsl = dis.readBoolean();
            autoLogin = dis.readBoolean();
            deleteOnServer = dis.readBoolean();
            notify = dis.readBoolean();
            confirmRead = dis.readBoolean();
            sendCopyToSelf = dis.readBoolean();
            saveSent = dis.readBoolean();
            ignoreErrors = dis.readBoolean();
            showPreview = dis.readBoolean();
            compress = dis.readBoolean();
            fetchMode = dis.readInt();
            fetchLimit = dis.readInt();
            autoSync = dis.readBoolean();
            offline = dis.readBoolean();
            verbose = dis.readBoolean();
            lastSync = dis.readLong();
            lastFetch = dis.readLong();
            lastUpdate = dis.readLong();
            dirty = dis.readBoolean();
            startTime = dis.readLong();
            endTime = dis.readLong();
            timezone = dis.readUTF();
            retries = dis.readInt();
            retryDelay = dis.readLong();
            pushEnabled = dis.readBoolean();
            idleTimeout = dis.readLong();
            maxIdle = dis.readLong();
            language = dis.readUTF();
            protocolVersion = dis.readUTF();
            clientVersion = dis.readUTF();
            userAgent = dis.readUTF();
            minWidth = dis.readInt();
            maxWidth = dis.readInt();
            defaultFolder = dis.readUTF();
            theme = dis.readUTF();
            font = dis.readUTF();
            sortOrder = dis.readUTF();
            pageSize = dis.readInt();
            showThumbnails = dis.readBoolean();
            proxyHost = dis.readUTF();
            proxyUser = dis.readUTF();
            threadCount = dis.readInt();
            threadPriority = dis.readInt();
            queueSize = dis.readInt();
            useCache = dis.readBoolean();
            encrypted = dis.readBoolean();
            cacheLimit = dis.readInt();
            indexed = dis.readBoolean();
            bookmarked = dis.readBoolean();
            hidden = dis.readBoolean();
            locked = dis.readBoolean();
            archived = dis.readBoolean();
            starred = dis.readBoolean();
            colorScheme = dis.readInt();
            enabled = dis.readBoolean();
            region = dis.readUTF();
            // Read here, between region and nextCheck; moving it requires the same move in
            // toBytes, or every later field shifts.
            batchSize = dis.readInt();
            nextCheck = dis.readLong();
            lastCheck = dis.readLong();
            syncMode = dis.readInt();
            shortInterval = dis.readLong();
            longInterval = dis.readLong();
            checkInterval = dis.readLong();
            priority = dis.readInt();
            notifySound = dis.readBoolean();
            secureConnection = dis.readBoolean();
            silent = dis.readBoolean();
            maxRetries = dis.readInt();
            connectTimeout = dis.readInt();
            readTimeout = dis.readInt();
            writeTimeout = dis.readInt();
            keepAlive = dis.readInt();
            pollRate = dis.readInt();
            backoff = dis.readInt();
            burst = dis.readInt();
            authToken = dis.readUTF();
            verified = dis.readBoolean();
            lastErrorCode = dis.readInt();
            maxMessageSize = dis.readInt();
            pushToken = dis.readUTF();
            purgeOld = dis.readBoolean();
            confirmed = dis.readBoolean();
            backup = dis.readBoolean();
            // lastBackup is the final field, so a buffer that reaches it has been read in full.
            lastBackup = dis.readLong();
        } catch (IOException e) {
        }
    }

    /**
     * Builds the byte form in the order load expects and returns null if any write throws
     * IOException, for example for an over-long string.
     */
    public final byte[] toBytes() {
        byte[] ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The layout starts with version as a 4-byte big-endian int.
            dos.writeInt(version);
            dos.writeUTF(host);
            dos.writeUTF(user);
            dos.writeUTF(password);
            dos.writeUTF(domain);
            dos.writeUTF(emailAddress);
            dos.writeUTF(displayName);
            dos.writeUTF(signature);
            dos.writeUTF(smtpServer);
            dos.writeUTF(replyAddress);
            dos.writeInt(port);
            dos.writeInt(inPort);
            dos.writeInt(outPort);
            // The static counter sits right after outPort, so saving the settings also saves the
            // current sequence value.
            dos.writeInt(counter);
            dos.writeBoolean(useSsl);
            dos.writeBoolean(autoLogin);
            dos.writeBoolean(deleteOnServer);
            dos.writeBoolean(notify);
            dos.writeBoolean(confirmRead);
            dos.writeBoolean(sendCopyToSelf);
            dos.writeBoolean(saveSent);
            dos.writeBoolean(ignoreErrors);
            dos.writeBoolean(showPreview);
            dos.writeBoolean(compress);
            dos.writeInt(fetchMode);
            dos.writeInt(fetchLimit);
            dos.writeBoolean(autoSync);
            dos.writeBoolean(offline);
            dos.writeBoolean(verbose);
            dos.writeLong(lastSync);
            dos.writeLong(lastFetch);
            dos.writeLong(lastUpdate);
            dos.writeBoolean(dirty);
            dos.writeLong(startTime);
            dos.writeLong(endTime);
            dos.writeUTF(timezone);
            dos.writeInt(retries);
            dos.writeLong(retryDelay);
            dos.writeBoolean(pushEnabled);
            dos.writeLong(idleTimeout);
            dos.writeLong(maxIdle);
            dos.writeUTF(language);
            dos.writeUTF(protocolVersion);
            dos.writeUTF(clientVersion);
            dos.writeUTF(userAgent);
            dos.writeInt(minWidth);
            dos.writeInt(maxWidth);
            dos.writeUTF(defaultFolder);
            dos.writeUTF(theme);
            dos.writeUTF(font);
            dos.writeUTF(sortOrder);
            dos.writeInt(pageSize);
            dos.writeBoolean(showThumbnails);
            dos.writeUTF(proxyHost);
            dos.writeUTF(proxyUser);
            dos.writeInt(threadCount);
            dos.writeInt(threadPriority);
            dos.writeInt(queueSize);
            dos.writeBoolean(useCache);
            dos.writeBoolean(encrypted);
            dos.writeInt(cacheLimit);
            dos.writeBoolean(indexed);
            dos.writeBoolean(bookmarked);
            dos.writeBoolean(hidden);
            dos.writeBoolean(locked);
            dos.writeBoolean(archived);
            dos.writeBoolean(starred);
            dos.writeInt(colorScheme);
            dos.writeBoolean(enabled);
            dos.writeUTF(region);
            dos.writeInt(batchSize);
            dos.writeLong(nextCheck);
            dos.writeLong(lastCheck);
            dos.writeInt(syncMode);
            dos.writeLong(shortInterval);
            dos.writeLong(longInterval);
            dos.writeLong(checkInterval);
            dos.writeInt(priority);
            dos.writeBoolean(notifySound);
            dos.writeBoolean(secureConnection);
            dos.writeBoolean(silent);
            dos.writeInt(maxRetries);
            dos.writeInt(connectTimeout);
            dos.writeInt(readTimeout);
            dos.writeInt(writeTimeout);
            dos.writeInt(keepAlive);
            dos.writeInt(pollRate);
            dos.writeInt(backoff);
            dos.writeInt(burst);
            dos.writeUTF(authToken);
            dos.writeBoolean(verified);
            dos.writeInt(lastErrorCode);
            dos.writeInt(maxMessageSize);
            dos.writeUTF(pushToken);
            dos.writeBoolean(purgeOld);
            dos.writeBoolean(confirmed);
            dos.writeBoolean(backup);
            dos.writeLong(lastBackup);
            // Pushes any bytes still held by the data stream into baos before it is copied.
            dos.flush();
            ret = baos.toByteArray();
            // toByteArray returned a copy, so clearing baos here leaves ret intact.
            baos.reset();
        } catch (IOException e) {
        }
        return ret;
    }
}
