package net.selladex;

/**
 * This class implements a 16 byte message digest. All state is kept
 *  in an int array of at least 81 elements supplied by the caller.
 */
public final class BlockCipher
{
   //Constants. 
   private static int      initialized = 0;
   private static byte[]   sBox  = new byte[256];
   private static String   tableSource = "";

   /**
    * This method is used to init the static tables.
    */
   private static void initTables() {
      int i;
      i = 256;
	   do {
	      sBox[--i] = (byte)tableSource.charAt(i);
	   } while (i != 0);
      initialized = 1; //Global flag.
	}

   /**
    * This method processes one 16 byte block of the data array.
    * Positions of the data array serve the following functions:
    * <ul>
    *    <li>Input block @ indices 0-15.</li>
    *    <li>Checksum @ indices 16-31.</li>
    *    <li>Digest state @ indices 32-79.</li>
    *    <li>Number of buffered input bytes @ position 80.</li>
    * </ul>
    */
   private static void transform(int[] e) {
      //Declare local bindings.
      int    i = 0, c = 32;
      int    direction = 16;
      int    round = 0;
      byte   data;
      byte   lastIndex  = (byte)e[31];
      //Fill the state and update the checksum.
      do {
         data = (byte) e[i];
         e[c+16] = data & 0xFF;
         e[c+32] = (data ^ ((byte) e[c])) & 0xFF;
         c++;
         e[direction] ^= sBox[(data ^ lastIndex) & 0xFF] & 0xFF;
         lastIndex = (byte) e[direction++]; //Update last index.
      } while (++i != 16);
      //Now, perform actual encoding.
      byte cipherIndex = 0;
      do {
         int pass = 48;
         i = 32;
         do {
            e[i] ^= sBox[cipherIndex & 0xFF] & 0xFF;
            cipherIndex = (byte) e[i++];
         } while (--pass != 0);
         cipherIndex += (byte)(round & 0xFF); 
      } while (++round != 18);
   }

   /**
    * This method is required to reset the computation for use in a new digest.
    *
    *@params  e   := the all inclusive arrange containing the cipher data
    */
   public static void reset(int[] e) {
      int c;
      if (initialized == 0) {
		   initTables();
		}
      e[80] = 0; /* Start chaining. */

      //Clear the digest state.
      c = 32;
      for (int pass = 48; pass > 0; pass--) {
         e[c++] = 0;
      }
      //Clear the checksum.
      c = 16;
      for (int pass = 16; pass > 0; pass--) {
         e[c++] = 0;
      }
   }

   /**
    * This method is used to update the digest. The input bytes are
    *  provided here, and the offset position is defined as well.
    *  If the number of bytes is 0, then the routine returns at once.
    *
    *@params  e     :=  the all inclusive arrange containing the cipher data
    *@params  in    :=  the array of input bytes to digest
    *@params  off   :=  the initial offset position
    *@params  size  :=  the size of data to digest
    */
	public static void update(int[] e, byte[] in, int off, int size) {
      int  i=0, t, s, c;

      /* Nothing to do for empty input. */
      if (size == 0) {
		   return;
		}
		i = e[80]; /* Get counter. */
      c = off;
		do {
			t = 16-e[80]; /* Find empty space. */
			s = t;
			if (t > size)
				s = size;
         for (int pass = s; pass > 0; pass--) {
			   e[i++] = in[c++] & 0xFF;
			}
			if (s < t) {
			   e[80] += s;
				return;
			}
			i = 0;
			e[80] = 0; //Start with new block.
         transform(e); /* Now, update digest. */
			size -= t;
		} while (size != 0);
   }

   /**
	 *  This method is used to signal the end of the digest. If a message
	 *  is passed for digest, you need to invoke the update method
	 *  before invoking this one to get a suitable result.
	 *
    *@params  e    :=  the entire arrange containing data of interest
    *@params  res   :=  the primitive byte array of results
    *@params  roff   :=  the result offset position
    */
   public static void finish(int[] e, byte[] res, int roff) {
      int i, t, b;
      i = e[80];
      b = 16;
      t = 16 - i; //Get needed padding.
      /* Write padding. */
      for (int pass = t; pass > 0; pass--) {
         e[i++] = t;
      }
      transform(e);
      i = 0;
      for (int pass=16; pass > 0; pass--) {
         e[i] = e[b+i]; //Move checksum into the input block.
         i++;
      }
      /* Call the functor one more time on results. */
      transform(e);
      b = 0;
      for (int pass=16; pass > 0; pass--) {
         res[roff+b] = (byte) e[32+b];
         b++;
      }
   }
}
