/*
 * Stand-in (not part of the product) for the HMI screen that hosts a connection strip. It does
 * the host's part and no more: sign in, put the strip in a window, give it a connection name and
 * a model naming the stand-ins' sources, start it, print every line its bridge delivers, and
 * write one tag with each value typed on standard input (after the first line arrived).
 * Usage: stubs.HmiScreen cometd|web
 */
package stubs;

import biz.misara.beans.hmi.HMICommManager.HMICommManager;
import biz.misara.interfaces.Consumer;
import biz.misara.interfaces.Startable;

import com.misara.io.datafeed.cometd.HMICommManagerCometD;
import com.misara.io.datafeed.thrift.HMICommManagerWeb;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HmiScreen {

    public static void main(String[] args) throws Exception {
        boolean web = args.length > 0 && args[0].equals("web");
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.user@sample.example", "PASSWORD_PLACEHOLDER"));

        HMICommManager strip;
        String source;
        String tag;
        if (web) {
            strip = new HMICommManagerWeb();
            source = "Princeton;COGEN;KEP:Cogen";
            tag = "Site.Cogen.o.GT1_Setpoint_MW";
        } else {
            strip = new HMICommManagerCometD();
            source = "BMS:HPW:SIM@Hot Water";
            tag = "BMS.HPW.o.Loop_Setpoint_degF";
        }
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("HMI screen");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add((JPanel) strip, BorderLayout.CENTER);
            frame.setSize(520, 60);
            frame.setVisible(true);
        });
        strip.set_ConnectionName("HmiScreen");
        strip.set_Model(new DefaultComboBoxModel<>(new String[]{source}));
        ((Startable) strip).startObject();

        CountDownLatch firstLine = new CountDownLatch(1);
        Consumer printer = new Consumer() {
            @Override
            public void acceptProduct(String line) {
                System.out.println("line: " + line);
                firstLine.countDown();
            }

            @Override
            public Thread getConsumerThreadRef() {
                return null;
            }
        };
        strip.getLocalServer().submitPermanentRegExRequest(printer, ".*");
        firstLine.await();

        System.out.println("Type a value and press Enter to write it to " + tag);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String value;
        while ((value = in.readLine()) != null) {
            strip.getLocalServer().asyncWriteTag(printer, null, tag, value.trim());
        }
    }
}
