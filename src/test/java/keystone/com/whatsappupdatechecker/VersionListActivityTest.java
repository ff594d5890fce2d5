/*
 * Robolectric tests that store files in the download folder, launch VersionListActivity with the
 * launcher intent, and then check the laid-out rows, the adapter's flists, dialogs, toasts and
 * started intents. Each test must store its files before calling launch, because the activity
 * lists the folder at start. The helpers share the activity and list fields, which launch replaces
 * each time.
 */
package keystone.com.whatsappupdatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VersionListActivityTest {

	/**
	 * Both fields are null until launch runs. A second launch points them at the new activity.
	 */
	private VersionListActivity activity;
	private ListView list;

	/** Stores the build's archive of that version (target/archives), or the text, under the name. */
	private File store(String name, String versionOrText) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), Config.DOWNLOAD_FOLDER + "/" + name);
		file.getParentFile().mkdirs();
		// When the build left a real archive for this version, its bytes are copied. Otherwise the
		// text itself is written, which gives an unreadable file. For example, "2.1" looks for
		// target/archives/WhatsApp-2.1.apk, and "no archive" normally finds no such file, so its
		// text is written.
		File archive = new File("target/archives/WhatsApp-" + versionOrText + ".apk");
		Files.write(file.toPath(), archive.exists() ? Files.readAllBytes(archive.toPath()) : versionOrText.getBytes());
		return file;
	}

	/** Starts the app as the launcher does. */
	private void launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Builds VersionListActivity directly, but with the launcher intent, so the action and
		// categories match a real start.
		activity = Robolectric.buildActivity(VersionListActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.list);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int position) {
		// Uses the child index as the adapter position, which holds while the first laid-out row
		// is position 0.
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	private boolean checked(int position) {
		return ((CheckBox) list.getChildAt(position).findViewById(R.id.checkbox)).isChecked();
	}

	private View delete() {
		return activity.findViewById(R.id.delete);
	}

	private WhatsAppListAdapter adapter() {
		// The cast throws if the list's adapter is some other type.
		return (WhatsAppListAdapter) list.getAdapter();
	}

	@After
	public void restoreZone() {
		// Passing null makes the next default-zone lookup use the system zone again, so the zone
		// set by one test does not leak into others.
		TimeZone.setDefault(null);
	}

	@Test
	public void listsMatchingArchivesByVersionAndHidesUnreadableOnes() throws Exception {
		// A zone offset from UTC checks that the "0 minutes ago" text does not shift by that
		// offset.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		store("WhatsApp-2.1.apk", "2.1");
		store("WhatsApp-2.2.apk", "2.2");
		// notes.txt does not match WhatsApp.*\.apk, so it is not listed. WhatsApp-broken.apk
		// matches but holds plain text.
		store("notes.txt", "not listed");
		store("WhatsApp-broken.apk", "no archive");
		launch();

		// The count of three includes the unreadable archive, which keeps an adapter item but
		// whose row is not visible.
		assertEquals(3, list.getCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE) {
				rows.add(((TextView) row.findViewById(R.id.textView1)).getText() + " / "
						+ ((TextView) row.findViewById(R.id.textView2)).getText());
			}
		}
		// Sorted because the order of the folder listing is not fixed.
		Collections.sort(rows);
		assertEquals(Arrays.asList("WhatsApp 2.1 / Date modified: 0 minutes ago",
				"WhatsApp 2.2 / Date modified: 0 minutes ago"), rows);
	}

	@Test
	public void rowViewHiddenOnceShowsAgainForReadableArchive() throws Exception {
		store("WhatsApp-2.1.apk", "2.1");
		store("WhatsApp-broken.apk", "no archive");
		launch();

		// Finds the unreadable file's index, since listing order can put it first or second.
		int broken = adapter().flists.get(0).getName().equals("WhatsApp-broken.apk") ? 0 : 1;
		View row = adapter().getView(broken, null, list);
		assertEquals(View.GONE, row.getVisibility());
		// Reuses the hidden view as convertView for the readable row, so getView must make it
		// visible again.
		assertEquals(View.VISIBLE, adapter().getView(1 - broken, row, list).getVisibility());
	}

	@Test
	public void missingFolderListsNothing() {
		// Nothing is stored, so the folder does not exist and the list is empty.
		launch();
		assertEquals(0, list.getCount());
	}

	@Test
	public void instructionsShowUntilDismissedOnce() {
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Instructions", shadowOf(dialog).getTitle());

		// Tapping the overlay dismisses the dialog and stores false under the instructions key.
		dialog.findViewById(R.id.overlayLayout).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.getSharedPreferences(Constants.PREFS_INSTRUCTIONS, Context.MODE_PRIVATE)
				.getBoolean(Constants.PREFS_INSTRUCTIONS_KEY, true));

		launch();
		// The second launch creates no new dialog, so the latest dialog is still the first one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tapTogglesRowAndDelete() throws Exception {
		store("WhatsApp-2.1.apk", "2.1");
		store("WhatsApp-2.2.apk", "2.2");
		launch();

		tap(1);
		assertTrue(checked(1));
		assertTrue(delete().isEnabled());
		tap(1);
		assertFalse(checked(1));
		assertFalse(delete().isEnabled());

		// a selected row rebound (scrolled off and back) shows unchecked; tapping it selects it once
		tap(0);
		adapter().getView(0, list.getChildAt(0), list);
		tap(0);
		// Position 1 is never tapped, so after the delete its file must still exist.
		File other = adapter().flists.get(1);
		delete().performClick();
		assertTrue(other.exists());
	}

	@Test
	public void deleteRemovesSelectedArchivesAndRows() throws Exception {
		store("WhatsApp-2.1.apk", "2.1");
		store("WhatsApp-2.2.apk", "2.2");
		store("WhatsApp-2.3.apk", "2.3");
		launch();
		// The middle row is left unselected while rows 0 and 2 are deleted.
		File kept = adapter().flists.get(1);

		tap(0);
		tap(2);
		delete().performClick();
		idle();
		// The folder holds only the kept file, since nothing else was stored in it.
		assertEquals(Arrays.asList(kept), Arrays.asList(kept.getParentFile().listFiles()));
		assertEquals(Arrays.asList(kept), adapter().flists);
		assertEquals(1, list.getChildCount());

		// The delete cleared the selection, so a second delete only shows the toast and removes
		// nothing.
		delete().performClick();
		assertEquals("None selected!", ShadowToast.getTextOfLatestToast());
		assertTrue(kept.exists());
	}

	@Test
	public void resetClearsSelection() throws Exception {
		File file = store("WhatsApp-2.1.apk", "2.1");
		launch();

		tap(0);
		// Calls the activity's options-item handler with the reset item.
		shadowOf(activity).clickMenuItem(R.id.reset);
		idle();
		assertFalse(checked(0));
		assertFalse(delete().isEnabled());
		delete().performClick();
		assertTrue(file.exists());
	}

	@Test
	public void longPressOffersInstallOfThatRow() throws Exception {
		store("WhatsApp-2.1.apk", "2.1");
		store("WhatsApp-2.2.apk", "2.2");
		launch();
		File file = adapter().flists.get(1);

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WhatsApp Install", shadowOf(dialog).getTitle());
		// The expected text comes from the file name: for example, WhatsApp-2.2.apk becomes
		// "WhatsApp 2.2".
		assertEquals("Do you want to install " + file.getName().replace('-', ' ').replace(".apk", ""),
				shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button closes the dialog without starting any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts a view intent with the file's Uri and the package-archive
		// type.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}
}
