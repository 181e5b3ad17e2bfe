package com.tallelor.itemtracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallelor.itemtracker.R;

/**
 * A custom view that displays a radar-like signal indicator in an animated loop.
 * The amount of signal displayed depends on the distance-based signal strength as indicated by the
 * SignalStrength enum.
 *
 * This view uses a transparent surface view for rendering, drawn from its own animator thread.
 */
public class SignalStrengthView extends SurfaceView implements SurfaceHolder.Callback {

	private AnimatorThread animatorThread;

	public enum SignalStrength { FAR, MEDIUM, NEAR, DISCONNECTED }

	public SignalStrengthView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// A transparent format lets whatever is behind the view show through the unpainted areas.
		holder.setFormat(PixelFormat.TRANSPARENT);

		animatorThread = new AnimatorThread(context, holder);
	}

	public void setSignalStrength(SignalStrength signalStrength) {
		animatorThread.setSignalStrength(signalStrength);
	}

	public void setIsVisible(boolean isVisible) {
		animatorThread.setIsVisible(isVisible);
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (animatorThread.isStopped) {
			AnimatorThread oldThread = animatorThread;
			animatorThread = new AnimatorThread(getContext(), holder);
			animatorThread.setSignalStrength(oldThread.signalStrength);
			animatorThread.setIsVisible(oldThread.isVisible);
		}
		animatorThread.start();
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		animatorThread.setSurfaceSize(width, height);
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		animatorThread.cancel();

		// Keep waiting through interrupts so this does not return while the thread may still be
		// drawing into the surface.
		boolean retry = true;
		while (retry) {
			try {
				animatorThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}


	private static class AnimatorThread extends Thread {
        /**
         * One full cycle lasts 1667 ms; each arc's leading edge finishes its sweep in 4*SEGMENT
         * ms, and the remainder of the period is a pause.
         */
        public static final long PERIOD = 1667; // milliseconds
        /**
         * Integer division gives 185 ms, so a single sweep takes 4*185 = 740 ms and the rings
         * start 185 ms apart.
         */
        public static final long SEGMENT = PERIOD / 9; // milliseconds
        public static final float MAX_ARC_ANGLE = 160.0f;

		private final SurfaceHolder surfaceHolder;

		private Paint strongPaint;
		private Paint middlePaint;
		private Paint weakPaint;
		private Paint disconnectedPaint;

		private RectF innerOval;
		private RectF middleOval;
		private RectF outerOval;

		private boolean isStopped;
		private boolean isStarted;

		private long startTime;

		private SignalStrength signalStrength;
		private boolean isVisible;


		public AnimatorThread(Context context, SurfaceHolder surfaceHolder) {
			isStopped = false;
			isStarted = false;

			signalStrength = SignalStrength.DISCONNECTED;
			isVisible = true;

			this.surfaceHolder = surfaceHolder;

            int activeColor = context.getResources().getColor(R.color.trackr_button);
            int disconnectedColor = context.getResources().getColor(R.color.trackr_button_disconnected);

			strongPaint = new Paint();
			strongPaint.setAntiAlias(true);
			strongPaint.setColor(activeColor);
			strongPaint.setStyle(Paint.Style.STROKE);
			strongPaint.setStrokeWidth(2.5f);

			middlePaint = new Paint();
			middlePaint.setAntiAlias(true);
			middlePaint.setColor(activeColor);
			middlePaint.setStyle(Paint.Style.STROKE);
			middlePaint.setStrokeWidth(1.6f);

			weakPaint = new Paint();
			weakPaint.setAntiAlias(true);
			weakPaint.setColor(activeColor);
			weakPaint.setStyle(Paint.Style.STROKE);
			weakPaint.setStrokeWidth(1.0f);

			disconnectedPaint = new Paint();
			disconnectedPaint.setAntiAlias(true);
			disconnectedPaint.setColor(disconnectedColor);
			disconnectedPaint.setStyle(Paint.Style.STROKE);
			disconnectedPaint.setStrokeWidth(1.0f);
		}

		@Override
		public synchronized void start() {
			// The guard stops a second start() from throwing IllegalThreadStateException.
			if (!isStarted) {
				isStarted = true;
				super.start();
			}
		}

		public synchronized void cancel() {
			// isStopped is checked at the top of the loop, and notifyAll ends the 16 ms wait
			// early.
			isStopped = true;
			notifyAll();
		}

		/**
		 * Recomputes the arc bounds for a new draw area size.
		 * This is called from the UI thread.
		 */
		public synchronized void setSurfaceSize(int width, int height) {
			// Ring spacing grows with the width; a 268 px surface puts the rings about 20 px
			// apart.
			float circleWidth = width / 13.42f;

			innerOval = new RectF(2 * circleWidth, 2 * circleWidth, width - 2 * circleWidth, height - 2 * circleWidth);
			middleOval = new RectF(circleWidth, circleWidth, width - circleWidth, height - circleWidth);
			// Until this first runs, outerOval is null and doDraw only clears the surface.
			outerOval = new RectF(0, 0, width, height);
		}

		/**
		 * Turns drawing on or off; the animation cycle restarts when becoming visible again.
		 * This is called from the UI thread.
		 */
		public void setIsVisible(boolean isVisible) {
			boolean oldValue = this.isVisible;
			this.isVisible = isVisible;

			// Only a false-to-true change restarts the cycle; setting true twice keeps the current
			// phase.
			if (!oldValue && isVisible) {
				startTime = SystemClock.uptimeMillis();
			}
		}

		/**
		 * This is called from the UI thread.
		 */
		public void setSignalStrength(SignalStrength signalStrength) {
			this.signalStrength = signalStrength;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// The cycle is timed from thread start until visibility is next switched back on.
			startTime = SystemClock.uptimeMillis();

			while (!isStopped) {
				// lockCanvas can return null while the surface is unavailable; that frame is
				// skipped but the loop keeps running.
				Canvas canvas = surfaceHolder.lockCanvas(null); // "null" is whole surface, "Rect" is dirty rect
				if (canvas != null) {
					synchronized (this) {
						doDraw(canvas);
					}
				}

				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}

				synchronized (this) {
					try {
						// About 60 frames per second; cancel() wakes the thread early.
						wait(16);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
		}

		private void doDraw(Canvas canvas) {
			// startTime is the uptimeMillis of the last leading edge of the cycle, i.e. drawing the inner arc.
			long startOffset = (SystemClock.uptimeMillis() - startTime) % PERIOD;

			// Each frame is cleared to transparent, or arcs from earlier frames would remain on
			// the surface.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			if (isVisible && outerOval != null) {
				// Each step up in strength adds an outer ring. DISCONNECTED draws all three rings,
				// all in the disconnected color.
				switch (signalStrength) {
				case NEAR:
					drawArc(startOffset, 2*SEGMENT, outerOval, weakPaint, canvas);
					drawArc(startOffset, SEGMENT, middleOval, middlePaint, canvas);
					drawArc(startOffset, 0, innerOval, strongPaint, canvas);
					break;

				case MEDIUM:
					drawArc(startOffset, SEGMENT, middleOval, weakPaint, canvas);
					drawArc(startOffset, 0, innerOval, middlePaint, canvas);
					break;

				case FAR:
					drawArc(startOffset, 0, innerOval, weakPaint, canvas);
					break;

				case DISCONNECTED:
					drawArc(startOffset, 2*SEGMENT, outerOval, disconnectedPaint, canvas);
					drawArc(startOffset, SEGMENT, middleOval, disconnectedPaint, canvas);
					drawArc(startOffset, 0, innerOval, disconnectedPaint, canvas);
					break;
				}
			}
		}

		/**
		 * Worked example: an offset of 370 ms with no delay gives a leading edge at 180° and a
		 * trailing edge at 20°. The trailing edge reaches 360° at about 1069 ms. For the outer
		 * ring, delayed 370 ms, that happens at about 1439 ms, still within the 1667 ms period.
		 */
		private static void drawArc(long startOffset, long delay, RectF rect, Paint paint, Canvas canvas) {
			// Angles are measured clockwise from "twelve o'clock".
			float startAngle = (startOffset - delay) * 360f / (4*SEGMENT);
			float endAngle = startAngle - MAX_ARC_ANGLE;

			if (startAngle > 360) {
				startAngle = 360;
			}

			// Before the arc's delay has passed, startAngle is negative and endAngle clamps to 0,
			// so the sweep is negative and nothing is drawn.
			if (endAngle < 0) {
				endAngle = 0;
			} else if (endAngle > 360) {
                endAngle = 360;
            }

			// Draw the arc clockwise; arcTo measures from three o'clock, hence the -90 shift.
			float sweepAngle = startAngle - endAngle;

			if (sweepAngle > 0) {
				Path path = new Path();
				path.arcTo(rect, endAngle - 90, sweepAngle, true);
				canvas.drawPath(path, paint);
			}
		}
	}
}
