/*
 * Holds the fixed strings the help desk programs share: reply texts, mostly prefixed msg_, and the
 * keywords for commands and events. Everything is a public constant, so it is read directly
 * without creating an instance.
 */
package help.desk;

public class Constants {

	public static final String msg_OK = "OK";
	public final static String msg_INVALID = "INVALID COMMAND";
	public final static String msg_SEND_FAILED = "FAILED TO SEND";
	public final static String msg_INVALID_CREDENTIALS = "INVALID USER NAME/PASSWORD";
	/**
	 * Reply used when no help desk agent can take a user.
	 */
	public final static String msg_NO_HD_AVAILABLE = "NOAGENT";
	public final static String USER_TYPE = "USER-TYPE";
	public final static String MSG = "MSG";
	public final static String EXIT = "EXIT";
	public final static String ERROR = "ERROR";
	public final static String TRANSFER = "TRANSFER";
	public final static String TRANSFERED = "TRANSFERED";
	/**
	 * A single space character, unlike the word-like keywords around it.
	 */
	public final static String SEPARATOR = " ";
	public final static String ASSIGN = "ASSIGN-AD";
	public final static String GET_ALL_HD = "GET-ALL-HD";
	public final static String ALL_HD = "ALL-HD";
	public final static String REGISTRATION = "REGISTRATION";
	/**
	 * Short tags for the two user kinds; ChatWindow's hd flag picks between HD and AU.
	 */
	public final static String AU = "AU";
	public final static String HD = "HD";
	public final static String msg_INVALID_TOKEN = "INVALID TOKEN";
	public final static String DISCONNECTED = "DISCONNECTED";
	public final static String msg_HDDisconnected = "YOUR HD IS DISCONNECTED";
	public final static String msg_INVALID_CAPTCHA = "INVALID-CAPTCHA";
	public final static String NEW_HD_CONNECTION = "NEW-HD-CONNECTION";
	public final static String HD_Disconnected = "HD-DISCONNECTED";
	public final static String msg_INVALID_Transfer = "YOU-CANNOT-TRANSFER-HD-USER";
}
