/*
 * Hashes input by collecting bytes into a four-byte block and handing each full block to the
 * subclass's processBlock. Callers feed data through updateByte or updateBytes, then call finish.
 * finish pads the input, passes the bit length to processLength and ends with processFinalBlock.
 * reset clears the count and buffer so the object can be reused.
 */
package unnamed;

public abstract class DigestBase implements Digest {
   /**
    * The array length sets the block size used everywhere below, so a block is four bytes.
    */
   private byte [] buffer = new byte [4];
   private int bufferPos = 0;
   /**
    * Counts input bytes only; finish reads it before padding, so the padding is never included.
    */
   private long byteCount;

   /**
    * Blocks are processed only when the fourth byte arrives, so up to three bytes can wait in the
    * buffer between calls.
    */
   public final void updateByte (byte b) {
      this.buffer [this.bufferPos++] = b;
      if (this.bufferPos == this.buffer.length) {
         processBlock (this.buffer, 0);
         this.bufferPos = 0;
      }
      this.byteCount += 1;
   }

   public final void updateBytes (byte[] buffer, int offset, int length) {
      // Process unaligned input.
      while ((this.bufferPos != 0) && (length > 0)) {
         updateByte (buffer [offset++]); // Will advance this.bufferPos
         length--;
      }
      // Process aligned input.
      while (length > this.buffer.length) {
         processBlock (buffer, offset);
         offset += this.buffer.length;
         length -= this.buffer.length;
         this.byteCount += this.buffer.length;
      }
      // Process trailing input.
      while (length > 0) {
         updateByte (buffer [offset++]); // Will advance this.bufferPos
         length--;
      }
   }

   public final void finish () {
      // Record bit length of input.
      long bitCount = this.byteCount << 3;
      updateByte ((byte) 0x80);
      // Zero-fills until a block has been processed. With 3 bytes pending, the 0x80 completes the
      // block and no zeros follow. With 0 pending, three zeros follow the 0x80.
      while (this.bufferPos != 0)
         updateByte ((byte) 0);
      processLength (bitCount);
      processFinalBlock ();
   }

   public void reset () {
      this.byteCount = 0;
      this.bufferPos = 0;
      for (int i = 0 ; i < this.buffer.length ; i++)
         this.buffer [i] = 0;
   }

   public abstract void processBlock (byte[] buffer, int offset);
   public abstract void processLength (long length);
   public abstract void processFinalBlock ();
}
