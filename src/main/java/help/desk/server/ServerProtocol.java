/*
 * Runs the line protocol for one connection, sharing two static maps with every other connection:
 * users maps each logged-in ID to its ClientConnection, and hdUsers maps each help desk ID to the
 * set of anonymous IDs assigned to it. Until a user ID is set, process treats lines as USER-TYPE
 * logins checked against the CAPTCHA answer; afterwards every line must start with the token
 * issued at login and is routed to the help desk or anonymous handler. An anonymous login is
 * assigned a random connected help desk, which is told with ASSIGN-AD, and the two then exchange
 * MSG lines; help desks can also transfer users and list the connected help desks. removeUser,
 * called from ClientConnection.close, undoes the registration and notifies the other side.
 */
package help.desk.server;

import help.desk.utils.MsgUtils;
import help.desk.utils.PasswordUtil;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

class ServerProtocol {
  private static final Logger log = Logger.getLogger(ServerProtocol.class);
  private String userID;
  private ClientConnection conn;
  private boolean isUserHD = false;
  private static ConcurrentHashMap<String, ClientConnection> users = new ConcurrentHashMap<String, ClientConnection>();
  /**
   * Keys are help desk IDs only; the value sets are synchronized because several client threads
   * add and remove members.
   */
  private static ConcurrentHashMap<String, Set<String>> hdUsers = new ConcurrentHashMap<String, Set<String>>();
  /**
   * For an anonymous user, the help desk it is currently assigned to; a transfer changes it
   * through updateHDId.
   */
  private String helpDeckUserID;
  /**
   * Issued afresh at each login; every later line must begin with it.
   */
  private String token;
  
  private String captchaCorrectAnswer;

  private static boolean add_au(String userID, ClientConnection c){
    // Help desk names are refused here, and putIfAbsent makes claiming an ID atomic between
    // threads.
    if (!HDUsers.contains(userID) && users.putIfAbsent(userID, c) == null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * The ID is claimed first; only then is its empty user set published and the other help desks
   * told.
   */
  private static boolean add_hd(String userID, ClientConnection c){
    if(users.putIfAbsent(userID, c) != null){
      return false;
    } else {
      Set<String> s = Collections.synchronizedSet(new HashSet<String>());
      hdUsers.put(userID, s);
      notifyAllHdAboutNewHdConnection(userID);
      return true;
    }
  }

  /**
   * A help desk leaving is removed from both maps, and each of its users is told and closed, as
   * are the other help desks told; an anonymous user leaving tells its help desk and drops out of
   * that desk's set.
   */
  public void removeUser(){
    if(isAuthenticated()){
      if(isUserHD){
        if(users.containsKey(userID)){
          users.remove(userID);
          // Read before removal so the assigned users can still be reached.
          Set<String> assignedUsers = hdUsers.get(userID);
          hdUsers.remove(userID);
          notifyAUHDDicon(userID, assignedUsers);
          
          notifyAllHdAboutHdDisconected(userID);
        }
      } else {
        if(users.containsKey(userID)){
          if (hdUsers.containsKey(helpDeckUserID)) {
            notifyHDAUDicon();
            hdUsers.get(helpDeckUserID).remove(userID);
          }
          users.remove(userID);
        }
      }
    }
  }


  /**
   * Points an anonymous user assigned to oldHDID at the connected help desk user newHDID,
   * as needed for a transfer.
   * @return `true` in case of success
   */
  public boolean updateHDId(String oldHDID, String newHDID) {
    // Only a user currently assigned to oldHDID moves, so a transfer by a desk that does not hold
    // the user fails. ConcurrentHashMap.containsKey throws on a null key, so a newHDID that passes
    // is non-null and the method returns true.
    if (!isUserHD && hdUsers.containsKey(newHDID) && oldHDID.equals(helpDeckUserID)) {
      return (helpDeckUserID = newHDID) != null;
    } else {
      return false;
    }
  }
  
  private void notifyHDAUDicon(){
    users.get(helpDeckUserID).sendMsg(MsgUtils.formMSG("DISCONNECTED", userID));
  }
  
  private void disconMsgAU(){
    users.get(helpDeckUserID).sendMsg(MsgUtils.formMSG("DISCONNECTED", userID));
  }
  
  private void notifyAUHDDicon(String hdID, Set<String> assignedUsers){
    Iterator<String> iterator = assignedUsers.iterator();
    while(iterator.hasNext()){
      String user = iterator.next();
      if(users.containsKey(user)){
        users.get(user).sendMsg(MsgUtils.formMSG("DISCONNECTED", "YOUR HD IS DISCONNECTED"));
        // Each close runs that user's own removeUser; since this desk is already gone from
        // hdUsers, those calls skip notifying it.
        users.get(user).close();
       }
    }
  }

  
  public ServerProtocol(ClientConnection c){  
    userID = null;
    conn = c;
  }

  public boolean isAuthenticated(){
    return userID != null;
  }

  /**
   * Accepts "USER-TYPE AU <id> <captcha>" and "USER-TYPE HD <name> <password> <captcha>"; any
   * other line keeps the default "INVALID COMMAND" and the user stays unauthenticated.
   */
  private String authenticate(String msg){
    String response = "INVALID COMMAND";
    if(msg.startsWith("USER-TYPE")){
      String[] split = msg.split(" ");
      if("AU".equals(split[1]) && split.length == 4){
        String testID = split[2];
        String userCaptchaAnswer = split[3];
        // An exact, case-sensitive match is required; a wrong answer closes the connection, so
        // each connection gets one attempt.
        if (captchaCorrectAnswer.equals(userCaptchaAnswer)) {
          if(add_au(testID, conn)){
            response = responseAuthAU(testID);
          } else {
            // A taken or help desk name is retried once with the UID's text appended; if that also
            // fails, the reply stays "INVALID COMMAND".
            UID userId = new UID();
            testID = testID + userId.toString();
            if(add_au(testID, conn)){
              response = responseAuthAU(testID);
            }
          }
        } else {
          response = null;
          conn.sendMsg("INVALID-CAPTCHA");
          conn.close();
        }
      } else if("HD".equals(split[1]) && split.length == 5){
            String user = split[2];
            String password = split[3];
            String userCaptchaAnswer =  split[4];
            if (captchaCorrectAnswer.equals(userCaptchaAnswer)) {
              if(validCredentials(user, password)){
                // If the name is already logged in, add_hd fails and the reply stays "INVALID
                // COMMAND".
                if(add_hd(user, conn)){
                  log.info(String.format("HD user is %s connected %s" , user, conn.getConnectionInformation()));
                  userID = user;
                  isUserHD = true;
                  response = responseAuthHD(true);
                }
              } else {
                response = responseAuthHD(false);
              }
            } else {
              response = null;
              conn.sendMsg("INVALID-CAPTCHA");
              conn.close();
            }
      }
    }
    return response;
  }

  private String responseAuthAU(String user){
    try {
      // A help desk is picked and told before userID is set, so a failure leaves the connection
      // unauthenticated and frees the claimed name; with no desk connected the reply is "ERROR
      // NOAGENT".
      helpDeckUserID = assignAnonymousUsers(user);
      userID = user;
    } catch (Exception e) {
      userID = null;
      users.remove(user);
      return "ERROR "+e.getMessage();
    }
    log.info(String.format("AU user is %s connected %s" , userID, conn.getConnectionInformation()));
    token = PasswordUtil.getSalt();
    
    // Carries the final user ID, which may include the UID suffix, the assigned help desk and the
    // new token.
    return MsgUtils.formMSG("AU", userID, "HD", helpDeckUserID, token);
  }
  
  private String responseAuthHD(Boolean registration){
    token = PasswordUtil.getSalt();
    return ((registration)? MsgUtils.formMSG("REGISTRATION", "OK", token): MsgUtils.formMSG("REGISTRATION" , "INVALID USER NAME/PASSWORD"));
  }
  
  private boolean validCredentials(String userName, String password) {
    if (!(users.contains(userName)) && HDUsers.isValidPassword(userName, password)){
      return true;
    } else {
      return false;
    }
  }
  
  private boolean sendMsgToUser(String toUserID, String msg){
    if(users.containsKey(toUserID)){
      // The recipient sees the sender's ID after MSG.
      return users.get(toUserID).sendMsg("MSG "+userID+" "+msg);
    }
    return false;
  }

  public String process(String msg) {
    if(!isAuthenticated()){
    return authenticate(msg);
    }
    if(isUserHD){
      return processHDMsg(msg);
    } else {
      return processAUMsg(msg);
    }
  }
  
  private String processHDMsg(String msg){
    String response = "INVALID COMMAND";
    if (msg.startsWith(token)){
      msg = msg.replaceFirst(MsgUtils.formMSG(token),"");
      if(msg.startsWith("MSG")){
        String[] split = msg.split(" ");
        if(split.length >= 3){
          String userID = split[1];
          // Skips "MSG", the recipient ID and two spaces; for example "MSG bob hi there" gives
          // shift 3+3+2=8 and text "hi there".
          int shift = "MSG".length()+userID.length()+2;
          String text = msg.substring(shift);
          // The recipient must be one of this desk's users or another help desk.
          if(hdUsers.containsKey(this.userID) && (hdUsers.get(this.userID).contains(userID) || hdUsers.containsKey(userID))){
           // If delivery fails, the reply stays "INVALID COMMAND".
           if(sendMsgToUser(userID, text)){
              response = "OK";
           }
          } else {
            response = "ERROR You don't have permission to send this msg";
          }
        } else {response = "INVALID COMMAND";}
      } else if(msg.startsWith("TRANSFER")){
        String[] split = msg.split(" ");
        if(split.length == 3){
          String auUserID = split[1];
          String hdUserID = split[2];
          if(hdUsers.containsKey(auUserID)){
            response = "YOU-CANNOT-TRANSFER-HD-USER";
          } else {
            // With notifyUser true the user's assigned desk is changed and the user is told; the
            // sets are updated only when that returns "OK".
            response = sendAssignMsg(hdUserID, auUserID, true);
            if("OK".equals(response)){
              hdUsers.get(this.userID).remove(auUserID);
              hdUsers.get(hdUserID).add(auUserID);
            }
          }
        } else {
          response = "INVALID COMMAND";
        }
      } else if (msg.startsWith("GET-ALL-HD")) {
        // Builds a reply such as "ALL-HD agent1 agent2", in key-set order.
        response = "ALL-HD";
        Iterator<String> iterator = hdUsers.keySet().iterator();
        while(iterator.hasNext()){
          String userName = iterator.next();
          response += " "+userName;
        }
      }
    } else {
      response = MsgUtils.formMSG("ERROR","INVALID TOKEN");
    }
   return response;
  }
  
  private String processAUMsg(String msg){
    String response;
    if(msg.startsWith(token)){
      msg = msg.replaceFirst(MsgUtils.formMSG(token),"");
      if(msg.startsWith("MSG")){
        String[] split = msg.split(" ");
        if(split.length >= 3 && split[1].equals(helpDeckUserID)){
          // For example "MSG agent1 hello": 4 + 6 + 1 = 11, so the text sent is "hello".
          if(sendMsgToUser(helpDeckUserID, msg.substring("MSG ".length()+helpDeckUserID.length()+1))){
            response = "OK";
          }else{
            response = "FAILED TO SEND";
          }
        } else { response = "ERROR INVALID COMMAND";}
        
      } else if(msg.startsWith("EXIT")){
        // close tells the agent, frees the ID and ends the session; the null makes run return.
        conn.close();
        response = null;
      } else {response = "INVALID COMMAND";}
   } else {
     response = MsgUtils.formMSG("ERROR","INVALID TOKEN");
   }
   return response;
  }
  
  private String assignAnonymousUsers(String user) throws Exception {
    // An empty hdUsers makes pickRandomHD throw "NOAGENT", which responseAuthAU turns into the
    // error reply.
    String hdUserID = pickRandomHD();
    String s = sendAssignMsg(hdUserID, user, false);
    if("OK".equals(s)){
      hdUsers.get(hdUserID).add(user);
    } else {
      throw new Exception("Fail to send AssignMsg to HD user");
    }
    return hdUserID;
  }
  
  private String pickRandomHD() throws Exception {
    ArrayList<String> hdNames = new ArrayList<String>(hdUsers.keySet());
    if(hdNames.size() == 0){
      throw new Exception("NOAGENT");
    } else {
    // Math.random is in [0,1), so the index is from 0 to size-1; with three desks, 0.7 gives index
    // 2.
    int hdUserNumber = (int)(Math.random()*hdNames.size());
    return hdNames.get(hdUserNumber);
    }
  }
  
  /**
   * Both IDs must be logged in. ASSIGN-AD goes to the target desk first; with notifyUser the
   * user's connection must also accept the move away from this.userID, which for a transfer is the
   * sending desk.
   */
  private String sendAssignMsg(String hdUserID, String auUserID, Boolean notifyUser){
    String response;
    if(users.containsKey(auUserID) && users.containsKey(hdUserID)){
      users.get(hdUserID).sendMsg("ASSIGN-AD "+auUserID);
      if(notifyUser){
        if(users.get(auUserID).updateAssignedUserId(this.userID,hdUserID)){
          users.get(auUserID).sendMsg("TRANSFERED "+hdUserID);
          response = "OK";
        } else {
          response = "ERROR INVALID COMMAND";
        }
      } else {
        response = "OK";
      }
    } else {
      response = "ERROR INVALID COMMAND";
    }
    return response;
  }

  /**
   * Called by ClientConnection once the CAPTCHA image has been sent.
   */
  public void setCaptchaCorrectAnswer(String captchaCorrectAnswer) {
    this.captchaCorrectAnswer = captchaCorrectAnswer;
  }
  
  private static void notifyAllHdAboutNewHdConnection(String newHdUserName) {
    for (String uName : hdUsers.keySet()) {
      // The newcomer itself is skipped.
      if(!uName.equals(newHdUserName) && users.containsKey(uName)){
        users.get(uName).sendMsg(MsgUtils.formMSG("NEW-HD-CONNECTION", newHdUserName));
      }
    }
  }
  
  private static void notifyAllHdAboutHdDisconected(String oldHdUserName) {
    for (String uName : hdUsers.keySet()) {
      if(!uName.equals(oldHdUserName) && users.containsKey(uName)){
        users.get(uName).sendMsg(MsgUtils.formMSG("HD-DISCONNECTED", oldHdUserName));
      }
    }
  }

}
