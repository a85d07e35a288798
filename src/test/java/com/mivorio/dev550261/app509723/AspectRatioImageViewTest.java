/*
 * Checks that AspectRatioImageView, measured with AT_MOST bounds, resizes itself to its drawable's
 * 2:1 ratio on the side or sides that arAdjust names. It also checks that an ancestor found by
 * arParentId shrinks the area by arWidthRatio. Every view comes from view(), so each expected size
 * below is worked from the same 200 x 100 drawable.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200 x 100 drawable. */
    private AspectRatioImageView view(AttributeSet attrs) {
        // The attribute set decides the arAdjust mode and any ancestor limit; the view is not
        // attached to anything until a test adds it.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 200 x 100 gives the 2:1 ratio from which each asserted size is computed.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST makes both numbers upper bounds, so the view may come out smaller than either.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void adjustsHeightWidthOrBothToTheDrawablesRatio() {
        // Height mode keeps the 400 width and derives 400 / 2 = 200 for the height.
        AspectRatioImageView height = view(Robolectric.buildAttributeSet().addAttribute(R.attr.arAdjust, "height").build());
        measure(height, 400, 1000);
        assertEquals(200, height.getMeasuredHeight());

        // Width mode keeps the 150 height and derives 150 * 2 = 300 for the width.
        AspectRatioImageView width = view(Robolectric.buildAttributeSet().addAttribute(R.attr.arAdjust, "width").build());
        measure(width, 1000, 150);
        assertEquals(300, width.getMeasuredWidth());

        // With both, 400 x 100 already holds a 2:1 box of 200 x 100, so the width shrinks to 200
        // while the height stays at 100.
        AspectRatioImageView both = view(Robolectric.buildAttributeSet().addAttribute(R.attr.arAdjust, "height|width").build());
        measure(both, 400, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void ancestorLimitShrinksTheArea() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arAdjust, "height|width")
                .addAttribute(R.attr.arParentId, "@id/list")
                .addAttribute(R.attr.arWidthRatio, "0.5")
                .build());
        // The ancestor's 300 x 600 layout params are what the limit reads: 300 * 0.5 = 150 wide,
        // then 150 / 2 = 75 high by the ratio, even though the spec offers 1000.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 600));
        // A plain FrameLayout sits between the view and the ancestor, so the lookup must climb
        // more than one level.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        middle.addView(view);
        measure(view, 1000, 1000);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // An id that no ancestor has leaves the area as it is, up to the window.
        middle.removeView(view);
        // Under the activity's content there is no view with the list id, so only the 400 bound
        // applies.
        activity.setContentView(view);
        measure(view, 400, 1000);
        assertEquals(400, view.getMeasuredWidth());
    }
}
