/*
 * Sizes an ImageView to its drawable's aspect ratio. The constructor reads mode flags, an ancestor
 * id and two ratios from the styled attributes. onMeasure first shrinks the space it may use when
 * that ancestor is found, then picks a measuring path from the flags. The first path scales the
 * drawable to fit inside both limits. The second and third derive one side from the other and
 * force only that side to an exact size. Otherwise it measures like a plain ImageView.
 */
package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * With both flags set the drawable is fitted inside the box; with neither set, measuring falls
	 * through to the default ImageView behaviour.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Ancestor whose size, times widthRatio and heightRatio, caps the usable space; View.NO_ID, or
	 * both ratios equal to 1, turns the cap off.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}


	public AspectRatioImageView( Context context, AttributeSet attrs,
		int defStyle )
	{
		super( context, attrs, defStyle );
		TypedArray ta = context.obtainStyledAttributes( attrs,
				R.styleable.AspectRatioImageView, defStyle, 0 );
		// Attribute 0 holds flags: bit 1 derives the height from the width,
		// bit 2 derives the width from the height
		useWidthRatio = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatioMode, 0 ) & 1 ) == 1;
		useHeightRatio = ( ta.getInt( R.styleable.AspectRatioImageView_aspectRatioMode, 0 ) & 2 ) == 2;
		referenceViewId = ta.getResourceId( R.styleable.AspectRatioImageView_referenceView, View.NO_ID );
		widthRatio = ta.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1 );
		heightRatio = ta.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1 );
		ta.recycle();
	}


	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Space left for the drawable after padding; the spec size is taken whatever the spec mode
		// is.
		double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - hPadding;
		double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - vPadding;

		// Limit the available size to a fraction of the reference ancestor's size
		if ( referenceViewId != View.NO_ID
			&& (widthRatio != 1 || heightRatio != 1 ) )
		{
			double ratioMaxWidth;
			double ratioMaxHeight;
			View parent = (View) getParent();

			while ( parent != null )
			{
				if ( parent.getId() == referenceViewId )
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();

					if ( params != null )
					{
						ratioMaxWidth = 0;

						// A fixed layout width is used as it is. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured width is used instead. For
						// example, width 600, widthRatio 0.5 and 20 padding give 280.
						if ( params.width > 0 )
						{
							ratioMaxWidth = params.width * widthRatio
								- hPadding;
						}
						else
						{
							ratioMaxWidth = parent.getMeasuredWidth() * widthRatio
								- hPadding;
						}

						ratioMaxHeight = 0;

						if ( params.height > 0 )
						{
							ratioMaxHeight = params.height * heightRatio
								- vPadding;
						}
						else
						{
							ratioMaxHeight = parent.getMeasuredHeight() * heightRatio
								- vPadding;
						}

						// A cap that is not positive is ignored, as when the ancestor has not been
						// measured yet. A cap can only shrink the space, never widen it.
						if ( ratioMaxWidth > 0 && maxWidth > ratioMaxWidth )
						{
							maxWidth = ratioMaxWidth;
						}

						if ( ratioMaxHeight > 0 && maxHeight > ratioMaxHeight )
						{
							maxHeight = ratioMaxHeight;
						}
					}

					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}

				// Climbing ends at the first parent that is not a View, which sets parent to null
				// and ends the loop.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();

		if ( drawable != null )
		{
			if ( useWidthRatio && useHeightRatio )
			{
				double defaultWidth = drawable.getIntrinsicWidth();
				double defaultHeight = drawable.getIntrinsicHeight();

				if ( defaultWidth > 0 && defaultHeight > 0 )
				{
					// Example: a 300x400 box and a 100x50 drawable give scales 3 and 8. The
					// smaller scale, 3, yields 300x150 plus padding, so the drawable fits both
					// ways.
					double widthScale = Math.abs( maxWidth / defaultWidth );
					double heightScale = Math.abs( maxHeight / defaultHeight );
					double scalingRatio = Math.min( widthScale, heightScale );
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					double width = (int)( defaultWidth * scalingRatio + 0.5 ) + hPadding;
					double height = (int)( defaultHeight * scalingRatio + 0.5 ) + vPadding;
					super.onMeasure( MeasureSpec.makeMeasureSpec( (int)width,
							MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec(
								(int)height, MeasureSpec.EXACTLY ) );
				}
				else
				{
					// A drawable that reports no intrinsic size cannot give a ratio, so default
					// measuring is used.
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			}
			else if ( useWidthRatio )
			{
				double defaultWidth = drawable.getIntrinsicWidth();

				if ( defaultWidth > 0 )
				{
					double defaultHeight = drawable.getIntrinsicHeight();
					// Height follows width: a 200x100 drawable given 300 pixels of width gets 150
					// plus vertical padding. The width spec is passed on unchanged.
					double height = (int)( defaultHeight * maxWidth / defaultWidth + 0.5 )
						+ vPadding;
					super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec(
								(int)height, MeasureSpec.EXACTLY ) );
				}
				else
				{
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			}
			else if ( useHeightRatio )
			{
				double defaultHeight = drawable.getIntrinsicHeight();

				if ( defaultHeight > 0 )
				{
					double defaultWidth = drawable.getIntrinsicWidth();
					// Mirrors the case above: the width is derived from maxHeight, and only the
					// width spec is forced to EXACTLY.
					double width = (int)( defaultWidth * maxHeight / defaultHeight + 0.5 )
						+ hPadding;
					super.onMeasure( MeasureSpec.makeMeasureSpec( (int)width,
							MeasureSpec.EXACTLY ), heightMeasureSpec );
				}
				else
				{
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			}
			else
			{
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
		}
		else
		{
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
	}
}
