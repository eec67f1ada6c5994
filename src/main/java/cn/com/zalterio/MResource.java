/*
 * Resolves a resource id by type and name within the activity's package.
 */
package cn.com.zalterio;

import android.app.Activity;

public class MResource {

	public static int getIdByName(Activity act, String ClassName, String name) {
		return act.getResources().getIdentifier(name, ClassName,
				act.getPackageName());
	}
}
