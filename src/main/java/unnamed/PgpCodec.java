/*
 * Encrypts a byte array for an OpenPGP public key and decrypts such messages with a secret key
 * ring and passphrase, all in memory. encrypt picks the first encryption-capable key, wraps the
 * input in a literal-data packet inside a ZIP compressed packet, and seals it with AES-256 plus an
 * integrity packet. decrypt walks the packet stream to the first encrypted-data list and tries
 * each recipient entry until the secret key ring yields a matching private key. It then unwraps
 * optional compression and the literal data, and rejects messages whose integrity check is missing
 * or fails. Provider names and error messages are rebuilt at runtime by decodeString from one
 * shared byte table, and library failures surface as WrappedException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public final class PgpCodec {
    /**
     * Table read by decodeString, which starts at a given offset plus four and treats later
     * entries as deltas. Several single entries, such as indexes 44, 80 and 166, are also read
     * directly as numeric arguments to decodeString, so changing one byte can change several
     * strings at once.
     */
    private static final byte[] ENCODED_STRINGS = {65, -108, 94, -67, 29, 10, 5, -5, 1, -66, 86, -3, -77, 72, 5, 7, -8, -66, 82, 4,
            -7, 15, -19, 21, -13, -67, 77, -4, 22, 43, -9, 17, 9, -7, 6, -13, 1, -66, 79, -6, 16, 2, -16, 8, 0, -67, 69,
            14, 1, 8, -17, 10, 7, 7, -81, 67, -63, 85, -8, 0, 9, -7, 1, -66, 79, -6, 16, 2, -16, 8, 0, -67, 15, -11, 80,
            3, 7, -82, 78, -1, 13, -13, 15, -15, 13, -74, 70, -1, 21, -17, -49, -14, 26, 16, 2, -16, 8, 0, -67, 72, -3,
            10, 5, -5, 1, -66, 75, 7, 8, -13, 4, 13, -7, 13, 7, -87, 69, 7, -1, 0, 10, 26, 16, 2, -16, 8, 0, -67, 75,
            12, -81, 80, 3, 7, -82, 67, -63, 85, -8, 6, 5, -2, -5, -67, 71, 11, -9, 17, 9, -7, 6, -13, 1, -66, 72, 5, 5,
            -5, -67, 15, -11, 86, 7, -7, -9, -67, 87, -5, -1, 5, 3, 10, -7, -62, 29, 10, 5, -5, 1, -66, 86, -3, -77, 71,
            11, -9, 17, 9, -7, 6, -82, 70, -1, 21, -17, 32, 15, -69, 79, -82, 72, 5, 7, -8, -66, 71, 11, -9, 17, 9, -7,
            6, -9, 8, 1, -76, 77, -4, 22, -87, 75, 7, -76, 77, -4, 22, -87, 84, -7, 7, -5, -55, 29, 10, 5, -5, 1, -66,
            86, -3, -77, 70, 3, 0, 17, 9, -7, 6, -82, 70, -1, 21, -17, -63, 70, 19, -14, -67, 86, -3, -77, 79, -2, 12,
            2, -8, 7, -5, -69, 79, -10, 19, -5, -4, 15, -80, 82, -13, 4, 10, -4, 17, 29, 10, 5, -5, 1, -66, 86, -3, -77,
            70, 3, 0, 14, -9, 3, -67, 82, 7, -17, 12, -1, -4, -65, 77, -4, 22, 29, 10, 5, -5, 1, -66, 86, -3, -77, 70,
            3, 0, 17, 9, -7, 6, -82, 70, -1, 21, -17, 20, 0, 17, -11, 17, -82, 77, -4, 22, -87, 72, 11, 5, -80, 79, -6,
            16, 2, -16, 8, 0, -67, 80, 3, 7, -82, 72, 11, 8, -5, -8, -52};
    /**
     * Non-final seed combined with + and | at several call sites to form decodeString arguments,
     * so each derived argument depends on its current value; for example stringSeed | 0x20 is 29 |
     * 32 = 61.
     */
    private static int stringSeed = 29;

    static {
        // Runs once when the class loads, so the provider is registered before any builder below
        // asks for a provider by name. Position 1 puts it ahead of all other providers; if a
        // provider with the same name is already installed, the list is left unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Returns binary OpenPGP packets rather than ASCII armor, because the generator writes
     * straight into bOut. Only the first encryption key found in publicKey can open the result.
     */
    public static byte[] encrypt(byte[] bytes, byte[] publicKey) {
        // Resolved before any random source is created, so a key ring without an encryption key
        // fails here with IllegalArgumentException.
        PGPPublicKey encKey = findEncryptionPublicKey(publicKey);

        Object encryptorRandomSource;
        try {
            // The class loaded as ˈ is asked for method ˊ, which is invoked with a null receiver.
            // Its result becomes the receiver for ˋ, whose return value is cast to SecureRandom.
            // For an invocation failure, getCause holds the exception thrown inside the target.
            encryptorRandomSource = ReflectionHelper.loadClass("ˈ").getMethod("ˊ").invoke(null);
        } catch (Throwable e) {
            // Writing throw rethrow(...) lets the compiler see the block end here, while rethrow
            // itself throws the cause with its original type.
            throw rethrow(e.getCause());
        }
        SecureRandom encryptorBuilderRandom;
        try {
            encryptorBuilderRandom =
                    (SecureRandom) ReflectionHelper.loadClass("ˈ").getMethod("ˋ").invoke(encryptorRandomSource);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // The integrity packet is required here because decrypt rejects any message that is not
        // integrity protected.
        JcePGPDataEncryptorBuilder encryptorBuilder =
                new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                        .setWithIntegrityPacket(true)
                        .setSecureRandom(encryptorBuilderRandom)
                        .setProvider(decodeString((short) ENCODED_STRINGS[166], (byte) (stringSeed | 0x20),
                                ENCODED_STRINGS[44]));
        PGPEncryptedDataGenerator encryptedDataGenerator =
                new PGPEncryptedDataGenerator(encryptorBuilder);
        JcePublicKeyKeyEncryptionMethodGenerator methodGenerator =
                new JcePublicKeyKeyEncryptionMethodGenerator(encKey)
                        .setProvider(decodeString((short) ENCODED_STRINGS[166], (byte) (stringSeed | 0x20),
                                ENCODED_STRINGS[44]));

        // A second random source is obtained the same way and is given to the session-key method
        // instead of reusing the data encryptor's instance.
        Object methodRandomSource;
        try {
            methodRandomSource = ReflectionHelper.loadClass("ˈ").getMethod("ˊ").invoke(null);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        SecureRandom methodGeneratorRandom;
        try {
            methodGeneratorRandom =
                    (SecureRandom) ReflectionHelper.loadClass("ˈ").getMethod("ˋ").invoke(methodRandomSource);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        // Exactly one recipient method is added, so a single key id appears in the encrypted-data
        // list that decrypt searches.
        encryptedDataGenerator.addMethod(methodGenerator.setSecureRandom(methodGeneratorRandom));
        byte[] compressed = compress(bytes);
        try {
            OutputStream encryptedOut;
            // Opening with a length writes a definite-length packet header, so exactly
            // compressed.length bytes must be written. Closing encryptedOut completes the packet
            // and its integrity check before bOut is read.
            encryptedOut = encryptedDataGenerator.open(bOut, compressed.length);
            encryptedOut.write(compressed);
            encryptedOut.close();
            bOut.close();
        } catch (PGPException e) {
            // Both catch clauses, and compress, throw the same decoded message with the cause
            // attached.
            throw new WrappedException(decodeString((short) 170, 41, ENCODED_STRINGS[80]), e);
        } catch (IOException e) {
            throw new WrappedException(decodeString((short) 170, 41, ENCODED_STRINGS[80]), e);
        }
        return bOut.toByteArray();
    }

    /**
     * Returns the encoded packets: the input sits in a binary literal packet with an empty file
     * name and the current time, nested inside a ZIP compressed packet. The literal generator is
     * closed before the compressed generator, so the inner packet is complete before the
     * compressor finishes its output.
     */
    private static byte[] compress(byte[] bytes) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        PGPCompressedDataGenerator compressedDataGenerator =
                new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        OutputStream compressedOut = null;
        try {
            compressedOut = compressedDataGenerator.open(bOut);
            PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
            // bytes.length is written as the literal packet length, so the single write below must
            // supply exactly that many bytes.
            OutputStream literalOut =
                    literalDataGenerator.open(
                            compressedOut,
                            PGPLiteralData.BINARY,
                            "",
                            bytes.length,
                            new Date());
            literalOut.write(bytes);
            literalDataGenerator.close();
            compressedDataGenerator.close();
        } catch (IOException e) {
            throw new WrappedException(decodeString((short) 170, 41, ENCODED_STRINGS[80]), e);
        }
        return bOut.toByteArray();
    }

    /**
     * Accepts armored or binary input, since getDecoderStream detects armor. Returns only the
     * literal data bytes; signed messages and other first packets are rejected with
     * WrappedException.
     */
    public static byte[] decrypt(
            byte[] encryptedBytes, byte[] privateKeyBytes, char[] passwordBytes) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            InputStream encryptedInputStream = new ByteArrayInputStream(encryptedBytes);
            encryptedInputStream = PGPUtil.getDecoderStream(encryptedInputStream);
            PGPEncryptedDataList pgpEncryptedDataList =
                    findEncryptedDataList(encryptedInputStream);
            Iterator pgpEncryptedDataItr = pgpEncryptedDataList.getEncryptedDataObjects();
            PGPPublicKeyEncryptedData pgpPublicKeyEncryptedData = null;
            PGPPrivateKey decryptionKey = null;
            // Stops at the first entry whose key id exists in the secret key ring.
            // extractPrivateKey parses privateKeyBytes again on each pass and returns null for an
            // absent key id. A wrong passphrase throws instead of moving on to the next entry.
            while ((decryptionKey == null) && pgpEncryptedDataItr.hasNext()) {
                pgpPublicKeyEncryptedData = (PGPPublicKeyEncryptedData) pgpEncryptedDataItr.next();
                decryptionKey =
                        extractPrivateKey(
                                privateKeyBytes, pgpPublicKeyEncryptedData.getKeyID(), passwordBytes);
            }
            // Reached when no listed key id is found in the secret key ring, including when the
            // list has no entries.
            if (decryptionKey == null) {
                throw new WrappedException(decodeString((short) 325, (byte) (stringSeed + 1),
                        ENCODED_STRINGS[44]));
            }

            // Unwrapping the session key and decrypting the content both use the same decoded
            // provider name.
            JcePublicKeyDataDecryptorFactoryBuilder decryptorFactoryBuilder =
                    new JcePublicKeyDataDecryptorFactoryBuilder()
                            .setProvider(decodeString((short) ENCODED_STRINGS[166], (byte) (stringSeed | 0x20),
                                    ENCODED_STRINGS[44]))
                            .setContentProvider(decodeString((short) ENCODED_STRINGS[166],
                                    (byte) (stringSeed | 0x20), ENCODED_STRINGS[44]));
            InputStream publicKeyStream;
            // pgpPublicKeyEncryptedData is still the entry that matched, because the loop exits as
            // soon as decryptionKey is set.
            publicKeyStream =
                    pgpPublicKeyEncryptedData.getDataStream(
                            decryptorFactoryBuilder.build(decryptionKey));
            BcKeyFingerprintCalculator fingerprintCalculator = new BcKeyFingerprintCalculator();
            PGPObjectFactory pgpFact = new PGPObjectFactory(publicKeyStream, fingerprintCalculator);
            Object message = pgpFact.nextObject();
            // Compression is optional. A first packet of literal data goes straight to the check
            // below, while a compressed packet is opened and its first inner object is taken
            // instead.
            if (message instanceof PGPCompressedData) {
                PGPCompressedData cData = (PGPCompressedData) message;
                PGPObjectFactory pgpFactory = new PGPObjectFactory(cData.getDataStream(),
                        fingerprintCalculator);
                message = pgpFactory.nextObject();
            }
            bOut = new ByteArrayOutputStream();
            if (message instanceof PGPLiteralData) {
                PGPLiteralData ld = (PGPLiteralData) message;
                InputStream unc = ld.getInputStream();
                int ch;
                // Copies bytes until read returns -1. The whole stream must be consumed before
                // verify, which checks the integrity packet at the end of the data.
                while ((ch = unc.read()) >= 0) {
                    bOut.write(ch);
                }
            } else if (message instanceof PGPOnePassSignatureList) {
                throw new WrappedException(decodeString((short) (stringSeed - 4), ENCODED_STRINGS[44],
                        ENCODED_STRINGS[47]));
            } else {
                throw new WrappedException(decodeString((short) 117, ENCODED_STRINGS[32],
                        ENCODED_STRINGS[34]));
            }
            // Checked only after the plaintext has been read. If the integrity packet is missing
            // or its check fails, the method throws and the collected bytes are discarded.
            if (!pgpPublicKeyEncryptedData.isIntegrityProtected() || !pgpPublicKeyEncryptedData.verify()) {
                throw new WrappedException(decodeString((short) (ENCODED_STRINGS[166] + 1),
                        (byte) (stringSeed + 4), ENCODED_STRINGS[34]));
            }

        } catch (PGPException e) {
            throw new WrappedException(decodeString((short) 304, 41, ENCODED_STRINGS[80]), e);
        } catch (IOException e) {
            throw new WrappedException(decodeString((short) 304, 41, ENCODED_STRINGS[80]), e);
        }
        return bOut.toByteArray();
    }

    /**
     * Skips any leading objects until the first encrypted-data list. If the stream ends first, a
     * WrappedException is thrown; an IOException is also turned into one, but without its cause
     * attached.
     */
    private static PGPEncryptedDataList findEncryptedDataList(InputStream inputStream) {
        PGPObjectFactory pgpFac =
                new PGPObjectFactory(inputStream, new BcKeyFingerprintCalculator());
        Object object;
        try {
            object = pgpFac.nextObject();
            while (object != null) {
                if (object instanceof PGPEncryptedDataList) {
                    return (PGPEncryptedDataList) object;
                }
                object = pgpFac.nextObject();
            }
        } catch (IOException e) {
            throw new WrappedException(decodeString((short) 304, 41, ENCODED_STRINGS[80]));
        }
        throw new WrappedException(decodeString((short) 228, ENCODED_STRINGS[129],
                ENCODED_STRINGS[80]));
    }

    /**
     * Scans rings and then keys in collection order and returns the first key flagged for
     * encryption, so with several suitable keys the earliest wins. Parse failures become
     * WrappedException, while a ring with no such key gives IllegalArgumentException.
     */
    private static PGPPublicKey findEncryptionPublicKey(byte[] publicKey) {
        InputStream inputStream =
                new ByteArrayInputStream(publicKey);

        PGPPublicKeyRingCollection pgpPublicKeyRingCollection;
        try {
            inputStream = PGPUtil.getDecoderStream(inputStream);
            pgpPublicKeyRingCollection =
                    new PGPPublicKeyRingCollection(
                            inputStream, new BcKeyFingerprintCalculator());
        } catch (IOException e) {
            throw new WrappedException(decodeString((short) 278, 36, ENCODED_STRINGS[80]), e);
        } catch (PGPException e) {
            throw new WrappedException(decodeString((short) 278, 36, ENCODED_STRINGS[80]), e);
        }

        Iterator keyRingIter = pgpPublicKeyRingCollection.getKeyRings();
        while (keyRingIter.hasNext()) {
            PGPPublicKeyRing keyRing = (PGPPublicKeyRing) keyRingIter.next();
            Iterator keyIter = keyRing.getPublicKeys();
            while (keyIter.hasNext()) {
                PGPPublicKey key = (PGPPublicKey) keyIter.next();
                if (key.isEncryptionKey()) {
                    return key;
                }
            }
        }
        // Worked from the seed: 29 | 0xa2 is 191, and 191 & 0x59 gives 25 as the length key.
        short offset = (short) (stringSeed | 0xa2);
        throw new IllegalArgumentException(
                decodeString(offset, (byte) (offset & 0x59), ENCODED_STRINGS[40]));
    }

    /**
     * Parses the whole secret key ring on each call and returns null when keyId is absent.
     * Otherwise it unlocks that key with the passphrase. Parse failures and a wrong passphrase
     * become WrappedException, which ends the caller's search loop.
     */
    private static PGPPrivateKey extractPrivateKey(
            byte[] privateKey, long keyId, char[] passwordBytes) {
        try {
            InputStream inputStream =
                    new ByteArrayInputStream(privateKey);

            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(inputStream), new BcKeyFingerprintCalculator());

            PGPPrivateKey pgpPrivateKey = null;
            PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyId);
            if (pgpSecKey == null) {
                return null;
            }

            // The digest calculator provider and the key decryptor both use the decoded provider
            // name, and the decryptor is built around the caller's passphrase array.
            PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(
                    new JcaPGPDigestCalculatorProviderBuilder()
                            .setProvider(decodeString((short) ENCODED_STRINGS[166], (byte) (stringSeed | 0x20),
                                    ENCODED_STRINGS[44])).build())
                            .setProvider(decodeString((short) ENCODED_STRINGS[166], (byte) (stringSeed | 0x20),
                                    ENCODED_STRINGS[44])).build(passwordBytes);

            pgpPrivateKey = pgpSecKey.extractPrivateKey(decryptor);

            return pgpPrivateKey;
        } catch (PGPException e) {
            short offset = (short) ENCODED_STRINGS[44];
            throw new WrappedException(decodeString(offset, (byte) (offset | 0x25), ENCODED_STRINGS[80]), e);
        } catch (IOException e) {
            short offset = (short) ENCODED_STRINGS[44];
            throw new WrappedException(decodeString(offset, (byte) (offset | 0x25), ENCODED_STRINGS[80]), e);
        }
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(short offset, int lengthKey, int startKey) {
        // The output has 63 - lengthKey bytes, and the first is 83 - startKey. Each later byte
        // adds the table entry at offset + 4, offset + 5 and so on, minus 2. For example,
        // lengthKey 60 and startKey 18 give three bytes starting at 65, reading two table entries.
        // With a high byte of 0, each char is the byte's value in 0 to 255, and the result is
        // interned.
        int position = offset;
        int current = 83 - startKey;
        int length = 63 - lengthKey;
        int count = 0;
        position += 4;
        byte[] out = new byte[length];
        while (true) {
            out[count++] = (byte) current;
            if (count == length) {
                return new String(out, 0).intern();
            }
            current = current + ENCODED_STRINGS[position] - 2;
            position++;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged whatever its type. The
        // RuntimeException return type exists only so call sites can write throw rethrow(...).
        throw (T) thrown;
    }
}
