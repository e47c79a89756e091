/*
 * Shows a small undecorated desktop notification window with rounded corners. It fades in at the
 * top-right of the screen, stacks below other live notifications, and fades out and disposes
 * itself after a delay. showAlert builds an instance, fills its label and message, picks a stacked
 * position from the static set of live alerts, and calls fade_in. Showing the window starts a
 * dismissal timer that calls fade_out unless the user has pressed the mouse on the window;
 * fade_out ends in cleanup, which the close button also reaches and which removes the alert from
 * the shared set. Opacity changes go through setAlpha, which clamps the value and applies it only
 * where the screen supports translucency.
 */
package com.misara.io.datafeed.cometd;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalDateTime;
import java.util.WeakHashMap;

import javax.swing.Timer;

/**
 * Alerts for Java Swing, as they SHOULD be
 */
public class Alert extends javax.swing.JFrame {

//rolling count of instances for the session
    static int instances = 0;

//alerts still alive, used to stack new alerts below the existing ones
    static WeakHashMap<Alert, Alert> activeReferences = new WeakHashMap<>();

    /**
     * Called once from the constructor. The count is never decremented, so it numbers alerts
     * across the session, while the map entry is what showAlert and cleanup use to track the alert
     * as live.
     */
    void instanceIncrement() {
        instances++;
        activeReferences.put(this, this);
    }

    /**
     * Creates new form Alert
     */
    public Alert(int delay) {
        // initComponents must run first: it creates timestamp and the other components and packs
        // the frame, so the size read for the shape below is the packed size.
        initComponents();
        instanceIncrement();
        LocalDateTime now = LocalDateTime.now();
        // Pads the instance number to three characters, e.g. the seventh alert shows "[#  7]"
        // followed by the current date-time text.
        timestamp.setText(String.format("[#%3s] %s", String.valueOf(instances),
                now.toString()));

//These next two are needed to make the frame partially transparent 
        GraphicsEnvironment ge
                = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        boolean windowTransparencySupported = gd.
                isWindowTranslucencySupported(
                        GraphicsDevice.WindowTranslucency.TRANSLUCENT);

        // Starting at opacity 0 keeps the window invisible until fade_in raises alpha; without
        // translucency support the window appears fully opaque at once.
        if (windowTransparencySupported) {
            setOpacity(0.0f);
        }

        // Clips the frame to its packed size with corners rounded by 10 pixels; the shape does not
        // follow later resizes.
        setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(),
                10, 10));

        // Overrides the DISPOSE_ON_CLOSE set in initComponents, so a window-system close request
        // is ignored and the alert ends only through cleanup.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

//start the dismissal timer once the frame is shown
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                super.componentShown(e);
                // Swing timers repeat by default, so this check runs every delay milliseconds
                // until cleanup stops dismissTimer. An alert that has been pressed or dragged
                // stays on screen until closed with its button.
                dismissTimer = new Timer(delay, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
//do not fade out if the window has been moved
                        if (!positionChanged()) {
                            fade_out();
                        }
                    }

                });
                dismissTimer.start();
            }

        }
        );

//mouse event tracking
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Stores the offset from the pointer to the frame origin, e.g. a frame at (1290,
                // 20) pressed at screen (1300, 30) gives pX = -10 and pY = -10.
                pX = getLocation().x - me.getXOnScreen();
                pY = getLocation().y - me.getYOnScreen();
            }
        }
        );

//mouse motion handler to allow for translating the component on the desktop 
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent me) {
                // Keeps the offset recorded on press, so dragging the pointer of that example to
                // (1400, 100) moves the frame to (1390, 90).
                setLocation(me.getXOnScreen() + pX, me.getYOnScreen() + pY);
            }
        }
        );
    }
//drag offset x

    private int pX = -1;
//drag offset y
    private int pY = -1;
//row in the stack of live alerts
    private int row = 0;
//translucency
    private float alpha = -1.0f;
    /**
     * alpha starts at -1 so the first setAlpha(0.0f) in fade_in differs from it and is applied.
     * Each fade tick moves alpha by direction every fade_rate ms: 0.05 per 70 ms, about 20 ticks
     * or 1.4 seconds between fully clear and fully opaque.
     */
    private float direction = 0.05f;
    private int fade_rate = 70;

    /**
     * Clamps the value into 0..1 and does nothing when it equals the current alpha, so repeated
     * calls with one value are no-ops. The window's opacity changes only where the default screen
     * supports translucency; otherwise only the stored alpha changes.
     */
    public void setAlpha(float value) {
        if (alpha != value) {
            float old = alpha;
            if (value > 1.0f) {
                alpha = 1.0f;
            } else {
                if (value < 0.0f) {
                    alpha = 0.0f;
                } else {
                    alpha = value;
                }
            }
            GraphicsEnvironment ge
                    = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            boolean windowTransparencySupported = gd.
                    isWindowTranslucencySupported(
                            GraphicsDevice.WindowTranslucency.TRANSLUCENT);

            if (windowTransparencySupported) {
                setOpacity(getAlpha());
            }
        }
    }

    public float getAlpha() {
        return alpha;
    }
    /**
     * timer drives the current fade and is replaced by each fade_in and fade_out; dismissTimer is
     * created when the window is first shown.
     */
    private Timer timer = null;
    private Timer dismissTimer = null;


    /**
     * Makes the window visible at alpha 0 and raises alpha by direction on each tick. Once the sum
     * reaches 1 or more, the int cast yields 1 and alpha is pinned at 1.0. The timer then keeps
     * ticking without change until fade_out or cleanup stops it.
     */
    public void fade_in() {
        setAlpha(0.0f);
        setVisible(true);
        timer = new Timer(fade_rate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                float _alpha = getAlpha() + direction;
                if ((int) _alpha == 1) {
                    setAlpha(1.0f);
                } else {
                    if (_alpha >= 0.0f && _alpha <= 1.0f) {
                        setAlpha(_alpha);
                    } else {
                        ((Timer) e.getSource()).stop();
                    }
                }
            }
        }
        );
        timer.setRepeats(true);
        // Coalescing merges queued ticks when the event thread falls behind, so a delayed fade
        // skips steps instead of running them in a burst.
        timer.setCoalesce(true);
        timer.start();

    }

    /**
     * Stops any running fade-in first so two timers do not both change alpha, then lowers alpha by
     * direction per tick. When the next value would be 0 or below, the timer stops and cleanup
     * disposes the window; from alpha 1.0 that takes about 20 ticks. fade_in must have run before,
     * since timer is read here.
     */
    public void fade_out() {
        if (timer.isRunning()) {
            timer.stop();
        }
        timer = new Timer(fade_rate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                float _alpha = getAlpha() - direction;
                if (_alpha > 0.0f) {
                    setAlpha(_alpha);
                } else {
                    ((Timer) e.getSource()).stop();
                    Alert.this.cleanup();
                }
            }
        }
        );
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();
    }

    /**
     * Reached from the close button and from the end of fade_out. Removing the entry lets later
     * alerts stack higher; the dismissal timer stops; dispose releases the native window.
     */
    private synchronized void cleanup() {
        // Stopping the fade timer matters when the close button is pressed mid-fade; otherwise its
        // ticks would keep running after dispose.
        if (timer.isRunning()) {
            timer.stop();
        }
        dismissTimer.stop();
        activeReferences.remove(this);
        setVisible(false);
        dispose();
    }

    /**
     * Both offsets keep their -1 start values until the first mouse press, so any press on the
     * alert, even without a drag, counts as moved and blocks the timed fade-out.
     */
    private boolean positionChanged() {
        return pX != -1 || pY != -1;
    }

    @Override
    public void paint(Graphics g) {
        // Paints through a copy of the Graphics and disposes only the copy, leaving the caller's
        // Graphics state untouched.
        Graphics2D g2d = (Graphics2D) g.create();
        super.paint(g2d);
        g2d.dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        message = new javax.swing.JTextField();
        jPanel1 = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        timestamp = new javax.swing.JLabel();
        label = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        messageTxtArea = new javax.swing.JTextArea();

        message.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        message.setText("jTextField1");

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBounds(new java.awt.Rectangle(0, 0, 0, 0));
        setName("dismissableAlert"); // NOI18N
        setUndecorated(true);

        jPanel1.setBackground(new java.awt.Color(51, 51, 51));

        closeButton.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        closeButton.setForeground(new java.awt.Color(204, 204, 204));
        closeButton.setText("X");
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        timestamp.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        timestamp.setForeground(new java.awt.Color(204, 204, 204));
        timestamp.setText("MDY");

        label.setFont(new java.awt.Font("Arial", 0, 11)); // NOI18N
        label.setForeground(new java.awt.Color(204, 204, 204));
        label.setText("LABEL");

        messageTxtArea.setColumns(20);
        messageTxtArea.setRows(2);
        jScrollPane1.setViewportView(messageTxtArea);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jScrollPane1)
                        .addContainerGap())
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(timestamp)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 489, Short.MAX_VALUE)
                        .addComponent(label)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(closeButton))))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(closeButton)
                    .addComponent(timestamp)
                    .addComponent(label))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // pack sizes the frame from the layout's preferred sizes; the constructor's shape and
        // showAlert's placement both read this size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The X button ends the alert at once, without a fade.
     */
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        cleanup();
    }//GEN-LAST:event_closeButtonActionPerformed

    /**
     * Returns the scrollable text area, which is where showAlert writes the message text.
     */
    public javax.swing.text.JTextComponent getMessage() {
        return messageTxtArea;
    }

    public javax.swing.JLabel getLabel() {
        return label;
    }

    /**
     * durationVisible is the dismissal timer's delay in milliseconds, counted from when the window
     * is shown. The constructor has already registered the alert as live when placement runs
     * below.
     */
    public static Alert showAlert(String label, String message,
            int durationVisible) {
        Frame parent = null;

        Alert alert = new Alert(durationVisible);

        // The centred position set here is overwritten by setLocation below.
        alert.setLocationRelativeTo(null);

        alert.getMessage().setText(message);
        alert.getLabel().setText(label);

//Place at the top-right corner of the screen
        int w = 0;
        int h = 0;
        // parent is always null here, so placement always uses the full screen size.
        if (parent == null) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // Keeps 30 pixels between the alert's right side and the screen edge, e.g. a
            // 600-pixel-wide alert on a 1920-pixel screen gets x = 1290.
            w = screen.width - (alert.getSize().width + 30);
            h = 10; //+10 as frame's origin is in the top-left corner
            if (!activeReferences.isEmpty()) {
                // The new alert takes the row below the lowest other live alert. The first alert
                // lands at y=20. Below an alert in row 1 and with a height of 100, y = 10 + 200
                // + 10 = 220.
                for (Alert other : activeReferences.keySet()) {
                    // The constructor already put the new alert in the map, so it is skipped here.
                    // Rows are one past the highest live row, not the first free one: with rows 0
                    // and 1 live and row 0 then closed, the next alert takes row 2.
                    if (other != alert) {
                        alert.row = Math.max(alert.row, other.row + 1);
                    }
                }
                // The offset uses the new alert's own height for every row above it, so the
                // stacking lines up only when alerts share one height.
                int offset = alert.row * alert.getSize().height;
                h += offset + 10;
            }
        }

        alert.setLocation(w, h);
        alert.fade_in();
        return alert;
    }

//BEGIN main()
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Alert.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Alert.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Alert.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Alert.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Shows a demo alert for 5000 ms. The dispose in cleanup fires windowClosed, which
                // ends the process whether the alert faded out or was closed with its button.
                Alert dialog = Alert.showAlert("TEST-ALERT", "I am a very important message that is easily dismissed and quickly forgotten", 5000);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                }
                );
            }
        }
        );
    }
//END main()
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel label;
    private javax.swing.JTextField message;
    private javax.swing.JTextArea messageTxtArea;
    private javax.swing.JLabel timestamp;
    // End of variables declaration//GEN-END:variables
}
