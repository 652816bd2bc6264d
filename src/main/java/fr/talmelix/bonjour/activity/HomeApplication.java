/*
 * Makes TabsActivity the home activity for GreenDroid's home action.
 */
package fr.talmelix.bonjour.activity;

import greendroid.app.GDApplication;

public class HomeApplication extends GDApplication {
	@Override
    public Class<?> getHomeActivityClass() {
        return TabsActivity.class;
    }
}
