package biz.misara.interfaces;

import biz.misara.defines.iEvent;

/**
 * Receives the events a producer fires.
 */
public interface iEventListener {

    boolean accept_iEvent(iEvent e);
}
