/*
 * Immutable value object pairing a uri with read options. Equality compares both fields through
 * Intrinsics.areEqual, and hashCode and toString follow the same two fields.
 */
package app.filesystem;

import kotlin.jvm.internal.Intrinsics;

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
        ReadFileOptions other = (ReadFileOptions) obj;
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
        sb.append("ReadFileOptions(uri=").append(this.uri);
        sb.append(", options=").append(this.options);
        sb.append(')');
        return sb.toString();
    }
}
