/*
 * Represents a wallet address as a 20-byte hash derived from an EC public key and a parent
 * address, optionally holding the matching private key encrypted under a password-derived AES key.
 * New addresses come from create, which builds the key pair, writes an 84-byte checksummed record
 * and reads it back to confirm it parses; the packed-bytes constructor parses such records.
 * Signing and password checks decrypt the key with the output of deriveKey and confirm, through
 * deriveChildHash, that its public key still hashes to the stored address before using it.
 * Instances built by fromHash carry only the address and can verify signatures but cannot sign or
 * serialize.
 */
package com.daltavo.core.wallet;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;

public class WalletAddress {
	private static Logger log;
	/**
	 * 20-byte hash whose last byte holds the address level set by deriveChildHash.
	 */
	private final byte[] address;
	/**
	 * 32-byte AES-CBC ciphertext of the private key; null for instances built by fromHash.
	 */
	private final byte[] encryptedKey;
	private final byte[] parentAddress;
	/**
	 * Written big-endian into the record's last four payload bytes; -1 for address-only instances.
	 */
	private final int index;
	/**
	 * Three-byte marker checked by unpackChecked, so only records carrying it are accepted as
	 * private address records.
	 */
	private static final byte[] tag;

	static {
		WalletAddress.log = LogManager
				.getLogger(WalletAddress.class);
		tag = "PRI".getBytes();
	}

	private WalletAddress(final String password, final byte[] parentAddress,
			final int index) throws LedgerException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		final EcKeys keys = EcKeys.generate();
		byte[] pubData = keys.getKeyPair().getPublicKey(true);
		LedgerUtil.logBytes("pubData", pubData);
		pubData = deriveChildHash(pubData, parentAddress);
		this.address = pubData;
		// RIPEMD-160 output is 20 bytes; every offset in the record layout depends on this width.
		if (this.address.length != 20) {
			throw new LedgerException("pub_hash_error");
		}
		final byte[] priData = keys.getPrivateKey();
		this.encryptedKey = aesEncrypt(priData, password);
		// AES/CBC/NoPadding keeps the output length equal to the input, so 32 here also means the
		// private key was 32 bytes.
		if (this.encryptedKey.length != 32) {
			throw new LedgerException("encryptData_error");
		}
		if (parentAddress == null || parentAddress.length != 20) {
			throw new LedgerException("parentAddress_error");
		}
		this.parentAddress = parentAddress;
		this.index = index;
	}

	/**
	 * Parses a record from serialize: unpackChecked strips 4 header and 4 checksum bytes, leaving
	 * 76 payload bytes laid out as address 0..19, encrypted key 20..51, parent address 52..71 and
	 * index 72..75.
	 */
	protected WalletAddress(final byte[] packedBytes)
			throws LedgerException {
		final byte[] payload = unpackChecked(packedBytes,
				packedBytes.length, WalletAddress.tag);
		if (payload.length != 76) {
			throw new LedgerException(
					"address_data_length_error:" + payload.length);
		}
		final byte[] addressBytes = Arrays.copyOfRange(payload, 0, 20);
		final byte[] encryptDataBytes = Arrays.copyOfRange(payload, 20,
				52);
		final byte[] parentAddressBytes = Arrays.copyOfRange(payload, 52,
				72);
		LedgerUtil.logBytes("read address", addressBytes);
		LedgerUtil.logBytes("read encryptData", encryptDataBytes);
		LedgerUtil.logBytes("read parentAddress", parentAddressBytes);
		if (addressBytes.length != 20) {
			throw new LedgerException("address_error");
		}
		this.address = addressBytes;
		if (encryptDataBytes.length != 32) {
			throw new LedgerException("encryptData_error");
		}
		this.encryptedKey = encryptDataBytes;
		if (parentAddressBytes.length != 20) {
			throw new LedgerException("parentAddress_error");
		}
		this.parentAddress = parentAddressBytes;
		// Big-endian: payload bytes 00 00 01 02 give index 258.
		this.index = (payload[72] & 0xFF) << 24
				| (payload[73] & 0xFF) << 16
				| (payload[74] & 0xFF) << 8 | (payload[75] & 0xFF);
	}

	/**
	 * Builds an address-only instance; with no key or parent, sign and serialize throw and
	 * getIndex returns -1.
	 */
	private WalletAddress(final byte[] address, final boolean hashOnly)
			throws LedgerException {
		if (address == null || address.length != 20) {
			throw new LedgerException("address_error");
		}
		this.address = address;
		this.encryptedKey = null;
		this.parentAddress = null;
		this.index = -1;
	}

	protected static WalletAddress create(final String password,
			final byte[] parentAddress, final int index,
			final WalletManager wm) throws LedgerException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		log.debug("createAddress", new Object[0]);
		final WalletAddress address = new WalletAddress(password, parentAddress,
				index);
		address.save(wm);
		return address;
	}

	public static WalletAddress fromHash(final byte[] hash) throws LedgerException {
		return new WalletAddress(hash, false);
	}

	// Layout: version, 3-byte tag, payload, first 4 bytes of the hash as checksum
	protected static byte[] packWithChecksum(final byte version,
			final byte[] bytes, final byte[] tag) {
		if (tag.length != 3) {
			throw new RuntimeException("tag_error");
		}
		// Four header bytes plus four checksum bytes around the payload: a 76-byte payload gives
		// an 84-byte record.
		final byte[] packed = new byte[4 + bytes.length + 4];
		packed[0] = version;
		packed[1] = tag[0];
		packed[2] = tag[1];
		packed[3] = tag[2];
		System.arraycopy(bytes, 0, packed, 4, bytes.length);
		final int checkOffset = packed.length - 4;
		// The checksum covers version, tag and payload, everything before checkOffset.
		final byte[] hash = LedgerUtil.sha256(packed, 0, checkOffset);
		System.arraycopy(hash, 0, packed, checkOffset, 4);
		return packed;
	}

	/**
	 * Checks a packed record in the order tag, checksum, version 3, and returns the bytes between
	 * header and checksum; each failure throws LedgerException with its own message.
	 */
	private static byte[] unpackChecked(final byte[] addressBytes,
			final int length, final byte[] tag) throws LedgerException {
		if (tag.length != 3) {
			throw new LedgerException("tag_error");
		}
		LedgerUtil.logBytes("addressBytes", addressBytes);
		if (addressBytes.length != length) {
			throw new LedgerException("address_length_error");
		}
		if (addressBytes[1] != tag[0] || addressBytes[2] != tag[1]
				|| addressBytes[3] != tag[2]) {
			throw new LedgerException("address_tag_error");
		}
		final int checkOffset = length - 4;
		final byte[] hash = LedgerUtil.sha256(addressBytes, 0, checkOffset);
		// The four trailing bytes must equal the first four bytes of the SHA-256 over the rest of
		// the record.
		if (addressBytes[checkOffset] != hash[0]
				|| addressBytes[length - 3] != hash[1]
				|| addressBytes[length - 2] != hash[2]
				|| addressBytes[length - 1] != hash[3]) {
			throw new LedgerException("address_sign_error");
		}
		if (addressBytes[0] != 3) {
			throw new LedgerException("address_version_error");
		}
		return Arrays.copyOfRange(addressBytes, 4, checkOffset);
	}

	private static byte[] aesEncrypt(final byte[] data, final String password)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The 32-byte derived key is split into a 16-byte AES-128 key and a 16-byte IV, the same
		// split aesDecrypt makes, so the same password decrypts what it encrypted. With NoPadding,
		// data must be a multiple of 16 bytes or doFinal throws.
		final byte[] dkey = deriveKey(password);
		final byte[] aesKey = Arrays.copyOfRange(dkey, 0, 16);
		final byte[] iv = Arrays.copyOfRange(dkey, 16, 32);
		final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
		final IvParameterSpec ivspec = new IvParameterSpec(iv);
		final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
		return cipher.doFinal(data);
	}

	/**
	 * Wraps the password in fixed prefix and suffix strings and returns their 32-byte SHA-256;
	 * sign and checkPrivateKey take this output rather than the password.
	 */
	public static byte[] deriveKey(final String password) {
		final String salted = "zhongguogongchandangwansui" + password
				+ "zhonghuarenmingongheguowansui";
		final byte[] saltedBytes = salted.getBytes();
		return LedgerUtil.sha256(saltedBytes, 0, saltedBytes.length);
	}

	/**
	 * Throws unless the public key and parent hash to this address; callers rely on this to reject
	 * a wrong password or a foreign key.
	 */
	private void verifyPubHash(final byte[] pubData, final byte[] parentAddress)
			throws LedgerException {
		final byte[] pubHash = deriveChildHash(pubData, parentAddress);
		if (!Arrays.equals(this.address, pubHash)) {
			throw new LedgerException("pubData_error");
		}
	}

	/**
	 * Inverse of aesEncrypt. With NoPadding a wrong key does not fail here but yields unrelated
	 * bytes, which is why every caller follows it with verifyPubHash.
	 */
	private byte[] aesDecrypt(final byte[] dkey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		final byte[] aesKey = Arrays.copyOfRange(dkey, 0, 16);
		final byte[] iv = Arrays.copyOfRange(dkey, 16, 32);
		final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
		final IvParameterSpec ivspec = new IvParameterSpec(iv);
		final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
		return cipher.doFinal(this.encryptedKey);
	}

	// The last byte of the child address holds its level: parent level + 1
	private static byte[] deriveChildHash(final byte[] pubKey,
			final byte[] parentAddress) throws LedgerException {
		byte[] pubHashData = LedgerUtil.sha256(pubKey, 0, pubKey.length);
		pubHashData = Arrays.copyOf(pubHashData, 52);
		System.arraycopy(parentAddress, 0, pubHashData, 32, 20);
		final byte[] pubHash = LedgerUtil.ripemd160(pubHashData);
		final int parentLevel = parentAddress[19] & 0xFF;
		// Level 255 cannot have a child because 255 + 1 would wrap to 0 in a byte; a parent ending
		// in 0x02 gives a child ending in 0x03.
		if (parentLevel == 255) {
			throw new LedgerException("parent_dead");
		}
		pubHash[19] = (byte) (parentLevel + 1);
		return pubHash;
	}

	/**
	 * Writes the record to the file WalletManager gives for this address, then reads and parses it
	 * back, so a record that does not round-trip to the same address throws.
	 */
	protected void save(final WalletManager wm)
			throws LedgerException, IOException {
		final byte[] priData = this.serialize();
		if (priData.length != 84) {
			throw new LedgerException(
					"priAddressBytes_error:" + priData.length);
		}
		LedgerUtil.logBytes("write encrypt", priData);
		final File file = wm.getWalletFile(this.address);
		LedgerUtil.writeFile(file, priData);
		final byte[] fileBytes = LedgerUtil.readFile(file);
		final WalletAddress reloaded = new WalletAddress(fileBytes);
		if (!Arrays.equals(reloaded.address, this.address)) {
			throw new LedgerException("address_not_equal");
		}
	}

	/**
	 * Any failure, from a wrong password to malformed stored bytes, is logged at debug level and
	 * reported as false.
	 */
	public boolean verifyPassword(final String password) {
		try {
			final byte[] dkey = deriveKey(password);
			return this.checkPrivateKey(dkey);
		} catch (Exception e) {
			WalletAddress.log.debug("", e);
			return false;
		}
	}

	public boolean changePassword(final String oldPassword,
			final String newPassword) {
		try {
			final byte[] dkeyOld = deriveKey(oldPassword);
			// Decrypting with the old key and checking the public-key hash proves the old password
			// before anything is re-encrypted.
			final byte[] priData = this.aesDecrypt(dkeyOld);
			final EcKeys keys = EcKeys.fromPrivateKey(priData);
			final byte[] pubData = keys.getKeyPair().getPublicKey(true);
			this.verifyPubHash(pubData, this.parentAddress);
			final byte[] storedKey = this.encryptedKey;
			final byte[] newEncryptedKey = aesEncrypt(priData, newPassword);
			// encryptedKey is final, so the new 32-byte ciphertext is copied over the existing
			// array rather than replacing it.
			System.arraycopy(newEncryptedKey, 0, storedKey, 0, newEncryptedKey.length);
			// Saves through the WalletManager singleton, not a manager passed by the caller as
			// create does.
			this.save(WalletManager.getInstance());
			return true;
		} catch (Exception e) {
			WalletAddress.log.debug("", e);
			return false;
		}
	}

	public byte[] getAddress() {
		return Arrays.copyOf(this.address, this.address.length);
	}

	/**
	 * dkey is the output of deriveKey. The result joins the signature, the public key and the
	 * parent address so a holder of only the address can check it with verifySignature.
	 */
	public byte[] sign(final byte[] dkey, final byte[] data)
			throws LedgerException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (this.encryptedKey == null) {
			throw new LedgerException("no_have_priv_key");
		}
		if (this.parentAddress == null) {
			throw new LedgerException("no_have_parent_address");
		}
		LedgerUtil.logBytes("encryptData", this.encryptedKey);
		final byte[] priData = this.aesDecrypt(dkey);
		final EcKeys keys = EcKeys.fromPrivateKey(priData);
		final byte[] pubData = keys.getKeyPair().getPublicKey(true);
		this.verifyPubHash(pubData, this.parentAddress);
		// The digest, not the raw data, is signed; verifySignature hashes the same way.
		final byte[] dataHash = LedgerUtil.sha256(data, 0, data.length);
		final byte[] signData = EcKeys.sign(dataHash,
				new BigInteger(1, priData));
		final byte[] signPub = new byte[signData.length + pubData.length
				+ this.parentAddress.length];
		System.arraycopy(signData, 0, signPub, 0, signData.length);
		System.arraycopy(pubData, 0, signPub, signData.length, pubData.length);
		System.arraycopy(this.parentAddress, 0, signPub,
				signData.length + pubData.length, this.parentAddress.length);
		// 117 = 64-byte signature + 33-byte public key + 20-byte parent address, the split
		// verifySignature uses.
		if (signPub.length != 117) {
			throw new LedgerException("signPub_error");
		}
		return signPub;
	}

	public boolean checkPrivateKey(final byte[] dkey) {
		try {
			final byte[] priData = this.aesDecrypt(dkey);
			final EcKeys keys = EcKeys.fromPrivateKey(priData);
			final byte[] pubData = keys.getKeyPair().getPublicKey(true);
			this.verifyPubHash(pubData, this.parentAddress);
			return true;
		} catch (Exception e) {
			WalletAddress.log.debug("", e);
			return false;
		}
	}

	/**
	 * Checks that the public key and parent embedded in signPub hash to this address, then
	 * verifies the signature over the SHA-256 of data; works on fromHash instances. A key that
	 * does not match the address throws LedgerException instead of returning false.
	 */
	public boolean verifySignature(final byte[] data, final byte[] signPub)
			throws LedgerException {
		if (signPub.length != 117) {
			throw new LedgerException("signPub_error");
		}
		if (this.address.length != 20) {
			throw new LedgerException("address_error");
		}
		final byte[] signData = Arrays.copyOfRange(signPub, 0, 64);
		final byte[] pubData = Arrays.copyOfRange(signPub, 64, 97);
		final byte[] pubAddress = Arrays.copyOfRange(signPub, 97, 117);
		this.verifyPubHash(pubData, pubAddress);
		final byte[] dataHash = LedgerUtil.sha256(data, 0, data.length);
		return EcKeys.verify(dataHash, signData, pubData);
	}

	/**
	 * Throws for address-only instances, where no parent is stored.
	 */
	public byte[] getParentAddress() {
		if (this.parentAddress == null) {
			throw new RuntimeException();
		}
		return this.parentAddress;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Returns 20 bytes whose first four match this address and whose other sixteen come from
	 * java.util.Random.
	 */
	public byte[] randomize() {
		final byte[] randomBytes = new byte[20];
		new Random().nextBytes(randomBytes);
		System.arraycopy(this.address, 0, randomBytes, 0, 4);
		return randomBytes;
	}

	/**
	 * Payload is address, ciphertext, parent and big-endian index, 20 + 32 + 20 + 4 = 76 bytes,
	 * packed with version 3 and the tag into 84 bytes.
	 */
	public byte[] serialize() throws LedgerException {
		if (this.encryptedKey == null) {
			throw new LedgerException("encryptData is null");
		}
		if (this.parentAddress == null) {
			throw new LedgerException("parentAddress is null");
		}
		final byte[] priAddressBytes = new byte[this.address.length
				+ this.encryptedKey.length + this.parentAddress.length + 4];
		System.arraycopy(this.address, 0, priAddressBytes, 0,
				this.address.length);
		System.arraycopy(this.encryptedKey, 0, priAddressBytes,
				this.address.length, this.encryptedKey.length);
		System.arraycopy(this.parentAddress, 0, priAddressBytes,
				this.address.length + this.encryptedKey.length,
				this.parentAddress.length);
		priAddressBytes[priAddressBytes.length
				- 4] = (byte) (this.index >> 24 & 0xFF);
		priAddressBytes[priAddressBytes.length
				- 3] = (byte) (this.index >> 16 & 0xFF);
		priAddressBytes[priAddressBytes.length
				- 2] = (byte) (this.index >> 8 & 0xFF);
		priAddressBytes[priAddressBytes.length
				- 1] = (byte) (this.index & 0xFF);
		return packWithChecksum((byte) 3, priAddressBytes, WalletAddress.tag);
	}

	/**
	 * Shows the last eight characters of the encoded address in upper case followed by the level
	 * from the address's last byte, so a level-3 address ends in "(L3)". The length assert only
	 * runs when assertions are enabled.
	 */
	public String toDisplayString() {
		final int level = this.address[19] & 0xFF;
		final String addressString = Address.encodeAddress(this.address);
		assert addressString.length() == 56;
		return addressString.substring(48, 56).toUpperCase() + "(L" + level + ")";
	}
}
