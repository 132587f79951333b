/*
 * Restores bundled assets that are stored encrypted as "<name>.enc". getAsset reads the whole
 * asset, and convert splits off the leading 16-byte IV. decrypt then runs AES/CBC/PKCS5Padding
 * with the key object returned by the native getKeySpec. The plaintext is written under the app
 * cache directory using the name without the suffix. That file is reused on later calls until
 * removeAll deletes the directory's entries.
 */
package jp.valdefen.libs.alarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AlarmConverter {
    private final static String TAG = "AlarmConverter";
    private final static int IV_LENGTH = 16;
    private static final String dirName = "sdir";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    static {
        // Runs at class initialization, before any call to getKeySpec can happen; if the library
        // is missing, class initialization fails.
        System.loadLibrary("alarmconverter");
    }

    /**
     * Returns the restored file, or null if the cache directory cannot be used or reading,
     * decrypting or writing fails.
     */
    public static File getAsset(Context context, String filename) {
        File ret = null;

        do {
            File tmpdir = getCacheDir(context);
            if (tmpdir == null) {
                break;
            }

            File tmpfile = new File(tmpdir, filename);
            // An existing file is returned as it is, without checking its contents, so it stays
            // until removeAll deletes it.
            if (tmpfile.exists()) {
                Log.e(TAG, "already exists.");
                ret = tmpfile;
                break;
            }

            try (AssetFileDescriptor afd = context.getAssets().openFd(filename + ".enc");
                 DataInputStream bis = new DataInputStream(new BufferedInputStream(afd.createInputStream()))) {
                // The buffer is sized from the asset's declared length; readFully throws
                // EOFException if fewer bytes arrive, and the catch below turns that into null.
                byte[] encData = new byte[(int)afd.getDeclaredLength()];
                bis.readFully(encData);
                byte[] decData = convert(encData);
                // No file is written when decryption fails, so a later call tries again.
                if (decData == null) {
                    break;
                }
                try (FileOutputStream fos = new FileOutputStream(tmpfile)) {
                    fos.write(decData);
                }
                ret = tmpfile;
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }

            Log.e(TAG, "convert done. filename=" + filename);
        } while (false);

        return ret;
    }

    /**
     * Deletes each entry directly inside the directory; File.delete does not remove a non-empty
     * subdirectory and reports failure only through its ignored return value.
     */
    public static void removeAll(Context context) {
        File tmpdir = getCacheDir(context);

        String[] files = tmpdir.list();
        for (int i = 0; i < files.length; i++) {
            new File(tmpdir, files[i]).delete();
        }
    }

    /**
     * Returns the "sdir" folder inside the app cache directory, creating it one level deep with
     * mkdir; returns null if a non-directory already uses that name or creation fails.
     */
    private static File getCacheDir(Context context) {
        File ret = null;

        do {
            File cacheDir = context.getCacheDir();
            File dir = new File(cacheDir, dirName);
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    Log.e(TAG, dir + " already exists but not directory.");
                    break;
                }
            }
            else if (!dir.mkdir()) {
                Log.e(TAG, "Failed to mkdir: " + dir);
                break;
            }

            ret = dir;
        } while (false);

        return ret;
    }

    /**
     * The encrypted layout is 16 IV bytes followed by the ciphertext; for example, a 48-byte asset
     * gives a 16-byte IV and 32 bytes passed to decrypt.
     */
    private static byte[] convert(byte[] encData) {
        byte[] ret = null;

        do {
            SecretKeySpec keySpec = (SecretKeySpec)getKeySpec();
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(encData, 0, iv, 0, iv.length);
            byte[] data = new byte[encData.length - iv.length];
            System.arraycopy(encData, iv.length, data, 0, data.length);

            ret = decrypt(data, keySpec, iv);
            if (ret == null) {
                Log.e(TAG, "Failed to decrypt.");
                break;
            }
        } while (false);

        return ret;
    }


    /**
     * Returns the plaintext or null; a wrong key or altered data usually shows up as
     * BadPaddingException when the padding is checked, and that is caught here.
     */
    public static byte[] decrypt(byte[] data, Key keySpec, byte[] iv) {
        byte[] ret = null;

        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            ret = cipher.doFinal(data);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Implemented in the loaded native library; convert casts its result to SecretKeySpec.
     */
    public static native Object getKeySpec();
}
