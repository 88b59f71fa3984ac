package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static final int EXACTLY = View.MeasureSpec.EXACTLY;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes and a 200x100 drawable, measured in a width x height spec. */
    private AspectRatioImageView measure(int flags, String widthRatio, String heightRatio,
            ViewGroup parent, int width, int height) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, String.valueOf(flags));
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.maxSizeParent, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        drawable.setBounds(0, 0, 200, 100);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void measuresByFlags() {
        // no flag: the spec as it is
        assertSize(400, 400, measure(0, null, null, null, 400, 400));
        // bit 1: the height follows the width (200x100 at width 400 is 200 high)
        assertSize(400, 200, measure(1, null, null, null, 400, 400));
        // bit 2: the width follows the height (200x100 at height 50 is 100 wide)
        assertSize(100, 50, measure(2, null, null, null, 400, 50));
        // both: the drawable fits inside both limits
        assertSize(300, 150, measure(3, null, null, null, 300, 300));
    }

    @Test
    public void ancestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        // the cap is 400 * 0.5 wide and 200 * 0.5 high: a 1000x1000 spec fits into 200x100
        assertSize(200, 100, measure(3, "0.5", "0.5", middle, 1000, 1000));
    }
}
