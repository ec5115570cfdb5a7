/*
 * Builds a titled AlertDialog that lists share channels. When the user picks one, it records the
 * choice with an APILog call and starts the matching share activity. Callers set the subject and
 * message before the dialog is shown, because both are read only when an item is clicked.
 */
package com.dradalin.motoradar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;

// This class uses an AlertDialog to allow the user to choose a share mechanism
// and then shares.  Currently implemented as email only.

public class ShareDialogBuilder extends AlertDialog.Builder {
	/**
	 * These index values match positions in choices, the array passed to setItems, because the
	 * dialog reports the tapped row's position as which.
	 */
	private final static int INDEX_EMAIL = 0;
	private final static int INDEX_TWITTER = 1;
	public APILog apiLog;
	
	/**
	 * Holds a single slot, which the constructor fills with the email label.
	 */
	private String [] choices = new String[1];
	
	Context context;
	
	private String defaultSubject = "";
	private String defaultMessage = "";
	
	public ShareDialogBuilder(Context ctx) {
		super(ctx);
		
		context = ctx;
		
		choices[0] = context.getResources().getString(R.string.email);
		
		this.setTitle(context.getResources().getString(R.string.share));
		
		// Setup alert dialog items
		this.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareDialogBuilder.this.onShareMethodSelected(which);
			}
		});
		
		// Every selection reuses this one log object: its method is fixed here and only its
		// "format" parameter changes per click.
		apiLog = new APILog();
		apiLog.setMethod("share");
	}
	
	public void setDefaultMessage(String message) {
		defaultMessage = message;
	}
	
	public void setDefaultSubject(String subject) {
		defaultSubject = subject;
	}
	
	/**
	 * For email, the type "message/rfc822" is the MIME type of a mail message, so the chooser
	 * offers apps that can send mail. The subject and text are empty strings if the setters were
	 * never called.
	 */
	private void onShareMethodSelected(int index) {
		if(index == INDEX_EMAIL) {
			apiLog.setParam("format", "email");
			apiLog.sendAsync();
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, defaultSubject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
			sendIntent.setType("message/rfc822");
			context.startActivity(Intent.createChooser(sendIntent, "Title:"));
		} else if (index == INDEX_TWITTER){
			apiLog.setParam("format", "twitter");
			apiLog.sendAsync();
			
			Intent intent = new Intent(context, ViewTwitterForm.class);
			intent.putExtra("message", defaultMessage);
			intent.putExtra("apiLog", apiLog);
			context.startActivity(intent);
		}
	}
}
