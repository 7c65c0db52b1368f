package help.desk.client;

import help.desk.Constants;
import help.desk.utils.MsgUtils;
import help.desk.utils.PasswordUtil;

import java.util.ArrayList;

/**
 * Object representation of client protocol 
 */
public class ClientProtocol {
  
    private ServerConnection sc;
    protected GuiController guiController;
    protected boolean isAuthenticated = false;
    private volatile String token;
    private String hexCaptchaString;
    
    /**
     * Process the incoming messages from the server
     * @param msg
     */
    public void processMSG(String msg) {
        if(isAuthenticated){
        	String[] split = msg.split(" ");
		
			if (split[0].equals(Constants.ASSIGN)) {
			    // split[1] = userName
			    guiController.assign(split[1]);
			} else if (split[0].equals(Constants.ALL_HD)) {
			    // exclude myself
			    ArrayList<String> al = new ArrayList<String>();
			    String temp[] = msg.split(" ");
			    String myusername = guiController.getUsername();
			    for (int i = 1; i < temp.length; i++) {
					if (!temp[i].equals(myusername)) {
					    al.add(temp[i]);
					}
			    }
			    String[] usernames = new String[al.size()];
			    al.toArray(usernames);
			    
			    guiController.populateHDusers(usernames);
			    
			} else if (split[0].equals(Constants.MSG)) {
			    // split[1] = userName
			    String username = split[1];
			    String message = msg.substring(Math.min(msg.length(), Constants.MSG.length() + username.length() + 2));
				guiController.receiveMsg(username, message);
			} else if (split[0].equals(Constants.TRANSFERED)) {
			    // split[1] = hd username
			    String username = split[1];
			    if (!guiController.isHDuser()) {
					((AUGuiController) guiController).hasBeenTransferred(username);
			    }
			} else if (Constants.DISCONNECTED.equals(split[0])) {
			    /**disconnect HD or AU tab.**/
			    if (guiController.isHDuser()) {
			    	guiController.connectionLost(split[1]);
			    } else {
			    	guiController.connectionLost();
			    }
			} else if (Constants.NEW_HD_CONNECTION.equals(split[0])) {
				if (split.length == 2 && null != split[1]) {
					guiController.addHdUserToList(split[1]);
				}

			} else if (Constants.HD_Disconnected.equals(split[0])) {
				if (split.length == 2 && null != split[1]) {
					guiController.removeHdUserFromList(split[1]);
				}
			}
        } else{
        	processAuthResponse(msg);
        }       
    }
    
    /**
     * Add thread network connection to clientProtocol
     * 
     * @param serverConnection
     *            ServerConnection
     */
    public void addServerConnection(ServerConnection serverConnection){
    	sc = serverConnection;
    }
    
    /**
     * Add gui controller for callbacks
     * @param gc
     */
    public void addGuiController(GuiController gc){
    	this.guiController = gc;
    }
    
    /**
     * Send message to AU/HD user
     * @param username: AU user name/HD user name
     * @param msg: message to be send
     */
    public void sendMessage(String username, String msg) {
        sc.sendMsg(MsgUtils.formMSG(token, "MSG", username, msg));
    }

    /**
     * Constructs and send the transfer message
     * @param auid
     * @param hdid
     */
    public void transferUser(String auid, String hdid) {
        sc.sendMsg(MsgUtils.formMSG(token, "TRANSFER", auid, hdid));
    }

    /**
     * Constructs and send GET-ALL-HD message
     * 
     */
    public void getAllHd() {
        sc.sendMsg(MsgUtils.formMSG(token, "GET-ALL-HD"));
    }
    
    /**
     * Processed the auth response from server
     * @param msg
     */
    private void processAuthResponse(String msg){
		String[] split = msg.split(" ");		

		if ((split.length == 3 && Constants.msg_OK.equals(split[1])) || msg.equals(Constants.msg_INVALID)) {
		    if (Constants.msg_OK.equals(split[1])) {
				isAuthenticated = true;
				this.token = split[2];
				guiController.showChatWindow();
		    } else if (msg.equals(Constants.msg_INVALID)) {
				guiController.showInvalidLogin("");
		    }
		} else if (split.length == 5 
			&& split[0].equals(Constants.AU) 
			&& split[2].equals(Constants.HD)) {		    
		    isAuthenticated = true;
		    guiController.showChatWindow();

		    guiController.assign(split[3]);
		    this.token = split[4];
		    
		} else if (msg.equals(Constants.ERROR + " " + Constants.msg_NO_HD_AVAILABLE)) {
		    guiController.showInvalidLogin("There are no agents available. Please try again later.");
		} else if (msg.equals(Constants.REGISTRATION + " " + Constants.msg_INVALID_CREDENTIALS + " ")) {
		    guiController.showInvalidLogin("Invalid username/password.");
		} else if (Constants.msg_INVALID_CAPTCHA.equals(split[0])) {
			guiController.invalidCaptchaMsg();
		} else {
		    guiController.showInvalidLogin("Unknown server response");
		}
    }
    
    public void registerHD(String username, String password, String capcha){
    	//convert password to MD5
    	String pass = PasswordUtil.getMD5String(password);
    	sc.sendMsg(MsgUtils.formMSG(Constants.USER_TYPE, Constants.HD, username, pass, capcha));
    }
    
    public void registerAU(String username, String captchaAnswer){
    	sc.sendMsg(MsgUtils.formMSG(Constants.USER_TYPE, Constants.AU, username, captchaAnswer));
    }
    
    /**
     * getter for hexCompatible string for capcha
     * @return
     */
    public String getHexCaptchaString() {
    	return hexCaptchaString;
    }
    
    /**
     * setter for capcha hex string
     * @param hexCaptchaString
     */
    public void setHexCaptchaString(String hexCaptchaString) {
    	this.hexCaptchaString = hexCaptchaString;
    }
    
}
