/*
 * Collects insets per type in a ten-slot array indexed by TypeBits.indexOf of each single type
 * bit, and applyInsets pushes them to the subclass hooks. setInsetsForType must run first; until
 * then applyInsets does nothing.
 */
package viewcompat;

public abstract class InsetsCompatImpl {
    public graphics.InsetValues[] insets;
    public final InsetsSnapshot impl;

    public InsetsCompatImpl() {
        this(new InsetsSnapshot());
    }

    public InsetsCompatImpl(InsetsSnapshot impl) {
        this.impl = impl;
    }

    public abstract InsetsSnapshot getImpl();

    public abstract void setVisibleInsets(graphics.InsetValues visibleInsets);

    public abstract void setConsumedInsets(graphics.InsetValues consumedInsets);

    public final void applyInsets() {
        if (insets != null) {
            graphics.InsetValues statusBars = insets[0];
            graphics.InsetValues navigationBars = insets[1];
            // Each of the first two slots falls back to the source snapshot when empty: slot 1
            // uses type 2 and slot 0 uses type 1. Both are then combined as the consumed insets.
            if (navigationBars == null) {
                navigationBars = impl.source.getInsets(2);
            }
            setConsumedInsets(

                    graphics.InsetValues.combine(statusBars != null
                            ? statusBars
                            : impl.source.getInsets(1), navigationBars));

            // The hooks for types 16, 32 and 64 fire only when an entry was set for them, and they
            // do nothing unless a subclass overrides them.
            graphics.InsetValues systemGestureInsets = insets[types.TypeBits.indexOf(16)];
            if (systemGestureInsets != null) {
                onSystemGestureInsets(systemGestureInsets);
            }
            graphics.InsetValues tappableElementInsets = insets[types.TypeBits
                    .indexOf(32)];
            if (tappableElementInsets != null) {
                onTappableInsets(tappableElementInsets);
            }
            graphics.InsetValues mandatorySystemGestureInsets = insets[types.TypeBits
                    .indexOf(64)];
            if (mandatorySystemGestureInsets != null) {
                onMandatoryInsets(mandatorySystemGestureInsets);
            }
        }
    }

    public void setInsetsForType(int type, graphics.InsetValues insets) {
        if (this.insets == null) {
            this.insets = new graphics.InsetValues[10];
        }
        // Walks the single bits 1 through 512, ten in all, and stores the same values in every
        // slot whose bit is in the mask; for example, type 3 fills the slots of bits 1 and 2.
        for (int i = 1; i <= 512; i <<= 1) {
            if ((type & i) != 0) {
                this.insets[types.TypeBits.indexOf(i)] = insets;
            }
        }
    }

    public void onSystemGestureInsets(graphics.InsetValues insets) {
    }

    public void onTappableInsets(graphics.InsetValues insets) {
    }

    public void onMandatoryInsets(graphics.InsetValues insets) {
    }
}
