package biz.misara.interfaces;

/**
 * Distributes lines to consumers that asked for them by reg-exp.
 */
public interface Producer {

    boolean requestProduct(Object requester, Object regExSpec, boolean persistent);

    /**
     * A one-time request: the spec is dropped after its first match.
     */
    boolean requestProduct(Object requester, Object regExSpec);

    void removeRequest(Object requester, Object regExSpec);

    void startProduction();

    void stopProduction();
}
