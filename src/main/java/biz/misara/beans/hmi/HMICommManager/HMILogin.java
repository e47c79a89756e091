/*
 * Builds a login dialog with user and password fields and OK and Cancel buttons, and records how
 * the operator closed it. OK, Cancel, Enter and the window's close box all go through close, which
 * stores the status before hiding the dialog. When the dialog is modal, setVisible(true) returns
 * only after it is hidden, so a caller reads getReturnStatus, getUsername and getPassword after
 * that call returns.
 */
package biz.misara.beans.hmi.HMICommManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog asking the operator for a user name and password.
 */
public class HMILogin extends JDialog {

    /** The dialog was closed or cancelled. */
    public static final int RET_CANCEL = 0;
    /** The operator pressed OK. */
    public static final int RET_OK = 1;

    /**
     * Starts at RET_CANCEL, so a dialog that is dismissed in any way other than OK reports a
     * cancel.
     */
    private int returnStatus = RET_CANCEL;
    private final JTextField userField = new JTextField(16);
    private final JPasswordField passwordField = new JPasswordField(16);

    public HMILogin(Frame parent, boolean modal) {
        super(parent, "Login", modal);
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(new JLabel("User:"));
        fields.add(userField);
        fields.add(new JLabel("Password:"));
        fields.add(passwordField);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(RET_OK));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(RET_CANCEL));
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter pressed in either field fires OK through the default button.
        getRootPane().setDefaultButton(okButton);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(RET_CANCEL);
            }
        });
        pack();
    }

    /**
     * RET_OK or RET_CANCEL, for the last time the dialog was shown.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    public String getUsername() {
        return userField.getText();
    }

    public String getPassword() {
        // Builds a new String from the field's characters on each call; an empty field gives "".
        return new String(passwordField.getPassword());
    }

    @Override
    public void setVisible(boolean visible) {
        // Only showing the dialog resets the status. Hiding keeps it, so the value that close
        // stores survives close's own setVisible(false).
        if (visible) {
            returnStatus = RET_CANCEL;
        }
        super.setVisible(visible);
    }

    private void close(int status) {
        returnStatus = status;
        setVisible(false);
    }
}
