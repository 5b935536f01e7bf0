/*
 * Drives WalletManager, a singleton shared by every test here, through account creation, key
 * backup and import, signing, a refused block import, a transfer and a reward claim. load opens a
 * wallet in a temporary folder once per class and loads the chain with a TransferStore that
 * reports checkpoint index 100 and adds each deposit it is given to rewards. replay simulates
 * chain activity: it parses a transaction from its serialized bytes and hands it to onBlockAdded
 * inside dynamic-proxy Block, BlockHeader and BlockBody objects. The manager and its wallet folder
 * are shared, so accounts made in one test stay present in later ones.
 */
package com.daltavo.core.wallet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockBody;
import com.daltavo.core.transaction.api.BlockHeader;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.transaction.DepositEntry;
import com.daltavo.transaction.SpendEntry;
import com.daltavo.transaction.Transaction;
import com.daltavo.transaction.TransactionOutput;

/** The wallet jobs through WalletManager; the chain is resumed at checkpoint 100 (height 99). */
public class WalletManagerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * root ends with a slash, so the tests build wallet file paths by plain concatenation.
     */
    static String root;
    static WalletManager wm = WalletManager.getInstance();
    static final List<DepositEntry> rewards = new ArrayList<>();

    @BeforeClass
    public static void load() throws Exception {
        root = tmp.getRoot().getPath() + "/";
        // openWallet must succeed before loadWallet is called.
        assertTrue(wm.openWallet(root));
        wm.loadWallet(root, new TransferStore() {
            @Override public int getCheckpointIndex() { return 100; }
            @Override public void onDeposit(DepositEntry d, long time, int index) { rewards.add(d); }
        });
        // blockSignedByOtherKeyIsRefused later checks that this height is unchanged.
        assertEquals(99, wm.getChain().getHeight());
    }

    /**
     * Every account the tests make has the imported genesis address as its inviter.
     */
    static Address create(String pw) {
        byte[] inviter = wm.importAccount(Address.encodeAddress(ChainConstants.GENESIS_HASH)).getKeyPair().getAddress();
        return wm.createAccount(pw, inviter, 7);
    }

    /**
     * excludeKey true gives the unsigned form that signatures are checked against; false gives the
     * full signed bytes.
     */
    static byte[] bytes(LedgerTransaction tx, boolean excludeKey) throws Exception {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        tx.writeTo(new DataOutputStream(buff), excludeKey);
        return buff.toByteArray();
    }

    /** Replays one transaction as block blockIndex's only transaction. */
    static void replay(LedgerTransaction tx, int blockIndex) throws Exception {
        // The manager sees a Transaction parsed from the full bytes at blockIndex, position 0, not
        // the object the wallet built.
        Transaction parsed = new Transaction(new DataInputStream(new ByteArrayInputStream(bytes(tx, false))), blockIndex, 0);
        // Each proxy returns one value for any method: the header returns blockIndex, the body
        // returns the one-transaction array, and the block returns the header for getHeader and
        // the body otherwise. Only methods whose return types fit these values may be called on
        // them.
        BlockHeader header = (BlockHeader) Proxy.newProxyInstance(BlockHeader.class.getClassLoader(),
                new Class[]{BlockHeader.class}, (p, m, a) -> blockIndex);
        BlockBody body = (BlockBody) Proxy.newProxyInstance(BlockBody.class.getClassLoader(),
                new Class[]{BlockBody.class}, (p, m, a) -> new LedgerTransaction[]{parsed});
        wm.onBlockAdded((Block) Proxy.newProxyInstance(Block.class.getClassLoader(), new Class[]{Block.class},
                (p, m, a) -> m.getName().equals("getHeader") ? header : body), false);
    }

    static void pay(Address to, long... amounts) throws Exception {
        TransactionOutput[] outs = new TransactionOutput[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            outs[i] = new TransactionOutput(amounts[i], to.getKeyPair().getAddress());
        }
        // The transaction has no inputs and one output per amount, all paid to the given address,
        // and it is replayed in block 50.
        replay(Transaction.create(new SpendEntry[0], outs, 0, (short) 3, null), 50);
    }

    @Test
    public void createAndUnlockAccount() throws Exception {
        Address account = create("secret1");
        byte[] hash = account.getKeyPair().getAddress();
        assertEquals(20, hash.length);
        // The new address's last byte is one above the last byte of the genesis hash, its inviter.
        assertEquals(ChainConstants.GENESIS_HASH[19] + 1, hash[19]);
        File pri = new File(root + "wallet/" + LedgerUtil.toHex(hash) + ".pri");
        // The private key file is named by the address in hex and holds 84 bytes.
        assertEquals(84, pri.length());
        // A key derived from the wrong password fails to unlock; the right one unlocks and makes
        // the account current.
        assertFalse(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey("wrong")));
        assertTrue(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey("secret1")));
        assertEquals(account.getAddress(), wm.getCurrentAccount().getAddress());
    }

    @Test
    public void importExportedKeyAndChangePassword() throws Exception {
        Address created = create("test");
        String backup = ByteUtil.toHex(created.getKeyPair().serialize());
        // The serialized key pair is 84 bytes, 168 hex characters, the same size as the .pri file.
        assertEquals(168, backup.length());
        // The name is eight uppercase hex digits followed by "(L2)", and those digits are the last
        // eight characters of the uppercased address.
        assertTrue(created.getName().matches("[0-9A-F]{8}\\(L2\\)"));
        assertTrue(created.getAddress().toUpperCase().endsWith(created.getName().substring(0, 8)));

        byte[] bad = ByteUtil.hexToBytes(backup);
        // Flipping one bit of the last byte, index 83, makes loadAccount refuse the backup and
        // return null.
        bad[83] ^= 1;
        assertNull(wm.loadAccount(bad));

        File pri = new File(root + "wallet/" + LedgerUtil.toHex(created.getKeyPair().getAddress()) + ".pri");
        // The key file is deleted first, so its reappearance shows that addAccount wrote it.
        assertTrue(pri.delete());
        Address imported = wm.loadAccount(ByteUtil.hexToBytes(backup));
        assertFalse(imported.getKeyPair().verifyPassword("other"));
        assertTrue(imported.getKeyPair().verifyPassword("test"));
        assertTrue(wm.addAccount(imported));
        assertTrue(pri.exists());
        assertTrue(imported.getKeyPair().changePassword("test", "secret2"));
        // After the change the old password no longer matches, so a second change from "test"
        // fails.
        assertFalse(imported.getKeyPair().changePassword("test", "secret3"));
        assertTrue(wm.unlockAccount(root, imported.getAddress(), WalletAddress.deriveKey("secret2")));
        assertFalse(wm.getCurrentAccount().getKeyPair().verifyPassword("test"));
    }

    @Test
    public void signAndVerify() throws Exception {
        Address account = create("secret1");
        WalletAddress key = account.getKeyPair();
        byte[] data = "{\"id\":\"abc\"}".getBytes();
        byte[] sig = key.sign(WalletAddress.deriveKey("secret1"), data);
        // A signature is 117 bytes, and its last 20 bytes, indices 97 to 116, hold the signer's
        // parent address.
        assertEquals(117, sig.length);
        assertArrayEquals(key.getParentAddress(), Arrays.copyOfRange(sig, 97, 117));
        assertTrue(key.verifySignature(data, sig));
        assertFalse(key.verifySignature("other".getBytes(), sig));
        try {
            // Against a different key, verifySignature throws LedgerException, whereas mismatched
            // data under the right key only returns false.
            wm.getGenesisAddress().verifySignature(data, sig);
            fail("signed by a key other than the genesis key");
        } catch (LedgerException expected) {
        }
    }

    @Test
    public void blockSignedByOtherKeyIsRefused() throws Exception {
        WalletAddress key = create("secret1").getKeyPair();
        // 2 + 4 + 32 + 32 + 8 = 78 bytes of header fields, then the 117-byte signature over the
        // whole buffer, fill the 195 bytes.
        ByteBuffer head = ByteBuffer.allocate(195);
        head.putShort((short) 1).putInt(100).put(new byte[32]).put(LedgerUtil.sha256(new byte[0], 0, 0)).putLong(1L);
        byte[] sig = key.sign(WalletAddress.deriveKey("secret1"), head.array());
        head.put(sig);
        // The second int gives the length of what follows: the 195 header bytes plus the 8 bytes
        // of the two trailing ints, 211 bytes in all.
        ByteBuffer block = ByteBuffer.allocate(8 + 195 + 8);
        block.putInt(2014112218).putInt(195 + 8).put(head.array()).putInt(0).putInt(0);
        try {
            wm.getChain().importBlockFile(block.array());
            fail("block accepted");
        } catch (LedgerException expected) {
        }
        // The refused block added nothing to the chain.
        assertEquals(99, wm.getChain().getHeight());
    }

    @Test
    public void transferFromReplayedOutputs() throws Exception {
        Address from = create("secret1");
        Address to = create("secret1");
        // Two outputs of 10000 and 3000 give a balance of 13000 in two unspent outputs.
        pay(from, 10000, 3000);
        assertEquals(13000, wm.getBalance(from));
        assertEquals(2, wm.getUnspentUtxos(from).length);
        assertTrue(wm.unlockAccount(root, from.getAddress(), WalletAddress.deriveKey("secret1")));

        // 12000 plus a fee such as the 2048 charged below exceeds 13000, so no transaction is
        // built.
        assertNull(wm.createTransaction(from, 12000, to.getKeyPair().getAddress(), (short) 3));
        LedgerTransaction tx = wm.createTransaction(from, 5000, to.getKeyPair().getAddress(), (short) 3);
        // Both outputs are locked, 13000 in all, not just the 5000 sent; the change back to from
        // is 13000 - 5000 - 2048 = 5952.
        assertEquals(101, tx.getLockIndex());
        assertEquals(13000, tx.getLockAmount());
        assertEquals(2048, tx.getFee());
        assertEquals(13000 - 5000 - 2048, tx.balanceOf(from.getKeyPair().getAddress()));
        byte[] signed = bytes(tx, false);
        byte[] unsigned = bytes(tx, true);
        // In the signed form the signature occupies bytes 51 to 167, 117 bytes, the signature
        // length seen in signAndVerify.
        assertTrue(from.getKeyPair().verifySignature(unsigned, Arrays.copyOfRange(signed, 51, 168)));

        // Once its outputs are marked spent, from has no spendable balance, and all 13000 stays
        // locked until the transaction is seen in a block.
        wm.updateUtxos(tx);
        assertEquals(0, wm.getBalance(from));
        assertEquals(13000, wm.getLockedAmount(from));

        // Seeing the transaction in block 60 releases the lock, leaves from with the 5952 change,
        // and credits 5000 to the receiver.
        replay(tx, 60);
        assertEquals(13000 - 5000 - 2048, wm.getBalance(from));
        assertEquals(0, wm.getLockedAmount(from));
        assertEquals(5000, wm.getBalance(to));
    }

    @Test
    public void rewardClaim() throws Exception {
        Address miner = create("secret1");
        byte[] meta = LedgerUtil.ripemd160(new byte[]{1});
        byte[] pieces = LedgerUtil.ripemd160(new byte[]{2});
        // createDeposit signs with the derived key; the wrong key gives null below.
        DepositEntry deposit = wm.createDeposit(miner, WalletAddress.deriveKey("secret1"), meta, pieces);
        assertArrayEquals(meta, deposit.getMetaHash());
        assertArrayEquals(miner.getKeyPair().getParentAddress(), deposit.getSignatureTail());
        ByteArrayOutputStream signed = new ByteArrayOutputStream(), unsigned = new ByteArrayOutputStream();
        deposit.writeTo(new DataOutputStream(signed), false);
        deposit.writeTo(new DataOutputStream(unsigned), true);
        byte[] s = signed.toByteArray();
        // The deposit's signature is the last 117 bytes of its signed form.
        assertTrue(miner.getKeyPair().verifySignature(unsigned.toByteArray(), Arrays.copyOfRange(s, s.length - 117, s.length)));
        assertNull(wm.createDeposit(miner, WalletAddress.deriveKey("wrong"), meta, pieces));

        // 2 + 4 + 8 + 4 = 18 bytes, one byte, the signed deposit, an int count of 1, then 8 + 20 =
        // 28 bytes for the amount 8192 and the miner's address, which the balance check shows is
        // credited.
        ByteBuffer reward = ByteBuffer.allocate(18 + 1 + s.length + 4 + 28);
        reward.putShort((short) 2).putInt(0).putLong(7L).putInt(1).put((byte) 2).put(s)
                .putInt(1).putLong(8192).put(miner.getKeyPair().getAddress());
        // The transaction is parsed at block 70, position 1, and replayed in block 70.
        replay(new Transaction(new DataInputStream(new ByteArrayInputStream(reward.array())), 70, 1), 70);
        // The TransferStore's onDeposit callback received the claimed deposit.
        assertArrayEquals(meta, rewards.get(rewards.size() - 1).getMetaHash());
        assertEquals(8192, wm.getBalance(miner));
    }
}
