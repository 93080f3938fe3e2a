/*
 * Holds a view, text, Zaldetor instance and Location captured at construction. run applies them
 * in that order: text first, then onLocationChanged, which is skipped when the instance is null.
 */
package com.zaldetor;

import android.location.Location;
import android.widget.TextView;

//Runnable that shows a message in a TextView and forwards a location to the application
class MessagePoster implements Runnable {
	private String message;
	private Zaldetor application;
	private Location loc;
	
	private TextView textView;

	public MessagePoster(TextView textView, String message, Zaldetor application, Location loc) {
		this.textView = textView;
		this.message = message;
		this.application = application;
		this.loc = loc;
	}

	@Override
	public void run() {
		textView.setText(message);
		if (this.application != null) this.application.onLocationChanged(loc);
	}
}
