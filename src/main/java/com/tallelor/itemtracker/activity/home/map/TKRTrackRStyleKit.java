/*
 * Draws a fixed set of vector images onto an Android Canvas: a round map pin in an active green or
 * inactive grey variant, four concentric translucent rings, a pin-shaped logo in a caller-chosen
 * color, three ringer-button states and a speech bubble. Each full drawing method saves the
 * canvas, then asks resizingBehaviorApply where its fixed design frame lands in the caller's
 * target rectangle. It translates and scales so the paths can use design coordinates, draws, and
 * restores. Every call reuses the Paint, Path and RectF objects held in its nested cache class
 * instead of allocating new ones. The imageOf methods render a drawing once at its design size
 * into a bitmap and return that same bitmap on every later call.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class TKRTrackRStyleKit {

	//// Color Declarations
	public static int trackRGreen = Color.argb(255, 56, 141, 130);
	/**
	 * trackRGreen fills the active pin and tints the rings, and trackRGrey fills the inactive pin.
	 * Both are public and not final, so reassigning one reaches every later draw call but not a
	 * bitmap the imageOf methods have already cached.
	 */
	public static int trackRGrey = Color.argb(255, 114, 114, 114);

	//// Cache

	private static class CacheForActiveMapPoint {
		private static Paint paint = new Paint();
		private static Paint shadowPaint = new Paint();
		private static PaintCodeShadow mapPointShadow = new PaintCodeShadow();
		private static RectF originalFrame = new RectF(0, 0, 30, 36);
		private static RectF resizedFrame = new RectF();
		private static RectF itemPinRect = new RectF();
		private static Path itemPinPath = new Path();
	}

	/**
	 * Same layout as the active pin's cache but held separately, so the two pin drawings never
	 * share a Paint or Path.
	 */
	private static class CacheForInactiveMapPoint {
		private static Paint paint = new Paint();
		private static Paint shadowPaint = new Paint();
		private static PaintCodeShadow mapPointShadow = new PaintCodeShadow();
		private static RectF originalFrame = new RectF(0, 0, 30, 36);
		private static RectF resizedFrame = new RectF();
		private static RectF itemPinRect = new RectF();
		private static Path itemPinPath = new Path();
	}

	/**
	 * The 144 by 144 design frame plus one rect and path per ring, refilled on every
	 * drawRingerCircles call.
	 */
	private static class CacheForRingerCircles {
		private static Paint paint = new Paint();
		private static PaintCodeShadow mapPointShadow = new PaintCodeShadow();
		private static RectF originalFrame = new RectF(0, 0, 144, 144);
		private static RectF resizedFrame = new RectF();
		private static RectF outerRingRect = new RectF();
		private static Path outerRingPath = new Path();
		private static RectF middleRingRect = new RectF();
		private static Path middleRingPath = new Path();
		private static RectF centerRingRect = new RectF();
		private static Path centerRingPath = new Path();
		private static RectF outerRing2Rect = new RectF();
		private static Path outerRing2Path = new Path();
	}

	/**
	 * The logo's 221 by 318 design frame and one rect and path pair for each of its four filled
	 * shapes.
	 */
	private static class CacheForTrackRLogo {
		private static Paint paint = new Paint();
		private static RectF originalFrame = new RectF(0, 0, 221, 318);
		private static RectF resizedFrame = new RectF();
		private static RectF bezierRect = new RectF();
		private static Path bezierPath = new Path();
		private static RectF bezier2Rect = new RectF();
		private static Path bezier2Path = new Path();
		private static RectF bezier3Rect = new RectF();
		private static Path bezier3Path = new Path();
		private static RectF bezier4Rect = new RectF();
		private static Path bezier4Path = new Path();
	}

	/**
	 * All three ringer-button caches share a 96 by 96 design frame, but each keeps its own objects
	 * so the three states are drawn independently.
	 */
	private static class CacheForRingerButtonReady {
		private static Paint paint = new Paint();
		private static RectF originalFrame = new RectF(0, 0, 96, 96);
		private static RectF resizedFrame = new RectF();
		private static RectF buttonBackgroundRect = new RectF();
		private static Path buttonBackgroundPath = new Path();
		private static RectF volumeIconRect = new RectF();
		private static Path volumeIconPath = new Path();
	}

	/**
	 * Holds the cross glyph's path where the other two button caches hold the sound-wave icon.
	 */
	private static class CacheForRingerButtonActive {
		private static Paint paint = new Paint();
		private static RectF originalFrame = new RectF(0, 0, 96, 96);
		private static RectF resizedFrame = new RectF();
		private static RectF buttonBackgroundRect = new RectF();
		private static Path buttonBackgroundPath = new Path();
		private static RectF volumeCancelRect = new RectF();
		private static Path volumeCancelPath = new Path();
	}

	private static class CacheForRingerButtonUnavailable {
		private static Paint paint = new Paint();
		private static RectF originalFrame = new RectF(0, 0, 96, 96);
		private static RectF resizedFrame = new RectF();
		private static RectF buttonBackgroundRect = new RectF();
		private static Path buttonBackgroundPath = new Path();
		private static RectF volumeIconRect = new RectF();
		private static Path volumeIconPath = new Path();
	}

	/**
	 * There is no design or resized frame here, because drawAlexaBubble places its points directly
	 * from the target rectangle without scaling the canvas.
	 */
	private static class CacheForAlexaBubble {
		private static Paint paint = new Paint();
		private static RectF bubbleBezierRect = new RectF();
		private static Path bubbleBezierPath = new Path();
	}

	/**
	 * One SRC_IN transfer mode shared by both pin shadow passes. It is only read, never changed.
	 */
	private static class GlobalCache {
		static PorterDuffXfermode blendModeSourceIn = new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN);
	}

	//// Drawing Methods

	public static void drawActiveMapPoint(Canvas canvas) {
		// Draws at design size. The target equals originalFrame, so resizingBehaviorApply returns
		// the frame unchanged and the canvas scale is 1 on both axes.
		drawActiveMapPoint(canvas, new RectF(0, 0, 30, 36), ResizingBehavior.AspectFit);
	}

	/**
	 * Draws an 18-unit green disc with a white outline and a soft dark shadow below it. The outer
	 * save and the final restore bracket every transform and layer made here, so the caller's
	 * canvas matrix is back as it was once the method returns normally.
	 */
	public static void drawActiveMapPoint(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForActiveMapPoint.paint;
		PaintCodeShadow mapPointShadow = CacheForActiveMapPoint.mapPointShadow;
		{
			int color = Color.DKGRAY;
			float dx = 0;
			float dy = 5;
			float blur = 5;
			// The shadow is set up again on each call with dark grey, no horizontal offset, 5
			// units down and a blur of 5. The shadow pass below reads its dx, dy and color fields.
			mapPointShadow.get(color, dx, dy, blur);
		}

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForActiveMapPoint.resizedFrame;
		RectF originalFrame = CacheForActiveMapPoint.originalFrame;
		// resizedFrame is the design frame's placement inside targetFrame. For example, with
		// AspectFit and a 60 by 60 target at the origin, scale is min(2, 1.667) = 1.667, giving a
		// 50 by 60 frame at (5, 0). The canvas is then moved by (5, 0) and scaled 1.667 on both
		// axes.
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		// Scaling after translating makes design point (0, 0) land on resizedFrame's top-left
		// corner. Dividing by 30 and 36 maps the design width and height onto the resized ones;
		// the two factors differ only under Stretch.
		canvas.scale(resizedFrame.width() / 30.0f, resizedFrame.height() / 36.0f);

		/// Item Pin Drawing
		RectF itemPinRect = CacheForActiveMapPoint.itemPinRect;
		// A circle of diameter 18 centered at (15, 18), the middle of the 30 by 36 frame, leaving
		// room around it for the 4-unit stroke and the shadow's 5-unit drop.
		itemPinRect.set(6, 9, 24, 27);
		Path itemPinPath = CacheForActiveMapPoint.itemPinPath;
		// The cached path still holds the previous call's oval; without reset, each call would add
		// another one.
		itemPinPath.reset();
		itemPinPath.addOval(itemPinRect, Direction.CW);
		{
			/// Shadow Drawing

			paint.reset();
			// The cached paint still carries the last call's stroke settings, so it is reset
			// first. The shadow copy below takes everything on this paint, so it starts from
			// antialiasing alone with the default fill style.
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			int flags = Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|
					Canvas.CLIP_TO_LAYER_SAVE_FLAG|Canvas.MATRIX_SAVE_FLAG;
			// Opens an offscreen layer at full opacity. The matrix flag means the matching restore
			// undoes the translate below, so the fill drawn afterwards sits at the unshifted
			// position.
			canvas.saveLayerAlpha(null, 255, flags);
			canvas.translate(mapPointShadow.dx, mapPointShadow.dy);
			Paint shadowPaint = CacheForActiveMapPoint.shadowPaint;
			// The shadow uses its own copy, so the blur set next never reaches the paint that
			// draws the visible fill.
			shadowPaint.set(paint);
			mapPointShadow.setBlurOfPaint(shadowPaint);
			// Inside the layer this lays down the pin's shape, shifted 5 units down and blurred.
			// Only its coverage matters, because the next steps recolor it.
			canvas.drawPath(itemPinPath, shadowPaint);
			shadowPaint.setXfermode(GlobalCache.blendModeSourceIn);
			// With SRC_IN on the layer paint, the inner layer that drawColor floods is composited
			// onto the blurred shape. It keeps the shadow color only where that shape has
			// coverage, softness included. The mode is set after drawPath, so the shape itself was
			// drawn normally.
			canvas.saveLayer(null, shadowPaint, flags);
			canvas.drawColor(mapPointShadow.color);
			canvas.restore();
			// The first restore composites the colored shadow into the outer layer. The second
			// composites that layer onto the canvas and drops the shadow's translate.
			canvas.restore();
			/// Fill
			paint.setStyle(Style.FILL);
			// The fill comes after the shadow, so it covers the shadow under the pin and leaves
			// only the offset edge visible.
			paint.setColor(trackRGreen);
			canvas.drawPath(itemPinPath, paint);

			/// Stroke Drawing
			paint.reset();
			// Reset again so the stroke does not keep the fill's style or color.
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(4);
			paint.setStrokeMiter(10);
			canvas.save();
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.WHITE);
			// The 4-unit stroke is centered on the circle's edge, so it spans 2 units inside and 2
			// outside. The visible pin therefore reaches from 4 to 26 horizontally and from 7 to
			// 29 vertically.
			canvas.drawPath(itemPinPath, paint);
			canvas.restore();

		}

		// Canvas Restore
		canvas.restore();

	}

	public static void drawInactiveMapPoint(Canvas canvas) {
		// Same design-size shortcut as the active pin.
		drawInactiveMapPoint(canvas, new RectF(0, 0, 30, 36), ResizingBehavior.AspectFit);
	}

	/**
	 * Repeats the active pin's steps with its own cache objects. The only drawing difference is
	 * the grey fill.
	 */
	public static void drawInactiveMapPoint(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForInactiveMapPoint.paint;
		PaintCodeShadow mapPointShadow = CacheForInactiveMapPoint.mapPointShadow;
		{
			int color = Color.DKGRAY;
			float dx = 0;
			float dy = 5;
			float blur = 5;
			mapPointShadow.get(color, dx, dy, blur);
		}

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForInactiveMapPoint.resizedFrame;
		RectF originalFrame = CacheForInactiveMapPoint.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);

		canvas.translate(resizedFrame.left, resizedFrame.top);
		canvas.scale(resizedFrame.width() / 30.0f, resizedFrame.height() / 36.0f);

		/// Item Pin Drawing
		RectF itemPinRect = CacheForInactiveMapPoint.itemPinRect;
		itemPinRect.set(6, 9, 24, 27);
		Path itemPinPath = CacheForInactiveMapPoint.itemPinPath;
		itemPinPath.reset();
		itemPinPath.addOval(itemPinRect, Direction.CW);
		{
			/// Shadow Drawing
			paint.reset();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			int flags = Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|
					Canvas.CLIP_TO_LAYER_SAVE_FLAG|Canvas.MATRIX_SAVE_FLAG;
			canvas.saveLayerAlpha(null, 255, flags);
			canvas.translate(mapPointShadow.dx, mapPointShadow.dy);
			Paint shadowPaint = CacheForInactiveMapPoint.shadowPaint;
			shadowPaint.set(paint);
			mapPointShadow.setBlurOfPaint(shadowPaint);
			canvas.drawPath(itemPinPath, shadowPaint);
			shadowPaint.setXfermode(GlobalCache.blendModeSourceIn);
			canvas.saveLayer(null, shadowPaint, flags);
			canvas.drawColor(mapPointShadow.color);
			canvas.restore();
			canvas.restore();

			/// Fill
			paint.setStyle(Style.FILL);
			paint.setColor(trackRGrey);
			canvas.drawPath(itemPinPath, paint);

			/// Stroke Drawing
			paint.reset();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(4);
			paint.setStrokeMiter(10);
			canvas.save();
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawPath(itemPinPath, paint);
			canvas.restore();

		}
		// Canvas Restore
		canvas.restore();
	}

	public static void drawRingerCircles(Canvas canvas) {
		// Design-size shortcut: draws the 144 by 144 rings unscaled.
		drawRingerCircles(canvas, new RectF(0, 0, 144, 144), ResizingBehavior.AspectFit);
	}

	/**
	 * Draws four concentric circles, all centered at (72, 72) in design units, as translucent
	 * green strokes of width 3, 6, 9 and 12. The thicker strokes sit on the smaller rings.
	 */
	public static void drawRingerCircles(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForRingerCircles.paint;
		PaintCodeShadow mapPointShadow = CacheForRingerCircles.mapPointShadow;
		int strokeColor = trackRGreen;
		// strokeColor is trackRGreen passed through colorByChangingAlpha with 128. It is computed
		// once and used for all four rings.
		strokeColor = PaintCodeColor.colorByChangingAlpha(strokeColor, 128);

		{
			int color = Color.DKGRAY;
			float dx = 0;
			float dy = 5;
			float blur = 5;
			mapPointShadow.get(color, dx, dy, blur);
		}

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForRingerCircles.resizedFrame;
		RectF originalFrame = CacheForRingerCircles.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		// Both axes divide by 144 because the design frame is square.
		canvas.scale(resizedFrame.width() / 144.0f, resizedFrame.height() / 144.0f);

		//// Outer Ring
		RectF outerRingRect = CacheForRingerCircles.outerRingRect;
		// Diameter 115 starting at 14.5, so the center is 14.5 + 57.5 = 72, and the 6-unit stroke
		// covers radii 54.5 to 60.5.
		outerRingRect.set(14.5f, 14.5f, 14.5f + 115.0f, 14.5f + 115.0f);
		Path outerRingPath = CacheForRingerCircles.outerRingPath;
		outerRingPath.reset();
		outerRingPath.addOval(outerRingRect, Direction.CW);

		// Stroke Drawing
		paint.reset();
		// Each ring resets the shared paint and sets its own width, so a ring can be reordered or
		// removed without inheriting another ring's stroke.
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(6);
		paint.setStrokeMiter(10);
		canvas.save();
		paint.setStyle(Style.STROKE);
		paint.setColor(strokeColor);
		canvas.drawPath(outerRingPath, paint);
		canvas.restore();

		//// Middle Ring
		RectF middleRingRect = CacheForRingerCircles.middleRingRect;
		// Diameter 87 starting at 28.5, so the center is 28.5 + 43.5 = 72, and the 9-unit stroke
		// covers radii 39 to 48.
		middleRingRect.set(28.5f, 28.5f, 28.5f + 87.0f, 28.5f + 87.0f);
		Path middleRingPath = CacheForRingerCircles.middleRingPath;
		middleRingPath.reset();
		middleRingPath.addOval(middleRingRect, Direction.CW);

		// Stroke Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(9);
		paint.setStrokeMiter(10);
		canvas.save();
		paint.setStyle(Style.STROKE);
		paint.setColor(strokeColor);
		canvas.drawPath(middleRingPath, paint);
		canvas.restore();

		//// Center Ring
		RectF centerRingRect = CacheForRingerCircles.centerRingRect;
		// Radius 26 around (72, 72). The 12-unit stroke fills radii 20 to 32, the innermost band.
		centerRingRect.set(46, 46, 98, 98);
		Path centerRingPath = CacheForRingerCircles.centerRingPath;
		centerRingPath.reset();
		centerRingPath.addOval(centerRingRect, Direction.CW);

		// Stroke Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(12);
		paint.setStrokeMiter(10);
		canvas.save();
		paint.setStyle(Style.STROKE);
		paint.setColor(strokeColor);
		canvas.drawPath(centerRingPath, paint);
		canvas.restore();

		//// Outer Ring 2
		RectF outerRing2Rect = CacheForRingerCircles.outerRing2Rect;
		// Drawn last but outermost: radius 68 with a 3-unit stroke covering 66.5 to 69.5, just
		// inside the frame's half-width of 72.
		outerRing2Rect.set(4, 4, 140, 140);
		Path outerRing2Path = CacheForRingerCircles.outerRing2Path;
		outerRing2Path.reset();
		outerRing2Path.addOval(outerRing2Rect, Direction.CW);

		// Stroke Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3);
		paint.setStrokeMiter(10);
		canvas.save();
		paint.setStyle(Style.STROKE);
		paint.setColor(strokeColor);
		canvas.drawPath(outerRing2Path, paint);
		canvas.restore();

		// Canvas Restore
		canvas.restore();

	}

	public static void drawTrackRLogo(Canvas canvas, int pathColor) {
		// pathColor is the only color input; the logo has no fixed palette.
		drawTrackRLogo(canvas, new RectF(0, 0, 221, 318), ResizingBehavior.AspectFit, pathColor);
	}

	/**
	 * Fills four closed shapes in pathColor within a 221 by 318 design frame. Unlike the pins, it
	 * adds no shadow or stroke.
	 */
	public static void drawTrackRLogo(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int pathColor) {
		// Local Variables
		Paint paint = CacheForTrackRLogo.paint;

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForTrackRLogo.resizedFrame;
		RectF originalFrame = CacheForTrackRLogo.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		// The two divisors differ because the frame is not square. Under AspectFit with a 221 by
		// 221 target, scale is min(1, 0.695) = 0.695, so the logo becomes about 153.6 by 221,
		// centered horizontally.
		canvas.scale(resizedFrame.width() / 221.0f, resizedFrame.height() / 318.0f);

		//// Bezier Drawing
		RectF bezierRect = CacheForTrackRLogo.bezierRect;
		bezierRect.set(2.17f, 5.56f, 214.55f, 313.5f);
		Path bezierPath = CacheForTrackRLogo.bezierPath;
		bezierPath.reset();
		// The outline shape has a rounded top that narrows to a point at (110, 313.5). A concave
		// curve from its right side to its top leaves the upper-right region open.
		bezierPath.moveTo(214.55f, 136.48f);
		bezierPath.cubicTo(199.83f, 145.83f, 182.36f, 151.25f, 163.62f, 151.25f);
		bezierPath.cubicTo(111.09f, 151.25f, 68.5f, 108.66f, 68.5f, 56.12f);
		bezierPath.cubicTo(68.5f, 37.54f, 73.83f, 20.21f, 83.04f, 5.56f);
		bezierPath.cubicTo(36.53f, 17.53f, 2.17f, 59.75f, 2.17f, 110);
		bezierPath.cubicTo(2.17f, 130.82f, 8.07f, 150.25f, 18.29f, 166.73f);
		bezierPath.lineTo(18.28f, 166.73f);
		bezierPath.lineTo(110f, 313.5f);
		bezierPath.lineTo(201.72f, 166.73f);
		bezierPath.lineTo(201.71f, 166.73f);
		bezierPath.cubicTo(207.44f, 157.48f, 211.82f, 147.31f, 214.55f, 136.48f);
		bezierPath.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(pathColor);
		canvas.drawPath(bezierPath, paint);

		//// Bezier 2 Drawing
		RectF bezier2Rect = CacheForTrackRLogo.bezier2Rect;
		// Each of the three remaining shapes is a quarter-ring band around (110, 110), 13 units
		// thick with rounded ends of radius 6.5. This one spans radii 47.13 to 60.13.
		bezier2Rect.set(103.5f, 49.88f, 170.13f, 116.5f);
		Path bezier2Path = CacheForTrackRLogo.bezier2Path;
		bezier2Path.reset();
		bezier2Path.moveTo(163.63f, 116.5f);
		bezier2Path.cubicTo(160.04f, 116.5f, 157.13f, 113.59f, 157.13f, 110);
		bezier2Path.cubicTo(157.13f, 84.02f, 135.98f, 62.88f, 110, 62.88f);
		bezier2Path.cubicTo(106.41f, 62.88f, 103.5f, 59.96f, 103.5f, 56.38f);
		bezier2Path.cubicTo(103.5f, 52.79f, 106.41f, 49.88f, 110, 49.88f);
		bezier2Path.cubicTo(143.15f, 49.88f, 170.13f, 76.85f, 170.13f, 110);
		bezier2Path.cubicTo(170.13f, 113.59f, 167.22f, 116.5f, 163.63f, 116.5f);
		bezier2Path.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(pathColor);
		canvas.drawPath(bezier2Path, paint);

		//// Bezier 3 Drawing
		RectF bezier3Rect = CacheForTrackRLogo.bezier3Rect;
		// The next band out spans radii 71.13 to 84.13, so successive bands are 24 units apart.
		bezier3Rect.set(103.5f, 25.88f, 194.13f, 116.5f);
		Path bezier3Path = CacheForTrackRLogo.bezier3Path;
		bezier3Path.reset();
		bezier3Path.moveTo(187.63f, 116.5f);
		bezier3Path.cubicTo(184.04f, 116.5f, 181.13f, 113.59f, 181.13f, 110);
		bezier3Path.cubicTo(181.13f, 70.78f, 149.22f, 38.88f, 110, 38.88f);
		bezier3Path.cubicTo(106.41f, 38.88f, 103.5f, 35.96f, 103.5f, 32.38f);
		bezier3Path.cubicTo(103.5f, 28.79f, 106.41f, 25.88f, 110, 25.88f);
		bezier3Path.cubicTo(156.39f, 25.88f, 194.13f, 63.61f, 194.13f, 110);
		bezier3Path.cubicTo(194.13f, 113.59f, 191.22f, 116.5f, 187.63f, 116.5f);
		bezier3Path.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(pathColor);
		canvas.drawPath(bezier3Path, paint);

		//// Bezier 4 Drawing
		RectF bezier4Rect = CacheForTrackRLogo.bezier4Rect;
		// The outermost band spans radii 95 to 108 and ends near the frame's top at y = 2.
		bezier4Rect.set(103.5f, 2f, 218f, 116.5f);
		Path bezier4Path = CacheForTrackRLogo.bezier4Path;
		bezier4Path.reset();
		bezier4Path.moveTo(211.5f, 116.5f);
		bezier4Path.cubicTo(207.91f, 116.5f, 205f, 113.59f, 205f, 110);
		bezier4Path.cubicTo(205f, 57.62f, 162.38f, 15f, 110f, 15f);
		bezier4Path.cubicTo(106.41f, 15f, 103.5f, 12.09f, 103.5f, 8.5f);
		bezier4Path.cubicTo(103.5f, 4.91f, 106.41f, 2f, 110f, 2f);
		bezier4Path.cubicTo(169.55f, 2f, 218f, 50.45f, 218f, 110);
		bezier4Path.cubicTo(218f, 113.59f, 215.09f, 116.5f, 211.5f, 116.5f);
		bezier4Path.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(pathColor);
		canvas.drawPath(bezier4Path, paint);

		// Canvas Restore
		canvas.restore();
	}

	public static void drawRingerButtonReady(Canvas canvas) {
		drawRingerButtonReady(canvas, new RectF(0, 0, 96, 96), ResizingBehavior.AspectFit);
	}

	public static void drawRingerButtonReady(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForRingerButtonReady.paint;
		// An opaque green background marks the ready state.
		int backgroundColor = Color.argb(255, 105, 186, 140);

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForRingerButtonReady.resizedFrame;
		RectF originalFrame = CacheForRingerButtonReady.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		canvas.scale(resizedFrame.width() / 96.0f, resizedFrame.height() / 96.0f);

		//// Button Background Drawing
		RectF buttonBackgroundRect = CacheForRingerButtonReady.buttonBackgroundRect;
		// A 94-unit circle centered at (48, 48), leaving a 1-unit margin inside the 96-unit frame.
		buttonBackgroundRect.set(1, 1, 95, 95);
		Path buttonBackgroundPath = CacheForRingerButtonReady.buttonBackgroundPath;
		buttonBackgroundPath.reset();
		buttonBackgroundPath.addOval(buttonBackgroundRect, Direction.CW);

		// Oval Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawPath(buttonBackgroundPath, paint);

		//// Volume Icon Drawing
		RectF volumeIconRect = CacheForRingerButtonReady.volumeIconRect;
		volumeIconRect.set(24, 26, 24 + 47.87f, 26 + 44);
		Path volumeIconPath = CacheForRingerButtonReady.volumeIconPath;
		volumeIconPath.reset();
		// The first subpath is the outer outline of the speaker, traced clockwise on screen from
		// the left edge at (24, 39).
		volumeIconPath.moveTo(24, 39);
		volumeIconPath.lineTo(35.88f, 39);
		volumeIconPath.lineTo(48.44f, 26.44f);
		volumeIconPath.cubicTo(49.38f, 25.49f, 51f, 26.16f, 51f, 27.5f);
		volumeIconPath.lineTo(51f, 68.5f);
		volumeIconPath.cubicTo(51f, 69.84f, 49.38f, 70.51f, 48.44f, 69.56f);
		volumeIconPath.lineTo(35.89f, 57);
		volumeIconPath.lineTo(24, 57);
		volumeIconPath.lineTo(24, 39);
		volumeIconPath.close();
		// The second subpath runs the opposite way around a slightly smaller speaker. The path's
		// fill type is never changed from the default non-zero winding rule, so the opposite
		// direction makes this a hole. The speaker therefore shows as an outline 3 units thick
		// (27.03 - 24, 42 - 39, 51 - 48).
		volumeIconPath.moveTo(27.03f, 42);
		volumeIconPath.lineTo(27.05f, 54);
		volumeIconPath.lineTo(37.4f, 53.92f);
		volumeIconPath.lineTo(48, 64.9f);
		volumeIconPath.lineTo(48, 31.16f);
		volumeIconPath.lineTo(37.45f, 42);
		volumeIconPath.lineTo(27.03f, 42);
		volumeIconPath.close();
		// Two sound-wave arcs, each a 3-unit band with rounded ends. This larger one reaches x =
		// 71.87, the icon rect's right edge at 24 + 47.87.
		volumeIconPath.moveTo(61.58f, 29.36f);
		volumeIconPath.cubicTo(67.93f, 33.35f, 71.87f, 40.31f, 71.87f, 47.96f);
		volumeIconPath.cubicTo(71.87f, 55.48f, 68.06f, 62.35f, 61.87f, 66.37f);
		volumeIconPath.cubicTo(61.17f, 66.83f, 60.24f, 66.63f, 59.79f, 65.93f);
		volumeIconPath.cubicTo(59.34f, 65.24f, 59.54f, 64.31f, 60.23f, 63.86f);
		volumeIconPath.cubicTo(65.58f, 60.38f, 68.87f, 54.45f, 68.87f, 47.96f);
		volumeIconPath.cubicTo(68.87f, 41.36f, 65.47f, 35.34f, 59.98f, 31.9f);
		volumeIconPath.cubicTo(59.28f, 31.46f, 59.07f, 30.53f, 59.51f, 29.83f);
		volumeIconPath.cubicTo(59.95f, 29.13f, 60.88f, 28.92f, 61.58f, 29.36f);
		volumeIconPath.close();
		// The smaller inner wave reaches x = 64.46.
		volumeIconPath.moveTo(58.35f, 37.11f);
		volumeIconPath.cubicTo(62.12f, 39.48f, 64.46f, 43.61f, 64.46f, 48.15f);
		volumeIconPath.cubicTo(64.46f, 52.61f, 62.2f, 56.69f, 58.53f, 59.08f);
		volumeIconPath.cubicTo(57.83f, 59.53f, 56.9f, 59.33f, 56.45f, 58.64f);
		volumeIconPath.cubicTo(56f, 57.94f, 56.2f, 57.01f, 56.89f, 56.56f);
		volumeIconPath.cubicTo(59.72f, 54.72f, 61.46f, 51.58f, 61.46f, 48.15f);
		volumeIconPath.cubicTo(61.46f, 44.66f, 59.66f, 41.47f, 56.76f, 39.65f);
		volumeIconPath.cubicTo(56.06f, 39.21f, 55.85f, 38.29f, 56.29f, 37.58f);
		volumeIconPath.cubicTo(56.73f, 36.88f, 57.65f, 36.67f, 58.35f, 37.11f);
		volumeIconPath.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		// The white icon is drawn after the background so it stays visible on top.
		canvas.drawPath(volumeIconPath, paint);

		// Canvas Restore
		canvas.restore();
	}

	public static void drawRingerButtonActive(Canvas canvas) {
		drawRingerButtonActive(canvas, new RectF(0, 0, 96, 96), ResizingBehavior.AspectFit);
	}

	public static void drawRingerButtonActive(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForRingerButtonActive.paint;
		// Red at alpha 128, so whatever lies under the button shows through its background.
		int backgroundColor = Color.argb(128, 255, 0, 0);

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForRingerButtonActive.resizedFrame;
		RectF originalFrame = CacheForRingerButtonActive.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		canvas.scale(resizedFrame.width() / 96.0f, resizedFrame.height() / 96.0f);

		//// Button Background Drawing
		RectF buttonBackgroundRect = CacheForRingerButtonActive.buttonBackgroundRect;
		buttonBackgroundRect.set(1, 1, 95, 95);
		Path buttonBackgroundPath = CacheForRingerButtonActive.buttonBackgroundPath;
		buttonBackgroundPath.reset();
		buttonBackgroundPath.addOval(buttonBackgroundRect, Direction.CW);

		// Oval Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawPath(buttonBackgroundPath, paint);

		//// Volume Cancel Drawing
		RectF volumeCancelRect = CacheForRingerButtonActive.volumeCancelRect;
		volumeCancelRect.set(24, 26, 24 + 47f, 26 + 44f);
		Path volumeCancelPath = CacheForRingerButtonActive.volumeCancelPath;
		volumeCancelPath.reset();
		// These speaker subpaths match the ready button's exactly; only the glyph to their right
		// changes.
		volumeCancelPath.moveTo(24f, 39f);
		volumeCancelPath.lineTo(35.88f, 39f);
		volumeCancelPath.lineTo(48.44f, 26.44f);
		volumeCancelPath.cubicTo(49.38f, 25.49f, 51f, 26.16f, 51f, 27.5f);
		volumeCancelPath.lineTo(51f, 68.5f);
		volumeCancelPath.cubicTo(51f, 69.84f, 49.38f, 70.51f, 48.44f, 69.56f);
		volumeCancelPath.lineTo(35.89f, 57f);
		volumeCancelPath.lineTo(24f, 57f);
		volumeCancelPath.lineTo(24f, 39f);
		volumeCancelPath.close();
		volumeCancelPath.moveTo(27.03f, 42f);
		volumeCancelPath.lineTo(27.05f, 54f);
		volumeCancelPath.lineTo(37.4f, 53.92f);
		volumeCancelPath.lineTo(48f, 64.9f);
		volumeCancelPath.lineTo(48f, 31.16f);
		volumeCancelPath.lineTo(37.45f, 42f);
		volumeCancelPath.lineTo(27.03f, 42f);
		volumeCancelPath.close();
		// Replaces the sound waves with an X whose arms cross at (63, 48). The arms are about 3
		// units wide and have rounded tips, for example the tip that curves from (70.56, 40.44)
		// round to (70.56, 42.56).
		volumeCancelPath.moveTo(70.56f, 40.44f);
		volumeCancelPath.cubicTo(71.15f, 41.03f, 71.15f, 41.97f, 70.56f, 42.56f);
		volumeCancelPath.cubicTo(70.56f, 42.56f, 67.98f, 45.14f, 65.12f, 48);
		volumeCancelPath.cubicTo(67.98f, 50.86f, 70.56f, 53.44f, 70.56f, 53.44f);
		volumeCancelPath.cubicTo(71.15f, 54.03f, 71.15f, 54.97f, 70.56f, 55.56f);
		volumeCancelPath.cubicTo(69.97f, 56.15f, 69.03f, 56.15f, 68.44f, 55.56f);
		volumeCancelPath.cubicTo(68.44f, 55.56f, 65.86f, 52.98f, 63f, 50.12f);
		volumeCancelPath.cubicTo(60.14f, 52.98f, 57.56f, 55.56f, 57.56f, 55.56f);
		volumeCancelPath.cubicTo(56.97f, 56.15f, 56.03f, 56.15f, 55.44f, 55.56f);
		volumeCancelPath.cubicTo(54.85f, 54.97f, 54.85f, 54.03f, 55.44f, 53.44f);
		volumeCancelPath.cubicTo(55.44f, 53.44f, 58.02f, 50.86f, 60.88f, 48f);
		volumeCancelPath.cubicTo(59.64f, 46.76f, 58.45f, 45.57f, 57.5f, 44.62f);
		volumeCancelPath.cubicTo(56.26f, 43.39f, 55.44f, 42.56f, 55.44f, 42.56f);
		volumeCancelPath.cubicTo(54.85f, 41.97f, 54.85f, 41.03f, 55.44f, 40.44f);
		volumeCancelPath.cubicTo(56.03f, 39.85f, 56.97f, 39.85f, 57.56f, 40.44f);
		volumeCancelPath.cubicTo(57.56f, 40.44f, 60.14f, 43.02f, 63f, 45.88f);
		volumeCancelPath.cubicTo(65.86f, 43.02f, 68.44f, 40.44f, 68.44f, 40.44f);
		volumeCancelPath.cubicTo(69.03f, 39.85f, 69.97f, 39.85f, 70.56f, 40.44f);
		volumeCancelPath.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawPath(volumeCancelPath, paint);

		// Canvas Restore
		canvas.restore();
	}

	public static void drawRingerButtonUnavailable(Canvas canvas) {
		drawRingerButtonUnavailable(canvas, new RectF(0, 0, 96, 96), ResizingBehavior.AspectFit);
	}

	public static void drawRingerButtonUnavailable(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
		// Local Variables
		Paint paint = CacheForRingerButtonUnavailable.paint;
		// Opaque light grey marks the unavailable state. The white icon is the same as the ready
		// button's.
		int backgroundColor = Color.argb(255, 212, 219, 222);

		// Canvas Init
		canvas.save();

		// Resize to Target Frame
		RectF resizedFrame = CacheForRingerButtonUnavailable.resizedFrame;
		RectF originalFrame = CacheForRingerButtonUnavailable.originalFrame;
		resizingBehaviorApply(resizing, originalFrame, targetFrame, resizedFrame);
		canvas.translate(resizedFrame.left, resizedFrame.top);
		canvas.scale(resizedFrame.width() / 96.0f, resizedFrame.height() / 96.0f);

		//// Button Background Drawing
		RectF buttonBackgroundRect = CacheForRingerButtonUnavailable.buttonBackgroundRect;
		buttonBackgroundRect.set(1, 1, 95, 95);
		Path buttonBackgroundPath = CacheForRingerButtonUnavailable.buttonBackgroundPath;
		buttonBackgroundPath.reset();
		buttonBackgroundPath.addOval(buttonBackgroundRect, Direction.CW);

		// Oval Drawing
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawPath(buttonBackgroundPath, paint);

		//// Volume Icon Drawing
		RectF volumeIconRect = CacheForRingerButtonUnavailable.volumeIconRect;
		volumeIconRect.set(24, 26, 24 + 47.87f, 26 + 44);
		Path volumeIconPath = CacheForRingerButtonUnavailable.volumeIconPath;
		volumeIconPath.reset();
		volumeIconPath.moveTo(24, 39);
		volumeIconPath.lineTo(35.88f, 39);
		volumeIconPath.lineTo(48.44f, 26.44f);
		volumeIconPath.cubicTo(49.38f, 25.49f, 51f, 26.16f, 51f, 27.5f);
		volumeIconPath.lineTo(51f, 68.5f);
		volumeIconPath.cubicTo(51f, 69.84f, 49.38f, 70.51f, 48.44f, 69.56f);
		volumeIconPath.lineTo(35.89f, 57);
		volumeIconPath.lineTo(24, 57);
		volumeIconPath.lineTo(24, 39);
		volumeIconPath.close();
		volumeIconPath.moveTo(27.03f, 42);
		volumeIconPath.lineTo(27.05f, 54);
		volumeIconPath.lineTo(37.4f, 53.92f);
		volumeIconPath.lineTo(48, 64.9f);
		volumeIconPath.lineTo(48, 31.16f);
		volumeIconPath.lineTo(37.45f, 42);
		volumeIconPath.lineTo(27.03f, 42);
		volumeIconPath.close();
		volumeIconPath.moveTo(61.58f, 29.36f);
		volumeIconPath.cubicTo(67.93f, 33.35f, 71.87f, 40.31f, 71.87f, 47.96f);
		volumeIconPath.cubicTo(71.87f, 55.48f, 68.06f, 62.35f, 61.87f, 66.37f);
		volumeIconPath.cubicTo(61.17f, 66.83f, 60.24f, 66.63f, 59.79f, 65.93f);
		volumeIconPath.cubicTo(59.34f, 65.24f, 59.54f, 64.31f, 60.23f, 63.86f);
		volumeIconPath.cubicTo(65.58f, 60.38f, 68.87f, 54.45f, 68.87f, 47.96f);
		volumeIconPath.cubicTo(68.87f, 41.36f, 65.47f, 35.34f, 59.98f, 31.9f);
		volumeIconPath.cubicTo(59.28f, 31.46f, 59.07f, 30.53f, 59.51f, 29.83f);
		volumeIconPath.cubicTo(59.95f, 29.13f, 60.88f, 28.92f, 61.58f, 29.36f);
		volumeIconPath.close();
		volumeIconPath.moveTo(58.35f, 37.11f);
		volumeIconPath.cubicTo(62.12f, 39.48f, 64.46f, 43.61f, 64.46f, 48.15f);
		volumeIconPath.cubicTo(64.46f, 52.61f, 62.2f, 56.69f, 58.53f, 59.08f);
		volumeIconPath.cubicTo(57.83f, 59.53f, 56.9f, 59.33f, 56.45f, 58.64f);
		volumeIconPath.cubicTo(56f, 57.94f, 56.2f, 57.01f, 56.89f, 56.56f);
		volumeIconPath.cubicTo(59.72f, 54.72f, 61.46f, 51.58f, 61.46f, 48.15f);
		volumeIconPath.cubicTo(61.46f, 44.66f, 59.66f, 41.47f, 56.76f, 39.65f);
		volumeIconPath.cubicTo(56.06f, 39.21f, 55.85f, 38.29f, 56.29f, 37.58f);
		volumeIconPath.cubicTo(56.73f, 36.88f, 57.65f, 36.67f, 58.35f, 37.11f);
		volumeIconPath.close();


		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawPath(volumeIconPath, paint);

		// Canvas Restore
		canvas.restore();
	}

	/**
	 * Fills a rounded rectangle with a pointed tail on its left side, placing each point straight
	 * from targetFrame's edges, so it stretches to any size without scaling. Nothing transforms
	 * the canvas, so there is no save or restore, and the cached paint is the only state touched.
	 */
	public static void drawAlexaBubble(Canvas canvas, RectF targetFrame) {
		// Local Variables
		Paint paint = CacheForAlexaBubble.paint;
		int fillColor66 = Color.argb(255, 229, 229, 229);

		//// Bubble Bezier Drawing
		RectF bubbleBezierRect = CacheForAlexaBubble.bubbleBezierRect;
		bubbleBezierRect.set(targetFrame.left + 0.5f, targetFrame.top + 0.5f, targetFrame.left + 113.5f, targetFrame
				.top + 49.5f);
		Path bubbleBezierPath = CacheForAlexaBubble.bubbleBezierPath;
		bubbleBezierPath.reset();
		// Starts on the top edge just before the top-right corner and runs counterclockwise on
		// screen: left along the top, down the left side around the tail, right along the bottom,
		// and up the right side. Corners are inset 0.5 units and rounded by about 4.
		bubbleBezierPath.moveTo(targetFrame.right - 4.54f, targetFrame.top + 0.5f);
		bubbleBezierPath.lineTo(targetFrame.left + 13.44f, targetFrame.top + 0.5f);
		bubbleBezierPath.cubicTo(targetFrame.left + 11.2f, targetFrame.top + 0.5f, targetFrame.left + 9.39f, targetFrame
				.top + 2.37f, targetFrame.left + 9.39f, targetFrame.top + 4.67f);
		bubbleBezierPath.lineTo(targetFrame.left + 9.39f, targetFrame.top + 9.18f);
		// The tail tip sits 0.5 units from the left edge and 18.3 below the top, between fixed
		// points at 9.18 and 27.55. The tail is measured from the top while the lower-left corner
		// is measured from the bottom. The target must therefore be taller than about 32.2 units
		// (27.55 + 4.67) for the left side to keep running downward.
		bubbleBezierPath.lineTo(targetFrame.left + 0.5f, targetFrame.top + 18.3f);
		bubbleBezierPath.lineTo(targetFrame.left + 9.39f, targetFrame.top + 27.55f);
		bubbleBezierPath.lineTo(targetFrame.left + 9.39f, targetFrame.bottom - 4.67f);
		bubbleBezierPath.cubicTo(targetFrame.left + 9.39f, targetFrame.bottom - 2.37f, targetFrame.left + 11.2f,
				targetFrame.bottom - 0.5f, targetFrame.left + 13.44f, targetFrame.bottom - 0.5f);
		bubbleBezierPath.lineTo(targetFrame.right - 4.54f, targetFrame.bottom - 0.5f);
		bubbleBezierPath.cubicTo(targetFrame.right - 2.31f, targetFrame.bottom - 0.5f, targetFrame.right - 0.5f, targetFrame
				.bottom - 2.37f, targetFrame.right - 0.5f, targetFrame.bottom - 4.67f);
		bubbleBezierPath.lineTo(targetFrame.right - 0.5f, targetFrame.top + 4.67f);
		bubbleBezierPath.cubicTo(targetFrame.right - 0.5f, targetFrame.top + 2.37f, targetFrame.right - 2.31f, targetFrame
				.top + 0.5f, targetFrame.right - 4.54f, targetFrame.top + 0.5f);
		bubbleBezierPath.close();

		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(fillColor66);
		canvas.drawPath(bubbleBezierPath, paint);

	}

	//// Generated Images
	private static Bitmap imageOfActiveMapPoint = null;

	/**
	 * Returns the same 30 by 36 pixel bitmap on every call after the first, drawn once at design
	 * size with scale 1. Callers receive the shared instance, so drawing into it changes what
	 * later callers get.
	 */
	public static Bitmap imageOfActiveMapPoint() {
		if (imageOfActiveMapPoint != null)
			return imageOfActiveMapPoint;

		// ARGB_8888 keeps the transparent area around the pin and the shadow's soft alpha.
		imageOfActiveMapPoint = Bitmap.createBitmap(30, 36, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfActiveMapPoint);
		drawActiveMapPoint(canvas);

		return imageOfActiveMapPoint;
	}

	private static Bitmap imageOfInactiveMapPoint = null;

	/**
	 * Same lazy pattern for the grey pin, with its own cached bitmap.
	 */
	public static Bitmap imageOfInactiveMapPoint() {
		if (imageOfInactiveMapPoint != null)
			return imageOfInactiveMapPoint;

		imageOfInactiveMapPoint = Bitmap.createBitmap(30, 36, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfInactiveMapPoint);
		drawInactiveMapPoint(canvas);

		return imageOfInactiveMapPoint;
	}

	private static Bitmap imageOfRingerCircles = null;

	public static Bitmap imageOfRingerCircles() {
		if (imageOfRingerCircles != null)
			return imageOfRingerCircles;

		// 144 by 144 pixels, the rings' design frame.
		imageOfRingerCircles = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfRingerCircles);
		drawRingerCircles(canvas);

		return imageOfRingerCircles;
	}

	private static Bitmap imageOfRingerButtonReady = null;

	/**
	 * Each button bitmap is 96 by 96 and cached separately, so each state is rendered on its first
	 * request and reused after that.
	 */
	public static Bitmap imageOfRingerButtonReady() {
		if (imageOfRingerButtonReady != null)
			return imageOfRingerButtonReady;

		imageOfRingerButtonReady = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfRingerButtonReady);
		drawRingerButtonReady(canvas);

		return imageOfRingerButtonReady;
	}

	private static Bitmap imageOfRingerButtonActive = null;

	public static Bitmap imageOfRingerButtonActive() {
		if (imageOfRingerButtonActive != null)
			return imageOfRingerButtonActive;

		imageOfRingerButtonActive = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfRingerButtonActive);
		drawRingerButtonActive(canvas);

		return imageOfRingerButtonActive;
	}

	private static Bitmap imageOfRingerButtonUnavailable = null;

	public static Bitmap imageOfRingerButtonUnavailable() {
		if (imageOfRingerButtonUnavailable != null)
			return imageOfRingerButtonUnavailable;

		imageOfRingerButtonUnavailable = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageOfRingerButtonUnavailable);
		drawRingerButtonUnavailable(canvas);

		return imageOfRingerButtonUnavailable;
	}

	public enum ResizingBehavior {
		AspectFit, //!< The content is proportionally resized to fit into the target rectangle.
		AspectFill, //!< The content is proportionally resized to completely fill the target rectangle.
		Stretch, //!< The content is stretched to match the entire target rectangle.
		Center //!< The content is centered in the target rectangle, but it is NOT resized.
	}

	/**
	 * Writes into result the rectangle that rect should occupy inside target; rect and target are
	 * only read. Every caller here passes a cached originalFrame as rect, whose sizes are nonzero,
	 * so the ratios below never divide by zero.
	 */
	public static void resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target, RectF result) {
		// An identical target or a null one leaves the content at its own frame and position.
		// RectF.equals returns false for null, so a null target falls through to the second test
		// instead of failing.
		if (rect.equals(target) || target == null) {
			result.set(rect);
			return;
		}

		// Stretch takes the target as is, so the axes scale independently. For example, 30 by 36
		// into 60 by 60 gives an x scale of 2 and a y scale of 1.667, distorting the pin.
		if (behavior == ResizingBehavior.Stretch) {
			result.set(target);
			return;
		}

		// Math.abs keeps the ratios positive even if a target has its edges reversed.
		float xRatio = Math.abs(target.width() / rect.width());
		float yRatio = Math.abs(target.height() / rect.height());
		float scale = 0.0f;

		switch (behavior) {
			case AspectFit: {
				// Takes the smaller ratio so the whole content fits; one axis may leave a margin.
				scale = Math.min(xRatio, yRatio);
			}
				break;
			case AspectFill: {
				// Takes the larger ratio so the content covers the target. For example, 30 by 36
				// into 60 by 60 gives scale 2 and a 60 by 72 frame at (0, -6) that overflows top
				// and bottom by 6.
				scale = Math.max(xRatio, yRatio);
			}
				break;
			case Center: {
				// No scaling: a 30 by 36 frame centered in a 60 by 60 target lands at (15, 12, 45,
				// 48).
				scale = 1.0f;
			}
				break;
			// Stretch returned above, so the three cases cover every remaining value and scale
			// never stays 0.
			default:
				break;

		}

		float newWidth = Math.abs(rect.width() * scale);
		float newHeight = Math.abs(rect.height() * scale);
		// Whichever behavior chose the scale, the result is always centered on the target's
		// center.
		result.set(target.centerX() - newWidth / 2, target.centerY() - newHeight / 2, target.centerX() + newWidth / 2, target.centerY() + newHeight / 2);
	}

}
