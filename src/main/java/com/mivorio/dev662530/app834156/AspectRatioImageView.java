/*
 * Image view that sizes itself so its drawable keeps its intrinsic proportions. The constructor
 * reads a bit-flag attribute once to choose whether the width, the height or both set the size. An
 * optional ancestor id, with width and height ratios, can further cap the space available.
 * onMeasure takes the space inside padding, applies the ancestor cap if a matching ancestor is
 * found, and forces an exact size on the derived side or sides before ImageView measures. Without
 * a drawable, or without a usable intrinsic size, it measures like a plain ImageView.
 */
package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of the Android ImageView component that allows you to specify dimension ratios.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Both flags come from one integer attribute: bit value 1 turns on width-driven sizing and bit
	 * value 2 height-driven sizing. With both set, the drawable is scaled to fit inside the
	 * available box.
	 */
	private final boolean useHeightRatio;
	private final boolean useWidthRatio;
	/**
	 * Id of an ancestor whose size, multiplied by widthRatio and heightRatio, caps the available
	 * space; -1 means no ancestor is used.
	 */
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		// Values are read by index in the styleable array, so reordering its attributes changes
		// which field each index fills.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int ratioFlags = attributes.getInt(0, 0);
		this.useWidthRatio  = (ratioFlags & 1) == 1;
		this.useHeightRatio = (ratioFlags & 2) == 2;
		this.relativeToId = attributes.getResourceId(2, -1);
		this.widthRatio  = attributes.getFloat(3, 1.0f);
		this.heightRatio = attributes.getFloat(1, 1.0f);
		// Every read happens before recycle, because the TypedArray must not be used after it goes
		// back to the framework.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthSpec);
		final int heightMode = MeasureSpec.getMode(heightSpec);

		final int specw = MeasureSpec.getSize(widthSpec);
		final int spech = MeasureSpec.getSize(heightSpec);

		final int px = getPaddingLeft() + getPaddingRight();
		final int py = getPaddingTop() + getPaddingBottom();

		// Available size inside the padding.
		double availw = MeasureSpec.getSize(widthSpec) - px;
		double availh = MeasureSpec.getSize(heightSpec) - py;

		// The ancestor cap is skipped when both ratios are 1.0, even if an id is set.
		if(this.relativeToId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			double targetw = 0;
			double targeth = 0;

			// Climbs the parents until one is not a View or the first one with the matching id is
			// found; if none matches, the limits stay as the spec gave them.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent())
			{
				final View view = (View)parent;
				if(view.getId() == this.relativeToId)
				{
					final ViewGroup.LayoutParams viewLp = view.getLayoutParams();
					if(null != viewLp)
					{
						// If explicit width/height (> 0) are specified, use those for the ratio, irrespective
						// of how the view may have been finally sized by the changing layout system.
						targetw = (viewLp.width > 0 ? viewLp.width : view.getMeasuredWidth()) * this.widthRatio - px;
						// Example: an ancestor with layout width 400, widthRatio 0.5 and 20 px of
						// horizontal padding gives targetw = 400 * 0.5 - 20 = 180, so an available
						// width of 300 is cut to 180.
						targeth = (viewLp.height > 0 ? viewLp.height : view.getMeasuredHeight()) * this.heightRatio - py;
						// The target can only shrink a limit, never grow it, and a target of zero
						// or less, such as from an ancestor not yet measured, is ignored.
						if(targetw > 0 && availw > targetw)
							availw = targetw;
						if(targeth > 0 && availh > targeth)
							availh = targeth;
					}
					break;
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null)
		{
			if(this.useWidthRatio && this.useHeightRatio)
			{
				//Try to maximize the image dimensions within the available size limits set by parent.
				final double dw = (double)d.getIntrinsicWidth();
				final double dh = (double)d.getIntrinsicHeight();

				// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
				// intrinsic size, and those fall back to normal ImageView measuring.
				if(dw > 0 && dh > 0)
				{
					final double ssw = Math.abs((double)availw / dw);
					final double ssh = Math.abs((double)availh / dh);

					// Use the smaller of the two scale factors. i.e. result could contract to the smallest of
					// available width/height or expand to the smallest of available width/height.
					final double scaleFactor = Math.min(ssw, ssh);

					// Example: a 200x100 drawable in a 180x300 space gives factors 0.9 and 3.0;
					// 0.9 wins, so the view is measured at exactly 180x90 plus padding, with 0.5
					// added to round to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + dw * scaleFactor) + px,MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + dh * scaleFactor) + py,MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			}
			else if(this.useWidthRatio)
			{
				final double dw = (double)d.getIntrinsicWidth();

				if(dw > 0)
				{
					// Width only: the width spec passes through unchanged and the height follows
					// the drawable's aspect; a 200x100 drawable with availw 300 gets height 150
					// plus vertical padding.
					final double targeth = (double)d.getIntrinsicHeight() * (double)availw / dw;
					super.onMeasure(
							widthSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5 + targeth) + py,MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			}
			else if(this.useHeightRatio)
			{
				final double dh = (double)d.getIntrinsicHeight();

				if(dh > 0)
				{
					// Height only, mirroring the width case: the width comes from availh and the
					// height spec passes through unchanged.
					final double targetw = (double)d.getIntrinsicWidth() * (double)availh / dh;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + targetw) + px,MeasureSpec.EXACTLY),
							heightSpec);
					return;
				}
				else
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			}
			else
			{
				super.onMeasure(widthSpec, heightSpec);
				return;
			}
		}
		else
		{
			super.onMeasure(widthSpec, heightSpec);
			return;
		}
	}	
}
