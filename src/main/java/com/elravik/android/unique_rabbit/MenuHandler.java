/*
 * Static helpers an activity can hand its options menu to: one inflates the shared menu resource,
 * the other starts the pause, settings or about activity for the chosen item.
 */
package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class MenuHandler
{
	public static boolean onCreateOptionsMenu(Activity activity, Menu menu)
	{
		activity.getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	public static boolean onOptionsItemSelected(Activity activity, MenuItem menu_item)
	{
		// Stays true for the three known ids; any other id returns false, reporting the item as
		// not handled.
		boolean handled = true;
		
		switch (menu_item.getItemId())
		{
			case R.id.menu_id_pause:
			{
				activity.startActivity(new Intent(activity, PauseActivity.class));
				break;
			}
			case R.id.menu_id_settings:
			{
				activity.startActivity(new Intent(activity, SettingsActivity.class));
				break;
			}
			case R.id.menu_id_about:
			{
				activity.startActivity(new Intent(activity, AboutActivity.class));
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		return handled;
	}
}
