/*
 * Immutable value object pairing a uri with chunked-read options. Two instances are equal when
 * both fields match through Intrinsics.areEqual; it also provides a matching hashCode and a
 * readable toString.
 */
package app.filesystem;

import kotlin.jvm.internal.Intrinsics;

import o1.g0_2;
import o1.z_2;

public final class ReadFileInChunksOptions {
    public final g0_2 uri;
    public final z_2 options;

    public ReadFileInChunksOptions(g0_2 uri, z_2 options) {
        this.uri = uri;
        this.options = options;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadFileInChunksOptions)) {
            return false;
        }
        ReadFileInChunksOptions other = (ReadFileInChunksOptions) obj;
        if (!Intrinsics.areEqual(this.uri, other.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.options, other.options)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * this.uri.hashCode() + this.options.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ReadFileInChunksOptions(uri=").append(this.uri);
        sb.append(", options=").append(this.options);
        sb.append(')');
        return sb.toString();
    }
}
