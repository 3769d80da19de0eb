/*
 * Bridges to a native security library through a HOBsecJNI object. loadSecLibrary and openSession
 * load and start that library, the private wrappers forward each native call, and the public
 * methods build certificate chain tables, pick a client certificate and format signatures. A
 * Dictionary carries the shared session state: its jni handle, a state flag that every wrapper
 * checks (0 makes them return -6101), and a bufferSize that buildCertChain records and
 * findMatchingCert reuses. openSession must succeed before the other calls, and clearHandle puts a
 * Dictionary back into the unloaded state. Several steps first call with a null buffer to learn
 * the size needed, then call again with a buffer of that size.
 */
package net.selladex;

/**
 * Result codes across the class: a negative value means failure, -1 marks a null required argument
 * and -3 an allocation that came back null. The -61xx values returned directly here mark failed
 * checks.
 */
public class SecJniBridge {

    // Negative native return codes are reduced to their low 16 bits.
    private static int initCryptoApi(Dictionary instance, int mode, byte[] name, int nameOffset, int nameLength, byte[] dstBytes, int dstOffset, int dstSize, int[] ready) {
        // Forwards to InitCryptoApiDll and is used only by openSession. A null Dictionary gives
        // -1, and one with state 0 gives -6101 without any native call; the four other wrappers
        // below repeat this same guard and reduction.
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).InitCryptoApiDll(mode, name, nameOffset, nameLength, dstBytes, dstOffset, dstSize, ready);
        if (ret < 0) {
            // Masks the magnitude so that the result stays negative, since masking the negative
            // value itself would give a positive number. Example: a native -65537 becomes -(65537
            // & 0xFFFF) = -1, while -6101 fits in 16 bits and comes back unchanged.
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    /**
     * Wraps GetCChainForSrvrVerify. buildChainFromCerts calls it twice per certificate: first with
     * a null chain holder to read the entry count and byte size, then with a buffer of that size
     * to receive the length-prefixed entries.
     */
    private static int getServerCertChain(Dictionary instance, byte[] cert, int offset, int length, int mode, byte[][] chain, int[] count, int[] size) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).GetCChainForSrvrVerify(cert, offset, length, mode, chain, count, size);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    /**
     * Wraps GetClntCChainForAuthent. buildCertChain calls it with only flags, cursors and output
     * arrays to enumerate stored chains. findMatchingCert calls it with packed CA names, one
     * key-type byte and packed candidate subjects to ask which certificate to use.
     */
    private static int getClientCertChain(Dictionary instance, byte[] caNames, int caNamesOffset, int caNameCount, byte[] keyTypes, int keyTypeOffset, int keyTypeCount, byte[] names, int namesOffset, int nameCount, int flags, int[] cursor1, int[] cursor2, byte[][] chain, int[] count, int[] size) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).GetClntCChainForAuthent(caNames, caNamesOffset, caNameCount, keyTypes, keyTypeOffset, keyTypeCount, names, namesOffset, nameCount, flags, cursor1, cursor2, chain, count, size);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    /**
     * Wraps SignDataWithCPrivKey. signData calls it first with a null signature holder to read the
     * size, then with a buffer.
     */
    private static int signDataWithPrivKey(Dictionary instance, byte[] data, int offset, int length, byte[] cert, int certOffset, int certLength, int flags, byte[][] signature, int[] size) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).SignDataWithCPrivKey(data, offset, length, cert, certOffset, certLength, flags, signature, size);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    /**
     * Wraps ForgetCertIniEntry for a single id; forgetCertIniEntry always passes 0.
     */
    private static int forgetIniEntry(Dictionary instance, int id) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).ForgetCertIniEntry(id);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    /**
     * Drops the native object and sets state to 0, so every later wrapper call on this Dictionary
     * returns -6101 until it is loaded again. A null argument is ignored, and bufferSize is left
     * as it was.
     */
    public static void clearHandle(Dictionary instance) {
        if (instance != null) {
            instance.jni = null;
            instance.state = 0;
        }
    }

    /**
     * Loads the native library into instance in three stages, each with its own code. Creating a
     * LibLoader by reflection gives -6104 if the class is absent and -6106 for any other failure;
     * finding the library name gives -6103; loading and then building HOBsecJNI gives -6104 or
     * -6106. instance is changed only on full success, when it gets the jni object and state 1.
     * libraryName and nameLength are filled in for the caller, which passes them on to
     * initCryptoApi.
     */
    private static int loadSecLibrary(Dictionary instance, byte[][] libraryName, int[] nameLength) {
        String libraryPath = null;
        int[] status = new int[1];
        LibLoader loader;
        try {
            loader = (LibLoader) Class.forName("net.selladex.LibLoader").newInstance();
        } catch (Throwable th) {
            if (th instanceof ClassNotFoundException) {
                return -6104;
            }
            return -6106;
        }
        // Preset to -1 so that a findLibraryName that reports success but never sets a length
        // still fails the < 0 test below.
        nameLength[0] = -1;
        if (loader.findLibraryName(libraryName, nameLength) != 0 || nameLength[0] < 0) {
            return -6103;
        }
        // A length of 0 is accepted and leaves libraryPath null for the HOBsecJNI constructor.
        if (nameLength[0] > 0) {
            libraryPath = new String(libraryName[0], 0, nameLength[0]);
        }
        int ret = loader.loadLibrary(SecJniBridge.class);
        if (ret < 0) {
            System.out.println("ZIP Load failed, Retcode: " + ret);
            return -6104;
        }
        // The constructor reports through status. It is seeded with -3, so a value the constructor
        // leaves untouched counts as failure and maps to -6106; only -1 maps to -6104.
        status[0] = -3;
        HOBsecJNI jni = new HOBsecJNI(libraryPath, status);
        if (status[0] < 0) {
            if (status[0] == -1) {
                return -6104;
            }
            return -6106;
        }
        instance.jni = jni;
        instance.state = 1;
        return 0;
    }

    /**
     * Creates a fresh Dictionary, loads the library into it and runs the crypto API init with mode
     * 0, the library name, and instance.pendingBytes limited to instance.pendingStart bytes. Any
     * nonzero init result becomes -6107, and a ready flag other than 1 becomes -6108. The
     * Dictionary is stored in instance.dictionary only after both checks pass; on any failure it
     * is dropped and instance keeps its old dictionary.
     */
    public static int openSession(CodecState instance) {
        int[] ready = new int[1];
        int[] nameLength = new int[1];
        byte[][] libraryName = new byte[1][];
        if (instance == null) {
            return -1;
        }
        Dictionary dict = new Dictionary();
        if (dict == null) {
            return -6102;
        }
        int rc = loadSecLibrary(dict, libraryName, nameLength);
        if (rc != 0) {
            return rc;
        }
        ready[0] = 0;
        // The name bytes and length are exactly what findLibraryName reported inside
        // loadSecLibrary.
        if (initCryptoApi(dict, 0, libraryName[0], 0, nameLength[0], instance.pendingBytes, 0, instance.pendingStart, ready) != 0) {
            return -6107;
        }
        if (ready[0] != 1) {
            return -6108;
        }
        instance.dictionary = dict;
        return 0;
    }

    // Reads a 2-byte big-endian count followed by 2-byte characters and keeps the low byte of each.
    private static int unpackShortBytes(byte[] src, int srcLen, byte[][] out) {
        // Returns the number of characters read and sets out[0] to a new array of that many bytes
        // plus a trailing 0. It returns 0 with out[0] null when srcLen is under 2, when the count
        // is 0, or when the count would read past srcLen. Example: src 00 02 00 41 01 42 with
        // srcLen 6 gives count 2, which fits because (6-2)/2 = 2. out[0] becomes {0x41, 0x42, 0},
        // the result is 2, and the high byte 0x01 is dropped.
        int pos = 0;
        if (src == null || out == null) {
            return -1;
        }
        out[0] = null;
        if (srcLen < 2) {
            return 0;
        }
        int count = (src[pos] & 0xFF) << 8 | src[pos + 1] & 0xFF;
        pos += 2;
        if (count <= 0) {
            return 0;
        }
        // Each character takes 2 bytes after the 2-byte count, so this bound keeps the loop within
        // srcLen.
        if (count > (srcLen - 2) / 2) {
            return 0;
        }
        byte[] bytes;
        if ((bytes = new byte[count + 1]) == null) {
            return -3;
        }
        int c;
        for (c = 0; c < count; c++) {
            int ch = (src[pos] & 0xFF) << 8 | src[pos + 1] & 0xFF;
            pos += 2;
            bytes[c] = (byte) ch;
        }
        bytes[c] = 0;
        out[0] = bytes;
        return c;
    }

    /**
     * Picks a display name from the certificate subject. After Asn1Codec.nameParts splits the
     * subject, the part at index 10 is tried first, then index 4, then index 16. Each try happens
     * only if the part list is long enough, the part is non-empty, and no earlier try produced
     * characters. When none yields a name, out[0] gets a one-byte array holding 0 and outLength
     * gets 0, yet the method still returns 0, so a successful call always leaves a non-null array.
     */
    private static int certificateName(Block cert, byte[][] out, int[] outLength) {
        int length = 0;
        byte[][] name = new byte[1][];
        ChunkSet[] parts = new ChunkSet[1];
        if (cert == null || out == null || outLength == null) {
            return -1;
        }
        out[0] = null;
        outLength[0] = 0;
        CodeBook subject = cert.subject;
        // An empty subject or a failed split skips straight to the fallback below.
        if (subject.count > 0 && Asn1Codec.nameParts(subject, parts) == 0) {
            int partCount = parts[0].total;
            if (partCount > 10) {
                DataChunk commonName = parts[0].chunks[10];
                if (commonName.length > 0) {
                    length = unpackShortBytes(commonName.data, commonName.length, name);
                }
            }
            if (length <= 0 && partCount > 4) {
                DataChunk unit = parts[0].chunks[4];
                if (unit.length > 0) {
                    length = unpackShortBytes(unit.data, unit.length, name);
                }
            }
            if (length <= 0 && partCount > 16) {
                DataChunk email = parts[0].chunks[16];
                if (email.length > 0) {
                    length = unpackShortBytes(email.data, email.length, name);
                }
            }
        }
        if (length <= 0) {
            length = 0;
            name[0] = new byte[1];
            if (name[0] == null) {
                return -3;
            }
            name[0][0] = 0;
        }
        out[0] = name[0];
        outLength[0] = length;
        return 0;
    }

    /**
     * Builds the text label "name : a b c" from the name bytes and whichever of cursor2, cursor1
     * and place are non-negative, in that order, with single spaces between the numbers. The " : "
     * separator appears only when nameLength is positive, and at least one number must be
     * non-negative or the result is -2. Example: name "CA" with nameLength 2, cursor2 -1, cursor1
     * 7 and place 0 gives "CA : 7 0", 8 bytes in the platform default charset.
     */
    private static int formatLabel(byte[] name, int nameLength, int cursor2, int cursor1, int place, byte[][] out, int[] outLength) {
        if (name == null || out == null || outLength == null) {
            return -1;
        }
        if (nameLength < 0 || (cursor2 < 0 && cursor1 < 0 && place < 0)) {
            return -2;
        }
        // Callers pass the same holder as both the name source and out. The name array was already
        // taken as a parameter, so clearing out[0] here does not lose it.
        out[0] = null;
        outLength[0] = 0;
        StringBuffer label = new StringBuffer();
        boolean isWritten = false;
        if (nameLength > 0) {
            label.append(new String(name, 0, nameLength)).append(" : ");
        }
        if (cursor2 >= 0) {
            label.append(cursor2);
            isWritten = true;
        }
        if (cursor1 >= 0) {
            if (isWritten) {
                label.append(" ");
            }
            label.append(cursor1);
            isWritten = true;
        }
        if (place >= 0) {
            if (isWritten) {
                label.append(" ");
            }
            label.append(place);
        }
        out[0] = label.toString().getBytes();
        outLength[0] = out[0].length;
        return 0;
    }

    /**
     * Enumerates client certificate chains from the native store and turns them into an encoded
     * database. Each pass probes getClientCertChain for a count and size, fetches the data, and
     * adds every certificate to growing entry and label arrays, rebuilding the chain table after
     * each addition and checking that it grew. When the enumeration ends,
     * ChainBuilder.writeDatabase encodes all entries. On success the database, its length and a
     * copy of the 3-byte seed are handed back, and instance.bufferSize receives the largest fetch
     * buffer. Codes: -6110 bad sizes, -6111 malformed data, -6112 a table that did not grow, -6113
     * nothing collected.
     */
    public static int buildCertChain(Dictionary instance, byte[][] databaseOut, int[] databaseLength, byte[][] seedOut, int[] seedLen, int[] packedFlag) {
        // The previous-cursor values start at -1, while the cursors start at 0, so the first pass
        // can never look like an unchanged cursor.
        int prevCursor1 = -1;
        int prevCursor2 = -1;
        int maxChainSize = 0;
        int prevFirstCount = 0;
        int prevTotal = 0;
        int certIndex = 0;
        int[] cursor1 = new int[1];
        int[] cursor2 = new int[1];
        byte[][] chainBuffer = new byte[1][];
        int[] count = new int[1];
        int[] size = new int[1];
        Block[] certs = new Block[1];
        int[] entryNumbers = null;
        ChainSet[] tables = new ChainSet[1];
        ChainSet table = null;
        int[] value = new int[1];
        byte[][] encoded = new byte[1][];
        byte[][] label = new byte[1][];
        ChunkSet[] entriesSet = new ChunkSet[1];
        ChunkSet[] labelsSet = new ChunkSet[1];
        ChunkSet entries = null;
        ChunkSet labels = null;
        // The seed is passed to each createTableFlagged call, then to writeDatabase, and is copied
        // out through seedOut.
        byte[] seed = new byte[3];
        encoded[0] = null;
        int queryFlags = 0;
        int ret;
        do {
            chainBuffer[0] = null;
            count[0] = 0;
            size[0] = 0;
            // Probe call with no chain buffer: it asks for the entry count and byte size of the
            // chain at the current cursors.
            ret = getClientCertChain(instance, null, 0, 0, null, 0, 0, null, 0, 0, queryFlags, cursor1, cursor2, null, count, size);
            int chainCount = count[0];
            int chainSize = size[0];
            if (ret < 0) {
                break;
            }
            // A negative count or size, or entries reported with no bytes, counts as a bad answer
            // (-6110).
            if (chainCount < 0 || chainSize < 0 || chainCount > 0 && chainSize <= 0) {
                ret = -6110;
                break;
            }
            if (chainCount != 0 && chainSize != 0) {
                // Addition binds tighter than &, so the size is raised by 3 and then rounded down
                // to even. For example, 100 gives 102 and 101 gives 104, leaving spare bytes for
                // the fetch.
                int bufferSize = chainSize + 3 & ~1;
                if ((chainBuffer[0] = new byte[bufferSize]) == null) {
                    ret = -3;
                    break;
                }
                // The largest buffer seen is stored in instance.bufferSize at the end, where
                // findMatchingCert uses it to size its answer buffer.
                maxChainSize = maxChainSize > bufferSize ? maxChainSize : bufferSize;
                // The cursors used for this fetch are saved before the call, so the labels built
                // below record the position this chain was read from.
                prevCursor1 = cursor1[0];
                prevCursor2 = cursor2[0];
                count[0] = 0;
                size[0] = bufferSize;
                ret = getClientCertChain(instance, null, 0, 0, null, 0, 0, null, 0, 0, queryFlags, cursor1, cursor2, chainBuffer, count, size);
                int entryCount = count[0];
                int dataLen = size[0];
                if (ret < 0) {
                    break;
                }
                // Only a fetch that returns both entries and bytes is processed; anything else
                // ends the enumeration with -6110.
                if (entryCount > 0 && dataLen > 0) {
                    ret = 0;
                    byte[] chainBytes = chainBuffer[0];
                    int remaining = entryCount;
                    // Entries are handled from the last in the buffer back to the first. remaining
                    // is the 1-based entry number sought, and after the decrement it is also the
                    // place number written into the label.
                    while (remaining > 0) {
                        int curLen = 0;
                        int certLength = 0;
                        int idx = 0;
                        // Entries are prefixed with a 4-byte big-endian length; walk to entry number remaining.
                        while (curLen < remaining) {
                            // Example: with entries [len 10][10 bytes][len 8][8 bytes] and
                            // remaining 2, the walk skips the first body to idx 14, reads 8, and
                            // stops with idx 18 and certLength 8. Setting ret to 1 and using
                            // continue ends the walk, because curLen now equals remaining.
                            if (idx + 4 > dataLen) {
                                ret = -6111;
                                break;
                            }
                            certLength = (chainBytes[idx] & 0xFF) << 24 | (chainBytes[idx + 1] & 0xFF) << 16 | (chainBytes[idx + 2] & 0xFF) << 8 | chainBytes[idx + 3] & 0xFF;
                            idx += 4;
                            // Rejects a length whose body would run past the bytes the fetch
                            // returned (-6111).
                            if (idx + certLength > dataLen) {
                                ret = -6111;
                                break;
                            }
                            if (++curLen == remaining) {
                                ret = 1;
                                continue;
                            }
                            idx += certLength;
                        }
                        if (ret < 0) {
                            break;
                        }
                        remaining--;
                        // Parses the located entry into certs[0]; a nonzero result is turned
                        // positive before it leaves the entry loop.
                        ret = Asn1Codec.parseCertificate(chainBytes, idx, certLength, 0, 1, null, 0, certs);
                        if (ret != 0) {
                            if (ret < 0) {
                                ret = -ret;
                            }
                            break;
                        }
                        int isRoot;
                        // Bit 0 of the parsed certificate's flags sets isRoot. Below, isRoot
                        // decides both the comparison mode and how the rebuilt table must change.
                        if ((certs[0].flags & 1) == 0) {
                            isRoot = 0;
                        } else {
                            isRoot = 1;
                        }
                        // Compares the new certificate with every block the table already
                        // references; slot 3 of each 8-int row holds the block index. Mode 1 is
                        // used only when both sides have flag bit 0 set, otherwise mode 2. When
                        // compareRecords leaves value at 0, the certificate is skipped and nothing
                        // is added for it.
                        if (table != null) {
                            for (int i = 0; i < table.count; i++) {
                                value[0] = -1;
                                int blockIndex = table.table[i * 8 + 3];
                                int compareMode = 2;
                                if (isRoot != 0 && (table.blocks[blockIndex].flags & 1) != 0) {
                                    compareMode = 1;
                                }
                                ret = Asn1Codec.compareRecords(certs[0], table.blocks[blockIndex], compareMode, value);
                                if (ret != 0 || value[0] == 0) {
                                    break;
                                }
                            }
                            if (ret != 0) {
                                break;
                            }
                            if (value[0] == 0) {
                                continue;
                            }
                            // Snapshot of the current table counts, taken before rebuilding, for
                            // the growth checks after createTableFlagged.
                            prevFirstCount = table.firstCount;
                            prevTotal = table.firstCount + table.secondCount + table.thirdCount + table.fourthCount + table.fifthCount + table.sixthCount;
                        }
                        ret = certificateName(certs[0], label, size);
                        if (ret < 0) {
                            break;
                        }
                        // Label example: name "CA", prevCursor2 3, prevCursor1 -1 and remaining 1
                        // give "CA : 3 1".
                        ret = formatLabel(label[0], size[0], prevCursor2, prevCursor1, remaining, label, size);
                        if (ret < 0) {
                            break;
                        }
                        byte[] labelBytes = label[0];
                        int labelLength = size[0];
                        encoded[0] = null;
                        value[0] = -1;
                        int recType = 5;
                        int compositeFlags = 3;
                        // The entry with remaining 0 is the first one in the fetched buffer and
                        // the last one handled; it gets record type 7 instead of 5.
                        if (remaining == 0) {
                            recType |= 2;
                        }
                        DataChunk chunk = certs[0].chunkSet.chunks[0];
                        // Entry ids are 1-based, so the first certificate collected is encoded
                        // with id 1.
                        ret = Asn1Codec.encodeComposite(chunk.data, chunk.offset, chunk.length, certIndex + 1, labelBytes, labelLength, recType, compositeFlags, encoded, value);
                        if (ret != 0) {
                            break;
                        }
                        // The arrays do not grow in place. A new set of certIndex + 1 slots is
                        // allocated, the old certIndex chunks are copied over, and the new record
                        // goes into the last slot. Labels and entry numbers follow the same
                        // pattern.
                        ret = Asn1Codec.allocateBlocks(entriesSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (entries != null) {
                            ret = Asn1Codec.copyBlockRange(entries, 0, entriesSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk entry = entriesSet[0].chunks[certIndex];
                        entry.data = encoded[0];
                        entry.offset = 0;
                        entry.length = value[0];
                        ret = Asn1Codec.allocateBlocks(labelsSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (labels != null) {
                            ret = Asn1Codec.copyBlockRange(labels, 0, labelsSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk labelChunk = labelsSet[0].chunks[certIndex];
                        labelChunk.data = labelBytes;
                        labelChunk.offset = 0;
                        labelChunk.length = labelLength;
                        int[] nextEntryNumbers;
                        if ((nextEntryNumbers = new int[certIndex + 1]) == null) {
                            ret = -3;
                            break;
                        }
                        int j = 0;
                        if (entryNumbers != null) {
                            for (; j < certIndex; j++) {
                                nextEntryNumbers[j] = entryNumbers[j];
                            }
                        }
                        // entryNumbers ends up as 1, 2, ..., certIndex + 1, matching the ids given
                        // to encodeComposite.
                        nextEntryNumbers[j] = certIndex + 1;
                        // Cleared first, so a build that fails without setting the holder leaves
                        // table null rather than the previous table.
                        tables[0] = null;
                        ret = Asn1Codec.createTableFlagged(entriesSet[0], 2, 1, 1, seed, 3, tables);
                        table = tables[0];
                        if (ret != 0) {
                            break;
                        }
                        // Growth rules for the rebuilt table: a certificate with isRoot set must
                        // raise firstCount, any other must leave firstCount unchanged, and the sum
                        // of the six counts must always rise; otherwise the result is -6112.
                        // Example: with previous firstCount 1 and total 3, a non-root certificate
                        // must give firstCount 1 and a total of at least 4.
                        if (isRoot != 0) {
                            if (table.firstCount <= prevFirstCount) {
                                ret = -6112;
                                break;
                            }
                        } else if (table.firstCount != prevFirstCount) {
                            ret = -6112;
                            break;
                        }
                        int total = table.firstCount + table.secondCount + table.thirdCount + table.fourthCount + table.fifthCount + table.sixthCount;
                        if (total <= prevTotal) {
                            ret = -6112;
                            break;
                        }
                        // The old arrays are released and the new ones adopted only after every
                        // check passes. The holders are then nulled so the next certificate
                        // allocates fresh sets.
                        Asn1Codec.releaseBlock(entries);
                        Asn1Codec.releaseBlock(labels);
                        entries = entriesSet[0];
                        entriesSet[0] = null;
                        labels = labelsSet[0];
                        labelsSet[0] = null;
                        entryNumbers = nextEntryNumbers;
                        certIndex++;
                    }
                    if (ret < 0) {
                        break;
                    }
                    continue;
                }
                ret = -6110;
                break;
            }
            // Reached only when a probe reported no entries, because the processing path uses
            // continue, which in a do-while goes straight to the ret >= 0 test. If the cursors
            // have not moved since the last pass, the enumeration is over.
            if (cursor1[0] == prevCursor1 && cursor2[0] == prevCursor2) {
                break;
            }
            prevCursor1 = cursor1[0];
            prevCursor2 = cursor2[0];
        } while (ret >= 0);
        chainBuffer[0] = null;
        // With no certificate collected the call fails with -6113. Otherwise all entries, labels
        // and ids go to writeDatabase, whose output lands in encoded and value.
        if (ret >= 0) {
            if (certIndex <= 0) {
                ret = -6113;
            } else {
                encoded[0] = null;
                value[0] = 0;
                ret = ChainBuilder.writeDatabase(seed, 0, 3, 0, 4, certIndex, entryNumbers, entries, labels, encoded, value);
            }
        }
        // Flag bit 0 is set on both arrays before the final release, which happens whether or not
        // the database was written.
        if (entries != null) {
            entries.flags |= 1;
            Asn1Codec.releaseBlock(entries);
        }
        if (labels != null) {
            labels.flags |= 1;
            Asn1Codec.releaseBlock(labels);
        }
        // Outputs are set only on success, and each holder is optional; seedLen always reports 3
        // and packedFlag always reports 0.
        if (ret >= 0) {
            if (databaseOut != null) {
                databaseOut[0] = encoded[0];
                encoded[0] = null;
            } else {
                encoded[0] = null;
            }
            if (databaseLength != null) {
                databaseLength[0] = value[0];
            }
            if (seedOut != null) {
                seedOut[0] = new byte[3];
                if (seedOut[0] != null) {
                    System.arraycopy(seed, 0, seedOut[0], 0, 3);
                }
            }
            if (seedLen != null) {
                seedLen[0] = 3;
            }
            if (packedFlag != null) {
                packedFlag[0] = 0;
            }
            instance.bufferSize = maxChainSize;
        }
        encoded[0] = null;
        return ret;
    }

    /**
     * Builds a chain table from the given certificates instead of enumerating the store. Blocks
     * are taken from the last to the first, and for each one getServerCertChain (mode 1) is asked
     * for the chain of that block's first chunk. Every returned certificate is added to the
     * growing entry and label arrays, and the table is rebuilt after each one, as in
     * buildCertChain. Labels carry only the place number, and no duplicate check is made. On a
     * non-negative result chainOut[0] receives the last table built, which stays null when no
     * chain entries were collected.
     */
    public static int buildChainFromCerts(Dictionary instance, Block[] certBlocks, int count, ChainSet[] chainOut) {
        int prevFirstCount = 0;
        int prevTotal = 0;
        int certIndex = 0;
        int[] certCount = new int[1];
        int[] size = new int[1];
        int[] recordLength = new int[1];
        Block[] certs = new Block[1];
        byte[][] chainBuffer = new byte[1][];
        ChainSet[] tables = new ChainSet[1];
        ChainSet table = null;
        int[] entryNumbers = null;
        byte[][] record = new byte[1][];
        byte[][] label = new byte[1][];
        ChunkSet entries = null;
        ChunkSet labels = null;
        ChunkSet[] entriesSet = new ChunkSet[1];
        ChunkSet[] labelsSet = new ChunkSet[1];
        byte[] seed = new byte[3];
        if (certBlocks == null || chainOut == null) {
            return -1;
        }
        // Codes here: -6115 for no certificates, -6116 when a fetch returns no entries or bytes,
        // -6117 for malformed chain data, and -6118 when the rebuilt table fails the growth
        // checks.
        if (count <= 0) {
            return -6115;
        }
        chainOut[0] = null;
        int remainingCerts = count;
        int ret;
        do {
            // Decrementing first makes the last block the first one processed. certIndex keeps
            // counting across blocks, so all chains end up in one set of arrays.
            remainingCerts--;
            Block block = certBlocks[remainingCerts];
            chainBuffer[0] = null;
            certCount[0] = 0;
            size[0] = 0;
            DataChunk certChunk = block.chunkSet.chunks[0];
            ret = getServerCertChain(instance, certChunk.data, certChunk.offset, certChunk.length, 1, null, certCount, size);
            int chainCount = certCount[0];
            int chainSize = size[0];
            if (ret < 0) {
                break;
            }
            // A block whose probe reports no entries is passed over, and the loop moves on to the
            // next one.
            if (chainCount > 0) {
                // The fetch buffer gets 2 bytes more than the probe reported.
                chainSize += 2;
                if ((chainBuffer[0] = new byte[chainSize]) == null) {
                    ret = -3;
                    break;
                }
                certCount[0] = 0;
                size[0] = chainSize;
                ret = getServerCertChain(instance, certChunk.data, certChunk.offset, certChunk.length, 1, chainBuffer, certCount, size);
                int entryCount = certCount[0];
                int dataLen = size[0];
                if (ret < 0) {
                    break;
                }
                if (entryCount > 0 && dataLen > 0) {
                    ret = 0;
                    byte[] chainBytes = chainBuffer[0];
                    int remaining = entryCount;
                    while (remaining > 0) {
                        int curLen = 0;
                        int certLength = 0;
                        int idx = 0;
                        // Entries are prefixed with a 4-byte big-endian length; walk to entry number remaining.
                        while (curLen < remaining) {
                            // Same walk as in buildCertChain: it ends with idx at the body of
                            // entry number remaining and certLength set to that body's length, or
                            // fails with -6117 on an overrun.
                            if (idx + 4 > dataLen) {
                                ret = -6117;
                                break;
                            }
                            certLength = (chainBytes[idx] & 0xFF) << 24 | (chainBytes[idx + 1] & 0xFF) << 16 | (chainBytes[idx + 2] & 0xFF) << 8 | chainBytes[idx + 3] & 0xFF;
                            idx += 4;
                            if (idx + certLength > dataLen) {
                                ret = -6117;
                                break;
                            }
                            if (++curLen == remaining) {
                                ret = 1;
                                continue;
                            }
                            idx += certLength;
                        }
                        if (ret < 0) {
                            break;
                        }
                        remaining--;
                        ret = Asn1Codec.parseCertificate(chainBytes, idx, certLength, 0, 1, null, 0, certs);
                        if (ret != 0) {
                            break;
                        }
                        int isRoot;
                        if ((certs[0].flags & 1) == 0) {
                            isRoot = 0;
                        } else {
                            isRoot = 1;
                        }
                        // No duplicate comparison is made here; the current table counts are only
                        // snapshotted for the growth checks.
                        if (table != null) {
                            prevFirstCount = table.firstCount;
                            prevTotal = table.firstCount + table.secondCount + table.thirdCount + table.fourthCount + table.fifthCount + table.sixthCount;
                        }
                        ret = certificateName(certs[0], label, size);
                        if (ret < 0) {
                            break;
                        }
                        // Both cursor arguments are -1, so the label is the name plus the place,
                        // e.g. "CA : 0" for the first entry of the fetched buffer.
                        ret = formatLabel(label[0], size[0], -1, -1, remaining, label, size);
                        if (ret < 0) {
                            break;
                        }
                        byte[] labelBytes = label[0];
                        int labelLength = size[0];
                        record[0] = null;
                        recordLength[0] = -1;
                        DataChunk chunk = certs[0].chunkSet.chunks[0];
                        // Every entry here uses record type 5 and flags 3; the entry with
                        // remaining 0 gets no extra bit.
                        ret = Asn1Codec.encodeComposite(chunk.data, chunk.offset, chunk.length, certIndex + 1, labelBytes, labelLength, 5, 3, record, recordLength);
                        if (ret != 0) {
                            break;
                        }
                        ret = Asn1Codec.allocateBlocks(entriesSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (entries != null) {
                            ret = Asn1Codec.copyBlockRange(entries, 0, entriesSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk entry = entriesSet[0].chunks[certIndex];
                        entry.data = record[0];
                        entry.offset = 0;
                        entry.length = recordLength[0];
                        ret = Asn1Codec.allocateBlocks(labelsSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (labels != null) {
                            ret = Asn1Codec.copyBlockRange(labels, 0, labelsSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk labelChunk = labelsSet[0].chunks[certIndex];
                        labelChunk.data = labelBytes;
                        labelChunk.offset = 0;
                        labelChunk.length = labelLength;
                        int[] nextEntryNumbers;
                        if ((nextEntryNumbers = new int[certIndex + 1]) == null) {
                            ret = -3;
                            break;
                        }
                        int j = 0;
                        if (entryNumbers != null) {
                            for (; j < certIndex; j++) {
                                nextEntryNumbers[j] = entryNumbers[j];
                            }
                        }
                        nextEntryNumbers[j] = certIndex + 1;
                        ret = Asn1Codec.createTableFlagged(entriesSet[0], 2, 1, 1, seed, 3, tables);
                        table = tables[0];
                        if (ret != 0) {
                            break;
                        }
                        if (isRoot != 0) {
                            if (table.firstCount <= prevFirstCount) {
                                ret = -6118;
                                break;
                            }
                        } else if (table.firstCount != prevFirstCount) {
                            ret = -6118;
                            break;
                        }
                        int total = table.firstCount + table.secondCount + table.thirdCount + table.fourthCount + table.fifthCount + table.sixthCount;
                        if (total <= prevTotal) {
                            ret = -6118;
                            break;
                        }
                        Asn1Codec.releaseBlock(entries);
                        Asn1Codec.releaseBlock(labels);
                        entries = entriesSet[0];
                        entriesSet[0] = null;
                        labels = labelsSet[0];
                        labelsSet[0] = null;
                        entryNumbers = nextEntryNumbers;
                        certIndex++;
                    }
                    if (ret < 0) {
                        break;
                    }
                    // continue in a do-while jumps to the remainingCerts test, so the next block
                    // is taken.
                    continue;
                }
                ret = -6116;
                break;
            }
        } while (remainingCerts > 0);
        chainBuffer[0] = null;
        if (entries != null) {
            entries.flags |= 1;
            Asn1Codec.releaseBlock(entries);
        }
        if (labels != null) {
            labels.flags |= 1;
            Asn1Codec.releaseBlock(labels);
        }
        if (ret >= 0) {
            // chainOut is set only on success; otherwise it stays null, as set near the start.
            chainOut[0] = table;
        }
        return ret;
    }

    // Packs each name, DER-encoded, as a 4-byte little-endian length followed by its bytes.
    private static int packNames(CodeBook[] names, int nameCount, byte[][] out, int[] outLength) {
        // Returns 0 with out[0] null and length 0 when names is null or nameCount is not positive.
        // Otherwise every name is encoded twice: a first pass learns each DER size, and a second
        // pass writes the bytes. A null name, or one that fails to encode, gets size 0 and is left
        // out. Example: names of 30 and 45 DER bytes give a 99-byte buffer (75 + 2*4 + 16) with
        // length 83: 1E 00 00 00, the 30 bytes, 2D 00 00 00, the 45 bytes.
        int length = 0;
        int[] contentLength = new int[1];
        int[] encodedLength = new int[1];
        byte[] packed = null;
        byte[][] content = new byte[1][];
        byte[][] encoded = new byte[1][];
        if (out == null || outLength == null) {
            return -1;
        }
        if (names != null && nameCount > 0) {
            int total = 0;
            int[] sizes;
            if ((sizes = new int[nameCount]) == null) {
                return -3;
            }
            for (int i = 0; i < nameCount; i++) {
                int size = 0;
                if (names[i] != null) {
                    if (Asn1Codec.encodeNameContent(names[i], content, contentLength) == 0 && Asn1Codec.encodeSequence(content[0], 0, contentLength[0], encoded, encodedLength) == 0) {
                        total += encodedLength[0];
                        size += encodedLength[0];
                    }
                    content[0] = null;
                    encoded[0] = null;
                }
                sizes[i] = size;
            }
            // The buffer holds all bodies plus a 4-byte prefix per name and 16 spare bytes;
            // outLength reports only the bytes actually written.
            if ((packed = new byte[total + ((nameCount << 2) + 16)]) == null) {
                return -3;
            }
            length = 0;
            for (int i = 0; i < nameCount; i++) {
                if (sizes[i] > 0) {
                    packed[length] = (byte) (sizes[i] & 0xFF);
                    packed[length + 1] = (byte) ((sizes[i] >> 8) & 0xFF);
                    packed[length + 2] = (byte) ((sizes[i] >> 16) & 0xFF);
                    packed[length + 3] = (byte) ((sizes[i] >> 24) & 0xFF);
                    length += 4;
                    if (Asn1Codec.encodeNameContent(names[i], content, contentLength) == 0 && Asn1Codec.encodeSequence(content[0], 0, contentLength[0], encoded, encodedLength) == 0) {
                        System.arraycopy(encoded[0], 0, packed, length, encodedLength[0]);
                        length += encodedLength[0];
                    }
                    content[0] = null;
                    encoded[0] = null;
                }
            }
        }
        out[0] = packed;
        outLength[0] = length;
        return 0;
    }

    /**
     * Chooses a client certificate from a chain table for the requested key type, optionally
     * narrowed by key and CA names. Each row is first filtered locally. If exactly one row matches
     * and options bit 0 is clear, that row is chosen directly. If rows match in any other case,
     * the native side is asked to pick among the candidates' subjects, and its answer is matched
     * back to a row byte for byte. chosen[0] receives the row's offset into table.table (a
     * multiple of 8), or stays -1; with no match at all the method still returns 0.
     */
    public static int findMatchingCert(Dictionary instance, ChainSet table, int keyType, int variant, int options, CodeBook[] caNames, int caNameCount, ChunkSet keyChunks, int[] chosen) {
        int ret = 0;
        int[] differs = new int[1];
        byte[][] buffer = new byte[1][];
        int[] count = new int[1];
        int[] size = new int[1];
        int[] cursor1 = new int[0];
        int[] cursor2 = new int[0];
        byte[] keyTypes = new byte[1];
        chosen[0] = -1;
        // The table has as many rows as its six counts add up to. An empty table fails with -6120
        // before any native call.
        int entryCount = table.firstCount + table.secondCount + table.thirdCount + table.fourthCount + table.fifthCount + table.sixthCount;
        if (entryCount <= 0) {
            return -6120;
        }
        int[] candidates = new int[entryCount];
        if (candidates == null) {
            return -3;
        }
        int entry = 0;
        // candidates[n] holds the offset of row n when the row passes every filter, and any
        // negative value marks a rejected row. The key and CA checks can only keep or remove a
        // row, never add one, and they leave -2, -4 or -3 behind.
        for (int n = 0; n < entryCount; n++) {
            candidates[n] = -1;
            int blockIndex = table.table[entry + 3];
            Block cert = table.blocks[blockIndex];
            // Rows whose certificate lacks typeFlags bit 1 are never candidates.
            if ((cert.typeFlags & 2) != 0) {
                switch (keyType) {
                    case 0:
                        if (cert.kind == 0) {
                            candidates[n] = entry;
                        }
                        break;
                    case 1:
                        if (cert.kind == 1) {
                            // For key type 1 the variant narrows the match further: request 0
                            // accepts certificate variant 0, request 1 accepts 0 or 2, request 2
                            // accepts only 2, and any other request accepts none.
                            switch (variant) {
                                case 0:
                                    if (cert.variant == 0) {
                                        candidates[n] = entry;
                                    }
                                    break;
                                case 1:
                                    if (cert.variant != 0 && cert.variant != 2) {
                                        break;
                                    }
                                    candidates[n] = entry;
                                    break;
                                case 2:
                                    if (cert.variant == 2) {
                                        candidates[n] = entry;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (cert.kind == 2) {
                            candidates[n] = entry;
                        }
                        break;
                    default:
                        break;
                }
                // Key check for type 1 when key data is given: the certificate's key regions 0, 1
                // and 6 must equal the given ones. A certificate without key data is marked -2 and
                // skips the CA check; entry is advanced here because continue bypasses the
                // increment at the end of the loop.
                if (keyType == 1 && keyChunks != null) {
                    ChunkSet certKey = cert.keyChunks;
                    if (certKey == null) {
                        candidates[n] = -2;
                        entry += 8;
                        continue;
                    }
                    int candidate = candidates[n];
                    candidates[n] = -4;
                    if (Asn1Codec.equalRegion(certKey, 0, keyChunks, 0, 1) == 0 && Asn1Codec.equalRegion(certKey, 1, keyChunks, 1, 1) == 0 && Asn1Codec.equalRegion(certKey, 6, keyChunks, 6, 1) == 0) {
                        candidates[n] = candidate;
                    }
                }
                // CA check: slot 0 of a row holds its parent offset, with -1 at the root. The root
                // certificate's issuer is compared with each CA name in turn, stopping at the
                // first that compares equal; when none is equal the row is marked -3.
                if (caNames != null && caNameCount > 0) {
                    int candidate = candidates[n];
                    candidates[n] = -3;
                    // Follow the parent links to the root entry of this node.
                    int rootIndex;
                    for (rootIndex = entry; table.table[rootIndex + 0] != -1; rootIndex = table.table[rootIndex + 0]) {
                    }
                    int rootBlockIndex = table.table[rootIndex + 3];
                    CodeBook issuerName = table.blocks[rootBlockIndex].issuer;
                    differs[0] = -1;
                    int i = 0;
                    int left = caNameCount;
                    do {
                        // A failing comparison aborts the whole search with its code and leaves
                        // chosen at -1.
                        ret = Asn1Codec.compareNames(issuerName, caNames[i], differs);
                        i++;
                        if (ret != 0) {
                            return ret;
                        }
                    } while (differs[0] != 0 && --left != 0);
                    if (differs[0] == 0) {
                        candidates[n] = candidate;
                    }
                }
            }
            entry += 8;
        }
        // lastMatch is used only when exactly one row matched, so it is that row's offset.
        int lastMatch = -1;
        int matchCount = 0;
        for (int i = 0; i < entryCount; i++) {
            if (candidates[i] >= 0) {
                lastMatch = candidates[i];
                matchCount++;
            }
        }
        if (matchCount == 1 && (options & 1) == 0) {
            chosen[0] = lastMatch;
        } else if (matchCount >= 1) {
            size[0] = 0;
            // Both the CA names and the candidate subjects are sent as packNames buffers, with
            // caNameCount and the number of candidates as their counts.
            ret = packNames(caNames, caNameCount, buffer, size);
            if (ret == 0) {
                byte[] packedCaNames = buffer[0];
                int packedCaOffset = 0;
                int packedCaCount = caNameCount;
                buffer[0] = null;
                size[0] = 0;
                int candidateCount = 0;
                for (int k = 0; k < entryCount; k++) {
                    if (candidates[k] >= 0) {
                        candidateCount++;
                    }
                }
                CodeBook[] candidateNames = new CodeBook[candidateCount];
                if (candidateNames == null) {
                    ret = -3;
                } else {
                    int filled = 0;
                    for (int k = 0; k < entryCount; k++) {
                        if (candidates[k] >= 0) {
                            int blockIndex = table.table[candidates[k] + 3];
                            Block candidateCert = table.blocks[blockIndex];
                            if (filled < candidateCount) {
                                candidateNames[filled] = candidateCert.subject;
                                filled++;
                            }
                        }
                    }
                    ret = packNames(candidateNames, filled, buffer, size);
                    if (ret == 0) {
                        byte[] packedNames = buffer[0];
                        int packedOffset = 0;
                        int packedCount = filled;
                        // The query flags always include 1; options bits 0, 1 and 2 add 0x2, 0x10
                        // and 0x20 respectively.
                        int queryFlags = 1;
                        if ((options & 1) != 0) {
                            queryFlags |= 2;
                        }
                        if ((options & 2) != 0) {
                            queryFlags |= 0x10;
                        }
                        if ((options & 4) != 0) {
                            queryFlags |= 0x20;
                        }
                        keyTypes[0] = (byte) keyType;
                        int keyTypeOffset = 0;
                        int keyTypeCount = 1;
                        // The buffer size comes from the largest fetch buffer that buildCertChain
                        // recorded, or 2048 when none was recorded. It is then raised by 32 and
                        // rounded down to a multiple of 4: 2048 gives 2080, and 1001 gives 1032.
                        int bufSize = instance.bufferSize;
                        if (bufSize <= 0) {
                            bufSize = 2048;
                        }
                        int allocLen = bufSize + 32 & ~3;
                        buffer[0] = new byte[allocLen];
                        if (buffer[0] == null) {
                            ret = -3;
                        } else {
                            size[0] = allocLen;
                            count[0] = 0;
                            // With options bit 0x400 set, the query flags are replaced by 0 and
                            // the cursor arrays are passed instead of null.
                            if ((options & 0x400) == 0) {
                                ret = getClientCertChain(instance, packedCaNames, packedCaOffset, packedCaCount, keyTypes, keyTypeOffset, keyTypeCount, packedNames, packedOffset, packedCount, queryFlags, null, null, buffer, count, size);
                            } else {
                                ret = getClientCertChain(instance, packedCaNames, packedCaOffset, packedCaCount, keyTypes, keyTypeOffset, keyTypeCount, packedNames, packedOffset, packedCount, 0, cursor1, cursor2, buffer, count, size);
                            }
                            if (ret >= 0) {
                                // A negative count or size, or entries reported with no bytes,
                                // fails with -6121.
                                if (count[0] >= 0 && size[0] >= 0 && (count[0] <= 0 || size[0] > 0)) {
                                    int certLength = 0;
                                    byte[] answer = buffer[0];
                                    // The length is read big-endian only when more than 4 bytes
                                    // came back; otherwise it stays 0.
                                    if (size[0] > 4) {
                                        certLength = (answer[0] & 0xFF) << 24 | (answer[1] & 0xFF) << 16 | (answer[2] & 0xFF) << 8 | answer[3] & 0xFF;
                                    }
                                    // The answer holds a 4-byte length and the encoded certificate that was chosen.
                                    for (int k = 0; k < entryCount; k++) {
                                        if (candidates[k] >= 0) {
                                            int blockIndex = table.table[candidates[k] + 3];
                                            DataChunk chunk = table.blocks[blockIndex].chunkSet.chunks[0];
                                            // A candidate matches when its first chunk has exactly
                                            // that length, the answer holds that many bytes after
                                            // the prefix, and every byte is equal; the first such
                                            // row wins. If none matches, chosen stays -1 while ret
                                            // stays non-negative.
                                            if (chunk.length == certLength && certLength + 4 <= size[0]) {
                                                int src = chunk.offset;
                                                byte[] data = chunk.data;
                                                int dst = 4;
                                                int diff = 0;
                                                for (int m = 0; m < certLength; m++) {
                                                    if (data[src++] != answer[dst++]) {
                                                        diff = -1;
                                                        break;
                                                    }
                                                }
                                                if (diff == 0) {
                                                    chosen[0] = candidates[k];
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    ret = -6121;
                                }
                            }
                        }
                    }
                }
            }
        }
        buffer[0] = null;
        return ret;
    }

    /**
     * Reverses length bytes in place starting at offset, using length/2 swaps; a null buffer or a
     * length of 0 or 1 does nothing. Example: 01 02 03 04 05 takes 2 swaps and becomes 05 04 03 02
     * 01, with the middle byte left in place.
     */
    private static void reverseBytes(byte[] buf, int offset, int length) {
        if (buf == null || length <= 1) {
            return;
        }
        int front = offset;
        int back = (offset + length) - 1;
        int limit = length / 2;
        do {
            byte t = buf[front];
            buf[front++] = buf[back];
            buf[back--] = t;
        } while (--limit > 0);
    }

    /**
     * Signs dataToSign through the native call for the given certificate in two calls: one with no
     * buffer to learn the signature size, and one to fill a buffer sized from it. sigFormat 0
     * writes the signature byte-reversed, with an optional leading 0. sigFormat 2 expects 40
     * bytes, reverses each 20-byte half and writes them raw, or as a DER SEQUENCE when flags bit
     * 0x100 is set. outLength[0] is the room available at outOffset on entry and the count of
     * bytes written on success; other formats fail with -6127.
     */
    public static int signData(Dictionary instance, byte[] cert, int certOffset, int certLength, byte[] out, int outOffset, int[] outLength, byte[] dataToSign, int dataOffset, int dataLength, int sigFormat, int flags, int baseWithZeroByte) {
        byte[][] buffer = new byte[1][];
        int[] size = new int[1];
        byte[] rs = new byte[40];
        int rc = signDataWithPrivKey(instance, dataToSign, dataOffset, dataLength, cert, certOffset, certLength, flags, null, size);
        if (rc >= 0) {
            // A non-positive size from the probe fails with -6125, as does an empty result from
            // the second call.
            if (size[0] <= 0) {
                rc = -6125;
            } else {
                int expectLen = size[0];
                // expectLen is the largest possible output. Format 0 adds one byte for a possible
                // leading 0; format 2 with bit 0x100 adds 8 for the DER headers and two possible
                // pad bytes. Example: a 40-byte signature with bit 0x100 needs 48 bytes of room.
                if (sigFormat == 0) {
                    if (baseWithZeroByte != 0) {
                        expectLen++;
                    }
                } else {
                    if (sigFormat != 2) {
                        return -6127;
                    }
                    if ((flags & 0x100) != 0) {
                        expectLen += 8;
                    }
                }
                if (outLength[0] < expectLen) {
                    rc = -6126;
                } else {
                    // The buffer is rounded up to a multiple of 4, e.g. 129 becomes 132, and that
                    // rounded size is the one the fill call is given.
                    size[0] = (expectLen + 3) / 4 * 4;
                    byte[] signature;
                    if ((signature = new byte[size[0]]) == null) {
                        rc = -3;
                    } else {
                        buffer[0] = signature;
                        // For the DER form the native call writes into the fixed 40-byte rs buffer
                        // instead, so both halves can be read from known offsets.
                        if (sigFormat == 2 && (flags & 0x100) != 0) {
                            buffer[0] = rs;
                            size[0] = 40;
                        }
                        rc = signDataWithPrivKey(instance, dataToSign, dataOffset, dataLength, cert, certOffset, certLength, flags, buffer, size);
                        if (rc >= 0) {
                            int sigLen = size[0];
                            if (sigLen <= 0) {
                                rc = -6125;
                            } else {
                                int pos = outOffset;
                                if (sigFormat == 0) {
                                    // Reverses exactly the returned length, then tests the top bit
                                    // of what is now the first byte. With baseWithZeroByte set and
                                    // that bit on, a 0 byte is written first and counted in
                                    // outLength.
                                    reverseBytes(buffer[0], 0, size[0]);
                                    if (baseWithZeroByte != 0 && (buffer[0][0] & 0x80) != 0) {
                                        out[pos++] = 0;
                                    }
                                    System.arraycopy(signature, 0, out, pos, sigLen);
                                    outLength[0] = pos + sigLen - outOffset;
                                } else if (sigLen != 40) {
                                    rc = -6128;
                                } else {
                                    // Each 20-byte half is reversed on its own, so the two halves
                                    // keep their order.
                                    reverseBytes(buffer[0], 0, 20);
                                    reverseBytes(buffer[0], 20, 20);
                                    if ((flags & 0x100) != 0) {
                                        // DER SEQUENCE of two INTEGERs, each padded with a zero byte when its top bit is set.
                                        int secondLen = 20;
                                        int firstLen = 20;
                                        if ((rs[0] & 0x80) != 0) {
                                            firstLen++;
                                        }
                                        if ((rs[20] & 0x80) != 0) {
                                            secondLen++;
                                        }
                                        out[pos++] = 48;
                                        // The SEQUENCE length covers both INTEGER bodies plus
                                        // their 2-byte tag and length headers. Example: when both
                                        // halves have the top bit set, the length is 21 + 21 + 4 =
                                        // 46, and 48 bytes are written in all.
                                        out[pos++] = (byte) (firstLen + secondLen + 4);
                                        out[pos++] = 2;
                                        out[pos++] = (byte) firstLen;
                                        if (firstLen != 20) {
                                            out[pos++] = 0;
                                        }
                                        System.arraycopy(rs, 0, out, pos, 20);
                                        pos += 20;
                                        out[pos++] = 2;
                                        out[pos++] = (byte) secondLen;
                                        if (secondLen != 20) {
                                            out[pos++] = 0;
                                        }
                                        System.arraycopy(rs, 20, out, pos, 20);
                                        pos += 20;
                                    } else {
                                        // Without bit 0x100 the 40 reversed bytes are copied as
                                        // they are; in this case signature is the buffer that the
                                        // native call filled.
                                        System.arraycopy(signature, 0, out, pos, 40);
                                        pos += 40;
                                    }
                                    outLength[0] = pos - outOffset;
                                }
                            }
                        }
                    }
                }
            }
        }
        buffer[0] = null;
        return rc;
    }

    public static int forgetCertIniEntry(Dictionary instance) {
        // Asks the native side to forget entry 0 through forgetIniEntry, which gives the same -1,
        // -6101 and low-16-bit results as the other wrappers.
        return forgetIniEntry(instance, 0);
    }
}
