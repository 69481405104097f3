/*
 * Hands back the very object it receives, null included, so nothing is filtered or copied.
 */
package viewcompat;

/**
 * Listener that returns the payload unchanged.
 */
public final class PassThroughContentListener implements ReceiveContentListener {
    @Override
    public final ContentPayload onReceiveContent(ContentPayload payload) {
        return payload;
    }
}
