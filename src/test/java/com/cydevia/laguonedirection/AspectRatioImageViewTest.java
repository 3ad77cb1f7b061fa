package com.cydevia.laguonedirection;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;
    private static final int UNSPECIFIED = View.MeasureSpec.UNSPECIFIED;

    private static AspectRatioImageView create(final String match, final String ratio, final String ratioViewId) {
        final AspectRatioImageView view = new AspectRatioImageView(AppHost.context(), Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match)
            .addAttribute(R.attr.ratioViewId, ratioViewId)
            .addAttribute(R.attr.widthRatio, ratio)
            .addAttribute(R.attr.heightRatio, ratio)
            .build());
        view.setImageResource(R.drawable.artwork_placeholder);
        return view;
    }

    // Measures the artwork placeholder (160x90) inside an ancestor with the id the view is capped by
    private static String measure(final String match, final String ratio, final int width, final int widthMode,
                                  final int height, final int heightMode) {
        final AspectRatioImageView view = create(match, ratio, "@id/screen");
        final FrameLayout screen = new FrameLayout(AppHost.context());
        screen.setId(R.id.screen);
        screen.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        screen.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void matchesWidthHeightOrBothAndIsCappedByTheAncestor() {
        assertEquals("320x180", measure("width", "1.0", 320, EXACTLY, 1000, AT_MOST));
        assertEquals("320x180", measure("height", "1.0", 1000, AT_MOST, 180, EXACTLY));
        assertEquals("300x169", measure("width|height", "1.0", 300, EXACTLY, 300, EXACTLY));
        // Half of the ancestor's 400x400 leaves a 200x200 box
        assertEquals("200x113", measure("width|height", "0.5", 320, EXACTLY, 1000, AT_MOST));
        // Matching the width alone, only the height follows the capped width
        assertEquals("320x113", measure("width", "0.5", 320, EXACTLY, 1000, AT_MOST));
        // A vertical scrolling container leaves the height unspecified, so only the width bounds the fit
        assertEquals("320x180", measure("width|height", "1.0", 320, EXACTLY, 0, UNSPECIFIED));
    }

    @Test
    public void anIdThatNamesNoAncestorLeavesTheSizeUncapped() {
        // In a window, the search climbs past the decor view to a parent that is not a view
        final AspectRatioImageView view = create("width|height", "0.5", "@id/artwork");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, AT_MOST));
        assertEquals(320, view.getMeasuredWidth());
    }
}
