/*
 * Exercises the app's view classes directly under Robolectric, without a player screen. The tests
 * cover Glide's configured decode format, a grid whose column count follows its laid-out width,
 * and a RecyclerView that drops its adapter on detach. They also cover an image view sized from
 * its drawable's 200 × 100 intrinsic size and a ratio of a parent's width, which the measure
 * helper builds with its attributes and parent and measures once.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // Reads Glide's private decodeFormat field by reflection; if Glide has no field by that
        // name, getDeclaredField throws NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void columnCountFollowsTheWidthOnceLaidOut() {
        RecyclerView recycler = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        recycler.setLayoutManager(manager);
        manager.onAttachedToWindow(recycler);
        // Before any layout the count is the 2 given to the constructor.
        assertEquals(2, manager.getSpanCount());
        recycler.layout(0, 0, 1920, 500);
        // The count changes only after a global layout is dispatched once the 1920 width is known.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
        // Attached again, the count is worked out from the default once more.
        manager.onDetachedFromWindow(recycler, null);
        manager.onAttachedToWindow(recycler);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void detachingDropsTheAdapter() {
        // A real activity window makes addView attach the recycler and removeView detach it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(context);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        // The adapter has no items, so no holder is ever created and the null from
        // onCreateViewHolder is never used.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            @Override public int getItemCount() { return 0; }
        });
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    private static AspectRatioImageView measure(String adjust, int w, int heightSpec, int padding) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // adjust names which sides are derived; widthRatio 0.5 and ratioParent point at the frame
        // built below. The drawable's 200 × 100 makes a 2:1 ratio.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioParent, "@android:id/content").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        FrameLayout frame = new FrameLayout(activity);
        // This id matches the ratioParent attribute, which is how the view finds the frame.
        frame.setId(android.R.id.content);
        // The 400 width is given only through layout params; the frame itself is never measured
        // here.
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioSizesFromTheDrawable() {
        AspectRatioImageView fromWidth = measure("heightFromWidth", 150, exactly(1000), 0);
        assertEquals(150, fromWidth.getMeasuredWidth());
        // 150 wide at 2:1 gives 75, even though the height spec was exactly 1000.
        assertEquals(75, fromWidth.getMeasuredHeight());
        // Both sides, capped by the 400-wide frame at ratio 0.5 less padding: 180 wide, one scale.
        AspectRatioImageView both = measure("heightFromWidth|widthFromHeight", 300, exactly(300), 10);
        // Worked: 400 × 0.5 = 200, minus 2 × 10 padding leaves 180, so the content is 180 × 90 and
        // padding brings it to 200 × 110.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(110, both.getMeasuredHeight());
        // In a scrolling container the height is left unspecified and only the width limits.
        AspectRatioImageView scrolled = measure("heightFromWidth|widthFromHeight", 300,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 10);
        assertEquals(200, scrolled.getMeasuredWidth());
        assertEquals(110, scrolled.getMeasuredHeight());
        AspectRatioImageView fromHeight = measure("widthFromHeight", 1000, exactly(50), 0);
        // 50 high at 2:1 gives 100 wide, even though the width spec was exactly 1000.
        assertEquals(100, fromHeight.getMeasuredWidth());
    }
}
