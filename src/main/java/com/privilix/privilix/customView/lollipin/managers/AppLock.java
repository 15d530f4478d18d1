package com.privilix.privilix.customView.lollipin.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The passcode and the look of the lock screen. The passcode is kept as a SHA-256 hash with a
 * random salt, never as plain text.
 */
public class AppLock {

    private static final String PREFERENCES = "app_lock";
    private static final String KEY_SALT = "passcode_salt";
    private static final String KEY_HASH = "passcode_hash";

    private final SharedPreferences preferences;

    private int logoId;

    AppLock(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isPasscodeSet() {
        return preferences.contains(KEY_HASH);
    }

    /**
     * Stores a new passcode under a new salt; null removes the passcode.
     */
    public void setPasscode(String passcode) {
        if (passcode == null) {
            preferences.edit().remove(KEY_SALT).remove(KEY_HASH).apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        preferences.edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, Base64.encodeToString(hash(salt, passcode), Base64.NO_WRAP))
                .apply();
    }

    public boolean checkPasscode(String passcode) {
        String salt = preferences.getString(KEY_SALT, null);
        String stored = preferences.getString(KEY_HASH, null);
        if (salt == null || stored == null) {
            return false;
        }
        byte[] entered = hash(Base64.decode(salt, Base64.NO_WRAP), passcode);
        return MessageDigest.isEqual(entered, Base64.decode(stored, Base64.NO_WRAP));
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    /**
     * The app turns the "forgot passcode" link off; its lock screen has none, so nothing is kept.
     */
    public void setShouldShowForgot(boolean shouldShowForgot) {
    }

    private static byte[] hash(byte[] salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(passcode.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
