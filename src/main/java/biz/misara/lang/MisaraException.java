/*
 * Checked exception that carries only a message; methods of Startable and OPC_IO_Bridge declare
 * it.
 */
package biz.misara.lang;

public class MisaraException extends Exception {

    public MisaraException(String message) {
        super(message);
    }
}
