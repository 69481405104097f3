/*
 * Stores insets for a type mask on the platform builder, translating the mask through
 * TypeMaskMapperTwo and the values through toPlatform.
 */
package viewcompat;

public final class InsetsImplTypeTwo extends PlatformBuilderImplTwo {
    public InsetsImplTypeTwo() {
    };

    public InsetsImplTypeTwo(InsetsSnapshot snapshot) {
        super(snapshot);
    }

    @Override
    public void setInsetsForType(int type, graphics.InsetValues insets) {
        BuilderCalls.setInsets(platformBuilder,
                TypeMaskMapperTwo.toPlatform(type),
                insets.toPlatform());
    }
}
