package help.desk.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The client sends the MD5 of the password; the server keeps the MD5 of the salt joined to it.
 */
public class PasswordUtil {

  /**
   * MD5 as lower case hex, without leading zeros.
   */
  public static String getMD5String(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
      return new BigInteger(1, digest).toString(16);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getKeptPassword(String salt, String md5Password) {
    return getMD5String(salt + md5Password);
  }

  /**
   * A fresh random UUID: hex digits and hyphens only, so it is also safe as a session token in a
   * regular expression.
   */
  public static String getSalt() {
    return UUID.randomUUID().toString();
  }
}
