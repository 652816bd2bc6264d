package fr.talmelix.bonjour.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.activity.ViewImageActivity;
import fr.talmelix.bonjour.activity.WidgetImageConfigureActivity;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.utils.Api;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The home-screen widget, with Robolectric playing the launcher's widget host.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private int id;

	@Before
	public void start() {
		Wait.until(Launcher.splash()::isFinishing);
		id = shadowOf(widgets).createWidget(WidgetImageProvider.class, R.layout.widget_image);
	}

	private static String back(Activity activity) {
		ShadowToast.reset();
		activity.onBackPressed();
		return ShadowToast.getTextOfLatestToast();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void configureSavesTheChoicesThenTheAlarmedServiceFillsTheWidget() throws Exception {
		prefs.edit().remove("widget_sort").remove("widget_time").commit();
		WidgetImageConfigureActivity configure = Robolectric.buildActivity(WidgetImageConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetImageConfigureActivity.class)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		assertEquals(configure.getString(R.string.toast_widget_select_sort), back(configure));
		((ListPreference) configure.findPreference("widget_sort")).setValue("date");
		assertEquals(configure.getString(R.string.toast_widget_select_time), back(configure));
		((ListPreference) configure.findPreference("widget_time")).setValue("15");
		assertEquals(configure.getString(R.string.toast_widget_select_site), back(configure));
		assertFalse(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());

		configure.findPreference("widget_sites").getOnPreferenceClickListener().onPreferenceClick(null);
		AlertDialog sites = (AlertDialog) ShadowDialog.getLatestDialog();
		sites.getListView().performItemClick(null, 1, 0);
		sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		back(configure);
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("2,", prefs.getString("widget" + id + "siteslistdisplay", ""));
		assertEquals("date", prefs.getString("widget" + id + "sort", ""));
		assertEquals("15", prefs.getString("widget" + id + "time", ""));
		assertEquals("60", prefs.getString("widget_time", ""));

		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(WidgetImageUpdateService.class, update).create().startCommand(0, 1);
		Wait.until(() -> {
			View view = shadowOf(widgets).getViewFor(id);
			return ((ImageView) view.findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable;
		});
		assertEquals("Bonjour Chaton", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_text_site)).getText().toString());

		// Again with every thumbnail of the site in the file cache: the widget is updated at once.
		for (Image image : Api.getInstance().fetchImagesIndex(2, 0, "", 10, "date", false, false, "", 0))
			try (InputStream in = new URL(image.getMiniature()).openStream()) {
				Files.copy(in, FileCache.getInstance().getFile(image.getMiniature()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		Robolectric.buildService(WidgetImageUpdateService.class, update).create().startCommand(0, 2);
		View view = shadowOf(widgets).getViewFor(id);
		assertTrue(((ImageView) view.findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
		view.findViewById(R.id.widget_settings).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetImageConfigureActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		view.findViewById(R.id.widget_image).performClick();
		assertEquals(ViewImageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		view.findViewById(R.id.widget_refresh).performClick();
		Intent refresh = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
	}

	@Test
	public void twoWidgetsRefreshedTogetherEachGetTheirOwnImage() {
		int other = shadowOf(widgets).createWidget(WidgetImageProvider.class, R.layout.widget_image);
		prefs.edit().putString("widget" + id + "siteslistdisplay", "1,").putString("widget" + other + "siteslistdisplay", "4,").commit();
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		Robolectric.buildService(WidgetImageUpdateService.class, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id, other })).create().startCommand(0, 1);
		for (int widget : new int[] { id, other }) {
			Wait.until(() -> ((ImageView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
			View view = shadowOf(widgets).getViewFor(widget);
			view.findViewById(R.id.widget_image).performClick();
			Image image = shadowOf(app).getNextStartedActivity().getParcelableExtra("image");
			assertEquals(((TextView) view.findViewById(R.id.widget_text_site)).getText().toString(), image.getSite());
		}
	}

	@Test
	public void sitesWithNoImageToGiveShowTheLoadError() {
		// The adult site only, whose images nobody signed in gets.
		prefs.edit().putString("widget" + id + "siteslistdisplay", "5,").commit();
		Robolectric.buildService(WidgetImageUpdateService.class, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id })).create().startCommand(0, 1);
		assertEquals(app.getString(R.string.widget_load_error),
				((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_text_site)).getText().toString());
	}

	@Test
	public void deletingTheWidgetClearsItsSettingsAndAlarm() {
		prefs.edit().putString("widget" + id + "siteslistdisplay", "1,").putString("widget" + id + "sort", "date")
				.putString("widget" + id + "time", "15").commit();
		new WidgetImageProvider().onUpdate(app, widgets, new int[] { id });
		assertEquals(15 * 60 * 1000, alarm().getIntervalMs());

		new WidgetImageProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(prefs.contains("widget" + id + "siteslistdisplay"));
		assertFalse(prefs.contains("widget" + id + "time"));
		assertEquals(null, alarm());
	}
}
