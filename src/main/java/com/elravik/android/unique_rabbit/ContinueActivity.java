/*
 * Lists the levels the player can resume from, naming them from the level_names array. Levels
 * above SettingsActivity.getMaxLevel show a locked label and are disabled. The header combines a
 * prefix, the max level and a suffix, and the list is scrolled to the highest unlocked row.
 * Choosing a row finishes with RESULT_CANCELED and passes that 1-based level with true to
 * getResultIntent.
 */
package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ContinueActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.continue_chooser);
		
		int max_level = SettingsActivity.getMaxLevel(this);
		
		setListAdapter(new LevelsListAdapter(this, max_level));

		String prefix = getResources().getString(R.string.continue_header_prefix);
		String suffix = getResources().getString(R.string.continue_header_suffix);
		String header = prefix + " " + max_level + " " + suffix;
		((TextView)findViewById(R.id.continue_textview_text_header)).setText(header);

		// Rows are 0-based and levels are 1-based, so a max level of 4 selects row 3.
		int next_position = max_level - 1;
		((ListView)findViewById(android.R.id.list)).setSelection(next_position);
	}
	
	@Override	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Row 0 becomes level 1. Only enabled rows, with level at or below the max, reach this
		// point.
		setResult(Activity.RESULT_CANCELED, UniqueRabbit.getResultIntent(position+1, true));
	    finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return MenuHandler.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		super.onOptionsItemSelected(menu_item);
		return MenuHandler.onOptionsItemSelected(this, menu_item);
	}
	
    private static class LevelsListAdapter extends ArrayAdapter<String>  {
    	
    	private final int _max_level;
    	private final String _locked;
    	
        public LevelsListAdapter(Context context, int max_level) {
            super(context, android.R.layout.select_dialog_item, context.getResources().getStringArray(R.array.level_names));
            _max_level = max_level;
            _locked = context.getResources().getString(R.string.continue_locked);
        }

    	/**
    	 * ArrayAdapter displays whatever getItem returns, so this sets each row's text. For
    	 * example, with a max level of 2, position 1 reads "2. " plus its name, and position 2
    	 * reads "3. " plus the locked string.
    	 */
    	@Override
    	public String getItem(int position) {
    		int level = position + 1;
			String prefix = level + ". ";
    		return (level > _max_level) ? prefix+_locked : prefix+super.getItem(position);
    	}

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView check isEnabled for each row, which disables the
            // locked levels.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
    		int level = position + 1;
        	return (level <= _max_level);
        }
    }
}
