/*
 * Registers a JCA provider named AndroidKeyStore so code written for the Android keystore runs on
 * the JVM. Generator makes a 2048-bit RSA pair and files the private key with a one-certificate
 * chain in ENTRIES, under the alias taken from the KeyPairGeneratorSpec. Store answers lookups,
 * alias lists and deletes from the same map. Generating a pair is the only way to add an entry,
 * because every set method of Store throws. Nothing is written anywhere, so keys live only in this
 * process.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Key;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's "AndroidKeyStore" for the JVM: RSA key pairs generated with a KeyPairGeneratorSpec
 * are kept in memory under their alias. Robolectric has no keystore of its own.
 */
final class TestAndroidKeyStore {
    /**
     * Shared by every Generator and Store instance and keyed by alias. Nothing here clears it, so
     * keys stay until engineDeleteEntry removes them.
     */
    static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<String, KeyStore.PrivateKeyEntry>();

    /**
     * Adds the provider only if none named AndroidKeyStore exists yet. The lock keeps two
     * concurrent calls from both adding it.
     */
    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            // An anonymous subclass, because Provider's constructor is protected.
            Provider provider = new Provider("AndroidKeyStore", 1.0, "test keystore") {
            };
            // These entries map JCA type.algorithm names to class names.
            // KeyStore.getInstance("AndroidKeyStore") and KeyPairGenerator.getInstance("RSA",
            // "AndroidKeyStore") build Store and Generator by reflection, which needs both to be
            // public with no-argument constructors.
            provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
            provider.put("KeyPairGenerator.RSA", Generator.class.getName());
            // addProvider puts the provider last in preference order, so a getInstance("RSA") that
            // names no provider still gets an earlier-registered RSA implementation.
            Security.addProvider(provider);
        }
    }

    /**
     * The certificate holds nothing but the public key. It exists because a PrivateKeyEntry needs
     * a non-empty chain whose first certificate has a public key of the same algorithm as the
     * private key. getEncoded gives the key's encoding, not a certificate encoding.
     */
    static final class PublicOnlyCertificate extends Certificate {
        private final PublicKey key;

        PublicOnlyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "certificate of " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            // Returning the generated RSA public key is what lets the PrivateKeyEntry constructor
            // accept this chain.
            return key;
        }
    }

    /**
     * alias is set only by the spec form of initialize. If only the keysize form was called, the
     * pair is filed under a null alias, which HashMap accepts.
     */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any spec other than a KeyPairGeneratorSpec ends in ClassCastException.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The provider is named here, so the lookup cannot resolve back to this Generator.
                // The key size is fixed at 2048 whatever the spec asked for.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                // Filed under the map's lock, the same lock engineGetEntry takes.
                synchronized (ENTRIES) {
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                            new Certificate[]{new PublicOnlyCertificate(pair.getPublic())}));
                }
                return pair;
            } catch (Exception e) {
                // generateKeyPair declares no checked exceptions, so any failure, such as the
                // named provider being absent, is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            synchronized (ENTRIES) {
                return ENTRIES.get(alias);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the current time on every call, not the time the pair was generated.
            return new Date();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing keys or certificates is not supported.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Removing an alias that is not there does nothing.
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias holds a key entry, so this matches engineContainsAlias, and
            // engineIsCertificateEntry is always false.
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * store and load do nothing, so load(null) always succeeds and the contents stay in
         * memory.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

}
