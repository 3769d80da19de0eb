/*
 * Stand-in for the native library that reaches the operating system's certificate store (a Windows
 * library over the system's crypto API), which cannot be had here. It answers the five calls of
 * SecJniBridge in the layouts its call sites read, computed from files that system properties name:
 *   secjni.roots     the trusted roots: a folder of certificate files (PEM or DER) or a keystore file
 *   secjni.my        the user's own certificates with their keys: a PKCS#12 file (may be left out)
 *   secjni.password  the password of these keystores (default: empty)
 * Chains are found by issuer name and signature among the roots and the certificates of secjni.my.
 * Signatures are made by the JDK and come little-endian, as the system store gives them.
 */
package net.selladex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class HOBsecJNI {

	private final List<X509Certificate> roots = new ArrayList<>();
	/** The roots and the certificates of secjni.my. */
	private final List<X509Certificate> known = new ArrayList<>();
	private final List<X509Certificate> own = new ArrayList<>();
	private final List<PrivateKey> keys = new ArrayList<>();

	/** st[0] gets -1 when the roots are not there (the library is missing), else 0. lib is not used. */
	public HOBsecJNI(String lib, int[] st) {
		String roots = System.getProperty("secjni.roots");
		st[0] = roots != null && new File(roots).exists() ? 0 : -1;
	}

	/** Reads the files; ok[0] gets 1. Returns -1 when one does not open. */
	public int InitCryptoApiDll(int mode, byte[] name, int off, int len, byte[] dst, int dOff, int dSize, int[] ok) {
		char[] password = System.getProperty("secjni.password", "").toCharArray();
		try {
			File rootFile = new File(System.getProperty("secjni.roots"));
			if (rootFile.isDirectory()) {
				for (File file : rootFile.listFiles()) {
					try (InputStream in = new FileInputStream(file)) {
						for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
							roots.add((X509Certificate) cert);
						}
					}
				}
			} else {
				KeyStore store = KeyStore.getInstance(rootFile, password);
				for (String alias : Collections.list(store.aliases())) {
					roots.add((X509Certificate) store.getCertificate(alias));
				}
			}
			known.addAll(roots);
			String my = System.getProperty("secjni.my");
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			if (my != null) {
				store = KeyStore.getInstance(new File(my), password);
			}
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					Certificate[] chain = store.getCertificateChain(alias);
					own.add((X509Certificate) chain[0]);
					keys.add((PrivateKey) store.getKey(alias, password));
					for (Certificate cert : chain) {
						known.add((X509Certificate) cert);
					}
				}
			}
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			return -1;
		}
		ok[0] = 1;
		return 0;
	}

	/** The chain of the server certificate up to a trusted root, none where it leads to none (see answer). mode is not used. */
	public int GetCChainForSrvrVerify(byte[] cert, int off, int len, int mode, byte[][] buf, int[] count, int[] size) {
		try {
			List<X509Certificate> chain = chain(certificate(cert, off, len));
			return answer(roots.contains(chain.get(chain.size() - 1)) ? chain : List.of(), buf, count, size);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	/**
	 * Without names, it goes through the key entries of secjni.my: the chain of the one that cur1[0]
	 * numbers, none past the last; the call with buf moves cur1[0] on. With names, it chooses the
	 * first key entry whose subject is one of names, whose key is of the type type[tOff] (0 RSA, 1
	 * other, 2 DSA) and whose chain holds a certificate issued by one of caNames (any, where none are
	 * given), and answers its chain. Names come as 4-byte little-endian lengths, each before its DER.
	 * flags are not used: the stand-in asks no one.
	 */
	public int GetClntCChainForAuthent(byte[] caNames, int caOff, int caCount, byte[] type, int tOff, int tCount, byte[] names, int nOff, int nCount,
			int flags, int[] cur1, int[] cur2, byte[][] buf, int[] count, int[] size) {
		try {
			if (names == null) {
				int rc = answer(cur1[0] < own.size() ? chain(own.get(cur1[0])) : List.of(), buf, count, size);
				cur1[0] += buf != null && count[0] > 0 ? 1 : 0;
				return rc;
			}
			List<byte[]> subjects = unpack(names, nOff, nCount);
			List<byte[]> issuers = unpack(caNames, caOff, caCount);
			for (X509Certificate cert : own) {
				List<X509Certificate> chain = chain(cert);
				int kind = "RSA".equals(cert.getPublicKey().getAlgorithm()) ? 0 : "DSA".equals(cert.getPublicKey().getAlgorithm()) ? 2 : 1;
				if (has(subjects, cert.getSubjectX500Principal()) && kind == type[tOff]
						&& (issuers.isEmpty() || chain.stream().anyMatch(c -> has(issuers, c.getIssuerX500Principal())))) {
					return answer(chain, buf, count, size);
				}
			}
			return answer(List.of(), buf, count, size);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	/**
	 * Signs the data as it stands (a digest) with the key of the certificate keyId: RSA (PKCS #1) or
	 * DSA, r and s of 20 bytes each. buf[0], when given, gets the signature, each number little-endian,
	 * and size[0] its length. flags are not used. Returns -1 when no key belongs to the certificate.
	 */
	public int SignDataWithCPrivKey(byte[] data, int off, int len, byte[] keyId, int kOff, int kLen, int flags, byte[][] buf, int[] size) {
		try {
			int k = own.indexOf(certificate(keyId, kOff, kLen));
			if (k < 0) {
				return -1;
			}
			boolean dsa = keys.get(k) instanceof DSAPrivateKey;
			Signature signer = Signature.getInstance(dsa ? "NONEwithDSAinP1363Format" : "NONEwithRSA");
			signer.initSign(keys.get(k));
			signer.update(data, off, len);
			byte[] signature = signer.sign();
			int piece = dsa ? signature.length / 2 : signature.length;
			if (buf != null && buf[0].length < signature.length) {
				return -1;
			}
			for (int i = 0; buf != null && i < signature.length; i++) {
				buf[0][i] = signature[i / piece * piece + piece - 1 - i % piece];
			}
			size[0] = signature.length;
			return 0;
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	/** The stand-in keeps no choice of certificate, so there is nothing to forget. */
	public int ForgetCertIniEntry(int id) {
		return 0;
	}

	private static X509Certificate certificate(byte[] der, int off, int len) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der, off, len));
	}

	/** The certificate and its issuers among the known certificates, up to a self-signed one or as far as they go. */
	private List<X509Certificate> chain(X509Certificate cert) {
		List<X509Certificate> chain = new ArrayList<>(List.of(cert));
		while (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && chain.size() < 10 && (cert = issuer(cert)) != null) {
			chain.add(cert);
		}
		return chain;
	}

	private X509Certificate issuer(X509Certificate cert) {
		for (X509Certificate candidate : known) {
			try {
				if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					cert.verify(candidate.getPublicKey());
					return candidate;
				}
			} catch (GeneralSecurityException e) {
				// signed by another key of the same name
			}
		}
		return null;
	}

	/**
	 * count[0] gets the number of certificates, size[0] the size of the chain written as 4-byte
	 * big-endian lengths, each before its certificate; buf[0], when given, gets the chain. Returns -1
	 * when buf[0] is too short.
	 */
	private static int answer(List<X509Certificate> chain, byte[][] buf, int[] count, int[] size) throws GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (X509Certificate cert : chain) {
			out.writeBytes(ByteBuffer.allocate(4).putInt(cert.getEncoded().length).array());
			out.writeBytes(cert.getEncoded());
		}
		if (buf != null && buf[0].length < out.size()) {
			return -1;
		}
		if (buf != null) {
			System.arraycopy(out.toByteArray(), 0, buf[0], 0, out.size());
		}
		count[0] = chain.size();
		size[0] = out.size();
		return 0;
	}

	private static List<byte[]> unpack(byte[] packed, int off, int n) {
		List<byte[]> names = new ArrayList<>();
		for (int i = 0; packed != null && i < n && off + 4 <= packed.length; i++) {
			int len = ByteBuffer.wrap(packed, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			names.add(Arrays.copyOfRange(packed, off + 4, off + 4 + len));
			off += 4 + len;
		}
		return names;
	}

	private static boolean has(List<byte[]> names, X500Principal name) {
		return names.stream().anyMatch(n -> Arrays.equals(n, name.getEncoded()));
	}
}
