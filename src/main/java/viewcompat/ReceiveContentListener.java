/*
 * Receives content (a paste, a drop, a keyboard image) and returns the part it leaves unhandled,
 * or null when it handled everything.
 */
package viewcompat;

public interface ReceiveContentListener {
    ContentPayload onReceiveContent(ContentPayload payload);
}
