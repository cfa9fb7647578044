/*
 * Stand-in for the terminal's security service "com.pos.service.security" (the PED): it keeps the
 * keys it is loaded with per key type and index, checks the KCVs it is given, and computes KCVs,
 * DES/3DES/AES/SM4 encryption and decryption, MACs and PIN blocks with them (javax.crypto;
 * SM4 and SM3 from the Bouncy Castle provider). PIN entry waits for the run to type a PIN
 * (Terminal.enterPin); the PIN block is built from that PIN and the PAN block the caller gave,
 * and comes back through the listener, as do offline PIN checks (sent as VERIFY to the card in
 * the IC reader). DUKPT keys are derived per ANSI X9.24-1 from the initial key (IPEK) and the
 * KSN loaded with it.
 * With an SM4 PIN key the PIN block is 16 bytes: the ISO 9564 format 0 PIN field widened with F
 * to 16 bytes, XOR the PAN field (the 16 PAN digits of the caller's block as 8 BCD bytes, then
 * 8 zero bytes), encrypted with SM4-ECB.
 * SM2 (Bouncy Castle's lightweight API, curve sm2p256v1): the chip holds one key pair per uuid,
 * made the first time the uuid is used (Terminal.sm2PublicKey reads its public key X || Y).
 * Ciphertext is C1 || C3 || C2 with C1 uncompressed (04 || X || Y); a signature is r || s, 32
 * bytes each, over SM3(Z || data) with the default user ID "1234567812345678"; GmSM2Digest is
 * SM3(Z || data) with Z from the user ID and public key it is given.
 */
package terminal;

import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.security.IPosSecurityListener;
import com.pos.sdk.security.IPosSecurityService;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECFieldElement;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecurityService extends IPosSecurityService.Stub {
    static final int ERR_PARAM = -1;
    static final int ERR_NO_KEY = -2;
    static final int ERR_KCV = -3;
    static final int ERR_NOT_SUPPORTED = -4;
    static final int ERR_BUSY = -5;
    static final int ERR_VERIFY = -6;

    private static final byte KEY_CLEAR = 0x08;
    private static final byte KEY_CANCEL = 0x1B;
    private static final byte KEY_ENTER = 0x0D;

    private static final int PED_TMK = 2;
    private static final int PED_TPK = 3;
    private static final int PED_TAK = 4;
    private static final int PED_TDK = 5;
    private static final int PED_TEK = 6;
    private static final int PED_TIK = 0x10;
    private static final int ALG_AES = 0x10;
    private static final int ALG_SM4 = 0x20;

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    /** A key in the PED: its bytes, algorithm (0 DES family, 0x10 AES, 0x20 SM4) and, for DUKPT, its KSN. */
    private static class Key {
        byte[] value;
        int algorithm;
        byte[] ksn;
        PedKeyInfo info;
    }

    /** A PIN entry or offline PIN check waiting for the PIN. */
    private static class PinRequest {
        boolean verify;
        Key key;
        int format;
        byte[] panField;
        byte[] ksn;
        PedRsaPinKey rsaKey;
    }

    private final List<IPosSecurityListener> listeners = new ArrayList<IPosSecurityListener>();
    private final Map<Integer, Key> keys = new HashMap<Integer, Key>();
    private final TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
    private final Map<Integer, Integer> writeKeyResults = new HashMap<Integer, Integer>();
    private final Map<String, AsymmetricCipherKeyPair> sm2Keys = new HashMap<String, AsymmetricCipherKeyPair>();
    private PinRequest pending;
    private String typedPin;
    /** The PIN pad's keys as last shown (digits shuffled at 0-8 and 10) and the layout set for them. */
    private byte[] keyboard;
    private byte[] keyLayout;
    private boolean appServiceState;
    private int sysWriteKeyResult;

    synchronized void reset() {
        keys.clear();
        entries.clear();
        writeKeyResults.clear();
        sm2Keys.clear();
        pending = null;
        typedPin = null;
        keyboard = null;
        keyLayout = null;
        appServiceState = false;
        sysWriteKeyResult = 0;
    }

    private static int slot(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    // ---- crypto ----

    private static int blockSize(int algorithm) {
        return algorithm == ALG_SM4 || algorithm == ALG_AES ? 16 : 8;
    }

    /**
     * ECB or CBC (zero IV unless given), no padding, with the key's algorithm: DES for an 8-byte
     * key, 3DES for 16/24 bytes; AES; SM4.
     */
    static byte[] cipher(byte[] key, int algorithm, boolean encrypt, boolean cbc, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        String alg;
        Provider provider = null;
        if (algorithm == ALG_SM4) {
            alg = "SM4";
            provider = BC;
        } else if (algorithm == ALG_AES) {
            alg = "AES";
        } else if (key.length == 8) {
            alg = "DES";
        } else {
            alg = "DESede";
            if (key.length == 16) {
                key = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, key, 16, 8);
            }
        }
        String transformation = alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding");
        Cipher c = provider != null ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec spec = new SecretKeySpec(key, alg);
        if (cbc) {
            c.init(mode, spec, new IvParameterSpec(iv != null ? Arrays.copyOf(iv, blockSize(algorithm)) : new byte[blockSize(algorithm)]));
        } else {
            c.init(mode, spec);
        }
        return c.doFinal(data);
    }

    private static byte[] kcv(Key key) throws GeneralSecurityException {
        return cipher(key.value, key.algorithm, true, false, null, new byte[blockSize(key.algorithm)]);
    }

    /** KCV check: checkMode 0 none; else checkBuf is the KCV length, then the KCV. */
    private static boolean kcvMatches(Key key, PedKcvInfo kcvInfo) throws GeneralSecurityException {
        if (kcvInfo == null || kcvInfo.checkMode == 0) {
            return true;
        }
        byte[] buf = kcvInfo.checkBuf;
        if (buf == null || buf.length < 2 || (buf[0] & 0xFF) == 0 || (buf[0] & 0xFF) > buf.length - 1) {
            return false;
        }
        int len = buf[0] & 0xFF;
        byte[] kcv = kcv(key);
        return len <= kcv.length && Arrays.equals(Arrays.copyOf(kcv, len), Arrays.copyOfRange(buf, 1, 1 + len));
    }

    /** The key as it arrives: plain when srcKeyType is 0, else decrypted (ECB) with the source key. */
    private Key unwrap(int srcType, int srcIndex, int algorithm, byte[] value) throws GeneralSecurityException {
        Key key = new Key();
        key.algorithm = algorithm;
        if (srcType == 0) {
            key.value = value.clone();
        } else {
            Key src = keys.get(slot(srcType, srcIndex));
            if (src == null) {
                return null;
            }
            key.value = cipher(src.value, src.algorithm, false, false, null, value);
        }
        return key;
    }

    // ---- keys ----

    @Override
    public synchronized int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        if (keyInfo == null || keyInfo.key == null) {
            return ERR_PARAM;
        }
        byte[] value = keyInfo.keyLen > 0 && keyInfo.keyLen <= keyInfo.key.length
                ? Arrays.copyOf(keyInfo.key, keyInfo.keyLen) : keyInfo.key;
        try {
            Key key = unwrap(keyInfo.srcKeyType, keyInfo.srcKeyIndex, keyInfo.algorithm, value);
            if (key == null) {
                return ERR_NO_KEY;
            }
            if (!kcvMatches(key, kcvInfo)) {
                return ERR_KCV;
            }
            key.info = new PedKeyInfo(keyInfo.srcKeyType, keyInfo.srcKeyIndex, keyInfo.dstKeyType,
                    keyInfo.dstKeyIndex, keyInfo.algorithm, value.length, null);
            keys.put(slot(keyInfo.dstKeyType, keyInfo.dstKeyIndex), key);
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /** DUKPT initial key with its KSN: mode 0 plain, else encrypted under the TMK of the same index. */
    @Override
    public synchronized int PedWriteTIK(int keyIndex, int mode, int len, byte[] keyIn, byte[] iccSn, PedKcvInfo kcvInfo) {
        if (keyIn == null || iccSn == null) {
            return ERR_PARAM;
        }
        try {
            Key key = unwrap(mode == 0 ? 0 : PED_TMK, keyIndex, 0, Arrays.copyOf(keyIn, Math.min(len, keyIn.length)));
            if (key == null) {
                return ERR_NO_KEY;
            }
            if (!kcvMatches(key, kcvInfo)) {
                return ERR_KCV;
            }
            key.ksn = iccSn.clone();
            key.info = new PedKeyInfo(mode == 0 ? 0 : PED_TMK, keyIndex, PED_TIK, keyIndex, 0, key.value.length, null);
            keys.put(slot(PED_TIK, keyIndex), key);
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /** KCV of a key: encrypts the data after the length byte of checkBuf, or a zero block. */
    @Override
    public synchronized int PedGetKcv(int type, int index, PedKcvInfo kcvInfo, PosByteArray kcvOut) {
        Key key = keys.get(slot(type, index));
        if (key == null) {
            return ERR_NO_KEY;
        }
        int bs = blockSize(key.algorithm);
        byte[] data = new byte[bs];
        byte[] buf = kcvInfo == null ? null : kcvInfo.checkBuf;
        if (buf != null && buf.length > 1 && (buf[0] & 0xFF) == buf.length - 1 && (buf.length - 1) % bs == 0) {
            data = Arrays.copyOfRange(buf, 1, buf.length);
        }
        try {
            return AccessoryService.fill(kcvOut, cipher(key.value, key.algorithm, true, false, null, data));
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    @Override
    public synchronized int PedErase() {
        keys.clear();
        entries.clear();
        return 0;
    }

    @Override
    public synchronized PedKeyInfo[] PedGetWriteKeyInfo() {
        List<PedKeyInfo> infos = new ArrayList<PedKeyInfo>();
        for (Key k : keys.values()) {
            infos.add(k.info);
        }
        return infos.toArray(new PedKeyInfo[0]);
    }

    // ---- calculations ----

    /**
     * Data key (TDK) calculation; mode: 0/1 ECB dec/enc, 2/3 CBC dec/enc, +0x10 AES, +0x20 SM4;
     * a mode naming no algorithm uses the one the key was written with. The data key of the
     * index is the TDK, else the TEK.
     */
    @Override
    public synchronized int PedCalDes(int keyIndex, int mode, byte[] dataIn, PosByteArray dataOut) {
        Key key = keys.get(slot(PED_TDK, keyIndex));
        if (key == null) {
            key = keys.get(slot(PED_TEK, keyIndex));
        }
        return key == null ? ERR_NO_KEY : calc(key.value, (mode & 0xF0) == 0 ? mode | key.algorithm : mode, null, dataIn, dataOut);
    }

    /** The same calculation with a key the caller gives. */
    @Override
    public int PedCalcDesEx(int algorithm, byte[] kek, byte[] iv, byte[] dataIn, PosByteArray dataOut) {
        return kek == null ? ERR_PARAM : calc(kek, algorithm, iv, dataIn, dataOut);
    }

    private static int calc(byte[] key, int mode, byte[] iv, byte[] dataIn, PosByteArray dataOut) {
        int algorithm = mode & 0xF0;
        int op = mode & 0x0F;
        if (dataIn == null || op > 3 || (algorithm != 0 && algorithm != ALG_AES && algorithm != ALG_SM4)
                || dataIn.length % blockSize(algorithm) != 0) {
            return ERR_PARAM;
        }
        try {
            return AccessoryService.fill(dataOut, cipher(key, algorithm, (op & 1) == 1, op >= 2, iv, dataIn));
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /** MAC with the MAC key (TAK) of the index; modes as in mac(). */
    @Override
    public synchronized int PedGetMac(int mode, int keyIndex, byte[] dataIn, PosByteArray macOut) {
        Key key = keys.get(slot(PED_TAK, keyIndex));
        if (key == null) {
            return ERR_NO_KEY;
        }
        return dataIn == null ? ERR_PARAM : mac(key.value, key.algorithm, mode, dataIn, macOut);
    }

    /**
     * MAC over the data padded with zeros to whole blocks: mode 1 ANSI X9.19 (CBC with the left
     * half, the last block with the whole double-length key); 2 the XOR of the blocks, encrypted;
     * 3 the XOR of the blocks as hex, its first half encrypted, XORed with the second half,
     * encrypted again, the first 8 hex digits as ASCII; else ANSI X9.9 (CBC, the last block).
     */
    private static int mac(byte[] k, int algorithm, int mode, byte[] dataIn, PosByteArray macOut) {
        int bs = blockSize(algorithm);
        byte[] data = Arrays.copyOf(dataIn, Math.max(bs, (dataIn.length + bs - 1) / bs * bs));
        try {
            byte[] out;
            if (mode == 1 && algorithm == 0 && k.length == 16) {
                byte[] c = cipher(Arrays.copyOf(k, 8), 0, true, true, null, data);
                byte[] last = cipher(Arrays.copyOfRange(k, 8, 16), 0, false, false, null,
                        Arrays.copyOfRange(c, c.length - 8, c.length));
                out = cipher(Arrays.copyOf(k, 8), 0, true, false, null, last);
            } else if (mode == 2 || mode == 3) {
                byte[] x = new byte[bs];
                for (int i = 0; i < data.length; i++) {
                    x[i % bs] ^= data[i];
                }
                if (mode == 2) {
                    out = cipher(k, algorithm, true, false, null, x);
                } else {
                    byte[] h = Terminal.toHex(x).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                    byte[] e = cipher(k, algorithm, true, false, null, Arrays.copyOf(h, bs));
                    for (int i = 0; i < bs; i++) {
                        e[i] ^= h[bs + i];
                    }
                    out = Terminal.toHex(cipher(k, algorithm, true, false, null, e)).substring(0, 8)
                            .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                }
            } else {
                out = cipher(k, algorithm, true, true, null, data);
                out = Arrays.copyOfRange(out, out.length - bs, out.length);
            }
            return AccessoryService.fill(macOut, out);
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    @Override
    public int PedGetRandom(int len, PosByteArray random) {
        if (len <= 0) {
            return ERR_PARAM;
        }
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        return AccessoryService.fill(random, r);
    }

    @Override
    public int GmSM3Digest(byte[] message, PosByteArray dataOut) {
        try {
            return AccessoryService.fill(dataOut, MessageDigest.getInstance("SM3", BC).digest(message));
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    // ---- SM2: the security chip's key pairs, one per uuid, made the first time it is used ----

    /** The uuid's key pair. */
    private AsymmetricCipherKeyPair sm2KeyPair(byte[] uuid) {
        String id = Terminal.toHex(uuid);
        AsymmetricCipherKeyPair pair = sm2Keys.get(id);
        if (pair == null) {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(SM2, RANDOM));
            pair = generator.generateKeyPair();
            sm2Keys.put(id, pair);
        }
        return pair;
    }

    /** The uuid's public key X || Y. */
    synchronized byte[] sm2PublicKey(byte[] uuid) {
        byte[] q = ((ECPublicKeyParameters) sm2KeyPair(uuid).getPublic()).getQ().getEncoded(false);
        return Arrays.copyOfRange(q, 1, q.length);
    }

    @Override
    public synchronized int GmSM2Encrypt(byte[] data, byte[] uuid, PosByteArray dataOut) {
        return sm2Crypt(true, data, uuid, dataOut);
    }

    @Override
    public synchronized int GmSM2Decrypt(byte[] data, byte[] uuid, PosByteArray dataOut) {
        return sm2Crypt(false, data, uuid, dataOut);
    }

    private int sm2Crypt(boolean encrypt, byte[] data, byte[] uuid, PosByteArray out) {
        if (data == null || uuid == null) {
            return ERR_PARAM;
        }
        AsymmetricCipherKeyPair pair = sm2KeyPair(uuid);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(encrypt, encrypt ? new ParametersWithRandom(pair.getPublic(), RANDOM) : pair.getPrivate());
        try {
            return AccessoryService.fill(out, engine.processBlock(data, 0, data.length));
        } catch (InvalidCipherTextException e) {
            return ERR_PARAM;
        }
    }

    @Override
    public synchronized int GmSM2Sign(byte[] data, byte[] uuid, PosByteArray signature) {
        if (data == null || uuid == null) {
            return ERR_PARAM;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(sm2KeyPair(uuid).getPrivate(), RANDOM));
        signer.update(data, 0, data.length);
        try {
            return AccessoryService.fill(signature, signer.generateSignature());
        } catch (CryptoException e) {
            return ERR_PARAM;
        }
    }

    @Override
    public synchronized int GmSM2Verify(byte[] data, byte[] uuid, byte[] signature) {
        if (data == null || uuid == null || signature == null) {
            return ERR_PARAM;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, sm2KeyPair(uuid).getPublic());
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature) ? 0 : ERR_VERIFY;
    }

    /** SM3(Z || data), Z from the user ID and the public key X || Y (GM/T 0003.2). */
    @Override
    public int GmSM2Digest(byte[] publicKey, byte[] data, byte[] userId, PosByteArray dataOut) {
        if (publicKey == null || publicKey.length != 64 || data == null || userId == null) {
            return ERR_PARAM;
        }
        SM3Digest sm3 = new SM3Digest();
        sm3.update((byte) (userId.length * 8 >> 8));
        sm3.update((byte) (userId.length * 8));
        sm3.update(userId, 0, userId.length);
        for (ECFieldElement e : new ECFieldElement[] {SM2.getCurve().getA(), SM2.getCurve().getB(),
                SM2.getG().getAffineXCoord(), SM2.getG().getAffineYCoord()}) {
            sm3.update(e.getEncoded(), 0, 32);
        }
        sm3.update(publicKey, 0, 64);
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        sm3.update(z, 0, 32);
        sm3.update(data, 0, data.length);
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);
        return AccessoryService.fill(dataOut, digest);
    }

    @Override
    public String GmGetVersion() {
        return "1.0.0_20180301";
    }

    // ---- DUKPT (ANSI X9.24-1): keys derived from the IPEK and the KSN ----

    private static final byte[] DUKPT_PIN = Terminal.hex("00000000000000FF00000000000000FF");
    private static final byte[] DUKPT_MAC = Terminal.hex("000000000000FF00000000000000FF00");
    private static final byte[] DUKPT_DATA = Terminal.hex("0000000000FF00000000000000FF0000");

    /** The current transaction key for a KSN: one non-reversible step per counter bit set. */
    static byte[] dukptKey(byte[] ipek, byte[] ksn) throws GeneralSecurityException {
        int n = ksn.length;
        int counter = (ksn[n - 3] & 0x1F) << 16 | (ksn[n - 2] & 0xFF) << 8 | (ksn[n - 1] & 0xFF);
        byte[] reg = Arrays.copyOfRange(ksn, n - 8, n);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = Arrays.copyOf(ipek, 16);
        for (int bit = 1 << 20; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                byte[] right = dukptHalf(key, reg);
                for (int i = 0; i < 16; i++) {
                    key[i] ^= (i % 8) < 4 ? (byte) 0xC0 : 0;
                }
                byte[] left = dukptHalf(key, reg);
                key = concat(left, right);
            }
        }
        return key;
    }

    private static byte[] dukptHalf(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] r = reg.clone();
        for (int i = 0; i < 8; i++) {
            r[i] ^= key[8 + i];
        }
        r = cipher(Arrays.copyOf(key, 8), 0, true, false, null, r);
        for (int i = 0; i < 8; i++) {
            r[i] ^= key[8 + i];
        }
        return r;
    }

    /** The key of a variant (PIN, MAC, data; the data key also encrypted with itself) for a KSN. */
    private static byte[] dukptVariant(Key tik, byte[] ksn, byte[] variant) throws GeneralSecurityException {
        byte[] k = dukptKey(tik.value, ksn);
        for (int i = 0; i < 16; i++) {
            k[i] ^= variant[i];
        }
        return variant == DUKPT_DATA ? cipher(k, 0, true, false, null, k) : k;
    }

    @Override
    public synchronized int PedGetDukptKsn(int keyIndex, PosByteArray ksn) {
        Key key = keys.get(slot(PED_TIK, keyIndex));
        return key == null ? ERR_NO_KEY : AccessoryService.fill(ksn, key.ksn.clone());
    }

    /** Adds one to the transaction counter (the low 21 bits of the KSN). */
    @Override
    public synchronized int PedDukptIncreaseKsn(int keyIndex) {
        Key key = keys.get(slot(PED_TIK, keyIndex));
        if (key == null) {
            return ERR_NO_KEY;
        }
        int n = key.ksn.length;
        int counter = ((key.ksn[n - 3] & 0x1F) << 16 | (key.ksn[n - 2] & 0xFF) << 8 | (key.ksn[n - 1] & 0xFF)) + 1;
        key.ksn[n - 3] = (byte) ((key.ksn[n - 3] & 0xE0) | ((counter >> 16) & 0x1F));
        key.ksn[n - 2] = (byte) (counter >> 8);
        key.ksn[n - 1] = (byte) counter;
        return 0;
    }

    /** MAC (modes as PedGetMac) with the MAC key of the current KSN, which comes back in ksn. */
    @Override
    public synchronized int PedGetMacDukpt(int keyIndex, int dukptMode, byte[] dataIn, PosByteArray ksn, PosByteArray macOut) {
        Key tik = keys.get(slot(PED_TIK, keyIndex));
        if (tik == null) {
            return ERR_NO_KEY;
        }
        if (dataIn == null) {
            return ERR_PARAM;
        }
        try {
            int ret = mac(dukptVariant(tik, tik.ksn, DUKPT_MAC), 0, dukptMode, dataIn, macOut);
            return ret == 0 ? AccessoryService.fill(ksn, tik.ksn.clone()) : ret;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /**
     * The first dataLen bytes of data encrypted or decrypted (modes as PedCalDes) with the data key
     * of the KSN given in ksnIn (the current KSN when it is not a whole KSN); the result comes back
     * in dataOut, the KSN used in ksnOut.
     */
    @Override
    public synchronized int PedDukptDes(int keyIndex, int mode, byte[] data, int dataLen, byte[] ksnIn, PosByteArray dataOut, PosByteArray ksnOut) {
        Key tik = keys.get(slot(PED_TIK, keyIndex));
        if (tik == null) {
            return ERR_NO_KEY;
        }
        if (data == null || dataLen <= 0 || dataLen > data.length || (mode & 0xF0) != 0) {
            return ERR_PARAM;
        }
        byte[] ksn = ksnIn != null && ksnIn.length == tik.ksn.length ? ksnIn : tik.ksn;
        try {
            int ret = calc(dukptVariant(tik, ksn, DUKPT_DATA), mode, null, Arrays.copyOf(data, dataLen), dataOut);
            return ret == 0 ? AccessoryService.fill(ksnOut, ksn.clone()) : ret;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    // ---- PIN ----

    /**
     * PIN entry with the PIN key (TPK) of keyIndex (mode 1) or the DUKPT PIN key of the key group
     * keyIndex (mode 2; format + 0x20: without first increasing the KSN); an SM4 TPK only in
     * mode 1. param holds the PAN block: 16 ASCII digits (or 8 bytes). The PIN block comes through onPedPinBlockRet as
     * {length, block...} (DUKPT: then the KSN used) once the run types the PIN.
     */
    @Override
    public synchronized int PedGetPinBlock(int mode, int keyIndex, int format, int firstOutTimeMs, byte[] param, String pan, IBinder cb) {
        if (mode != 1 && mode != 2) {
            return ERR_NOT_SUPPORTED;
        }
        Key key = keys.get(slot(mode == 1 ? PED_TPK : PED_TIK, keyIndex));
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (key.algorithm != 0 && (key.algorithm != ALG_SM4 || mode != 1)) {
            return ERR_NOT_SUPPORTED;
        }
        if (param == null || param.length < 8) {
            return ERR_PARAM;
        }
        PinRequest r = new PinRequest();
        r.key = key;
        if (mode == 2) {
            if ((format & 0x20) == 0) {
                PedDukptIncreaseKsn(keyIndex);
            }
            format &= 0x0F;
            r.ksn = key.ksn.clone();
            r.key = new Key();
            try {
                r.key.value = dukptVariant(key, r.ksn, DUKPT_PIN);
            } catch (GeneralSecurityException e) {
                return ERR_PARAM;
            }
        }
        r.format = format;
        r.panField = Arrays.copyOf(panField(param), blockSize(key.algorithm));
        return start(r);
    }

    @Override
    public synchronized int PedVerifyPlainPin(int type, int firstOutTime, int timeout, String param, IBinder cb) {
        return startVerify(null);
    }

    @Override
    public synchronized int PedVerifyCipherPin(int type, int firstOutTime, int timeout, String param, PedRsaPinKey rsaKey, IBinder cb) {
        return rsaKey == null || rsaKey.modulus == null ? ERR_PARAM : startVerify(rsaKey);
    }

    private int startVerify(PedRsaPinKey rsaKey) {
        if (Terminal.card(Terminal.ICC) == null) {
            return CardReaderService.ERR_NO_CARD;
        }
        PinRequest r = new PinRequest();
        r.verify = true;
        r.format = 2;
        r.rsaKey = rsaKey;
        return start(r);
    }

    private int start(PinRequest r) {
        if (pending != null) {
            return ERR_BUSY;
        }
        pending = r;
        showKeyboard();
        if (typedPin != null) {
            String pin = typedPin;
            typedPin = null;
            finish(pin);
        }
        return 0;
    }

    @Override
    public synchronized int PedCancelPinBlock(IBinder cb) {
        pending = null;
        return 0;
    }

    synchronized void enterPin(String pin) {
        if (pending == null) {
            typedPin = pin;
        } else {
            finish(pin);
        }
    }

    private void finish(String pin) {
        PinRequest r = pending;
        pending = null;
        try {
            byte[] block = pinField(pin, r.format, r.verify ? 8 : blockSize(r.key.algorithm));
            if (!r.verify) {
                if (r.format == 0 || r.format == 3) {
                    for (int i = 0; i < block.length; i++) {
                        block[i] ^= r.panField[i];
                    }
                }
                byte[] enc = cipher(r.key.value, r.key.algorithm, true, false, null, block);
                byte[] ret = concat(new byte[] {(byte) enc.length}, enc);
                if (r.ksn != null) {
                    ret = concat(ret, r.ksn);
                }
                for (IPosSecurityListener l : listeners()) {
                    l.onPedPinBlockRet(0, ret);
                }
                return;
            }
            byte[] apdu;
            if (r.rsaKey == null) {
                apdu = concat(new byte[] {0x00, 0x20, 0x00, (byte) 0x80, 0x08}, block);
            } else {
                BigInteger n = new BigInteger(1, r.rsaKey.modulus);
                int len = (n.bitLength() + 7) / 8;
                byte[] plain = new byte[len];
                RANDOM.nextBytes(plain);
                plain[0] = 0x7F;
                System.arraycopy(block, 0, plain, 1, 8);
                System.arraycopy(Arrays.copyOf(r.rsaKey.random, 8), 0, plain, 9, 8);
                byte[] c = new BigInteger(1, plain).modPow(new BigInteger(1, r.rsaKey.exponent), n).toByteArray();
                byte[] enciphered = new byte[len];
                int from = Math.max(0, c.length - len);
                System.arraycopy(c, from, enciphered, len - (c.length - from), c.length - from);
                apdu = concat(new byte[] {0x00, 0x20, 0x00, (byte) 0x88, (byte) len}, enciphered);
            }
            Card card = Terminal.card(Terminal.ICC);
            byte[] sw = card == null ? new byte[] {0x6F, 0x00} : card.transmit(apdu);
            for (IPosSecurityListener l : listeners()) {
                l.onPedVerifyPin(0, new byte[] {0, sw[sw.length - 2], sw[sw.length - 1]});
            }
        } catch (GeneralSecurityException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ISO 9564 PIN field of size bytes (16: an SM4 key's): format 0/2/3 'F' fill, 1 random fill. */
    private static byte[] pinField(String pin, int format, int size) {
        StringBuilder sb = new StringBuilder();
        sb.append(format == 1 ? '1' : format == 2 ? '2' : '0').append(Integer.toHexString(pin.length())).append(pin);
        while (sb.length() < 2 * size) {
            sb.append(format == 1 ? Integer.toHexString(RANDOM.nextInt(16)) : "F");
        }
        return Terminal.hex(sb.toString());
    }

    /** PAN field: 16 ASCII digits at the start of param, else its first 8 bytes. */
    private static byte[] panField(byte[] param) {
        if (param.length >= 16) {
            String s = new String(param, 0, 16, java.nio.charset.StandardCharsets.US_ASCII);
            if (s.matches("[0-9A-Fa-f]{16}")) {
                return Terminal.hex(s);
            }
        }
        return Arrays.copyOf(param, 8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- key store ----

    @Override
    public synchronized int PedSetKeyEntry(String keyAlias, byte[] keyInfo) {
        if (keyAlias == null || keyInfo == null) {
            return ERR_PARAM;
        }
        entries.put(keyAlias, keyInfo.clone());
        return 0;
    }

    @Override
    public synchronized int PedGetKeyEntry(String keyAlias, PosByteArray keyInfo) {
        byte[] v = keyAlias == null ? null : entries.get(keyAlias);
        return v == null ? ERR_NO_KEY : AccessoryService.fill(keyInfo, v.clone());
    }

    @Override
    public synchronized int PedDeleteKeyEntry(String keyAlias) {
        return keyAlias != null && entries.remove(keyAlias) != null ? 0 : ERR_NO_KEY;
    }

    /** Names of the entries starting with keyAlias ("" lists all). */
    @Override
    public synchronized String[] PedListKeyEntry(String keyAlias) {
        List<String> names = new ArrayList<String>();
        for (String name : entries.keySet()) {
            if (keyAlias == null || name.startsWith(keyAlias)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public synchronized long PedGetKeyEntrySize(String keyAlias) {
        byte[] v = keyAlias == null ? null : entries.get(keyAlias);
        return v == null ? 0 : v.length;
    }

    // ---- system ----

    @Override
    public int SysHwSelfCheck(int mask, IBinder cb) throws RemoteException {
        for (IPosSecurityListener l : listeners()) {
            l.onHwSelfCheckRet(mask, 0);
        }
        return 0;
    }

    /** No tamper sensor has triggered. */
    @Override
    public int SysSensorCheck(byte[] state, PosByteArray sensorNum) {
        return AccessoryService.fill(sensorNum, new byte[] {0});
    }

    @Override
    public synchronized void SysSetAppServiceState(boolean on, IBinder cb) {
        appServiceState = on;
    }

    @Override
    public synchronized boolean SysGetAppServiceState() {
        return appServiceState;
    }

    @Override
    public synchronized void SysSetWriteKeyResult(int result) {
        sysWriteKeyResult = result;
    }

    @Override
    public synchronized int SysGetWriteKeyResult() {
        return sysWriteKeyResult;
    }

    @Override
    public synchronized void PedSetWriteKeyResult(int type, int result) {
        writeKeyResults.put(type, result);
    }

    @Override
    public synchronized int PedGetWriteKeyResult(int type) {
        Integer r = writeKeyResults.get(type);
        return r == null ? 0 : r;
    }

    @Override
    public int PedSetIntervalTime(int type, int time) {
        return 0;
    }

    /**
     * The PIN pad shows its 13 keys: the ten digits in a new random order at positions 0-8 and
     * 10, then clear (9), cancel (11) and enter (12); the listeners get that order.
     */
    private void showKeyboard() {
        List<Byte> digits = new ArrayList<Byte>();
        for (char c = '0'; c <= '9'; c++) {
            digits.add((byte) c);
        }
        java.util.Collections.shuffle(digits);
        keyboard = new byte[13];
        for (int i = 0, d = 0; i < keyboard.length; i++) {
            keyboard[i] = i == 9 ? KEY_CLEAR : i == 11 ? KEY_CANCEL : i == 12 ? KEY_ENTER : digits.get(d++);
        }
        for (IPosSecurityListener l : listeners()) {
            try {
                l.onKeyboardShow(keyboard.clone(), keyboard.length);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized byte[] keyboard() {
        return keyboard;
    }

    synchronized byte[] keyLayout() {
        return keyLayout;
    }

    /** Keeps the screen positions of the keys (8 bytes a key, in the order shown). */
    @Override
    public synchronized int PedSetKeyLayout(byte[] keyLayout, int kbVersion) {
        if (keyLayout == null || keyLayout.length % 8 != 0) {
            return ERR_PARAM;
        }
        this.keyLayout = keyLayout.clone();
        return 0;
    }

    @Override
    public synchronized void registerListener(IPosSecurityListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private synchronized List<IPosSecurityListener> listeners() {
        return new ArrayList<IPosSecurityListener>(listeners);
    }

    // ---- not offered by this stand-in ----

    @Override
    public int PedWriteKeyVar(int mode, int keyIndex, byte[] keyInfo) { return ERR_NOT_SUPPORTED; }
    @Override
    public int PedSetKeyTag(byte[] info) { return ERR_NOT_SUPPORTED; }
    @Override
    public int PedWriteRsaKey(int length, byte[] rsaKeyInfo, byte[] exp) { return ERR_NOT_SUPPORTED; }
    @Override
    public int PedRsaRecover(int length, byte[] rsaInfo, PosByteArray rsaOut) { return ERR_NOT_SUPPORTED; }
    @Override
    public int PedGetPsamPinBlock(int csKeyIndex, int psamNo, int outTime, byte[] cpuBefore, String pan, byte[] cpuAfter, IBinder cb) { return ERR_NOT_SUPPORTED; }
    @Override
    public int PedKeyManage(int type) { return ERR_NOT_SUPPORTED; }
    @Override
    public int SysActSecurityFun(byte[] keyManage, PosByteArray ret) { return ERR_NOT_SUPPORTED; }
    @Override
    public int GmTransmitData(byte[] rk, PosByteArray cipher) { return ERR_NOT_SUPPORTED; }
    @Override
    public int SysRemoteUnlockReq(int alg, PosByteArray suuid) { return ERR_NOT_SUPPORTED; }
    @Override
    public int SysRemoteUnlockRsp(int alg, byte[] retData) { return ERR_NOT_SUPPORTED; }
    @Override
    public int GmGetInfo(byte[] keyInfo, PosByteArray info) { return ERR_NOT_SUPPORTED; }
}
