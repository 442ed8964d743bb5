package com.taldarel.mcpeaddons;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs requests to the API and resolves the URLs of files and images.
 * A token is the SHA-256 hex of the parts the caller passes, joined with ":", followed by ":" and
 * the key the server last handed out (prefs "NATIVE", key "SKEY"; "" before the first one).
 * URLs come back as given.
 */
public class Native {
  private static Native instance;

  private Native() {
  }

  public static Native getInstance() {
    if (instance == null) {
      instance = new Native();
    }
    return instance;
  }

  /**
   * The stored key, or before the server has handed one out, a key made from the app's
   * signature and the timestamp.
   */
  public String getSkey(int timestamp) {
    String skey = getStoredKey(Application.getAppContext());
    if (skey.length() > 0) {
      return skey;
    }
    return sha256Hex(GetSignature(Application.getAppContext()) + ":" + timestamp);
  }

  public String getToken(Context context, String[] params) {
    return sha256Hex(String.join(":", params) + ":" + getStoredKey(context));
  }

  /**
   * Same token as getToken, for callers without a context.
   */
  public String generateToken(String[] params) {
    return getToken(Application.getAppContext(), params);
  }

  /**
   * SHA-256 hex of the app's first signing certificate, or of its package name when the package
   * has none.
   */
  public String GetSignature(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = info.signatures;
      if (signatures != null && signatures.length > 0) {
        return sha256Hex(signatures[0].toCharsString());
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return sha256Hex(context.getPackageName());
  }

  public String resolveUrl(String url) {
    return url;
  }

  private String getStoredKey(Context context) {
    return context.getSharedPreferences("NATIVE", Context.MODE_PRIVATE).getString("SKEY", "");
  }

  private static String sha256Hex(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        hex.append(String.format("%02x", 0xFF & b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
  }
}
