/*
 * Holds one secp256k1 key pair and signs or checks hashes with ECDSA. The private scalar is either
 * drawn at random from [1, n-1] or taken from bytes, and the public point is derived from it once,
 * in the constructor. sign and verify are static and share the curve domain. A signature travels
 * as fixed 64 bytes: r, then s, each left-padded to 32 bytes.
 */
package com.daltavo.core.wallet;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * secp256k1 keys: 32-byte private key, 33-byte compressed public key, 64-byte r||s signature.
 */
public class EcKeys {
	/**
	 * DOMAIN repackages this curve's parameters (curve, generator G, order n, cofactor h) into the
	 * form that the signer and key parameter classes take.
	 */
	private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(),
			CURVE.getG(), CURVE.getN(), CURVE.getH());

	private final BigInteger priv;
	private final KeyPair keyPair;

	private EcKeys(BigInteger priv) {
		this.priv = priv;
		// Public point d·G, computed once. normalize puts it in affine coordinates so that
		// getEncoded gives the standard encoding.
		this.keyPair = new KeyPair(DOMAIN.getG().multiply(priv).normalize());
	}

	public static EcKeys generate() {
		SecureRandom random = new SecureRandom();
		BigInteger d;
		do {
			d = new BigInteger(256, random);
		} while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
		return new EcKeys(d);
	}

	public static EcKeys fromPrivateKey(byte[] priData) {
		// Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or
		// more does not make the key negative.
		return new EcKeys(new BigInteger(1, priData));
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public byte[] getPrivateKey() {
		// Left-pads with zeros to exactly 32 bytes, so a key with leading zero bytes round-trips
		// through fromPrivateKey.
		return BigIntegers.asUnsignedByteArray(32, priv);
	}

	public static byte[] sign(byte[] hash, BigInteger priv) {
		// HMacDSAKCalculator derives the nonce deterministically from the key and the hash, so the
		// same key and hash always give the same signature.
		ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
		signer.init(true, new ECPrivateKeyParameters(priv, DOMAIN));
		BigInteger[] rs = signer.generateSignature(hash);
		byte[] sig = new byte[64];
		// r fills bytes 0-31 and s fills bytes 32-63. verify splits the signature at the same
		// offset.
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, sig, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, sig, 32, 32);
		return sig;
	}

	public static boolean verify(byte[] hash, byte[] sig, byte[] pub) {
		try {
			// decodePoint takes a compressed or uncompressed encoding. Bytes that are not a valid
			// encoding raise IllegalArgumentException, which is turned into false below.
			ECPoint q = CURVE.getCurve().decodePoint(pub);
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
			// Each half is read as an unsigned integer. The signer returns false for r or s
			// outside [1, n-1].
			return signer.verifySignature(hash,
					new BigInteger(1, Arrays.copyOfRange(sig, 0, 32)),
					new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Wraps the public point. getPublicKey(true) gives the 33-byte form and getPublicKey(false)
	 * the 65-byte form.
	 */
	public static class KeyPair {
		private final ECPoint pub;

		KeyPair(ECPoint pub) {
			this.pub = pub;
		}

		public byte[] getPublicKey(boolean compressed) {
			return pub.getEncoded(compressed);
		}
	}
}
