package help.desk.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class AUGuiController extends GuiController {
    private static final Logger log = Logger.getLogger(AUGuiController.class);

    private static JFrame loginFrame = new JFrame("Login");
    private static JLabel lblDisplay = new JLabel("Welcome! Please log in.");
    private static JTextField txtUsername = new JTextField();
    private static String username;
    private ClientProtocol protocol;

    /**
     * Constructor which takes instance of ClientProtocol. Allows this class to access methods within
     * ClientProtocol so that it can do communication between server and GUI.
     *
     *  @param cp
     *         Instance of ClientProtocol class
     */
    public AUGuiController(ClientProtocol cp) {
        // Assigns instance of ClientProtocol passed in to this GuiController
        this.protocol = cp;
    }

    /**
     * When the user fails to log in, the login window will remain and an appropriate error
     * message will be displayed before allowing the user to try again.
     *
     * @param errorMsg
     *         The messages which will be displayed in the case a username can't be registered/logged in
     */
    @Override
    public void showInvalidLogin(String errorMsg) {
        JOptionPane.showMessageDialog(loginFrame, errorMsg);
    }

    /**
     * Calls the method which displays the login window
     */

    @Override
    public void startGui() {
        showLoginWindow();
    }

    /**
     * Initializes and opens the login window.
     */
    @Override
    public void showLoginWindow() {
        loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Makes panel for frame to wrap around
        JPanel panel = new JPanel();

        JButton btnConnect = new JButton("Connect");

        btnConnect.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    String tmpUsername = txtUsername.getText();
                    String captchaAnswer = getCaptchaText();
                    // Checks if the username is valid (not empty and contains no spaces)
                    if (tmpUsername.length() > 0 && !tmpUsername.contains(" ") && captchaAnswer.length() > 0) {
                        username = tmpUsername;
                        protocol.registerAU(tmpUsername, captchaAnswer);
                    } else {
                        if (captchaAnswer.length() == 0){
                            lblDisplay.setText("Verification code cannot be empty");
                        } else {
                            JOptionPane.showMessageDialog(new JFrame(),
                                    "Username must be nonempty and cannot contain spaces.");
                        }

                    }
                }
                //Failure to send the registration, user is prompted to try again
                catch (Exception e) {
                    lblDisplay.setText("Error. Please try again.");
                }
            }
        });
        // Set layout to FlowLayout, so that the labels appear centered
        JPanel panelTitle = new JPanel();
        panelTitle.setLayout(new FlowLayout(FlowLayout.CENTER));
        panelTitle.add(lblDisplay);

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        loginFrame.setSize(new Dimension(295, 175));
        lblDisplay.setSize(new Dimension(200, 30));

        JLabel lblUsername = new JLabel(" Username: ");
        txtUsername.setSize(new Dimension(200, 30));

        // Add username label and text field to the same panel, make it so they line up in a line
        JPanel usernamePanel = new JPanel();
        usernamePanel.setLayout(new BoxLayout(usernamePanel, BoxLayout.LINE_AXIS));
        usernamePanel.add(lblUsername);
        usernamePanel.add(txtUsername);

        // Add all panels to the parent panel
        panel.add(panelTitle);
        panel.add(usernamePanel);

        //fetch captcha from server
        try {
            String hex = protocol.getHexCaptchaString();
            if (null == hex) {
                try {
                    Thread.sleep(1000);
                    hex = protocol.getHexCaptchaString();
                    if (null == hex) {
                        Thread.sleep(1000);
                    }
                    hex = protocol.getHexCaptchaString();
                    if (null == hex) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hex = protocol.getHexCaptchaString();
            }
            panel.add(getCaptchaPanel(hex));
        } catch (IOException e) {
            log.error("Fail to display captcha from server", e);
            System.exit(1);
        }

        panel.add(btnConnect);
        loginFrame.add(panel, BorderLayout.CENTER);
        loginFrame.setVisible(true);
        loginFrame.setResizable(false);
    }

    /**
     * Calls method to open chat window.
     */
    @Override
    public void showChatWindow() {
        // Close login window as we will be displaying chat window now
        loginFrame.setVisible(false);
        loginFrame.dispose();
        chatWindow();
    }

    /**
     * Initializes and opens the chat window.
     */
    public void chatWindow() {
        JFrame frame = new JFrame(username + "'s Chat Window");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel chatPanel = new JPanel();

        // Init and add chatWindow to this panel
        chatWindow = new ChatWindow(username, protocol, false, this);

        chatPanel.add(chatWindow, BorderLayout.CENTER);
        frame.add(chatWindow);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * When an AU receives an assignment from the server, it will make a new tab, with the username
     * that is given as an argument. The assign is called within ClientProtocol
     *
     * @param un
     *         Username of the assigned helpdesk user
     */
    @Override
    public void assign(String un) {
        chatWindow.makeNewTab(un);
    }

    @Override
    public boolean isHDuser() {
        return false;
    }

    @Override
    public void populateHDusers(String[] usernames) {
        // not used
    }

    @Override
    public void addHdUserToList(String s) {
        // not used
    }

    @Override
    public void removeHdUserFromList(String s) {
        // not used
    }

    /**
     * This method receives a message from a user client and passes it to the ChatWindow for displaying.
     *
     * @param fromUN
     *         User that sent the message
     * @param msg
     *         Text of the message
     */
    @Override
    public void receiveMsg(String fromUN, String msg) {
        // Pass message to ChatWindow to display
        chatWindow.receiveMessage(fromUN, msg);
    }

    /**
     * When the ClientProtocol receives a message letting this GUI it has been transferred, this
     * method is called.
     *
     * @param un
     *         Username passed with the transfer message
     */
    public void hasBeenTransferred(String un) {
        // Calls ChatWindow method to display the message
        chatWindow.displayTransferred(un);
    }

    /**
     * Notifies the chat window that the connection was lost.
     */
    @Override
    public void connectionLost() {
        chatWindow.connectionLost();
    }


    @Override
    public void connectionLost(String un) {
        chatWindow.connectionLost(un);
    }

    @Override
    public String getUsername() {
        return username;
    }
}
