/*
 * Compresses and expands a byte stream with an LZW scheme in which plain bytes pass through and
 * coded sections are opened by an escape byte. Both encodeLzw and decodeLzw are driven by s.mode:
 * MODE_INIT allocates their tables and moves to MODE_RUN, MODE_RUN turns s.input into s.output
 * between the stream's positions, and MODE_FLUSH drops the tables. The encoder builds its
 * dictionary over every input byte, and the decoder rebuilds the same one from what it outputs
 * through decodeChar, readBits and addEntry, so both sides must add and recycle entries in the
 * same order. Both sides move the escape value whenever it occurs in the data.
 */
package net.selladex;

// Dictionary entries are four shorts each, starting at code 259:
// next sibling, prefix code, first child, appended byte.
public class LzwInflater {

	/**
	 * Values of s.mode; in MODE_RUN the tables persist in s.encTables or s.decTables between
	 * calls.
	 */
	private static final int MODE_INIT = 0;
	private static final int MODE_RUN = 1;
	private static final int MODE_FLUSH = 3;

	/**
	 * Values written to s.status; STATUS_BUFFER_FULL means output room ran out, STATUS_BAD_DATA
	 * means coded input broke a rule the decoder checks.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_END = 1;
	private static final int STATUS_ERROR = 2;
	private static final int STATUS_BAD_DATA = 3;
	private static final int STATUS_BUFFER_FULL = 4;

	/**
	 * Which reader decodeLzw resumes in: plain bytes through decodeChar, or the bit-packed codes
	 * of a coded section through readBits.
	 */
	private static final int DSTATE_CHAR_DECODE = 0;
	private static final int DSTATE_BIT_READ = 1;

	/**
	 * Codes 0 to 2 are control codes and 3 to 258 stand for single bytes (byte value plus 3), so
	 * dictionary codes start here; code c uses slots (c - 259) * 4 onward, so code 260 uses slots
	 * 4 to 7.
	 */
	private static final int LZW_FIRST_CODE = 259;
	/**
	 * Marks an empty child list, end of a sibling chain, or no match yet.
	 */
	private static final int TABLE_UNUSED = -1;
	/**
	 * Added, with byte wraparound, to the escape value each time the data contains it; for example
	 * an escape value of 0 becomes 51 after a 0 byte.
	 */
	private static final int ESCAPE_OFFSET = 51;

	// Emits a width-increase code (2) for each step from the emitted width up to the current code width.
	private static int flushBits(EncodeTables enc, byte[] buf, int bufEnd, int bufPos) {
		// Each step writes code 2 in the old width and flushes whole bytes; since emitWidth is at
		// least 9, each step writes at least one byte. Example: emitWidth 9 and codeWidth 10
		// writes one code 2 and leaves emitWidth at 10. Returns -1 when the output runs out.
		while (enc.emitWidth < enc.codeWidth) {
			enc.bitBuffer |= (2 << enc.bitCount);
			enc.bitCount += enc.emitWidth;
			while (true) {
				if (bufPos >= bufEnd) {
					return -1;
				}
				buf[bufPos++] = (byte) enc.bitBuffer;
				enc.bitBuffer >>= 8;
				enc.bitCount -= 8;
				if (enc.bitCount < 8) {
					break;
				}
			}
			enc.emitWidth++;
		}
		return bufPos;
	}

	/**
	 * In MODE_RUN, extends the current match through the dictionary; when a byte ends it, the
	 * match is written either as a plain byte or as a bit-packed code inside a coded section, and
	 * a new entry is added. A checkpoint (matchStart, matchOut and saved bits) lets a coded run be
	 * rolled back to plain bytes when it costs more than the raw input. Returns early with
	 * STATUS_BUFFER_FULL when output room ends.
	 */
	public static void encodeLzw(StreamBuffers s) {
		short tblIdx, code, bestLen;
		boolean isLiteral, matched;
		int inPos, outPos, inEnd, outEnd, matchIdx, emitted;
		EncodeTables et;
		byte[] output, input;

		switch (s.mode) {
		default:
			s.status = STATUS_ERROR;
			break;
		case MODE_INIT:
			s.status = STATUS_ERROR;
			et = new EncodeTables();
			if (et == null)
				break;
			for (tblIdx = 0; tblIdx < 256; tblIdx++)
				et.firstCode[tblIdx] = TABLE_UNUSED;
			// One four-short slot per code from 259 up to 2^codeBits - 1; with codeBits 12 that is
			// 3837 codes, 15348 shorts.
			et.table = new short[4 * ((1 << s.codeBits) - LZW_FIRST_CODE)];
			if (et.table == null) {
				et = null;
				break;
			}
			et.nextCode = LZW_FIRST_CODE;
			// codeWidth is the width new codes need; emitWidth is the width already announced to
			// the decoder with code 2.
			et.codeWidth = 9;
			et.emitWidth = 9;
			et.codeLimit = (1 << 9);
			et.prevCode = TABLE_UNUSED;
			s.encTables = et;
			s.mode = MODE_RUN;
			s.status = STATUS_OK;
			break;
		case MODE_RUN:
			s.status = STATUS_BUFFER_FULL;
			et = s.encTables;
			input = s.input;
			inPos = s.inPos;
			inEnd = s.inEnd;
			output = s.output;
			outPos = s.outPos;
			outEnd = s.outEnd;
			// -1 means no checkpoint yet in this call, so the first code written below records
			// one.
			et.matchStart = -1;
			while (inPos < inEnd) {
				// prevEscape is the escape value that applied to the previous byte and curEscape
				// the value for this byte; the value then moves past this byte if it equals it, as
				// the decoder does for every byte it outputs.
				et.prevEscape = et.curEscape;
				et.curEscape = et.escapeChar;
				if (input[inPos] == et.escapeChar) {
					et.escapeChar += ESCAPE_OFFSET;
					et.repeatFlag++;
				}
				// prevCode is negative only before the first byte, which just starts a match.
				if (et.prevCode < 0) {
					if (et.matchMode == 0) {
						et.matchStart = inPos;
						et.escapeMarker = et.curEscape;
					}
					et.matchLen = 1;
					et.prevCode = (short) (input[inPos++] & 0xff);
					continue;
				}
				et.addEntry = 1;
				// Children of a single byte hang from firstCode, those of a longer string from
				// slot field 2; a match already maxMatch long is not extended and adds no entry,
				// which the decoder mirrors with its curLen and prevLen checks.
				if (et.prevCode < LZW_FIRST_CODE) {
					matchIdx = et.firstCode[et.prevCode];
				} else if (et.matchLen >= (short) s.maxMatch) {
					et.addEntry = 0;
					matchIdx = TABLE_UNUSED;
				} else
					matchIdx = et.table[(et.prevCode * 4) - LZW_FIRST_CODE * 4 + 2];
				if (matchIdx >= 0) {
					matched = false;
					// Walks the sibling chain (field 0) for a child whose appended byte (field 3)
					// equals the next input byte.
					do {
						if (input[inPos] == (byte) et.table[(matchIdx * 4) - (LZW_FIRST_CODE * 4) + 3]) {
							// literalFlag means the pending match was already written at the end
							// of the previous call: in a coded section the match restarts at this
							// byte, and in plain mode each further matched byte is copied out raw
							// at once (an escape byte followed by 1), because no code will be
							// written for it.
							if ((et.literalFlag == 1)) {
								if (et.matchMode != 0) {
									et.literalFlag = 0;
									et.matchLen = 1;
									et.prevCode = (short) (input[inPos++] & 0xff);
									matched = true;
									break;
								}
								if (outPos >= outEnd)
									return;
								output[outPos++] = input[inPos];
								if (input[inPos] == et.curEscape) {
									if (outPos >= outEnd)
										return;
									output[outPos++] = 0x01;
								}
							}
							et.matchLen++;
							inPos++;
							et.prevCode = (short) matchIdx;
							matched = true;
							break;
						}
						matchIdx = et.table[(matchIdx * 4) - (LZW_FIRST_CODE * 4)];
					} while (matchIdx >= 0);
					if (matched)
						continue;
				}

				isLiteral = false;
				// The match ends here; with literalFlag set its output already exists, so only the
				// flag is cleared.
				if ((et.literalFlag == 1))
					et.literalFlag = 0;
				else {
					if ((et.matchMode == 0)) {
						// In plain mode a single non-escape byte is copied as is; anything else
						// opens a coded section with the escape marker and a 0 byte, keeping
						// outPos and emitWidth as a checkpoint so the section can be undone.
						if ((et.prevCode < LZW_FIRST_CODE)
								&& (et.prevCode != (et.prevEscape & 0xFF))) {
							if (outPos == outEnd)
								return;
							output[outPos++] = (byte) et.prevCode;
							isLiteral = true;
						} else {
							et.pendingType = 0;
							et.matchOut = outPos;
							et.savedEmitWidth = et.emitWidth;
							et.repeatFlag = 0;
							if (et.prevCode == (et.prevEscape & 0xFF))
								et.repeatFlag = 1;
							et.matchMode = 1;
							if (outPos >= outEnd)
								return;
							output[outPos++] = et.escapeMarker;
							if (outPos >= outEnd)
								return;
							output[outPos++] = (byte) 0;
							et.bitCount = 0;
							et.bitBuffer = 0;
						}
					}
					if (!isLiteral) {
						// Announces any width increase first, then packs the code LSB first into
						// codeWidth bits; example: bitCount 0 and byte 65 give code 68, one byte
						// 68 is written and one zero bit stays buffered.
						outPos = flushBits(et, output, outEnd, outPos);
						if (outPos < 0)
							return;
						code = et.prevCode;
						if (code < 256)
							code += 3;
						et.bitBuffer |= ((code & 0xffff) << et.bitCount);
						et.bitCount += et.codeWidth;
						do {
							if (outPos >= outEnd)
								return;
							output[outPos++] = (byte) et.bitBuffer;
							et.bitBuffer >>= 8;
							et.bitCount -= 8;
						} while (et.bitCount >= 8);
						// Records a checkpoint just after this first code, with the partial bits,
						// so a later rollback restarts from here.
						if (et.matchStart < 0) {
							et.matchStart = inPos;
							et.matchOut = outPos;
							et.pendingType = 1;
							et.escapeMarker = et.curEscape;
							et.savedEmitWidth = et.emitWidth;
							et.savedBitCount = et.bitCount;
							et.savedBits = et.bitBuffer;
							et.repeatFlag = 0;
							if (input[et.matchStart] == et.curEscape)
								et.repeatFlag = 1;
						} else {
							// Compares coded cost since the checkpoint (bytes written plus bytes
							// the next code may need) with raw cost (input bytes plus one per
							// escape); example: 5 written, bitCount 3, width 9 gives 5 + 2 = 7
							// against 10 raw, so the checkpoint moves forward.
							emitted = (short) (outPos - et.matchOut);
							bestLen = (short) (inPos - et.matchStart + et.repeatFlag);
							if ((emitted + ((et.bitCount + et.codeWidth + 8 - 1) / 8)) < bestLen) {
								et.matchStart = inPos;
								et.matchOut = outPos;
								et.pendingType = 1;
								et.escapeMarker = et.curEscape;
								et.savedEmitWidth = et.emitWidth;
								et.savedBitCount = et.bitCount;
								et.savedBits = et.bitBuffer;
								et.repeatFlag = 0;
								if (input[et.matchStart] == et.curEscape)
									et.repeatFlag = 1;
							} else if (emitted > (bestLen + 2)) {
								outPos = et.matchOut;
								et.emitWidth = et.savedEmitWidth;
								if ((et.pendingType == 1)) {
									et.savedBits |= 0 << et.savedBitCount;
									et.savedBitCount += et.emitWidth;
									do {
										if (outPos >= outEnd)
											return;
										output[outPos++] = (byte) et.savedBits;
										et.savedBits >>= 8;
										et.savedBitCount -= 8;
									} while (et.savedBitCount > 0);
								}
								for (matchIdx = et.matchStart; matchIdx < inPos; matchIdx++) {
									if (outPos >= outEnd)
										return;
									output[outPos++] = input[matchIdx];
									if (input[matchIdx] == et.escapeMarker) {
										if (outPos >= outEnd)
											return;
										output[outPos++] = 0x01;
										et.escapeMarker += ESCAPE_OFFSET;
									}
								}
								et.matchMode = 0;
							}
						}
					}
				}
				// Adds prevCode plus the next byte as the head of prevCode's child list, the old
				// head becoming its sibling, in the same way as the decoder's addEntry.
				if (et.addEntry != 0) {
					et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4) + 3] = (short) input[inPos];
					et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4) + 1] = et.prevCode;
					et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4) + 2] = TABLE_UNUSED;
					if (et.prevCode < 256) {
						matchIdx = et.firstCode[et.prevCode];
						et.firstCode[et.prevCode] = et.nextCode;
					} else {
						matchIdx = et.table[(et.prevCode * 4) - (LZW_FIRST_CODE * 4) + 2];
						et.table[(et.prevCode * 4) - (LZW_FIRST_CODE * 4) + 2] = et.nextCode;
					}
					et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4)] = (short) matchIdx;
					et.nextCode++;
					// At codeLimit the width grows until it reaches s.codeBits; after that the
					// table is full and codes are reused from 259 upward.
					if (et.nextCode >= et.codeLimit) {
						if ((et.codeWidth < (byte) s.codeBits)) {
							et.codeWidth++;
							et.codeLimit <<= 1;
						} else {
							et.tableFull = 1;
							et.nextCode = LZW_FIRST_CODE;
						}
					}
					// Picks the next slot to reuse, a leaf other than the current match, and
					// unlinks it from its parent's child list (as the head or by walking siblings)
					// so the next entry can overwrite it.
					if (et.tableFull == 1) {
						while ((et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4) + 2] >= 0)
								|| (et.nextCode == et.prevCode)) {
							et.nextCode++;
							if (et.nextCode >= et.codeLimit)
								et.nextCode = LZW_FIRST_CODE;
						}
						matchIdx = et.table[(et.nextCode * 4) - (LZW_FIRST_CODE * 4) + 1];
						if (matchIdx < 256)
							code = et.firstCode[matchIdx];
						else
							code = et.table[(matchIdx * 4) - (LZW_FIRST_CODE * 4) + 2];
						if (code == et.nextCode) {
							if (matchIdx < LZW_FIRST_CODE)
								et.firstCode[matchIdx] = et.table[(code * 4) - (LZW_FIRST_CODE * 4)];
							else
								et.table[(matchIdx * 4) - (LZW_FIRST_CODE * 4) + 2] = et.table[(code * 4) - (LZW_FIRST_CODE * 4)];
						} else {
							do {
								bestLen = code;
								code = et.table[(code * 4) - (LZW_FIRST_CODE * 4)];
							} while (code != et.nextCode);
							et.table[(bestLen * 4) - (LZW_FIRST_CODE * 4)] = et.table[(code * 4) - (LZW_FIRST_CODE * 4)];
						}
					}
				}
				// The byte that ended the match starts the next one; in plain mode it also marks
				// where raw bytes would begin on a rollback.
				if (et.matchMode == 0) {
					et.matchStart = inPos;
					et.escapeMarker = et.curEscape;
				}
				et.matchLen = 1;
				et.prevCode = (short) (input[inPos++] & 0xff);
			}
			// Input used up: the pending match is finished so this call's output is complete. In
			// plain mode a single byte goes out raw, a match of at most 4 bytes goes out as raw
			// bytes, and a longer one opens a coded section.
			if (et.matchMode == 0) {
				if ((et.literalFlag == 1)) {
					s.outPos = outPos;
					s.status = STATUS_OK;
					break;
				}
				if (et.prevCode < LZW_FIRST_CODE) {
					if (et.prevCode >= 0) {
						if (outPos >= outEnd)
							return;
						output[outPos++] = (byte) et.prevCode;
						if (et.prevCode == (et.curEscape & 0xff)) {
							if (outPos >= outEnd)
								return;
							output[outPos++] = 0x01;
						}
						// Tells the next call that this match is already in the output.
						et.literalFlag = 1;
					}
					s.outPos = outPos;
					s.status = STATUS_OK;
					break;
				}
				if (et.matchLen <= 4) {
					for (matchIdx = et.matchStart; matchIdx < inPos; matchIdx++) {
						if (outPos >= outEnd)
							return;
						output[outPos++] = input[matchIdx];
						if (input[matchIdx] == et.escapeMarker) {
							if (outPos >= outEnd)
								return;
							output[outPos++] = 0x01;
							et.escapeMarker += ESCAPE_OFFSET;
						}
					}
					et.literalFlag = 1;
					s.outPos = outPos;
					s.status = STATUS_OK;
					break;
				}
				et.matchMode = 1;
				if ((outPos + 1) >= outEnd)
					return;
				output[outPos++] = et.escapeMarker;
				output[outPos++] = 0;
				et.bitCount = 0;
				et.bitBuffer = 0;
			}
			// Writes the pending code, then pads to a byte boundary with code 1, whose trailing
			// bits are zero as the decoder requires; matchMode stays 1.
			if (et.prevCode >= 0) {
				outPos = flushBits(et, output, outEnd, outPos);
				if (outPos < 0)
					return;
				code = et.prevCode;
				if (code < 256)
					code += 3;
				et.bitBuffer |= ((code & 0xffff) << et.bitCount);
				et.bitCount += et.codeWidth;
				do {
					if (outPos >= outEnd)
						return;
					output[outPos++] = (byte) et.bitBuffer;
					et.bitBuffer >>= 8;
					et.bitCount -= 8;
				} while (et.bitCount >= 8);
				et.literalFlag = 1;
			}
			if (et.bitCount != 0) {
				et.bitBuffer |= (1 << et.bitCount);
				et.bitCount += et.emitWidth;
				do {
					if (outPos >= outEnd)
						return;
					output[outPos++] = (byte) et.bitBuffer;
					et.bitBuffer >>= 8;
					et.bitCount -= 8;
				} while (et.bitCount > 0);
				et.bitCount = 0;
			}
			s.outPos = outPos;
			s.status = STATUS_OK;
			break;
		case MODE_FLUSH:
			// Releases the tables and reports STATUS_END; s.mode is left unchanged.
			s.encTables.table = null;
			s.encTables = null;
			s.status = STATUS_END;
			break;
		}
	}

	/**
	 * Mirrors the encoder's entry step: adds prevCode plus curByte as the head of prevCode's
	 * children with the given sibling, grows the width or recycles a leaf slot (skipping lastCode,
	 * the string just decoded), and finally makes lastCode the new prevCode.
	 */
	private static void addEntry(DecodeTables dec, StreamBuffers s, short sibling) {
		dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4) + 3] = (short) dec.curByte;
		dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4) + 1] = dec.prevCode;
		dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4) + 2] = TABLE_UNUSED;
		dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4)] = sibling;
		if (dec.prevCode < LZW_FIRST_CODE)
			dec.firstCode[dec.prevCode] = dec.nextCode;
		else
			dec.table[(dec.prevCode * 4) - (LZW_FIRST_CODE * 4) + 2] = dec.nextCode;
		dec.nextCode++;
		if (dec.nextCode >= dec.codeLimit) {
			if ((dec.codeWidth < (byte) s.codeBits)) {
				dec.codeWidth++;
				dec.codeLimit <<= 1;
			} else {
				dec.tableFull = 1;
				dec.nextCode = LZW_FIRST_CODE;
			}
		}
		if ((dec.tableFull == 1)) {
			while ((dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4) + 2] >= 0)
					|| (dec.nextCode == dec.lastCode)) {
				dec.nextCode++;
				if (dec.nextCode >= dec.codeLimit)
					dec.nextCode = LZW_FIRST_CODE;
			}
			short idx = dec.table[(dec.nextCode * 4) - (LZW_FIRST_CODE * 4) + 1];
			short scan;
			if (idx < LZW_FIRST_CODE)
				scan = dec.firstCode[idx];
			else
				scan = dec.table[(idx * 4) - (LZW_FIRST_CODE * 4) + 2];
			if (scan == dec.nextCode) {
				if (idx < LZW_FIRST_CODE)
					dec.firstCode[idx] = dec.table[(scan * 4) - (LZW_FIRST_CODE * 4)];
				else
					dec.table[(idx * 4) - (LZW_FIRST_CODE * 4) + 2] = dec.table[(scan * 4) - (LZW_FIRST_CODE * 4)];
			} else {
				do {
					idx = scan;
					scan = dec.table[(scan * 4) - (LZW_FIRST_CODE * 4)];
				} while (scan != dec.nextCode);
				dec.table[(idx * 4) - (LZW_FIRST_CODE * 4)] = dec.table[(scan * 4) - (LZW_FIRST_CODE * 4)];
			}
		}
		dec.prevCode = dec.lastCode;
	}

	/**
	 * Reads codes LSB first in emitWidth bits. Returns 0 after a string is output and an entry is
	 * due, 1 to stop (input empty, output full or bad data), -1 after end code 0. Strings are
	 * built backwards in outBuffer so that they end at index maxMatch.
	 */
	private static int readBits(DecodeTables dec, StreamBuffers s) {
		short code;
		if (dec.bufStart <= s.maxMatch) { // the rest of the last string, which found the output full
			int avail = Math.min(s.outEnd - s.outPos, s.maxMatch + 1 - dec.bufStart);
			System.arraycopy(dec.outBuffer, dec.bufStart, s.output, s.outPos, avail);
			s.outPos += avail;
			dec.bufStart += avail;
			if (dec.bufStart <= s.maxMatch) {
				s.status = STATUS_BUFFER_FULL;
				return 1;
			}
			// Carries on as if the copy had just finished: with a previous string an entry is due,
			// otherwise this string becomes prevCode.
			if (dec.prevCode >= 0)
				return 0;
			dec.prevCode = dec.lastCode;
		}
		while (true) {
			if (s.inPos >= s.inEnd) {
				s.eof = 1;
				return 1;
			}
			dec.bitBuffer |= ((s.input[s.inPos++] & 0xff) << dec.bitCount);
			dec.bitCount += 8;
			// Not enough bits for a code yet; example: bitCount 1 plus a new byte gives 9, enough
			// for a 9-bit code.
			if ((short) dec.bitCount >= dec.emitWidth) {
				dec.bitCount -= dec.emitWidth;
				code = (short) (dec.bitBuffer & ((1 << dec.emitWidth) - 1));
				dec.bitBuffer >>= dec.emitWidth;
			} else
				continue;
			dec.prevLen = dec.curLen;
			if (code >= LZW_FIRST_CODE) {
				dec.lastCode = code;
				// The code being defined right now: its string is prevCode's string plus that
				// string's first byte, which is placed at maxMatch after the prefix chain is laid
				// out backwards before it.
				if (code == dec.nextCode) {
					if (dec.prevCode < 0) {
						s.status = STATUS_BAD_DATA;
						return 1;
					}
					code = dec.prevCode;
					dec.bufStart = (short) s.maxMatch;
					while (code >= LZW_FIRST_CODE) {
						// Stops with bad data if the chain would not fit in outBuffer.
						if (dec.bufStart <= 1) {
							s.status = STATUS_BAD_DATA;
							return 1;
						}
						dec.outBuffer[--dec.bufStart] = (byte) dec.table[(code * 4) - (LZW_FIRST_CODE * 4) + 3];
						code = dec.table[(code * 4) - (LZW_FIRST_CODE * 4) + 1];
					}
					dec.outBuffer[--dec.bufStart] = (byte) code;
					dec.outBuffer[s.maxMatch] = (byte) code;
					dec.curByte = (byte) code;
					dec.curLen = (short) ((s.maxMatch + 1) - dec.bufStart);
					int pos = dec.bufStart;
					int end = s.maxMatch + 1;
					// Moves the escape value past each output byte that equals it, as the encoder
					// does while reading input.
					do {
						if (dec.outBuffer[pos] == dec.escapeChar)
							dec.escapeChar += ESCAPE_OFFSET;
					} while (++pos < end);
					int avail, cap;
					avail = s.outEnd - s.outPos;
					cap = s.maxMatch + 1;
					if (avail > (cap - dec.bufStart))
						avail = cap - dec.bufStart;
					// With no output room the string stays in outBuffer from bufStart, and the
					// next call's leftover step copies it.
					if (s.outPos >= s.outEnd) {
						s.status = STATUS_BUFFER_FULL;
						return 1;
					}
					System.arraycopy(dec.outBuffer, dec.bufStart, s.output, s.outPos, avail);
					s.outPos += avail;
					dec.bufStart += avail;
					if (dec.bufStart < cap) {
						s.status = STATUS_BUFFER_FULL;
						return 1;
					}
				} else {
					short scan;
					// While the table is still filling, a code beyond nextCode has no entry yet
					// and is rejected.
					if (dec.tableFull != 1) {
						if (code > dec.nextCode) {
							s.status = STATUS_BAD_DATA;
							return 1;
						}
					}
					scan = code;
					dec.bufStart = (short) (s.maxMatch + 1);
					while (scan >= LZW_FIRST_CODE) {
						if (dec.bufStart <= 1) {
							s.status = STATUS_BAD_DATA;
							return 1;
						}
						dec.outBuffer[--dec.bufStart] = (byte) dec.table[(scan * 4) - (LZW_FIRST_CODE * 4) + 3];
						scan = dec.table[(scan * 4) - (LZW_FIRST_CODE * 4) + 1];
					}
					dec.outBuffer[--dec.bufStart] = (byte) scan;
					dec.curByte = (byte) scan;
					dec.curLen = (short) ((s.maxMatch + 1) - dec.bufStart);
					int pos = dec.bufStart;
					int end = s.maxMatch + 1;
					do {
						if (dec.outBuffer[pos] == dec.escapeChar)
							dec.escapeChar += ESCAPE_OFFSET;
					} while (++pos < end);
					int avail, cap;
					avail = s.outEnd - s.outPos;
					cap = s.maxMatch + 1;
					if (avail > (cap - dec.bufStart))
						avail = cap - dec.bufStart;
					if (s.outPos >= s.outEnd) {
						s.status = STATUS_BUFFER_FULL;
						return 1;
					}
					System.arraycopy(dec.outBuffer, dec.bufStart, s.output, s.outPos, avail);
					s.outPos += avail;
					dec.bufStart += avail;
					if (dec.bufStart < cap) {
						s.status = STATUS_BUFFER_FULL;
						return 1;
					}
				}
				if (dec.prevCode >= 0)
					return 0;
				dec.prevCode = dec.lastCode;
				continue;
			} else if (code >= 3) {
				dec.lastCode = (short) (code - 3);
				if (dec.lastCode == (dec.escapeChar & 0xff))
					dec.escapeChar += ESCAPE_OFFSET;
				if (s.outPos >= s.outEnd) {
					dec.curByte = (byte) dec.lastCode;
					dec.curLen = 1;
					dec.bufStart = (short) s.maxMatch;
					dec.outBuffer[dec.bufStart] = dec.curByte;
					s.status = STATUS_BUFFER_FULL;
					return 1;
				} else {
					dec.curByte = (byte) dec.lastCode;
					s.output[s.outPos++] = dec.curByte;
					dec.curLen = 1;
				}
				if (dec.prevCode >= 0)
					return 0;
				dec.prevCode = dec.lastCode;
				continue;
			} else if (code == 2) {
				if (dec.emitWidth >= (byte) s.codeBits) {
					s.status = STATUS_BAD_DATA;
					return 1;
				}
				dec.emitWidth++;
				continue;
			} else if (code == 1) {
				if (dec.bitBuffer != 0) {
					s.status = STATUS_BAD_DATA;
					return 1;
				}
				dec.bitCount = 0;
				continue;
			}
			break;
		}
		// Only code 0 reaches here, and it is accepted only with no set bits left after it.
		if (code != 0)
			s.status = STATUS_BAD_DATA;
		else if (dec.bitBuffer != 0)
			s.status = STATUS_BAD_DATA;
		else {
			dec.state = DSTATE_CHAR_DECODE;
			return -1; // end of the coded section, back to plain bytes
		}
		return 1;
	}

	/**
	 * Copies plain bytes to the output and follows the same dictionary match the encoder made over
	 * its input. Returns 0 with the old child-list head in sibling[0] when prevCode plus curByte
	 * has no entry, 1 to stop, and -1 when a coded section has output a string that needs an
	 * entry.
	 */
	private static int decodeChar(DecodeTables dec, StreamBuffers s, short[] sibling) {
		while (true) {
			if (s.inPos >= s.inEnd) {
				s.eof = 1;
				return 1;
			}
			if (s.outPos >= s.outEnd) {
				return 1;
			}
			dec.curByte = s.input[s.inPos++];
			if (dec.curByte != dec.escapeChar) {
				s.output[s.outPos++] = dec.curByte;
			} else {
				// An escape byte that is the last input byte is pushed back so the next call sees
				// it with its following byte.
				if (s.inPos >= s.inEnd) {
					s.inPos--;
					s.eof = 1;
					return 1;
				}
				// after the escape byte: 1 = literal escape byte, 0 = coded section, 2 = table reset
				if (s.input[s.inPos] == 0x01) {
					dec.escapeChar += ESCAPE_OFFSET;
					s.output[s.outPos++] = dec.curByte;
					s.inPos += 1;
				} else if (s.input[s.inPos] == 0) {
					s.inPos += 1;
					dec.bitCount = 0;
					dec.bitBuffer = 0;
					dec.state = DSTATE_BIT_READ;
					coded: {
						int result = readBits(dec, s);
						if (result == 1)
							return 1;
						if (result == -1)
							break coded;
						return -1;
					}
					continue;
				} else if (s.input[s.inPos] == 0x02) {
					s.inPos += 1;
					for (int i = 0; i < 256; i++)
						dec.firstCode[i] = TABLE_UNUSED;
					dec.nextCode = LZW_FIRST_CODE;
					dec.codeWidth = 9;
					dec.emitWidth = 9;
					dec.codeLimit = (1 << 9);
					dec.prevCode = TABLE_UNUSED;
					dec.tableFull = 0;
					dec.escapeChar = 0;
					continue;
				} else {
					s.status = STATUS_BAD_DATA;
					return 1;
				}
			}
			// The first byte after the start or a reset only starts a match.
			if (dec.prevCode < 0) {
				dec.prevCode = (short) (dec.curByte & 0xff);
				dec.curLen = 1;
				continue;
			}
			// A match of maxMatch bytes restarts at this byte without an entry, as in the encoder.
			if (dec.curLen >= (short) s.maxMatch) {
				dec.prevCode = (short) (dec.curByte & 0xff);
				dec.lastCode = TABLE_UNUSED;
				dec.curLen = 0;
				continue;
			}
			short seq, idx;
			if (dec.prevCode < LZW_FIRST_CODE)
				seq = dec.firstCode[dec.prevCode];
			else
				seq = dec.table[(dec.prevCode * 4) - (LZW_FIRST_CODE * 4) + 2];
			idx = seq;
			while (idx >= LZW_FIRST_CODE && dec.curByte != (byte) dec.table[(idx * 4) - (LZW_FIRST_CODE * 4) + 3])
				idx = dec.table[(idx * 4) - (LZW_FIRST_CODE * 4)];
			dec.lastCode = (short) (dec.curByte & 0xff);
			dec.curLen++;
			if (idx < 0) {
				sibling[0] = seq;
				return 0;
			}
			dec.prevCode = idx;
		}
	}

	/**
	 * MODE_INIT allocates the table and an outBuffer of maxMatch + 1 bytes that holds decoded
	 * strings; MODE_RUN alternates decodeChar and readBits according to dec.state, adds the
	 * entries they call for, and returns when a reader returns 1.
	 */
	public static void decodeLzw(StreamBuffers s) {
		short[] sibling = new short[1];
		int result;

		switch (s.mode) {
		default:
			s.status = STATUS_ERROR;
			break;
		case MODE_INIT:
			DecodeTables dec = new DecodeTables();
			if (dec == null) {
				s.status = STATUS_ERROR;
				break;
			}
			for (int i = 0; i < 256; i++)
				dec.firstCode[i] = TABLE_UNUSED;
			dec.table = new short[4 * ((1 << s.codeBits) - LZW_FIRST_CODE)];
			if (dec.table == null) {
				dec = null;
				s.status = STATUS_ERROR;
				break;
			}
			dec.outBuffer = new byte[s.maxMatch + 1];
			if (dec.outBuffer == null) {
				dec.table = null;
				dec = null;
				s.status = STATUS_ERROR;
				break;
			}
			dec.nextCode = LZW_FIRST_CODE;
			dec.codeWidth = 9;
			dec.emitWidth = 9;
			dec.codeLimit = (1 << 9);
			dec.prevCode = TABLE_UNUSED;
			// bufStart past maxMatch means no bytes are waiting in outBuffer.
			dec.bufStart = (short) (s.maxMatch + 1);
			dec.state = DSTATE_CHAR_DECODE;
			s.decTables = dec;
			s.mode = MODE_RUN;
			s.status = STATUS_OK;
			break;
		case MODE_RUN:
			dec = s.decTables;
			s.eof = 0;
			while (true) {
				switch (dec.state) {
				case DSTATE_CHAR_DECODE:
					do {
						result = decodeChar(dec, s, sibling);
						if (result == 1)
							return;
						if (result == 0) {
							dec.curLen = 1;
							addEntry(dec, s, sibling[0]);
							continue;
						}
						break;
					} while (true);
					break;
				case DSTATE_BIT_READ:
					do {
						result = readBits(dec, s);
						if (result == 1)
							return;
						if (result == 0)
							break;
						do {
							result = decodeChar(dec, s, sibling);
							if (result == 1)
								return;
							if (result == 0) {
								dec.curLen = 1;
								addEntry(dec, s, sibling[0]);
								continue;
							}
							break;
						} while (true);
						break;
					} while (true);
					break;
				}
				// After a coded string: adds prevCode plus the string's first byte unless that
				// entry exists, in which case the existing code becomes prevCode; a previous
				// string of maxMatch bytes normally adds none.
				do {
					if (dec.prevLen >= s.maxMatch) {
						if (dec.lastCode != dec.nextCode) {
							dec.prevCode = dec.lastCode;
							break;
						}
						dec.lastCode = TABLE_UNUSED;
					}
					short seq, idx;
					if (dec.prevCode < LZW_FIRST_CODE)
						seq = dec.firstCode[dec.prevCode];
					else
						seq = dec.table[(dec.prevCode * 4) - (LZW_FIRST_CODE * 4) + 2];
					idx = seq;
					boolean found = false;
					while (idx >= LZW_FIRST_CODE) {
						if (dec.curByte != (byte) dec.table[(idx * 4) - (LZW_FIRST_CODE * 4) + 3]) {
							idx = dec.table[(idx * 4) - (LZW_FIRST_CODE * 4)];
							continue;
						}
						if (dec.lastCode == dec.nextCode) {
							s.status = STATUS_BAD_DATA;
							return;
						}
						dec.prevCode = dec.lastCode;
						found = true;
						break;
					}
					if (!found)
						addEntry(dec, s, seq);
					break;
				} while (true);
			}
		case MODE_FLUSH:
			// Releases the decoder's table and buffer and reports STATUS_END.
			s.decTables.table = null;
			s.decTables.outBuffer = null;
			s.decTables = null;
			s.status = STATUS_END;
			break;
		}
	}
}
