/*
 * Shows the signed-in user and the state of a CometD data connection as a small Swing status
 * strip, and meets the HMI comm manager contract by delegating to an OPC_IO_Bridge_CometD.
 * set_Model first fills the source names and the alias lookup. startObject then resolves each
 * source to a service id, records the pair in SourceMap, registers it with the bridge, starts the
 * bridge and attaches an event handler. Bridge events drive the status text, icon colour, tooltip
 * and alerts, and SUBSCRIBE_OK events mark sources subscribed so subscriptionsReady can answer. A
 * double-click opens a dialog listing the sources, and a system property that the dialog's
 * checkbox rewrites controls whether debug alerts appear.
 */
package com.misara.io.datafeed.cometd;

import biz.misara.beans.hmi.HMICommManager.HMICommManager;
import biz.misara.beans.hmi.HMICommManager.HMILogin;
import biz.misara.interfaces.Startable;
import biz.misara.io.opc.OPC_IO_Bridge;
import biz.misara.lang.MisaraException;
import biz.misara.util.Debug;
import biz.misara.util.Join;
import biz.misara.util.Split;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misara.io.api.keystore.KeystoreAPI;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.User;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class HMICommManagerCometD extends JPanel
        implements Startable, HMICommManager {

    /**
     * Assigned only when not in design time; every method that delegates to it relies on the
     * constructor having run at runtime.
     */
    private OPC_IO_Bridge_CometD dataServer = null;

    /**
     * Keeps set_Model order and may hold duplicates. It is the list startObject resolves and
     * showInfo displays.
     */
    private final List<String> sourceNames = new ArrayList<String>();
    /**
     * Alias to server name. An alias seen again replaces the earlier server name.
     */
    private final Map<String, String> sourceLookup = new LinkedHashMap<String, String>();

    /**
     * Passed to the bridge in startObject, so set_ConnectionName only has effect if called before
     * that.
     */
    private String connectionName = "HMIComm";

    private boolean gLOGGED = false;

    /**
     * Created in the constructor and released in dispose.
     */
    private HMILogin hmiLogin = null;

    private final static Logger logger = Logger.getLogger(HMICommManagerCometD.class.getName());
    /**
     * Any value at construction raises the logger to ALL. Only the value "debug", in any case,
     * turns on debug alerts.
     */
    public static final String prop_CometdAlerts = "HMICommManagerCometD.alerts";
    private static final String nqsUpdateStmt = "HMI_LOGIN_INTO_PLANT_LOGS_STMT";

    public HMICommManagerCometD() {
        // Must run first so the labels and checkbox exist before the runtime code below touches
        // chkShowDebugAlerts.
        initComponents();
        if (Beans.isDesignTime()) {
            return; //runtime only code below
        }

        // Checks only that the property is present, so the "none" written by the checkbox still
        // counts for a later instance.
        if (System.getProperties().getProperty(prop_CometdAlerts) != null) {
            logger.setLevel(Level.ALL);
        }

        this.dataServer = new OPC_IO_Bridge_CometD();
        hmiLogin = new HMILogin(null, true);

        if (showDebugAlerts()) {
            chkShowDebugAlerts.setSelected(true);
        }
        // Double-clicking the strip opens the info dialog through MouseAdapterImpl.
        this.addMouseListener(new MouseAdapterImpl());
    }

    public void set_ConnectionName(String name) {
        this.connectionName = name;
    }

    public String get_ConnectionName() {
        return this.connectionName;
    }

    /**
     * Re-reads the property on every call, so toggling the checkbox affects the very next event. A
     * missing property becomes "" and gives false, while "DEBUG" gives true. Each call also prints
     * the result to standard output.
     */
    public static boolean showDebugAlerts() {

        String prop = System.getProperties().getProperty(prop_CometdAlerts, "");
        boolean test = prop.toLowerCase().equals("debug");

        System.out.println(String.format("\n%s = '%s' ... showDebugAlerts=%s\n", prop_CometdAlerts, prop, test));
        return test;
    }

    /**
     * Runs only at runtime and appends, so a second call adds to the lists already built. Each
     * element must be a String or the cast throws ClassCastException.
     */
    public void set_Model(ComboBoxModel aModel) {
        if (!Beans.isDesignTime()) {
            for (int i = 0; i < aModel.getSize(); i++) {

                List pair = Split.splitOn((String) aModel.getElementAt(i), "@");

                // The first "@" part is the server name and the last is the alias. For example,
                // "plant:line1@L1" stores alias "L1" for name "plant:line1".
                String serverName = (String) pair.get(0);
                String serverAlias = (String) pair.get(pair.size() - 1);
                Debug.infoPrint(this, " new alias : " + serverName + ", " + serverAlias);

                sourceLookup.put(serverAlias, serverName);
                this.sourceNames.add(serverName);
            }
        }
    }

    public void set_AccessibleName(String aName) {
        this.setName(aName);
    }

    public String get_AccessibleName() {
        return this.getName();
    }

    /**
     * Delegates straight to the bridge.
     */
    public boolean isReady() {
        return dataServer.isActive();
    }

    /**
     * Events flip between brighter and darker versions of these two colours so that repeated
     * events visibly blink.
     */
    Color onlineCycleColor = new Color(0, 150, 0); //Green
    Color offlineCycleColor = new Color(150, 0, 0);

    /**
     * Tracks which sources were paired with service ids and which subscription channels were
     * confirmed.
     */
    private SourceMap sourceMap = new SourceMap();

    public void startObject() throws MisaraException {

        // Starts from an offline display until bridge events report otherwise.
        statusLabel.setText("Offline");
        setStatusIcon(FontAwesome.SERVER, offlineCycleColor);

        try {
            // If the token cannot be read, the error is logged and the user label keeps its
            // placeholder text.
            User user = AuthenticationGateway.getAuthUserToken().toJWT().toUser();
            userLabel.setText(user.getName());
            userLabel.setToolTipText(user.getNickname());
            setUserIcon(FontAwesome.USER, offlineCycleColor);
        } catch (Exception ex) {
            Logger.getLogger(HMICommManagerCometD.class.getName()).log(Level.SEVERE, null, ex);
        }

        for (String sourceName : sourceNames) {
            try {
                // Get the service id
                String source_id = KeystoreAPI.getInstance().getKeyFor(Arrays.asList(sourceName.split(":")));
                // The lookup key is the source name split on ":", so "plant:line1" is looked up as
                // ["plant", "line1"]. A source whose lookup throws is logged and skipped, so it is
                // neither paired nor listened to and does not count toward subscriptionsReady.
                sourceMap.pair(sourceName, source_id);
                dataServer.addServerToListenTo(source_id);
            } catch (Exception ex) {
                Logger.getLogger(HMICommManagerCometD.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try {
            // The name must be set before the bridge starts.
            dataServer.setConnectionName(this.connectionName);
            dataServer.startObject();

        } catch (Exception err) {
            Debug.errPrint(this, "Error connecting to opc server !");
            err.printStackTrace();
            // A start failure is rethrown as MisaraException, and the event handler is then never
            // attached.
            throw new MisaraException(err.toString());
        }
        // Attached only after the bridge start returns without error.
        cometDEventHandler = new CometDEventHandlerImpl();
        dataServer.getDataProducer().addCometDEventHandler(cometDEventHandler);

    }

    /**
     * Kept so stopObject can remove the same handler instance it added.
     */
    CometDEventHandlerImpl cometDEventHandler = null;

    public void stopObject() throws MisaraException {
        // Releases the bridge and the login first, then detaches the handler from the bridge's
        // data producer.
        dispose();
        dataServer.getDataProducer().removeCometDEventHandler(cometDEventHandler);
    }

    public void logoutRequested() {
    }

    public void setStatusIcon(FontAwesome fa, Color newColor) {
        _setLabelIcon(fa, newColor, statusLabel, 20);
    }

    public void setUserIcon(FontAwesome fa, Color newColor) {
        _setLabelIcon(fa, newColor, userLabel, 20);
    }

    /**
     * The font is registered again on every call. The icon is built on the calling thread, but it
     * is applied through invokeLater so the event handler can call this from any thread.
     */
    private void _setLabelIcon(FontAwesome fa, Color newColor, JLabel label, int size) {

        IconFontSwing.register(FontAwesome.getIconFont());
        Icon icon = IconFontSwing.buildIcon(fa, size, newColor);

        SwingUtilities.invokeLater(() -> {
            label.setIcon(icon);
        });
    }

    public void dispose() {
        this.dataServer.dispose();
        this.hmiLogin.dispose();
    }

    private void showInfo() {

        // One source name per line, in set_Model order.
        String servers = Join.joinWith(this.sourceNames, "\n");

        this.txtServers.setText(servers);

        // The dialog is sized to its contents and centred on the screen each time it opens.
        Control01.pack();
        Control01.setLocationRelativeTo(null);
        Control01.setVisible(true);
    }

    /**
     * True once the confirmed channels are at least as many as the paired sources. With no paired
     * sources this is true at once.
     */
    public boolean subscriptionsReady() {
        return sourceMap.subscriptionsReady();
    }

    public OPC_IO_Bridge getLocalServer() {
        return this.dataServer;
    }

    public List get_ServerNames() {
        // Returns the live list rather than a copy, so callers see later appends and can change
        // it.
        return this.sourceNames;
    }

    public String getServerNameByAlias(String alias) {
        // Returns null for an alias set_Model never saw.
        return this.sourceLookup.get(alias);
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " : " + "Name=" + this.get_ConnectionName();
    }

    public void forceOPCDump() {
        this.dataServer.forceOPCDump();
    }

    public String getCurrentServerIPAddress() {
        // Fixed value that does not depend on any configured source.
        return "localhost";
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Control01 is the undecorated, non-resizable info dialog opened by showInfo. It is closed
        // only by its CLOSE button.
        Control01 = new javax.swing.JDialog();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtHostID = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        txtServers = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        chkShowDebugAlerts = new javax.swing.JCheckBox();
        closeButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        userLabel = new javax.swing.JLabel();

        Control01.setTitle("Connection Info and Config");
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

        chkShowDebugAlerts.setFont(new java.awt.Font("Verdana", 0, 12)); // NOI18N
        chkShowDebugAlerts.setText("Debug: Show Alerts");
        chkShowDebugAlerts.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkShowDebugAlerts.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        chkShowDebugAlerts.setPreferredSize(new java.awt.Dimension(200, 16));
        chkShowDebugAlerts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkShowDebugAlertsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(chkShowDebugAlerts, gridBagConstraints);

        closeButton.setText("CLOSE");
        closeButton.setFocusCycleRoot(true);
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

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
                        .add(closeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(148, 148, 148))))
        );
        Control01Layout.setVerticalGroup(
            Control01Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(Control01Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 71, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(closeButton)
                .addContainerGap())
        );

        // The strip itself is black with two yellow labels: the user in column 0 and the status in
        // column 1, pushed east.
        setBackground(new java.awt.Color(0, 0, 0));
        setLayout(new java.awt.GridBagLayout());

        statusLabel.setForeground(new java.awt.Color(255, 204, 0));
        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        statusLabel.setText("[set-status]");
        statusLabel.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        add(statusLabel, gridBagConstraints);

        userLabel.setForeground(new java.awt.Color(255, 204, 0));
        userLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        userLabel.setText("[set-user]");
        userLabel.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        add(userLabel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void chkShowDebugAlertsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkShowDebugAlertsActionPerformed
        // The flag goes into the JVM-wide system properties that showDebugAlerts re-reads. Ticked
        // stores "debug" and unticked stores "none".
        String flag = ((JCheckBox) evt.getSource()).isSelected() ? "debug" : "none";
        System.getProperties().setProperty(prop_CometdAlerts, flag);
    }//GEN-LAST:event_chkShowDebugAlertsActionPerformed

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Hides the dialog without disposing it, so showInfo can show it again.
        Control01.setVisible(false);
    }//GEN-LAST:event_closeButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JDialog Control01;
    private javax.swing.JCheckBox chkShowDebugAlerts;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JTextArea txtHostID;
    private javax.swing.JTextArea txtServers;
    private javax.swing.JLabel userLabel;
    // End of variables declaration//GEN-END:variables

    private class CometDEventHandlerImpl extends CometDEventHandler<Map<String, Object>> {

        public CometDEventHandlerImpl() {

        }

        /**
         * Starts true and is flipped by data, handshake-bad, subscribe-error and connect-down
         * events to alternate icon brightness.
         */
        boolean cycle = true;

        /**
         * Incoming messages are ignored here; only the events below update the strip.
         */
        public void onMessage(Map<String, Object> message) {
        }

        /**
         * Reports any bridge error as offline, with a crosshairs icon and an alert shown for twice
         * the 5000 used by event alerts.
         */
        public void onError(Exception value) {
            statusLabel.setText("Offline");
            setStatusIcon(FontAwesome.CROSSHAIRS, offlineCycleColor.darker());
            SwingUtilities.invokeLater(() -> {
                Alert.showAlert("Error", value.getMessage(), 10000);
            });

        }

        public void onEvent(EVENT_TYPE type, Object payload) {
            // The payload is pretty-printed as JSON for the tooltip. If serialization fails, the
            // fallback is ":::" followed by the payload's string form. For example, a map {a=1}
            // becomes indented JSON lines joined with <br>.
            ObjectMapper mapper = new ObjectMapper();
            String indented;
            try {
                indented = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload);
            } catch (JsonProcessingException ex) {
                indented = ":::" + payload;
            }

            // Format the tooltip to be HTML
            String tip = String.format("<html><div style='margin:0 -3 0 -3; padding: 0 3 0 3; background:white;'>%s</div></html>", indented.replaceAll("\n", "<br>"));
            statusLabel.setToolTipText(tip);

            // Every event type not listed falls to default and throws AssertionError.
            switch (type) {

                case DATA_EVENT:
                    statusLabel.setText("Streaming");
                    // Each data event flips cycle, so a steady stream alternates brighter and
                    // darker green.
                    cycle = !cycle;

                    setStatusIcon(FontAwesome.SERVER, cycle ? onlineCycleColor.brighter() : onlineCycleColor.darker());
                    break;
                case HANDSHAKE_OK:
                    // cycle is not flipped here; its current value picks brighter green or darker
                    // red.
                    setStatusIcon(FontAwesome.HANDSHAKE_O, cycle ? onlineCycleColor.brighter() : offlineCycleColor.darker());
                    statusLabel.setText(type.name());
                    if (HMICommManagerCometD.showDebugAlerts() && payload != null) {
                        SwingUtilities.invokeLater(() -> {
                            Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                        });
                    }
                    break;
                // A failed handshake always raises an alert, whatever the debug setting.
                case HANDSHAKE_BAD:
                    cycle = !cycle;
                    statusLabel.setText(type.name());
                    setStatusIcon(FontAwesome.SERVER, cycle ? offlineCycleColor.brighter() : offlineCycleColor.darker());
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                    });
                    break;
                // Only the label changes; the icon keeps its last state.
                case SERVICE_OK:
                    statusLabel.setText(type.name());
                    break;
                case SERVICE_ERROR:
                    statusLabel.setText(type.name());
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                    });
                    break;
                case SUBSCRIBE_OK:
                    // Records the confirmed channel. The label text and the alert change only when
                    // debug alerts are on.
                    sourceMap.subscribed(String.valueOf(payload));

                    if (HMICommManagerCometD.showDebugAlerts() && payload != null) {
                        statusLabel.setText(type.name());
                        SwingUtilities.invokeLater(() -> {
                            Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                        });
                    }
                    break;
                case SUBSCRIBE_ERROR:
                    // SourceMap is left unchanged, so a channel recorded earlier stays counted.
                    cycle = !cycle;
                    statusLabel.setText(type.name());
                    setStatusIcon(FontAwesome.SERVER, cycle ? offlineCycleColor.brighter() : offlineCycleColor.darker());
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                    });
                    break;
                case WRITE_OK:
                    // Only shown when debug alerts are on
                    if (HMICommManagerCometD.showDebugAlerts()) {
                        SwingUtilities.invokeLater(() -> {
                            Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                        });
                    }
                    break;
                case WRITE_ERROR:
                    // Write failures always raise an alert.
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                    });
                    break;
                case PUBLISH_OK:
                    // Only shown when debug alerts are on
                    if (HMICommManagerCometD.showDebugAlerts()) {
                        SwingUtilities.invokeLater(() -> {
                            Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                        });
                    }
                    break;
                case PUBLISH_ERROR:
                    // Publish failures always raise an alert.
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), String.valueOf(payload), 5000);
                    });
                    break;
                case META_CONNECT_DOWN:
                    // The alert shows a fixed message rather than the payload.
                    cycle = !cycle;

                    setStatusIcon(FontAwesome.SERVER, cycle ? offlineCycleColor.brighter() : offlineCycleColor.darker());
                    SwingUtilities.invokeLater(() -> {
                        Alert.showAlert(type.name(), "DataStream connection lost", 5000);
                    });
                    statusLabel.setText(type.name());
                    break;
                // No action; the next event updates the status.
                case META_CONNECT_UP:

                    break;
                default:
                    throw new AssertionError(type.name());

            }

        }

    }

    /**
     * Opens the info dialog on any click with a count above one, meaning double or more.
     */
    private class MouseAdapterImpl extends MouseAdapter {

        public MouseAdapterImpl() {
        }

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1) {
                showInfo();
            }
        }

    }

    /**
     * source2id and id2source are filled only by pair. connected is keyed by the whole channel
     * string, not by service id.
     */
    private class SourceMap {

        final Map<String, String> source2id = new HashMap<String, String>();
        final Map<String, String> id2source = new HashMap<String, String>();
        final Map<String, Boolean> connected = new HashMap<String, Boolean>();

        public SourceMap() {
        }

        /**
         * A later pair for the same source replaces its id in source2id.
         */
        public void pair(String sourceID, String serviceID) {
            source2id.put(sourceID, serviceID);
            id2source.put(serviceID, sourceID);
        }

        /**
         * Marks a channel as connected when it contains "subscribe/" plus some paired id. For
         * example, id "abc" matches channel "/service/subscribe/abc". The same channel reported
         * twice counts once, and channels that match no id are ignored.
         */
        public synchronized void subscribed(String channel) {
            for (String id : source2id.values()) {
                // Test the channel to see if it is a response for a service listed
                if (channel.contains("subscribe/" + id)) {
                    connected.put(channel, true);
                    return;
                }
            }
            // Not an id we know about lets ignore it

        }

        public synchronized void unsubscribed(String channel) {

            // Keeps the entry but sets it false, so subscriptionCount stops counting it.
            connected.put(channel, false);

        }

        public boolean subscriptionsReady() {
            // For example, three paired sources with two confirmed channels gives false, and a
            // third confirmation gives true.
            return subscriptionCount() >= source2id.size();

        }

        /**
         * Counts only the entries whose value is true.
         */
        public synchronized int subscriptionCount() {
            int count = 0;
            for (Boolean value : connected.values()) {
                if (value) {
                    count++;
                }
            }
            return count;
        }
    }

}
