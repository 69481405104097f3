/*
 * An insets builder backed by the platform WindowInsets.Builder, platformBuilder, which starts from
 * the snapshot's platform insets (empty without them). getImpl applies the collected slots (the
 * consumed insets become the system window insets, the visible ones the stable insets, and the
 * gesture, tappable and mandatory hooks set those platform insets) and builds a new snapshot.
 */
package viewcompat;

import android.view.WindowInsets;

public class PlatformBuilderImplOne extends InsetsCompatImpl {
    public final WindowInsets.Builder platformBuilder;

    public PlatformBuilderImplOne() {
        this(new InsetsSnapshot());
    }

    public PlatformBuilderImplOne(InsetsSnapshot snapshot) {
        super(snapshot);
        platformBuilder = snapshot.platformInsets != null
                ? new WindowInsets.Builder(snapshot.platformInsets)
                : new WindowInsets.Builder();
    }

    @Override
    public InsetsSnapshot getImpl() {
        applyInsets();
        return new InsetsSnapshot(platformBuilder.build());
    }

    @Override
    public void setVisibleInsets(graphics.InsetValues visibleInsets) {
        platformBuilder.setStableInsets(visibleInsets.toPlatform());
    }

    @Override
    public void setConsumedInsets(graphics.InsetValues consumedInsets) {
        platformBuilder.setSystemWindowInsets(consumedInsets.toPlatform());
    }

    @Override
    public void onSystemGestureInsets(graphics.InsetValues insets) {
        platformBuilder.setSystemGestureInsets(insets.toPlatform());
    }

    @Override
    public void onTappableInsets(graphics.InsetValues insets) {
        platformBuilder.setTappableElementInsets(insets.toPlatform());
    }

    @Override
    public void onMandatoryInsets(graphics.InsetValues insets) {
        platformBuilder.setMandatorySystemGestureInsets(insets.toPlatform());
    }
}
