/*
 * Stand-in for GreenDroid's GDApplication (an old UI library that no registry serves): the
 * application that names the activity GreenDroid's home action opens.
 */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {

	public Class<?> getHomeActivityClass() {
		return null;
	}
}
