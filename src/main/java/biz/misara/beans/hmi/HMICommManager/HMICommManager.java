package biz.misara.beans.hmi.HMICommManager;

import biz.misara.io.opc.OPC_IO_Bridge;

import java.util.List;

import javax.swing.ComboBoxModel;

/**
 * The connection strip an HMI screen hosts: it is given a connection name and a model of
 * sources, starts the data bridge, and hands that bridge to the screen's widgets.
 */
public interface HMICommManager {

    void set_ConnectionName(String name);

    String get_ConnectionName();

    /**
     * Each element names one source and its alias, in the form the strip splits.
     */
    void set_Model(ComboBoxModel aModel);

    boolean isReady();

    OPC_IO_Bridge getLocalServer();

    List get_ServerNames();

    String getServerNameByAlias(String alias);

    void forceOPCDump();

    void logoutRequested();

    String getCurrentServerIPAddress();

    void dispose();
}
