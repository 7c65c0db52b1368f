package help.desk.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class ChatWindow extends JPanel {
	private final static Logger log = Logger.getLogger(ChatWindow.class);
	/**
	 * Tabbed pane of GUI
	 */
	protected static JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * List of HD users panel
	 */
	private static JPanel listPanel = new JPanel();

	/**
	 * Members for reference
	 */
	private static String username;
	private static ClientProtocol cp;
	private static GuiController gc;

	/**
	 * Info about current open chat windows
	 */
	private static boolean hdUser;
	protected static ArrayList<String> openTabs = new ArrayList<String>();
	private static Set<String> listOfHdUsers;
	protected static HashMap<String, JTextPane> nameToChat = new HashMap<String, JTextPane>();
	protected static HashMap<String, JButton> nameToButton = new HashMap<String, JButton>();
	protected static HashMap<String, JButton> nameToTransfer = new HashMap<String, JButton>();

	/**
	 * Styles for chat window
	 */
	protected static String IN_STYLE = "incoming";
	protected static String OUT_STYLE = "outgoing";
	protected static String REG_STYLE = "regular";
	protected static String SYS_STYLE = "system";

	/**
	 * Pattern used for validating a message
	 */
	private static Pattern patternWhiteList = Pattern.compile("^[\\p{Alnum}\\p{Punct}\\p{Blank}]*$");
	private static Pattern replace = Pattern.compile("[\\n\\r]|(\\r\\n)");

	/**
	 * Format of the time for time stamps in chat window
	 */
	protected static Format format = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Constructor
	 *
	 * @param username
	 *        name of current user
	 * @param cp
	 *        client protocol reference
	 * @param hd
	 *        true if hd user, false if au user
	 * @param gc
	 *        guicontroller reference
	 */
	public ChatWindow(String username, ClientProtocol cp, boolean hd, GuiController gc) {
		ChatWindow.username = username;
		ChatWindow.cp = cp;
		hdUser = hd;
		ChatWindow.gc = gc;

		listOfHdUsers = Collections.synchronizedSet(new HashSet<String>());

		// pretty up the gui
		tabbedPane.setPreferredSize(new Dimension(550, 600));
		this.add(tabbedPane);
		this.add(listPanel);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}

	/**
	 * initialize controls and initial text in chat window
	 */
	@SuppressWarnings("serial")
	protected void makeNewTab(final String tabName) {
		// reset list of hd if hd user
		refreshList();

		// create panel
		JComponent panel = new JPanel();


		// create text pane for viewing chat history
		final JTextPane txtChat = new JTextPane();
		txtChat.setPreferredSize(new Dimension(475, 400));
		txtChat.setEditable(false);

		// create chat styles for chat window
		StyledDocument styleDoc = txtChat.getStyledDocument();
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style regular = styleDoc.addStyle(REG_STYLE, def);

		// create outgoing chat style
		Style s = styleDoc.addStyle(OUT_STYLE, regular);
		StyleConstants.setForeground(s, Color.BLUE);
		StyleConstants.setBold(s, true);

		// create incoming chat style
		s = styleDoc.addStyle(IN_STYLE, regular);
		StyleConstants.setForeground(s, Color.RED);
		StyleConstants.setBold(s, true);

		// create system message style
		Style sysStyle = styleDoc.addStyle(SYS_STYLE, regular);
		StyleConstants.setForeground(sysStyle, Color.gray);
		StyleConstants.setBold(sysStyle, true);

		// add initial system message, everyone is supposed to get it
		try {
			displayWithStyle(styleDoc, "SYSTEM MSG", "Welcome to the Chat", SYS_STYLE, SYS_STYLE);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		// create message box to type messages
		final JTextPane txtMsg = new JTextPane();
		txtMsg.setPreferredSize(new Dimension(400, 100));

		// create panels for buttons
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(0, 1));
		// create submit button
		final JButton btnSubmit = new JButton("Submit");
		btnSubmit.addActionListener(new ActionListener() {
			private String message;

			public void actionPerformed(ActionEvent evt) {
				message = txtMsg.getText();
				if (!message.trim().isEmpty()) {
					String chattingWith = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
					// send message and display it
					boolean sent = sendMessage(chattingWith, message);
					if (sent) {
						StyledDocument doc = txtChat.getStyledDocument();
						// display message only if they are not a space character.
						try {
							if (message.contains("\n")) {
								String messages[] = message.split("\n");
								for (int i = 0; i < messages.length; i++) {
									if (!messages[i].trim().isEmpty()) {
										displayWithStyle(doc, username, messages[i].trim(), OUT_STYLE, REG_STYLE);
									}
								}
							} else {
								displayWithStyle(doc, username, message.trim(), OUT_STYLE, REG_STYLE);
							}
						} catch (BadLocationException e) {
							e.getStackTrace();
						}

						// reset the box to type msg so next can be entered
						txtMsg.setText("");
					} else {
						JOptionPane.showMessageDialog(new JFrame(), "Invalid characters were detected. Please remove them to send the message.");
					}
				}
			}
		});

		// add submit button to GUI
		buttonPanel.add(btnSubmit);

		// if HD user, allow transfer and close
		if (hdUser) {

			// add transfer button to convo
			final JButton btnTransfer = new JButton("Transfer");
			btnTransfer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					refreshList();
					// disable button
					final String chattingWith = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
					if (listOfHdUsers.contains(chattingWith)) {

						if (nameToTransfer.containsKey(chattingWith)) {
							nameToTransfer.get(chattingWith).setEnabled(false);
						}
					} else {
						if (!listOfHdUsers.isEmpty()) {
							// ask user who they want to transfer to
							final JFrame transferFrame = new JFrame();
							final JPanel transferPanel = new JPanel();
							final JLabel lblTransferWho = new JLabel("Transfer " + chattingWith + " to:");


								String[] hdUserNames =
										java.util.Arrays.copyOf(listOfHdUsers.toArray(), listOfHdUsers.toArray().length, String[].class);
								ArrayList<String> tempArrayList = new ArrayList<String>();
								for (int i = 0; i < hdUserNames.length; i++) {
									if (!hdUserNames[i].equals(chattingWith)) {
										tempArrayList.add(hdUserNames[i]);
									}
								}
								String[] tempArray = new String[tempArrayList.size()];
								for (int i = 0; i < tempArrayList.size(); i++) {
									tempArray[i] = tempArrayList.get(i);
								}
								final JList lstListOfHdUsers = new JList(tempArray);
							lstListOfHdUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
							lstListOfHdUsers.setLayoutOrientation(JList.HORIZONTAL_WRAP);
							JScrollPane listScroller = new JScrollPane(lstListOfHdUsers);
							final JButton btnOk = new JButton("OK");
							btnOk.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									if (lstListOfHdUsers.getSelectedIndex() != -1) {
										String selectedUser = (String) lstListOfHdUsers.getSelectedValue();
										String transferredUser = chattingWith;
										cp.transferUser(transferredUser, selectedUser);
										transferFrame.dispose();
										tabbedPane.remove(tabbedPane.indexOfTab(transferredUser));
										removeTraceOfUser(transferredUser);
									}
								}
							});
							transferPanel.setLayout(new BoxLayout(transferPanel, BoxLayout.PAGE_AXIS));
							transferPanel.add(lblTransferWho);
							transferPanel.add(listScroller);
							transferPanel.add(btnOk);

							// add
							transferPanel.setPreferredSize(new Dimension(300, 500));
							transferFrame.add(transferPanel);
							transferFrame.pack();
							transferFrame.setVisible(true);
						} else {
							JOptionPane.showMessageDialog(new JFrame(), "There is no other HD user to transfer to.");
						}

					}
				}
			});

			// add close button to close convo
			final JButton btnClose = new JButton("Close");
			btnClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// remove tab
					String curTabName = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
					openTabs.remove(curTabName);
					nameToChat.remove(curTabName);
					nameToButton.remove(curTabName);
					nameToTransfer.remove(curTabName);
					tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
				}
			});

			// add to maps
			nameToTransfer.put(tabName, btnTransfer);

			// add buttons to gui, no transfer button when the tab is made for a hd user
			if (listOfHdUsers.contains(tabName)) {
				// don't add transfer button
			} else {
				buttonPanel.add(btnTransfer);
			}
			buttonPanel.add(btnClose);
		}

		// add scroller for text pane and message box
		JScrollPane jsp = new JScrollPane(txtChat);
		JScrollPane scrollPane = new JScrollPane(txtMsg);


		// add everything to the panel
		panel.add(jsp);
		panel.add(scrollPane);
		panel.add(buttonPanel);

		// add newly created panel to the tabbed pane
		tabbedPane.addTab(tabName, panel);

		if (!openTabs.contains(tabName))
			openTabs.add(tabName);

		// add name..chat pane relationship to hash map
		nameToChat.put(tabName, txtChat);
		nameToButton.put(tabName, btnSubmit);
	}

	/**
	 * Helper method to insert text into window with particular style
	 *
	 * @param doc
	 * @param from
	 * @param message
	 * @param style1
	 * @param style2
	 * @throws BadLocationException
	 */
	private void displayWithStyle(StyledDocument doc, String from, String message, String style1, String style2)
			throws BadLocationException {
		Date dateValue = new Date(System.currentTimeMillis());
		doc.insertString(doc.getLength(), String.format("%s %s: ", format.format(dateValue), from),
				doc.getStyle(style1));
		doc.insertString(doc.getLength(), String.format("%s\n", message), doc.getStyle(style2));
	}

	/**
	 * request the hd user list if the current user is a hd user
	 */
	protected void refreshList() {
		if (gc.isHDuser()) {
			cp.getAllHd();
		}
	}

	/**
	 * send message
	 *
	 * @param destUser
	 * @param message
	 */
	protected boolean sendMessage(String destUser, String message) {
		Matcher newLineMatcher = replace.matcher(message);
		String messageWithoutNewLine = newLineMatcher.replaceAll(" ");

		Matcher matcher = patternWhiteList.matcher(messageWithoutNewLine);
		boolean valid = matcher.matches();

		if (valid)
			cp.sendMessage(destUser, messageWithoutNewLine);

		return valid;
	}

	/**
	 * handle incoming messages
	 *
	 * @param fromUN
	 * @param message
	 */
	protected void receiveMessage(String fromUN, String message) {
		// if sender is not present in tabs, create new tab
		if (!nameToChat.containsKey(fromUN)) {
			makeNewTab(fromUN);
		}
		// everytime new message is received, existing window for fromUN shall be made activated for input
		nameToButton.get(fromUN).setEnabled(true);

		// for hd user transfer button shall be activated everytime new message is received for fromUN
		if (!listOfHdUsers.contains(fromUN)) {
			if (hdUser && nameToTransfer.containsKey(fromUN)) {
				nameToTransfer.get(fromUN).setEnabled(true);
			}
		} else {
			nameToTransfer.get(fromUN).setEnabled(false);
		}
		
		// get the chat window
		JTextPane txtTargetChat = nameToChat.get(fromUN);

		// display message
		StyledDocument doc = txtTargetChat.getStyledDocument();
		try {
			displayWithStyle(doc, fromUN, message, IN_STYLE, REG_STYLE);
		} catch (BadLocationException e) {
			log.error("ChatWindwo: cannot display msg with style", e);
		}

	}

	/**
	 * transfer current user to given hd user
	 *
	 * @param auid
	 * @param hdid
	 */
	protected void transferUser(String auid, String hdid) {
		cp.transferUser(auid, hdid);
		openTabs.remove(auid);
		nameToChat.remove(auid);
		nameToButton.remove(auid);
		nameToTransfer.remove(auid);
	}

	/**
	 * update the list of HD user with a new list
	 *
	 * @param users
	 */
	protected void updateHdUsers(String[] users) {
		listOfHdUsers = Collections.synchronizedSet(new HashSet<String>());
		listOfHdUsers.addAll(Arrays.asList(users));
	}

	/**
	 * add a single name to list of hd users
	 *
	 * @param newHdUserName
	 */
	protected void addToListOfHdUsers(String newHdUserName) {
		listOfHdUsers.add(newHdUserName);
	}

	/**
	 * remove single name from list of hd users
	 *
	 * @param newHdUserName
	 */
	protected void removeFromListOfHdUsers(String newHdUserName) {
		listOfHdUsers.remove(newHdUserName);
	}

	/**
	 * removes tabs
	 */
	private void removeTabForAU() {
		openTabs.clear();
		nameToChat.clear();
		for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
			tabbedPane.remove(i);
		}
	}

	/**
	 * display that user has been transferred
	 *
	 * @param un
	 */
	protected void displayTransferred(String un) {
		removeTabForAU();
		makeNewTab(un);
		receiveMessage(un, "You have been transferred to help desk user " + un + ".");
	}

	/**
	 * removes user from open tabs and chat map
	 *
	 * @param un
	 */
	protected void removeTraceOfUser(String un) {
		openTabs.remove(un);
		nameToChat.remove(un);
	}

	protected void connectionLost() {
		JOptionPane.showMessageDialog(new JFrame(), "Connection to the server was disconnected.");
		for (JButton btn : nameToButton.values()) {
			btn.setEnabled(false);
		}
		for (JButton btn : nameToTransfer.values()) {
			btn.setEnabled(false);
		}
		for (String s : nameToChat.keySet()) {
			JTextPane txtTargetChat = nameToChat.get(s);

			// display message
			StyledDocument doc = txtTargetChat.getStyledDocument();
			try {
				displayWithStyle(doc, "SYSTEM MSG", "CONNECTION WITH SERVER IS LOST", SYS_STYLE, IN_STYLE);
			} catch (BadLocationException e) {
				log.error("ChatWindwo: cannot display msg with style", e);
			}
		}
	}
	/** Disable the tab of a disconnected user */
	protected void connectionLost(String un) {
		if (nameToButton.containsKey(un)) {
		nameToButton.get(un).setEnabled(false);
		}
		if (nameToTransfer.containsKey(un)) {
		nameToTransfer.get(un).setEnabled(false);
		}
		if (nameToChat.containsKey(un)) {
		JTextPane txtTargetChat = nameToChat.get(un);
			// display message
		StyledDocument doc = txtTargetChat.getStyledDocument();
		try {
			displayWithStyle(doc, "SYSTEM MSG", "THE USER " + un + " HAS DISCONNECTED", SYS_STYLE, IN_STYLE);
		} catch (BadLocationException e) {
			log.error("ChatWindwo: cannot display msg with style", e);
		}
	}}
}
