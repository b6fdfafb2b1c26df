/*
 * Robolectric tests that check how AspectRatioImageView measures itself around a 200x100 drawable,
 * and that DetachingRecyclerView has no adapter once taken out of its parent. The imageView helper
 * builds the attributes and the drawable, and measure forces exact sizes; each test then reads
 * back the measured width and height or the adapter.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own set-up
	 * Activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView imageView(String mode, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioMode, mode);
		// With a null widthRatio no reference view or ratios are set, and heightRatio is ignored.
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.referenceView, "@android:id/content")
					.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		// The 200x100 drawable gives the 2:1 ratio that every expected size below comes from.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Both specs are EXACTLY, so any measured size other than width and height comes from the
	 * view's own measuring.
	 */
	private static void measure(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio() {
		AspectRatioImageView both = imageView("width|height", null, null);
		// Square 400x400 space: the width stays 400 and the height drops to 200 to keep 2:1.
		measure(both, 400, 400);
		assertEquals(400, both.getMeasuredWidth());
		assertEquals(200, both.getMeasuredHeight());

		AspectRatioImageView heightFromWidth = imageView("width", null, null);
		// Only the width counts here, so 300 gives 300 / 2 = 150 and the 900 height is overridden.
		measure(heightFromWidth, 300, 900);
		assertEquals(300, heightFromWidth.getMeasuredWidth());
		assertEquals(150, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView widthFromHeight = imageView("height", null, null);
		// From a 50 height, 50 * 2 = 100 wide, with the 900 width overridden.
		measure(widthFromHeight, 900, 50);
		assertEquals(100, widthFromHeight.getMeasuredWidth());
		assertEquals(50, widthFromHeight.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		// The middle layout puts the referenced ancestor two levels up, not at the direct parent,
		// and the 800x800 spec is wider than the 500 cap.
		FrameLayout middle = new FrameLayout(activity);
		ancestor.addView(middle);
		AspectRatioImageView view = imageView("width|height", "0.5", "0.25");
		middle.addView(view);
		measure(view, 800, 800);
		// 1000 * 0.5 = 500 wide, 1000 * 0.25 = 250 high: the 2:1 drawable fits 500x250
		assertEquals(500, view.getMeasuredWidth());
		assertEquals(250, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewWithoutTheNamedAncestorKeepsTheSpecSize() {
		// This root has no id, so no ancestor matches the referenceView attribute and the 400x400
		// space gives the same 400x200 as the first test.
		FrameLayout root = new FrameLayout(activity);
		AspectRatioImageView view = imageView("width|height", "0.5", "0.25");
		root.addView(view);
		// The root's parent is the window's ViewRootImpl, which is no View
		activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
		measure(view, 400, 400);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		FrameLayout root = new FrameLayout(activity);
		// Setting the content view gives the root a window, so adding the recycler attaches it and
		// removing it detaches it.
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		root.addView(recycler);
		assertNotNull(recycler.getAdapter());
		// The detach from this removal is what the test expects to clear the adapter.
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}
}
