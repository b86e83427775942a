/*
 * Turns action codes from GameLogic into sound effects and short vibrations. load fills two maps
 * keyed by action constant: one to SoundPool sound ids and one to vibration lengths in
 * milliseconds. loadPreferences sets the two enable flags from the settings. handleOutput looks
 * the action up in each map and plays or vibrates only when that feature is enabled and a mapping
 * exists. Both flags start false, so nothing is output until loadPreferences reads them as true,
 * and onDestroy releases the pool and empties both maps.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.TreeMap;

public class GameOutput {

    //==============================================================================================
    // Configuration.
    //==============================================================================================
    public static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

    //==============================================================================================
    // Members.
    //==============================================================================================
    private boolean _sound_enabled = false;
    /**
     * Action code to SoundPool sound id; actions without an entry, such as ACTION_JUMP or
     * ACTION_BOP, stay silent.
     */
    private final TreeMap<Integer, Integer> _sound_ids = new TreeMap<>();

    private boolean _vibrate_enabled = false;
    /**
     * Action code to vibration length in milliseconds; only bop-squish, the two knockbacks and the
     * fall vibrate.
     */
    private final TreeMap<Integer, Integer> _vibrate_msecs = new TreeMap<>();

    /**
     * Created once in the constructor and used by loadSounds and handleOutput; onDestroy releases
     * it.
     */
    private final SoundPool _sound_pool;
    private final Vibrator _vibrator;

    //==============================================================================================
    // Ctor.
    //==============================================================================================
    public GameOutput(Context context) {

        //==========================================================================================
        // FEATURE: Sound
        //==========================================================================================
        _sound_pool = new SoundPool(4, AUDIO_STREAM, 0);

        //==========================================================================================
        // FEATURE: Vibration
        //==========================================================================================
        _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    //==============================================================================================
    // Call to update current preferences.
    //==============================================================================================
    public void loadPreferences(Context context) {

        //==========================================================================================
        // FEATURE: Sound
        //==========================================================================================
        _sound_enabled = SettingsActivity.getBoolean(context, SettingsActivity.KEY_SOUND);

        //==========================================================================================
        // FEATURE: Vibration
        //==========================================================================================
        _vibrate_enabled = SettingsActivity.getBoolean(context, SettingsActivity.KEY_VIBRATE);
    }

    //==============================================================================================
    // Loads the sounds and vibration durations used for output events.
    //==============================================================================================
    public void load(Context context) {

        //==========================================================================================
        // FEATURE: Sound
        //==========================================================================================
        loadSounds(context);

        //==========================================================================================
        // FEATURE: Vibration
        //==========================================================================================
        loadVibrateMsecs();
    }

    //==============================================================================================
    // Releases the sound pool and forgets the loaded sounds and vibration durations. Call this
    // from the parent activity or fragment in onDestroy.
    //==============================================================================================
    public void onDestroy() {

        //==========================================================================================
        // FEATURE: Sound
        //==========================================================================================
        _sound_pool.release();
        // Clearing the map along with the release means later handleOutput calls find no sound id,
        // so they never play on the released pool.
        _sound_ids.clear();

        //==========================================================================================
        // FEATURE: Vibration
        //==========================================================================================
        _vibrate_msecs.clear();
    }

    public synchronized void loadSounds(Context context) {
        // SoundPool.load returns an id for each sample, loaded here with priority 1; the two
        // knockback directions below share one sample id.
        final int quick_small_fart_soundbible   = _sound_pool.load(context, R.raw.quick_small_fart_soundbible, 1);
        final int right_hook_soundbible         = _sound_pool.load(context, R.raw.right_hook_soundbible, 1);
        final int goat_bah_soundbible           = _sound_pool.load(context, R.raw.goat_bah_soundbible, 1);
        final int ta_da_soundbible              = _sound_pool.load(context, R.raw.ta_da_soundbible, 1);
        final int zombie_in_pain_soundbible     = _sound_pool.load(context, R.raw.zombie_in_pain_soundbible, 1);
        _sound_ids.put(GameLogic.ACTION_BOP_SQUISH,     quick_small_fart_soundbible);
        _sound_ids.put(GameLogic.ACTION_KNOCKBACK_RIGHT,  right_hook_soundbible);
        _sound_ids.put(GameLogic.ACTION_KNOCKBACK_LEFT,   right_hook_soundbible);
        _sound_ids.put(GameLogic.ACTION_FALL,           goat_bah_soundbible);
        _sound_ids.put(GameLogic.ACTION_VICTORY,        ta_da_soundbible);
        _sound_ids.put(GameLogic.ACTION_DEFEAT,         zombie_in_pain_soundbible);
    }

    private synchronized void loadVibrateMsecs() {
        // Bop-squish and the knockbacks get a 20 ms pulse, and a fall gets a longer 100 ms one.
        _vibrate_msecs.put(GameLogic.ACTION_BOP_SQUISH, 20);
        _vibrate_msecs.put(GameLogic.ACTION_KNOCKBACK_RIGHT, 20);
        _vibrate_msecs.put(GameLogic.ACTION_KNOCKBACK_LEFT, 20);
        _vibrate_msecs.put(GameLogic.ACTION_FALL, 100);
    }

    //==============================================================================================
    // Event --> Output
    //==============================================================================================
    public synchronized void handleOutput(int output_event) {

        // Sound and vibration are decided independently, so an action can produce either, both or
        // neither.
        if (_sound_enabled && _sound_ids.containsKey(output_event)) {
            int sound_id = _sound_ids.get(output_event);
            // Arguments: full left and right volume, priority 1, loop 0 for a single play, and
            // rate 1 for normal speed.
            _sound_pool.play(sound_id, 1, 1, 1, 0, 1);
        }

        if (_vibrate_enabled && _vibrate_msecs.containsKey(output_event)) {
            int msecs = _vibrate_msecs.get(output_event);
            // Vibrates once for the mapped number of milliseconds.
            _vibrator.vibrate(msecs);
        }
    }
}
