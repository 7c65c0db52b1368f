/*
 * Shared base for the client windows: subclasses supply the login, chat and user-list behaviour
 * through the abstract methods, while this class builds the login captcha and holds the chat
 * window they create. getCaptchaPanel decodes the server's hex text into an image and places it
 * beside a five-character input field. It keeps that field so getCaptchaText can read the answer
 * later. isChatWindowNull lets callers such as the keep-alive thread tell whether the chat window
 * exists yet.
 */
package help.desk.client;

import help.desk.utils.MsgUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public abstract class GuiController {

  /**
   * Stays null until a subclass builds its chat window; isChatWindowNull reports this.
   */
  protected ChatWindow chatWindow;

  /**
   * Created anew on every getCaptchaPanel call, so getCaptchaText reads the most recent one.
   */
  private JTextField txtCaptcha;

  public abstract void startGui();

  public abstract void showChatWindow();

  public abstract void showLoginWindow();

  public abstract void showInvalidLogin(String errorMsg);

  public abstract void assign(String username);

  public abstract boolean isHDuser();

  public abstract void populateHDusers(String[] usernames);

  public abstract void addHdUserToList(String username);

  public abstract void removeHdUserFromList(String username);

  public abstract void receiveMsg(String fromUN, String msg);

  public abstract void connectionLost();

  public abstract void connectionLost(String un);

  public abstract String getUsername();

  ///////////////////////////////////////////////////////////////
  // VERIFICATION
  ///////////////////////////////////////////////////////////////

  public void invalidCaptchaMsg() {
    JOptionPane.showMessageDialog(new JFrame(), "Wrong Verification code, Please restart the application");
  }

  /**
   * Get hex string captcha from server convert it into image and add this image to a JPanel to display on the login
   * screen
   *
   * @return JPanel containing the captcha image and a text field
   * @throws IOException
   */

  public JPanel getCaptchaPanel(String hexCaptcha) throws IOException {

    // The hex text becomes raw bytes, and ImageIO picks the decoder from the image data itself, so
    // the server may send any format ImageIO can read.
    InputStream in = new ByteArrayInputStream(MsgUtils.hexStringToByteArray(hexCaptcha));
    BufferedImage bImageFromConvert = ImageIO.read(in);

    JLabel imgCaptcha = new JLabel(new ImageIcon(bImageFromConvert));
    txtCaptcha = new JTextField();
    // Replacing the document caps the answer at 5 characters; see JTextFieldLimit.
    txtCaptcha.setDocument(new JTextFieldLimit(5));

    JLabel lblSpace = new JLabel("  ");
    txtCaptcha.setSize(new Dimension(200, 30));

    // add image and text field to JPanel
    JPanel verificationPanel = new JPanel();
    verificationPanel.setLayout(new BoxLayout(verificationPanel, BoxLayout.X_AXIS));
    verificationPanel.add(imgCaptcha);
    verificationPanel.add(lblSpace);
    verificationPanel.add(txtCaptcha);

    // add text to panel to label above pannel, combile both panel to return final panel and return it to main GUI
    JPanel verificationPanelTitle = new JPanel();
    JLabel lblVerificationTxt = new JLabel("Type what you see on the picture:");
    verificationPanelTitle.setLayout(new FlowLayout(FlowLayout.LEADING));
    verificationPanelTitle.add(lblVerificationTxt);

    JPanel panel = new JPanel();
    // The title row is added before the image row, so the prompt sits above the captcha.
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    panel.add(verificationPanelTitle);
    panel.add(verificationPanel);

    return panel;
  }

  /**
   * Only valid after getCaptchaPanel has run.
   */
  public String getCaptchaText() {
    return txtCaptcha.getText();
  }

  public boolean isChatWindowNull() {
    return null == chatWindow;
  }

  /**
   * Document that drops an insertion whole when it would push the text past limit, rather than
   * cutting it short: with 3 characters present, pasting "abc" (3+3=6 > 5) inserts nothing, while
   * "ab" (3+2=5) fits. Removals are not limited.
   */
  class JTextFieldLimit extends PlainDocument {
    private int limit;

    JTextFieldLimit(int limit) {
      super();
      this.limit = limit;
    }

    JTextFieldLimit(int limit, boolean upper) {
      super();
      this.limit = limit;
    }

    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      // A null insert is ignored rather than passed on to PlainDocument.
      if (str == null) {
        return;
      }

      if ((getLength() + str.length()) <= limit) {
        super.insertString(offset, str, attr);
      }
    }
  }
}
