/*
 * Builds OCSP requests for a certificate chain, sends them to a list of responders and checks what
 * comes back. runProcess drives the flow: it may first extend the chain with extendPath, then
 * calls buildRequest once to get a Session holding the CertIDs, the optional nonce and the encoded
 * request, and passes that Session to queryResponder for each URL. queryResponder posts the bytes,
 * and parseResponse decodes the answer into a Context of per-certificate State records.
 * checkResponse then runs the signature, nonce, time, CertID-matching and status checks, each
 * ORing bits into ctx.resultFlags, and runProcess picks one responder's flag word as p.result.
 * Every record owns ChunkSet blocks that only its matching free method releases, so each failure
 * path must call that method.
 */
package net.selladex;

/**
 * All members are static; status codes are 0 for success and negative for failure, with -1 for
 * null arguments, -2 mostly for empty or unset input and -3 for a failed allocation throughout.
 */
public class SslHandshake {
    // id-sha1, id-pkix-ocsp-basic, id-pkix-ocsp-nonce (RFC 6960)
    private static byte[] idSha1 = {0x2B, 0x0E, 0x03, 0x02, 0x1A};
    /**
     * parseResponseBytes accepts only a response whose 9-byte type chunk equals this value.
     */
    private static byte[] idPkixOcspBasic = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01};
    /**
     * Written as the extension id by encodeNonceExtension and matched by parseExtensions to pick
     * the nonce out of a response.
     */
    private static byte[] idPkixOcspNonce = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x02};
    // RFC 6960 in Asn1Codec's template notation: CertID, Request, Signature, Extension, TBSRequest, OCSPRequest,
    // SingleResponse, SEQUENCE OF, ResponseData, BasicOCSPResponse, ResponseBytes, OCSPResponse
    private static String certIdTemplate = "S{S{Oc*t?}XcXcIc}";
    /**
     * Slot 0 takes the encoded CertID; slot 1, the optional extensions, is never filled by
     * encodeRequest.
     */
    private static String requestTemplate = "S{*t[0]*t?}";
    /**
     * setSignatureParts fills the algorithm and signature slots from chunk 0 on; slot 3 holds the
     * signer certificate.
     */
    private static String signatureTemplate = "S{S{Oc*t?}Bc[0]S{*t}?}";
    /**
     * Slot 0 is the extension id, slot 1 the optional critical flag and slot 2 the value; the same
     * three-chunk layout is what parseExtensions walks.
     */
    private static String extensionTemplate = "S{OcLc?Xc}";
    /**
     * Slots in order: version, requestor name, request list, extensions; buildRequest leaves the
     * version slot unset.
     */
    private static String tbsRequestTemplate = "S{[0]Ic?[1]*t?*t[2]S{*t}?}";
    /**
     * Slot 0 is the encoded tbsRequest and slot 1 the optional signature block.
     */
    private static String ocspRequestTemplate = "S{*t[0]*t?}";
    /**
     * Eight slots as used by parseSingleResponse: CertID, good marker, revocation time, revocation
     * reason, unknown marker, thisUpdate, nextUpdate, extensions.
     */
    private static String singleResponseTemplate = "S{*t(0)Nt?(1)S{Gc[0]Ec?}?(2)Nt?Gc[0]Gc?[1]*t?}";
    /**
     * Used with decodeRepeated to split a SEQUENCE OF into one chunk per element, for both the
     * responses and the certificates.
     */
    private static String elementTemplate = "*t";
    /**
     * Six slots as used by parseResponseData: version, responder name, responder key hash,
     * producedAt, responses, extensions.
     */
    private static String responseDataTemplate = "S{[0]Ic?[1]*t?[2]Xc?Gc*t[1]*t?}";
    /**
     * Five slots: the signed ResponseData, the algorithm id and its parameters, the signature bits
     * and the optional certificates.
     */
    private static String basicResponseTemplate = "S{*tS{Oc*t?}Bc[0]*t?}";
    /**
     * Slot 0 is the response type, slot 1 the body that parseBasicResponse decodes.
     */
    private static String responseBytesTemplate = "S{OcXc}";
    /**
     * Slot 0 is the one-byte response status, slot 1 the optional response bytes.
     */
    private static String ocspResponseTemplate = "S{Ec[0]*t?}";

    /**
     * Returns 0 only when len bytes match at both offsets; null arrays or a len of 0 or less give
     * 1, so callers see them as a mismatch and never as equality. Example: five equal bytes walk i
     * from 5 down to 1 and return 0, while a difference at the third byte returns 1 at once.
     */
    private static int compareBytes(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || len <= 0) return 1;
        for (int i = len; i != 0; i--) {
            if (a[aOff++] != b[bOff++]) return 1;
        }
        return 0;
    }

    /**
     * Releases the four blocks newKeySet allocated; state and matchIndex are plain ints and need
     * no release.
     */
    private static void freeKeySet(KeySet k) {
        if (k == null) return;
        Asn1Codec.releaseBlock(k.hashAlgorithm);
        Asn1Codec.releaseBlock(k.nameHash);
        Asn1Codec.releaseBlock(k.keyHash);
        Asn1Codec.releaseBlock(k.serial);
    }

    /**
     * Creates a KeySet with one block per CertID field: hashAlgorithm gets two chunks, for the
     * algorithm id and its parameters, and the other three get one chunk each. state and
     * matchIndex start at -1; parseCertId later sets state to 0 and matchKeys fills matchIndex. If
     * any allocation fails, the blocks taken so far are released and null is returned.
     */
    private static KeySet newKeySet() {
        ChunkSet[] blocks = new ChunkSet[1];
        KeySet result = new KeySet();
        if (result == null) return null;
        result.state = -1;
        result.matchIndex = -1;
        if (Asn1Codec.allocateBlocks(blocks, 2) == 0) {
            result.hashAlgorithm = blocks[0];
            if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                result.nameHash = blocks[0];
                if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                    result.keyHash = blocks[0];
                    if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                        result.serial = blocks[0];
                        return result;
                    }
                }
            }
        }
        freeKeySet(result);
        return null;
    }

    /**
     * Frees entries from count-1 down to index 0, so count must not exceed arr.length; null
     * entries are skipped by freeKeySet itself.
     */
    private static void freeKeySets(KeySet[] arr, int count) {
        if (arr == null) return;
        int i = count;
        while (i > 0) {
            i--;
            freeKeySet(arr[i]);
        }
    }

    /**
     * Releases everything buildRequest stored in the Session, including the array of CertIDs;
     * nonce is a plain byte array and is left alone.
     */
    private static void freeSession(Session s) {
        if (s == null) return;
        freeKeySets(s.keySets, s.keySetCount);
        Asn1Codec.releaseBlock(s.requestorName);
        Asn1Codec.releaseBlock(s.requestList);
        Asn1Codec.releaseBlock(s.nonceExtension);
        Asn1Codec.releaseBlock(s.signature);
        Asn1Codec.releaseBlock(s.request);
    }

    /**
     * Allocates the five one-chunk blocks that buildRequest fills. signatureAlgorithm starts at
     * -1; buildRequest overwrites it with the caller's choice and later with the id signRequest
     * actually used.
     */
    private static Session newSession() {
        ChunkSet[] blocks = new ChunkSet[1];
        Session result = new Session();
        if (result == null) return null;
        result.state = -1;
        result.signatureAlgorithm = -1;
        if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
            result.requestorName = blocks[0];
            if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                result.requestList = blocks[0];
                if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                    result.nonceExtension = blocks[0];
                    if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                        result.signature = blocks[0];
                        if (Asn1Codec.allocateBlocks(blocks, 1) == 0) {
                            result.request = blocks[0];
                            return result;
                        }
                    }
                }
            }
        }
        freeSession(result);
        return null;
    }

    /**
     * Builds one CertID for cert: idSha1 with two parameter bytes as the hash algorithm, the
     * Digest of cert's encoded issuer name, the Digest of the issuer certificate's public key and
     * cert's serial. Only mode 0 is accepted. With a null issuer, cert must have bit 1 of its
     * flags set and is hashed as its own issuer; otherwise compareRecords must report no
     * difference between cert and issuer. On success out[0] receives a KeySet that the caller must
     * free, and every failure frees it here.
     */
    public static int buildCertId(Block cert, Block issuer, int mode, KeySet[] out) {
        int[] differs = new int[1];
        // One 20-byte buffer serves first for the two parameter bytes and then for each 20-byte
        // Digest result.
        byte[] hashBuf = new byte[20];
        int[] hashCtx = new int[24];
        KeySet certId;
        int status;

        if (cert == null || out == null) return -1;
        if (mode != 0) return -9640;

        Block issuerCert;
        if (issuer == null) {
            if ((cert.flags & 1) == 0) return -9641;
            issuerCert = cert;
        } else {
            status = Asn1Codec.compareRecords(cert, issuer, 0, differs);
            if (status != 0) return status;
            if (differs[0] != 0) return -9642;
            issuerCert = issuer;
        }

        certId = newKeySet();
        if (certId == null) return -3;

        // Bit 1 of a block's flags is set once its chunks are filled, for each of the four CertID
        // fields.
        certId.hashAlgorithm.flags |= 1;
        status = Asn1Codec.setChunkData(certId.hashAlgorithm.chunks, 0, idSha1, 0, 5, 1);
        if (status != 0) { freeKeySet(certId); return status; }
        // hashBuf briefly carries the two parameter bytes stored as chunk 1 of hashAlgorithm,
        // before the name hash overwrites it.
        hashBuf[0] = 5;
        hashBuf[1] = 0;
        status = Asn1Codec.setChunkData(certId.hashAlgorithm.chunks, 1, hashBuf, 0, 2, 1);
        if (status != 0) { freeKeySet(certId); return status; }

        // The name hash comes from cert itself while the key hash below comes from issuerCert, so
        // a wrong issuer changes only the key hash.
        DataChunk issuerName = cert.encodedIssuer.chunks[0];
        // The same context and buffer serve both hashes, so each hash must be reset and its result
        // stored before the next one begins.
        Digest.reset(hashCtx);
        Digest.update(hashCtx, issuerName.data, issuerName.offset, issuerName.length);
        Digest.finish(hashCtx, hashBuf, 0);
        certId.nameHash.flags |= 1;
        status = Asn1Codec.setChunkData(certId.nameHash.chunks, 0, hashBuf, 0, 20, 1);
        if (status != 0) { freeKeySet(certId); return status; }

        DataChunk issuerKey = issuerCert.publicKey.chunks[0];
        Digest.reset(hashCtx);
        Digest.update(hashCtx, issuerKey.data, issuerKey.offset, issuerKey.length);
        Digest.finish(hashCtx, hashBuf, 0);
        certId.keyHash.flags |= 1;
        status = Asn1Codec.setChunkData(certId.keyHash.chunks, 0, hashBuf, 0, 20, 1);
        if (status != 0) { freeKeySet(certId); return status; }

        // The serial is taken from the certificate being queried, not from its issuer.
        status = Asn1Codec.copyChunks(cert.serial.chunks, 0, certId.serial.chunks, 0, 1, 1);
        if (status != 0) { freeKeySet(certId); return status; }
        certId.serial.flags |= 1;

        out[0] = certId;
        return 0;
    }

    /**
     * Builds a CertID for each of the first count blocks, pairing each block with the next one as
     * its issuer and the last block with itself, so blocks must run from leaf towards issuer.
     * Example: count 3 gives the pairs (0,1), (1,2) and (2,2). A count of 0 or less leaves out[0]
     * null and returns 0. On the first failure every CertID built so far is freed and out[0] stays
     * null.
     */
    public static int buildCertIds(Block[] blocks, int count, int mode, KeySet[][] out) {
        KeySet[] certId = new KeySet[1];
        if (blocks == null || out == null) return -1;
        out[0] = null;
        if (count <= 0) return 0;

        int alloc = count;
        KeySet[] certIds = new KeySet[alloc];
        if (certIds == null) return -3;

        int idx = 0;
        while (count > 0) {
            Block cert = blocks[idx];
            Block issuer;
            if (count > 1) {
                issuer = blocks[idx + 1];
            } else {
                issuer = cert;
            }
            int err = buildCertId(cert, issuer, mode, certId);
            if (err != 0) {
                // freeKeySets walks all alloc slots; the slots not yet filled are still null and
                // freeKeySet returns on them.
                freeKeySets(certIds, alloc);
                return err;
            }
            certIds[idx] = certId[0];
            idx++;
            count--;
        }
        out[0] = certIds;
        return 0;
    }

    /**
     * Gathers the CertID fields into one five-chunk block in certIdTemplate slot order and encodes
     * it into outData[0] and outLen[0]. The temporary block is released whether encoding succeeds
     * or fails.
     */
    private static int encodeCertId(KeySet certId, byte[][] outData, int[] outLen) {
        ChunkSet[] blocks = new ChunkSet[1];
        if (certId == null || outData == null || outLen == null) return -1;
        outData[0] = null;
        outLen[0] = 0;
        int status = Asn1Codec.allocateBlocks(blocks, 5);
        if (status != 0) return status;

        ChunkSet block = blocks[0];
        // Chunks 0 and 1 take both hashAlgorithm chunks; nameHash, keyHash and serial go to chunks
        // 2, 3 and 4.
        status = Asn1Codec.copyBlockRange(certId.hashAlgorithm, 0, block, 0, 2, 0);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }
        status = Asn1Codec.copyBlockRange(certId.nameHash, 0, block, 2, 1, 0);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }
        status = Asn1Codec.copyBlockRange(certId.keyHash, 0, block, 3, 1, 0);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }
        status = Asn1Codec.copyBlockRange(certId.serial, 0, block, 4, 1, 0);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }

        status = Asn1Codec.encodeTemplate(block.chunks, 0, certIdTemplate, 7, outData, outLen);
        Asn1Codec.releaseBlock(block);
        return status;
    }

    /**
     * Wraps one encoded CertID as a Request; chunk 1, the optional extensions slot of
     * requestTemplate, is left unset.
     */
    private static int encodeRequest(KeySet certId, byte[][] outData, int[] outLen) {
        ChunkSet[] blocks = new ChunkSet[1];
        byte[][] certIdData = new byte[1][];
        int[] certIdLen = new int[1];
        if (certId == null || outData == null || outLen == null) return -1;
        outData[0] = null;
        outLen[0] = 0;

        // The block is allocated before encodeCertId runs so the encoded CertID can be placed
        // straight into chunk 0; a failure in encodeCertId must therefore release it.
        int status = Asn1Codec.allocateBlocks(blocks, 2);
        if (status != 0) return status;

        ChunkSet block = blocks[0];
        status = encodeCertId(certId, certIdData, certIdLen);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }

        status = Asn1Codec.setChunkData(block.chunks, 0, certIdData[0], 0, certIdLen[0], 0);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }

        status = Asn1Codec.encodeTemplate(block.chunks, 0, requestTemplate, 3, outData, outLen);
        Asn1Codec.releaseBlock(block);
        return status;
    }

    /**
     * Returns the index of the least significant set bit, or -1 for zero. Example: 12, binary
     * 1100, is shifted twice before its low bit is set, giving 2. runProcess uses this to rank
     * flag words.
     */
    private static int lowestBit(int value) {
        int bit = 0;
        if (value == 0) return -1;
        while (bit < 32) {
            if ((value & 1) != 0) return bit;
            bit++;
            value >>= 1;
        }
        return -1;
    }

    /**
     * Encodes each CertID as a Request, joins the results in order and wraps them in one sequence
     * with encodeSequence. count must be at least 1, else -9644. outData and outLen serve as
     * scratch for each encodeRequest call and hold the final list on success. Example: two
     * requests of 60 and 62 bytes give a totalLen of 122, one 122-byte array, then the wrapped
     * sequence.
     */
    public static int encodeRequestList(KeySet[] certIds, int count, byte[][] outData, int[] outLen) {
        ChunkSet[] blocks = new ChunkSet[1];
        if (certIds == null || outData == null || outLen == null) return -1;
        outData[0] = null;
        outLen[0] = 0;
        if (count <= 0) return -9644;

        int status = Asn1Codec.allocateBlocks(blocks, count);
        if (status != 0) return status;

        ChunkSet requests = blocks[0];
        requests.flags |= 1;

        int totalLen = 0;
        for (int i = 0; i < count; i++) {
            status = encodeRequest(certIds[i], outData, outLen);
            if (status != 0) break;
            // Chunk i keeps request i so the second pass can join the requests in the same order.
            status = Asn1Codec.setChunkData(requests.chunks, i, outData[0], 0, outLen[0], 0);
            if (status != 0) break;
            totalLen += outLen[0];
        }
        if (status != 0) {
            Asn1Codec.releaseBlock(requests);
            return status;
        }

        // Sized from the lengths summed in the first pass, so the copy loop fills it exactly.
        byte[] combined = new byte[totalLen];
        if (combined == null) {
            Asn1Codec.releaseBlock(requests);
            return -3;
        }

        int pos = 0;
        for (int i = 0; i < count; i++) {
            DataChunk chunk = requests.chunks[i];
            System.arraycopy(chunk.data, 0, combined, pos, chunk.length);
            pos += chunk.length;
        }

        // The per-request block is released before the wrap; combined already holds all its bytes.
        Asn1Codec.releaseBlock(requests);
        return Asn1Codec.encodeSequence(combined, 0, totalLen, outData, outLen);
    }

    /**
     * Wraps the first chunk of name with encodeSequence and then overwrites the leading byte of
     * the result with 0xA4, keeping the length bytes encodeSequence wrote. buildRequest stores the
     * result as the requestor name.
     */
    private static int encodeDirectoryName(ChunkSet name, byte[][] out, int[] len) {
        if (name == null || out == null || len == null) return -1;
        out[0] = null;
        len[0] = 0;
        DataChunk chunk = name.chunks[0];
        int status = Asn1Codec.encodeSequence(chunk.data, chunk.offset, chunk.length, out, len);
        if (status != 0) return status;
        out[0][0] = (byte) 0xA4;
        return 0;
    }

    /**
     * Signs len bytes of data with the signer's key. Kind 0 loads the key through toRsaKey and
     * allows algorithm ids 0, 1 and 2, defaulting to 2 when algId is negative; kind 2 loads it
     * through toDsaKey and allows only id 4, which is also its default. Other kinds give -9646 and
     * disallowed ids give -9647. outAlg[0] receives the id that was actually used.
     */
    private static int signRequest(Block signer, int algId, byte[] data, int offset, int len, byte[][] outData, int[] outLen, int[] outAlg) {
        NodeInfoGroup[] rsaKey = new NodeInfoGroup[1];
        NodeSet[] dsaKey = new NodeSet[1];
        if (signer == null || data == null || outData == null || outLen == null || outAlg == null) return -1;

        rsaKey[0] = null;
        dsaKey[0] = null;

        int status;
        switch (signer.kind) {
            case 0:
                if (algId < 0) {
                    algId = 2;
                } else if (algId != 0 && algId != 1 && algId != 2) {
                    return -9647;
                }
                status = Asn1Codec.toRsaKey(signer.keyChunks, rsaKey);
                if (status != 0) return status;
                break;
            case 2:
                if (algId < 0) {
                    algId = 4;
                } else if (algId != 4) {
                    return -9647;
                }
                status = Asn1Codec.toDsaKey(signer.keyChunks, dsaKey);
                if (status != 0) return status;
                break;
            default:
                return -9646;
        }

        // outAlg is written before signing, so it holds the chosen id even when signBytes fails.
        outAlg[0] = algId;
        status = Asn1Codec.signBytes(data, offset, len, rsaKey[0], dsaKey[0], algId, outData, outLen);
        // Only one of the two keys was loaded for the signer's kind; both release calls run, and
        // the other one receives null.
        RsaCipher.release(rsaKey[0]);
        BandCodec.releaseKey(dsaKey[0]);
        return status;
    }

    /**
     * Builds the Signature structure: setSignatureParts fills the algorithm and signature slots
     * from chunk 0 on, and chunk 3 gets the signer's certificate when a signer is given. The
     * one-chunk signatureChunks array only carries the signature bytes into setSignatureParts and
     * is released right after that call, on success and on failure.
     */
    private static int encodeSignature(byte[] signature, int off, int len, int algId, Block signer, byte[][] outData, int[] outLen) {
        ChunkSet[] blocks = new ChunkSet[1];
        DataChunk[] signatureChunks = null;
        DataChunk[][] signatureWrap = new DataChunk[1][];
        if (signature == null || outData == null || outLen == null) return -1;

        int status = Asn1Codec.allocateBlocks(blocks, 4);
        if (status != 0) return status;

        ChunkSet block = blocks[0];
        DataChunk[] outParts = block.chunks;
        block.flags |= 1;

        status = Asn1Codec.allocateChunks(signatureWrap, 1);
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }

        signatureChunks = signatureWrap[0];
        status = Asn1Codec.setChunkData(signatureChunks, 0, signature, off, len, 0);
        if (status != 0) { Asn1Codec.releaseChunks(signatureChunks, 1, 0); Asn1Codec.releaseBlock(block); return status; }

        status = Asn1Codec.setSignatureParts(outParts, 0, signatureChunks, 1, algId);
        Asn1Codec.releaseChunks(signatureChunks, 1, 0);
        signatureChunks = null;
        if (status != 0) { Asn1Codec.releaseBlock(block); return status; }

        if (signer != null) {
            DataChunk signerCert = signer.chunkSet.chunks[0];
            status = Asn1Codec.setChunkData(outParts, 3, signerCert.data, signerCert.offset, signerCert.length, 1);
            if (status != 0) { Asn1Codec.releaseBlock(block); return status; }
        }

        status = Asn1Codec.encodeTemplate(outParts, 0, signatureTemplate, 7, outData, outLen);
        Asn1Codec.releaseBlock(block);
        return status;
    }

    /**
     * Encodes an Extension whose id is idPkixOcspNonce and whose value is the nonce; chunk 1, the
     * optional critical flag, stays unset. An empty nonce is refused with -2.
     */
    private static int encodeNonceExtension(byte[] nonce, int nonceOff, int nonceLen, byte[][] outData, int[] outLen) {
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        DataChunk[] segments = null;
        if (nonce == null || outData == null || outLen == null) return -1;
        if (nonceLen <= 0) return -2;
        outData[0] = null;
        outLen[0] = 0;

        int status = Asn1Codec.allocateChunks(segmentsWrap, 3);
        if (status != 0) return status;
        segments = segmentsWrap[0];

        status = Asn1Codec.setChunkData(segments, 0, idPkixOcspNonce, 0, 9, 0);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 3, 0); return status; }
        status = Asn1Codec.setChunkData(segments, 2, nonce, nonceOff, nonceLen, 0);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 3, 0); return status; }

        status = Asn1Codec.encodeTemplate(segments, 0, extensionTemplate, 4, outData, outLen);
        Asn1Codec.releaseChunks(segments, 3, 0);
        return status;
    }

    /**
     * Produces a Session holding the encoded OCSPRequest for chainLength chain entries. The steps
     * run in order: CertIDs, kept for matchKeys; the request list; a requestor name and a
     * signature when a signer is given and flags bit 1 is clear; a 16-byte random nonce unless
     * flags bit 2 is set; then tbsRequest and the outer request. Each intermediate encoding goes
     * into its own session block, so any failure only needs freeSession(result). On success out[0]
     * receives the session, whose request block queryResponder posts.
     */
    public static int buildRequest(Block[] chain, int chainLength, int mode, Block signer, int signatureAlgorithm, int flags, Session[] out) {
        DataChunk[] parts = null;
        int[] requestLen = new int[1];
        byte[][] requestData = new byte[1][];
        DataChunk[][] partsWrap = new DataChunk[1][];
        int[] usedAlgorithm = new int[1];
        byte[][] signatureData = new byte[1][];
        KeySet[][] certIds = new KeySet[1][];
        Session result;
        int status;

        if (chain == null || out == null) return -1;
        if (chainLength <= 0) return -2;
        out[0] = null;

        result = newSession();
        if (result == null) return -3;
        // Kept as given until signing replaces it with the id signRequest chose.
        result.signatureAlgorithm = signatureAlgorithm;

        // A CertID for each certificate of the chain
        status = buildCertIds(chain, chainLength, mode, certIds);
        if (status != 0) {
            freeSession(result);
            return status;
        }
        // Stored at once so that freeSession releases the CertIDs on any later failure.
        result.keySets = certIds[0];
        result.keySetCount = chainLength;

        // Encode the list of requests
        status = encodeRequestList(certIds[0], chainLength, requestData, requestLen);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        ChunkSet[] target = new ChunkSet[1];
        target[0] = result.requestList;
        // writeBytes places the list in result.requestList; requestData[0] is then reset so the
        // next encoding starts from null.
        status = Asn1Codec.writeBytes(requestData[0], 0, requestLen[0], 0, 1, target);
        if (status != 0) {
            freeSession(result);
            return status;
        }
        requestData[0] = null;

        // The requestor name and the signature share one condition: both need a signer and a clear
        // flags bit 1.
        if (signer != null && (flags & 1) == 0) {
            status = encodeDirectoryName(signer.encodedSubject, requestData, requestLen);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            target[0] = result.requestorName;
            status = Asn1Codec.writeBytes(requestData[0], 0, requestLen[0], 0, 1, target);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            requestData[0] = null;
        }

        // Random nonce
        if ((flags & 2) == 0) {
            requestData[0] = new byte[16];
            if (requestData[0] == null) {
                freeSession(result);
                return -3;
            }
            // The raw nonce stays in the session so that checkNonce can compare the response's
            // nonce against it.
            result.nonce = requestData[0];
            result.nonceLength = 16;
            status = RandomFill.fill(requestData[0], 0, 16);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            // requestData[0] is both the nonce input and the output slot; the nonce array was
            // already passed by reference, so resetting the slot inside the call does not lose it,
            // and result.nonce still refers to the same 16 bytes.
            status = encodeNonceExtension(requestData[0], 0, 16, requestData, requestLen);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            target[0] = result.nonceExtension;
            status = Asn1Codec.writeBytes(requestData[0], 0, requestLen[0], 0, 1, target);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            requestData[0] = null;
        }

        // Encode the request body
        status = Asn1Codec.allocateChunks(partsWrap, 4);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        parts = partsWrap[0];
        DataChunk part = result.requestorName.chunks[0];
        Asn1Codec.setChunkData(parts, 1, part.data, part.offset, part.length, 0);
        part = result.requestList.chunks[0];
        Asn1Codec.setChunkData(parts, 2, part.data, part.offset, part.length, 0);
        part = result.nonceExtension.chunks[0];
        Asn1Codec.setChunkData(parts, 3, part.data, part.offset, part.length, 0);

        status = Asn1Codec.encodeTemplate(parts, 0, tbsRequestTemplate, 6, requestData, requestLen);
        Asn1Codec.releaseChunks(parts, 4, 0);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        // The tbsRequest bytes are held here because requestData is reused for the signature and
        // for the final request.
        byte[] tbsRequest = requestData[0];
        int tbsRequestLength = requestLen[0];

        if (signer != null && (flags & 1) == 0) {
            // The signature covers exactly the encoded tbsRequest bytes.
            status = signRequest(signer, signatureAlgorithm, tbsRequest, 0, tbsRequestLength, requestData, requestLen, usedAlgorithm);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            result.signatureAlgorithm = usedAlgorithm[0];

            // requestLen is reused for the encoded signature length, which the writeBytes call
            // below reads.
            status = encodeSignature(requestData[0], 0, requestLen[0], usedAlgorithm[0], signer, signatureData, requestLen);
            if (status != 0) {
                freeSession(result);
                return status;
            }
            target[0] = result.signature;
            status = Asn1Codec.writeBytes(signatureData[0], 0, requestLen[0], 0, 1, target);
            if (status != 0) {
                freeSession(result);
                return status;
            }
        }

        // Two chunks in ocspRequestTemplate order: tbsRequest, then the signature block, which is
        // empty when no signature was made.
        status = Asn1Codec.allocateChunks(partsWrap, 2);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        parts = partsWrap[0];
        status = Asn1Codec.setChunkData(parts, 0, tbsRequest, 0, tbsRequestLength, 0);
        if (status != 0) {
            Asn1Codec.releaseChunks(parts, 2, 0);
            freeSession(result);
            return status;
        }

        part = result.signature.chunks[0];
        Asn1Codec.setChunkData(parts, 1, part.data, part.offset, part.length, 0);
        status = Asn1Codec.encodeTemplate(parts, 0, ocspRequestTemplate, 3, requestData, requestLen);
        Asn1Codec.releaseChunks(parts, 2, 0);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        // Store the encoded request
        target[0] = result.request;
        status = Asn1Codec.writeBytes(requestData[0], 0, requestLen[0], 0, 1, target);
        if (status != 0) {
            freeSession(result);
            return status;
        }

        out[0] = result;
        return 0;
    }

    /**
     * Releases the State's CertID and its extensions block; the time arrays are plain ints.
     */
    private static void freeState(State s) {
        if (s == null) return;
        freeKeySet(s.keySet);
        Asn1Codec.releaseBlock(s.extensions);
    }

    /**
     * certStatus, matchIndex and revocationReason start at -1 to mean not set, and
     * parseSingleResponse relies on certStatus being -1 to detect a missing or repeated status. On
     * allocation failure null is returned.
     */
    private static State newState() {
        ChunkSet[] blocks = new ChunkSet[1];
        State result = new State();
        if (result == null) return null;
        result.certStatus = -1;
        result.matchIndex = -1;
        result.revocationReason = -1;
        if (Asn1Codec.allocateBlocks(blocks, 1) != 0) {
            return null;
        }
        result.extensions = blocks[0];
        return result;
    }

    private static void freeStates(State[] arr, int count) {
        if (arr == null) return;
        int i = count;
        while (i > 0) {
            i--;
            freeState(arr[i]);
        }
    }

    /**
     * Releases every block, State and certificate a Context holds; producedAt and nonce are plain
     * arrays and are only dropped. parseResponse calls it on failure and callers call it after
     * use; it returns at once on null.
     */
    public static void freeContext(Context ctx) {
        if (ctx == null) return;
        freeStates(ctx.states, ctx.stateCount);
        ctx.producedAt = null;
        Asn1Codec.freeParamArray(ctx.certificates, ctx.certificateCount);
        ctx.nonce = null;
        Asn1Codec.releaseBlock(ctx.responseData);
        Asn1Codec.releaseBlock(ctx.responderIdBlock);
        Asn1Codec.releaseName(ctx.responderName);
        Asn1Codec.releaseBlock(ctx.signatureAlgorithm);
        Asn1Codec.releaseBlock(ctx.extensions);
        Asn1Codec.releaseBlock(ctx.signature);
    }

    /**
     * The enum-like fields start at -1 so later steps can tell unset from parsed; verifySignature
     * refuses a Context whose responderIdType or hashType is still -1. signatureAlgorithm gets two
     * chunks, for the algorithm id and its parameters. Any failed allocation frees the partial
     * Context and returns null.
     */
    private static Context newContext() {
        int status = 0;
        ChunkSet[] blocks = null;
        Context result = new Context();
        if (result == null) return null;
        result.responseStatus = -1;
        result.version = -1;
        result.responderIdType = -1;
        result.keyType = -1;
        result.hashType = -1;
        result.verifyResult = -1;

        blocks = new ChunkSet[1];
        status = Asn1Codec.allocateBlocks(blocks, 1);
        if (status != 0) { freeContext(result); return null; }
        result.responseData = blocks[0];

        blocks = new ChunkSet[1];
        status = Asn1Codec.allocateBlocks(blocks, 1);
        if (status != 0) { freeContext(result); return null; }
        result.responderIdBlock = blocks[0];

        blocks = new ChunkSet[1];
        status = Asn1Codec.allocateBlocks(blocks, 2);
        if (status != 0) { freeContext(result); return null; }
        result.signatureAlgorithm = blocks[0];

        blocks = new ChunkSet[1];
        status = Asn1Codec.allocateBlocks(blocks, 1);
        if (status != 0) { freeContext(result); return null; }
        result.signature = blocks[0];

        blocks = new ChunkSet[1];
        status = Asn1Codec.allocateBlocks(blocks, 1);
        if (status != 0) { freeContext(result); return null; }
        result.extensions = blocks[0];

        return result;
    }

    /**
     * Decodes a CertID through certIdTemplate into a new KeySet, with the same field layout
     * buildCertId uses. Only a hash algorithm equal to the 5-byte idSha1 is accepted; any other
     * gives -9650 and frees the KeySet. On success state is set to 0.
     */
    private static int parseCertId(byte[] data, int off, int len, KeySet[] out) {
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        DataChunk[] segments = null;
        KeySet result;
        int status;

        if (data == null || out == null) return -1;
        out[0] = null;

        result = newKeySet();
        if (result == null) return -3;

        status = Asn1Codec.allocateChunks(segmentsWrap, 5);
        if (status != 0) { freeKeySet(result); return status; }
        segments = segmentsWrap[0];

        status = Asn1Codec.decodeStream(data, off, len, certIdTemplate, 7, segments, 0);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 5, 0); freeKeySet(result); return status; }

        status = Asn1Codec.copyChunks(segments, 0, result.hashAlgorithm.chunks, 0, 2, 1);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 5, 0); freeKeySet(result); return status; }
        result.hashAlgorithm.flags |= 1;

        status = Asn1Codec.copyChunks(segments, 2, result.nameHash.chunks, 0, 1, 1);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 5, 0); freeKeySet(result); return status; }
        result.nameHash.flags |= 1;

        status = Asn1Codec.copyChunks(segments, 3, result.keyHash.chunks, 0, 1, 1);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 5, 0); freeKeySet(result); return status; }
        result.keyHash.flags |= 1;

        status = Asn1Codec.copyChunks(segments, 4, result.serial.chunks, 0, 1, 1);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 5, 0); freeKeySet(result); return status; }
        result.serial.flags |= 1;

        Asn1Codec.releaseChunks(segments, 5, 0);
        segments = null;

        // Only the algorithm id chunk is checked; its parameters are not examined.
        DataChunk algorithm = result.hashAlgorithm.chunks[0];
        if (algorithm.length == 5 && compareBytes(algorithm.data, algorithm.offset, idSha1, 0, 5) == 0) {
            result.state = 0;
            out[0] = result;
            return 0;
        }
        freeKeySet(result);
        return -9650;
    }

    /**
     * Sets critical[0] to 1 when any extension in the encoded list has its critical flag set.
     * decodeExtensions reports a chunk count with three chunks per extension (id, critical flag,
     * value), so a count of 6 means two records, and the flag of record k is read at chunk 3k+1.
     */
    private static int findCriticalExtension(byte[] data, int off, int len, int[] critical) {
        int[] value = new int[1];
        int[] unused = new int[1];
        ChunkSet[] blocks = new ChunkSet[1];

        critical[0] = 0;
        int status = Asn1Codec.decodeExtensions(data, off, len, blocks, value, unused);
        if (status != 0) return status;

        ChunkSet block = blocks[0];
        int recordCount = value[0] / 3;
        int i = 0;
        int pos = 0;
        int found = 0;

        while (i < recordCount) {
            status = Asn1Codec.readBoolean(block, pos + 1, 1, 0, value);
            if (status != 0) { Asn1Codec.releaseBlock(block); return status; }
            // Stops at the first critical extension; the rest are not read.
            if (value[0] > 0) { found = 1; break; }
            i++;
            pos += 3;
        }
        if (found != 0) critical[0] = 1;
        Asn1Codec.releaseBlock(block);
        return status;
    }

    /**
     * Decodes one SingleResponse into a new State: its CertID, exactly one of the good, revoked or
     * unknown markers as certStatus 0, 1 or 2, the revocation time and reason, thisUpdate, the
     * optional nextUpdate and the extensions. Any critical extension fails the whole record with
     * -9656. Every failure path releases the eight decoded slots and the partial State.
     */
    private static int parseSingleResponse(byte[] data, int off, int len, State[] out) {
        int[] critical = new int[1];
        DataChunk[] segments = null;
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        KeySet[] certIds = new KeySet[1];
        State result;
        int status;

        if (data == null || out == null) return -1;
        out[0] = null;

        result = newState();
        if (result == null) return -3;

        status = Asn1Codec.allocateChunks(segmentsWrap, 8);
        if (status != 0) { freeState(result); return status; }
        segments = segmentsWrap[0];

        status = Asn1Codec.decodeStream(data, off, len, singleResponseTemplate, 13, segments, 0);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }

        // Slot 0 is the CertID, slots 1, 2 and 4 are the alternative status markers, 3 the
        // revocation reason, 5 and 6 the update times and 7 the extensions.
        DataChunk part = segments[0];
        status = parseCertId(part.data, part.offset, part.length, certIds);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
        result.keySet = certIds[0];

        // Status: good
        result.certStatus = -1;
        part = segments[1];
        if (part.data != null && part.length > 0) {
            int pos = part.offset;
            // The good marker must be exactly the two bytes shown; anything else in that slot
            // gives -9651.
            if (part.length != 2 || part.data[pos] != -128 || part.data[pos + 1] != 0) {
                status = -9651;
                Asn1Codec.releaseChunks(segments, 8, 0);
                freeState(result);
                return status;
            }
            result.certStatus = 0;
        }

        // Status: revoked, with its time and optional reason
        part = segments[2];
        if (part.data != null && part.length > 0) {
            // certStatus is still -1 unless the good marker was present, so a second marker gives
            // -9652.
            if (result.certStatus != -1) {
                status = -9652;
                Asn1Codec.releaseChunks(segments, 8, 0);
                freeState(result);
                return status;
            }
            result.certStatus = 1;
            int[] revocationTime = new int[8];
            if (revocationTime == null) { status = -3; Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
            result.revocationTime = revocationTime;
            status = Asn1Codec.parseTime(part.data, part.offset, part.length, revocationTime, 2);
            if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
            // -1 marks a revoked entry that carries no reason.
            result.revocationReason = -1;

            part = segments[3];
            if (part.data != null && part.length > 0) {
                // The reason must be one byte; values 0 to 6 and 8 are kept, while 7 and anything
                // above 8 give -9653. Example: a byte of 9 is rejected, and 8 is stored.
                int reason = part.data[part.offset] & 0xFF;
                if (part.length != 1 || reason == 7 || reason > 8) {
                    status = -9653;
                    Asn1Codec.releaseChunks(segments, 8, 0);
                    freeState(result);
                    return status;
                }
                result.revocationReason = reason;
            }
        }

        // Status: unknown
        part = segments[4];
        if (part.data != null && part.length > 0) {
            if (result.certStatus != -1) {
                status = -9652;
                Asn1Codec.releaseChunks(segments, 8, 0);
                freeState(result);
                return status;
            }
            // Only the first byte of the unknown marker is checked.
            if (part.data[part.offset] != -126) {
                status = -9654;
                Asn1Codec.releaseChunks(segments, 8, 0);
                freeState(result);
                return status;
            }
            result.certStatus = 2;
        }

        // A record with no status marker at all gives -9655.
        if (result.certStatus == -1) {
            status = -9655;
            Asn1Codec.releaseChunks(segments, 8, 0);
            freeState(result);
            return status;
        }

        // This and next update times
        part = segments[5];
        int[] time = new int[8];
        if (time == null) { status = -3; Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
        result.thisUpdate = time;
        // thisUpdate is parsed without a presence check, unlike nextUpdate below.
        status = Asn1Codec.parseTime(part.data, part.offset, part.length, time, 2);
        if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }

        part = segments[6];
        if (part.data != null && part.length > 0) {
            time = new int[8];
            if (time == null) { status = -3; Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
            result.nextUpdate = time;
            status = Asn1Codec.parseTime(part.data, part.offset, part.length, time, 2);
            if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
        }

        part = segments[7];
        if (part.data != null && part.length > 0) {
            // The raw extensions are kept in the State before they are checked for critical
            // entries.
            status = Asn1Codec.setChunkData(result.extensions.chunks, 0, part.data, part.offset, part.length, 1);
            if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
            result.extensions.flags |= 1;
            status = findCriticalExtension(part.data, part.offset, part.length, critical);
            if (status != 0) { Asn1Codec.releaseChunks(segments, 8, 0); freeState(result); return status; }
            if (critical[0] != 0) {
                status = -9656;
                Asn1Codec.releaseChunks(segments, 8, 0);
                freeState(result);
                return status;
            }
        }

        Asn1Codec.releaseChunks(segments, 8, 0);
        out[0] = result;
        return 0;
    }

    /**
     * Splits the responses sequence into its elements and parses each as a SingleResponse, keeping
     * their order. The first failing element frees every State parsed so far and returns its
     * status; on success out[0] and count[0] receive the array and its length.
     */
    private static int parseResponses(byte[] data, int off, int len, State[][] out, int[] count) {
        int[] entryCount = new int[1];
        ChunkSet[] blocks = new ChunkSet[1];
        State[] states = null;
        State[] state = new State[1];
        DataChunk[] segments;
        int status;

        if (data == null || out == null || count == null) return -1;
        out[0] = null;
        count[0] = 0;

        // decodeRepeated returns one chunk per element in the entries block, and entryCount gives
        // how many.
        status = Asn1Codec.decodeRepeated(data, off, len, elementTemplate, 1, 1, blocks, entryCount);
        if (status != 0) return status;

        ChunkSet entries = blocks[0];
        segments = entries.chunks;
        int n = entryCount[0];

        states = new State[n];
        if (states == null) { Asn1Codec.releaseBlock(entries); return -3; }

        for (int i = 0; i < n; i++) {
            DataChunk seg = segments[i];
            status = parseSingleResponse(seg.data, seg.offset, seg.length, state);
            if (status != 0) { Asn1Codec.releaseBlock(entries); freeStates(states, n); return status; }
            states[i] = state[0];
        }

        out[0] = states;
        count[0] = n;
        Asn1Codec.releaseBlock(entries);
        return 0;
    }

    /**
     * Reads the response-level extensions: the nonce entry's value is copied into ctx.nonce, a
     * second nonce entry gives -9665, and any other extension with its critical flag set gives
     * -9666. Records are three chunks each, as in findCriticalExtension. The block is released on
     * every path and the first failure ends the walk.
     */
    private static int parseExtensions(byte[] data, int off, int len, Context ctx) {
        int nonceLen = 0;
        int[] count = new int[1];
        int[] extra = new int[1];
        ChunkSet[] blocks = new ChunkSet[1];
        int status = Asn1Codec.decodeExtensions(data, off, len, blocks, count, extra);
        if (status != 0) return status;

        ChunkSet block = blocks[0];
        int recordCount = count[0] / 3;
        int i = 0;
        int pos = 0;
        DataChunk[] chunks = block.chunks;
        int result = 0;
        // Only the nonce is taken over; any other entry must not carry the flag
        while (i < recordCount) {
            DataChunk id = chunks[pos + 0];
            if (id.length == 9 && compareBytes(id.data, id.offset, idPkixOcspNonce, 0, 9) == 0) {
                if (nonceLen > 0) {
                    result = -9665;
                    break;
                }
                DataChunk value = chunks[pos + 2];
                if ((nonceLen = value.length) > 0) {
                    byte[] copy = new byte[nonceLen];
                    if (copy == null) {
                        result = -3;
                        break;
                    }
                    System.arraycopy(value.data, value.offset, copy, 0, nonceLen);
                    ctx.nonce = copy;
                    ctx.nonceLength = nonceLen;
                }
            } else {
                // count is reused to receive the critical flag of the current record.
                if ((result = Asn1Codec.readBoolean(block, pos + 1, 1, 0, count)) != 0) break;
                if (count[0] > 0) {
                    result = -9666;
                    break;
                }
            }
            i++;
            pos += 3;
        }
        Asn1Codec.releaseBlock(block);
        return result;
    }

    /**
     * Decodes ResponseData into ctx. The version must be absent or 0; an integer over 4 bytes
     * gives -9660 and any other value -9661. Exactly one responder id form is allowed, then
     * producedAt is parsed, followed by the SingleResponses and the optional extensions. The
     * labelled block lets every failure jump to the single release of the six slots.
     */
    private static int parseResponseData(byte[] data, int off, int len, int flags, Context ctx) {
        int[] count = new int[1];
        int[] number = new int[1];
        DataChunk[] segments = null;
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        CodeBook[] names = new CodeBook[1];
        State[][] states = new State[1][];
        if (data == null || ctx == null) return -1;

        int status;
        parse: {
            if ((status = Asn1Codec.allocateChunks(segmentsWrap, 6)) == 0) {
                segments = segmentsWrap[0];
                if ((status = Asn1Codec.decodeStream(data, off, len, responseDataTemplate, 11, segments, 0)) == 0) {
                    DataChunk part = segments[0];
                    int version;
                    if (part.data != null && part.length > 0) {
                        if (part.length > 4) {
                            status = -9660;
                            break parse;
                        }
                        if ((status = Asn1Codec.decodeInteger(part.data, part.offset, part.length, number)) != 0) break parse;
                        version = number[0];
                    } else {
                        version = 0;
                    }
                    if (version != 0) {
                        status = -9661;
                    } else {
                        ctx.version = version;
                        int idType = -1;
                        DataChunk byName = segments[1];
                        // By-name id: the raw name is kept in responderIdBlock and decoded into
                        // ctx.responderName; with flags bit 0x10 set, checkName must also accept
                        // it.
                        if (byName.data != null && byName.length > 0) {
                            if ((status = Asn1Codec.setChunkData(ctx.responderIdBlock.chunks, 0, byName.data, byName.offset, byName.length, 1)) != 0) break parse;
                            ctx.responderIdBlock.flags |= 1;
                            DataChunk raw = ctx.responderIdBlock.chunks[0];
                            if ((status = Asn1Codec.decodeName(raw.data, raw.offset, raw.length, names)) != 0
                                    || (flags & 0x10) != 0 && (status = Asn1Codec.checkName(names[0])) != 0) break parse;
                            ctx.responderName = names[0];
                            idType = 0;
                        }
                        DataChunk byKey = segments[2];
                        // By-key id: only a 20-byte hash is accepted, else -9663, and a response
                        // that has both forms gives -9662.
                        if (byKey.data != null && byKey.length > 0) {
                            if (idType != -1) {
                                status = -9662;
                                break parse;
                            }
                            if (byKey.length != 20) {
                                status = -9663;
                                break parse;
                            }
                            byte[] hash = new byte[20];
                            if (hash == null) {
                                status = -3;
                                break parse;
                            }
                            System.arraycopy(byKey.data, byKey.offset, hash, 0, 20);
                            ctx.responderKeyHash = hash;
                            idType = 1;
                        }
                        // Neither form gives -9664; otherwise responderIdType becomes 0 for a name
                        // or 1 for a key hash, which tells verifySignature how to find the
                        // responder.
                        if (idType == -1) {
                            status = -9664;
                        } else {
                            ctx.responderIdType = idType;
                            DataChunk produced = segments[3];
                            int[] time = new int[8];
                            if (time == null) {
                                status = -3;
                            } else {
                                ctx.producedAt = time;
                                if ((status = Asn1Codec.parseTime(produced.data, produced.offset, produced.length, time, 2)) == 0) {
                                    DataChunk responses = segments[4];
                                    if ((status = parseResponses(responses.data, responses.offset, responses.length, states, count)) == 0) {
                                        ctx.states = states[0];
                                        ctx.stateCount = count[0];
                                        DataChunk extensions = segments[5];
                                        // Extensions are optional; when they are absent, status
                                        // stays 0 from parseResponses.
                                        if (extensions.data != null && extensions.length > 0
                                                && (status = Asn1Codec.setChunkData(ctx.extensions.chunks, 0, extensions.data, extensions.offset, extensions.length, 1)) == 0) {
                                            ctx.extensions.flags |= 1;
                                            status = parseExtensions(extensions.data, extensions.offset, extensions.length, ctx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Asn1Codec.releaseChunks(segments, 6, 0);
        return status;
    }

    /**
     * Parses each element of the certificates sequence with parseCertificate into a Block array.
     * On the first failure the array, filled only up to that element, goes to freeParamArray and
     * nothing is returned.
     */
    private static int parseCertificates(byte[] data, int off, int len, Block[][] out, int[] count) {
        int[] entryCount = new int[1];
        ChunkSet[] blocks = new ChunkSet[1];
        Block[] cert = new Block[1];
        if (data == null || out == null || count == null) return -1;
        out[0] = null;
        count[0] = 0;

        int status = Asn1Codec.decodeRepeated(data, off, len, elementTemplate, 1, 1, blocks, entryCount);
        if (status != 0) return status;

        ChunkSet entries = blocks[0];
        DataChunk[] segments = entries.chunks;
        int n = entryCount[0];
        Block[] certs = new Block[n];
        if (certs != null) {
            status = 0;
            for (int i = 0; i < n; i++) {
                DataChunk seg = segments[i];
                if ((status = Asn1Codec.parseCertificate(seg.data, seg.offset, seg.length, 0, 3, null, 0, cert)) != 0) break;
                certs[i] = cert[0];
            }
        }
        Asn1Codec.releaseBlock(entries);
        if (status != 0) {
            Asn1Codec.freeParamArray(certs, n);
        } else {
            out[0] = certs;
            count[0] = n;
        }
        return status;
    }

    /**
     * Decodes BasicOCSPResponse. Slot 0, the signed ResponseData, is kept raw in ctx.responseData
     * for verifySignature and also parsed. Slots 1 and 2 hold the signature algorithm, which
     * parseSignatureAlgorithm turns into keyType and hashType; slot 3 is the signature and slot 4
     * the optional certificates. Each step runs only if the previous one returned 0.
     */
    private static int parseBasicResponse(byte[] data, int off, int len, int flags, Context ctx) {
        int[] first = new int[1];
        int[] second = new int[1];
        DataChunk[] segments = null;
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        Block[][] certs = new Block[1][];
        if (data == null || ctx == null) return -1;

        int status;
        if ((status = Asn1Codec.allocateChunks(segmentsWrap, 5)) == 0) {
            segments = segmentsWrap[0];
            if ((status = Asn1Codec.decodeStream(data, off, len, basicResponseTemplate, 8, segments, 0)) == 0
                    && (status = Asn1Codec.copyChunks(segments, 0, ctx.responseData.chunks, 0, 1, 1)) == 0) {
                ctx.responseData.flags |= 1;
                DataChunk body = segments[0];
                if ((status = parseResponseData(body.data, body.offset, body.length, flags, ctx)) == 0
                        && (status = Asn1Codec.copyChunks(segments, 1, ctx.signatureAlgorithm.chunks, 0, 2, 1)) == 0) {
                    ctx.signatureAlgorithm.flags |= 1;
                    DataChunk[] alg = ctx.signatureAlgorithm.chunks;
                    // first and second are reused: here for the key and hash types, below for the
                    // certificate count.
                    if ((status = Asn1Codec.parseSignatureAlgorithm(alg[0], alg[1], first, second)) == 0) {
                        ctx.keyType = first[0];
                        ctx.hashType = second[0];
                        if ((status = Asn1Codec.copyChunks(segments, 3, ctx.signature.chunks, 0, 1, 1)) == 0) {
                            ctx.signature.flags |= 1;
                            DataChunk certPart = segments[4];
                            if (certPart.data != null && certPart.length > 0
                                    && (status = parseCertificates(certPart.data, certPart.offset, certPart.length, certs, first)) == 0) {
                                ctx.certificates = certs[0];
                                ctx.certificateCount = first[0];
                            }
                        }
                    }
                }
            }
        }
        Asn1Codec.releaseChunks(segments, 5, 0);
        return status;
    }

    /**
     * Checks that the response type equals the 9-byte idPkixOcspBasic and parses the body as a
     * basic response; an empty type gives -9668 and any other type -9669.
     */
    private static int parseResponseBytes(byte[] data, int off, int len, int flags, Context ctx) {
        DataChunk[] segments = null;
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        if (data == null || ctx == null) return -1;

        int status;
        if ((status = Asn1Codec.allocateChunks(segmentsWrap, 2)) == 0) {
            segments = segmentsWrap[0];
            if ((status = Asn1Codec.decodeStream(data, off, len, responseBytesTemplate, 3, segments, 0)) == 0) {
                DataChunk type = segments[0];
                if (type.data != null && type.length > 0) {
                    if (type.length == 9 && compareBytes(type.data, type.offset, idPkixOcspBasic, 0, 9) == 0) {
                        DataChunk body = segments[1];
                        status = parseBasicResponse(body.data, body.offset, body.length, flags, ctx);
                    } else {
                        status = -9669;
                    }
                } else {
                    status = -9668;
                }
            }
        }
        Asn1Codec.releaseChunks(segments, 2, 0);
        return status;
    }

    /**
     * Top-level decoder for an OCSPResponse. The status must be exactly one byte with a value from
     * 0 to 6 other than 4; otherwise it gives -9671, or -9670 when missing. Only status 0 requires
     * and parses a body, giving -9672 when the body is empty. Other accepted codes return 0 with
     * only responseStatus set, which checkResponse turns into result flag 2. On any failure the
     * Context is freed and out[0] stays null.
     */
    public static int parseResponse(byte[] data, int off, int len, int flags, Context[] out) {
        DataChunk[] segments = null;
        DataChunk[][] segmentsWrap = new DataChunk[1][];
        if (data == null || out == null) return -1;
        out[0] = null;

        Context ctx = newContext();
        if (ctx == null) return -3;

        int status;
        if ((status = Asn1Codec.allocateChunks(segmentsWrap, 2)) == 0) {
            segments = segmentsWrap[0];
            if ((status = Asn1Codec.decodeStream(data, off, len, ocspResponseTemplate, 3, segments, 0)) == 0) {
                DataChunk part = segments[0];
                if (part.data != null && part.length > 0) {
                    if (part.length != 1) {
                        status = -9671;
                    } else {
                        int code = part.data[part.offset] & 0xFF;
                        if (code >= 0 && code <= 6 && code != 4) {
                            ctx.responseStatus = code;
                            if (code == 0) {
                                DataChunk body = segments[1];
                                if (body.data != null && body.length > 0) {
                                    status = parseResponseBytes(body.data, body.offset, body.length, flags, ctx);
                                } else {
                                    status = -9672;
                                }
                            }
                        } else {
                            status = -9671;
                        }
                    }
                } else {
                    status = -9670;
                }
            }
        }
        Asn1Codec.releaseChunks(segments, 2, 0);
        if (status != 0) {
            freeContext(ctx);
        } else {
            out[0] = ctx;
        }
        return status;
    }

    /**
     * Sets result[0] to 0 when keyHash equals the Digest of cert's public key and to 1 otherwise;
     * a certificate without key bytes gives -9675. keyHash must hold at least 20 bytes.
     */
    private static int matchKeyHash(Block cert, byte[] keyHash, int[] result) {
        int[] hashCtx = new int[24];
        byte[] hashBuf = new byte[20];
        if (cert == null || keyHash == null || result == null) return -1;
        result[0] = 1;
        DataChunk key = cert.publicKey.chunks[0];
        if (key.data != null && key.length > 0) {
            Digest.reset(hashCtx);
            Digest.update(hashCtx, key.data, key.offset, key.length);
            Digest.finish(hashCtx, hashBuf, 0);
            result[0] = compareBytes(keyHash, 0, hashBuf, 0, 20);
            return 0;
        }
        return -9675;
    }

    /**
     * Delegates to compareNames against cert.subject; searchCandidates treats a result of 0 as a
     * match.
     */
    private static int matchName(Block cert, CodeBook name, int[] result) {
        if (cert == null || name == null || result == null) return -1;
        return Asn1Codec.compareNames(name, cert.subject, result);
    }

    /**
     * Checks the first count indices in order and stops at the first certificate that matches,
     * storing its table index in found[0]; found[0] stays -1 when none match. Each index points at
     * a row of chain.table whose entry at offset 3 selects the certificate in chain.blocks. A
     * match error is returned at once.
     */
    private static int searchCandidates(CodeBook name, byte[] keyHash, int idType, ChainSet chain, int[] indices, int count, int[] found) {
        int[] result = new int[1];
        found[0] = -1;
        int i = 0;
        for (; count > 0; count--) {
            int index = indices[i];
            int entry = chain.table[index + 3];
            Block cert = chain.blocks[entry];
            int status;
            if (idType == 0) {
                status = matchName(cert, name, result);
            } else {
                status = matchKeyHash(cert, keyHash, result);
            }
            if (status != 0) return status;
            if (result[0] == 0) {
                found[0] = index;
                return status;
            }
            i++;
        }
        return 0;
    }

    /**
     * Searches the six candidate lists of the ChainSet in a fixed order and returns on the first
     * hit; the last four lists are searched only when extended is non-zero. found[0] stays -1 when
     * no list matches.
     */
    private static int locateResponder(CodeBook name, byte[] keyHash, int idType, int extended, ChainSet chain, int[] found) {
        int status = searchCandidates(name, keyHash, idType, chain, chain.firstIndices, chain.firstCount, found);
        if (status != 0) return status;
        if (found[0] >= 0) return 0;
        status = searchCandidates(name, keyHash, idType, chain, chain.secondIndices, chain.secondCount, found);
        if (status != 0) return status;
        if (found[0] >= 0) return 0;
        if (extended == 0) return 0;
        status = searchCandidates(name, keyHash, idType, chain, chain.thirdIndices, chain.thirdCount, found);
        if (status != 0) return status;
        if (found[0] >= 0) return 0;
        status = searchCandidates(name, keyHash, idType, chain, chain.fourthIndices, chain.fourthCount, found);
        if (status != 0) return status;
        if (found[0] >= 0) return 0;
        status = searchCandidates(name, keyHash, idType, chain, chain.fifthIndices, chain.fifthCount, found);
        if (status != 0) return status;
        if (found[0] >= 0) return 0;
        status = searchCandidates(name, keyHash, idType, chain, chain.sixthIndices, chain.sixthCount, found);
        if (status != 0) return status;
        return 0;
    }

    /**
     * Finds the responder certificate and walks the links of chain.table from its row, returning
     * the certificates in walk order with the responder first. In the matched row, offset 4 plus
     * one gives the array length and offset 0 the next row, and a negative link ends the walk.
     * Example: a row whose offset 4 holds 2 yields at most three certificates. No match returns 0
     * with out[0] null and outCount[0] 0.
     */
    private static int collectResponderChain(CodeBook name, byte[] keyHash, int idType, ChainSet chain, Block[][] out, int[] outCount) {
        int[] found = new int[1];
        // The id type decides which of name and keyHash must be present.
        if (idType == 0 && name == null || idType != 0 && keyHash == null || chain == null || out == null || outCount == null) {
            return -1;
        }
        out[0] = null;
        outCount[0] = 0;
        int status = locateResponder(name, keyHash, idType, 1, chain, found);
        if (status != 0) return status;
        int start = found[0];
        if (start < 0) return 0;

        int[] links = chain.table;
        int length = links[start + 4] + 1;
        Block[] entries = chain.blocks;
        Block[] result = new Block[length];
        if (result == null) return -3;

        int pos = start;
        int n = 0;
        // Follow the issuer links from the matched entry
        while (n < length) {
            int current = pos;
            Block cert = entries[links[pos + 3]];
            result[n++] = cert;
            pos = links[current + 0];
            if (pos < 0) break;
        }
        out[0] = result;
        outCount[0] = length;
        return 0;
    }

    /**
     * Verifies the response signature with the responder chain found in trustTable and records the
     * outcome in ctx.verifyResult: -3 when no responder certificate is found, -4 when its key type
     * differs from the signature's or is unsupported, -2 when the signature check fails, and 0
     * when it holds but the chain is not clean. Any outcome other than 1 sets bit 4 of
     * ctx.resultFlags. These outcomes still return 0; a non-zero return means a step itself
     * failed.
     */
    public static int verifySignature(Context ctx, ChainSet trustTable) {
        int trusted = 0;
        int[] count = new int[1];
        int[] detail = new int[1];
        int[] chainStatus = new int[1];
        Block[][] signers = new Block[1][];
        NodeInfoGroup[] rsaKey = new NodeInfoGroup[1];
        NodeSet[] dsaKey = new NodeSet[1];
        if (ctx == null || trustTable == null) return -1;
        if (ctx.responderIdType == -1 || ctx.hashType == -1) return -2;

        int status = collectResponderChain(ctx.responderName, ctx.responderKeyHash, ctx.responderIdType, trustTable, signers, count);
        if (status != 0) return status;
        Block[] chain = signers[0];
        int chainLength = count[0];
        // With no responder certificate the outcome is recorded and 0 returned, so checkResponse
        // goes on with its other checks.
        if (chainLength <= 0) {
            ctx.verifyResult = -3;
            ctx.resultFlags |= 4;
            return 0;
        }

        // The chain counts as trusted only when verifyChain reports status 0 and a count of 0;
        // both values are also kept in the Context.
        status = Asn1Codec.verifyChain(chain, chainLength, trustTable, 0, chainStatus, count, detail);
        if (status != 0) return status;
        ctx.chainStatus = chainStatus[0];
        ctx.chainDetail = count[0];
        if (chainStatus[0] == 0 && count[0] == 0) {
            trusted = 1;
        }

        // chain[0] is the matched responder certificate, whose key checks the raw ResponseData
        // bytes.
        Block signer = chain[0];
        int keyType = signer.kind;
        ChunkSet publicKey = signer.keyChunks;
        DataChunk signed = ctx.responseData.chunks[0];
        DataChunk sig = ctx.signature.chunks[0];
        int hashType = ctx.hashType;
        // The key type of the certificate must equal the one parseSignatureAlgorithm derived from
        // the response.
        if (keyType != ctx.keyType) {
            ctx.verifyResult = -4;
            ctx.resultFlags |= 4;
            return 0;
        }

        // The result is 1 only when the signature holds and the signer chain verified cleanly
        int check;
        int result;
        switch (keyType) {
            case 0:
                if ((status = Asn1Codec.toRsaKey(publicKey, rsaKey)) != 0) break;
                // count carries the signature length into signDigest.
                count[0] = sig.length;
                check = RsaCipher.signDigest(hashType, signed.data, signed.offset, signed.length, sig.data, sig.offset, count, rsaKey[0], 1);
                RsaCipher.release(rsaKey[0]);
                result = -2;
                if (check == 0) {
                    result = trusted == 0 ? 0 : 1;
                }
                ctx.verifyResult = result;
                if (result != 1) ctx.resultFlags |= 4;
                break;
            case 2:
                if ((status = Asn1Codec.toDsaKey(publicKey, dsaKey)) != 0) break;
                check = BandCodec.verify(signed.data, signed.offset, signed.length, sig.data, sig.offset, sig.length, dsaKey[0], 0);
                BandCodec.releaseKey(dsaKey[0]);
                result = -2;
                if (check == 0) {
                    result = trusted == 0 ? 0 : 1;
                }
                ctx.verifyResult = result;
                if (result != 1) ctx.resultFlags |= 4;
                break;
            default:
                ctx.verifyResult = -4;
                ctx.resultFlags |= 4;
                break;
        }
        return status;
    }

    /**
     * Runs only when the session sent a nonce. A response without one sets bit 8 of resultFlags
     * unless flags bit 4 is set, while a nonce of different length or content always sets it.
     * Returns 0 whenever both arguments are non-null.
     */
    public static int checkNonce(Context ctx, Session sess, int flags) {
        if (ctx == null || sess == null) return -1;
        if (sess.nonce != null && sess.nonceLength > 0) {
            if (ctx.nonce == null || ctx.nonceLength <= 0) {
                if ((flags & 4) == 0) ctx.resultFlags |= 8;
                return 0;
            }
            if (sess.nonceLength != ctx.nonceLength || compareBytes(sess.nonce, 0, ctx.nonce, 0, sess.nonceLength) != 0) ctx.resultFlags |= 8;
        }
        return 0;
    }

    /**
     * Flags producedAt with bit 16 when it compares later than now moved by tolerance through
     * addTime mode 0. When the response carried a nonce, a second limit built with mode 1 also
     * flags a producedAt that compares earlier than it. tolerance goes into element 4 of offset;
     * the other elements stay 0.
     */
    public static int checkProducedAt(Context ctx, int[] now, int tolerance) {
        int[] limit = new int[8];
        int[] offset = new int[8];
        if (ctx == null || now == null) return -1;
        int[] producedAt = ctx.producedAt;
        if (producedAt == null) return -1;
        System.arraycopy(now, 0, limit, 0, 8);
        offset[4] = tolerance;
        int status = Asn1Codec.addTime(limit, offset, 0);
        if (status != 0) return status;
        status = Asn1Codec.compareTime(producedAt, limit);
        if (status == 1) ctx.resultFlags |= 16;
        if (ctx.nonce != null && ctx.nonceLength > 0) {
            System.arraycopy(now, 0, limit, 0, 8);
            status = Asn1Codec.addTime(limit, offset, 1);
            if (status != 0) return status;
            status = Asn1Codec.compareTime(producedAt, limit);
            if (status == -1) ctx.resultFlags |= 16;
        }
        return 0;
    }

    /**
     * Returns 0 only when chunk idx exists in both blocks with the same non-zero length and equal
     * bytes; every missing or empty case gives 1.
     */
    private static int compareBlocks(ChunkSet a, ChunkSet b, int idx) {
        if (a == null || b == null || idx < 0) return 1;
        if (a.total <= idx || b.total <= idx) return 1;
        DataChunk[] ac = a.chunks;
        DataChunk[] bc = b.chunks;
        if (ac == null || bc == null) return 1;
        DataChunk ap = ac[idx];
        DataChunk bp = bc[idx];
        if (ap == null || bp == null) return 1;
        int alen = ap.length;
        int blen = bp.length;
        if (alen <= 0 || blen <= 0 || alen != blen) return 1;
        return compareBytes(ap.data, ap.offset, bp.data, bp.offset, alen);
    }

    /**
     * Compares serial, name hash and key hash in that order; the hash algorithm is not compared.
     */
    private static int compareKeySets(KeySet a, KeySet b) {
        int status = compareBlocks(a.serial, b.serial, 0);
        if (status != 0) return status;
        status = compareBlocks(a.nameHash, b.nameHash, 0);
        if (status != 0) return status;
        return compareBlocks(a.keyHash, b.keyHash, 0);
    }

    /**
     * Pairs each requested CertID with exactly one response record not yet paired and stores the
     * pairing in both matchIndex fields. result[0] is 1 on a full pairing, -1 when the counts
     * differ, -3 when a request has no match and -2 when it matches two free responses; with zero
     * records it stays 0. Example: requests A, B against responses B, A pair A with response 1 and
     * B with response 0.
     */
    public static int matchKeys(Context ctx, Session sess, int[] result) {
        int i;
        if (ctx == null || sess == null || result == null) return -1;
        result[0] = 0;

        KeySet[] requested = sess.keySets;
        int requestedCount = sess.keySetCount;
        State[] responses = ctx.states;
        int responseCount = ctx.stateCount;

        if (requestedCount != responseCount) {
            result[0] = -1;
            return 0;
        }
        if (requestedCount <= 0 || requested == null || responses == null) return 0;

        for (i = 0; i < requestedCount; i++) {
            KeySet requestedId = requested[i];
            int found = 0;
            int duplicate = 0;
            for (int j = 0; j < responseCount; j++) {
                State response = responses[j];
                KeySet responseId = response.keySet;
                // Responses already paired with an earlier request are skipped, so each response
                // can be claimed only once.
                if (response.matchIndex >= 0 || responseId == null) continue;
                if (compareKeySets(responseId, requestedId) != 0) continue;
                if (found != 0) { duplicate = 1; break; }
                requestedId.matchIndex = j;
                response.matchIndex = i;
                found = 1;
            }
            if (found == 0) { result[0] = -3; return 0; }
            if (duplicate != 0) { result[0] = -2; return 0; }
        }
        result[0] = 1;
        return 0;
    }

    /**
     * ORs status and time bits for every State into outResult[0]: 2048 for a revoked certificate,
     * 1024 for an unknown one, and 512 when any time check fails. thisUpdate must be earlier than
     * both now and producedAt shifted by tolerance; nextUpdate, when present, must be later than
     * the unshifted now and producedAt. Each failed time check also sets its own bit 1, 2, 4 or 8
     * in the State's timeFlags, and flags bit 32 skips the two producedAt comparisons.
     */
    public static int evaluateStates(Context ctx, int[] now, int tolerance, int flags, int[] outResult) {
        int[] shiftedNow = new int[8];
        int[] shiftedProduced = new int[8];
        int[] offset = new int[8];
        if (ctx == null || now == null || outResult == null) return -1;
        outResult[0] = 0;
        int[] producedAt = ctx.producedAt;
        if (producedAt == null) return -1;

        System.arraycopy(now, 0, shiftedNow, 0, 8);
        System.arraycopy(producedAt, 0, shiftedProduced, 0, 8);
        offset[4] = tolerance;

        int status = Asn1Codec.addTime(shiftedNow, offset, 0);
        if (status != 0) return status;
        status = Asn1Codec.addTime(shiftedProduced, offset, 0);
        if (status != 0) return status;

        State[] states = ctx.states;
        int numStates = ctx.stateCount;
        int result = 0;
        int i = 0;

        if (numStates <= 0) { outResult[0] = 0; return 0; }
        if (states == null) return -1;

        while (i < numStates) {
            State s = states[i];
            if (s == null) return -1;

            int[] thisUpdate = s.thisUpdate;
            // Any compareTime result other than -1 means thisUpdate is not earlier, which counts
            // as a failure here.
            if (Asn1Codec.compareTime(thisUpdate, shiftedNow) != -1) { result |= 512; s.timeFlags |= 1; }
            if ((flags & 32) == 0 && Asn1Codec.compareTime(thisUpdate, shiftedProduced) != -1) { result |= 512; s.timeFlags |= 2; }

            int[] nextUpdate = s.nextUpdate;
            if (nextUpdate != null) {
                if (Asn1Codec.compareTime(nextUpdate, now) != 1) { result |= 512; s.timeFlags |= 4; }
                if ((flags & 32) == 0 && Asn1Codec.compareTime(nextUpdate, producedAt) != 1) { result |= 512; s.timeFlags |= 8; }
            }

            int certStatus = s.certStatus;
            if (certStatus != 0) {
                if (certStatus == 1) result |= 2048;
                else result |= 1024;
            }
            i++;
        }

        outResult[0] = result;
        return 0;
    }

    /**
     * Starts with mode 0, the only mode buildCertId accepts, and a tolerance of 240 that is passed
     * on to the time checks.
     */
    public static Params newParams() {
        Params p = new Params();
        if (p == null) return null;
        p.mode = 0;
        p.tolerance = 240;
        return p;
    }

    /**
     * Counts bytes from off up to the next zero byte, which must exist before the end of buf; a
     * zero at off gives 0.
     */
    private static int cStrLen(byte[] buf, int off) {
        int pos = off;
        if (buf == null) return 0;
        while (buf[off] != 0) {
            off++;
        }
        return off - pos;
    }

    /**
     * Counts consecutive zero-terminated strings until an empty one. Example: the bytes
     * 'a',0,'b','c',0,0 give 2, stepping pos by 2 and then by 3.
     */
    private static int countStrings(byte[] buf, int off) {
        int count = 0;
        if (buf == null) return 0;
        int pos = off;
        int length;
        for (;;) {
            length = cStrLen(buf, pos);
            if (length <= 0) break;
            count++;
            pos += length + 1;
        }
        return count;
    }

    /**
     * Posts the session's encoded request to the zero-terminated URL at urlOffset, parses the
     * answer and runs checkResponse on it. The listed transport errors and any parse failure are
     * reported only through resultFlags, as 1 or 2, with a return of 0, so runProcess can try the
     * next URL; other errors are returned. With a null out the Context is freed here.
     */
    private static int queryResponder(byte[] urls, int urlOffset, Session sess, ChainSet trustTable, int flags, int tolerance, int[] resultFlags, Context[] out) {
        int[] responseLen = new int[1];
        byte[][] responseData = new byte[1][];
        Context[] contexts = new Context[1];
        int status;

        resultFlags[0] = 0;
        if (out != null) out[0] = null;

        // An empty string at urlOffset gives -2 before anything is sent.
        int len = cStrLen(urls, urlOffset);
        if (len <= 0) return -2;

        DataChunk part = sess.request.chunks[0];
        status = OcspClient.postOcspRequest(new String(urls, urlOffset, len), part.data, part.offset, part.length, responseData, responseLen);

        if (status != 0) {
            resultFlags[0] = 1;
            // These failures only mark the record
            switch (status) {
                case -9613:
                case -9612:
                case -9626:
                case -9609:
                case -9619:
                case -9614:
                case -9611:
                case -9610:
                case -9627:
                case -9634:
                case -9633:
                case -9632:
                case -9630:
                    return 0;
                default:
                    return status;
            }
        }

        // A parse failure sets result flag 2 and returns 0.
        status = parseResponse(responseData[0], 0, responseLen[0], flags, contexts);
        if (status != 0) { resultFlags[0] = 2; return 0; }

        Context ctx = contexts[0];
        status = checkResponse(ctx, sess, trustTable, flags, tolerance);
        // A failed check frees the Context before returning its status.
        if (status != 0) { freeContext(ctx); return status; }

        resultFlags[0] = ctx.resultFlags;
        if (out != null) {
            out[0] = ctx;
        } else {
            freeContext(ctx);
        }
        return 0;
    }

    /**
     * Runs the checks in order. A non-zero responseStatus sets bit 2 and stops; otherwise the
     * signature, nonce, producedAt unless flags bit 32 is set, CertID matching and per-record
     * states each add bits to ctx.resultFlags. A non-zero return means a step failed outright, not
     * that a check flagged the response.
     */
    public static int checkResponse(Context ctx, Session sess, ChainSet trustTable, int flags, int tolerance) {
        int[] result = new int[1];
        int[] now = new int[8];
        if (ctx == null || sess == null) return -1;

        // A responder status other than 0 carries no body to check.
        if (ctx.responseStatus != 0) { ctx.resultFlags |= 2; return 0; }

        int status = verifySignature(ctx, trustTable);
        if (status != 0) return status;
        status = checkNonce(ctx, sess, flags);
        if (status != 0) return status;

        // now is filled by secondsToDateTime and serves as the reference time for both time
        // checks.
        status = Asn1Codec.secondsToDateTime(0L, 0, now);
        if (status != 0) return status;
        if ((flags & 32) == 0) {
            status = checkProducedAt(ctx, now, tolerance);
            if (status != 0) return status;
        }

        status = matchKeys(ctx, sess, result);
        if (status != 0) return status;
        int matchFlags;
        // Matching outcomes map to single bits: 64 for a missing match, 128 for a duplicate, 32
        // for a count mismatch, none for success and 256 for anything else, such as zero records.
        switch (result[0]) {
            case -3: matchFlags = 64; break;
            case -2: matchFlags = 128; break;
            case -1: matchFlags = 32; break;
            case 1: matchFlags = 0; break;
            default: matchFlags = 256; break;
        }
        ctx.resultFlags |= matchFlags;

        status = evaluateStates(ctx, now, tolerance, flags, result);
        if (status != 0) return status;
        ctx.resultFlags |= result[0];
        return 0;
    }

    /**
     * Checks p.chain against the zero-terminated URL list in p.urls and stores the chosen flag
     * word in p.result, which starts at 1 so that early failures leave it there. A single Session
     * is built and reused for every URL.
     */
    public static int runProcess(Params p) {
        int urlOffset = 0;
        byte[] urls = null;
        Session[] sessOut = new Session[1];
        Context[] ctxOut = new Context[1];
        int[] resultFlags = new int[1];
        int[] pathStatus = new int[1];
        int[] pathCount = new int[1];
        Block[][] pathBlocks = new Block[1][];
        int status;

        if (p == null) return -1;
        p.result = 1;

        if (p.chain == null || p.trustStore == null) return -1;
        if (p.chainLength <= 0) return -2;

        urlOffset = p.urlOffset;
        urls = p.urls;
        if (urls == null) return -1;

        int urlCount = countStrings(urls, urlOffset);
        if (urlCount <= 0) return -2;

        int flags = p.flags;
        int[] results = new int[urlCount];
        if (results == null) return -3;

        Block[] currentBlocks = p.chain;
        int currentCount = p.chainLength;

        // Unless flags bit 8 is set, a chain whose last entry lacks bit 1 in its flags is first
        // extended with extendPath through the trust store.
        if ((flags & 8) == 0) {
            if ((p.chain[p.chainLength - 1].flags & 1) == 0) {
                status = Asn1Codec.extendPath(p.chain, p.chainLength, p.trustStore, pathStatus, pathBlocks, pathCount);
                if (status != 0) return status;
                currentBlocks = pathBlocks[0];
                currentCount = pathCount[0];
            }
        }

        status = buildRequest(currentBlocks, currentCount, p.mode, p.signer, p.signatureAlgorithm, flags, sessOut);
        if (status != 0) return status;
        Session session = sessOut[0];

        for (int i = 0; i < urlCount; i++) {
            status = queryResponder(urls, urlOffset, session, p.trustStore, p.flags, p.tolerance, resultFlags, ctxOut);
            // The Context is freed straight away; only its flag word is kept.
            freeContext(ctxOut[0]);
            if (status != 0) { freeSession(session); return status; }
            results[i] = resultFlags[0];
            // A word with none of the bits 1 to 1024 set is accepted at once; bit 2048 may still
            // be present.
            if ((resultFlags[0] & 0x7FF) == 0) { freeSession(session); p.result = resultFlags[0]; return 0; }
            // Advances past the current string and its zero byte.
            int urlLength = cStrLen(urls, urlOffset);
            urlOffset += urlLength + 1;
        }

        // Second pass: accept the first word free of all bits below 1024, which lets the unknown
        // and revoked bits through.
        for (int i = 0; i < urlCount; i++) {
            if ((results[i] & 0x3FF) == 0) { freeSession(session); p.result = results[i]; return 0; }
        }
        // Third pass, mask 0x1EF: this also lets bits 16 and 512, the producedAt and time checks,
        // through.
        for (int i = 0; i < urlCount; i++) {
            if ((results[i] & 0x1EF) == 0) { freeSession(session); p.result = results[i]; return 0; }
        }

        // Otherwise the word whose lowest set bit is highest wins; bestScore starts at 0, so index
        // 0 stays chosen unless some word's lowest bit is above bit 0. Example: the words 1, 2 and
        // 520 have lowest bits 0, 1 and 3, so index 2 is chosen.
        int bestScore = 0;
        int bestIdx = 0;
        for (int i = 0; i < urlCount; i++) {
            int s = lowestBit(results[i]);
            if (s >= 0 && s > bestScore) { bestScore = s; bestIdx = i; }
        }
        p.result = results[bestIdx];
        freeSession(session);
        return 0;
    }
}
