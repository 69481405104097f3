/*
 * The platform-backed builder base of InsetsImplTypeTwo; it builds as PlatformBuilderImplOne does.
 */
package viewcompat;

public class PlatformBuilderImplTwo extends PlatformBuilderImplOne {
    public PlatformBuilderImplTwo() {
    }

    public PlatformBuilderImplTwo(InsetsSnapshot snapshot) {
        super(snapshot);
    }
}
