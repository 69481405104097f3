package viewcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Insets;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;

import accessibility.ActionWrapper;
import graphics.InsetValues;

@RunWith(RobolectricTestRunner.class)
public class ViewcompatTest {

    private static String sides(InsetValues v) {
        return v.left + "," + v.top + "," + v.right + "," + v.bottom;
    }

    @Test
    public void buildersStoreInsetsPerTypeOnThePlatformBuilderAndBuildThem() {
        WindowInsets start = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build();
        for (PlatformBuilderImplOne builder : new PlatformBuilderImplOne[]{
                new InsetsImplTypeOne(new InsetsSnapshot(start)), new InsetsImplTypeTwo(new InsetsSnapshot(start))}) {
            builder.setInsetsForType(1 | 32, new InsetValues(0, 50, 0, 0));
            builder.setInsetsForType(64, new InsetValues(7, 0, 7, 0));
            InsetsSnapshot built = builder.getImpl();
            assertEquals("0,50,0,30", sides(built.source.getInsets(1 | 2)));
            assertEquals("0,50,0,0", sides(built.source.getInsets(32)));
            assertEquals(Insets.of(0, 50, 0, 0), built.platformInsets.getInsets(WindowInsets.Type.tappableElement()));
            assertEquals(Insets.of(7, 0, 7, 0),
                    built.platformInsets.getInsets(WindowInsets.Type.mandatorySystemGestures()));
        }
        // Only the second builder maps bit 512, the system overlays.
        InsetsImplTypeTwo two = new InsetsImplTypeTwo();
        two.setInsetsForType(512, new InsetValues(0, 9, 0, 0));
        assertEquals(Insets.of(0, 9, 0, 0), two.getImpl().platformInsets.getInsets(WindowInsets.Type.systemOverlays()));
    }

    @Test
    public void applyInsetsFallsBackToTheSnapshotAndFiresOnlyTheHooksOfSetSlots() {
        WindowInsets snapshot = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 99, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build();
        List<String> calls = new ArrayList<>();
        InsetsCompatImpl impl = new InsetsCompatImpl(new InsetsSnapshot(snapshot)) {
            @Override public InsetsSnapshot getImpl() { return null; }
            @Override public void setVisibleInsets(InsetValues v) { }
            @Override public void setConsumedInsets(InsetValues v) { calls.add("consumed " + sides(v)); }
            @Override public void onSystemGestureInsets(InsetValues v) { calls.add("gesture " + sides(v)); }
            @Override public void onTappableInsets(InsetValues v) { calls.add("tappable " + sides(v)); }
            @Override public void onMandatoryInsets(InsetValues v) { calls.add("mandatory " + sides(v)); }
        };
        impl.applyInsets();
        assertTrue(calls.isEmpty());
        impl.setInsetsForType(1 | 32, new InsetValues(0, 50, 0, 0));
        impl.applyInsets();
        assertEquals(List.of("consumed 0,50,0,30", "tappable 0,50,0,0"), calls);
        calls.clear();
        impl.setInsetsForType(2 | 16 | 64, new InsetValues(4, 0, 4, 0));
        impl.applyInsets();
        assertEquals(List.of("consumed 4,50,4,0", "gesture 4,0,4,0", "tappable 0,50,0,0", "mandatory 4,0,4,0"),
                calls);
    }

    @Test
    public void imeControllerUsesTheViewsControllerAndFallsBackToTheBaseWithoutOne() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        WindowInsetsController controller = (WindowInsetsController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WindowInsetsController.class}, (proxy, m, a) -> {
                    calls.add(m.getName() + (a[0] instanceof Integer ? " " + a[0] : ""));
                    if (m.getName().equals("addOnControllableInsetsChangedListener")) {
                        // the ime is not controllable now
                        ((WindowInsetsController.OnControllableInsetsChangedListener) a[0])
                                .onControllableInsetsChanged((WindowInsetsController) proxy, 0);
                    }
                    return null;
                });
        View view = new View(context) {
            @Override public WindowInsetsController getWindowInsetsController() { return controller; }
        };
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) context.getSystemService("input_method"));
        ImeVisibilityController ime = new ImeVisibilityController(0, view);
        ime.showImeInsets();
        assertTrue(imm.isSoftInputVisible());
        ime.hideImeInsets();
        assertFalse(imm.isSoftInputVisible());
        assertTrue(calls.isEmpty());

        ime.view = view;
        ime.showImeInsets();
        assertTrue(imm.isSoftInputVisible());
        ime.hideImeInsets();
        assertFalse(imm.isSoftInputVisible());
        int type = WindowInsets.Type.ime();
        assertEquals(List.of("show " + type, "addOnControllableInsetsChangedListener",
                "removeOnControllableInsetsChangedListener", "hide " + type), calls);
    }

    @Test
    public void delegateClicksARegisteredSpanOnlyWhileItIsInTheText() {
        TextView host = new TextView(RuntimeEnvironment.getApplication());
        int[] clicks = {0};
        ClickableSpan span = new ClickableSpan() {
            @Override public void onClick(View widget) { clicks[0]++; }
        };
        SpannableString text = new SpannableString("open link");
        text.setSpan(span, 0, 4, 0);
        host.setText(text);
        SparseArray<WeakReference<ClickableSpan>> spans = new SparseArray<>();
        spans.put(7, new WeakReference<>(span));
        host.setTag(2131296532, spans);
        host.setAccessibilityDelegate(new AccessibilityDelegateCompat().bridge);
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", 7);

        assertTrue(host.performAccessibilityAction(2131296269, args));
        assertEquals(1, clicks[0]);
        Bundle unknown = new Bundle();
        unknown.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", 8);
        assertFalse(host.performAccessibilityAction(2131296269, unknown));
        host.setText("plain text");
        assertFalse(host.performAccessibilityAction(2131296269, args));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void delegatePerformsTheRegisteredActionForItsId() {
        View host = new View(RuntimeEnvironment.getApplication());
        List<View> performed = new ArrayList<>();
        host.setTag(2131296531, List.of(new ActionWrapper(
                new AccessibilityNodeInfo.AccessibilityAction(2131296300, "Share"),
                (view, args) -> performed.add(view))));
        host.setAccessibilityDelegate(new AccessibilityDelegateCompat().bridge);

        assertTrue(host.performAccessibilityAction(2131296300, null));
        assertEquals(List.of(host), performed);
        assertFalse(host.performAccessibilityAction(2131296301, null));
        assertEquals(1, performed.size());
    }

    @Test
    public void passThroughListenerHandsBackWhatItGets() {
        ContentPayload payload = new ContentPayload(ClipData.newPlainText("label", "text"));
        assertSame(payload, new PassThroughContentListener().onReceiveContent(payload));
        assertNull(new PassThroughContentListener().onReceiveContent(null));
    }
}
