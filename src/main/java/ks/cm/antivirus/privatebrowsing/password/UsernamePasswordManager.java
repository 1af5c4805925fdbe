/*
 * Stores website credentials through PasswordDatabase and protects password values with an RSA key
 * pair held in the Android keystore. Creating the singleton fetches the keystore and makes sure
 * the key pair exists. encrypt encrypts a string with the public key from the pair's certificate
 * and Base64-encodes it; decrypt reverses this with the private key. getCredentials decrypts the
 * second element of what the database returns, while savePassword hands the password to the
 * database as given. Crypto failures are logged and turned into null or false rather than thrown.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.debug.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.chromium.base.ThreadUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UsernamePasswordManager {

    /**
     * The key pair is generated and looked up under this alias. Changing it makes ensureKeyPair
     * create a new key, and values encrypted under the old key can no longer be decrypted.
     */
    static final String PRIVATE_BROWSING_USERPASSWORD_KEY_ALIAS = "cmsecurity_privatebrowsing_userpassword_key";

    public static UsernamePasswordManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Stays null when the keystore provider is unavailable; every crypto method then returns false
     * or null.
     */
    private KeyStore keyStore = null;
    private static class InstanceHolder {
        private final static UsernamePasswordManager instance = new UsernamePasswordManager();
    }

    private final Context context;

    private UsernamePasswordManager() {
        // Needs a live BrowserActivity instance when getInstance is first called; only its
        // application context is kept.
        context = BrowserActivity.getInstance().getApplicationContext();

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            if (DebugLog.enabled) {
                DebugLog.log("UsernamePasswordManager", "Failed to get an instance of KeyStore" + e);
            }
        }

        // The result is ignored, so a failed key setup shows up later as null from encrypt and
        // decrypt.
        ensureKeyPair();
    }


    /**
     * Returns true when the key pair already exists or was just created. The do/while(false) lets
     * break exit early. A null keystore breaks with false, success breaks before the failure line,
     * and any caught exception falls through to set false.
     */
    private boolean ensureKeyPair() {

        boolean ret = true;
        do {
            if(null == keyStore){
                ret = false;
                break;
            }

            try {
                // Create new key if needed

                keyStore.load(null);

                // The keystore is loaded with no stream just above, which AndroidKeyStore requires
                // before any lookup.
                if (!keyStore.containsAlias(PRIVATE_BROWSING_USERPASSWORD_KEY_ALIAS)) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The generated certificate is valid from now until one year later.
                    end.add(Calendar.YEAR, 1);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(PRIVATE_BROWSING_USERPASSWORD_KEY_ALIAS)
                            .setSubject(new X500Principal("CN=PrivateBrowsingUsernamePassword," +
                                    " O=Example Labs, C=CN"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime()).setEndDate(end.getTime())
                            .build();
                    generator.initialize(spec);
                    // The returned pair is discarded because the key is stored under the alias and
                    // later calls fetch it from there.
                    generator.generateKeyPair();
                }

                break;
            } catch (IOException | NoSuchAlgorithmException | CertificateException
                    | KeyStoreException | NoSuchProviderException
                    | InvalidAlgorithmParameterException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to create key" + e);
                }
            } catch(IllegalArgumentException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to create key" + e);
                }
            } catch(IllegalStateException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to create key" + e);
                }
            } catch(NullPointerException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to create key" + e);
                }
            } catch(RuntimeException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to create key" + e);
                }
            }
            ret = false;
        } while(false);

        return ret;
    }


    /**
     * Reverses encrypt: it Base64-decodes the input, decrypts it with the private key and builds a
     * String with the platform default charset. Returns null when the keystore or entry is missing
     * or a caught crypto exception occurs.
     */
    private String decrypt(String encryptedData) {
        String ret = null;

        do {
            // Access the private key

            KeyStore.PrivateKeyEntry entry = null;
            if(null == keyStore){
                break;
            }

            try {
                try {
                    // getEntry returns null for an absent alias, and the check below turns that
                    // into a null result.
                    entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(PRIVATE_BROWSING_USERPASSWORD_KEY_ALIAS, null);
                } catch(NullPointerException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to get private key entry" + e);
                    }
                } catch(RuntimeException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to get private key entry" + e);
                    }
                }

                if (null == entry) break;
                PrivateKey privateKey = entry.getPrivateKey();

                // Get a cipher and decrypt the data
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Must use the same transformation as encrypt. RSA with PKCS#1 padding handles a
                // single block, so the whole ciphertext goes through one doFinal.
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                try {
                    byte[] decryptedData = cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT));
                    ret = new String(decryptedData);
                } catch (IllegalBlockSizeException
                        | BadPaddingException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to decrypt string" + e);
                    }
                }
            } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException
                    | KeyStoreException | UnrecoverableEntryException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to decrypt string" + e);
                }
            }
        } while(false);
            
        return ret;
    }


    /**
     * Returns the Base64 text of the RSA ciphertext. Returns null for null input, a missing
     * keystore or entry, or any caught exception. Base64.DEFAULT inserts line breaks, which
     * decrypt's matching flag accepts.
     */
    public String encrypt(String data) {
        String ret = null;

        do {
            if(null == keyStore){
                break;
            }

            if (null == data) {
                break;
            }

            // Access the public key
            KeyStore.PrivateKeyEntry entry = null;
            try {
                try {
                    entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(PRIVATE_BROWSING_USERPASSWORD_KEY_ALIAS, null);
                } catch(NullPointerException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to get private key entry" + e);
                    }
                } catch(RuntimeException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to get private key entry" + e);
                    }
                }

                if (null == entry) break;
                // Encryption needs only the public key, taken from the certificate stored with the
                // private key entry.
                PublicKey publicKey = entry.getCertificate().getPublicKey();

                // Get a cipher and encrypt the data
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                try {
                    // The UTF-8 bytes are encrypted in one doFinal call, so the input must fit
                    // within a single RSA block.
                    byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
                    ret = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                } catch (IllegalBlockSizeException
                        | BadPaddingException | UnsupportedEncodingException e) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UsernamePasswordManager", "Failed to encrypt string" + e);
                    }
                }
            } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException
                    | UnrecoverableEntryException | KeyStoreException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("UsernamePasswordManager", "Failed to encrypt string" + e);
                }
            }
        }while(false);

        return ret;
    }


    /**
     * Returns false without touching the database when userName or password is null. Any entry for
     * url is deleted first and the new one saved afterwards; the delete's result is ignored.
     */
    public boolean savePassword(String url,String userName, String password) {
        boolean ret = false;
        do{
            if(userName == null||password == null) break;
            PasswordDatabase.getInstance(context).deletePassword(url);
            boolean savePasswordResult = PasswordDatabase.getInstance(context).savePassword(url, userName, password);
            // The toast appears only when saving succeeded and the save-password setting index is
            // 0. Posting it keeps the toast on the UI thread, whatever thread calls this method.
            if(savePasswordResult&& PrefSettingsModel.getInstance().getSavePasswordIndex()==0){
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(BrowserActivity.getInstance().getApplicationContext(), R.string.save_password_is_saved);
                    }
                });
            }
            ret = savePasswordResult;
        }while (false);
        return ret;
    }


    public boolean deleteAllCredentials(){
        return PasswordDatabase.getInstance(context).clearPasswords();
    }

    /**
     * Returns the database's array with element 1 decrypted in place, or null when the lookup
     * gives null or element 1 is null. If decryption fails, element 1 becomes null but the array
     * is still returned.
     */
    public String[] getCredentials(String url) {
        String[] result = PasswordDatabase.getInstance(context).getUsernamePassword
                (url);
        if(result!=null && result[1]!= null ){
            result[1] = decrypt(result[1]);
        }else{
            result = null;
        }
        return result;
    }

    public boolean deleteCredentials(String url) {
        return PasswordDatabase.getInstance(context).deletePassword(url);
    }
}
