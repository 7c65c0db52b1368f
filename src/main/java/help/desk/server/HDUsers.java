/*
 * Holds a fixed in-memory table of help desk accounts, filled once by the static initializer,
 * mapping each user name to a pair of salt and stored hash. isValidPassword combines the
 * client-supplied value with the account's salt through PasswordUtil.getKeptPassword and compares
 * the result with the stored hash; contains only tests whether the name is listed. ServerProtocol
 * uses contains to keep anonymous users off help desk names and isValidPassword during help desk
 * login.
 */
package help.desk.server;

import help.desk.utils.Pair;
import help.desk.utils.PasswordUtil;

import java.util.Hashtable;

public class HDUsers {
  /**
   * Hashtable is synchronized; it is written only during class initialization and afterwards only
   * read, from many client threads.
   */
  private static final Hashtable<String, Pair<String, String>> existedHD = new Hashtable<String, Pair<String, String>>();

  static {
    // Each entry is name, salt, stored hash; the client's value is never stored, only compared
    // after salting here.
    addHDUser("testHD", "d5b5fe72-5c99-4715-90c2-8f217c3b264c", "424e4ff3b25a96f15b9e6b4271eb650");
    addHDUser("testHD1", "c57b3a0e-4570-4fb8-8b7a-96f3879488fc", "62bea058820643f5216d61340e514118");
    addHDUser("testHD2", "e3f9029e-e1a2-491e-8896-753f882c9610", "c3eff562ad07a0ea5e6aad4124428568");
    addHDUser("testHD3", "c1dc5ec4-944c-42e7-94fd-13168428c2d6", "bcb68af84e1ac2c15ed1061b71ad3c54");
    addHDUser("testHD4", "5cd8cdaa-b570-4d76-9565-0be40f2946fb", "f47aee681888d782e4a664fcf2e9060d");
    addHDUser("testHD5", "03b12e4f-93ab-4d88-807b-50134b2a2e96", "c0447637f89c0debd744b8d6280328de");
    addHDUser("testHD6", "ef7937a2-b666-493a-992b-9e0ee6242941", "83a92f5025dd5158301621fb12142fb0");
    addHDUser("testHD7", "cccfd294-7d7e-4eab-abd8-a9499f2058fe", "b9ed657b67c77ba8e9065c705d127dbd");
    addHDUser("testHD8", "85149494-1920-4a52-a74c-35885c154fa6", "cc0ab68f0a83eb5e9f4653ebc4d9bf4b");
    addHDUser("testHD9", "9c0b1918-e8f0-4b98-842c-67d9da2d53b1", "4cd994874fae254b9d8cea4e1eb122a6");
    addHDUser("testHD10", "88181e11-75ba-429f-8fd8-6c8bd163a7a1", "7c8ab346b68699641ce048fd74404b7d");
    // Accounts whose passwords the README gives.
    addHDUser("agent1", "845485dc-1b5a-450e-aa4b-a404a9e5283a", "e83cb6e494e867f1079d2087a4517007");
    addHDUser("agent2", "daa2c79f-f40f-493a-9699-17a825858342", "b71a8c1ae7fcfdb3e440969def0240b2");
    addHDUser("agent3", "24c2a5fc-0c1b-42a1-9032-1ba5a56d2082", "d113da8f78a23c05eb5a48ae17df8fce");
  }

  /**
   * Adding a name a second time replaces its earlier pair.
   */
  private static void addHDUser(String userName, String salt, String keptPassword) {
    Pair<String, String> passwordPair = new Pair<String, String>(salt, keptPassword);
    existedHD.put(userName, passwordPair);
  }

  /**
   * An unknown name returns false without hashing; the match is an exact String.equals, so case in
   * the stored hash matters.
   */
  public static boolean isValidPassword(String userName, String userMD5Password) {
    boolean res = false;
    Pair<String, String> passwordPair = existedHD.get(userName);
    if (passwordPair != null) {
      String keptPassword = passwordPair.getSecond();
      String salt = passwordPair.getFirst();
      String userHashedPassword = PasswordUtil.getKeptPassword(salt, userMD5Password);
      if (keptPassword.equals(userHashedPassword)) {
        res = true;
      }
    }
    return res;
  }

  public static boolean contains(String userName) {
    return existedHD.containsKey(userName);
  }
}
