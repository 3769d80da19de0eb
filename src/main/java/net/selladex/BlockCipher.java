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
   // S-box from the digits of pi (RFC 1319)
   private static String   tableSource =
      "\051\056\103\311\242\330\174\001\075\066\124\241\354\360\006\023\142\247\005\363\300\307\163\214\230\223\053\331\274\114\202\312" +
      "\036\233\127\074\375\324\340\026\147\102\157\030\212\027\345\022\276\116\304\326\332\236\336\111\240\373\365\216\273\057\356\172" +
      "\251\150\171\221\025\262\007\077\224\302\020\211\013\042\137\041\200\177\135\232\132\220\062\047\065\076\314\347\277\367\227\003" +
      "\377\031\060\263\110\245\265\321\327\136\222\052\254\126\252\306\117\270\070\322\226\244\175\266\166\374\153\342\234\164\004\361" +
      "\105\235\160\131\144\161\207\040\206\133\317\145\346\055\250\002\033\140\045\255\256\260\271\366\034\106\141\151\064\100\176\017" +
      "\125\107\243\043\335\121\257\072\303\134\371\316\272\305\352\046\054\123\015\156\205\050\204\011\323\337\315\364\101\201\115\122" +
      "\152\334\067\310\154\301\253\372\044\341\173\010\014\275\261\112\170\210\225\213\343\143\350\155\351\313\325\376\073\000\035\071" +
      "\362\357\267\016\146\130\320\344\246\167\162\370\353\165\113\012\061\104\120\264\217\355\037\032\333\231\215\063\237\021\203\024";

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
   private static void transform(int[] state) {
      //Declare local bindings.
      int    i = 0, c = 32;
      int    checksumPos = 16;
      int    round = 0;
      byte   data;
      byte   lastIndex  = (byte)state[31];
      //Fill the state and update the checksum.
      do {
         data = (byte) state[i];
         state[c+16] = data & 0xFF;
         state[c+32] = (data ^ ((byte) state[c])) & 0xFF;
         c++;
         state[checksumPos] ^= sBox[(data ^ lastIndex) & 0xFF] & 0xFF;
         lastIndex = (byte) state[checksumPos++]; //Update last index.
      } while (++i != 16);
      //Now, perform actual encoding.
      byte cipherIndex = 0;
      do {
         int pass = 48;
         i = 32;
         do {
            state[i] ^= sBox[cipherIndex & 0xFF] & 0xFF;
            cipherIndex = (byte) state[i++];
         } while (--pass != 0);
         cipherIndex += (byte)(round & 0xFF); 
      } while (++round != 18);
   }

   /**
    * This method is required to reset the computation for use in a new digest.
    *
    *@params  state   := the all inclusive arrange containing the cipher data
    */
   public static void reset(int[] state) {
      int c;
      if (initialized == 0) {
		   initTables();
		}
      state[80] = 0; /* Start chaining. */

      //Clear the digest state.
      c = 32;
      for (int pass = 48; pass > 0; pass--) {
         state[c++] = 0;
      }
      //Clear the checksum.
      c = 16;
      for (int pass = 16; pass > 0; pass--) {
         state[c++] = 0;
      }
   }

   /**
    * This method is used to update the digest. The input bytes are
    *  provided here, and the offset position is defined as well.
    *  If the number of bytes is 0, then the routine returns at once.
    *
    *@params  state     :=  the all inclusive arrange containing the cipher data
    *@params  in    :=  the array of input bytes to digest
    *@params  off   :=  the initial offset position
    *@params  size  :=  the size of data to digest
    */
	public static void update(int[] state, byte[] in, int off, int size) {
      int  i=0, space, take, pos;

      /* Nothing to do for empty input. */
      if (size == 0) {
		   return;
		}
		i = state[80]; /* Get counter. */
      pos = off;
		do {
			space = 16-state[80]; /* Find empty space. */
			take = space;
			if (space > size)
				take = size;
         for (int pass = take; pass > 0; pass--) {
			   state[i++] = in[pos++] & 0xFF;
			}
			if (take < space) {
			   state[80] += take;
				return;
			}
			i = 0;
			state[80] = 0; //Start with new block.
         transform(state); /* Now, update digest. */
			size -= space;
		} while (size != 0);
   }

   /**
	 *  This method is used to signal the end of the digest. If a message
	 *  is passed for digest, you need to invoke the update method
	 *  before invoking this one to get a suitable result.
	 *
    *@params  state    :=  the entire arrange containing data of interest
    *@params  res   :=  the primitive byte array of results
    *@params  roff   :=  the result offset position
    */
   public static void finish(int[] state, byte[] res, int roff) {
      int i, pad, b;
      i = state[80];
      b = 16;
      pad = 16 - i; //Get needed padding.
      /* Write padding. */
      for (int pass = pad; pass > 0; pass--) {
         state[i++] = pad;
      }
      transform(state);
      i = 0;
      for (int pass=16; pass > 0; pass--) {
         state[i] = state[b+i]; //Move checksum into the input block.
         i++;
      }
      /* Call the functor one more time on results. */
      transform(state);
      b = 0;
      for (int pass=16; pass > 0; pass--) {
         res[roff+b] = (byte) state[32+b];
         b++;
      }
   }
}
