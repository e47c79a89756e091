package biz.misara.interfaces;

import biz.misara.lang.MisaraException;

/**
 * A part that its host starts and stops.
 */
public interface Startable {

    void startObject() throws MisaraException;

    void stopObject() throws MisaraException;
}
