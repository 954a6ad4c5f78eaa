/*
 * Stand-in for the device's Android keystore (see README): a JCA provider named
 * "AndroidKeyStore" that makes AES keys from a KeyGenParameterSpec and keeps them in memory under
 * their alias. Robolectric has no such provider; the tests and the start command install this one
 * with install(), the app never does.
 */
package it.mivafen.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Replaces any earlier copy, so each test sandbox uses its own class. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    /**
     * The stream and password are ignored. Keys live only in this class's static map, so unlike
     * the device keystore they vanish when the process ends.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Importing a key throws here, whereas the Android keystore accepts imported keys through
     * setEntry with KeyProtection.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      // A plain SecretKeySpec exposes its bytes, unlike Android keystore keys. The spec's purposes
      // and block modes are not enforced on use.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
