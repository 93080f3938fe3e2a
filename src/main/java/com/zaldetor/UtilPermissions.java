/*
 * Reports whether every given permission is granted, stopping at the first one that is not.
 */
package com.zaldetor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class UtilPermissions {
	public static boolean hasPermissions (Context context, String... permissions)
	{
		// Before API 23 permissions are granted at install, so true is returned without checking;
		// a null context or array also gives true.
		if (Build.VERSION.SDK_INT >= 23
				&& context != null && permissions != null)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}
}
