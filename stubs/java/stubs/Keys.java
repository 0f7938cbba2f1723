/*
 * Stand-in for the phone's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps its EC and AES keys in memory and leaves the cryptography to the
 * JDK. An EC key made with user authentication signs only after the phone's prompt authorized
 * it, once per authorization. Installed by the start command and the tests, never by the app.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Maps the JCA names asked of the AndroidKeyStore provider onto four inner classes sharing the
 * static keys map: the generators fill it, Store reads it, and Signer signs with the Held keys
 * found there. The app reaches this provider only after install has registered it.
 */
public final class Keys extends Provider {
    /** alias: a KeyPair whose private half is a Held key, or a SecretKey */
    static final Map<String, Object> keys = new ConcurrentHashMap<>();
    /** Set by the phone's prompt when the user confirms; one signature spends it. */
    public static volatile boolean authorized;

    public Keys() {
        super("AndroidKeyStore", "1", "phone keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Pairs.class.getName());
        put("KeyGenerator.AES", Secrets.class.getName());
        put("Signature.SHA256withECDSA", Signer.class.getName());
    }

    /** A new phone: no keys, and the provider of this sandbox's classes. */
    public static void install() {
        keys.clear(); authorized = false;
        Security.removeProvider("AndroidKeyStore"); Security.addProvider(new Keys());
    }

    static final class Held implements PrivateKey {
        final PrivateKey key; final boolean user;
        Held(PrivateKey key, boolean user) { this.key = key; this.user = user; }
        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Pairs extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { this.spec = (KeyGenParameterSpec) spec; }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                gen.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = gen.generateKeyPair();
                // Android's generator honours the spec's key size or curve, purposes and digests,
                // but this one ignores them and always makes a P-256 key, keeping only the
                // user-authentication flag.
                pair = new KeyPair(pair.getPublic(), new Held(pair.getPrivate(), spec.isUserAuthenticationRequired()));
                keys.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Secrets extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { this.spec = (KeyGenParameterSpec) spec; }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator gen = KeyGenerator.getInstance("AES"); gen.init(256);
                // This is a plain JDK key of 256 bits, whatever size the spec asks, and its
                // getEncoded gives the key bytes. Android keystore keys honour the requested size
                // and give null there, since their material stays inside.
                SecretKey key = gen.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Signer extends SignatureSpi {
        Held held; Signature real;
        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof Held)) throw new InvalidKeyException();
            held = (Held) key;
            try { real = Signature.getInstance("SHA256withECDSA"); real.initSign(held.key); } catch (Exception e) { throw new InvalidKeyException(e); }
        }
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { throw new InvalidKeyException(); }
        @Override protected void engineUpdate(byte b) throws SignatureException { real.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { real.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException {
            // Authorization here is one global flag, spent by the next signature of any
            // user-authenticated key. On Android it is bound to the one operation held by the
            // prompt's CryptoObject.
            if (held.user && !authorized) throw new SignatureException("user not authenticated");
            if (held.user) authorized = false;
            return real.sign();
        }
        @Override protected boolean engineVerify(byte[] sig) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected void engineSetParameter(String name, Object value) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected Object engineGetParameter(String name) { throw new UnsupportedOperationException(); }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object key = keys.get(alias);
            return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            if (!(keys.get(alias) instanceof KeyPair)) return null;
            PublicKey key = ((KeyPair) keys.get(alias)).getPublic();
            // This is not a real X.509 certificate: getEncoded gives the bare public key encoding
            // and verify throws. Android's store gives a self-signed certificate instead.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return key.getEncoded(); }
                @Override public void verify(PublicKey signer) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey signer, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return "phone key " + alias; }
                @Override public PublicKey getPublicKey() { return key; }
            };
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{engineGetCertificate(alias)}; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream in, char[] password) {}
    }
}
