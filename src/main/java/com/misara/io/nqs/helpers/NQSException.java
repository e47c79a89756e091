package com.misara.io.nqs.helpers;

/**
 * specific exception class for NQS-related issues
 */
public class NQSException extends Exception {

    /**
     * Wraps the cause, so callers keep the original exception and trace.
     */
    public NQSException(Exception ex) {
        super(ex);
    }

    public NQSException(String msg) {
        super(msg);
    }
}
