package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

/**
 * <p>
 * A general HTTP client for device activation and upgrade.
 * </p>
 */
public final class OtaHttpClient {

	/**
	 * The connection being utilized.
	 */
	public HttpConnection connection = null;

	/**
	 * The stream for data movement toward the server.
	 */
	public OutputStream output = null;

	/**
	 * The stream for data movement from the server.
	 */
	public InputStream input = null;

	/**
	 * The return code from the server of the most recent request.
	 */
	public int responseCode = -1;

	/**
	 * Request header: name of HTTP method (default: 'POST').
	 */
	public String method = "POST";

	/**
	 * Request header: content type of the message payload
	 * (default: 'text/x-visto-ota-activation; charset=utf-8').
	 */
	public String contentType = "text/x-visto-ota-activation; charset=utf-8";

	/**
	 * When set, HTTP 403 responses are read like 200 and
	 * redirects are not followed.
	 */
	public boolean strict = true;

	/**
	 * Download target URL, as in "http://www.google.com"
	 */
	public String url;

	/**
	 * Response headers of the last successfully read response. Each entry
	 * has both key and value of type java.lang.String.
	 */
	public Hashtable headers = null;

	/**
	 * Whether to use the 'HTTPS' protocol.
	 */
	public boolean secure = false;

	/**
	 * Built once in the static block below and sent with every request.
	 */
	private static String userAgent;

	/**
	 * Construct a new HTTP client for Visto activation.
	 */
	public OtaHttpClient( Config settings) {

	}
	
	/**
	 * Upgrade mode follows redirects and treats 403 as an error instead of reading it as a
	 * response.
	 */
	public final void setUpgradeMode() {
		contentType = "text/x-visto-ota-upgrade; charset=utf-8";
		strict = false;
		method = "GET";
	}

	/**
	 * This only ever sets secure to true. The prefix check is case-sensitive.
	 */
	public final void setUrl(String httpUrl) {
		url = httpUrl;
		if (url.startsWith("https")) {
			secure = true;
		}
	}

	/**
	 * Open HTTP connection if it's not already open. The caller should call
	 * setUrl(String) at least once before invoking open(), although this is not
	 * enforced. Meanwhile, setUrl(String) is not called by this method.
	 *
	 * @throws IOException
	 *             if HTTP connection cannot be established
	 */
	private void open() throws IOException {
		// Headers are set only when a new connection opens, so later changes to method or
		// contentType apply only after the connection is closed.
		if (connection == null) {
			if (secure) {
				// The third argument asks the connection to throw on timeouts.
				connection = (HttpsConnection) Connector.open(url, Connector.READ_WRITE, true);
			} else {
				connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			}
			// initialize headers
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent",userAgent);
			connection.setRequestProperty("Content-Type",contentType);
			connection.setRequestProperty("Connection", "close");
		}
	}

	/**
	 * <p>
	 * Send a buffer-full of data to the server. The content-type of the
	 * request is determined by the HTTP 'Content-Type' field, as previously
	 * set.
	 * </p>
	 */
	public final boolean send(byte[] buf, int len) throws ProtocolException {
		try {
			open();
			// The output stream is closed right after writing, so each open connection sends
			// exactly one body.
			output = connection.openOutputStream();
			output.write(buf,0,len);
			output.close();
			output = null;
			return true;
		} catch (SecurityException se) {
			// Failures are mapped by kind: security 162, no connection 163, anything else 108.
			throw new ProtocolException(162,se.getMessage());
		} catch (ConnectionNotFoundException cnfe) {
			throw new ProtocolException(163,cnfe.getMessage());
		} catch (Exception e) {
			throw new ProtocolException(108,e.getMessage());
		}
	}

	/**
	 * Receive the server response. The response is assumed to fit in main
	 * memory and the content length of the primary response, if delivered, must
	 * agree with the number of bytes received.
	 *
	 * @return a byte-array of the response data (MIME type is unspecified).
	 * @throws ProtocolException
	 *             on an HTTP error response, if the content received does not
	 *             match the stated content length, or if the HTTP response
	 *             stream has some other I/O failure
	 */
	public final byte[] receive() throws ProtocolException {
		try {
			open();
			// Replaced on every call, so a failed receive leaves an empty table.
			headers = new Hashtable();
			input = connection.openInputStream();
			long len = connection.getLength();
			responseCode = connection.getResponseCode();
			// 200 is always accepted. 403 is accepted only in strict mode.
			if (responseCode != 200 && (responseCode != 403 || !strict)) {
				switch (responseCode) {
				case 301:
				case 302:
				case 303:
				case 307:
					// The redirected request sends an empty body, and its response becomes the
					// result of this call.
					if (!strict) { // only follow redirects when not strict
						url = connection.getHeaderField("Location");
						StringBuffer newTarget = new StringBuffer();
						if (url != null && (url.startsWith("/"))) {
							if (secure) {
								newTarget.append("https://");
							} else {
								newTarget.append("http://");
							}
							newTarget.append(connection.getHost());
							newTarget.append(':');
							newTarget.append(connection.getPort());
							newTarget.append(url);
							url = newTarget.toString();
						}
						closeStreams();
						// New server:
						setUrl(url);
						open();
						String empty = "";
						byte[] ebuf = empty.getBytes("UTF-8");
						send(ebuf, ebuf.length);
						return receive();
					}
					break;
				// A 400, or a redirect while strict, falls through to a 603 after the streams are
				// closed.
				case 400:
					break;
				case 500:
					closeStreams();
					throw new ProtocolException(605);
				case 503:
					closeStreams();
					throw new ProtocolException(604);
				default:
					closeStreams();
					throw new ProtocolException(606);
				} // switching error response codes
				closeStreams();
				throw new ProtocolException(603);
			}
			// a length of -1 means the length is not known
			if (len != 0 && len >= -1) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int i;
				String key, value;
				while ((i = input.read()) != -1) {
					buffer.write(i);
				}
				byte[] data2 = buffer.toByteArray();
				int got = data2.length;
				i = 0;
				// Header indexes are read from 0 until the first null value.
				while ((value = connection.getHeaderField(i)) != null) {
					key = connection.getHeaderFieldKey(i);
					headers.put(key, value);
					i++;
				}
				buffer.close();
				// When the server stated a length, the byte count must match it exactly.
				if (len != -1 && got != len) {
					throw new ProtocolException(602);
				}
				// close streams before they are forgotten
				closeStreams();
				return data2;
			}
			throw new ProtocolException(602);
		} catch (java.io.IOException e) {
			// Any I/O failure, including one raised while closing, becomes 601.
			throw new ProtocolException(601, e.getMessage());
		}
	}

	/**
	 * Each reference is nulled once it is closed, so calling this again is harmless.
	 */
	private void closeStreams() throws java.io.IOException {
		if (output != null) {
			output.close();
			output = null;
		}
		if (input != null) {
			input.close();
			input = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
	
	public final void closeQuietly() {
		try { closeStreams(); } catch (java.io.IOException fe) {}
	}
	
	static {
		String profiles = System.getProperty("microedition.profiles");
		String config = System.getProperty("microedition.configuration");
		// For example: "VMTC 123 (JAV; Profile/MIDP-2.0 Configuration/CLDC-1.1 )". A missing
		// property appears as "null".
		String buildId = Visto.getInstance().getAppProperty("VistoBuildNumber");
		userAgent = "VMTC " + buildId + " (JAV; Profile/" + profiles + " Configuration/" + config + " )";
	}	
}
