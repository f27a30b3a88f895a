/*
 * Draws vertical bars whose tops animate toward heights taken from the waveform samples held by
 * BaseVisualizer. init sizes the bar arrays from the screen density. The first onDraw measures the
 * clip bounds and seeds every bar at the top or bottom edge according to gravity. A new set of
 * targets is computed whenever frame is 0, then frameCount frames interpolate linearly from the
 * previous targets to the new ones. frameCount is derived in setAnimationSpeed.
 */
package app.eltezo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.Random;

public final class BarVisualizer extends BaseVisualizer
{
	private int barCount;
	private float barWidth;
	private float[] barHeights;
	private float[] targetHeights;
	private Rect clipBounds;

	private Random random;
	private int frame;
	private int frameCount;

	public BarVisualizer(final Context context)
	{
		super(context);
	}

	public BarVisualizer(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public BarVisualizer(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void init()
	{
		// At least 3 bars; for example a density of 2.0 gives 240 bars.
		barCount = (int) (120 * density);
		if(barCount < 3) barCount = 3;
		// -1 marks the width as unmeasured, because the canvas size is only known in onDraw.
		barWidth = -1f;
		frame = 0;

		// Derives frameCount before the first draw divides by it.
		setAnimationSpeed(animationSpeed);

		random = new Random();
		clipBounds = new Rect();
		barHeights = new float[barCount];
		targetHeights = new float[barCount];
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		if(barWidth == -1f)
		{
			canvas.getClipBounds(clipBounds);
			barWidth = canvas.getWidth() / (float) barCount;

			// initialize bar target heights
			for(int i = 0; i < barHeights.length; i++)
			{
				final float h = gravity == Gravity.TOP ? clipBounds.top : clipBounds.bottom;
				barHeights[i] = h;
				targetHeights[i] = h;
			}
		}
		if(enabled && waveform != null)
		{
			// An empty waveform skips super.onDraw as well.
			if(waveform.length == 0) return;
			if(frame == 0)
			{
				// target for the last bar, taken from a random bar
				final float h = targetHeights[random.nextInt(barCount)];

				// compute bar target heights from the waveform
				for(int i = 0; i < barHeights.length; i++)
				{
					// get the waveform level for this bar
					final int wfLevel = (int) Math.ceil(waveform.length / barCount * (i + 1));
					// Integer division sets the sample step, e.g. 1024 samples over 240 bars step
					// by 4. For a sample magnitude v from 0 to 32767 the short cast gives v -
					// 32768, so with a height of 400 and v = 16384 the level is 400 + (-16384 *
					// 400 / 32768) = 200. An index past the end gives level 0.
					final int level = wfLevel < waveform.length ? canvas.getHeight() + (short) (Math.abs(waveform[wfLevel]) + 32768) * canvas.getHeight() / 32768 : 0;

					// set bar target height
					final float target = gravity == Gravity.TOP ? clipBounds.bottom - level : clipBounds.top + level;

					// offset target heights for smoother animation
					barHeights[i] = targetHeights[i];
					// The previous target becomes this cycle's starting height.
					targetHeights[i] = target;
				}
				// The last bar reuses the previous target of a randomly chosen bar.
				targetHeights[barHeights.length - 1] = h;
			}
			frame++;

			// paint bars
			for(int i = 0; i < barHeights.length; i++)
			{
				// Linear interpolation, e.g. with frameCount 4, frame 1 is a quarter of the way to
				// the target.
				final float h = barHeights[i] + frame / (float) frameCount * (targetHeights[i] - barHeights[i]);
				final float x = i * barWidth + (barWidth / 2);
				canvas.drawLine(x, canvas.getHeight(), x, h, paint);
			}
			// Resetting after the last frame makes the next draw compute fresh targets.
			if(frame == frameCount) frame = 0;
		}
		super.onDraw(canvas);
	}

	@Override
	public void setAnimationSpeed(final Speed animationSpeed)
	{
		super.setAnimationSpeed(animationSpeed);
		// The first Speed constant gives 4 frames per target, and each later one gives one fewer.
		frameCount = 4 - this.animationSpeed.ordinal();
	}
}
