package com.norvedor;

import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libAaa behind Aaa.GetString (the app's DRM), which the project
 * does not hold: a Robolectric shadow, registered in robolectric.properties. It decrypts nothing
 * and holds no licence, so a page downloaded under the files folder stays locked.
 */
@Implements(Aaa.class)
public class ShadowAaa {

    /** There is no native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * 3: the SHA-1 digest of the device's ANDROID_ID. 5: a /books.php request gives itself back as
     * the address to ask, an app asset its bytes, a file under the files folder an empty answer,
     * anything else null. 6: the fetched answer as it came. 7 and 8: an empty JSON object.
     */
    @Implementation
    protected static byte[] GetString(int Id, String noteId, String nsecId, String FilesDirPath, String assDirName, AssetManager mgr, String lang, Context context, byte[] fileToMem) {
        switch (Id) {
            case 3:
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    return MessageDigest.getInstance("SHA-1").digest(androidId.getBytes());
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            case 5:
                if (assDirName.contains("/books.php")) return assDirName.getBytes();
                try (InputStream asset = mgr.open(assDirName)) {
                    return asset.readAllBytes();
                } catch (IOException notAnAsset) {
                    return new File(FilesDirPath, assDirName).isFile() ? new byte[0] : null;
                }
            case 6:
                return fileToMem;
            case 7:
            case 8:
                return "{}".getBytes();
            default:
                return null;
        }
    }
}
