package com.cydevia.laguonedirection;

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

    // Measures the artwork placeholder (160x90) inside an ancestor with the id the view is capped by
    private static String measure(final String match, final String ratio, final int width, final int widthMode,
                                  final int height, final int heightMode) {
        final AspectRatioImageView view = new AspectRatioImageView(AppHost.context(), Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match)
            .addAttribute(R.attr.ratioViewId, "@id/screen")
            .addAttribute(R.attr.widthRatio, ratio)
            .addAttribute(R.attr.heightRatio, ratio)
            .build());
        view.setImageResource(R.drawable.artwork_placeholder);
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
    }
}
