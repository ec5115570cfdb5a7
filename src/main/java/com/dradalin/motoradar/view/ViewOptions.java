package com.dradalin.motoradar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.db.UserSettings;

/**
 * ViewOptions simple Activity for showing options.
 * 
 */
public class ViewOptions extends MidomiActivity {

	/** myObj Reference to our instance of this Activity. */
	Activity myObj;
	
	/** TextView which displays the Twitter username option. */
	TextView twitterUsername;
	
	/** TextView which displays the Twitter password option. */
	TextView twitterPassword;

	/** CheckBox which turns on and off the vibrate results option. */
	CheckBox vibrateResultsCheckBox;
	
	/** The LinearLayout container of the Twitter Username field. */
	LinearLayout twitterUsernameContainer;
	
	/** The LinearLayout container of the Twitter Password field. */
	LinearLayout twitterPasswordContainer;
	
	/** The EditText used to receive text input from the user.*/
	EditText inputText;
	
	/** The UserSettings object used to persist any changed values. */
	UserSettings userSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup the view
        setContentView(R.layout.view_options);
        setQuickSearchButton();
        // Listeners need the activity as dialog context. Inside them, "this" would be the
        // listener.
        myObj = this;

        // get an instance of the user settings db 
        userSettings = new UserSettings(this);
        
        // setup the CheckBox and OnCheckedChangeListener to persist any value changes
       	vibrateResultsCheckBox = (CheckBox) findViewById(R.id.vibrateResultsCheckBox);
       	vibrateResultsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every toggle is saved at once. setChecked in setForm also fires this
                    // listener and writes the same value back.
                    if (isChecked) {
                    	userSettings.putBoolean("vibrate_results", true);
                    } else {
                    	userSettings.putBoolean("vibrate_results", false);                    	
                    }
            }
               
       	});
       	
        // setup the twitter username container for onClick events
        twitterUsernameContainer = (LinearLayout) findViewById(R.id.twitterUsernameContainer);
        twitterUsernameContainer.setOnClickListener(new View.OnClickListener() { 
               public void onClick(View v) {
            	   // setup the dialog box
            	   AlertDialog.Builder alert = new AlertDialog.Builder(myObj);
            	   // No parent is passed because the dialog supplies its own container for the
            	   // view.
            	   View dialogView = getLayoutInflater().inflate(R.layout.alert_text_input, null);
            	   
            	   // set the label
            	   TextView label = (TextView)dialogView.findViewById(R.id.label);
            	   label.setText(myObj.getResources().getString(R.string.twitter_username));
            	   
            	   // set the input text to the current value
            	   EditText input = (EditText)dialogView.findViewById(R.id.input);
            	   input.setText(userSettings.getString("twitter_username", ""));
            	   
            	   alert.setView(dialogView);
            	   // inputText is one field shared by both dialogs. It is reset each time a dialog
            	   // opens, so OK reads the input of the dialog opened last.
            	   inputText = (EditText)dialogView.findViewById(R.id.input);

            	   // if the user presses okay, then change the value
            	   // and refresh the form
            	   alert.setPositiveButton(getResources().getString(R.string.okay),
            			  new DialogInterface.OnClickListener() {
            			      public void onClick(DialogInterface dialog, int whichButton) {
            			          String value = inputText.getText().toString().trim();
            			          // Empty or whitespace-only input is ignored, so a stored
            			          // username cannot be cleared here. The form refreshes only after
            			          // a change.
            			          if (value.length() > 0) {
            			        	  userSettings.putString("twitter_username", value);
            			        	  setForm();
            			          }
            			      }
            			  });    
            	   // cancel the input dialog
            	   alert.setNegativeButton("Cancel",
            			  new DialogInterface.OnClickListener() {
            			      // Cancel only dismisses the dialog; nothing is saved.
            			      public void onClick(DialogInterface dialog, int whichButton) {
            			      }
            			  });    
            	   alert.show();
               } 
        }); 
        
        // setup the twitter password container for onClick events
        twitterPasswordContainer = (LinearLayout) findViewById(R.id.twitterPasswordContainer);
        twitterPasswordContainer.setOnClickListener(new View.OnClickListener() { 
               public void onClick(View v) {
            	   // setup the dialog box
            	   AlertDialog.Builder alert = new AlertDialog.Builder(myObj);
            	   View dialogView = getLayoutInflater().inflate(R.layout.alert_text_input, null);
            	  
            	   // set the label
            	   TextView label = (TextView)dialogView.findViewById(R.id.label);
            	   label.setText(myObj.getResources().getString(R.string.twitter_password));
            	   
            	   // set the password text input hidden
            	   EditText input = (EditText)dialogView.findViewById(R.id.input);
            	   // The entry field masks the password as it is typed.
            	   input.setTransformationMethod(new PasswordTransformationMethod());
            	   input.setText(userSettings.getString("twitter_password", ""));

            	   alert.setView(dialogView);
            	   inputText = (EditText)dialogView.findViewById(R.id.input);

            	   // if the user presses okay, then change the value
            	   // and refresh the form
            	   alert.setPositiveButton(getResources().getString(R.string.okay),
            			  new DialogInterface.OnClickListener() {
            			      public void onClick(DialogInterface dialog, int whichButton) {
            			          String value = inputText.getText().toString().trim();
            			          // As with the username, blank input leaves the stored password
            			          // unchanged.
            			          if (value.length() > 0) {
            			        	  userSettings.putString("twitter_password", value);
            			        	  setForm();
            			          }
            			      }
            			  });    
            	   // cancel the input dialog
            	   alert.setNegativeButton("Cancel",
            			  new DialogInterface.OnClickListener() {
            			      public void onClick(DialogInterface dialog, int whichButton) {
            			      }
            			  });    
            	   alert.show();
               } 
        }); 
       	
       	// setup the textViews 
       	twitterUsername = (TextView)findViewById(R.id.twitterUsername); 
       	twitterPassword = (TextView)findViewById(R.id.twitterPassword);       	
       	// The password shown on the form is always masked.
       	twitterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

       	// fill in the form
       	setForm();
       	
       	// log this
    	APILog log = new APILog();
    	log.setMethod("showOptions");
    	// A log entry is sent every time this activity is created.
    	log.sendAsync();
	}
		
	/**
	 * setForm sets the form based on the UserSettings db.
	 */
	private void setForm() {
		// Vibrate defaults to on when it has never been set.
		vibrateResultsCheckBox.setChecked(userSettings.getBoolean("vibrate_results", true));
       	twitterUsername.setText(userSettings.getString("twitter_username", ""));
    	// A null default tells "never set" apart from a stored value. INVISIBLE hides the field
    	// but keeps its space in the layout.
    	String pass = userSettings.getString("twitter_password", null);
    	if (pass != null) {
    		twitterPassword.setText(pass);
    		twitterPassword.setVisibility(View.VISIBLE);
    	} else {
    		twitterPassword.setVisibility(View.INVISIBLE);
    	}
	}
}
