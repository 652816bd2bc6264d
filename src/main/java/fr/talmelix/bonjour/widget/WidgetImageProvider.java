/*
 * Schedules and cancels the periodic refresh of image widgets. onUpdate gives each widget id a
 * repeating alarm that starts WidgetImageUpdateService for that id. onDeleted rebuilds the same
 * intent so AlarmManager can match and cancel that alarm, and drops the widget's stored settings.
 */
package fr.talmelix.bonjour.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import fr.talmelix.bonjour.defines.Data;

import java.util.Calendar;

public class WidgetImageProvider extends AppWidgetProvider {
	SharedPreferences prefs;
	private PendingIntent service = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar TIME = Calendar.getInstance();
		TIME.set(Calendar.MINUTE, 0);
		TIME.set(Calendar.SECOND, 0);
		TIME.set(Calendar.MILLISECOND, 0);
		for(int wid : appWidgetIds) {
			Intent i = new Intent(context, WidgetImageUpdateService.class);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { wid });
			// The data URI differs per widget, so each id gets its own PendingIntent even though
			// the request code is always 0; FLAG_CANCEL_CURRENT replaces the earlier one for that
			// id.
			i.setData(Uri.withAppendedPath(Uri.parse("bjrandroid://widget/id/"), String.valueOf(wid)));
			service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			long time = Long.valueOf(prefs.getString("widget" + wid + "time", Data.PREFS_widgetdefaultupdatetime));
			// The stored interval is a string in minutes (a non-numeric value throws
			// NumberFormatException): 30 gives 1000 * 30 * 60 = 1,800,000 ms. The first trigger is
			// the start of the current hour, already past, so the alarm fires at once and then
			// repeats; RTC does not wake the device.
			m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 1000 * time * 60, service);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefeditor = prefs.edit();
		for(int wid : appWidgetIds) {
			prefeditor.remove("widget" + wid + "siteslistdisplay");
			prefeditor.remove("widget" + wid + "time");
			prefeditor.remove("widget" + wid + "sort");
			Intent i = new Intent(context, WidgetImageUpdateService.class);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { wid });
			// Same component and data URI as in onUpdate, so cancel matches the alarm set there.
			i.setData(Uri.withAppendedPath(Uri.parse("bjrandroid://widget/id/"), String.valueOf(wid)));
			service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			m.cancel(service);
		}
		// All removals are written in one commit once every id has been processed.
		prefeditor.commit();
		super.onDeleted(context, appWidgetIds);
	}
}
