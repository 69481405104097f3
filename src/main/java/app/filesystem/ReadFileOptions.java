/*
 * Immutable value object pairing a uri with read options. Equality compares both fields through
 * c2.i_2.a, and hashCode and toString follow the same two fields.
 */
package app.filesystem;

import o1.a0_2;
import o1.g0_2;

public final class ReadFileOptions {
    public final g0_2 uri;
    public final a0_2 options;

    public ReadFileOptions(g0_2 uri, a0_2 options) {
        this.uri = uri;
        this.options = options;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadFileOptions)) {
            return false;
        }
        ReadFileOptions otherParam = (ReadFileOptions) obj;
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
        // The 0 * 31 term contributes nothing: the result is 31 * uri.hashCode() +
        // options.hashCode(), with both fields dereferenced.
        return (((0 * 31) + this.uri.hashCode()) * 31) + this.options.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ReadFileOptions(uri=").append(this.uri);
        sb.append(", options=").append(this.options);
        sb.append(')');
        return sb.toString();
    }
}
