/*
 * Keeps the node's wallet accounts and tracks their transfers as blocks arrive. Accounts come from
 * ".pri" files under the wallet directory (openWallet, unlockAccount) or are created and added at
 * runtime. They are held in one map keyed by encoded address, which onBlockAdded checks to decide
 * which spends, deposits and transfers go to the Wallet store. Balances and spendable transfers
 * are read back from that store at the current chain height. createTransaction builds transactions
 * from them and signs through sign with the account unlocked by unlockAccount. One lock keeps
 * loadWallet, openWallet and unlockAccount from overlapping.
 */
package com.daltavo.core.wallet;

import com.daltavo.transaction.DepositEntry;
import com.daltavo.transaction.ReadBlockStore;
import com.daltavo.transaction.SpendEntry;
import com.daltavo.transaction.Transaction;
import com.daltavo.transaction.TransactionOutput;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockHeader;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.transaction.api.TransactionInput;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.api.Wallet;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * A single shared instance that serves as the block listener during loadWallet replay and as the
 * signer passed to transaction and address creation.
 */
public class WalletManager implements BlockListener,
		com.daltavo.core.crypto.api.Signer {
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * manager.
	 */
	private static volatile WalletManager instance;

	private Logger log;
	/**
	 * Keys are put from Address.getAddress and looked up via Address.encodeAddress on raw key
	 * bytes, so both must give the same string for block matching to work.
	 */
	private TreeMap<String, Address> accounts;
	private Chain chain;
	/**
	 * openWallet and unlockAccount take it with tryLock and return false instead of waiting while
	 * loadWallet holds it.
	 */
	private ReentrantLock lock;
	private Address currentAccount;
	/**
	 * Key bytes accepted by checkPrivateKey in unlockAccount, reused by every later call to sign.
	 */
	private byte[] currentKey;
	private Wallet wallet;
	private String walletDir;
	private WalletAddress genesisAddress;

	private WalletManager() {
		log = LogManager.getLogger(WalletManager.class);
		accounts = new TreeMap<String, Address>();
		chain = ReadBlockStore.getInstance();
		lock = new ReentrantLock();
		// Default store, replaced when loadWallet is given a wallet.
		wallet = new TransferStore();
	}

	public static WalletManager getInstance() {
		if (instance == null) {
			synchronized (WalletManager.class) {
				if (instance == null) {
					instance = new WalletManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Uses binary units with two decimals in the default locale, for example 1536 gives "1.50KB"
	 * and 1023 gives "1023B".
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return new DecimalFormat("0.00").format(((double) size) / 1024)
					+ "KB";
		} else if (size < 1073741824) {
			return new DecimalFormat("0.00").format(((double) size) / 1048576)
					+ "MB";
		} else if (size < 1099511627776l) {
			return new DecimalFormat("0.00")
					.format(((double) size) / 1073741824) + "GB";
		} else {
			return new DecimalFormat("0.00").format(((double) size)
					/ 1099511627776l)
					+ "TB";
		}
	}

	/**
	 * Returns null when the account's confirmed transfers cannot cover amount plus 1024.
	 */
	public LedgerTransaction createTransaction(Address account,
			long amount, byte[] toAddress, short type)
			throws LedgerException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Null when the wallet lookup fails, so the sort below throws on an unreadable store. A
		// balance check through getBalance sees -1 in that case instead.
		Transfer[] transfers = getUnspentUtxos(account);
		// Ascending by amount, so the loop below consumes the smallest transfers first.
		Arrays.sort(transfers, new Comparator() {
			public int compareTransfers(Transfer transfer1, Transfer transfer2) {
				long left = transfer1.getAmount();
				long right = transfer2.getAmount();
				if (left == right) {
					return 0;
				} else if (left > right) {
					return 1;
				} else {
					return -1;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareTransfers((Transfer) o1, (Transfer) o2);
			}
		});
		List<SpendEntry> entries = new ArrayList<SpendEntry>();
		long total = 0;
		// smallest transfers first, until the amount plus a margin of 1024 is covered
		for (int i = 0; i < transfers.length; i++) {
			// Zero or negative amounts are skipped and never become inputs.
			if (transfers[i].getAmount() > 0) {
				total += transfers[i].getAmount();
				entries.add(new SpendEntry(transfers[i]));
				if (total >= amount + 1024) {
					break;
				}
			}
		}
		SpendEntry[] spends = entries.toArray(new SpendEntry[0]);
		TransactionOutput[] outputs;
		// Example: amount 10000 with transfers 500, 3000 and 9000 gives total 12500, which is
		// above 12048, so 10000 goes to toAddress and 452 returns to the account. A total from
		// 11024 to 12048 gives only the recipient output. The remainder is left out of the
		// outputs.
		if (total > amount + 2048) {
			outputs = new TransactionOutput[] {
					new TransactionOutput(amount, toAddress),
					new TransactionOutput(total - amount - 2048,
							account.getKeyPair().getAddress()) };
		} else if (total >= amount + 1024) {
			outputs = new TransactionOutput[] { new TransactionOutput(amount,
					toAddress) };
		} else {
			return null;
		}
		// Passes this manager as the signer, so signing goes through sign and needs an
		// unlocked current account whose key bytes match.
		return Transaction.create(spends, outputs,
				chain.getHeight() + 2, type, this);
	}

	/**
	 * The target uses the next height while the deposit records the current height. Any failure is
	 * logged at debug level and yields null.
	 */
	public DepositEntry createDeposit(Address account,
			final byte[] signKey, byte[] metaHash, byte[] pieceHash) {
		try {
			final WalletAddress address = account.getKeyPair();
			final byte[] pubKey = address.getAddress();
			int target = LedgerUtil
					.calcTarget(chain.getHeight() + 1);
			final DepositEntry deposit = new DepositEntry(chain
					.getHeight(), metaHash, pieceHash, target, pubKey);
			// Signs with the caller's signKey through the account's own address, not through the
			// unlocked current account used by sign.
			deposit.sign(new com.daltavo.core.crypto.api.Signer() {
				@Override
				public byte[] sign(byte[] keyHash, byte[] data)
						throws LedgerException,
						InvalidAlgorithmParameterException,
						InvalidKeyException, NoSuchAlgorithmException,
						BadPaddingException, IllegalBlockSizeException,
						NoSuchPaddingException {
					return address.sign(signKey, data);
				}

			});
			return deposit;
		} catch (Exception e) {
			log.debug("", e);
		}
		return null;
	}

	/**
	 * Needs walletDir set by openWallet or unlockAccount first. The new account is registered in
	 * memory only, and any failure returns null.
	 */
	public Address createAccount(String password, byte[] parentAddress,
			int index) {
		try {
			if (walletDir == null) {
				throw new LedgerException("walletDir_null");
			}
			WalletAddress address = WalletAddress.create(password,
					parentAddress, index, this);
			Address account = new Address(address);
			String name = account.getAddress();
			accounts.put(name, account);
			return account;
		} catch (Exception e) {
			log.debug("", e);
		}
		return null;
	}

	/**
	 * Parses only; the account is not registered, and bad data gives null.
	 */
	public Address loadAccount(byte[] data) {
		try {
			WalletAddress walletAddress = new WalletAddress(data);
			return new Address(walletAddress);
		} catch (Exception e) {
			log.debug("", e);
		}
		return null;
	}

	/**
	 * Spends of our accounts are marked spent, deposits for our account or its signing parent are
	 * recorded, and matching outputs are stored. Stored blocks also write a checkpoint.
	 */
	@Override
	public void onBlockAdded(Block block, boolean isStore)
			throws LedgerException {
		LedgerTransaction[] transactions = block.getBody().getTransactions();
		for (int i = 0; i < transactions.length; i++) {
			TransactionInput[] inputs = transactions[i].getInputs();
			// stays true only while every input spends one of our accounts
			boolean need = true;
			for (int j = 0; j < inputs.length; j++) {
				if (inputs[j].isSpend()) {
					SpendEntry spend = (SpendEntry) inputs[j];
					String name = Address.encodeAddress(spend.getAddress());
					if (this.accounts.containsKey(name)) {
						wallet.spendTransfer(spend.getPreviousBlockIndex(),
								spend.getPreviousTransactionIndex(),
								spend.getPreviousOutputIndex());
						// Skips the reset of need, so a spend of our own account keeps the whole
						// transaction wanted.
						continue;
					}
				} else if (inputs[j].isDeposit()) {
					DepositEntry deposit = (DepositEntry) inputs[j];
					String name = Address.encodeAddress(deposit.getAddress());
					// The signature tail is looked up as an address, so a deposit signed for one
					// of our accounts is recorded even when it pays another.
					String parentName = Address.encodeAddress(deposit.getSignatureTail());
					if (this.accounts.containsKey(name)
							|| this.accounts.containsKey(parentName)) {
						wallet.onDeposit(deposit,
								transactions[i].getCreateTime(), block.getHeader()
										.getBlockIndex());
					}
				}
				need = false;
			}
			Transfer[] transfers = transactions[i].getTransfers();
			for (int k = 0; k < transfers.length; k++) {
				String name = Address.encodeAddress(transfers[k].getKeyHash());
				// When need is still true, every output is stored, including outputs to other
				// addresses. A transaction with no inputs also leaves need true.
				if (this.accounts.containsKey(name) || need) {
					wallet.putTransfer(transfers[k], transactions[i].getType());
				}
			}
		}
		if (isStore && wallet != null) {
			BlockHeader header = block.getHeader();
			int blockIndex = header.getBlockIndex();
			// Example: block 300 writes a checkpoint but 301 does not. Replay via loadWallet
			// restarts from the latest one.
			if (blockIndex % 100 == 0) {
				wallet.onCheckpoint(blockIndex, header.getHash());
			}
		}
	}

	/**
	 * Expects every input to be a SpendEntry, because a deposit input would fail the cast.
	 */
	public void updateUtxos(LedgerTransaction transaction) throws LedgerException {
		// All inputs of the transaction are marked with the same lock index.
		int lockIndex = transaction.getLockIndex();
		TransactionInput[] inputs = transaction.getInputs();
		for (int i = 0; i < inputs.length; i++) {
			SpendEntry entry = (SpendEntry) inputs[i];
			int blockIndex = entry.getPreviousBlockIndex();
			int txIndex = entry.getPreviousTransactionIndex();
			int outIndex = entry.getPreviousOutputIndex();
			wallet.updateTransfer(blockIndex, txIndex,
					outIndex, lockIndex);
		}
	}

	/**
	 * With a null wallet the current store is kept, replay starts at block 0, and onLastBlock is
	 * not called.
	 */
	public void loadWallet(String blocksDir, Wallet wallet)
			throws LedgerException, IOException, JSONException {
		// Loading is refused once the chain store reports it is loaded, so the block replay runs
		// at most once per store.
		if (chain.isLoaded()) {
			throw new LedgerException("not_allow_load_again");
		}
		try {
			lock.lock();
			if (wallet != null) {
				this.wallet = wallet;
				int restore = wallet.getCheckpointIndex();
				byte[] restoreHash = wallet.getCheckpoint();
				// The restore count and checkpoint are read before clear wipes the wallet's
				// state; reversing the order would replay from zero.
				wallet.clear();
				chain.loadChain(blocksDir, this, restore, restoreHash);
			} else {
				chain.loadChain(blocksDir, this, 0, null);
			}
		} finally {
			// Runs even when replay throws, so the wallet always learns the last block reached;
			// blockIndex 0 and a null hash mean no block exists.
			if (wallet != null) {
				Block block = chain.getLastBlock();
				int blockIndex = 0;
				byte[] hash = null;
				if (block != null) {
					BlockHeader header = block.getHeader();
					blockIndex = header.getBlockIndex();
					hash = header.getHash();
				}
				wallet.onLastBlock(blockIndex, hash);
			}
			lock.unlock();
		}
	}

	/**
	 * The key pair file is saved before the account is registered, so a failed save leaves the map
	 * unchanged and returns false.
	 */
	public boolean addAccount(Address account) {
		try {
			String key = account.getAddress();
			account.getKeyPair().save(this);
			accounts.put(key, account);
			return true;
		} catch (Exception e) {
			log.debug("", e);
		}
		return false;
	}

	/**
	 * walletRoot is joined without a separator, so "/data/" gives "/data/wallet/". The account map
	 * is cleared first, then refilled from each ".pri" file.
	 */
	public boolean openWallet(String walletRoot) {
		if (lock.tryLock()) {
			try {
				walletDir = walletRoot + "wallet/";
				File root = new File(walletDir);
				File[] files = root.listFiles();
				accounts.clear();
				if (files != null) {
					for (File file : files) {
						if (file.getName().endsWith(".pri")) {
							try {
								byte[] data = LedgerUtil.readFile(file);
								Address account = loadAccount(data);
								String name = account.getAddress();
								accounts.put(name, account);
							} catch (Exception re) {
								// loadAccount returns null for unreadable data, so the getAddress
								// call throws and only that file is skipped.
								re.printStackTrace();
							}
						}
					}
				}
				// The genesis address is replaced only when an account for the genesis hash is present.
				Address genesisAccount = findAccount(ChainConstants.GENESIS_HASH);
				if (genesisAccount != null) {
					genesisAddress = genesisAccount.getKeyPair();
				}
			} finally {
				lock.unlock();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the lock is busy, the address cannot be parsed, the file is missing, or
	 * the key does not match.
	 */
	public boolean unlockAccount(String walletRoot, String address, byte[] key) {
		if (lock.tryLock()) {
			try {
				walletDir = walletRoot + "wallet/";
				genesisAddress = WalletAddress.fromHash(ChainConstants.GENESIS_HASH);
				Address parsed = importAccount(address);
				File file = getWalletFile(parsed.getKeyPair().getAddress());
				byte[] data = LedgerUtil.readFile(file);
				Address account = loadAccount(data);
				// The account is registered under the caller's string even when the key check
				// below fails.
				accounts.put(address, account);
				if (!account.getKeyPair().checkPrivateKey(key)) {
					return false;
				}
				this.currentAccount = account;
				this.currentKey = key;
				return true;
			} catch (Exception re) {
				re.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		return false;
	}

	@Override
	public byte[] sign(byte[] keyHash, byte[] data) throws LedgerException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// keyHash must equal the unlocked account's address bytes, so only that account's
		// transfers can be signed here.
		if (currentAccount != null) {
			WalletAddress addr = currentAccount.getKeyPair();
			if (!Arrays.equals(addr.getAddress(), keyHash)) {
				throw new LedgerException("address_error");
			}
			return addr.sign(currentKey, data);
		} else {
			// no unlocked account: there is no key to sign with
			throw new LedgerException("account_locked");
		}
	}

	/**
	 * Returns -1 when the store lookup fails, while an account with no transfers gets 0.
	 */
	public long getBalance(Address account) {
		Transfer[] transfers = getUnspentUtxos(account);
		if (transfers != null) {
			long balance = 0;
			for (int i = 0; i < transfers.length; i++) {
				balance += transfers[i].getAmount();
			}
			return balance;
		} else {
			return -1;
		}
	}

	public Address getCurrentAccount() {
		return currentAccount;
	}

	public Address importAccount(String address) {
		try {
			return new Address(address);
		} catch (Exception e) {
			log.debug("", e);
		}
		return null;
	}

	/**
	 * Returns null for an address not loaded, created or added.
	 */
	public Address findAccount(byte[] publicKeyHash) {
		String name = Address.encodeAddress(publicKeyHash);
		return accounts.get(name);
	}

	/**
	 * Same sum as getBalance but over pending transfers, again with -1 for a failed lookup.
	 */
	public long getLockedAmount(Address account) {
		Transfer[] transfers = getLockedUtxos(account);
		if (transfers != null) {
			long balance = 0;
			for (int i = 0; i < transfers.length; i++) {
				balance += transfers[i].getAmount();
			}
			return balance;
		} else {
			return -1;
		}
	}

	/**
	 * Built lazily from the genesis hash, and stays null if that fails.
	 */
	public WalletAddress getGenesisAddress() {
		if (genesisAddress == null) {
			try {
				genesisAddress = WalletAddress.fromHash(ChainConstants.GENESIS_HASH);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return genesisAddress;
	}

	/**
	 * The name is the hex of the address bytes plus ".pri", the suffix openWallet scans for.
	 */
	protected File getWalletFile(byte[] address) throws LedgerException {
		if (walletDir == null) {
			throw new LedgerException("walletDirPath is null");
		}
		String name = LedgerUtil.toHex(address);
		return new File(walletDir + name + ".pri");
	}

	public Chain getChain() {
		return chain;
	}

	public Transfer[] getLockedUtxos(Address account) {
		try {
			// Both queries are relative to the current chain height; exceptions are logged and
			// turned into null.
			return wallet.getPendingTransfers(account,
					chain.getHeight());
		} catch (Exception ex) {
			log.debug("", ex);
		}
		return null;
	}

	public Transfer[] getUnspentUtxos(Address account) {
		try {
			return wallet.getConfirmedTransfers(account,
					chain.getHeight());
		} catch (Exception ex) {
			log.debug("", ex);
		}
		return null;
	}
}
