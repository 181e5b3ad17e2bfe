/*
 * Static color helpers built on Android's Color. Hue, saturation and brightness are read or
 * replaced through an HSV round trip, while alpha, blending, highlight and shadow work on the ARGB
 * channels. Extending Color lets the methods call red, HSVToColor and the rest without
 * qualification.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.graphics.Color;

class PaintCodeColor extends Color {

	/**
	 * Fills hue in degrees [0,360) and saturation and value in [0,1].
	 */
	private static float[] ColorToHSV(int color)
	{
		float[] hsv = new float[3];
		RGBToHSV(red(color), green(color), blue(color), hsv);
		return hsv;
	}

	public static int colorByChangingHue(int color, float newHue)
	{
		// The HSV array holds no alpha, so the input's alpha is carried over separately.
		float[] hsvColor = ColorToHSV(color);
		hsvColor[0] = newHue;
		return HSVToColor(alpha(color), hsvColor);
	}

	public static int colorByChangingSaturation(int color, float newSaturation)
	{
		float[] hsvColor = ColorToHSV(color);
		hsvColor[1] = newSaturation;
		return HSVToColor(alpha(color), hsvColor);
	}

	public static int colorByChangingValue(int color, float newValue)
	{
		float[] hsvColor = ColorToHSV(color);
		hsvColor[2] = newValue;
		return HSVToColor(alpha(color), hsvColor);
	}

	public static float hue(int color)
	{
		float[] hsv = ColorToHSV(color);
		return hsv[0];
	}

	public static float saturation(int color)
	{
		float[] hsv = ColorToHSV(color);
		return hsv[1];
	}

	public static float brightness(int color)
	{
		float[] hsv = ColorToHSV(color);
		return hsv[2];
	}

	public static int colorByChangingAlpha(int color, int newAlpha) {
		return argb(newAlpha, red(color), green(color), blue(color));
	}

	/**
	 * Linear mix per channel: fraction 0 gives colorA and 1 gives colorB. Results are truncated,
	 * so red 0 and 255 at 0.5 give 127.
	 */
	public static int colorByBlendingColors(int colorA, float fraction, int colorB) {
		float frac2 = 1.0f - fraction;
		int a = (int) (alpha(colorA) * frac2 + alpha(colorB) * fraction),
				r = (int) (red(colorA) * frac2 + red(colorB) * fraction),
				g = (int) (green(colorA) * frac2 + green(colorB) * fraction),
				b = (int) (blue(colorA) * frac2 + blue(colorB) * fraction);

		return argb(a, r, g, b);
	}

	/**
	 * White is given the input's alpha, so only RGB moves toward white and alpha stays the same.
	 */
	public static int colorByApplyingHighlight(int color, float fraction) {
		// Lighten the color by interpolating with white.
		return colorByBlendingColors(color, fraction, colorByChangingAlpha(WHITE, alpha(color)));
	}

	public static int colorByApplyingShadow(int color, float fraction) {
		// Darken the color by interpolating with black.
		return colorByBlendingColors(color, fraction, colorByChangingAlpha(BLACK, alpha(color)));
	}
}
