package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a byte stream into fields at a delimiter byte and decodes each field as UTF-8.
 */
public final class LineReader {
    
    /**
     * Input stream to read
     */
    public InputStream input;
    
    /**
     * Read buffer
     */
    public byte[] buffer;
    
    /**
     * Where the next search for a delimiter starts within buffer.
     */
    public int position = 0;
    
    /**
     * Number of bytes in buffer from the last read. It is -1 before fill and after end of stream.
     */
    public int length = -1;
    
    /**
     * Index of the last delimiter consumed. The next field starts at lineEnd + 1.
     */
    public int lineEnd = -1;
    
    /**
     * An line delimiter (byte)
     */
    public final byte delimiter;
    
    /**
     * Charset used to decode the strings.
     */
    private String charset = "UTF-8";
    
    /**
     * Collects the part of a field that was split across two buffer reads.
     */
    public ByteArrayOutputStream pending = new ByteArrayOutputStream(80);
    
    /**
     * Constructor
     * 
     * @param inputStream
     * @param size
     * @param delimiterByte
     * @throws Exception if some problem will occur.
     */
    public LineReader(InputStream inputStream, int size, byte delimiterByte) throws Exception {
        super();
        this.input = inputStream; 
        this.buffer = new byte[size];
        this.delimiter = delimiterByte;
    }
    
    public final void fill() throws IOException {
        this.length = this.input.read(buffer);
        // An empty stream is an error here, not an empty result.
        if (length < 0)
            throw new EOFException("File empty !");
    }
    
    /**
     * Returns the next field without its delimiter. The final field may lack a delimiter. Returns
     * null once the stream is exhausted, or if the final field is empty.
     */
    public final String readString() throws IOException {
        
        String result = null;
        
        int index = -1;
        boolean pendingFlag = false;
        
        while (this.length > - 1 && index < 0) {
            
            
            // if index is not found it will return -1.
            if ((index = indexOfByte(this.buffer, this.delimiter, this.position, this.length)) < 0)
            {
                // No delimiter is left, so the unread tail is saved and the buffer is refilled
                // from index 0.
                this.pending.write(this.buffer, this.lineEnd + 1, this.length - this.lineEnd - 1);
                
                this.length = this.input.read(this.buffer);
                
                this.position = 0;
                this.lineEnd = -1;
                
                if (this.length < 0)  
                { // getting the last string.  
                    String pendingString = new String(this.pending.toByteArray(), charset);
                    this.pending.reset();
                    result = pendingString.length() > 0? pendingString : null;
                }
                else
                    pendingFlag = true;
            }
            else if (pendingFlag) // if it's we have a pending string and not the first in the run.  
            { 
                pendingFlag = false;
                this.pending.write(this.buffer, 0, index);
                String pendingString = new String(this.pending.toByteArray(), charset);
                this.pending.reset();
                result = pendingString;
                this.lineEnd = index;
            }
            else 
            {
                result = new String(this.buffer, this.lineEnd + 1, index - this.lineEnd - 1, charset);
                this.lineEnd = index;
            }
            
            // saving current position, anyway.
            this.position = index + 1;
        }
        
        return result;
        
    }
    
    public final void close() throws IOException {
        this.input.close();
        this.pending.reset();
    }
    
    // Returns the index of b in buf between start (inclusive) and end (exclusive), or -1
    private static int indexOfByte(byte[] buf, byte b, int start, int end) {
        int index = -1;
        int i = start;
        while (i < end) {
            if (buf[i] == b) {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }

}
