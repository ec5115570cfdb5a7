/*
 * Runs a search form: the user types in an autocomplete field, and submitting starts a TextSearch
 * behind a cancelable progress dialog. Submitting can happen by Enter, the submit button or
 * picking a suggestion, and all three go through submitTextSearch. Suggestions come from a Filter
 * that fetches APISearchTerms for the field's text against getDatabase() and swaps them into the
 * shared searchSuggestions array the adapter reads. TextSearch answers through two listeners. A
 * response packs tracks and artists into a map and opens ViewTextSearchResults with the submitted
 * term. An error closes the progress dialog and shows the connection-failure dialog. The
 * TextSearch state is shared by all paths: while it is STATE_STARTED, Back aborts the search, a
 * second submit is ignored and suggestions are emptied.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistTextSearch;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APISearchTerms;
import com.dradalin.motoradar.api.APITrackTextSearch;
import com.dradalin.motoradar.search.TextSearch;

import java.util.HashMap;

public class ViewTextSearchForm extends MidomiActivity {
	
	Activity myObj;
	
	// XML components
	AutoCompleteTextView autoCompleteTextSearch;
	LinearLayout textSearchSubmitButton;
	TextView hintText;
	
	TextSearch textSearch;
	/**
	 * Trimmed text of the latest submit, set by submitTextSearch and read by the response listener
	 * to pass on as "search_term".
	 */
	String searchTerm;

	// Variables
	String[] searchSuggestions = {};
	/**
	 * The adapter reads the outer searchSuggestions field directly, so replacing that array in
	 * publishResults is what changes the dropdown.
	 */
	TextSearchSuggestionsListAdapter textSearchSuggestionsListAdapter;
	/**
	 * Null until the first submit; each later submit replaces it, which is why every dismissal
	 * checks for null and isShowing first.
	 */
	ProgressDialog searchingDialog = null;
	AlertDialog.Builder failDialogBuilder;
	AlertDialog failDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.view_text_search_form);
		
		setQuickSearchButton();
		
		myObj = this;

		
		textSearch = new TextSearch(this);
		// The progress dialog is not dismissed here; onStop closes it once the results screen
		// covers this activity.
		textSearch.setOnResponseListener(new TextSearch.OnResponseListener() {

			@Override
			public void onResponse(APIArtistTextSearch artists, APITrackTextSearch tracks) {
				// ViewTextSearchResults reads the map back under these same two keys.
				HashMap<String, APIObject> text_search_results = new HashMap<String, APIObject>();
				text_search_results.put("tracks", tracks);
				text_search_results.put("artists", artists);
				
				Intent i = new Intent();
				i.setClass(getApplicationContext(), ViewTextSearchResults.class);
				i.putExtra("text_search_results", text_search_results);
				i.putExtra("search_term", searchTerm);
				startActivity(i);
				
				
			};
		});
		textSearch.setOnErrorListener(new TextSearch.OnErrorListener() {

			@Override
			public void onError() {
				if (searchingDialog != null) {
					if (searchingDialog.isShowing()) {
						searchingDialog.dismiss();
					}
				}
				// show a dialog saying they need to be connected to the internet
				failDialog = failDialogBuilder.show();
			};
		});

		
		
		// Text search area
		hintText = (TextView) findViewById(R.id.hintText);
		
		textSearchSuggestionsListAdapter = new TextSearchSuggestionsListAdapter(this);
		
		autoCompleteTextSearch = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextSearch); 
		autoCompleteTextSearch.setAdapter(textSearchSuggestionsListAdapter);
		autoCompleteTextSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// submitTextSearch reads the field's current text; "search_terms" and the clicked
				// position are passed on to TextSearch.start as labels.
				submitTextSearch("search_terms", position);
			}
		});
		autoCompleteTextSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    boolean r = false;
			    // Enter is consumed only when it submits; if the field still holds the placeholder
			    // string, the key is returned unhandled.
			    if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	if (autoCompleteTextSearch.getText().toString().equals(getResources().getString(R.string.search_song_or_artist))) {
			        } else {
			        	submitTextSearch("search_button", -1);
				        r = true;
			        }
			    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
				    // Back is consumed only while a search is running; otherwise r stays false and
				    // the activity handles Back normally.
				    if (textSearch.getState() == TextSearch.STATE_STARTED) {
				    	textSearch.abort();
				    	if (searchingDialog != null) {
				    		if (searchingDialog.isShowing()) {
				    			searchingDialog.dismiss();
				    		}
				    	}
				    	r = true;
				    }
				}
			    return r;
			}
		});
		
		// Down, up and left keep focus in the field, while right moves it to the submit button.
		autoCompleteTextSearch.setNextFocusDownId(R.id.autoCompleteTextSearch);
		autoCompleteTextSearch.setNextFocusUpId(R.id.autoCompleteTextSearch);
		autoCompleteTextSearch.setNextFocusLeftId(R.id.autoCompleteTextSearch);
		autoCompleteTextSearch.setNextFocusRightId(R.id.textSearchSubmitButton);
		
		autoCompleteTextSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// The hint shows only when the field is completely empty, so a single space is
				// enough to hide it.
				if (autoCompleteTextSearch.getText().toString().equals("")) {
					hintText.setVisibility(View.VISIBLE);
			    } else {
					hintText.setVisibility(View.GONE);
			    }
			}
		});
		
		textSearchSubmitButton = (LinearLayout) findViewById(R.id.textSearchSubmitButton);
		textSearchSubmitButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	// Same placeholder check as the Enter key, so both ways of submitting behave
	        	// alike.
	        	if (autoCompleteTextSearch.getText().toString().equals(getResources().getString(R.string.search_song_or_artist))) {
	        		// do nothing
		        } else {
		        	submitTextSearch("search_button", -1);
		        }
			}
		});
		
		
		// show a dialog saying they need to be connected to the internet
		failDialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.couldnt_connect_to_the_internet)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
	    		// Empty handler: the positive button only closes the dialog.
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}
	    	});
		
		APILog o = new APILog();
		o.setMethod("showKeyboard");
		o.setParam("from", from);
		o.sendAsync();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard with SHOW_FORCED on every resume; onPause hides it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autoCompleteTextSearch.getWindowToken(), 0);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		if (hasFocus) {
			// Puts focus back in the field whenever the window regains focus, for example after a
			// dialog closes.
			autoCompleteTextSearch.requestFocus();
		}
	}
	
	private void submitTextSearch(String from, int position) {
		// Start the text search and show a progress dialog
		searchTerm = autoCompleteTextSearch.getText().toString().trim();
		// Whitespace-only input such as "   " trims to an empty string and does nothing, not even
		// hide the keyboard.
		if (searchTerm.length() == 0) {
			// do nothing
		} else {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(autoCompleteTextSearch.getWindowToken(), 0);
			autoCompleteTextSearch.dismissDropDown();
			// Blocks a second TextSearch while one is running, so repeated Enter presses cannot
			// start overlapping searches.
			if (textSearch.getState() != TextSearch.STATE_STARTED)
			{
				textSearch.start(searchTerm, from, position);

				// Indeterminate and cancelable; cancelling it aborts the search and logs the same
				// "cancel" event that Back does in onKeyDown.
				searchingDialog = ProgressDialog.show(this, getResources().getString(R.string.searching_dot_dot_dot), getResources().getString(R.string.searching_midomi_for) + " \"" + searchTerm + "\"", true, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						textSearch.abort();
						
						APILog o = new APILog();
						o.setMethod("cancel");
						o.setParam("type", "keyboard");
						o.sendAsync();
						
						if (searchingDialog != null) {
							if (searchingDialog.isShowing()) {
								searchingDialog.dismiss();
							}
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Both dialogs are closed when the activity stops, whether it is covered by the results
		// screen or the user leaves.
		if (searchingDialog != null) {
			if (searchingDialog.isShowing()) {
				searchingDialog.dismiss();
			}
		}
		if (failDialog != null) {
			if (failDialog.isShowing()) {
				failDialog.dismiss();
			}
		}
	}
	
	/**
	 * Back while in state 1 aborts the search and is consumed. Every other key goes to super, which
	 * says whether it handled it.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean b = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK && textSearch.getState() == TextSearch.STATE_STARTED) {
		    textSearch.abort();
		    
			if (searchingDialog != null) {
				if (searchingDialog.isShowing()) {
					searchingDialog.dismiss();
				}
			}
			b = true;

		    // Logged only when Back really aborted a running search, not for ordinary Back
		    // presses.
		    APILog o = new APILog();
			o.setMethod("cancel");
			o.setParam("type", "keyboard");
			o.sendAsync();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
	    return b;
	}

	
	// Autocomplete text field for search form
	private class TextSearchSuggestionsListAdapter extends ArrayAdapter<String> implements Filterable {
		Activity context;
		Filter filter;
		
		TextSearchSuggestionsListAdapter(Activity context) {
			// The superclass gets the initial empty array; later arrays reach the adapter only
			// through the overridden getters.
			super(context, android.R.layout.simple_dropdown_item_1line, searchSuggestions);
			this.context = context;
			this.filter = new TextSearchSuggestionsFilter();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) context.getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			// A position past the current array gives a blank row instead of text, since
			// publishResults can swap in a shorter array.
			if (position <= searchSuggestions.length - 1) {
				row.setText(searchSuggestions[position]);
			}
		  	return row;
		}
		
		public int getCount () {
			return searchSuggestions.length;
		}
		
		
		public Filter getFilter () {
			return filter;
		}
		
		public String getItem(int position) {
			// A null entry is shown as an empty string.
			return (searchSuggestions != null && searchSuggestions[position] != null ? searchSuggestions[position] : "");
		}
	}
	
	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the UI thread, which
	 * alone replaces searchSuggestions. Suggestions are looked up from the field's current text,
	 * not from constraint.
	 */
	private class TextSearchSuggestionsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	FilterResults fr = new FilterResults();
        	// No lookup runs during a search, so the dropdown cannot refill while the progress
        	// dialog is up.
        	if (textSearch.getState() == TextSearch.STATE_STARTED) {
				fr.values = new String[] {};
				fr.count = 0;
        	} else {
	        	String inputString = autoCompleteTextSearch.getText().toString();
		        // Placeholder text yields no suggestions rather than a lookup for the placeholder
		        // itself.
		        if (!inputString.equals(getResources().getString(R.string.search_by_typing))) {
		        	APISearchTerms obj = new APISearchTerms();
					obj.setId(inputString);
					// This fetch runs on the filter's worker thread, off the UI thread.
					obj.fetch(getDatabase());
					
					APIObject[] searchTerms = obj.getSubObjects("APISearchTerm");
					
					String[] suggestions = new String[searchTerms.length];
					for (int i = 0, len = searchTerms.length; i<len; i++) {
						// Each suggestion is the "text" field of one APISearchTerm sub-object, in
						// the order returned.
						suggestions[i] = searchTerms[i].getString("text");
					}

					fr.values = suggestions;
					fr.count = suggestions.length;
				} else {
					fr.values = new String[] {};
					fr.count = 0;
				}
			}
        	return fr;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	if (textSearch.getState() == TextSearch.STATE_STARTED) {
				searchSuggestions = new String[] {};
        	} else {
	            // Results notify the adapter to redraw; an empty result invalidates it, which
	            // closes the dropdown.
	            if (results.count > 0) {
	            	searchSuggestions = (String[]) results.values;
	            	textSearchSuggestionsListAdapter.notifyDataSetChanged();
				} else {
					searchSuggestions = new String[] {};
					textSearchSuggestionsListAdapter.notifyDataSetInvalidated();
				}
        	}
        }
    }
}
