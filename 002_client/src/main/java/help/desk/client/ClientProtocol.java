package help.desk.client;

import help.desk.utils.MsgUtils;
import help.desk.utils.PasswordUtil;

import java.util.ArrayList;

public class ClientProtocol {

    private ServerConnection sc;
    protected GuiController guiController;
    protected boolean isAuthenticated = false;
    private String token;
    private String hexCaptchaString;

    /**
     * Sends received messages to be processed accordingly
     * <p>
     * We use a common protocol so that it does not actually matter whether the process is talking to
     * an HD or an AD
     *
     * @param msg
     *         String which will be parsed and the message will be executed. Upon receiving a message,
     *         all clients should call this method as it will run methods which should be associated with
     *         each command received.
     */
    public void processMSG(String msg) {
        if (isAuthenticated) {
            // If the server sends a message, this will parse through the messages with the goal to figure
            // out which command was received and how to process it
            String[] split = msg.split(" ");
            if (split[0].equals("ASSIGN-AD")) {
                // Assign the user to a technician
                guiController.assign(split[1]);
            } else if (split[0].equals("ALL-HD")) {
                // A user client has requested to see what technicians are available, so we will run the
                // method within ServerConnection's GuiController to show the user what technicians are
                // available
                // split(" ") creates an array where ALL-HD is @index=0 and indexes > 0 would
                // be the usernames of online HD users

                // We can remove ALL_HD from the array by starting index at 1. The users will then be added
                // to another array which will have fixed size at the end
                ArrayList<String> al = new ArrayList<>();
                // Split message at spaces
                String[] temp = msg.split(" ");
                String myusername = guiController.getUsername();
                for (int i = 1; i < temp.length; i++) {
                    if (!temp[i].equals(myusername)) {
                        // Add every username except this client's own
                        al.add(temp[i]);
                    }
                }

                // Add the usernames of technicians to a new array which has a fixed size
                String[] usernames = new String[al.size()];
                al.toArray(usernames);
                guiController.populateHDusers(usernames);
            } else if (split[0].equals("MSG")) {
                String username = split[1];

                String message = msg.substring(msg.indexOf(" ", "MSG".length() + 1));

                guiController.receiveMsg(username, message);
            } else if (split[0].equals("TRANSFERED")) {
                // Transfer X user to you
                String username = split[1];
                // Run AU code for when the TRANSFERED message is received
                // Checks if the user is an HD, if not it will run code to display to the AU they have been moved
                if (!guiController.isHDuser()) {
                    ((AUGuiController) guiController).hasBeenTransferred(username);
                }
            } else if ("DISCONNECTED".equals(split[0])) {
                // Will run HD code is user is an HD, AU code if a user
                if (guiController.isHDuser()) {
                    guiController.connectionLost(split[1]);
                } else {
                    guiController.connectionLost();
                }
            } else if ("NEW-HD-CONNECTION".equals(split[0])) {
                if (split.length == 2 && null != split[1]) {
                    guiController.addHdUserToList(split[1]);
                }
            } else if ("HD-DISCONNECTED".equals(split[0])) {
                if (split.length == 2 && null != split[1]) {
                    guiController.removeHdUserFromList(split[1]);
                }
            }
            //client is not yet authenticated, wait for server's response
        } else {
            // When client is not authenticated
            processAuthResponse(msg);
        }
    }

    /**
     * Adds a reference to the ServerConnection to this class
     *
     * @param serverConnection
     *         instance of ServerConnection associated to specific client
     */
    public void addServerConnection(ServerConnection serverConnection) {
        this.sc = serverConnection;
    }

    /**
     * Adds reference to the GuiController so that this class may now run methods within the
     * GuiController
     *
     * @param gc
     *         instance of GuiController related to server
     */
    public void addGuiController(GuiController gc) {
        this.guiController = gc;
    }

    /**
     * This method will take a message sent from the client, and send it to ServerConnection so that
     * ServerProtocol will be able to access the message
     *
     * @param msg
     *         message sent by client, needs to be sent to the server
     */
    public void sendMessage(String username, String msg) {
        sc.sendMsg(MsgUtils.formMSG(token, "MSG", username, msg));
    }

    /**
     * This method is used to transfer from one helpdesk worker to another.
     */
    public void transferUser(String auid, String hdid) {
        sc.sendMsg(MsgUtils.formMSG(token, "TRANSFER", auid, hdid));
    }

    /**
     * Method called when an HD user clicks the button to show all helpdesk individuals online.
     * Tells the ServerProtocol what the message type is and passes the information to
     * ServerConnection class
     */
    public void getAllHd() {
        sc.sendMsg(MsgUtils.formMSG(token, "GET-ALL-HD"));
    }

    /**
     * Processes a user's request to authenticate their client with the server. This response includes
     * the usertype field, to show what type of user this client is.
     *
     * @param msg
     *         String sent by server
     */
    private void processAuthResponse(String msg) {
        String[] split = msg.split(" ");
        if (split.length == 3) {
            if ("OK".equals(split[1])) {
                isAuthenticated = true;
                this.token = split[2];
                guiController.showChatWindow();
            }
            //login information was incorrect
            else if (msg.equals("INVALID COMMAND")) {
                guiController.showInvalidLogin("");
            }
        } else if (split.length == 5 && split[0].equals("AU") && split[2].equals("HD")) {
            isAuthenticated = true;
            guiController.showChatWindow();
            String technician = split[3];
            guiController.assign(technician);
            this.token = split[4];
        } else if (msg.equals("ERROR NOAGENT")) {
            guiController.showInvalidLogin("There are no agents available. Please try again later.");
        } else if (msg.equals("REGISTRATION INVALID USER NAME/PASSWORD ")) {
            guiController.showInvalidLogin("Invalid username/password.");
        } else if ("INVALID-CAPTCHA".equals(split[0])) {
            guiController.invalidCaptchaMsg();
        } else {
            guiController.showInvalidLogin("Unknown server response");
        }
    }

    /**
     * Register a helpdesk worker with a username and passworsd
     *
     * @param username
     */
    public void registerHD(String username, String password, String capcha) {
        String pass = PasswordUtil.getMD5String(password);
        sc.sendMsg(MsgUtils.formMSG("USER-TYPE", "HD", username, pass, capcha));
    }

    /**
     * Register a auxilary user with a username
     *
     * @param username
     * @param captchaAnswer
     */
    public void registerAU(String username, String captchaAnswer) {
        sc.sendMsg(MsgUtils.formMSG("USER-TYPE", "AU", username, captchaAnswer));
    }

    public String getHexCaptchaString() {
        return hexCaptchaString;
    }

    public void setHexCaptchaString(String hexCaptchaString) {
        this.hexCaptchaString = hexCaptchaString;
    }

}
