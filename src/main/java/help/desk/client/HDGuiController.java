/*
 * Help-desk variant of the GUI controller: a login window with username, password and captcha,
 * then a chat window beside a list of the other help-desk users. Pressing Connect sends the
 * credentials through ClientProtocol, which answers by calling showChatWindow or showInvalidLogin.
 * Once the chat window exists, the list and chat calls from the protocol are forwarded to the
 * ChatWindow, so it must be built before they arrive. The login frame, its fields, the list panel
 * and the username are static, so every instance shares them.
 */
package help.desk.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

public class HDGuiController extends GuiController {
  private static final Logger log = Logger.getLogger(HDGuiController.class);

  private ClientProtocol protocol;

  /**
   * Shared by all instances; showChatWindow disposes of it once login succeeds.
   */
  private static JFrame loginFrame = new JFrame("Login");

  private static JTextField txtUsername = new JTextField();
  private static JPasswordField txtPassword = new JPasswordField();

  private static JLabel lblDisplay = new JLabel("Welcome! Please log in:");
  private static JPanel listPanel = new JPanel();
  /**
   * Set when Connect is pressed with valid input, before the server has accepted it; used for the
   * chat title and to keep the user's own name out of the list.
   */
  private static String username;

  private JList hdlist;
  private DefaultListModel hdUsersListModel;

  /**
   * GUI controller for the HDUser
   */

  public HDGuiController(ClientProtocol cp) {
    protocol = cp;
  }

  public void startGui() {
    showLoginWindow();
  }

  public void showInvalidLogin(String errorMsg) {

    // A blank error text from the server is shown as the already-logged-in message.
    if (errorMsg.trim().isEmpty()) {
      lblDisplay.setText("User is already logged in.");
    } else {
      lblDisplay.setText(errorMsg);
    }
  }

  public void showChatWindow() {
    loginFrame.setVisible(false); // close login window
    loginFrame.dispose();
    chatWindow();
  }

  ///////////////////////////////////////////////////////////
  // LOGIN GUI
  ///////////////////////////////////////////////////////////

  /**
   * Creates a window where the user can type in his username and password and a button to click connect.
   */
  public void showLoginWindow() {

    // Closing the login window ends the program.
    loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JPanel panel = new JPanel();

    JButton btnConnect = new JButton("Connect");
    btnConnect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {

        try {
          String tmpUsername = txtUsername.getText();
          String password = new String(txtPassword.getPassword());
          String captchaAnswer = getCaptchaText();

          // All three fields must be non-empty and the username must not contain spaces. The
          // username is saved before registerHD, as the answer may build the chat window at once.
          if ((tmpUsername.length() > 0 && !tmpUsername.contains(" ")) && password.length() > 0 && captchaAnswer.length() > 0) {
            username = tmpUsername;
            protocol.registerHD(tmpUsername, password, captchaAnswer);

          } else {
            // Shown for any empty field as well, not only for a username with spaces.
            lblDisplay.setText("Username must be nonempty and cannot contain spaces.");
          }

        } catch (Exception e) {
          // Any exception while reading the fields or sending the request leaves the window open
          // with a retry message.
          lblDisplay.setText("Error. Please try again.");
        }
      }
    });


    JPanel panelTitle = new JPanel();
    panelTitle.setLayout(new FlowLayout(FlowLayout.CENTER));
    panelTitle.add(lblDisplay);

    JPanel panelButton = new JPanel();
    panelButton.setLayout(new FlowLayout(FlowLayout.CENTER));
    panelButton.add(btnConnect);

    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    loginFrame.setSize(new Dimension(275, 200));

    JLabel lblUsername = new JLabel(" Username: ");
    JLabel lblPassword = new JLabel(" Password: ");

    txtUsername.setSize(new Dimension(200, 30));
    txtPassword.setSize(new Dimension(200, 30));

    JPanel usernamePanel = new JPanel();
    JPanel passwordPanel = new JPanel();

    usernamePanel.setLayout(new BoxLayout(usernamePanel, BoxLayout.X_AXIS));
    passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.X_AXIS));

    usernamePanel.add(lblUsername);
    usernamePanel.add(txtUsername);

    passwordPanel.add(lblPassword);
    passwordPanel.add(txtPassword);

    panel.add(panelTitle);
    panel.add(usernamePanel);
    panel.add(passwordPanel);

    try {

      // The captcha comes from the server's first line on the reader thread, so it may not be here
      // yet. Up to three one-second waits follow, each followed by a fresh check; if the fourth
      // check still finds nothing, a RuntimeException leaves this method.
      String hex = protocol.getHexCaptchaString();
      if (null == hex) {// the hex is not ready
        try {// wait 1 second before retry
          Thread.sleep(1000);
          // if still not ready wait another second
          hex = protocol.getHexCaptchaString();
          if (null == hex) {
            Thread.sleep(1000);
          }
          hex = protocol.getHexCaptchaString();
          if (null == hex) {
            Thread.sleep(1000);
          }
        } catch (InterruptedException e) {
          // An interrupted wait skips the remaining waits but still makes the last check below.
          e.printStackTrace();
        }
        hex = protocol.getHexCaptchaString();
        if (null == hex) {
          throw new RuntimeException(
              "Cannot establish connection with the server please check your certificate/connection " +
                  "and restart the application");
        }
      }
      panel.add(getCaptchaPanel(hex));
    } catch (IOException e) {
      // Only an image decoding failure lands here; the RuntimeException above is not caught and
      // reaches the caller.
      log.error("Fail to display captcha from server", e);
      System.exit(1);

    }

    panel.add(panelButton);
    loginFrame.add(panel, BorderLayout.CENTER);
    loginFrame.setVisible(true);
    loginFrame.setResizable(false);
  }

  ///////////////////////////////////////////////////////////
  // CHAT WINDOW
  ///////////////////////////////////////////////////////////

  private void chatWindow() {

    JFrame frame = new JFrame(username + "'s Chat Window"); //dynamic title of window
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JPanel chatPanel = new JPanel(); //represents the chat side of the window

    // chatWindow is assigned here, and the list listeners, assign, populateHDusers and the other
    // forwarders all dereference it.
    chatWindow = new ChatWindow(username, protocol, true, this);
    chatPanel.add(chatWindow);

    listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

    JLabel lblHd = new JLabel("Help Desk Users");
    hdUsersListModel = new DefaultListModel();
    hdlist = new JList(hdUsersListModel);

    listPanel.add(lblHd);
    hdlist.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        JList list = (JList) evt.getSource();
        // Only double clicks on a non-empty list open a chat.
        if (evt.getClickCount() == 2 && list.getModel().getSize() > 0) {
          // locationToIndex returns the nearest row, so a double click below the last entry opens
          // that last user. An empty list has no row to open.
          int index = list.locationToIndex(evt.getPoint());
          ListModel dlm = list.getModel();
          String nameClicked = (String) dlm.getElementAt(index);

          // Double-clicking one's own name, or a user whose tab is already open, does nothing.
          if (!nameClicked.equals(username)) {
            if (!ChatWindow.openTabs.contains(nameClicked)) {
              chatWindow.makeNewTab(nameClicked);

            }
          }
        }
      }
    });
    listPanel.add(new JScrollPane(hdlist,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

    JButton btnRefresh = new JButton("Refresh Users");
    btnRefresh.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        chatWindow.refreshList();
      }
    });

    listPanel.add(btnRefresh);

    JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    hSplitPane.setLeftComponent(chatPanel);
    hSplitPane.setRightComponent(listPanel);
    hSplitPane.setOneTouchExpandable(true);
    // The divider starts 550 pixels from the left, giving most of the width to the chat side.
    hSplitPane.setDividerLocation(550);

    frame.add(hSplitPane);

    frame.pack();
    frame.setVisible(true);

    // The list model starts empty; this runs the same refresh as the Refresh Users button.
    chatWindow.refreshList();

  }

  public void assign(String username) {
    chatWindow.makeNewTab(username);
  }

  public boolean isHDuser() {
    return true;
  }

  public void populateHDusers(String[] usernames) {
    // The model is rebuilt from scratch on each call. Inserting at index 0 reverses the order: for
    // user "b", ["a","b","c"] shows as c, a. The own name is left out of the visible list, but the
    // full array still goes to the chat window.
    hdUsersListModel.removeAllElements();

    for (String u : usernames) {
      if (!u.equals(username)) {
        hdUsersListModel.add(0, u);
      }
    }
    chatWindow.updateHdUsers(usernames);
  }

  /**
   * Unlike populateHDusers, no own-name check is made here, and the name is appended at the end.
   */
  public void addHdUserToList(String s) {
    hdUsersListModel.addElement(s);
    chatWindow.addToListOfHdUsers(s);
  }

  public void removeHdUserFromList(String s) {
    // ChatWindow is told of the lost connection to this user before the name leaves both lists.
    connectionLost(s);
    hdUsersListModel.removeElement(s);
    chatWindow.removeFromListOfHdUsers(s);
  }

  public void receiveMsg(String fromUN, String msg) {
    chatWindow.receiveMessage(fromUN, msg);
  }

  public void connectionLost() {
    chatWindow.connectionLost();
  }

  public void connectionLost(String un) {
    chatWindow.connectionLost(un);
  }

  public String getUsername() {
    return username;
  }

}
