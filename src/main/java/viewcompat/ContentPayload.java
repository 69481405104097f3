/*
 * Content handed to a ReceiveContentListener: the clip that carries it.
 */
package viewcompat;

import android.content.ClipData;

public final class ContentPayload {
    public final ClipData clip;

    public ContentPayload(ClipData clip) {
        this.clip = clip;
    }
}
