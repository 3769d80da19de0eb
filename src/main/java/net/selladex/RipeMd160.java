/*
 * Computes a RIPEMD-160 digest in steps, keeping all state in a caller-owned int array, so one
 * array carries one hash in progress and the class holds none of its own. init loads the chaining
 * words and clears the counters. update may then be called any number of times to append bytes,
 * and finish pads the message, adds the bit count and writes 20 digest bytes. update and finish
 * pack bytes into words 0-15 as little-endian words and call compress on each full 64-byte block,
 * which folds that block into words 16-20. finish zeroes the whole array, so init must run again
 * before the array is reused.
 */
package net.selladex;

/**
 * RIPEMD-160 working on a 24 word storage array:
 * words 0-15 hold the current message block, 16-20 the chaining values,
 * 21-22 the processed bit count (low, high) and 23 the number of buffered bytes.
 */
public class RipeMd160
{
	/**
	 * Mixes the 16 block words in storage[0..15] into the chaining words storage[16..20] through
	 * two separate lines of 80 steps each, both starting from the same chaining values, then adds
	 * both results into the chaining words. It reads words 0-15 but never writes them, and it
	 * leaves words 21-23 alone, so callers must load a complete block before calling.
	 */
	private static void compress( int[] storage )
	{
		// The b registers belong to the left line and the p registers to the parallel line. Values
		// are never shifted between registers after a step; the code renames them instead, so the
		// register updated in each step cycles a, e, d, c, b.
		int pa, pb, pc, pd, pe;
		int ba, bb, bc, bd, be;
		int sum;

		// left line
		ba = storage[ 16 ];
		bb = storage[ 17 ];
		bc = storage[ 18 ];
		bd = storage[ 19 ];
		be = storage[ 20 ];
		// Each step adds a bitwise mix of the other registers, one block word and a group constant
		// to one register. It rotates that register left and adds the register to be updated next,
		// then rotates the register updated two steps back left by 10. Here the mix is plain XOR
		// and no constant is added; this holds for the first 16 left steps and the last 16
		// parallel steps.
		ba += ( bb ^ bc ^ bd ) + storage[ 0 ];
		// A left rotation by n is built as x << n ORed with x >> (32 - n) masked to n bits, and
		// the mask clears the sign copies that the arithmetic >> brings in. Example for n = 11: x
		// = 0x80000000 gives 0 from the left shift and (x >> 21) & 2047 = 0x400, so the result is
		// 0x400.
		ba = ( ba << 11 | ( ba >> 21 & 2047 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ba ^ bb ^ bc ) + storage[ 1 ];
		be = ( be << 14 | ( be >> 18 & 16383 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( be ^ ba ^ bb ) + storage[ 2 ];
		bd = ( bd << 15 | ( bd >> 17 & 32767 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( bd ^ be ^ ba ) + storage[ 3 ];
		bc = ( bc << 12 | ( bc >> 20 & 4095 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( bc ^ bd ^ be ) + storage[ 4 ];
		bb = ( bb << 5 | ( bb >> 27 & 31 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( bb ^ bc ^ bd ) + storage[ 5 ];
		ba = ( ba << 8 | ( ba >> 24 & 255 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ba ^ bb ^ bc ) + storage[ 6 ];
		be = ( be << 7 | ( be >> 25 & 127 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( be ^ ba ^ bb ) + storage[ 7 ];
		bd = ( bd << 9 | ( bd >> 23 & 511 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( bd ^ be ^ ba ) + storage[ 8 ];
		bc = ( bc << 11 | ( bc >> 21 & 2047 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( bc ^ bd ^ be ) + storage[ 9 ];
		bb = ( bb << 13 | ( bb >> 19 & 8191 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( bb ^ bc ^ bd ) + storage[ 10 ];
		ba = ( ba << 14 | ( ba >> 18 & 16383 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ba ^ bb ^ bc ) + storage[ 11 ];
		be = ( be << 15 | ( be >> 17 & 32767 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( be ^ ba ^ bb ) + storage[ 12 ];
		bd = ( bd << 6 | ( bd >> 26 & 63 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( bd ^ be ^ ba ) + storage[ 13 ];
		bc = ( bc << 7 | ( bc >> 25 & 127 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( bc ^ bd ^ be ) + storage[ 14 ];
		bb = ( bb << 9 | ( bb >> 23 & 511 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( bb ^ bc ^ bd ) + storage[ 15 ];
		ba = ( ba << 8 | ( ba >> 24 & 255 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		// The second group of 16 left steps starts here. ((bb ^ bc) & ba) ^ bc takes each bit from
		// bb where ba has a 1 and from bc where ba has a 0. From this group on a constant is
		// added, and the block words are read in a permuted order instead of 0 to 15.
		be += ( ( bb ^ bc ) & ba ^ bc ) + storage[ 7 ] + 0x5a827999;
		be = ( be << 7 | ( be >> 25 & 127 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ba ^ bb ) & be ^ bb ) + storage[ 4 ] + 0x5a827999;
		bd = ( bd << 6 | ( bd >> 26 & 63 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( be ^ ba ) & bd ^ ba ) + storage[ 13 ] + 0x5a827999;
		bc = ( bc << 8 | ( bc >> 24 & 255 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bd ^ be ) & bc ^ be ) + storage[ 1 ] + 0x5a827999;
		bb = ( bb << 13 | ( bb >> 19 & 8191 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bc ^ bd ) & bb ^ bd ) + storage[ 10 ] + 0x5a827999;
		ba = ( ba << 11 | ( ba >> 21 & 2047 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( bb ^ bc ) & ba ^ bc ) + storage[ 6 ] + 0x5a827999;
		be = ( be << 9 | ( be >> 23 & 511 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ba ^ bb ) & be ^ bb ) + storage[ 15 ] + 0x5a827999;
		bd = ( bd << 7 | ( bd >> 25 & 127 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( be ^ ba ) & bd ^ ba ) + storage[ 3 ] + 0x5a827999;
		bc = ( bc << 15 | ( bc >> 17 & 32767 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bd ^ be ) & bc ^ be ) + storage[ 12 ] + 0x5a827999;
		bb = ( bb << 7 | ( bb >> 25 & 127 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bc ^ bd ) & bb ^ bd ) + storage[ 0 ] + 0x5a827999;
		ba = ( ba << 12 | ( ba >> 20 & 4095 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( bb ^ bc ) & ba ^ bc ) + storage[ 9 ] + 0x5a827999;
		be = ( be << 15 | ( be >> 17 & 32767 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ba ^ bb ) & be ^ bb ) + storage[ 5 ] + 0x5a827999;
		bd = ( bd << 9 | ( bd >> 23 & 511 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( be ^ ba ) & bd ^ ba ) + storage[ 2 ] + 0x5a827999;
		bc = ( bc << 11 | ( bc >> 21 & 2047 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bd ^ be ) & bc ^ be ) + storage[ 14 ] + 0x5a827999;
		bb = ( bb << 7 | ( bb >> 25 & 127 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bc ^ bd ) & bb ^ bd ) + storage[ 11 ] + 0x5a827999;
		ba = ( ba << 13 | ( ba >> 19 & 8191 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( bb ^ bc ) & ba ^ bc ) + storage[ 8 ] + 0x5a827999;
		be = ( be << 12 | ( be >> 20 & 4095 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		// The third left group mixes with (~x | y) ^ z, adds a third constant and reads the words
		// in another order.
		bd += ( ( ~ba | be ) ^ bb ) + storage[ 3 ] + 0x6ed9eba1;
		bd = ( bd << 11 | ( bd >> 21 & 2047 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~be | bd ) ^ ba ) + storage[ 10 ] + 0x6ed9eba1;
		bc = ( bc << 13 | ( bc >> 19 & 8191 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~bd | bc ) ^ be ) + storage[ 14 ] + 0x6ed9eba1;
		bb = ( bb << 6 | ( bb >> 26 & 63 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bc | bb ) ^ bd ) + storage[ 4 ] + 0x6ed9eba1;
		ba = ( ba << 7 | ( ba >> 25 & 127 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bb | ba ) ^ bc ) + storage[ 9 ] + 0x6ed9eba1;
		be = ( be << 14 | ( be >> 18 & 16383 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~ba | be ) ^ bb ) + storage[ 15 ] + 0x6ed9eba1;
		bd = ( bd << 9 | ( bd >> 23 & 511 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~be | bd ) ^ ba ) + storage[ 8 ] + 0x6ed9eba1;
		bc = ( bc << 13 | ( bc >> 19 & 8191 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~bd | bc ) ^ be ) + storage[ 1 ] + 0x6ed9eba1;
		bb = ( bb << 15 | ( bb >> 17 & 32767 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bc | bb ) ^ bd ) + storage[ 2 ] + 0x6ed9eba1;
		ba = ( ba << 14 | ( ba >> 18 & 16383 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bb | ba ) ^ bc ) + storage[ 7 ] + 0x6ed9eba1;
		be = ( be << 8 | ( be >> 24 & 255 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~ba | be ) ^ bb ) + storage[ 0 ] + 0x6ed9eba1;
		bd = ( bd << 13 | ( bd >> 19 & 8191 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~be | bd ) ^ ba ) + storage[ 6 ] + 0x6ed9eba1;
		bc = ( bc << 6 | ( bc >> 26 & 63 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~bd | bc ) ^ be ) + storage[ 13 ] + 0x6ed9eba1;
		bb = ( bb << 5 | ( bb >> 27 & 31 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bc | bb ) ^ bd ) + storage[ 11 ] + 0x6ed9eba1;
		ba = ( ba << 12 | ( ba >> 20 & 4095 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bb | ba ) ^ bc ) + storage[ 5 ] + 0x6ed9eba1;
		be = ( be << 7 | ( be >> 25 & 127 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~ba | be ) ^ bb ) + storage[ 12 ] + 0x6ed9eba1;
		bd = ( bd << 5 | ( bd >> 27 & 31 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		// The fourth left group is again a bitwise select of the form ((x ^ y) & s) ^ y, with the
		// selector taken from a different register than in the second group and a fourth constant.
		bc += ( ( bd ^ be ) & ba ^ be ) + storage[ 1 ] + 0x8f1bbcdc;
		bc = ( bc << 11 | ( bc >> 21 & 2047 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bc ^ bd ) & be ^ bd ) + storage[ 9 ] + 0x8f1bbcdc;
		bb = ( bb << 12 | ( bb >> 20 & 4095 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bb ^ bc ) & bd ^ bc ) + storage[ 11 ] + 0x8f1bbcdc;
		ba = ( ba << 14 | ( ba >> 18 & 16383 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ba ^ bb ) & bc ^ bb ) + storage[ 10 ] + 0x8f1bbcdc;
		be = ( be << 15 | ( be >> 17 & 32767 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( be ^ ba ) & bb ^ ba ) + storage[ 0 ] + 0x8f1bbcdc;
		bd = ( bd << 14 | ( bd >> 18 & 16383 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( bd ^ be ) & ba ^ be ) + storage[ 8 ] + 0x8f1bbcdc;
		bc = ( bc << 15 | ( bc >> 17 & 32767 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bc ^ bd ) & be ^ bd ) + storage[ 12 ] + 0x8f1bbcdc;
		bb = ( bb << 9 | ( bb >> 23 & 511 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bb ^ bc ) & bd ^ bc ) + storage[ 4 ] + 0x8f1bbcdc;
		ba = ( ba << 8 | ( ba >> 24 & 255 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ba ^ bb ) & bc ^ bb ) + storage[ 13 ] + 0x8f1bbcdc;
		be = ( be << 9 | ( be >> 23 & 511 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( be ^ ba ) & bb ^ ba ) + storage[ 3 ] + 0x8f1bbcdc;
		bd = ( bd << 14 | ( bd >> 18 & 16383 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( bd ^ be ) & ba ^ be ) + storage[ 7 ] + 0x8f1bbcdc;
		bc = ( bc << 5 | ( bc >> 27 & 31 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( bc ^ bd ) & be ^ bd ) + storage[ 15 ] + 0x8f1bbcdc;
		bb = ( bb << 6 | ( bb >> 26 & 63 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( bb ^ bc ) & bd ^ bc ) + storage[ 14 ] + 0x8f1bbcdc;
		ba = ( ba << 8 | ( ba >> 24 & 255 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ba ^ bb ) & bc ^ bb ) + storage[ 5 ] + 0x8f1bbcdc;
		be = ( be << 6 | ( be >> 26 & 63 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( be ^ ba ) & bb ^ ba ) + storage[ 6 ] + 0x8f1bbcdc;
		bd = ( bd << 5 | ( bd >> 27 & 31 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( bd ^ be ) & ba ^ be ) + storage[ 2 ] + 0x8f1bbcdc;
		bc = ( bc << 12 | ( bc >> 20 & 4095 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		// The fifth left group uses (~x | y) ^ z with the operands arranged differently from the
		// third group and a fifth constant. After its last step the left result stays in ba..be
		// until the combine below.
		bb += ( ( ~be | bd ) ^ bc ) + storage[ 4 ] + 0xa953fd4e;
		bb = ( bb << 9 | ( bb >> 23 & 511 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bd | bc ) ^ bb ) + storage[ 0 ] + 0xa953fd4e;
		ba = ( ba << 15 | ( ba >> 17 & 32767 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bc | bb ) ^ ba ) + storage[ 5 ] + 0xa953fd4e;
		be = ( be << 5 | ( be >> 27 & 31 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~bb | ba ) ^ be ) + storage[ 9 ] + 0xa953fd4e;
		bd = ( bd << 11 | ( bd >> 21 & 2047 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~ba | be ) ^ bd ) + storage[ 7 ] + 0xa953fd4e;
		bc = ( bc << 6 | ( bc >> 26 & 63 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~be | bd ) ^ bc ) + storage[ 12 ] + 0xa953fd4e;
		bb = ( bb << 8 | ( bb >> 24 & 255 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bd | bc ) ^ bb ) + storage[ 2 ] + 0xa953fd4e;
		ba = ( ba << 13 | ( ba >> 19 & 8191 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bc | bb ) ^ ba ) + storage[ 10 ] + 0xa953fd4e;
		be = ( be << 12 | ( be >> 20 & 4095 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~bb | ba ) ^ be ) + storage[ 14 ] + 0xa953fd4e;
		bd = ( bd << 5 | ( bd >> 27 & 31 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~ba | be ) ^ bd ) + storage[ 1 ] + 0xa953fd4e;
		bc = ( bc << 12 | ( bc >> 20 & 4095 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~be | bd ) ^ bc ) + storage[ 3 ] + 0xa953fd4e;
		bb = ( bb << 13 | ( bb >> 19 & 8191 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );
		ba += ( ( ~bd | bc ) ^ bb ) + storage[ 8 ] + 0xa953fd4e;
		ba = ( ba << 14 | ( ba >> 18 & 16383 ) ) + be;
		bc = bc << 10 | ( bc >> 22 & 1023 );
		be += ( ( ~bc | bb ) ^ ba ) + storage[ 11 ] + 0xa953fd4e;
		be = ( be << 11 | ( be >> 21 & 2047 ) ) + bd;
		bb = bb << 10 | ( bb >> 22 & 1023 );
		bd += ( ( ~bb | ba ) ^ be ) + storage[ 6 ] + 0xa953fd4e;
		bd = ( bd << 8 | ( bd >> 24 & 255 ) ) + bc;
		ba = ba << 10 | ( ba >> 22 & 1023 );
		bc += ( ( ~ba | be ) ^ bd ) + storage[ 15 ] + 0xa953fd4e;
		bc = ( bc << 5 | ( bc >> 27 & 31 ) ) + bb;
		be = be << 10 | ( be >> 22 & 1023 );
		bb += ( ( ~be | bd ) ^ bc ) + storage[ 13 ] + 0xa953fd4e;
		bb = ( bb << 6 | ( bb >> 26 & 63 ) ) + ba;
		bd = bd << 10 | ( bd >> 22 & 1023 );

		// parallel line
		pa = storage[ 16 ];
		pb = storage[ 17 ];
		pc = storage[ 18 ];
		pd = storage[ 19 ];
		pe = storage[ 20 ];
		// The parallel line restarts from the unchanged chaining words, because the left line kept
		// its results in locals only. It applies the same step shape with the mixes in reverse
		// order: it opens with (~x | y) ^ z and ends with plain XOR and no constant, each group
		// using its own constant and word order.
		pa += ( ( ~pd | pc ) ^ pb ) + storage[ 5 ] + 1352829926;
		pa = ( pa << 8 | ( pa >> 24 & 255 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pc | pb ) ^ pa ) + storage[ 14 ] + 1352829926;
		pe = ( pe << 9 | ( pe >> 23 & 511 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pb | pa ) ^ pe ) + storage[ 7 ] + 1352829926;
		pd = ( pd << 9 | ( pd >> 23 & 511 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pa | pe ) ^ pd ) + storage[ 0 ] + 1352829926;
		pc = ( pc << 11 | ( pc >> 21 & 2047 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pe | pd ) ^ pc ) + storage[ 9 ] + 1352829926;
		pb = ( pb << 13 | ( pb >> 19 & 8191 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pd | pc ) ^ pb ) + storage[ 2 ] + 1352829926;
		pa = ( pa << 15 | ( pa >> 17 & 32767 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pc | pb ) ^ pa ) + storage[ 11 ] + 1352829926;
		pe = ( pe << 15 | ( pe >> 17 & 32767 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pb | pa ) ^ pe ) + storage[ 4 ] + 1352829926;
		pd = ( pd << 5 | ( pd >> 27 & 31 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pa | pe ) ^ pd ) + storage[ 13 ] + 1352829926;
		pc = ( pc << 7 | ( pc >> 25 & 127 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pe | pd ) ^ pc ) + storage[ 6 ] + 1352829926;
		pb = ( pb << 7 | ( pb >> 25 & 127 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pd | pc ) ^ pb ) + storage[ 15 ] + 1352829926;
		pa = ( pa << 8 | ( pa >> 24 & 255 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pc | pb ) ^ pa ) + storage[ 8 ] + 1352829926;
		pe = ( pe << 11 | ( pe >> 21 & 2047 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pb | pa ) ^ pe ) + storage[ 1 ] + 1352829926;
		pd = ( pd << 14 | ( pd >> 18 & 16383 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pa | pe ) ^ pd ) + storage[ 10 ] + 1352829926;
		pc = ( pc << 14 | ( pc >> 18 & 16383 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pe | pd ) ^ pc ) + storage[ 3 ] + 1352829926;
		pb = ( pb << 12 | ( pb >> 20 & 4095 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pd | pc ) ^ pb ) + storage[ 12 ] + 1352829926;
		pa = ( pa << 6 | ( pa >> 26 & 63 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		// The second parallel group uses a bitwise select, ((x ^ y) & s) ^ y, with its own
		// constant.
		pe += ( ( pa ^ pb ) & pc ^ pb ) + storage[ 6 ] + 0x5c4dd124;
		pe = ( pe << 9 | ( pe >> 23 & 511 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pe ^ pa ) & pb ^ pa ) + storage[ 11 ] + 0x5c4dd124;
		pd = ( pd << 13 | ( pd >> 19 & 8191 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pd ^ pe ) & pa ^ pe ) + storage[ 3 ] + 0x5c4dd124;
		pc = ( pc << 15 | ( pc >> 17 & 32767 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pc ^ pd ) & pe ^ pd ) + storage[ 7 ] + 0x5c4dd124;
		pb = ( pb << 7 | ( pb >> 25 & 127 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pb ^ pc ) & pd ^ pc ) + storage[ 0 ] + 0x5c4dd124;
		pa = ( pa << 12 | ( pa >> 20 & 4095 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pa ^ pb ) & pc ^ pb ) + storage[ 13 ] + 0x5c4dd124;
		pe = ( pe << 8 | ( pe >> 24 & 255 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pe ^ pa ) & pb ^ pa ) + storage[ 5 ] + 0x5c4dd124;
		pd = ( pd << 9 | ( pd >> 23 & 511 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pd ^ pe ) & pa ^ pe ) + storage[ 10 ] + 0x5c4dd124;
		pc = ( pc << 11 | ( pc >> 21 & 2047 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pc ^ pd ) & pe ^ pd ) + storage[ 14 ] + 0x5c4dd124;
		pb = ( pb << 7 | ( pb >> 25 & 127 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pb ^ pc ) & pd ^ pc ) + storage[ 15 ] + 0x5c4dd124;
		pa = ( pa << 7 | ( pa >> 25 & 127 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pa ^ pb ) & pc ^ pb ) + storage[ 8 ] + 0x5c4dd124;
		pe = ( pe << 12 | ( pe >> 20 & 4095 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pe ^ pa ) & pb ^ pa ) + storage[ 12 ] + 0x5c4dd124;
		pd = ( pd << 7 | ( pd >> 25 & 127 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pd ^ pe ) & pa ^ pe ) + storage[ 4 ] + 0x5c4dd124;
		pc = ( pc << 6 | ( pc >> 26 & 63 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pc ^ pd ) & pe ^ pd ) + storage[ 9 ] + 0x5c4dd124;
		pb = ( pb << 15 | ( pb >> 17 & 32767 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pb ^ pc ) & pd ^ pc ) + storage[ 1 ] + 0x5c4dd124;
		pa = ( pa << 13 | ( pa >> 19 & 8191 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pa ^ pb ) & pc ^ pb ) + storage[ 2 ] + 0x5c4dd124;
		pe = ( pe << 11 | ( pe >> 21 & 2047 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		// The third parallel group uses (~x | y) ^ z, like the third left group, but with a
		// different constant and word order.
		pd += ( ( ~pa | pe ) ^ pb ) + storage[ 15 ] + 0x6d703ef3;
		pd = ( pd << 9 | ( pd >> 23 & 511 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pe | pd ) ^ pa ) + storage[ 5 ] + 0x6d703ef3;
		pc = ( pc << 7 | ( pc >> 25 & 127 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pd | pc ) ^ pe ) + storage[ 1 ] + 0x6d703ef3;
		pb = ( pb << 15 | ( pb >> 17 & 32767 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pc | pb ) ^ pd ) + storage[ 3 ] + 0x6d703ef3;
		pa = ( pa << 11 | ( pa >> 21 & 2047 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pb | pa ) ^ pc ) + storage[ 7 ] + 0x6d703ef3;
		pe = ( pe << 8 | ( pe >> 24 & 255 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pa | pe ) ^ pb ) + storage[ 14 ] + 0x6d703ef3;
		pd = ( pd << 6 | ( pd >> 26 & 63 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pe | pd ) ^ pa ) + storage[ 6 ] + 0x6d703ef3;
		pc = ( pc << 6 | ( pc >> 26 & 63 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pd | pc ) ^ pe ) + storage[ 9 ] + 0x6d703ef3;
		pb = ( pb << 14 | ( pb >> 18 & 16383 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pc | pb ) ^ pd ) + storage[ 11 ] + 0x6d703ef3;
		pa = ( pa << 12 | ( pa >> 20 & 4095 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pb | pa ) ^ pc ) + storage[ 8 ] + 0x6d703ef3;
		pe = ( pe << 13 | ( pe >> 19 & 8191 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pa | pe ) ^ pb ) + storage[ 12 ] + 0x6d703ef3;
		pd = ( pd << 5 | ( pd >> 27 & 31 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( ~pe | pd ) ^ pa ) + storage[ 2 ] + 0x6d703ef3;
		pc = ( pc << 14 | ( pc >> 18 & 16383 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( ~pd | pc ) ^ pe ) + storage[ 10 ] + 0x6d703ef3;
		pb = ( pb << 13 | ( pb >> 19 & 8191 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( ~pc | pb ) ^ pd ) + storage[ 0 ] + 0x6d703ef3;
		pa = ( pa << 13 | ( pa >> 19 & 8191 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( ~pb | pa ) ^ pc ) + storage[ 4 ] + 0x6d703ef3;
		pe = ( pe << 7 | ( pe >> 25 & 127 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( ~pa | pe ) ^ pb ) + storage[ 13 ] + 0x6d703ef3;
		pd = ( pd << 5 | ( pd >> 27 & 31 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		// The fourth parallel group uses a bitwise select again with its own constant.
		pc += ( ( pe ^ pa ) & pd ^ pa ) + storage[ 8 ] + 0x7a6d76e9;
		pc = ( pc << 15 | ( pc >> 17 & 32767 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pd ^ pe ) & pc ^ pe ) + storage[ 6 ] + 0x7a6d76e9;
		pb = ( pb << 5 | ( pb >> 27 & 31 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pc ^ pd ) & pb ^ pd ) + storage[ 4 ] + 0x7a6d76e9;
		pa = ( pa << 8 | ( pa >> 24 & 255 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pb ^ pc ) & pa ^ pc ) + storage[ 1 ] + 0x7a6d76e9;
		pe = ( pe << 11 | ( pe >> 21 & 2047 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pa ^ pb ) & pe ^ pb ) + storage[ 3 ] + 0x7a6d76e9;
		pd = ( pd << 14 | ( pd >> 18 & 16383 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pe ^ pa ) & pd ^ pa ) + storage[ 11 ] + 0x7a6d76e9;
		pc = ( pc << 14 | ( pc >> 18 & 16383 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pd ^ pe ) & pc ^ pe ) + storage[ 15 ] + 0x7a6d76e9;
		pb = ( pb << 6 | ( pb >> 26 & 63 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pc ^ pd ) & pb ^ pd ) + storage[ 0 ] + 0x7a6d76e9;
		pa = ( pa << 14 | ( pa >> 18 & 16383 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pb ^ pc ) & pa ^ pc ) + storage[ 5 ] + 0x7a6d76e9;
		pe = ( pe << 6 | ( pe >> 26 & 63 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pa ^ pb ) & pe ^ pb ) + storage[ 12 ] + 0x7a6d76e9;
		pd = ( pd << 9 | ( pd >> 23 & 511 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pe ^ pa ) & pd ^ pa ) + storage[ 2 ] + 0x7a6d76e9;
		pc = ( pc << 12 | ( pc >> 20 & 4095 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( ( pd ^ pe ) & pc ^ pe ) + storage[ 13 ] + 0x7a6d76e9;
		pb = ( pb << 9 | ( pb >> 23 & 511 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( ( pc ^ pd ) & pb ^ pd ) + storage[ 9 ] + 0x7a6d76e9;
		pa = ( pa << 12 | ( pa >> 20 & 4095 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( ( pb ^ pc ) & pa ^ pc ) + storage[ 7 ] + 0x7a6d76e9;
		pe = ( pe << 5 | ( pe >> 27 & 31 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( ( pa ^ pb ) & pe ^ pb ) + storage[ 10 ] + 0x7a6d76e9;
		pd = ( pd << 15 | ( pd >> 17 & 32767 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( ( pe ^ pa ) & pd ^ pa ) + storage[ 14 ] + 0x7a6d76e9;
		pc = ( pc << 8 | ( pc >> 24 & 255 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		// The last parallel group uses plain XOR with no constant, mirroring the first left group.
		pb += ( pc ^ pd ^ pe ) + storage[ 12 ];
		pb = ( pb << 8 | ( pb >> 24 & 255 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( pb ^ pc ^ pd ) + storage[ 15 ];
		pa = ( pa << 5 | ( pa >> 27 & 31 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( pa ^ pb ^ pc ) + storage[ 10 ];
		pe = ( pe << 12 | ( pe >> 20 & 4095 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( pe ^ pa ^ pb ) + storage[ 4 ];
		pd = ( pd << 9 | ( pd >> 23 & 511 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( pd ^ pe ^ pa ) + storage[ 1 ];
		pc = ( pc << 12 | ( pc >> 20 & 4095 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( pc ^ pd ^ pe ) + storage[ 5 ];
		pb = ( pb << 5 | ( pb >> 27 & 31 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( pb ^ pc ^ pd ) + storage[ 8 ];
		pa = ( pa << 14 | ( pa >> 18 & 16383 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( pa ^ pb ^ pc ) + storage[ 7 ];
		pe = ( pe << 6 | ( pe >> 26 & 63 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( pe ^ pa ^ pb ) + storage[ 6 ];
		pd = ( pd << 8 | ( pd >> 24 & 255 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( pd ^ pe ^ pa ) + storage[ 2 ];
		pc = ( pc << 13 | ( pc >> 19 & 8191 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( pc ^ pd ^ pe ) + storage[ 13 ];
		pb = ( pb << 6 | ( pb >> 26 & 63 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );
		pa += ( pb ^ pc ^ pd ) + storage[ 14 ];
		pa = ( pa << 5 | ( pa >> 27 & 31 ) ) + pe;
		pc = pc << 10 | ( pc >> 22 & 1023 );
		pe += ( pa ^ pb ^ pc ) + storage[ 0 ];
		pe = ( pe << 15 | ( pe >> 17 & 32767 ) ) + pd;
		pb = pb << 10 | ( pb >> 22 & 1023 );
		pd += ( pe ^ pa ^ pb ) + storage[ 3 ];
		pd = ( pd << 13 | ( pd >> 19 & 8191 ) ) + pc;
		pa = pa << 10 | ( pa >> 22 & 1023 );
		pc += ( pd ^ pe ^ pa ) + storage[ 9 ];
		pc = ( pc << 11 | ( pc >> 21 & 2047 ) ) + pb;
		pe = pe << 10 | ( pe >> 22 & 1023 );
		pb += ( pc ^ pd ^ pe ) + storage[ 11 ];
		pb = ( pb << 11 | ( pb >> 21 & 2047 ) ) + pa;
		pd = pd << 10 | ( pd >> 22 & 1023 );

		// combine both lines into the chaining values
		sum = storage[ 17 ] + bc + pd;
		// Each new chaining word is one old chaining word plus one left register and one parallel
		// register, shifted by one position: word 16 gets old 17 + bc + pd, and word 20 gets old
		// 16 + bb + pc. The new word 16 is held in sum until the end because old word 16 is still
		// needed for word 20; writing it earlier would feed the new value into word 20.
		storage[ 17 ] = storage[ 18 ] + bd + pe;
		storage[ 18 ] = storage[ 19 ] + be + pa;
		storage[ 19 ] = storage[ 20 ] + ba + pb;
		storage[ 20 ] = storage[ 16 ] + bb + pc;
		storage[ 16 ] = sum;
	}

	/**
	 * Prepares a storage array for a new hash by setting the five starting chaining words that
	 * RIPEMD-160 defines and clearing the 64-bit bit count and the buffered byte count. The block
	 * words 0-15 are not cleared here.
	 */
	public static void init( int[] storage )
	{
		storage[ 16 ] = 1732584193;
		storage[ 17 ] = -271733879;
		storage[ 18 ] = -1732584194;
		storage[ 19 ] = 271733878;
		storage[ 20 ] = -1009589776;
		storage[ 21 ] = 0;
		storage[ 22 ] = 0;
		storage[ 23 ] = 0;
	}

	/**
	 * Appends datalength bytes from databuffer, starting at dataoffset; the caller must keep
	 * dataoffset + datalength within the array. The bit count in words 21-22 is raised first. Then
	 * any partial block left by earlier calls is topped up, every full 64-byte block is compressed
	 * straight from the input, and the last 0-63 bytes stay in words 0-15 with their count in word
	 * 23. Bytes are packed little-endian, with the first byte in the low 8 bits of a word.
	 */
	public static void update( int[] storage, byte[] databuffer, int dataoffset, int datalength )
	{
		int    inPos = dataoffset;
		int    buffered   = 0;
		int    partWord    = 0;
		int    partBytes    = 0;
		int    word  = 0;
		int    wordIndex    = 0;
		int    wordPos  = 0;
		int    groups    = 0;
		int    wordCount  = 0;
		int    tailBytes   = 0;
		int    remaining   = datalength;
		int    bits = 0;
		// An empty append changes nothing, not even the bit count.
		if( remaining == 0 )
		{
			return;
		}

		// The count grows by 8 bits per byte; for example, 100 bytes add 800.
		bits = remaining << 3;
		// Detects a carry out of the low 32-bit count by comparing the old and new low words as
		// unsigned values widened to long. The int addition wraps, so a smaller new value means
		// the count passed 2^32. Example: a low word of 0xFFFFFFF8 plus 16 wraps to 8, so the high
		// word in storage[22] goes up by one.
		if( ( storage[ 21 ] & 4294967295L ) > ( storage[ 21 ] + bits & 4294967295L ) )
		{
			storage[ 22 ]++;
		}
		storage[ 21 ] += bits;
		word = 0;
		wordIndex = 0;
		// The bytes must be merged into a partial block only when earlier calls left bytes
		// buffered. Otherwise the full blocks are read straight from the input by the loop further
		// down.
		if( storage[ 23 ] != 0 )
		{
			// partWord is the word holding the next free byte and partBytes is how many bytes of that
			// word are already used. Example: 23 buffered bytes gives word 5 with 3 bytes used.
			buffered = storage[ 23 ] & 127;
			partWord = buffered >> 2;
			partBytes = storage[ 23 ] & 3;
			// If the new bytes still do not complete 64, they are only buffered and the call
			// returns without compressing. Example: 23 buffered plus 40 new gives 63, which stays
			// in the buffer.
			if( storage[ 23 ] + remaining < 64 )
			{
				storage[ 23 ] += remaining;
				// At least one word boundary is crossed, so the partial word is completed, whole
				// words follow, and leftover bytes start a fresh word. Example: with 2 buffered
				// and 7 new, word 0 gets 2 more bytes, word 1 gets 4, word 2 gets the last 1, and
				// the count becomes 9.
				if( partBytes + remaining >= 4 )
				{
					// wordCount is the number of complete words after the append, and tailBytes is
					// the number of bytes in the word after them; both come from the new total.
					buffered = storage[ 23 ] & 255;
					tailBytes = buffered & 3;
					wordCount = buffered >> 2;
					word = storage[ partWord + 0 ];
					word = 0;
					// 4 - partBytes & 3 parses as (4 - partBytes) & 3, the number of bytes that
					// complete the partial word: partBytes 1, 2 and 3 need 3, 2 and 1 bytes, and
					// partBytes 0 maps to case 0, which reads all 4. The cases fall through on
					// purpose, so each label reads its byte and every lower one, building the new
					// bytes at the low end of word.
					switch( 4 - partBytes & 3 )
					{
					case 0:
					{
						word = ( databuffer[ inPos + 3 ] & 255 ) << 8 << 16;
					}
					case 3:
					{
						word |= ( databuffer[ inPos + 2 ] & 255 ) << 16;
					}
					case 2:
					{
						word |= ( databuffer[ inPos + 1 ] & 255 ) << 8 & 65535;
					}
					case 1:
					{
						word |= databuffer[ inPos ] & 255 & 65535;
					}
					}
					if( partBytes == 0 )
					{
						inPos += 4;
					}
					else
					{
						inPos += 4 - partBytes;
					}
					// Shifts the new bytes above the partBytes bytes already held and keeps those
					// old bytes with the mask ~(-1 << 8 * partBytes). Example: partBytes 1 gives
					// the mask 0xFF, so the old byte stays in bits 0-7 and the three new bytes
					// fill bits 8-31. partBytes 0 gives the mask 0, so the word is replaced whole.
					storage[ partWord + 0 ] = word << partBytes * 8 | storage[ partWord + 0 ] & ~( -1 << partBytes * 8 );
					wordPos = partWord + 1;
					// Whole words fill the slots after the completed word up to wordCount, each
					// read little-endian; for example, bytes 01 02 03 04 become 0x04030201.
					while( wordPos < wordCount )
					{
						word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
								| databuffer[ inPos ] & 255;
						inPos += 4;
						storage[ wordPos + 0 ] = word;
						wordPos++;
					}
					// Leftover 1-3 bytes go into a new word with zeros above them. finish depends
					// on those upper bytes being zero, because it ORs the 0x80 padding byte into
					// that word.
					if( tailBytes != 0 )
					{
						word = 0;
						switch( tailBytes )
						{
						case 3:
						{
							word = ( databuffer[ inPos + 2 ] & 255 ) << 16;
						}
						case 2:
						{
							word |= ( databuffer[ inPos + 1 ] & 255 ) << 8 & 65535;
						}
						case 1:
						{
							word |= databuffer[ inPos ] & 255 & 65535;
						}
						}
						storage[ wordPos + 0 ] = word;
					}
				}
				else
				{
					// Fewer than 4 - partBytes bytes arrive, so they are ORed into the current
					// partial word one at a time. Entering the fall-through chain at case
					// partBytes puts each byte in the next free byte position, and the chain stops
					// when remaining reaches zero. Example: with partBytes 1, two new bytes land
					// in bits 8-15 and 16-23.
					word = storage[ partWord + 0 ];
					switch( partBytes )
					{
					case 0:
					{
						// An empty slot (partBytes 0) is replaced by the byte instead of ORed, so
						// whatever the slot held before is dropped.
						word = ( databuffer[ inPos++ ] & 255 );
						if( --remaining == 0 )
						{
							break;
						}
					}
					case 1:
					{
						word |= ( databuffer[ inPos++ ] & 255 ) << 8;
						if( --remaining == 0 )
						{
							break;
						}
					}
					case 2:
					{
						word |= ( databuffer[ inPos++ ] & 255 ) << 16;
						if( --remaining == 0 )
						{
							break;
						}
					}
					case 3:
					{
						word |= ( databuffer[ inPos++ ] & 255 ) << 24;
					}
					}
					storage[ partWord + 0 ] = word;
				}
				return;
			}
			else
			{
				// The new bytes fill the block, so the partial word is completed the same way as
				// in the branch above. The slots after it, up to word 15, are filled from the
				// input, and the block is compressed.
				word = storage[ partWord + 0 ];
				word = 0;
				switch( 4 - partBytes & 3 )
				{
				case 0:
				{
					word = ( databuffer[ inPos + 3 ] & 255 ) << 8 << 16;
				}
				case 3:
				{
					word |= ( databuffer[ inPos + 2 ] & 255 ) << 16;
				}
				case 2:
				{
					word |= ( databuffer[ inPos + 1 ] & 255 ) << 8 & 65535;
				}
				case 1:
				{
					word |= databuffer[ inPos ] & 255 & 65535;
				}
				}
				if( partBytes == 0 )
				{
					inPos += 4;
				}
				else
				{
					inPos += 4 - partBytes;
				}
				storage[ partWord + 0 ] = word << partBytes * 8 | storage[ partWord + 0 ] & ~( -1 << partBytes * 8 );
				wordPos = partWord + 1;
				while( wordPos < 16 )
				{
					word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
							| databuffer[ inPos ] & 255;
					inPos += 4;
					storage[ wordPos + 0 ] = word;
					wordPos++;
				}
				// Subtracts the bytes just consumed, which is 64 minus the old buffered count;
				// storage[23] still holds that old count here, so it is reset only afterwards.
				// Example: 23 buffered and 50 new consume 41, leaving 9 for the tail code.
				remaining -= 64 - storage[ 23 ];
				compress( storage );
				storage[ 23 ] = 0;
			}
		}
		// Each full 64-byte block is loaded into words 0-15 as four groups of four words and
		// compressed at once; word 23 is not touched inside the loop.
		for( ; remaining >= 64; remaining -= 64 )
		{
			wordIndex = 0;
			groups = 4;
			while( groups != 0 )
			{
				word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
						| databuffer[ inPos ] & 255;
				inPos += 4;
				storage[ wordIndex++ ] = word;
				word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
						| databuffer[ inPos ] & 255;
				inPos += 4;
				storage[ wordIndex++ ] = word;
				word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
						| databuffer[ inPos ] & 255;
				inPos += 4;
				storage[ wordIndex++ ] = word;
				word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
						| databuffer[ inPos ] & 255;
				inPos += 4;
				storage[ wordIndex++ ] = word;
				groups--;
			}
			compress( storage );
		}
		// The last 0-63 bytes are buffered from word 0, because any earlier block is already
		// compressed, and their count goes to word 23. Example: 9 bytes give two full words plus
		// one byte in word 2.
		storage[ 23 ] = remaining & 255;
		wordPos = remaining >> 2;
		partBytes = remaining & 3;
		wordIndex = 0;
		while( wordIndex < wordPos )
		{
			word = ( databuffer[ inPos + 3 ] & 255 ) << 24 | ( databuffer[ inPos + 2 ] & 255 ) << 16 | ( databuffer[ inPos + 1 ] & 255 ) << 8
					| databuffer[ inPos ] & 255;
			inPos += 4;
			storage[ wordIndex + 0 ] = word;
			wordIndex++;
		}
		// The 1-3 tail bytes are packed the same way as in the buffered branch, falling through
		// from the highest byte down and leaving the upper bytes zero.
		if( partBytes != 0 )
		{
			word = 0;
			switch( partBytes )
			{
			case 3:
			{
				word = ( databuffer[ inPos + 2 ] & 255 ) << 16;
			}
			case 2:
			{
				word |= ( databuffer[ inPos + 1 ] & 255 ) << 8 & 65535;
			}
			case 1:
			{
				word |= databuffer[ inPos ] & 255 & 65535;
			}
			}
			storage[ wordIndex + 0 ] = word;
		}
	}

	/**
	 * Pads the buffered message, appends the 64-bit bit count and writes the five chaining words
	 * as 20 little-endian bytes at digestoffset, so digestbuffer needs 20 bytes from there. It
	 * then zeroes all 24 words, so the array holds no chaining values afterwards and init must run
	 * before another hash.
	 */
	public static void finish( int[] storage, byte[] digestbuffer, int digestoffset )
	{
		int n;
		int w;
		int markWord;
		// Padding is one 0x80 byte (-128 as a Java byte) right after the data, followed by zero
		// bytes.
		byte[] padding = { -128, 0, 0, 0 };
		n = storage[ 23 ];
		w = n >> 2;
		markWord = storage[ w + 0 ];
		// n & 3 is the number of data bytes in word w, and it decides where the 0x80 byte goes. 0
		// starts a fresh word 0x00000080, and 1, 2 and 3 OR it into bits 8-15, 16-23 and 24-31
		// over the data bytes already there. Example: 5 buffered bytes give w = 1, and that word
		// becomes its one data byte | 0x8000.
		switch( n & 3 )
		{
		case 0:
		{
			markWord = padding[ 3 ] << 24 | ( padding[ 2 ] & 255 ) << 16 | ( padding[ 1 ] & 255 ) << 8 | padding[ 0 ] & 255;
			break;
		}
		case 1:
		{
			markWord |= padding[ 2 ] << 24 | ( padding[ 1 ] & 255 ) << 16 | ( padding[ 0 ] & 255 ) << 8;
			break;
		}
		case 2:
		{
			markWord |= padding[ 1 ] << 24 | ( padding[ 0 ] & 255 ) << 16;
			break;
		}
		case 3:
		{
			// padding[0] is not masked here, but -128 shifted left by 24 still gives 0x80000000,
			// because the sign-extended bits fall off the top.
			markWord |= padding[ 0 ] << 24;
			break;
		}
		}
		storage[ w + 0 ] = markWord;
		w++;
		// The bit count needs words 14 and 15, which are bytes 56-63. With 56 or more data bytes
		// the 0x80 byte already sits at or past byte 56, so this block is zero-filled and
		// compressed, and a second block of padding only carries the count. Example: 60 bytes put
		// the 0x80 byte in word 15, leaving no room.
		if( storage[ 23 ] >= 56 )
		{
			while( w < 16 )
			{
				storage[ w + 0 ] = 0;
				w++;
			}
			compress( storage );
			w = 0;
		}
		// Zero words run up to word 13. For 55 data bytes nothing is cleared, because word 13
		// holds the last data bytes plus the 0x80 byte.
		while( w < 14 )
		{
			storage[ w + 0 ] = 0;
			w++;
		}
		// The low count word goes to word 14 and the high word to 15, giving the 64-bit count in
		// little-endian order. It counts message bits only, since the padding never passes through
		// update.
		storage[ 15 ] = storage[ 22 ];
		storage[ 14 ] = storage[ 21 ];

		compress( storage );
		// Each chaining word is written low byte first, so word 16 gives digest bytes 0-3 and word
		// 20 gives bytes 16-19.
		w = storage[ 16 ];
		digestbuffer[ digestoffset + 0 ] = ( byte ) ( w & 255 );
		digestbuffer[ digestoffset + 0 + 1 ] = ( byte ) ( w >> 8 & 255 );
		digestbuffer[ digestoffset + 0 + 2 ] = ( byte ) ( w >> 16 & 255 );
		digestbuffer[ digestoffset + 0 + 3 ] = ( byte ) ( w >> 24 & 255 );
		w = storage[ 17 ];
		digestbuffer[ digestoffset + 4 ] = ( byte ) ( w & 255 );
		digestbuffer[ digestoffset + 4 + 1 ] = ( byte ) ( w >> 8 & 255 );
		digestbuffer[ digestoffset + 4 + 2 ] = ( byte ) ( w >> 16 & 255 );
		digestbuffer[ digestoffset + 4 + 3 ] = ( byte ) ( w >> 24 & 255 );
		w = storage[ 18 ];
		digestbuffer[ digestoffset + 8 ] = ( byte ) ( w & 255 );
		digestbuffer[ digestoffset + 8 + 1 ] = ( byte ) ( w >> 8 & 255 );
		digestbuffer[ digestoffset + 8 + 2 ] = ( byte ) ( w >> 16 & 255 );
		digestbuffer[ digestoffset + 8 + 3 ] = ( byte ) ( w >> 24 & 255 );
		w = storage[ 19 ];
		digestbuffer[ digestoffset + 12 ] = ( byte ) ( w & 255 );
		digestbuffer[ digestoffset + 12 + 1 ] = ( byte ) ( w >> 8 & 255 );
		digestbuffer[ digestoffset + 12 + 2 ] = ( byte ) ( w >> 16 & 255 );
		digestbuffer[ digestoffset + 12 + 3 ] = ( byte ) ( w >> 24 & 255 );
		w = storage[ 20 ];
		digestbuffer[ digestoffset + 16 ] = ( byte ) ( w & 255 );
		digestbuffer[ digestoffset + 16 + 1 ] = ( byte ) ( w >> 8 & 255 );
		digestbuffer[ digestoffset + 16 + 2 ] = ( byte ) ( w >> 16 & 255 );
		digestbuffer[ digestoffset + 16 + 3 ] = ( byte ) ( w >> 24 & 255 );
		// Clearing all 24 words erases the buffered data, both counters and the chaining values.
		n = 0;
		do
		{
			storage[ n ] = 0;
			n++;
		} while( n < 24 );
	}
}
