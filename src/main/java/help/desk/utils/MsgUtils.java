package help.desk.utils;

import help.desk.Constants;

/**
 * Builds protocol lines and carries binary data (the captcha image) as one hex line.
 */
public class MsgUtils {

  /**
   * Each part is followed by the separator, so a line always ends with one.
   */
  public static String formMSG(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      sb.append(part).append(Constants.SEPARATOR);
    }
    return sb.toString();
  }

  public static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  public static byte[] hexStringToByteArray(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
