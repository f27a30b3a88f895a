/*
 * Fragment lifecycle callbacks drive the effect chain. onViewCreated wires the band list, sliders
 * and speaker switch. onActivityCreated then asks for a session, attempts a first build of all
 * three effects and binds to the player service, so the widgets must exist first. Once connected,
 * the service callback compares the session id it reports with the current one and, on a change,
 * posts a session switch and a full rebuild to the view's queue. Sliders and band rows write
 * straight into the current effect objects, and band drags also store every band as the custom
 * preset. onDestroy detaches from the service before releasing the effects and then the silent
 * player.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.services.RadioChannelPlayerService;
import app.util.ResourceUtils;
import app.util.ViewUtils;
import app.utils.AppSettings;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Screen for the player's audio effects: an equalizer with presets, bass boost and virtualizer.
 * All of them attach to the audio session reported by the bound player service, or to a silent
 * local MediaPlayer's session when no positive id is reported. Settings are saved to
 * AudioEffectsProvider on every stop and restored when the effects are first created; a rebuild
 * hands the live effects' settings to the new ones.
 */
public final class AudioEffectsFragment extends BaseRadioFragment implements ServiceConnection
{
                        /**
                         * Shows one row per equalizer band, using the row position directly as the
                         * band index. The list stays empty until setEqualizer supplies an
                         * equalizer, whose band count and level range are then cached for binding.
                         */
                        private final class EqualizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                        {
                                                /**
                                                 * Holds one band row's ruler image, vertical slider
                                                 * and frequency label, looked up once when the row
                                                 * view is created.
                                                 */
                                                public final class BandViewHolder extends RecyclerView.ViewHolder
                                                                {
                                                                                        public final ImageView ruler;
                                                                                        public final VerticalSeekBar seekBar;
                                                                                        public final TextView frequencyText;

                                                                        public BandViewHolder(final View itemView)
                                                                                         {
                                                                                                                super(itemView);

                                                                                                                ruler=ViewUtils.findView(itemView,R.id.image__ruler);
                                                                                                                seekBar=ViewUtils.findView(itemView,R.id.seek_bar__frequency);
                                                                                                                frequencyText=ViewUtils.findView(itemView,R.id.text__frequency);
                                                                                         }
                                                                }// class
                                                
                                                /**
                                                 * The theme accent colour is read once when the
                                                 * adapter is built, then tinted onto every band
                                                 * ruler in bindBand.
                                                 */
                                                private final int accentColor;
                                                
                                                /**
                                                 * Changed only through setEqualizer, which keeps
                                                 * bandCount and bandRange consistent with it; null
                                                 * means the list has no rows.
                                                 */
                                                private Equalizer equalizer;
                        /**
                         * Holds two entries from getBandLevelRange, the minimum then the maximum
                         * level in millibels. Sliders run from 0 to max-min, so progress p stands
                         * for level p+min; for example, a range of -1500 to 1500 gives a maximum
                         * of 3000, and progress 1500 means level 0.
                         */
                        private short[] bandRange;
                                                /**
                                                 * Returned by getItemCount; it is 0 while no
                                                 * equalizer is set, so the list shows nothing.
                                                 */
                                                private short bandCount=0;

                                                public EqualizerAdapter(final Context context)
                                                {
                                                                super();

                                                                accentColor=ResourceUtils.getThemeColor(context,R.attr.colorAccent,-1);
                                                }// EqualizerAdapter()

                                    @Override public int getItemCount()
                                                {
                                                                return bandCount;
                                                }// getItemCount()

                                                /**
                                                 * Loads the band's current level into the slider and
                                                 * attaches a listener that writes user drags back to
                                                 * the equalizer. The listener then saves every band
                                                 * to the preset table and moves the spinner to the
                                                 * custom entry. Finally the row is labelled with the
                                                 * band's centre frequency.
                                                 */
                                                private void bindBand(final BandViewHolder holder,final int pos)
                                                {
                                                                holder.ruler.setColorFilter(accentColor);
                                                                
                                                                // Positions run from 0 to bandCount-1, and bandCount
                                                                // came from a short, so the cast keeps the value.
                                                                final short bandId=(short)pos;                                                                
                                                                final short bandLevel=equalizer.getBandLevel(bandId);
                          
                                                                // A recycled row still carries the listener for its
                                                                // previous band. Detaching it before setMax and
                                                                // setProgress keeps these programmatic changes away
                                                                // from that band.
                                                                holder.seekBar.setOnSeekBarChangeListener(null);
                                                                holder.seekBar.setMax(bandRange[1]-bandRange[0]);
                                                                // For example, level -300 in a range of -1500 to
                                                                // 1500 shows as progress 1200 out of 3000.
                                                                holder.seekBar.setProgress(bandLevel-bandRange[0]);
                                                                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                                                                      {
                                                                                                          @Override public void onStartTrackingTouch(final SeekBar seekBar)  { }
                                                                                                          
                                                                                                          @Override public void onProgressChanged(final SeekBar seekBar,final int progress,final boolean fromUser)
                                                                                                                                        {
                                                                                                                                                                                  // Only drags by the user reach the equalizer;
                                                                                                                                                                                  // programmatic setProgress calls arrive with
                                                                                                                                                                                  // fromUser false.
                                                                                                                                                                                  if(fromUser && null!=equalizer)
                                                                                                                                                                                  {
                                                                                                                                                                                              // Works on a local copy, because setEqualizer may
                                                                                                                                                                                              // replace the adapter's field while this runs. Calls
                                                                                                                                                                                              // on an equalizer that has already been released
                                                                                                                                                                                              // throw, and the outer catch logs that.
                                                                                                                                                                                              final Equalizer effect=equalizer;

                                                                                                                                                                                              if(null!=effect)
                                                                                                                                                                                              {
                                                                                                                                                                                                          try
                                                                                                                                                                                                          {
                                                                                                                                                                                                                      // The preset is read before setBandLevel changes
                                                                                                                                                                                                                      // anything. A negative value, which the code treats
                                                                                                                                                                                                                      // as custom, decides below whether the spinner still
                                                                                                                                                                                                                      // has to move.
                                                                                                                                                                                                                      final short preset=effect.getCurrentPreset();
                                                                                                                                                                                                                      final boolean customPreset=preset < 0;

                                                                                                                                                                                                                      // Converts progress back to a level: progress 1200
                                                                                                                                                                                                                      // with a minimum of -1500 sets -300. The cast to
                                                                                                                                                                                                                      // short is safe because progress never exceeds
                                                                                                                                                                                                                      // max-min.
                                                                                                                                                                                                                      effect.setBandLevel(bandId,(short)(progress+bandRange[0]));
                                                                                                                                                                                                                      
                                                                                                                                                                                                                      // store the band levels (all of them, as the custom preset now holds them)
                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                      // Rows go to the equalizer preset table with the
                                                                                                                                                                                                                                      // same query flag that saveEffectSettings sets, one
                                                                                                                                                                                                                                      // row per band holding the band number and its
                                                                                                                                                                                                                                      // level.
                                                                                                                                                                                                                                      final Uri saveUri=ProviderUris.getContentUri(AudioEffectsFragment.this.requireContext(),AudioEffectsProvider.class,AudioEffectsProvider.EqualizerPresetTable.class).buildUpon()
                                                                                                                                                                                                                                                                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace",ProviderUris.FLAG_VALUE).build();
                                                                                                                                                                                                                                      final ArrayList<ContentProviderOperation> operations=new ArrayList<>();
                                                                                                                                    
                                                                                                                                                                                                                                      // Levels are read back from the equalizer, not from
                                                                                                                                                                                                                                      // the sliders, so bands whose rows are not bound
                                                                                                                                                                                                                                      // right now are stored as well.
                                                                                                                                                                                                                                      for(short band=0;band < effect.getNumberOfBands();band++)
                                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                                                                            operations.add(OperationBuilders.newInsert(saveUri)
                                                                                                                                                                                                                                                                                                                                                                .withValue("band",band)
                                                                                                                                                                                                                                                                                                                                                                .withValue("level",effect.getBandLevel(band))
                                                                                                                                                                                                                                                                                                                                                                .build());
                                                                                                                                                                                                                                      }// (for)
                                                                                                                                                                                                                                      
                                                                                                                                                                                                                                      try
                                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                                  // This runs on the UI thread once per progress step
                                                                                                                                                                                                                                                  // of a drag. A failed batch is only logged, which
                                                                                                                                                                                                                                                  // leaves the new level playing but not stored.
                                                                                                                                                                                                                                                  AudioEffectsFragment.this.requireContext().getContentResolver().applyBatch(saveUri.getAuthority(),operations);
                                                                                                                                                                                                                                      }
                                                                                                                                                 catch(final Throwable th)
                                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                                  Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                                                                                                                                                                                                      }// try
                                                                                                                                                                                                                      }// (with)
                                                                                                                                                                                                                            
                                                                                                                                                                                                                      // the levels no longer match the preset, so select the custom entry
                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                      // Skipped when the preset is already custom, so the
                                                                                                                                                                                                                                      // selection is not set again on every drag step. The
                                                                                                                                                                                                                                      // custom entry is always the last item in the
                                                                                                                                                                                                                                      // adapter built by setupEqualizer.
                                                                                                                                                                                                                                      if(!customPreset && null!=presetSpinner && presetSpinner.getCount()>0)
                                                                                                                                                                                                                                      {
                                                                                                                                                                                                                                                  // Selecting the last entry notifies
                                                                                                                                                                                                                                                  // presetSelectedListener, whose position checks
                                                                                                                                                                                                                                                  // decide whether the stored custom levels are
                                                                                                                                                                                                                                                  // applied again.
                                                                                                                                                                                                                                                  presetSpinner.setSelection(presetSpinner.getCount()-1);
                                                                                                                                                                                                                                      }// (if)
                                                                                                                                                                                                                      }// (with)
                                                                                                                                                                                                          }
                                                                                                                                                             catch(final Throwable th)
                                                                                                                                                                                                          {
                                                                                                                                                                                                                      Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                                                                                                                                                                          }// try
                                                                                                                                                                                  }// (if)
                                                                                                                                                                  }// (if)
                                                                                                                                        }
                                                                                                          
                                                                                                          @Override public void onStopTrackingTouch(final SeekBar seekBar) { }
                                                                                                      });

                                                                // getCenterFreq reports milliHertz, so dividing by
                                                                // 1,000,000 gives kHz and dividing by 1,000 gives
                                                                // Hz, with a line break putting the unit under the
                                                                // number. Integer division truncates: 60,000 gives
                                                                // 60 Hz, 3,600,000 gives 3 kHz, and 950 stays as 950
                                                                // mHz.
                                                                final int frequency=equalizer.getCenterFreq(bandId);
                                                                
                                                                final String frequencyText=frequency >= 1_000_000 ? String.format("%,d\nkHz",frequency/1_000_000) :
                                                                                           frequency >= 1_000 ? String.format("%,d\nHz",frequency/1_000) :
                                                                                           String.format("%,d\nmHz",Integer.valueOf(frequency));

                                                                holder.frequencyText.setText(frequencyText);
                                                }// bindBand()

                                    /**
                                     * There is only one view type. The row is inflated against the
                                     * parent for its layout params but not attached, because
                                     * RecyclerView attaches it itself.
                                     */
                                    @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,final int viewType)
                                                {
                                                                final View bandItemView=LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment__audio_effects__list_item__equalizer_band,parent,false);

                                                                return new BandViewHolder(bandItemView);
                                                }// onCreateViewHolder()

                                    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position)
                                                {
                                                                // Every holder comes from onCreateViewHolder, which
                                                                // creates only BandViewHolder, so this check passes
                                                                // for each row.
                                                                if(holder instanceof BandViewHolder)
                                                                {
                                                                                bindBand((BandViewHolder)holder,position);
                                                                }// (if)
                                                }// onBindViewHolder()

                                                /**
                                                 * Synchronized on the fragment's adapter instance.
                                                 * Passing the equalizer already held does nothing,
                                                 * so rows are rebound only when the object changes.
                                                 * The count and range are cached before
                                                 * notifyDataSetChanged, so rebinding reads values
                                                 * that match the new equalizer; passing null clears
                                                 * them and empties the list.
                                                 */
                                                public synchronized void setEqualizer(final Equalizer effect)
                                                {
                                                            if(equalizer != effect)
                                                            {
                                                                            equalizer=effect;
                                                                            bandCount=equalizer!=null ? equalizer.getNumberOfBands() : 0;
                                                                            bandRange=equalizer!=null ? equalizer.getBandLevelRange() : null;

                                                                            notifyDataSetChanged();
                                                            }// (if)
                                                }// setEqualizer()
                        }// class
        
                        private CompoundButton speakerCheckBox;
                        private SeekBar bassBoostSeekBar;
                        private SeekBar virtualizerSeekBar;
                        private Spinner presetSpinner;
                        private RecyclerView bandsRecyclerView;
                        private EqualizerAdapter equalizerAdapter;
                        
                        /**
                         * Set in onServiceConnected and cleared in onServiceDisconnected;
                         * checkAudioSession queries the current session id through it.
                         */
                        private IWakeLockService playerService;
        
                        /**
                         * -1 means no session yet. setupEqualizer does nothing while
                         * audioSessionId holds that value.
                         */
                        private int audioSessionId=-1;
                        /**
                         * Created by setAudioSession when the reported id is not positive. Its
                         * session id then becomes audioSessionId, and releasePlayer releases it.
                         */
                        private MediaPlayer silencePlayer; // only for Effect processing...
                        /**
                         * Each effect is replaced on every setupAudioEffects call, built on
                         * audioSessionId with priority Integer.MAX_VALUE, and released by
                         * releaseEffects.
                         */
                        private Equalizer equalizer;
                        private BassBoost bassBoost;
                        private Virtualizer virtualizer;
                        
                        /**
                         * setLoading toggles contentView and progressBar, so only one of the two
                         * is visible at a time.
                         */
                        private View contentView;
                        private View progressBar;
        
        /**
         * Releases each effect that exists but leaves the field set. Anyone who needs an effect's
         * settings must read them before this call, because a released effect's getters throw.
         */
        private void releaseEffects()
                        {
                                                for(final AudioEffect effect : new AudioEffect[]{equalizer,bassBoost,virtualizer})
                                                {
                                                            if(effect != null)
                                                            {
                                                                            effect.release();
                                                            }// (if)
                                                }// (for)
                        }// releaseEffects()

        /**
         * The settings that a live effect reports, or null once it is released (the getter then
         * throws).
         */
        private static <T> T liveSettings(final Callable<T> properties)
                        {
                                                try
                                                {
                                                            // Any Throwable, errors included, yields null here,
                                                            // and the setup methods then fall back to the stored
                                                            // settings.
                                                            return properties.call();
                                                }
                                                catch(final Throwable th)
                                                {
                                                            return null;
                                                }// try
                        }// liveSettings()

                        /**
                         * Synchronized with setAudioSession, which calls it before switching
                         * sessions. A failing release is only logged, so the switch still goes
                         * ahead.
                         */
                        private synchronized void releasePlayer()
                        {
                                                try
                                                {
                                                            if(null!=silencePlayer)
                                                            {
                                                                            silencePlayer.release();
                                                            }// (if)
                                                }
                                                catch(final Throwable th)
                                                {
                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                }// try
                        }// releasePlayer()
        
        @Override public void onDestroy()
                        {
                                                // Unbinding does not call onServiceDisconnected, so it is
                                                // called here to unregister the callback, or the service
                                                // would keep calling this fragment.
                                                onServiceDisconnected(null);

                                                try
                                                {
                                                                // Unbinding throws if no binding is registered, for
                                                                // example when onActivityCreated was never reached;
                                                                // that is logged and teardown continues.
                                                                requireContext().unbindService(this);
                                                }
                                                catch(final Throwable th)
                                                {
                                                                Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                }// try
                                                
                                                // 1.)
                                                {
                                                            // Effects are released before the silent player,
                                                            // because they may be attached to that player's
                                                            // session.
                                                            releaseEffects();
                                                }

                                                // 2.)
                                                {
                                                            releasePlayer();
                                                }
                                                
                                                super.onDestroy();
                        }// onDestroy()
        
        /**
         * Builds one insert per existing effect into the effects table and sends all of them as a
         * single executor request. Each row holds the effect type and the text form of the
         * effect's settings. If one effect's getter throws, for example after release, that effect
         * is logged and skipped while the others are still saved.
         */
        private void saveEffectSettings()
                        {
                                                final Uri settingsUri=ProviderUris.getContentUri(requireContext(),AudioEffectsProvider.class,AudioEffectsProvider.AudioEffectsTable.class).buildUpon()
                                                                                  .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace",ProviderUris.FLAG_VALUE).build();

                                                // Operations are only collected into this builder;
                                                // the builder is started once, at the end, and only
                                                // if something was added.
                                                final CPOExecutor.ExecutorBuilder executorBuilder=CPOExecutor.ExecutorBuilder.create(requireContext(),null,settingsUri.getAuthority());
                                                                    
                                              // One holder is shared by all three blocks. Each
                                              // finally resets it to null, so a failure in one
                                              // block cannot carry the previous effect's string
                                              // into the next.
                                              final AtomicReference<String> propertiesString=new AtomicReference<>(null);
                                
                                                // 1.)
                                                if(null!=equalizer)
                                                { 
                                                            try
                                                            {
                                                                            propertiesString.set(equalizer.getProperties().toString());
                                                                            
                                                                            // A null or empty settings string produces no row
                                                                            // for that effect.
                                                                            if(!TextUtils.isEmpty(propertiesString.get()))
                                                                            {
                                                                                        executorBuilder.addOperations(OperationBuilders.newInsert(settingsUri).withValue("type",AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER)
                                    
                                                                               .withValue("settings",propertiesString.get()).build());
                                                                            }// (if)
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }
                                                                            finally
                                                                            {
                                                                                        propertiesString.set(null);
                                                                            }// try
                                                }// (if)
                                                
                                                // 2.)
                                                if(null!=bassBoost)
                                                { 
                                                            try
                                                            {
                                                                            propertiesString.set(bassBoost.getProperties().toString());

                                                                            if(!TextUtils.isEmpty(propertiesString.get()))
                                                                            {
                                                                                        executorBuilder.addOperations(OperationBuilders.newInsert(settingsUri).withValue("type",AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST)
                                                                                                                 
                                                                               .withValue("settings",propertiesString.get()).build());
                                                                            }// (if)
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }
                                                                            finally
                                                                            {
                                                                                        propertiesString.set(null);
                                                                            }// try
                                                }// (if)
                                                
                                                // 3.)
                                                if(null!=virtualizer)
                                                { 
                                                            try
                                                            {
                                                                            propertiesString.set(virtualizer.getProperties().toString());

                                                                            if(!TextUtils.isEmpty(propertiesString.get()))
                                                                            {
                                                                                        executorBuilder.addOperations(OperationBuilders.newInsert(settingsUri).withValue("type",AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER)
                                                                                                                 
                                                                               .withValue("settings",propertiesString.get()).build());
                                                                            }// (if)
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }
                                                                            finally
                                                                            {
                                                                                        propertiesString.set(null);
                                                                            }// try
                                                }// (if)
                                                                
                                                // only start the executor when operations were added
                                                if(executorBuilder.getIntent().hasExtra(CPOExecutor.EXTRA_OPERATIONS))
                                                {
                                                                executorBuilder.start();
                                                }// (if)
                        }// saveEffectSettings()

        /**
         * Saving runs on every stop, before super and before onDestroy releases the effects, so
         * the getters still answer.
         */
        @Override public void onStop()
                        {
                                                saveEffectSettings();

                                                super.onStop();
                        }// onStop()

        @Override public void onServiceConnected(final ComponentName name,final IBinder service)
                        {
                                                // The binder is turned into the service interface.
                                                // Registering serviceCallback makes every message or
                                                // state change from the service trigger
                                                // checkAudioSession.
                                                playerService=IWakeLockService.WakeLockStub.asInterface(service);
                                                try
                                                {
                                                        playerService.register(serviceCallback);
                                                        // Content is shown only after registration succeeds;
                                                        // on failure the progress bar stays up and no
                                                        // callbacks will arrive.
                                                        setLoading(false);
                                                }
                                                catch(final Throwable th)
                                                {
                                                        Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                        setLoading(true);
                                                }// try
                        }// onServiceConnected()
        
        /**
         * Builds the bass boost on audioSessionId, applies the live or stored settings, syncs its
         * slider and enables it. If the constructor throws, the method returns and the slider is
         * left as it was.
         */
        private void setupBassBoost(final BassBoost.Settings liveSettings)
                        {
                                                try
                                                {
                                                            // Integer.MAX_VALUE is the priority argument, the
                                                            // highest that can be requested, so this instance
                                                            // takes control over other effects of the same type
                                                            // on the session.
                                                            bassBoost=new BassBoost(Integer.MAX_VALUE,audioSessionId);
                                                }
                                                catch(final Throwable th)
                                                {
                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            return; // from setupBassBoost() #cancel
                                                }// try

                                                // Type 1 matches the bass boost row written by
                                                // saveEffectSettings, read only without live
                                                // settings.
                                                final BassBoost.Settings bassBoostSettings=null!=liveSettings ? liveSettings : (BassBoost.Settings)AudioEffectsProvider.getEffectSettings(requireContext(),AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST);
                                                if(null!=bassBoostSettings)
                                                {
                                                            try
                                                            {
                                                                            // Settings that this effect rejects make
                                                                            // setProperties throw. That is logged, and the
                                                                            // effect keeps the values it was created with.
                                                                            bassBoost.setProperties(bassBoostSettings);
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }// try
                                                }// (if)

                                                // The listener is detached while the slider is
                                                // updated. Strength runs from 0 to 1000, matching
                                                // the setMax(1000) call in onViewCreated, and the
                                                // slider is disabled when strength cannot be
                                                // changed.
                                                bassBoostSeekBar.setOnSeekBarChangeListener(null);
                                                bassBoostSeekBar.setEnabled(bassBoost.getStrengthSupported());
                                                bassBoostSeekBar.setProgress(bassBoost.getRoundedStrength());

                                                bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                               {
                                                                    @Override public void onStartTrackingTouch(final SeekBar seekBar) { }
                                                                    
                                                                    @Override public void onProgressChanged(final SeekBar seekBar,final int progress,final boolean fromUser)
                                                                                  {
                                                                                            if(fromUser && bassBoost != null)
                                                                                            {
                                                                                                        try
                                                                                                        {
                                                                                                                    // Progress maps one to one onto strength: 500 sets
                                                                                                                    // strength 500 out of 1000.
                                                                                                                    bassBoost.setStrength((short)progress);
                                                                                                        }
                                                                                                        catch(final Throwable th)
                                                                                                        {
                                                                                                                    Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                                                                        }// try
                                                                                            }// (if)
                                                                                }
                                                                    
                                                                    @Override public void onStopTrackingTouch(final SeekBar seekBar) { }
                                                              });
                        
                                                // The effect is enabled only after its settings and
                                                // slider are in place.
                                                bassBoost.setEnabled(true);
                        }// setupBassBoost()
        
        /**
         * Builds the equalizer on audioSessionId, applies the live or stored settings, rebuilds
         * the preset spinner as the built-in names plus a final custom entry, and hands the
         * equalizer to the band list. Synchronized with setAudioSession, so the session id cannot
         * change partway through the build.
         */
        private synchronized void setupEqualizer(final Equalizer.Settings liveSettings)
                        {
                                                if(audioSessionId==-1)
                                                {
                                                            return; // from setupEqualizer() #Cancel...audioSessionId...not...received...or...has...been...reset...
                                                }// (if)
                            
                                                {
                                                            final Context context=requireContext();

                                                            // Type 0 matches the equalizer row written by
                                                            // saveEffectSettings, read only without live
                                                            // settings.
                                                            final Equalizer.Settings equalizerSettings=null!=liveSettings ? liveSettings : (Equalizer.Settings)AudioEffectsProvider.getEffectSettings(context,AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER);

                                                            Log.i("RUY::worldRadio#37-1.2.10","#setupEqualizer() >> making new Equalizer for audio session #"+audioSessionId);

                                                            // Cleared first so that, if the constructor throws,
                                                            // the field is null rather than the previous,
                                                            // released equalizer; the null check below depends
                                                            // on that.
                                                            equalizer=null;

                                                            try
                                                            {
                                                                    equalizer=new Equalizer(Integer.MAX_VALUE,audioSessionId);
                                                                    if(null!=equalizerSettings)
                                                                    {
                                                                            // If setProperties throws, the catch logs it but the
                                                                            // new equalizer stays set, so the build continues
                                                                            // with the values it was created with.
                                                                            equalizer.setProperties(equalizerSettings);
                                                                    }// (if)
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }// try

                                                            if(null==equalizer)
                                                            {
                                                                        // The band list lets go of the released equalizer,
                                                                        // so no rebind reads it.
                                                                        if(null!=equalizerAdapter)
                                                                        {
                                                                                    equalizerAdapter.setEqualizer(null);
                                                                        }// (if)
                                                                        return; // from setupEqualizer() #Cancel...failed...to...create...Equalizer...
                                                            }// (if)

                                                            equalizer.setEnabled(true);

                                                            // The code treats a negative value as no built-in
                                                            // preset being active, and selects the custom entry
                                                            // in that case.
                                                            final int currentPreset=equalizer.getCurrentPreset();

                                                            Log.i("RUY::worldRadio#37-1.2.10","#setupEqualizer() >> currentPreset="+currentPreset);

                                                            {
                                                                        // Listener and adapter are removed first, so filling
                                                                        // the spinner does not reach presetSelectedListener
                                                                        // with a list that is only half built.
                                                                        presetSpinner.setOnItemSelectedListener(null);
                                                                        presetSpinner.setAdapter(null);
                                                                        {
                                                                                    // For example, 10 built-in presets give an 11-entry
                                                                                    // array: indexes 0 to 9 hold the preset names and
                                                                                    // index 10 holds the custom entry.
                                                                                    final String[] presetNames=new String[equalizer.getNumberOfPresets()+1]; // +1....for...custom preset...

                                                                                    for(short i=0,length=(short)(presetNames.length-1);i<length;i++) // -1...for...custom preset...
                                                                                    {
                                                                                        presetNames[i]=equalizer.getPresetName(i);
                                                                                    }// (for)

                                                                                    final short customPresetIdx=(short)(presetNames.length-1);

                                                                                    presetNames[customPresetIdx]=getString(R.string.custom);

                                                                                    presetSpinner.setAdapter(ViewUtils.createSpinnerAdapter(requireContext(),presetNames));

                                                                                    // Preset 3 selects index 3, and a negative preset
                                                                                    // selects customPresetIdx, which is 10 in the
                                                                                    // 11-entry example.
                                                                                    presetSpinner.setSelection(currentPreset < 0 ? customPresetIdx : currentPreset);
                                                                        }
                                                                        // The listener is attached in a posted task rather
                                                                        // than directly, so it goes on after the
                                                                        // programmatic selection above.
                                                                        presetSpinner.post(() -> presetSpinner.setOnItemSelectedListener(presetSelectedListener));
                                                            }

                                                            if(null!=equalizerAdapter)
                                                            {
                                                                        // The band list gets the equalizer last, after it is
                                                                        // enabled, so its rows bind against the new
                                                                        // equalizer's levels and range.
                                                                        equalizerAdapter.setEqualizer(equalizer);
                                                            }// (if)
                                                }
                        }// setupEqualizer()
                        
        /**
         * Applies the chosen spinner entry. A built-in index is passed to usePreset; the last
         * entry copies the stored custom levels band by band. After either, every band row is
         * rebound to show the new levels.
         */
        private final AdapterView.OnItemSelectedListener presetSelectedListener=new AdapterView.OnItemSelectedListener()
                                                               {
                                                                     @Override public void onItemSelected(final AdapterView<?> parent,final View view,final int position,final long id)
                                                                                   {
                                                                                               // Local copy of the field, which setupEqualizer may
                                                                                               // replace.
                                                                                               final Equalizer equalizer=AudioEffectsFragment.this.equalizer;
                                                                                            
                                                                                               if(null==equalizer)
                                                                                               {
                                                                                                            return; // from onItemSelected() #cancel
                                                                                               }// (if)

                                                                                               // Acts only when the position differs from the
                                                                                               // current preset, and skips the custom entry while
                                                                                               // no built-in preset is active. With 10 presets and
                                                                                               // preset 4 active: choosing 4 does nothing, choosing
                                                                                               // 7 applies preset 7, and choosing 10 loads the
                                                                                               // stored levels. With preset -1 active, choosing 10
                                                                                               // does nothing.
                                                                                               if(equalizer.getCurrentPreset() != position && (equalizer.getCurrentPreset() >= 0 || position != parent.getCount()-1)) // second...condition...is...for...custom preset...
                                                                                               {
                                                                                                               if(position < equalizer.getNumberOfPresets()) // user...set...one...of...real...presets...
                                                                                                               {
                                                                                                                           equalizer.usePreset((short)position);
                                                                                                               }
                                                                                                               else
                                                                                                               {
                                                                                                                           // ...the...fact......this...is...a...custom...preset...does...not...mean...it...exists...there...
                                                                                                                           final Map<Short,Short> customPresetLevels=AudioEffectsProvider.getCustomPresetLevels(AudioEffectsFragment.this.requireContext());
                                                                                                                           // Bands missing from the stored map keep their
                                                                                                                           // current level, so a partly stored custom preset
                                                                                                                           // mixes with the levels already set.
                                                                                                                           for(short band=0;band < equalizer.getNumberOfBands();band++)
                                                                                                                           {
                                                                                                                                           // The key is boxed as Short, because a
                                                                                                                                           // Map<Short,Short> would not find the same number
                                                                                                                                           // boxed as an Integer.
                                                                                                                                           final Short bandLevel=customPresetLevels.get(Short.valueOf(band));
                                                                                                                                           if(null!=bandLevel)
                                                                                                                                           {
                                                                                                                                                       equalizer.setBandLevel(band,bandLevel.shortValue());
                                                                                                                                           }// (if)
                                                                                                                           }// (for)
                                                                                               }// (if)
                                                                                            
                                                                                               if(null!=equalizerAdapter)
                                                                                               {
                                                                                                           // Runs only when one of the branches above changed
                                                                                                           // the levels.
                                                                                                           equalizerAdapter.notifyDataSetChanged();
                                                                                               }// (if)
                                                                                    }// if...position...has...been...changed...
                                                                                   }

                                                                    @Override public void onNothingSelected(final AdapterView<?> parent) { }
                                                               };

        private final CompoundButton.OnCheckedChangeListener speakerCheckedListener=new CompoundButton.OnCheckedChangeListener()
                                                                                {
                                                                                    @Override public void onCheckedChanged(final CompoundButton buttonView,final boolean checked)
                                                                                                          {
                                                                                                                    // Checked stores STREAM_RING and unchecked stores
                                                                                                                    // STREAM_MUSIC in the player settings; onViewCreated
                                                                                                                    // reads the value back to set the box.
                                                                                                                    AppSettings.PlayerSettings.setStreamType(AudioEffectsFragment.this.requireContext(),checked ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC);
                                                                                                          }
                                                                                };
        
                        /**
                         * The service calls this on any message or state change. Both events only
                         * re-check the session id, so a new session is picked up whichever event
                         * reports it first.
                         */
                        private final IWakeLockCallback serviceCallback=new IWakeLockCallback.CallbackStub()
                                                                {
                                                                            @Override public void onMessage(final Message msg) { checkAudioSession(); }
                                                                            @Override public void onStateChanged(final int state) { checkAudioSession(); }

                                                                            private void checkAudioSession()
                                                                                         {
                                                                                                     // Starts at -1, so a failed query counts as no
                                                                                                     // session and leads to the silent player. It is held
                                                                                                     // in an AtomicInteger so the posted lambda can read
                                                                                                     // the value set inside the try.
                                                                                                     final AtomicInteger reportedSessionId=new AtomicInteger(-1);

                                                                                                     try
                                                                                                     {
                                                                                                                 reportedSessionId.set(playerService.getInt("AUDIO_SESSION_ID"));
                                                                                                     }
                                                                                                     catch(final Throwable th)
                                                                                                     {
                                                                                                                 Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                                                                     }// try

                                                                                                     // An unchanged positive session needs no rebuild. A
                                                                                                     // reported id of 0 or less never matches, so while
                                                                                                     // the service reports no positive id, each callback
                                                                                                     // posts a new silent player and a full rebuild.
                                                                                                     if(audioSessionId>0 && audioSessionId==reportedSessionId.get())
                                                                                                     {
                                                                                                                 return;
                                                                                                     }

                                                                                                     // Without a view the change is dropped here, and the
                                                                                                     // next callback checks again.
                                                                                                     View root=getView();
                                                                                                     if(root != null)
                                                                                                     {
                                                                                                                 root.post(() -> {

                                                                                                                                            // The session must be set before setupAudioEffects
                                                                                                                                            // builds on audioSessionId. If setAudioSession
                                                                                                                                            // returns early because the fragment is not resumed,
                                                                                                                                            // the rebuild runs on the previous id.
                                                                                                                                            setAudioSession(reportedSessionId.get());
                                                                                                                                            setupAudioEffects();
                                                                                                                 });
                                                                                                     }// (if)
                                                                            }
                                                                };
                        
                        /**
                         * Switches audioSessionId to the reported id when it is positive, or
                         * otherwise to a newly created silent player's session. It acts only while
                         * the fragment is added, resumed, attached and not being removed.
                         */
                        private synchronized void setAudioSession(final int sessionId)
                        {
                                                if(!isAdded() || !isResumed() || isDetached() || isRemoving())
                                                {
                                                                return; // from setAudioSession() #cancel
                                                }// (if)
                                                
                                                // The same positive id keeps the current player and
                                                // effects as they are.
                                                if(sessionId>0 && sessionId==audioSessionId)
                                                {
                                                                return;
                                                }// (if)
                                                
                                                // The previous silent player is released on every
                                                // switch, including a switch to a new silent player.
                                                releasePlayer();
                                                
                                                if(sessionId > 0)
                                                { 
                                                                audioSessionId=sessionId;
                                                }
                                                else
                                                {
                                                                // 1.)
                                                                {
                                                                     final Context context=requireContext();

                                                                     // The bundled silent clip is loaded into a player
                                                                     // that is not started here; only its session id is
                                                                     // used.
                                                                     silencePlayer=MediaPlayer.create(context,R.raw.no_sound__ogg);
                                                                }// (with)
                                                
                                                                // 2.)
                                                                {
                                                                       audioSessionId=silencePlayer.getAudioSessionId();
                                                                }// (with)
                                                }// (if)
                        }// setAudioSession()
        
        /**
         * Follows the same steps as setupBassBoost for the virtualizer: build on audioSessionId at
         * top priority, apply the live settings or the stored virtualizer row, sync the 0 to 1000
         * slider, then enable it.
         */
        private void setupVirtualizer(final Virtualizer.Settings liveSettings)
                        {
                                                try
                                                {
                                                            virtualizer=new Virtualizer(Integer.MAX_VALUE,audioSessionId);
                                                }
                                                catch(final Throwable th)
                                                {
                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            return; // from setupVirtualizer() #cancel
                                                }// try
                                                
                                                final Virtualizer.Settings virtualizerSettings=null!=liveSettings ? liveSettings : (Virtualizer.Settings)AudioEffectsProvider.getEffectSettings(requireContext(),AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER);
                                                if(null!=virtualizerSettings)
                                                {
                                                            try
                                                            {
                                                              // Settings that the virtualizer rejects are logged,
                                                              // and the effect keeps the values it was created
                                                              // with.
                                                              virtualizer.setProperties(virtualizerSettings);
                                                            }
                                                            catch(final Throwable th)
                                                            {
                                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                            }// try
                                                }// (if)

                                                virtualizerSeekBar.setOnSeekBarChangeListener(null);
                                                virtualizerSeekBar.setEnabled(virtualizer.getStrengthSupported());
                                                virtualizerSeekBar.setProgress(virtualizer.getRoundedStrength());

                                                virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                                   {           
                                                                        @Override public void onStartTrackingTouch(final SeekBar seekBar) { }

                                                                        @Override public void onProgressChanged(final SeekBar seekBar,final int progress,final boolean fromUser)
                                                                                      {
                                                                                                if(fromUser && virtualizer != null)
                                                                                                {
                                                                                                            try
                                                                                                            {
                                                                                                                        // Progress maps one to one onto strength, as with
                                                                                                                        // bass boost.
                                                                                                                        virtualizer.setStrength((short)progress);
                                                                                                            }
                                                                                                            catch(final Throwable th)
                                                                                                            {
                                                                                                                        Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                                                                            }// try
                                                                                                }// (if)
                                                                                    }

                                                                        @Override public void onStopTrackingTouch(final SeekBar seekBar) { }
                                                                   });
                        
                                                virtualizer.setEnabled(true);
                        }// setupVirtualizer()

                        private void setupAudioEffects()
                        { 
                                                // The live effects hold the user's changes since the
                                                // last stop, which the stored settings lack, so the
                                                // new effects take theirs.
                                                final Equalizer.Settings equalizerSettings=null!=equalizer ? liveSettings(equalizer::getProperties) : null;
                                                final BassBoost.Settings bassBoostSettings=null!=bassBoost ? liveSettings(bassBoost::getProperties) : null;
                                                final Virtualizer.Settings virtualizerSettings=null!=virtualizer ? liveSettings(virtualizer::getProperties) : null;

                                                // 1.)
                                                {
                                                            // Released only after their settings were read
                                                            // above, since the getters of a released effect
                                                            // throw.
                                                            releaseEffects();
                                                }// (with)

                                                // 2.)
                                                {
                                                            // Does nothing when audioSessionId is -1, and only
                                                            // empties the band list when the equalizer cannot
                                                            // be created. Bass boost and virtualizer are still
                                                            // attempted afterwards.
                                                            setupEqualizer(equalizerSettings);
                                                }// (with)
                                                
                                                // 3.)
                                                {
                                                            // Each step depends only on audioSessionId and its
                                                            // own settings. A failure to create one effect
                                                            // returns from that effect's method alone, and the
                                                            // next step still runs.
                                                            setupBassBoost(bassBoostSettings);
                                                }// (with)

                                                // 4.)
                                                {
                                                            setupVirtualizer(virtualizerSettings);
                                                }// (with)
                        }// setupAudioEffects()

                        /**
                         * Shows either the progress bar or the content, never both. The null
                         * checks cover calls made before onCreateView has set the views.
                         */
                        private void setLoading(final boolean loading)
                        {
                                                if(progressBar != null)
                                                {
                                                            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                                                }// (if)

                                                if(contentView != null)
                                                {
                                                            contentView.setVisibility(loading ? View.GONE : View.VISIBLE);
                                                }// (if)
                        }
        
        /**
         * Also called directly from onDestroy, with a null name that is not used here. After
         * unregistering, no more session checks arrive, and the content stays hidden behind the
         * progress bar until a new connection registers again.
         */
        @Override public void onServiceDisconnected(final ComponentName name)
                        {
                                                try
                                                {
                                                            if(null!=playerService)
                                                            {
                                                                            playerService.unregister(serviceCallback);
                                                            }// (if)
                                                }
                                                catch(final Throwable th)
                                                {
                                                            Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                }// try
                            
                                                playerService=null;
                                                
                                                setLoading(true);
                        }// onServiceDisconnected()
        
        /**
         * Entry point that starts DialogWhenLargeActivity hosting this fragment, with the audio
         * effects title.
         */
        public static void launch(final Context context)
                        {
                                                ActivityWithFragments.ActivityBuilder builder=new ActivityWithFragments.ActivityBuilder(context,DialogWhenLargeActivity.class);
                                                builder.prepare();
                                                builder.setFragment(AudioEffectsFragment.class);
                                                builder.setTitle(R.string.text__audio_effects);
                                                builder.start();
                        }// launch()

        /**
         * Only looks up views. Listeners and the adapter are attached in onViewCreated, and the
         * effect setup methods use these fields, so they must be set before onActivityCreated.
         */
        @Override public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState)
                        {
                                                final View contentView=inflater.inflate(R.layout.fragment__audio_effects,container,false);

                                                // The local contentView is the inflated root, while
                                                // the field holds the inner content view that
                                                // setLoading toggles.
                                                this.contentView=ViewUtils.findView(contentView,R.id.content);
                            
                                                presetSpinner=ViewUtils.findView(contentView,R.id.spinner__presets);
                                                bassBoostSeekBar=ViewUtils.findView(contentView,R.id.seek_bar__bass_boost);
                                                virtualizerSeekBar=ViewUtils.findView(contentView,R.id.seek_bar__virtualizer);
                                                bandsRecyclerView=ViewUtils.findView(contentView,R.id.recycler__equalizer);
                                                speakerCheckBox=ViewUtils.findView(contentView,R.id.check_box__use_speaker_on_headphone);

                                                progressBar=ViewUtils.findView(contentView,R.id.progress_bar);

                                                return contentView;
                        }// onCreateView()

        @Override public void onActivityCreated(final Bundle savedInstanceState)
                        {
                                                super.onActivityCreated(savedInstanceState);

                                                final Context context=requireContext();
                            
                                                { 
                                                            // Session first, then effects, because every effect
                                                            // is built on audioSessionId. Binding comes last, so
                                                            // the rebuilds that service callbacks trigger follow
                                                            // this first attempt.
                                                            setAudioSession(-1);
                                                            setupAudioEffects();
                                                    
                                                            context.bindService(new Intent(context,RadioChannelPlayerService.class),this,Context.BIND_AUTO_CREATE);
                                                }// (with)
                            
                                            // Only on a fresh start: after a restore, the child
                                            // fragment manager brings back the existing
                                            // AdsFragment, and adding another would stack a second
                                            // one.
                                            if(savedInstanceState == null)
                                            {
                                                        // Layouts without an ads container simply show no
                                                        // ad.
                                                        if(null != getView().findViewById(R.id.fragment__ads))
                                                        {
                                                                    final FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
                                                                                    transaction.replace(R.id.fragment__ads,new AdsFragment());
                                                                                    transaction.commit();
                                                        }// (if)
                                            }// (if)
                        }// onActivityCreated()

        @Override public void onViewCreated(final View view,final Bundle savedInstanceState)
                        {
                                                super.onViewCreated(view,savedInstanceState);
                                                                    
                                                final Context context=requireContext();
                            
                                                {
                                                              // Horizontal layout, so the band sliders sit side by
                                                              // side, one per band.
                                                              bandsRecyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
                            
                                                              equalizerAdapter=new EqualizerAdapter(context);
                                                              bandsRecyclerView.setAdapter(equalizerAdapter);
                                                }// (with)
                                                    
                                                // Both sliders span 0 to 1000, the strength range of
                                                // bass boost and virtualizer. They stay disabled
                                                // until setupBassBoost and setupVirtualizer enable
                                                // them for effects that support strength changes.
                                                bassBoostSeekBar.setMax(1000);
                                                bassBoostSeekBar.setEnabled(false);

                                                virtualizerSeekBar.setMax(1000);
                                                virtualizerSeekBar.setEnabled(false);
                                                    
                                                // Checked when the saved stream type is anything
                                                // other than STREAM_MUSIC, which matches
                                                // speakerCheckedListener storing STREAM_RING for
                                                // checked.
                                                speakerCheckBox.setChecked(AppSettings.PlayerSettings.getStreamType(context) != AudioManager.STREAM_MUSIC);
                                                // The listener is attached after setChecked, so
                                                // restoring the box does not write the setting back.
                                                speakerCheckBox.setOnCheckedChangeListener(speakerCheckedListener);
                        }// onViewCreated()
}
