/*
 * Immutable value object pairing a uri with write options. Equality compares both fields through
 * Intrinsics.areEqual, with a matching hashCode and toString.
 */
package app.filesystem;

import kotlin.jvm.internal.Intrinsics;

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
        WriteFileOptions other = (WriteFileOptions) obj;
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
        sb.append("WriteFileOptions(uri=").append(this.uri);
        sb.append(", options=").append(this.options);
        sb.append(')');
        return sb.toString();
    }
}
