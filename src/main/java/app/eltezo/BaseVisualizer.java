/*
 * Base of the waveform views. The constructor sets up a white paint whose stroke width scales with
 * density, then calls init. Attaching to a window registers the receiver, which stores each buffer
 * in waveform and redraws. Subclasses draw from waveform, paint, gravity and animationSpeed, and
 * detaching unregisters the receiver.
 */
package app.eltezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import broadcast.internal.BroadcastHelper;

/**
 * A view that draws the waveform the player service broadcasts while it plays (the internal
 * broadcast raw_audio_buffer, a short[] of mono samples). It listens while it is attached to a
 * window and redraws on each buffer.
 */
public abstract class BaseVisualizer extends View
{
    /**
     * The same string is the broadcast action and the key of the short array extra, so the sender
     * must put the buffer under it.
     */
    public static final String ACTION_RAW_AUDIO_BUFFER = "504e47fc-8b0f73a5-fcee8fd1-20a3a903.RadioChannelPlayerService.raw_audio_buffer";

    public enum Speed
    {
        SLOW,
        MEDIUM,
        FAST,
    }

    public enum Gravity
    {
        TOP,
        BOTTOM,
    }

    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Speed animationSpeed = Speed.MEDIUM;
    protected Gravity gravity = Gravity.BOTTOM;
    /**
     * Null until the first buffer arrives; after that it holds the latest buffer received.
     */
    protected short[] waveform;
    protected boolean enabled = true;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final short[] buffer = intent.getShortArrayExtra(ACTION_RAW_AUDIO_BUFFER);
            // A broadcast without the array is ignored, and the last waveform stays on screen.
            if(buffer != null) {
                waveform = buffer;
                invalidate();
            }
        }
    };

    public BaseVisualizer(final Context context)
    {
        this(context, null);
    }

    public BaseVisualizer(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BaseVisualizer(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        // The stroke is one density-independent pixel: a density of 3.0 gives a width of 3 px.
        paint.setStrokeWidth(density);
        // init runs inside this constructor, before the subclass's own field initializers and
        // constructor body have run.
        init();
    }

    /**
     * Sets up the drawing state; runs once from the constructor.
     */
    protected abstract void init();

    public void setAnimationSpeed(final Speed animationSpeed)
    {
        this.animationSpeed = animationSpeed;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so a view that is not in a window gets
        // no buffers.
        BroadcastHelper.registerInternalReceiver(getContext(), receiver, BroadcastHelper.createFilter(null, ACTION_RAW_AUDIO_BUFFER));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
