/*
 * Immutable value object pairing a uri with a recursive flag. It is equal to another instance when
 * the uris match through Intrinsics.areEqual and the flags are identical.
 */
package app.filesystem;

import kotlin.jvm.internal.Intrinsics;

import o1.g0_2;

public final class SingleUriWithRecursiveOptions {
    public final g0_2 uri;
    public final boolean recursive;

    public SingleUriWithRecursiveOptions(g0_2 uri, boolean recursive) {
        this.uri = uri;
        this.recursive = recursive;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SingleUriWithRecursiveOptions)) {
            return false;
        }
        SingleUriWithRecursiveOptions other = (SingleUriWithRecursiveOptions) obj;
        if (!Intrinsics.areEqual(this.uri, other.uri)) {
            return false;
        }
        if (this.recursive != other.recursive) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For a uri hash of 10, the
        // result is therefore 310 + 1231 = 1541 when recursive and 1547 when not.
        return 31 * this.uri.hashCode() + Boolean.hashCode(this.recursive);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SingleUriWithRecursiveOptions(uri=").append(this.uri);
        sb.append(", recursive=").append(this.recursive);
        sb.append(')');
        return sb.toString();
    }
}
