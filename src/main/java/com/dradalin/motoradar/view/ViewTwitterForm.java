/*
 * Lets the user post a text message to Twitter, taking a prefilled message and an optional
 * tracking log from the intent extras. Stored credentials in UserSettings decide which of two
 * forms shows: form A displays saved values and edits each through a dialog, while form B takes
 * them typed in directly. setForm copies the stored settings into both forms and is rerun after
 * every change. submit saves form B's entries when that form is visible, checks all three values,
 * then hands them to Twitterer, whose listeners either close the activity or show an error. The
 * shared diag field holds whichever dialog is showing so onPause can dismiss it, and onStop logs a
 * cancellation unless a post succeeded.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.db.UserSettings;
import com.dradalin.motoradar.util.Twitterer;

public class ViewTwitterForm extends MidomiActivity {
	
	Button post;
	Button cancel;
	
	/**
	 * Created along with the activity and handed to each Twitterer built in submit.
	 */
	Handler handler = new Handler();
	
	LinearLayout userPassFormA;
	LinearLayout userPassFormB;
	
	LinearLayout twitterUsernameContainerA;
	LinearLayout twitterPasswordContainerA;
	
	TextView twitterUsernameA;
	TextView twitterPasswordA;
	
	TextView twitterUsernameB;
	TextView twitterPasswordB;
	
	EditText message;
	
	/**
	 * Points at the input of the most recently opened edit dialog; both positive-button listeners
	 * read it, so each new dialog overwrites it.
	 */
	EditText inputText;
	UserSettings userSettings;
	
	/**
	 * The activity itself, kept so anonymous listeners can use it as dialog context and can finish
	 * it.
	 */
	Activity myObj;
	/**
	 * Holds whichever dialog was shown last (edit, progress or alert); the callbacks dismiss and
	 * reassign it, and onPause closes it.
	 */
	Dialog diag;
	
	// for sending trackings
	APILog apiLog;
	/**
	 * Set only after a successful post; onStop checks it to decide whether to send the cancel
	 * tracking.
	 */
	boolean messagePosted = false;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_twitter_form);
	    setQuickSearchButton();
	    
	    // Get intent extras
	    Bundle extras = getIntent().getExtras();
	    // Stays empty when no "message" extra was passed, so the message box starts blank.
	    String messageText = "";
	    if(extras.containsKey("message"))
	    	messageText = extras.getString("message");
	    
	    // A passed APILog carries the caller's tracking into this screen; otherwise a fresh one is
	    // used.
	    if(extras.containsKey("apiLog")){
	    	apiLog = (APILog)extras.getSerializable("apiLog");
	    }else{
	    	apiLog = new APILog();
	    }
	    
	    myObj = this;
	    userSettings = new UserSettings(this);
	    
	    // find the UI views
	    userPassFormA = (LinearLayout)findViewById(R.id.userPassFormA);
	    userPassFormB = (LinearLayout)findViewById(R.id.userPassFormB);
	    
	    message = (EditText)findViewById(R.id.message);
	    message.setText(messageText);
	    
	    // Form A is chosen only when both username and password are stored and non-empty; a stored
	    // username with an empty password leads to form B.
	    if(!userSettings.getString("twitter_username", "").equals("") && !userSettings.getString("twitter_password", "").equals("")){
	    	userPassFormA.setVisibility(View.VISIBLE);
	    	userPassFormB.setVisibility(View.GONE);
	    }else{
	    	userPassFormA.setVisibility(View.GONE);
		    userPassFormB.setVisibility(View.VISIBLE);
	    }
	    
	    twitterUsernameContainerA = (LinearLayout)findViewById(R.id.twitterUsernameContainerA);
	    // Tapping the username row opens a text dialog prefilled with the stored username.
	    twitterUsernameContainerA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(myObj);
				
				// get edit text from dialog xml
			    View textEntryView = getLayoutInflater().inflate(R.layout.alert_text_input, null);
			    
			    TextView label = (TextView)textEntryView.findViewById(R.id.label);
			    label.setText(myObj.getResources().getString(R.string.twitter_username));
			    
			    EditText input = (EditText)textEntryView.findViewById(R.id.input);
			    input.setText(userSettings.getString("twitter_username", ""));
			    
			    alert.setView(textEntryView);
			    
			    inputText = (EditText)textEntryView.findViewById(R.id.input);
			    
			    alert.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	String value = inputText.getText().toString().trim();
			        	// Blank or whitespace-only input is ignored and the previous value kept;
			        	// otherwise it is stored and setForm refreshes both forms.
			        	if(value.length() > 0){
			        		userSettings.putString("twitter_username", value);
			        		setForm();
			        	}
			        }
			    });

			    alert.setNegativeButton("Cancel",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        });
			    
			    diag = alert.show();
			}
	    	
	    });
	    twitterPasswordContainerA = (LinearLayout)findViewById(R.id.twitterPasswordContainerA);
	    twitterPasswordContainerA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(myObj);
				
				// get edit text from dialog xml
			    View textEntryView = getLayoutInflater().inflate(R.layout.alert_text_input, null);
			    
			    TextView label = (TextView)textEntryView.findViewById(R.id.label);
			    label.setText(myObj.getResources().getString(R.string.twitter_password));
			    
			    EditText input = (EditText)textEntryView.findViewById(R.id.input);
			    // Masks the password as it is typed in the dialog.
			    input.setTransformationMethod(new PasswordTransformationMethod());
			    input.setText(userSettings.getString("twitter_password", ""));
			    
			    alert.setView(textEntryView);
			    
			    inputText = (EditText)textEntryView.findViewById(R.id.input);
			    
			    alert.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	String value = inputText.getText().toString().trim();
			        	if(value.length() > 0){
			        		userSettings.putString("twitter_password", value);
			        		setForm();
			        	}
			        }
			    });

			    alert.setNegativeButton("Cancel",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        });
			    
			    diag = alert.show();
			}
	    	
	    });
	    
	    twitterUsernameA = (TextView)findViewById(R.id.twitterUsernameA);
	    twitterPasswordA = (TextView)findViewById(R.id.twitterPasswordA);
	    
	    twitterUsernameB = (TextView)findViewById(R.id.twitterUsernameB);
	    twitterPasswordB = (TextView)findViewById(R.id.twitterPasswordB);

	    post = (Button)findViewById(R.id.post);
	    post.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				submit();
			}
	    });
	    
	    cancel = (Button)findViewById(R.id.cancel);
	    cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    // set fields from settings
	    setForm();
	}
	
	/**
	 * Refreshes the text of both forms from settings but never changes which form is visible.
	 */
	private void setForm(){
		twitterUsernameA.setText(userSettings.getString("twitter_username", ""));
		twitterUsernameB.setText(userSettings.getString("twitter_username", ""));
	    
		// The null default separates a missing key from a stored empty string; only a missing key
		// makes password A INVISIBLE, which keeps its layout space.
		String pass = userSettings.getString("twitter_password", null);
	    if(pass != null){
	    	twitterPasswordA.setText(pass);
	    	twitterPasswordA.setVisibility(View.VISIBLE);
	    }else{
	    	twitterPasswordA.setVisibility(View.INVISIBLE);
	    }
	    twitterPasswordB.setText(pass);
	}
	
	private void submit(){
		// Only form B's fields are written back, since form A's values were already saved by its
		// dialogs; empty form B fields store empty strings, which the check below rejects.
		if(userPassFormB.getVisibility() == View.VISIBLE){
			userSettings.putString("twitter_username", twitterUsernameB.getText().toString().trim());
			userSettings.putString("twitter_password", twitterPasswordB.getText().toString().trim());
		}
		setForm();
		
		String username = userSettings.getString("twitter_username", null);
		String password = userSettings.getString("twitter_password", null);
		String msg = message.getText().toString().trim();
		
		// All three values must be non-empty after trimming; a message of only spaces trims to ""
		// and brings up the prompt dialog instead.
		if(username != null && username.length() != 0 && password != null && password.length() != 0 && msg.length() != 0){
			// The progress dialog is indeterminate and not cancelable, and it is kept in diag so
			// the callbacks can dismiss it.
			diag = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.posting_to_twitter), true, false);
			Twitterer t = new Twitterer(username, password, handler);
			t.setOnPostResponseListener(new Twitterer.OnPostResponseListener(){
				@Override
				public void onPostResponse(boolean success) {
					if(success){
						// send default tracking
		    			apiLog.setMethod("twitter_send_default");
		    			apiLog.sendAsync();
		    			
		    			// Set before finish so that onStop, which runs as the activity closes,
		    			// skips the cancel tracking.
		    			messagePosted = true;
						
						diag.dismiss();
						myObj.finish();
					}
				}
			});
			t.setOnAuthenticateResponseListener(new Twitterer.OnAuthenticateResponseListener(){
				@Override
				public void onAuthenticateResponse(boolean success) {
					// A failed login replaces the progress dialog with an alert and leaves the
					// form open for another try.
					if(!success){
						diag.dismiss();
						
						diag = new AlertDialog.Builder(myObj)
			    		.setTitle(R.string.incorrect_username_or_password)
			    		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			  	            public void onClick(DialogInterface dialog, int whichButton) {

			  	            }
			  	        }).show();
					}
				}
			});
			t.setOnConnectionErrorListener(new Twitterer.OnConnectionErrorListener(){
				@Override
				public void onConnectionError() {
					// A connection error likewise swaps the progress dialog for an alert and keeps
					// the form open.
					diag.dismiss();
					
					diag = new AlertDialog.Builder(myObj)
		    		.setTitle(R.string.unable_to_connect_to_twitter)
		    		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		  	            public void onClick(DialogInterface dialog, int whichButton) {

		  	            }
		  	        }).show();
				}
			});
			// The post starts only after all three listeners are attached.
			t.post(msg);
		}else{
			diag = new AlertDialog.Builder(this)
    		.setTitle(R.string.please_enter_username_password_message)
    		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
  	            public void onClick(DialogInterface dialog, int whichButton) {

  	            }
  	        }).show();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Closes any showing dialog so none stays bound to an activity that is leaving the screen.
		if(diag != null && diag.isShowing())
			diag.dismiss();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// send cancelled tracking
		if(!messagePosted){
			apiLog.setMethod("cancel");
			apiLog.setParam("type", "share");
			apiLog.sendAsync();
		}
	}
}
