package biz.misara.io.opc;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Small window in the middle of the screen that tells the operator a data connection is being
 * (re)established.
 */
public class OPCConnectProblemWindow extends JWindow {

    private final JLabel messageLabel = new JLabel();
    private final JLabel hostLabel = new JLabel();

    public OPCConnectProblemWindow() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Color.yellow);
        ((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.black, 2));
        messageLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 2, 12));
        hostLabel.setBorder(BorderFactory.createEmptyBorder(2, 12, 8, 12));
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(hostLabel, BorderLayout.SOUTH);
    }

    /**
     * The host being reached; null stands for the default host.
     */
    public void setHost(String host) {
        hostLabel.setText("Host: " + (host == null ? "default" : host));
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void doShow() {
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        setVisible(true);
    }
}
