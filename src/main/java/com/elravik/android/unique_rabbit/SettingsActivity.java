package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings.
 */
public class SettingsActivity extends PreferenceActivity
{
	public static final String KEY_SOUND = "sound";
	public static final String KEY_VIBRATE = "vibrate";
	public static final String KEY_EZ = "ez";
	public static final String KEY_TOUCH_XL = "touch_xl";
	private static final String PRIVATE_PREFS_NAME = "private_prefs";
	private static final String PRIVATE_KEY_MAX_LEVEL = "max_level";
	
	/**
	 * Called when created.
	 * @param saved_instance_state bundle.
	 */
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle saved_instance_state)
	{
		super.onCreate(saved_instance_state);
		// Volume keys adjust the music stream while this screen is open.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Google TV uses its own preference screen.
		if (GameInput.isGoogleTV(this))
		{
			addPreferencesFromResource(R.xml.settings_gtv);
		}
		else
		{
			addPreferencesFromResource(R.xml.settings);
		}
	}
	
	/**
	 * Get preference.
	 * @param context application context.
	 * @param key preference key.
	 */
	@SuppressWarnings("deprecation")
	public static boolean getBoolean(Context context, String key)
	{
		SharedPreferences prefs;
		boolean default_value;
		int default_id;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default comes from a bool resource named "settings_default_" + key, e.g. "ez" gives
		// settings_default_ez. Without that resource the id is 0 and getBoolean throws.
		default_id = context.getResources().getIdentifier("settings_default_" + key, "bool", context.getPackageName());
		default_value = context.getResources().getBoolean(default_id);
		return prefs.getBoolean(key, default_value);
	}
	
	/**
	 * Reset preference to its default value.
	 * @param context application context.
	 * @param key preference key.
	 */
	@SuppressWarnings("deprecation")
	public static void resetToDefaultValue(Context context, String key)
	{
		SharedPreferences prefs;
		boolean default_value;
		int default_id;
		SharedPreferences.Editor editor;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		default_id = context.getResources().getIdentifier("settings_default_" + key, "bool", context.getPackageName());
		default_value = context.getResources().getBoolean(default_id);
		editor = prefs.edit();
		// Writes the default explicitly rather than removing the key. commit() blocks until saved.
		editor.putBoolean(key, default_value);
		editor.commit();
	}
	
	/**
	 * Get max level.
	 * @param context application context.
	 * @return number of last unlocked level.
	 */
	public static int getMaxLevel(Context context)
	{
		SharedPreferences prefs;
		
		// Kept in a separate private file from the user settings. Reads 1 when nothing has been
		// saved yet.
		prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PRIVATE_KEY_MAX_LEVEL, 1);
	}
	
	/**
	 * Set max level.
	 * @param context application context.
	 * @param max_level number of last unlocked level.
	 */
	public static void setMaxLevel(Context context, int max_level)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt(PRIVATE_KEY_MAX_LEVEL, max_level);
		editor.commit();
	}
}
