/*
 * Shadows Equalizer, BassBoost and Virtualizer so that effect code under test gets device-like
 * answers. Each constructor records its session in the shadow and adds the real object to LIVE,
 * and release removes it; tests find effects through live and sessionOf. The equalizer shadow
 * keeps one preset and one level array per instance and answers the parameter ids it knows from
 * them, handing any other id to ShadowAudioEffect. The two strength shadows only add defaults.
 * LIVE and noEqualizer are static, so their state outlives any single effect.
 */
package app.fragments;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The test host's part: effect engines as a device has them. Robolectric's effect shadows answer
 * no band range, frequency, preset or strength (an unknown parameter comes back as 4 zero bytes,
 * too long for a short), so these give a five-band equalizer with two presets, as the platform's
 * engine does: a band change makes the preset custom (-1), a preset sets its levels, and the
 * properties parameter carries preset, band count and levels. Bass boost and virtualizer report
 * strength support and start at strength 0. Live effects are listed with their audio session
 * (Robolectric's own list misses them at sdk 35). A device that can't make an equalizer throws
 * from its constructor, as the platform does.
 */
public final class DeviceAudioEffects
{
    /**
     * Appended in construction order and removed on native_release, so the last match in live is
     * the most recently made effect not yet released.
     */
    static final List<AudioEffect> LIVE = new ArrayList<>();
    /**
     * When true, the Equalizer constructor throws before construct runs, so no session is recorded
     * and nothing is added to LIVE.
     */
    static boolean noEqualizer;

    /**
     * The row index is the preset number. Each row holds one level per band, as many as
     * CENTER_FREQUENCIES, so choosing a preset replaces the whole level array.
     */
    static final short[][] PRESETS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};
    static final String[] PRESET_NAMES = {"Normal", "Rock"};
    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

    /** The live effect of the type on the session (any session: the latest made). */
    static <T extends AudioEffect> T live(final Class<T> type, final Integer session)
    {
        // The whole list is scanned and the last match kept, which gives the newest effect; the
        // result is null when nothing matches. A non-null session is unboxed for the ==
        // comparison.
        T found = null;
        for (AudioEffect effect : LIVE)
            if (type.isInstance(effect) && (session == null || session == sessionOf(effect)))
                found = type.cast(effect);
        return found;
    }

    static int sessionOf(final AudioEffect effect)
    {
        // Works only for effects whose shadow is an OnDevice, that is the three types here; any
        // other shadow throws ClassCastException.
        return ((OnDevice) Shadow.extract(effect)).session;
    }

    public static class OnDevice extends ShadowAudioEffect
    {
        @RealObject
        AudioEffect self;
        /**
         * The audio session passed to the constructor, read back by sessionOf.
         */
        int session;

        void construct(int priority, int audioSession)
        {
            session = audioSession;
            // Runs the real AudioEffect constructor of the effect's class with the same two
            // arguments, so the base shadow sets up as usual before the effect is listed.
            Shadow.invokeConstructor((Class) self.getClass(), self, ClassParameter.from(int.class, priority),
                    ClassParameter.from(int.class, audioSession));
            // Added only after the real constructor returns, so an effect whose construction
            // throws is never listed.
            LIVE.add(self);
        }

        @Implementation
        @Override
        protected void native_release()
        {
            // Removing the effect on release keeps live from returning it afterwards.
            LIVE.remove(self);
        }
    }

    @Implements(Equalizer.class)
    public static class EqualizerOnDevice extends OnDevice
    {
        @Implementation
        protected void __constructor__(int priority, int audioSession)
        {
            if (noEqualizer)
                throw new UnsupportedOperationException("Effect library not loaded");
            construct(priority, audioSession);
        }

        /**
         * Starts at preset 0 with that preset's levels. The preset becomes -1 once any band is set
         * by hand.
         */
        private short preset = 0;
        /**
         * Cloned so that changing a band never alters the shared PRESETS table.
         */
        private short[] levels = PRESETS[0].clone();

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value)
        {
            final ByteBuffer p = wrap(param);
            final ByteBuffer v = wrap(value);
            // The first int of param is the parameter id. For the per-band ids, the second int is
            // the band index.
            switch (p.getInt(0))
            {
                case 2: // band level
                    // A band index outside 0..4 throws ArrayIndexOutOfBoundsException.
                    levels[p.getInt(4)] = v.getShort(0);
                    preset = -1;
                    return 0;
                case 6: // current preset
                    preset = v.getShort(0);
                    // Example: value 1 sets levels to {500, 300, -100, 300, 500}. A value outside
                    // 0..1 throws.
                    levels = PRESETS[preset].clone();
                    return 0;
                case 9: // properties
                    // The properties value holds the preset as a short, the band count as a short,
                    // then the levels. A preset of 0 or more is applied as if parameter 6 were
                    // set, so the levels in the value are ignored.
                    if (v.getShort(0) >= 0)
                        return native_setParameter(4, ints(6), 2, value);
                    // A negative preset means custom. The levels are read from byte 4 on, after
                    // the preset and band count, and the band count itself is never read.
                    for (int band = 0; band < levels.length; band++)
                        levels[band] = v.getShort(4 + 2 * band);
                    preset = -1;
                    return 0;
                default:
                    return super.native_setParameter(psize, param, vsize, value);
            }
        }

        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value)
        {
            final ByteBuffer p = wrap(param);
            final ByteBuffer v = wrap(value);
            switch (p.getInt(0))
            {
                case 0: // bands
                    // Writes from position 0 and returns the number of bytes written, which the
                    // caller takes as the value's length.
                    v.putShort((short) levels.length);
                    return 2;
                case 1: // level range
                    // The minimum level first, then the maximum.
                    v.putShort((short) -1500).putShort((short) 1500);
                    return 4;
                case 2:
                    v.putShort(levels[p.getInt(4)]);
                    return 2;
                case 3: // center frequency
                    v.putInt(CENTER_FREQUENCIES[p.getInt(4)]);
                    return 4;
                case 6:
                    v.putShort(preset);
                    return 2;
                case 7: // presets
                    v.putShort((short) PRESETS.length);
                    return 2;
                case 8: // preset name
                    // The name's bytes in the default charset, followed by a zero byte. The return
                    // counts the terminator, so Rock gives 5.
                    v.put(PRESET_NAMES[p.getInt(4)].getBytes()).put((byte) 0);
                    return v.position();
                case 9:
                    // The same layout that case 9 of native_setParameter reads: preset, band
                    // count, then one short per band. For five bands that is 14 bytes.
                    v.putShort(preset).putShort((short) levels.length);
                    for (short level : levels)
                        v.putShort(level);
                    return v.position();
                default:
                    return super.native_getParameter(psize, param, vsize, value);
            }
        }
    }

    /** Strength supported (parameter 0) and strength 0 (parameter 1) until one is set. */
    static Optional<ByteBuffer> strengthDefaults(ByteBuffer key)
    {
        // The key's first int is the parameter id, read in native byte order.
        final int param = wrap(key.array()).getInt(0);
        // Parameter 0 answers the int 1 and parameter 1 answers a two-byte zero. Any other id
        // gives empty, so no default is supplied for it.
        return param == 0 ? Optional.of(wrap(ints(1))) : param == 1 ? Optional.of(wrap(new byte[2])) : Optional.empty();
    }

    @Implements(BassBoost.class)
    public static class BassBoostOnDevice extends OnDevice
    {
        @Implementation
        protected void __constructor__(int priority, int audioSession)
        {
            construct(priority, audioSession);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key)
        {
            return strengthDefaults(key);
        }
    }

    @Implements(Virtualizer.class)
    public static class VirtualizerOnDevice extends OnDevice
    {
        @Implementation
        protected void __constructor__(int priority, int audioSession)
        {
            construct(priority, audioSession);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key)
        {
            return strengthDefaults(key);
        }
    }

    private static ByteBuffer wrap(byte[] bytes)
    {
        // Native byte order, the order AudioEffect uses to pack its parameter and value arrays, so
        // ids and values read back as they were written.
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }

    private static byte[] ints(int value)
    {
        // A four-byte array holding one int, used as a parameter id or a value.
        final byte[] bytes = new byte[4];
        wrap(bytes).putInt(value);
        return bytes;
    }

    private DeviceAudioEffects()
    {
    }
}
