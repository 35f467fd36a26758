/*
 * Checks how AspectRatioImageView sizes itself around a 640x480 (4:3) drawable under each match
 * mode. Each test builds the view from layout attributes with view(), puts it in a frame, measures
 * the frame with exact specs through measure() and reads the child's measured size. The ancestor
 * tests add parentViewId and widthRatio so that a named ancestor's width caps the view. The last
 * test runs a real activity layout pass instead of a direct measure.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** A view built from layout attributes, showing a 640x480 drawable. */
    private static AspectRatioImageView view(String mode, String ancestor) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchMode, mode);
        // The width ratio of 0.5 is set only when an ancestor id is given, so the cap is half that
        // ancestor's width.
        if (ancestor != null) attrs.addAttribute(R.attr.parentViewId, ancestor).addAttribute(R.attr.widthRatio, "0.5");
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        // A 640x480 drawable gives the 4:3 ratio that every expected size keeps. For example, a
        // width of 320 gives a height of 320*480/640 = 240.
        d.setIntrinsicWidth(640);
        d.setIntrinsicHeight(480);
        v.setImageDrawable(d);
        return v;
    }

    /** Measures v as a child (lw x lh) of a w x h frame; returns "width x height". */
    private static String measure(AspectRatioImageView v, int lw, int lh, int w, int h) {
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(v, lw, lh);
        return measure(frame, v, w, h);
    }

    /**
     * The measure starts at the top of the tree so the view gets the bounds its parents pass down;
     * its own size is read only afterwards.
     */
    private static String measure(ViewGroup top, AspectRatioImageView v, int w, int h) {
        top.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void matchWidthTakesTheWidthAndDerivesTheHeight() {
        // The view takes the width of 320, and its height comes out as 320*480/640 = 240, well
        // inside the 1000 px bound.
        assertEquals("320x240", measure(view("matchWidth", null), MATCH, WRAP, 320, 1000));
    }

    @Test
    public void matchHeightTakesTheHeightAndDerivesTheWidth() {
        // The view takes the height of 240, and its width comes out as 240*640/480 = 320.
        assertEquals("320x240", measure(view("matchHeight", null), WRAP, MATCH, 1000, 240));
    }

    @Test
    public void matchBothFitsInsideBothBounds() {
        // Both bounds are 300. Fitting the width gives 300x225, while fitting the height would
        // give 400x300, which is too wide, so 300x225 wins.
        assertEquals("300x225", measure(view("matchWidth|matchHeight", null), WRAP, WRAP, 300, 300));
    }

    @Test
    public void ratioCapsTheSizeByTheNamedAncestor() {
        AspectRatioImageView v = view("matchWidth|matchHeight", "@id/image");
        // An inner frame sits between the view and the box that has the id, so the lookup has to
        // climb more than one level to find it.
        FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication()), inner = new FrameLayout(box.getContext());
        box.setId(R.id.image);
        box.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        box.addView(inner, MATCH, MATCH);
        inner.addView(v, WRAP, WRAP);
        // Half the ancestor's 400 caps the width at 200 (uncapped: 400x300).
        assertEquals("200x150", measure(box, v, 400, 600));
    }

    @Test
    public void idThatNoAncestorHasMeansNoCapAndNoCrash() {
        // A real activity puts the view in a window whose tree has no view with that id.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView v = view("matchWidth", "@id/image");
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(v, MATCH, WRAP);
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout, so getWidth and getHeight hold laid-out
        // values.
        shadowOf(Looper.getMainLooper()).idle();
        // The walk reaches the window's root and stops there; Robolectric's screen is 320 px wide (capped: 320x120).
        assertEquals("320x240", v.getWidth() + "x" + v.getHeight());
    }
}
