/*
 * Fills an activity's options menu with entries for the current page, and each entry opens another
 * screen of the app when tapped. The hosting activity builds an instance from its
 * onCreateOptionsMenu arguments and calls exactly one of the set...PageMenu methods. The stored
 * activity supplies the label strings and icons, and it is the context used to start each target
 * screen. Every click listener returns true, so the menu treats the tap as handled.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import com.dradalin.motoradar.R;

public class OptionsMenu {
	/**
	 * Source of the resource strings and drawables, and the context for every Intent and
	 * startActivity call the listeners make.
	 */
	Activity context;
	/**
	 * The menu handed to the activity's onCreateOptionsMenu; items are appended to it and never
	 * removed.
	 */
	Menu menu;
	
	public OptionsMenu(Activity context, Menu menu) {
		this.context = context;
		this.menu = menu;
	}
	
	/**
	 * Adds two entries: music search at order 0 and settings at order 1. Item ids equal their
	 * order positions, so ids restart at 0 in each set...Menu method and are unique only within
	 * one call.
	 */
	public void setInnerPageMenu(){
		menu.add (0, 0, 0, context.getString(R.string.music_search)).setIcon (context.getResources().getDrawable(R.drawable.button_icon_switcher_search_on)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
		{
			public boolean onMenuItemClick (MenuItem item)
			{
				// The "type" extra with value "menu_search" tells the search screen it was opened
				// from this menu. With CLEAR_TOP, any activities above an existing search instance
				// in the task are finished, which brings that instance to the front.
				Intent intent = new Intent(context, midomi.class);
				intent.putExtra("type", "menu_search");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // if a previous instance exists it is reused
				context.startActivity(intent);  
				return true;
			}
		});
		
		menu.add (0, 1, 1, context.getString(R.string.settings)).setIcon (context.getResources().getDrawable(R.drawable.icon_settings)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
			{
			  public boolean onMenuItemClick (MenuItem item)
			  {
				Intent intent = new Intent(context, ViewOptions.class);
				context.startActivity(intent);  
				return true;
			  }
			});
		
	}
	
	/**
	 * Home page variant with history, help and settings at orders 0, 1 and 2; help opens
	 * ViewAbout. These intents carry no flags, so each tap pushes a new instance onto the current
	 * task.
	 */
	public void setHomePageMenu(){
		menu.add (0, 0, 0, context.getString(R.string.history)).setIcon (context.getResources().getDrawable(R.drawable.button_icon_switcher_history_on)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
		{
			public boolean onMenuItemClick (MenuItem item)
			{
				Intent intent = new Intent(context, ViewHistory.class);
				context.startActivity(intent);  
				return true;
			}
		});
		
		menu.add (0, 1, 1, context.getString(R.string.help)).setIcon (context.getResources().getDrawable(R.drawable.button_icon_switcher_about_on)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
		{
			public boolean onMenuItemClick (MenuItem item)
			{
				Intent intent = new Intent(context, ViewAbout.class);
				context.startActivity(intent);  
				return true;
			}
		});
		
		menu.add (0, 2, 2, context.getString(R.string.settings)).setIcon (context.getResources().getDrawable(R.drawable.icon_settings)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
			{
			  public boolean onMenuItemClick (MenuItem item)
			  {
				Intent intent = new Intent(context, ViewOptions.class);
				context.startActivity(intent);  
				return true;
			  }
			});
		
	}
	
	public void setHelpPageMenu(){
		// This listener is identical to the search entry in setInnerPageMenu, so any change to the
		// search intent must be made in both places.
		menu.add (0, 0, 0, context.getString(R.string.music_search)).setIcon (context.getResources().getDrawable(R.drawable.button_icon_switcher_search_on)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
		{
			public boolean onMenuItemClick (MenuItem item)
			{
				Intent intent = new Intent(context, midomi.class);
				intent.putExtra("type", "menu_search");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // if a previous instance exists it is reused
				context.startActivity(intent);  
				return true;
			}
		});

		menu.add (0, 1, 1, context.getString(R.string.settings)).setIcon (context.getResources().getDrawable(R.drawable.icon_settings)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
			{
			  public boolean onMenuItemClick (MenuItem item)
			  {
				Intent intent = new Intent(context, ViewOptions.class);
				context.startActivity(intent);  
				return true;
			  }
			});
		
	}
	
	/**
	 * Outer pages get only the settings entry, with id and order 0.
	 */
	public void setOuterPageMenu(){
		
		menu.add (0, 0, 0, context.getString(R.string.settings)).setIcon (context.getResources().getDrawable(R.drawable.icon_settings)).setOnMenuItemClickListener (new OnMenuItemClickListener ()
			{
			  public boolean onMenuItemClick (MenuItem item)
			  {
				Intent intent = new Intent(context, ViewOptions.class);
				context.startActivity(intent);  
				return true;
			  }
			});
		
	}

}
