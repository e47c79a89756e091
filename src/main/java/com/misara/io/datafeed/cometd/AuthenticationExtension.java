/*
 * Adds authentication data to the CometD handshake. On the outgoing /meta/handshake message it
 * puts a map into the ext field under the com.misara.tagevent key, holding the user's ID token as
 * bearerToken and the configured application name as app. Every other message passes through
 * unchanged; returning true from each hook lets the message continue.
 */
package com.misara.io.datafeed.cometd;

import com.misara.oauth.AuthenticationGateway;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * This extension will decorate the handshake message with the necessary
 * information that is keyed to perform the authentication sequence
 */
public class AuthenticationExtension implements ClientSession.Extension { 

  String appName = "AUTH-EXT:APP_NOT_SET";

  public AuthenticationExtension(String _appName) {
    appName = _appName;
  }

  public boolean rcv(ClientSession cs, Message.Mutable mtbl) {
    return true;
  }

  public boolean rcvMeta(ClientSession cs, Message.Mutable mtbl) {
    return true;
  }

  public boolean send(ClientSession cs, Message.Mutable mtbl) {
    return true;
  }

  public boolean sendMeta(ClientSession cs, Message.Mutable msg) {
    if (msg.getChannel().equals("/meta/handshake")) {
      try {
        Map<String, String> auth_info = new HashMap<>();
        auth_info.put("bearerToken", AuthenticationGateway.getAuthUserToken().
                getId_token());
        auth_info.put("app", appName);
        System.out.println("\n\n\n" + auth_info.keySet() + " app=" + appName + "\n\n\n");
        msg.getExt(true).put("com.misara.tagevent", auth_info);
      } catch (Exception ex) {
        Logger.getLogger(AuthenticationExtension.class.getName()).
                log(Level.SEVERE, null, ex);
      }
    }
    return true;
  }
}
