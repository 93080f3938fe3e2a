package com.zaldetor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry screen: requests every permission, then opens Zaldetor after 500 ms; closes if any is
 * refused.
 */
public class Splash extends Activity {
	// Handler for callback to the UI thread
	private Handler handler;
	// Create a callback for the Runnable object
	private Runnable launchRunnable;

	/**
	 * All must be granted; the count of grants is compared with this array's length.
	 */
	String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.SEND_SMS,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_PHONE_STATE,
	};

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Create a handler for the callback
	handler = new Handler();
	// Create the Runnable object
	launchRunnable = new Runnable() {
		@Override
		public void run() {

			// Display the splash message
			String Message = getResources().getString(R.string.Lancement);
			Toast.makeText(Splash.this, Message, Toast.LENGTH_SHORT).show();


			// Launch the main activity
			Intent launch = new Intent(Splash.this, Zaldetor.class);
			startActivity(launch);

			// Finish splash activity so user cant go back to it.
			finish();
		}
	};

	// hasPermissions is true below API 23, so older devices launch directly.
	if (!UtilPermissions.hasPermissions(this, PERMISSIONS)) {
		ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
	}
	else
    {
		// Post the Runnable so it executes after the given delay.
    	handler.postDelayed(launchRunnable, 500);
    }
}

	/**
	 * Request code; onRequestPermissionsResult does not check it.
	 */
	private static final int PERMISSION_ALL = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		Map<String, Integer> perms = new HashMap<>();
		int i = 0;
		int Total = 0;
		for (String Permission : permissions)
		{
			perms.put(Permission, grantResults[i]);
			// With 7 requested and 6 granted, Total is 6 < 7 and the activity finishes.
			if (grantResults[i]==PackageManager.PERMISSION_GRANTED) Total++;
			i++;
		}
		// An empty result array gives Total 0 and also finishes.
		if (Total < PERMISSIONS.length) {
			Toast.makeText(Splash.this, getResources().getString(R.string.MessageAuthorisation), Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			handler.postDelayed(launchRunnable, 500);
		}
	}

}
