/*
 * Stores insets for a type mask on the platform builder, translating the mask through
 * TypeMaskMapperOne and the values through toPlatform.
 */
package viewcompat;

public class InsetsImplTypeOne extends PlatformBuilderImplOne {
    public InsetsImplTypeOne() {
    };

    public InsetsImplTypeOne(InsetsSnapshot insetsImpl) {
        super(insetsImpl);
    }

    @Override
    public void setInsetsForType(int type, graphics.InsetValues insets) {
        BuilderCalls.setInsets(platformBuilder,
                TypeMaskMapperOne.toPlatform(type),
                insets.toPlatform());
    }
}
