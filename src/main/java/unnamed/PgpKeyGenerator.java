/*
 * Generates an OpenPGP key pair. generateKeyPair makes a 2048-bit key through JCA, using algorithm
 * and provider names from decode. toPgpPublicKey wraps the public half, and buildSecretKey
 * rebuilds the private half from its CRT parts. buildSecretKey then self-certifies the identity
 * with SHA-1 and encrypts the secret with CAST5 under the password. generate returns both encoded
 * keys; checked failures become WrappedException with the cause attached.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * Generates PGP Keys
 */
public final class PgpKeyGenerator
{
	private static final byte[] ENCODED = {
		25, 20, 4, 100, 14, -3, 16, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -14, 9, -3, 67, -82, -7, 17, -12,
		1, 4, 65, -77, 4, -22, -29, -10, -5, 5, -1, 66, -86, 3, 77, -73, 0, -11, 7, -15, 15, -21, 13, 67, -77, 4, -22,
		87, -82, 13, -10, -11
	};

	static
	{
		// Runs once when the class loads. Position 1 gives the provider top preference, and if a
		// provider of the same name is already installed the call returns -1 and changes nothing.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Generates PGP public and secret key.
	 *
	 * @param  identity
	 *         PGP user identity
	 * @param  password
	 *         password to protect secret key
	 *
	 * @return PgpKeyPair instance
	 */
	public static PgpKeyPair generate(final String identity, final char[] password)
	{
		try
		{
			// The key pair is generated first; buildSecretKey also creates the public key, so both
			// results come from this single secret key.
			final PGPSecretKey secretKey = buildSecretKey(identity, password,  generateKeyPair());
			// The public key taken from the secret key carries the identity certification made in
			// buildSecretKey.
			return new PgpKeyPair(
					secretKey.getEncoded(),
					secretKey.getPublicKey().getEncoded());
		}
		catch (IOException e)
		{
			// generate declares no checked exceptions, so every failure is rethrown as WrappedException, with
			// the cause attached.
			throw new WrappedException(decode(ENCODED[0],
					ENCODED[49],
					ENCODED[18]).intern(), e);
		}
	}

	private static KeyPair generateKeyPair()
	{
		KeyPairGenerator kpg;

		try
		{
			final byte seed = ENCODED[27];
			// Both algorithm and provider are named, so a missing provider raises
			// NoSuchProviderException instead of falling back to another.
			kpg = KeyPairGenerator.getInstance(decode(seed,
					seed,
					(byte) (29 - 1)).intern(), decode(ENCODED[18],
					ENCODED[18],
					(byte) -ENCODED[7]).intern());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new WrappedException(decode(ENCODED[0],
					ENCODED[49],
					ENCODED[18]).intern(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new WrappedException(decode(ENCODED[0],
					ENCODED[49],
					ENCODED[18]).intern(), e);
		}

		// The modulus is 2048 bits.
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static PGPSecretKey buildSecretKey(
			final String identity,
			final char[] password,
			final KeyPair kp)
	{
		final PGPPublicKey pgpKey = toPgpPublicKey(kp);

		// The cast requires a CRT-form private key; RSASecretBCPGKey is given d, p and q.
		final RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) kp.getPrivate();
		final RSASecretBCPGKey privateBcpgKey = new RSASecretBCPGKey(privateKey.getPrivateExponent(),
		                                                             privateKey.getPrimeP(),
		                                                             privateKey.getPrimeQ());
		// The private key reuses the public key's ID and packet, so the two halves of the PGP pair
		// match.
		final PGPPrivateKey privPgpKey = new PGPPrivateKey(pgpKey.getKeyID(), pgpKey.getPublicKeyPacket(),
		                                                   privateBcpgKey);
		final PGPKeyPair keyPair = new PGPKeyPair(pgpKey, privPgpKey);


		try
		{
			// SHA-1 serves both as the certification hash and as the checksum calculator for the
			// encrypted secret key.
			final PGPDigestCalculator calculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
			final JcaPGPContentSignerBuilder builder = new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1);

			final JcePBESecretKeyEncryptorBuilder keyEncryptorBuilder = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, calculator);
			final byte seey = ENCODED[18];
			// The null arguments mean the certification signature carries no hashed or unhashed
			// subpackets.
			return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPair,
			                        identity, calculator, null, null, builder,
			                        keyEncryptorBuilder.setProvider(decode(seey,
					                        seey,
					                        (byte) -ENCODED[7]).intern()).build(password));
		}
		catch (PGPException e)
		{
			throw new WrappedException(decode(ENCODED[0],
					ENCODED[49],
					ENCODED[18]).intern(), e);
		}
	}

	private static PGPPublicKey toPgpPublicKey(final KeyPair kp)
	{
		try
		{
			// The creation time is the current time, and it enters the OpenPGP fingerprint, so
			// every call produces a different key ID.
			return new JcaPGPKeyConverter().getPGPPublicKey(PGPPublicKey.RSA_GENERAL, kp.getPublic(), new Date());
		}
		catch (PGPException e)
		{
			// Unlike the other WrappedException sites, the third argument here is ENCODED[49]
			// shifted left by one, so decode reads from a different index.
			throw new WrappedException(decode(ENCODED[0],
					ENCODED[49],
					(byte) (ENCODED[49] << 1)).intern(), e);
		}
	}
	/**
	 * Builds a string of off + 2 bytes. The first byte is 83 - seed, and each next byte is the
	 * previous one minus ENCODED[index] minus 2, with index starting at 33 - key. For example, off
	 * 4 gives 6 bytes, and key 5 starts the reads at ENCODED[28].
	 */
	private static String decode(byte off, short seed, byte key) {
		byte[] out = new byte[off + 2];
		int index = 33 - key;
		key = (byte) (83 - seed);
		for (int i = 0; ; i++) {
			out[i] = key;
			if (i == out.length-1) {
				break;
			}
			key = (byte) (key - ENCODED[index++] - 2);
		}
		// With hibyte 0 each byte becomes one char of the same unsigned value.
		return new String(out, 0);
	}
}
