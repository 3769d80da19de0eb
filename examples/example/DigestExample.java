/*
 * Example caller of the security library (net.selladex): prints the MD2, MD5, SHA-1 and RIPEMD-160
 * digests of the text given as argument, each computed on a caller-held state array.
 */
package example;

import net.selladex.BlockCipher;
import net.selladex.Digest;
import net.selladex.Md5Core;
import net.selladex.RipeMd160;

import java.math.BigInteger;

public class DigestExample {

  public static void main (String[] args) {
    byte[] data = args[0].getBytes();
    int[] state = new int[81];
    byte[] out = new byte[20];
    BlockCipher.reset(state);
    BlockCipher.update(state, data, 0, data.length);
    BlockCipher.finish(state, out, 0);
    print("MD2", out, 16);
    Md5Core.initState(state);
    Md5Core.update(state, data, 0, data.length);
    Md5Core.finish(state, out, 0);
    print("MD5", out, 16);
    Digest.init(state);
    Digest.update(state, data, 0, data.length);
    Digest.finish(state, out, 0);
    print("SHA-1", out, 20);
    RipeMd160.init(state);
    RipeMd160.update(state, data, 0, data.length);
    RipeMd160.finish(state, out, 0);
    print("RIPEMD-160", out, 20);
  }

  private static void print (String name, byte[] digest, int length) {
    System.out.println(name + " " + String.format("%0" + 2 * length + "x", new BigInteger(1, java.util.Arrays.copyOf(digest, length))));
  }
}
