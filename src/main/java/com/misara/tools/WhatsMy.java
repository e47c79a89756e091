package com.misara.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this machine that clients report when they register.
 */
public class WhatsMy {

    /**
     * This machine's name, or "localhost" when it cannot be resolved.
     */
    public static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }

    /**
     * This machine's address, or the loopback address when its name cannot be resolved.
     */
    public static String localIPAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
