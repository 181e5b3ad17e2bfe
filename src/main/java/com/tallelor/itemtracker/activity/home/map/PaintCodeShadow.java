package com.tallelor.itemtracker.activity.home.map;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

/**
 * Manages the appearance of a drop shadow.
 */
class PaintCodeShadow {
	int color;
    float dx;
    float dy;
	private float radius;
	private BlurMaskFilter blurMaskFilter;

	/**
	 * The radius stays 0, so no blur is applied until get is called.
	 */
	PaintCodeShadow() {
		// Uninitialized shadow.
	}

	/**
	 * Creates a shadow with a blur radius, color, and offset.
	 * @param radius The shadow's blur radius in points.
	 * @param color The shadow's color.
	 * @param dx The shadow's horizontal offset.
	 * @param dy The shadow's vertical offset.
	 */
	PaintCodeShadow(int color, float dx, float dy, float radius) {
		get(color, dx, dy, radius);
	}

	/**
	 * Returns a Shadow instance with the specified color, offset, and blur radius.
	 * The resulting shadow is not inset.
	 */
    PaintCodeShadow get(int color, float dx, float dy, float radius) {
		this.color = color;
		this.dx = dx;
		this.dy = dy;
		// The cached filter is discarded only when the radius changes, and setBlurOfPaint rebuilds
		// it lazily. Color and offset changes keep the cache.
		if (this.radius != radius) {
			this.radius = radius;
			this.blurMaskFilter = null;
		}
		return this;
	}

	void setBlurOfPaint(Paint paint) {
		// With no positive radius, any mask filter already on the paint stays in place.
		if (radius <= 0) {
			// No blur to apply; the paint is left unchanged.
		} else {
			if (blurMaskFilter == null) {
				blurMaskFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
			}
			paint.setMaskFilter(blurMaskFilter);
		}
	}
}
