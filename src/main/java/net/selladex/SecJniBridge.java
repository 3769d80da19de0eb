package net.selladex;

public class SecJniBridge {

    // Negative native return codes are reduced to their low 16 bits.
    private static int initCryptoApi(Dictionary instance, int mode, byte[] srcBytes, int srcOffset, int srcLen, byte[] dstBytes, int dstOffset, int dstSize, int[] extraInt) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).InitCryptoApiDll(mode, srcBytes, srcOffset, srcLen, dstBytes, dstOffset, dstSize, extraInt);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    private static int getServerCertChain(Dictionary instance, byte[] certData, int srcOffset, int srcLen, int mode, byte[][] outChain, int[] outLens, int[] outCounts) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).GetCChainForSrvrVerify(certData, srcOffset, srcLen, mode, outChain, outLens, outCounts);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    private static int getClientCertChain(Dictionary instance, byte[] srcBytes, int srcOffset, int srcLen, byte[] srcBytes2, int srcOffset2, int srcLen2, byte[] srcBytes3, int srcOffset3, int srcLen3, int dstOffset, int[] outInts, int[] outArray, byte[][] outChain, int[] outLens, int[] outCounts) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).GetClntCChainForAuthent(srcBytes, srcOffset, srcLen, srcBytes2, srcOffset2, srcLen2, srcBytes3, srcOffset3, srcLen3, dstOffset, outInts, outArray, outChain, outLens, outCounts);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

    private static int signDataWithPrivKey(Dictionary instance, byte[] data, int srcOffset, int srcLen, byte[] key, int srcOffset2, int srcLen2, int dstOffset, byte[][] outChain, int[] outLens) {
        if (instance == null) {
            return -1;
        }
        if (instance.state == 0) {
            return -6101;
        }
        int ret = ((HOBsecJNI) instance.jni).SignDataWithCPrivKey(data, srcOffset, srcLen, key, srcOffset2, srcLen2, dstOffset, outChain, outLens);
        if (ret < 0) {
            ret = -(-ret & 0xFFFF);
        }
        return ret;
    }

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

    public static void clearHandle(Dictionary instance) {
        if (instance != null) {
            instance.jni = null;
            instance.state = 0;
        }
    }

    private static int loadSecLibrary(Dictionary instance, byte[][] dstArray, int[] outIndex) {
        String str = null;
        int[] outInts = new int[1];
        LibLoader findManager;
        try {
            findManager = (LibLoader) Class.forName("net.selladex.LibLoader").newInstance();
        } catch (Throwable th) {
            if (th instanceof ClassNotFoundException) {
                return -6104;
            }
            return -6106;
        }
        outIndex[0] = -1;
        if (findManager.findLibraryName(dstArray, outIndex) != 0 || outIndex[0] < 0) {
            return -6103;
        }
        if (outIndex[0] > 0) {
            str = new String(dstArray[0], 0, outIndex[0]);
        }
        int ret = findManager.loadLibrary(SecJniBridge.class);
        if (ret < 0) {
            System.out.println(new StringBuffer().append("ZIP Load failed, Retcode: ").append(ret).toString());
            return -6104;
        }
        outInts[0] = -3;
        HOBsecJNI jni = new HOBsecJNI(str, outInts);
        if (outInts[0] < 0) {
            if (outInts[0] == -1) {
                return -6104;
            }
            return -6106;
        }
        instance.jni = jni;
        instance.state = 1;
        return 0;
    }

    public static int openSession(CodecState instance) {
        Object obj = null;
        int[] outInts = new int[1];
        int[] outIndex = new int[1];
        byte[][] dNameArr = new byte[1][];
        if (instance == null) {
            return -1;
        }
        Dictionary dict = new Dictionary();
        if (dict == null) {
            return -6102;
        }
        int rc = loadSecLibrary(dict, dNameArr, outIndex);
        if (rc != 0) {
            return rc;
        }
        outInts[0] = 0;
        if (initCryptoApi(dict, 0, dNameArr[0], 0, outIndex[0], instance.pendingBytes, 0, instance.pendingStart, outInts) != 0) {
            return -6107;
        }
        if (outInts[0] != 1) {
            return -6108;
        }
        instance.dictionary = dict;
        return 0;
    }

    // Reads a 2-byte big-endian count followed by 2-byte characters and keeps the low byte of each.
    private static int unpackShortBytes(byte[] src, int srcLen, byte[][] outArray) {
        int curOffset = 0;
        if (src == null || outArray == null) {
            return -1;
        }
        outArray[0] = null;
        if (srcLen < 2) {
            return 0;
        }
        int totalLen = (src[curOffset] & 0xFF) << 8 | src[curOffset + 1] & 0xFF;
        curOffset += 2;
        if (totalLen <= 0) {
            return 0;
        }
        if (totalLen > (srcLen - 2) / 2) {
            return 0;
        }
        byte[] allocated;
        if ((allocated = new byte[totalLen + 1]) == null) {
            return -3;
        }
        int c;
        for (c = 0; c < totalLen; c++) {
            int shortVal = (src[curOffset] & 0xFF) << 8 | src[curOffset + 1] & 0xFF;
            curOffset += 2;
            allocated[c] = (byte) shortVal;
        }
        allocated[c] = 0;
        outArray[0] = allocated;
        return c;
    }

    private static int extractCertId(Block cert, byte[][] outArray, int[] outLens) {
        int destLen = 0;
        byte[][] dBytesArr = new byte[1][];
        ChunkSet[] bytesRefsArr = new ChunkSet[1];
        if (cert == null || outArray == null || outLens == null) {
            return -1;
        }
        outArray[0] = null;
        outLens[0] = 0;
        CodeBook tree = cert.codeBook;
        if (tree.count > 0 && Asn1Codec.nameParts(tree, bytesRefsArr) == 0) {
            int numRefsFields = bytesRefsArr[0].total;
            if (numRefsFields > 10) {
                DataChunk r = bytesRefsArr[0].chunks[10];
                if (r.length > 0) {
                    destLen = unpackShortBytes(r.data, r.length, dBytesArr);
                }
            }
            if (destLen <= 0 && numRefsFields > 4) {
                DataChunk r2 = bytesRefsArr[0].chunks[4];
                if (r2.length > 0) {
                    destLen = unpackShortBytes(r2.data, r2.length, dBytesArr);
                }
            }
            if (destLen <= 0 && numRefsFields > 16) {
                DataChunk r3 = bytesRefsArr[0].chunks[16];
                if (r3.length > 0) {
                    destLen = unpackShortBytes(r3.data, r3.length, dBytesArr);
                }
            }
        }
        if (destLen <= 0) {
            destLen = 0;
            dBytesArr[0] = new byte[1];
            if (dBytesArr[0] == null) {
                return -3;
            }
            dBytesArr[0][0] = 0;
        }
        outArray[0] = dBytesArr[0];
        outLens[0] = destLen;
        return 0;
    }

    private static int formatMessage(byte[] msgBytes, int msgLen, int param1, int param2, int param3, byte[][] outArray, int[] outLens) {
        if (msgBytes == null || outArray == null || outLens == null) {
            return -1;
        }
        if (msgLen < 0 || (param1 < 0 && param2 < 0 && param3 < 0)) {
            return -2;
        }
        outArray[0] = null;
        outLens[0] = 0;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        boolean isWritten = false;
        if (msgLen > 0) {
            stringBuffer.append(new String(msgBytes, 0, msgLen)).append(" : ");
        }
        if (param1 >= 0) {
            stringBuffer.append(param1);
            isWritten = true;
        }
        if (param2 >= 0) {
            if (isWritten) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(param2);
            isWritten = true;
        }
        if (param3 >= 0) {
            if (isWritten) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(param3);
        }
        String ans = new String(stringBuffer.toString());
        byte[] ansBytes = ans.getBytes();
        int ansLen = ansBytes.length;
        outArray[0] = ansBytes;
        outLens[0] = ansLen;
        return 0;
    }

    public static int buildCertChain(Dictionary instance, byte[][] chainOut, int[] chainLen, byte[][] seedOut, int[] seedLen, int[] packedFlag) {
        int prevDigestLen = -1;
        int prevSeedLen = -1;
        int maxBufLen = 0;
        int ps = 0;
        int endPtr = 0;
        int certIndex = 0;
        int[] digestLens = new int[1];
        int[] seedLen3 = new int[1];
        byte[][] dnBytes3 = new byte[1][];
        int[] dnLen4 = new int[1];
        int[] lbLen5 = new int[1];
        Block[] certs = new Block[1];
        int[] proofLens = null;
        ChainSet[] chains = new ChainSet[1];
        ChainSet curChain = null;
        int[] mergeLen = new int[1];
        byte[][] blockMaxRef = new byte[1][];
        byte[][] scratch = new byte[1][];
        ChunkSet[] scratchSet = new ChunkSet[1];
        ChunkSet[] mergedSet = new ChunkSet[1];
        ChunkSet scratchChain = null;
        ChunkSet mergedChain = null;
        byte[] seed = new byte[3];
        blockMaxRef[0] = null;
        int queryFlags = 0;
        int ret;
        do {
            dnBytes3[0] = null;
            dnLen4[0] = 0;
            lbLen5[0] = 0;
            ret = getClientCertChain(instance, null, 0, 0, null, 0, 0, null, 0, 0, queryFlags, digestLens, seedLen3, null, dnLen4, lbLen5);
            int dnLen = dnLen4[0];
            int lbLen = lbLen5[0];
            if (ret < 0) {
                break;
            }
            if (dnLen < 0 || lbLen < 0 || dnLen > 0 && lbLen <= 0) {
                ret = -6110;
                break;
            }
            if (dnLen != 0 && lbLen != 0) {
                int dnAlloc = lbLen + 3 & ~1;
                if ((dnBytes3[0] = new byte[dnAlloc]) == null) {
                    ret = -3;
                    break;
                }
                maxBufLen = maxBufLen > dnAlloc ? maxBufLen : dnAlloc;
                prevDigestLen = digestLens[0];
                prevSeedLen = seedLen3[0];
                dnLen4[0] = 0;
                lbLen5[0] = dnAlloc;
                ret = getClientCertChain(instance, null, 0, 0, null, 0, 0, null, 0, 0, queryFlags, digestLens, seedLen3, dnBytes3, dnLen4, lbLen5);
                int entryCount = dnLen4[0];
                int dataLen = lbLen5[0];
                if (ret < 0) {
                    break;
                }
                if (entryCount > 0 && dataLen > 0) {
                    ret = 0;
                    byte[] dnBytes = dnBytes3[0];
                    int base = entryCount;
                    while (base > 0) {
                        int curLen = 0;
                        int tagLen = 0;
                        int idx = 0;
                        // Entries are prefixed with a 4-byte big-endian length; walk to entry number base.
                        while (curLen < base) {
                            if (idx + 4 > dataLen) {
                                ret = -6111;
                                break;
                            }
                            tagLen = (dnBytes[idx] & 0xFF) << 24 | (dnBytes[idx + 1] & 0xFF) << 16 | (dnBytes[idx + 2] & 0xFF) << 8 | dnBytes[idx + 3] & 0xFF;
                            idx += 4;
                            if (idx + tagLen > dataLen) {
                                ret = -6111;
                                break;
                            }
                            if (++curLen == base) {
                                ret = 1;
                                continue;
                            }
                            idx += tagLen;
                        }
                        if (ret < 0) {
                            break;
                        }
                        base--;
                        ret = Asn1Codec.parseCertificate(dnBytes, idx, tagLen, 0, 1, null, 0, certs);
                        if (ret != 0) {
                            if (ret < 0) {
                                ret = -ret;
                            }
                            break;
                        }
                        int isRoot;
                        if ((certs[0].flags & 1) == 0) {
                            isRoot = 0;
                        } else {
                            isRoot = 1;
                        }
                        if (curChain != null) {
                            for (int i = 0; i < curChain.count; i++) {
                                mergeLen[0] = -1;
                                int varId = curChain.table[i * 8 + 3];
                                int nameToCheck = 2;
                                if (isRoot != 0 && (curChain.blocks[varId].flags & 1) != 0) {
                                    nameToCheck = 1;
                                }
                                ret = Asn1Codec.compareRecords(certs[0], curChain.blocks[varId], nameToCheck, mergeLen);
                                if (ret != 0 || mergeLen[0] == 0) {
                                    break;
                                }
                            }
                            if (ret != 0) {
                                break;
                            }
                            if (mergeLen[0] == 0) {
                                continue;
                            }
                            ps = curChain.firstCount;
                            endPtr = curChain.firstCount + curChain.secondCount + curChain.thirdCount + curChain.fourthCount + curChain.fifthCount + curChain.sixthCount;
                        }
                        ret = extractCertId(certs[0], scratch, lbLen5);
                        if (ret < 0) {
                            break;
                        }
                        int msgLen = lbLen5[0];
                        ret = formatMessage(scratch[0], msgLen, prevSeedLen, prevDigestLen, base, scratch, lbLen5);
                        if (ret < 0) {
                            break;
                        }
                        byte[] dBytes = scratch[0];
                        int dLen = lbLen5[0];
                        blockMaxRef[0] = null;
                        mergeLen[0] = -1;
                        int recType = 5;
                        int flags1 = 3;
                        if (base == 0) {
                            recType |= 2;
                        }
                        DataChunk chunk = certs[0].chunkSet.chunks[0];
                        ret = Asn1Codec.encodeComposite(chunk.data, chunk.offset, chunk.length, certIndex + 1, dBytes, dLen, recType, flags1, blockMaxRef, mergeLen);
                        if (ret != 0) {
                            break;
                        }
                        ret = Asn1Codec.allocateBlocks(scratchSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (scratchChain != null) {
                            ret = Asn1Codec.copyBlockRange(scratchChain, 0, scratchSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk sc = scratchSet[0].chunks[certIndex];
                        sc.data = blockMaxRef[0];
                        sc.offset = 0;
                        sc.length = mergeLen[0];
                        ret = Asn1Codec.allocateBlocks(mergedSet, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (mergedChain != null) {
                            ret = Asn1Codec.copyBlockRange(mergedChain, 0, mergedSet[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk mc = mergedSet[0].chunks[certIndex];
                        mc.data = dBytes;
                        mc.offset = 0;
                        mc.length = dLen;
                        int[] nextProofLens;
                        if ((nextProofLens = new int[certIndex + 1]) == null) {
                            ret = -3;
                            break;
                        }
                        int i5 = 0;
                        if (proofLens != null) {
                            for (; i5 < certIndex; i5++) {
                                nextProofLens[i5] = proofLens[i5];
                            }
                        }
                        nextProofLens[i5] = certIndex + 1;
                        chains[0] = null;
                        ret = Asn1Codec.createTableFlagged(scratchSet[0], 2, 1, 1, seed, 3, chains);
                        curChain = chains[0];
                        if (ret != 0) {
                            break;
                        }
                        if (isRoot != 0) {
                            if (curChain.firstCount <= ps) {
                                ret = -6112;
                                break;
                            }
                        } else if (curChain.firstCount != ps) {
                            ret = -6112;
                            break;
                        }
                        int curEnd = curChain.firstCount + curChain.secondCount + curChain.thirdCount + curChain.fourthCount + curChain.fifthCount + curChain.sixthCount;
                        if (curEnd <= endPtr) {
                            ret = -6112;
                            break;
                        }
                        Asn1Codec.releaseBlock(scratchChain);
                        Asn1Codec.releaseBlock(mergedChain);
                        scratchChain = scratchSet[0];
                        scratchSet[0] = null;
                        mergedChain = mergedSet[0];
                        mergedSet[0] = null;
                        proofLens = nextProofLens;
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
            if (digestLens[0] == prevDigestLen && seedLen3[0] == prevSeedLen) {
                break;
            }
            prevDigestLen = digestLens[0];
            prevSeedLen = seedLen3[0];
        } while (ret >= 0);
        dnBytes3[0] = null;
        if (ret >= 0) {
            if (certIndex <= 0) {
                ret = -6113;
            } else {
                blockMaxRef[0] = null;
                mergeLen[0] = 0;
                ret = ChainBuilder.buildChain(seed, 0, 3, 0, 4, certIndex, proofLens, scratchChain, mergedChain, blockMaxRef, mergeLen);
            }
        }
        if (scratchChain != null) {
            scratchChain.flags |= 1;
            Asn1Codec.releaseBlock(scratchChain);
        }
        if (mergedChain != null) {
            mergedChain.flags |= 1;
            Asn1Codec.releaseBlock(mergedChain);
        }
        if (ret >= 0) {
            if (chainOut != null) {
                chainOut[0] = blockMaxRef[0];
                blockMaxRef[0] = null;
            } else {
                blockMaxRef[0] = null;
            }
            if (chainLen != null) {
                chainLen[0] = mergeLen[0];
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
            instance.bufferSize = maxBufLen;
        }
        blockMaxRef[0] = null;
        return ret;
    }

    public static int buildChainFromCerts(Dictionary instance, Block[] certBlocks, int count, ChainSet[] chainOut) {
        int prevFirstCount = 0;
        int prevTotal = 0;
        int certIndex = 0;
        int[] lblens = new int[1];
        int[] dataLens = new int[1];
        int[] mergeLen = new int[1];
        Block[] decodedCerts = new Block[1];
        byte[][] decodedCertsRaw = new byte[1][];
        ChainSet[] certChainList = new ChainSet[1];
        ChainSet prevChainSet = null;
        int[] proofLens = null;
        byte[][] outbuf = new byte[1][];
        byte[][] inbuf = new byte[1][];
        ChunkSet incurrent = null;
        ChunkSet outcurrent = null;
        ChunkSet[] outchain = new ChunkSet[1];
        ChunkSet[] inchain = new ChunkSet[1];
        byte[] seed = new byte[3];
        if (certBlocks == null || chainOut == null) {
            return -1;
        }
        if (count <= 0) {
            return -6115;
        }
        chainOut[0] = null;
        int remainingCerts = count;
        int ret;
        do {
            remainingCerts--;
            Block block = certBlocks[remainingCerts];
            decodedCertsRaw[0] = null;
            lblens[0] = 0;
            dataLens[0] = 0;
            DataChunk certChunk = block.chunkSet.chunks[0];
            ret = getServerCertChain(instance, certChunk.data, certChunk.offset, certChunk.length, 1, null, lblens, dataLens);
            int declen = lblens[0];
            int lblen = dataLens[0];
            if (ret < 0) {
                break;
            }
            if (declen > 0) {
                lblen += 2;
                if ((decodedCertsRaw[0] = new byte[lblen]) == null) {
                    ret = -3;
                    break;
                }
                lblens[0] = 0;
                dataLens[0] = lblen;
                DataChunk certChunk2 = block.chunkSet.chunks[0];
                ret = getServerCertChain(instance, certChunk2.data, certChunk2.offset, certChunk2.length, 1, decodedCertsRaw, lblens, dataLens);
                int entryCount = lblens[0];
                int dataLen = dataLens[0];
                if (ret < 0) {
                    break;
                }
                if (entryCount > 0 && dataLen > 0) {
                    ret = 0;
                    byte[] bytes = decodedCertsRaw[0];
                    int remaining = entryCount;
                    while (remaining > 0) {
                        int curLen = 0;
                        int tlen = 0;
                        int idx = 0;
                        // Entries are prefixed with a 4-byte big-endian length; walk to entry number remaining.
                        while (curLen < remaining) {
                            if (idx + 4 > dataLen) {
                                ret = -6117;
                                break;
                            }
                            tlen = (bytes[idx] & 0xFF) << 24 | (bytes[idx + 1] & 0xFF) << 16 | (bytes[idx + 2] & 0xFF) << 8 | bytes[idx + 3] & 0xFF;
                            idx += 4;
                            if (idx + tlen > dataLen) {
                                ret = -6117;
                                break;
                            }
                            if (++curLen == remaining) {
                                ret = 1;
                                continue;
                            }
                            idx += tlen;
                        }
                        if (ret < 0) {
                            break;
                        }
                        remaining--;
                        ret = Asn1Codec.parseCertificate(bytes, idx, tlen, 0, 1, null, 0, decodedCerts);
                        if (ret != 0) {
                            break;
                        }
                        int isRoot;
                        if ((decodedCerts[0].flags & 1) == 0) {
                            isRoot = 0;
                        } else {
                            isRoot = 1;
                        }
                        if (prevChainSet != null) {
                            prevFirstCount = prevChainSet.firstCount;
                            prevTotal = prevChainSet.firstCount + prevChainSet.secondCount + prevChainSet.thirdCount + prevChainSet.fourthCount + prevChainSet.fifthCount + prevChainSet.sixthCount;
                        }
                        ret = extractCertId(decodedCerts[0], inbuf, dataLens);
                        if (ret < 0) {
                            break;
                        }
                        int msgLen = dataLens[0];
                        ret = formatMessage(inbuf[0], msgLen, -1, -1, remaining, inbuf, dataLens);
                        if (ret < 0) {
                            break;
                        }
                        byte[] msgBytes = inbuf[0];
                        int msgLength = dataLens[0];
                        outbuf[0] = null;
                        mergeLen[0] = -1;
                        DataChunk chunk = decodedCerts[0].chunkSet.chunks[0];
                        ret = Asn1Codec.encodeComposite(chunk.data, chunk.offset, chunk.length, certIndex + 1, msgBytes, msgLength, 5, 3, outbuf, mergeLen);
                        if (ret != 0) {
                            break;
                        }
                        ret = Asn1Codec.allocateBlocks(outchain, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (incurrent != null) {
                            ret = Asn1Codec.copyBlockRange(incurrent, 0, outchain[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk oc = outchain[0].chunks[certIndex];
                        oc.data = outbuf[0];
                        oc.offset = 0;
                        oc.length = mergeLen[0];
                        ret = Asn1Codec.allocateBlocks(inchain, certIndex + 1);
                        if (ret != 0) {
                            break;
                        }
                        if (outcurrent != null) {
                            ret = Asn1Codec.copyBlockRange(outcurrent, 0, inchain[0], 0, certIndex, 0);
                            if (ret != 0) {
                                break;
                            }
                        }
                        DataChunk ic = inchain[0].chunks[certIndex];
                        ic.data = msgBytes;
                        ic.offset = 0;
                        ic.length = msgLength;
                        int[] nextProofLens;
                        if ((nextProofLens = new int[certIndex + 1]) == null) {
                            ret = -3;
                            break;
                        }
                        int i3 = 0;
                        if (proofLens != null) {
                            for (; i3 < certIndex; i3++) {
                                nextProofLens[i3] = proofLens[i3];
                            }
                        }
                        nextProofLens[i3] = certIndex + 1;
                        ret = Asn1Codec.createTableFlagged(outchain[0], 2, 1, 1, seed, 3, certChainList);
                        prevChainSet = certChainList[0];
                        if (ret != 0) {
                            break;
                        }
                        if (isRoot != 0) {
                            if (prevChainSet.firstCount <= prevFirstCount) {
                                ret = -6118;
                                break;
                            }
                        } else if (prevChainSet.firstCount != prevFirstCount) {
                            ret = -6118;
                            break;
                        }
                        int curCount = prevChainSet.firstCount + prevChainSet.secondCount + prevChainSet.thirdCount + prevChainSet.fourthCount + prevChainSet.fifthCount + prevChainSet.sixthCount;
                        if (curCount <= prevTotal) {
                            ret = -6118;
                            break;
                        }
                        Asn1Codec.releaseBlock(incurrent);
                        Asn1Codec.releaseBlock(outcurrent);
                        incurrent = outchain[0];
                        outchain[0] = null;
                        outcurrent = inchain[0];
                        inchain[0] = null;
                        proofLens = nextProofLens;
                        certIndex++;
                    }
                    if (ret < 0) {
                        break;
                    }
                    continue;
                }
                ret = -6116;
                break;
            }
        } while (remainingCerts > 0);
        decodedCertsRaw[0] = null;
        if (incurrent != null) {
            incurrent.flags |= 1;
            Asn1Codec.releaseBlock(incurrent);
        }
        if (outcurrent != null) {
            outcurrent.flags |= 1;
            Asn1Codec.releaseBlock(outcurrent);
        }
        if (ret >= 0) {
            chainOut[0] = prevChainSet;
        }
        return ret;
    }

    // Packs each book's encoded attribute as a 4-byte little-endian length followed by its bytes.
    private static int packCerts(CodeBook[] sourceBookArr, int bookCount, byte[][] tgtBufOut, int[] tgtOfsOut) {
        int tgtOfs = 0;
        int[] certOfs = new int[1];
        int[] encLen = new int[1];
        byte[] tgtBuf = null;
        byte[][] bufCert = new byte[1][];
        byte[][] bufBytes = new byte[1][];
        if (tgtBufOut == null || tgtOfsOut == null) {
            return -1;
        }
        if (sourceBookArr != null && bookCount > 0) {
            int instLen = 0;
            int[] certBytes;
            if ((certBytes = new int[bookCount]) == null) {
                return -3;
            }
            for (int i = 0; i < bookCount; i++) {
                int certLen = 0;
                if (sourceBookArr[i] != null) {
                    if (Asn1Codec.encodeNameContent(sourceBookArr[i], bufCert, certOfs) == 0 && Asn1Codec.encodeSequence(bufCert[0], 0, certOfs[0], bufBytes, encLen) == 0) {
                        instLen += encLen[0];
                        certLen += encLen[0];
                    }
                    bufCert[0] = null;
                    bufBytes[0] = null;
                }
                certBytes[i] = certLen;
            }
            if ((tgtBuf = new byte[instLen + ((bookCount << 2) + 16)]) == null) {
                return -3;
            }
            tgtOfs = 0;
            for (int i3 = 0; i3 < bookCount; i3++) {
                if (certBytes[i3] > 0) {
                    tgtBuf[tgtOfs] = (byte) (certBytes[i3] & 0xFF);
                    tgtBuf[tgtOfs + 1] = (byte) ((certBytes[i3] >> 8) & 0xFF);
                    tgtBuf[tgtOfs + 2] = (byte) ((certBytes[i3] >> 16) & 0xFF);
                    tgtBuf[tgtOfs + 3] = (byte) ((certBytes[i3] >> 24) & 0xFF);
                    tgtOfs += 4;
                    if (Asn1Codec.encodeNameContent(sourceBookArr[i3], bufCert, certOfs) == 0 && Asn1Codec.encodeSequence(bufCert[0], 0, certOfs[0], bufBytes, encLen) == 0) {
                        System.arraycopy(bufBytes[0], 0, tgtBuf, tgtOfs, encLen[0]);
                        tgtOfs += encLen[0];
                    }
                    bufCert[0] = null;
                    bufBytes[0] = null;
                }
            }
        }
        tgtBufOut[0] = tgtBuf;
        tgtOfsOut[0] = tgtOfs;
        return 0;
    }

    public static int findMatchingCert(Dictionary instance, ChainSet certChainSetIn, int certType, int kind, int options, CodeBook[] caCertBooks, int caCertBookCount, ChunkSet keyChunks, int[] checkedCertOut) {
        int ret = 0;
        int[] matchResult = new int[1];
        byte[][] inbuf = new byte[1][];
        int[] resultCount = new int[1];
        int[] resultLen = new int[1];
        int[] origins = new int[0];
        int[] lens = new int[0];
        byte[] nBytes = new byte[1];
        checkedCertOut[0] = -1;
        int totNodes = certChainSetIn.firstCount + certChainSetIn.secondCount + certChainSetIn.thirdCount + certChainSetIn.fourthCount + certChainSetIn.fifthCount + certChainSetIn.sixthCount;
        if (totNodes <= 0) {
            return -6120;
        }
        int[] candidates = new int[totNodes];
        if (candidates == null) {
            return -3;
        }
        int c = 0;
        for (int n = 0; n < totNodes; n++) {
            candidates[n] = -1;
            int tempNodeIndex = certChainSetIn.table[c + 3];
            Block tempCert = certChainSetIn.blocks[tempNodeIndex];
            if ((tempCert.typeFlags & 2) != 0) {
                switch (certType) {
                    case 0:
                        if (tempCert.kind == 0) {
                            candidates[n] = c;
                        }
                        break;
                    case 1:
                        if (tempCert.kind == 1) {
                            switch (kind) {
                                case 0:
                                    if (tempCert.variant == 0) {
                                        candidates[n] = c;
                                    }
                                    break;
                                case 1:
                                    if (tempCert.variant != 0 && tempCert.variant != 2) {
                                        break;
                                    }
                                    candidates[n] = c;
                                    break;
                                case 2:
                                    if (tempCert.variant == 2) {
                                        candidates[n] = c;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (tempCert.kind == 2) {
                            candidates[n] = c;
                        }
                        break;
                    default:
                        break;
                }
                if (certType == 1 && keyChunks != null) {
                    ChunkSet certKey = tempCert.keyChunks;
                    if (certKey == null) {
                        candidates[n] = -2;
                        c += 8;
                        continue;
                    }
                    int oldCertIndex = candidates[n];
                    candidates[n] = -4;
                    if (Asn1Codec.equalRegion(certKey, 0, keyChunks, 0, 1) == 0 && Asn1Codec.equalRegion(certKey, 1, keyChunks, 1, 1) == 0 && Asn1Codec.equalRegion(certKey, 6, keyChunks, 6, 1) == 0) {
                        candidates[n] = oldCertIndex;
                    }
                }
                if (caCertBooks != null && caCertBookCount > 0) {
                    int oldCertIndex2 = candidates[n];
                    candidates[n] = -3;
                    // Follow the parent links to the root entry of this node.
                    int rootIndex;
                    for (rootIndex = c; certChainSetIn.table[rootIndex + 0] != -1; rootIndex = certChainSetIn.table[rootIndex + 0]) {
                    }
                    int certID = certChainSetIn.table[rootIndex + 3];
                    CodeBook tempBook = certChainSetIn.blocks[certID].nameBook;
                    matchResult[0] = -1;
                    int r2 = 0;
                    int left = caCertBookCount;
                    do {
                        ret = Asn1Codec.compareNames(tempBook, caCertBooks[r2], matchResult);
                        r2++;
                        if (ret != 0) {
                            return ret;
                        }
                    } while (matchResult[0] != 0 && --left != 0);
                    if (matchResult[0] == 0) {
                        candidates[n] = oldCertIndex2;
                    }
                }
            }
            c += 8;
        }
        int lastMatch = -1;
        int matchCount = 0;
        for (int i6 = 0; i6 < totNodes; i6++) {
            if (candidates[i6] >= 0) {
                lastMatch = candidates[i6];
                matchCount++;
            }
        }
        if (matchCount == 1 && (options & 1) == 0) {
            checkedCertOut[0] = lastMatch;
        } else if (matchCount >= 1) {
            resultLen[0] = 0;
            ret = packCerts(caCertBooks, caCertBookCount, inbuf, resultLen);
            if (ret == 0) {
                byte[] caCertBytes = inbuf[0];
                int caCertOffset = 0;
                int caCertCount = caCertBookCount;
                inbuf[0] = null;
                resultLen[0] = 0;
                int bookCount = 0;
                for (int k = 0; k < totNodes; k++) {
                    if (candidates[k] >= 0) {
                        bookCount++;
                    }
                }
                CodeBook[] tempBookArray = new CodeBook[bookCount];
                if (tempBookArray == null) {
                    ret = -3;
                } else {
                    int filled = 0;
                    for (int k = 0; k < totNodes; k++) {
                        if (candidates[k] >= 0) {
                            int tempBlockIndex = certChainSetIn.table[candidates[k] + 3];
                            Block temBlock = certChainSetIn.blocks[tempBlockIndex];
                            if (filled < bookCount) {
                                tempBookArray[filled] = temBlock.codeBook;
                                filled++;
                            }
                        }
                    }
                    ret = packCerts(tempBookArray, filled, inbuf, resultLen);
                    if (ret == 0) {
                        byte[] certBytes = inbuf[0];
                        int certOffset = 0;
                        int certCount = filled;
                        int outtype = 1;
                        if ((options & 1) != 0) {
                            outtype |= 2;
                        }
                        if ((options & 2) != 0) {
                            outtype |= 0x10;
                        }
                        if ((options & 4) != 0) {
                            outtype |= 0x20;
                        }
                        nBytes[0] = (byte) certType;
                        int n2 = 0;
                        int n1 = 1;
                        int bufSize = instance.bufferSize;
                        if (bufSize <= 0) {
                            bufSize = 2048;
                        }
                        int allocLen = bufSize + 32 & ~3;
                        inbuf[0] = new byte[allocLen];
                        if (inbuf[0] == null) {
                            ret = -3;
                        } else {
                            resultLen[0] = allocLen;
                            resultCount[0] = 0;
                            if ((options & 0x400) == 0) {
                                ret = getClientCertChain(instance, caCertBytes, caCertOffset, caCertCount, nBytes, n2, n1, certBytes, certOffset, certCount, outtype, null, null, inbuf, resultCount, resultLen);
                            } else {
                                ret = getClientCertChain(instance, caCertBytes, caCertOffset, caCertCount, nBytes, n2, n1, certBytes, certOffset, certCount, 0, origins, lens, inbuf, resultCount, resultLen);
                            }
                            if (ret >= 0) {
                                if (resultCount[0] >= 0 && resultLen[0] >= 0 && (resultCount[0] <= 0 || resultLen[0] > 0)) {
                                    int idLen = 0;
                                    byte[] result = inbuf[0];
                                    if (resultLen[0] > 4) {
                                        idLen = (result[0] & 0xFF) << 24 | (result[1] & 0xFF) << 16 | (result[2] & 0xFF) << 8 | result[3] & 0xFF;
                                    }
                                    // The result holds a 4-byte length and the encoded certificate that was chosen.
                                    for (int k = 0; k < totNodes; k++) {
                                        if (candidates[k] >= 0) {
                                            int blockIndex = certChainSetIn.table[candidates[k] + 3];
                                            DataChunk chunk = certChainSetIn.blocks[blockIndex].chunkSet.chunks[0];
                                            if (chunk.length == idLen && idLen + 4 <= resultLen[0]) {
                                                int src = chunk.offset;
                                                byte[] data = chunk.data;
                                                int dst = 4;
                                                int diff = 0;
                                                for (int m = 0; m < idLen; m++) {
                                                    if (data[src++] != result[dst++]) {
                                                        diff = -1;
                                                        break;
                                                    }
                                                }
                                                if (diff == 0) {
                                                    checkedCertOut[0] = candidates[k];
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
        inbuf[0] = null;
        return ret;
    }

    private static void reverseBytes(byte[] retBuf, int retOffset, int retLen) {
        if (retBuf == null || retLen <= 1) {
            return;
        }
        int front = retOffset;
        int back = (retOffset + retLen) - 1;
        int limit = retLen / 2;
        do {
            byte t = retBuf[front];
            retBuf[front++] = retBuf[back];
            int pos = back;
            back--;
            retBuf[pos] = t;
        } while (--limit > 0);
    }

    public static int signData(Dictionary instance, byte[] seedData, int seedOffset, int seedLen, byte[] iOut, int iOffset, int[] iLen, byte[] dataToSign, int dOffset, int dLen, int sigFormat, int flags, int baseWithZeroByte) {
        byte[][] tmpBuf = new byte[1][];
        int[] tmpLen = new int[1];
        byte[] cbbp = new byte[40];
        int rc = signDataWithPrivKey(instance, dataToSign, dOffset, dLen, seedData, seedOffset, seedLen, flags, null, tmpLen);
        if (rc >= 0) {
            if (tmpLen[0] <= 0) {
                rc = -6125;
            } else {
                int expectLen = tmpLen[0];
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
                if (iLen[0] < expectLen) {
                    rc = -6126;
                } else {
                    tmpLen[0] = (expectLen + 3) / 4 * 4;
                    byte[] tmpBuf2;
                    if ((tmpBuf2 = new byte[tmpLen[0]]) == null) {
                        rc = -3;
                    } else {
                        tmpBuf[0] = tmpBuf2;
                        if (sigFormat == 2 && (flags & 0x100) != 0) {
                            tmpBuf[0] = cbbp;
                            tmpLen[0] = 40;
                        }
                        rc = signDataWithPrivKey(instance, dataToSign, dOffset, dLen, seedData, seedOffset, seedLen, flags, tmpBuf, tmpLen);
                        if (rc >= 0) {
                            int sigLen = tmpLen[0];
                            if (sigLen <= 0) {
                                rc = -6125;
                            } else {
                                int pos = iOffset;
                                if (sigFormat == 0) {
                                    reverseBytes(tmpBuf[0], 0, tmpLen[0]);
                                    if (baseWithZeroByte != 0 && (tmpBuf[0][0] & 0x80) != 0) {
                                        iOut[pos++] = 0;
                                    }
                                    System.arraycopy(tmpBuf2, 0, iOut, pos, sigLen);
                                    iLen[0] = pos + sigLen - iOffset;
                                } else if (sigLen != 40) {
                                    rc = -6128;
                                } else {
                                    reverseBytes(tmpBuf[0], 0, 20);
                                    reverseBytes(tmpBuf[0], 20, 20);
                                    if ((flags & 0x100) != 0) {
                                        // DER SEQUENCE of two INTEGERs, each padded with a zero byte when its top bit is set.
                                        int secondLen = 20;
                                        int firstLen = 20;
                                        if ((cbbp[0] & 0x80) != 0) {
                                            firstLen++;
                                        }
                                        if ((cbbp[20] & 0x80) != 0) {
                                            secondLen++;
                                        }
                                        iOut[pos++] = 48;
                                        iOut[pos++] = (byte) (firstLen + secondLen + 4);
                                        iOut[pos++] = 2;
                                        iOut[pos++] = (byte) firstLen;
                                        if (firstLen != 20) {
                                            iOut[pos++] = 0;
                                        }
                                        System.arraycopy(cbbp, 0, iOut, pos, 20);
                                        pos += 20;
                                        iOut[pos++] = 2;
                                        iOut[pos++] = (byte) secondLen;
                                        if (secondLen != 20) {
                                            iOut[pos++] = 0;
                                        }
                                        System.arraycopy(cbbp, 20, iOut, pos, 20);
                                        pos += 20;
                                    } else {
                                        System.arraycopy(tmpBuf2, 0, iOut, pos, 40);
                                        pos += 40;
                                    }
                                    iLen[0] = pos - iOffset;
                                }
                            }
                        }
                    }
                }
            }
        }
        tmpBuf[0] = null;
        return rc;
    }

    public static int forgetCertIniEntry(Dictionary instance) {
        return forgetIniEntry(instance, 0);
    }
}
