package biz.misara.defines;

/**
 * An event passed from a producer to its registered iEventListeners.
 */
public interface iEvent {
}
