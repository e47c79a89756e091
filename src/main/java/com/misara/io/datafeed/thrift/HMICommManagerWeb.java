/*
 * Swing panel that lets an operator log in to and out of an OPC bridge and shows whether writes
 * are enabled. The constructor builds the widgets. Outside a GUI designer it also creates the
 * bridge, the login dialog and the NQS client. set_Model registers the servers, and startObject
 * then pushes the connection name and host ID into the bridge, starts it and binds Ctrl+L. The
 * login toggle button and Ctrl+L both go through userCredentialAction, which picks login or logout
 * from gLOGGED. Each successful change updates the labels, the colour panel and the Security
 * credentials, and queues an audit record through NQS.
 */
package com.misara.io.datafeed.thrift;

import biz.misara.beans.hmi.HMICommManager.HMICommManager;
import biz.misara.beans.hmi.HMICommManager.HMILogin;
import biz.misara.interfaces.Startable;
import biz.misara.io.opc.OPC_IO_Bridge;
import biz.misara.lang.MisaraException;
import biz.misara.util.Debug;
import biz.misara.util.Join;
import biz.misara.util.Security;
import biz.misara.util.Split;
import biz.misara.util.ThreadUtils;

import com.misara.config.GlobalConfig;
import com.misara.io.datafeed.thrift.stubs.UserLevel;
import com.misara.io.nqs.NQSClient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * HMI panel that manages the OPC bridge connection and operator login/logout.
 */
public class HMICommManagerWeb extends JPanel implements Startable, HMICommManager
{

    /**
     * Stays null at design time, because the constructor returns before creating it. Every method
     * that dereferences it assumes runtime construction.
     */
    private OPC_IO_Bridge_Web gLocalServer = null;
    /**
     * Server names kept in model order. Calling set_Model again appends, so repeated names are
     * kept.
     */
    private final List<String> gServerNames = new ArrayList<String>();
    /**
     * Maps alias to server name in insertion order. A repeated alias overwrites the earlier server
     * name but keeps its first position.
     */
    private final Map<String, String> gServerLookup = new LinkedHashMap<String, String>();
    private String gConnectionName = "HMIComm";
    /**
     * Drives userCredentialAction's choice between login and logout. It becomes true only after
     * Authenticate returns a level other than NONE, and false on logout or on a failed login.
     */
    private boolean gLOGGED = false;
    /**
     * loginRequested reads this dialog's return status as soon as setVisible(true) returns, so it
     * takes the result at that point.
     */
    private HMILogin hmiLogin = null;
    /**
     * Holds the last entered credentials. After a rejected login they become "NONE" and the empty
     * string.
     */
    private String gUserName = "";
    private String gPassword = "";
    private String gHostID;
    private NQSClient nqsClient;
    /**
     * Statement name passed to NQSClient.runUpdate for every login, logout and failed-login audit
     * record.
     */
    private static final String nqsUpdateStmt = "HMI_LOGIN_INTO_PLANT_LOGS_STMT";

    public HMICommManagerWeb()
    {
        // The widgets are built before the design-time check, so a GUI designer still sees the
        // full layout without creating the bridge, dialog or client.
        initComponents();
        if (java.beans.Beans.isDesignTime())
        {
            return;
        }

        gLocalServer = new OPC_IO_Bridge_Web();
        hmiLogin = new HMILogin(null, true);
        nqsClient = new NQSClient();
    }

    /**
     * Forwards the name to the bridge at once when the bridge exists. startObject re-applies
     * gConnectionName, so a name set earlier still reaches the bridge.
     */
    public void set_ConnectionName(String name)
    {
        gConnectionName = name;
        if (gLocalServer != null)
        {
            gLocalServer.setConnectionName(name);
        }
    }

    public String get_ConnectionName()
    {
        return gConnectionName;
    }

    /**
     * Each element is split on ":". The first piece is the server name and the last piece is the
     * alias, so "OPC1:Plant" maps alias Plant to OPC1, and any middle pieces are ignored.
     */
    public void set_Model(ComboBoxModel aModel)
    {
        if (!java.beans.Beans.isDesignTime())
        {
            for (int i = 0; i < aModel.getSize(); i++)
            {
                // Elements must be Strings or the cast throws. If the split yields a single piece,
                // that same string serves as both name and alias.
                List pair = Split.splitOn((String) aModel.getElementAt(i), ":");
                String serverName = (String) pair.get(0);
                String serverAlias = (String) pair.get(pair.size() - 1);
                Debug.errPrint(this, " new alias : " + serverName + ", " + serverAlias);
                gServerLookup.put(serverAlias, serverName);
                gServerNames.add(serverName);
                // Registers each server with the bridge as it is read, in model order.
                gLocalServer.addServerToListenTo(serverName);
            }
        }
    }

    /**
     * Only stored here. The value reaches the bridge in startObject, so it must be set before that
     * call.
     */
    public void set_HostID(String id)
    {
        gHostID = id;
    }

    public String get_HostID()
    {
        return gHostID;
    }

    public void set_AccessibleName(String aName)
    {
        setName(aName);
    }

    public String get_AccessibleName()
    {
        return getName();
    }

    /**
     * Readiness is whatever the bridge reports as active.
     */
    public boolean isReady()
    {
        return gLocalServer.isActive();
    }

    public void startObject() throws MisaraException
    {
        try
        {
            Debug.infoPrint(this, " Initializing self, Name:" + getName() + ", ServiceID=" + get_HostID());
            // The name and host ID are applied before the bridge starts, so it starts with the
            // current settings.
            gLocalServer.setConnectionName(gConnectionName);
            gLocalServer.setHostID(gHostID);
            gLocalServer.startObject();
            Debug.infoPrint(this, "associateGlobalKeyEvents()");
            // The key binding is added only after the bridge starts, so a failed start leaves
            // Ctrl+L unbound. getRootPane() is null until the panel sits in a window. Calling
            // startObject earlier throws, and that is rethrown as MisaraException.
            associateGlobalKeyEvents();
        } catch (Exception err)
        {
            Debug.errPrint(this, "Error connecting to opc server !");
            err.printStackTrace();
            // Any startup failure, including runtime exceptions, surfaces as MisaraException
            // carrying the cause's toString().
            throw new MisaraException(err.toString());
        }
    }

    public void stopObject() throws MisaraException
    {
        // Releases the bridge and the login dialog. It does not log the user out or clear the
        // Security credentials.
        dispose();
    }

    /**
     * Does nothing when already logged in. The toggle button has already flipped to selected when
     * this runs, so each path that ends without a login deselects it again.
     */
    private void loginRequested()
    {
        if (gLOGGED == false)
        {
            // Passing null centres the dialog on the screen.
            hmiLogin.setLocationRelativeTo(null);
            hmiLogin.setVisible(true);
            // On cancel, the button is reset and nothing else changes.
            if (hmiLogin.getReturnStatus() == HMILogin.RET_CANCEL)
            {
                loginToggleBtn.setSelected(false);
                return;
            } else
            {
                // Repeats until both fields are non-empty, re-showing the dialog after each empty
                // attempt. For example, user "op1" with an empty password shows the error and
                // reopens the dialog.
                while (true)
                {
                    if (hmiLogin.getReturnStatus() == HMILogin.RET_CANCEL)
                    {
                        break;
                    }

                    gUserName = hmiLogin.getUsername();
                    gPassword = hmiLogin.getPassword();
                    // compareTo("") != 0 means the string is non-empty.
                    if ((gUserName.compareTo("") != 0) && (gPassword.compareTo("") != 0))
                    {
                        break;
                    } else
                    {
                        JOptionPane.showMessageDialog(null, "Empty User/Password field", "Validation", JOptionPane.ERROR_MESSAGE);
                        loginToggleBtn.setSelected(false);
                        hmiLogin.setVisible(true);
                        // Asks for focus back in the panel's window after the re-shown dialog
                        // closes.
                        getRootPane().requestFocusInWindow();
                        if (hmiLogin.getReturnStatus() == HMILogin.RET_CANCEL)
                        {
                            return;
                        }
                    }
                }
                try
                {
                    // Any level other than NONE counts as success. The level itself is not kept
                    // after this check.
                    UserLevel level = gLocalServer.Authenticate(gUserName, gPassword);
                    if (level != UserLevel.NONE)
                    {
                        // State is set before the UI changes, so the next userCredentialAction
                        // chooses logout.
                        gLOGGED = true;

                        String userLogInText = gUserName + " logged in";
                        userLabel.setText(userLogInText);
                        validateLabel.setText("WRITE ENABLED");
                        colorPanel.setBackground(Color.green);
                        loginToggleBtn.setText("Logout");
                        // The button stays selected while logged in, so its state mirrors gLOGGED.
                        loginToggleBtn.setSelected(true);

                        // Publishes the credentials through Security's global setters. Logout
                        // resets both to empty strings.
                        Security.updateGlobalUsername(gUserName);
                        Security.updateGlobalPassword(gPassword);

                        fireLogUpdate(userLogInText);
                    } else
                    {
                        // The audit text is built before the credentials are overwritten, so the
                        // record names the attempted user.
                        String userLogInText = gUserName + " failed to log in";
                        fireLogUpdate(userLogInText);
                        gUserName = "NONE";
                        gPassword = "";
                        // Thrown into the catch below so a rejection and a failing Authenticate
                        // share one path. The user sees "Username/Password Mismatch" or the thrown
                        // exception's message.
                        throw new Exception("Username/Password Mismatch");
                    }

                } catch (Exception err)
                {
                    // Clears the login state and deselects the button, leaving the panel red and
                    // "WRITE DISABLED".
                    gLOGGED = false;
                    JOptionPane.showMessageDialog(null, err.getMessage(), "Validation", JOptionPane.ERROR_MESSAGE);
                    loginToggleBtn.setSelected(false);
                    return;
                }
            }
        }
    }

    /**
     * Does nothing unless logged in. DeAuthenticate runs first, so if it throws, the state, labels
     * and credentials stay as they were.
     */
    public void logoutRequested()
    {
        if (gLOGGED == true)
        {
            try
            {
                // Built before any state changes, while gUserName still holds the user who is
                // leaving.
                String userLogInText = gUserName + " logged out";
                gLocalServer.DeAuthenticate();
                userLabel.setText(userLogInText);
                validateLabel.setText("WRITE DISABLED");
                colorPanel.setBackground(Color.red);
                gLOGGED = false;
                loginToggleBtn.setText("Login");
                loginToggleBtn.setSelected(false);

                Security.updateGlobalUsername("");
                Security.updateGlobalPassword("");

                fireLogUpdate(userLogInText);
            } catch (Exception err)
            {
                JOptionPane.showMessageDialog(this, err.getMessage(), "Invalidation", JOptionPane.ERROR_MESSAGE);
                // Reselects the button, which the click had just deselected, because the user is
                // still logged in.
                loginToggleBtn.setSelected(true);
                return;
            }

        }
    }

    /**
     * Defers the NQS update through ThreadUtils.invokeLater under the name "Logger", so the caller
     * does not run it itself. For example, "op1 logged in" at site North sends _STRING_="op1
     * logged in" and _SITENAME_="North". The _SITENAME_ entry is omitted when GlobalConfig has no
     * site name.
     */
    private void fireLogUpdate(final String message)
    {
        ThreadUtils.invokeLater("Logger", new Runnable()
        {

            public void run()
            {
                Map<String, String> arguments = new HashMap<String, String>();
                arguments.put("_STRING_", message);
                if (GlobalConfig.getSiteName() != null)
                {
                    arguments.put("_SITENAME_", GlobalConfig.getSiteName());
                }
                try
                {
                    nqsClient.runUpdate(nqsUpdateStmt, arguments);
                } catch (org.apache.thrift.TException ex)
                {
                    Debug.errPrint(HMICommManagerWeb.this, "Audit update failed: " + ex);
                    // When the DEBUG system property is set to any value, a dialog also names the
                    // statement that failed.
                    if (System.getProperty("DEBUG") != null)
                    {
                        JOptionPane.showMessageDialog(null, "INSERT STMT NEEDED: \n" + nqsUpdateStmt, "NQS INSERT STMT FAILED", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * Disposes the bridge, then the login dialog. stopObject also comes through here.
     */
    public void dispose()
    {
        gLocalServer.dispose();
        hmiLogin.dispose();
    }
    /**
     * Opened by clicking the status label. The server list and host ID are rebuilt on every call,
     * so servers added later also appear.
     */
    private void showInfo()
    {
        // Joins the names with newlines, one server per line in the text area.
        String servers = Join.joinWith(gServerNames, "\n");
        txtServers.setText(servers);
        txtHostID.setText(gHostID);
        Control01.pack();
        Control01.setLocationRelativeTo(null);
        Control01.setVisible(true);
    }

    public OPC_IO_Bridge getLocalServer()
    {
        return gLocalServer;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in the info dialog.
     */
    public List get_ServerNames()
    {
        return gServerNames;
    }

    /**
     * Returns null for an alias that set_Model never registered.
     */
    public String getServerNameByAlias(String alias)
    {
        return gServerLookup.get(alias);
    }

    @Override
    public String toString()
    {
        return this.getClass().getName() + " : Name=" + get_ConnectionName();
    }

    public void forceOPCDump()
    {
        gLocalServer.forceOPCDump();
    }

    /**
     * Ctrl+L fires on key release, whichever component in the panel's window has focus. The action
     * key lives in the root pane's maps, so any other component there that uses
     * "LOGIN_LOGOUT_ACTION" would replace it.
     */
    private void associateGlobalKeyEvents()
    {
        AbstractAction keyAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent evt)
            {
                // Here "this" is the anonymous action, so the log entry names the action rather
                // than the panel.
                Debug.infoPrint(this, "Captured Key Event");
                userCredentialAction();
            }
        };
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK, true);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "LOGIN_LOGOUT_ACTION");
        getRootPane().getActionMap().put("LOGIN_LOGOUT_ACTION", keyAction);
    }

    /**
     * Shared by the toggle button and Ctrl+L. It is queued onto the Swing event thread, and
     * gLOGGED is read when the task runs, not when the key or click happened.
     */
    private void userCredentialAction()
    {
        ThreadUtils.invokeLaterOnEDT(new Runnable()
        {

            public void run()
            {
                if (!gLOGGED)
                {
                    // errPrint is used for both messages, and the source logged is the anonymous
                    // Runnable.
                    Debug.errPrint(this, "Login Requested");
                    loginRequested();
                } else
                {
                    Debug.errPrint(this, "Logout Requested");
                    logoutRequested();
                }
            }
        });
    }

    /**
     * Returns the same stored host ID as get_HostID.
     */
    public String getCurrentServerIPAddress()
    {
        return gHostID;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        Control01 = new javax.swing.JDialog();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtHostID = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        txtServers = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        chkShowCommStats = new javax.swing.JCheckBox();
        btnOK = new javax.swing.JButton();
        userLabel = new javax.swing.JLabel();
        colorPanel = new javax.swing.JPanel();
        validateLabel = new javax.swing.JLabel();
        loginToggleBtn = new javax.swing.JToggleButton();

        Control01.setTitle("Connection Info and Config");
        // With no title bar, the info dialog is closed through its CLOSE button, which only hides
        // it.
        Control01.setUndecorated(true);
        Control01.setResizable(false);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Connection Info", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Verdana", 0, 12)));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(new java.awt.Font("Verdana", 1, 12));
        jLabel1.setText("HostID:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jLabel1, gridBagConstraints);

        jLabel3.setFont(new java.awt.Font("Verdana", 1, 12));
        jLabel3.setText("Servers:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jLabel3, gridBagConstraints);

        txtHostID.setEditable(false);
        txtHostID.setColumns(20);
        txtHostID.setRows(1);
        jScrollPane1.setViewportView(txtHostID);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridheight = 2;
        jPanel1.add(jScrollPane1, gridBagConstraints);

        txtServers.setEditable(false);
        txtServers.setColumns(20);
        txtServers.setRows(5);
        jScrollPane2.setViewportView(txtServers);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridheight = 2;
        jPanel1.add(jScrollPane2, gridBagConstraints);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Connection Control", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Verdana", 0, 12)));
        jPanel2.setMaximumSize(new java.awt.Dimension(368, 52));
        jPanel2.setMinimumSize(new java.awt.Dimension(368, 52));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        chkShowCommStats.setFont(new java.awt.Font("Verdana", 0, 12));
        chkShowCommStats.setText("Show Comm Stats");
        chkShowCommStats.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkShowCommStats.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        chkShowCommStats.setPreferredSize(new java.awt.Dimension(200, 16));
        // Clicking the checkbox calls chkShowCommStatsActionPerformed.
        chkShowCommStats.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkShowCommStatsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(chkShowCommStats, gridBagConstraints);

        btnOK.setText("CLOSE");
        btnOK.setFocusCycleRoot(true);
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        // The info dialog is laid out with the org.jdesktop GroupLayout, not javax.swing's own
        // version.
        org.jdesktop.layout.GroupLayout Control01Layout = new org.jdesktop.layout.GroupLayout(Control01.getContentPane());
        Control01.getContentPane().setLayout(Control01Layout);
        Control01Layout.setHorizontalGroup(
            Control01Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(Control01Layout.createSequentialGroup()
                .addContainerGap()
                .add(Control01Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(Control01Layout.createSequentialGroup()
                        .add(Control01Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 366, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE))
                        .addContainerGap())
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, Control01Layout.createSequentialGroup()
                        .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(148, 148, 148)))
                )
        );
        Control01Layout.setVerticalGroup(
            Control01Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(Control01Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 71, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnOK)
                .addContainerGap())
        );

        // Black panel background, behind the amber user label.
        setBackground(new java.awt.Color(0, 0, 0));
        setLayout(new java.awt.GridBagLayout());

        userLabel.setForeground(new java.awt.Color(255, 204, 0));
        userLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        userLabel.setText("User");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        add(userLabel, gridBagConstraints);

        // Starts red with "WRITE DISABLED", matching the logged-out initial state. Login switches
        // it to green and logout back to red.
        colorPanel.setBackground(java.awt.Color.red);
        colorPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder(java.awt.Color.white, new java.awt.Color(204, 204, 255)));
        colorPanel.setPreferredSize(new java.awt.Dimension(80, 17));
        colorPanel.setLayout(new java.awt.BorderLayout());

        validateLabel.setBackground(new java.awt.Color(255, 255, 255));
        validateLabel.setFont(new java.awt.Font("Default", 1, 12));
        validateLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        validateLabel.setText("WRITE DISABLED");
        // Clicking the status text opens the connection info dialog through showInfo.
        validateLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                validateLabelMouseClicked(evt);
            }
        });
        colorPanel.add(validateLabel, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.9;
        add(colorPanel, gridBagConstraints);

        loginToggleBtn.setFont(new java.awt.Font("Default", 1, 12));
        loginToggleBtn.setText("Login");
        // Both this button and Ctrl+L end up in userCredentialAction.
        loginToggleBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginToggleBtnActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.1;
        add(loginToggleBtn, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void chkShowCommStatsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_chkShowCommStatsActionPerformed
    {//GEN-HEADEREND:event_chkShowCommStatsActionPerformed
    }//GEN-LAST:event_chkShowCommStatsActionPerformed

    private void btnOKActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnOKActionPerformed
    {//GEN-HEADEREND:event_btnOKActionPerformed
        // The dialog is hidden, not disposed, so showInfo can show the same instance again.
        Control01.setVisible(false);
    }//GEN-LAST:event_btnOKActionPerformed

    private void validateLabelMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_validateLabelMouseClicked
    {//GEN-HEADEREND:event_validateLabelMouseClicked
        showInfo();
    }//GEN-LAST:event_validateLabelMouseClicked

    private void loginToggleBtnActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_loginToggleBtnActionPerformed
    {//GEN-HEADEREND:event_loginToggleBtnActionPerformed
        userCredentialAction();
    }//GEN-LAST:event_loginToggleBtnActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JDialog Control01;
    private javax.swing.JButton btnOK;
    private javax.swing.JCheckBox chkShowCommStats;
    private javax.swing.JPanel colorPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * Its text and selection are driven by loginRequested and logoutRequested to mirror gLOGGED.
     */
    private javax.swing.JToggleButton loginToggleBtn;
    private javax.swing.JTextArea txtHostID;
    private javax.swing.JTextArea txtServers;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel validateLabel;
    // End of variables declaration//GEN-END:variables
}
