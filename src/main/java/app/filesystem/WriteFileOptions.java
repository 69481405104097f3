/*
 * Immutable value object pairing a uri with write options. Equality compares both fields through
 * c2.i_2.a, with a matching hashCode and toString.
 */
package app.filesystem;

import o1.c0_2;
import o1.g0_2;

public final class WriteFileOptions {
    public final g0_2 uri;
    public final c0_2 options;

    public WriteFileOptions(g0_2 uri, c0_2 options) {
        this.uri = uri;
        this.options = options;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WriteFileOptions)) {
            return false;
        }
        WriteFileOptions otherParam = (WriteFileOptions) obj;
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
        // With the zero leading term, the hash is 31 * uri.hashCode() + options.hashCode(), and
        // both fields are dereferenced.
        return (((0 * 31) + this.uri.hashCode()) * 31) + this.options.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WriteFileOptions(uri=").append(this.uri);
        sb.append(", options=").append(this.options);
        sb.append(')');
        return sb.toString();
    }
}
