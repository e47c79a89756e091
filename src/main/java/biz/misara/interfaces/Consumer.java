package biz.misara.interfaces;

/**
 * Receives the lines ("path = value,type,quality") a producer distributes.
 */
public interface Consumer {

    void acceptProduct(String product);

    /**
     * The thread to interrupt after a line was handed over, or null.
     */
    Thread getConsumerThreadRef();
}
