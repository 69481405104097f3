/*
 * Immutable value object pairing a uri with chunked-read options. Two instances are equal when
 * both fields match through c2.i_2.a; it also provides a matching hashCode and a readable
 * toString.
 */
package app.filesystem;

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
        ReadFileInChunksOptions otherParam = (ReadFileInChunksOptions) obj;
        if (!c2.i_2.a(this.uri, otherParam.uri)) {
            return false;
        }
        if (!c2.i_2.a(this.options, otherParam.options)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The 0 * 31 term adds nothing, so the hash is 31 * uri.hashCode() + options.hashCode().
        // Both fields are dereferenced here.
        return (((0 * 31) + this.uri.hashCode()) * 31) + this.options.hashCode();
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
