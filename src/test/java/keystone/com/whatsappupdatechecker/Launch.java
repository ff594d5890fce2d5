/*
 * Runs as a single Robolectric test with native graphics, so drawing the window produces real
 * pixels. The archives are copied before the activity is built, because the activity reads the
 * folder while it starts. The class to launch comes from the package manager's launch intent, and
 * the main looper is then drained so that posted work has finished. Only the rows the list has
 * laid out are printed, and the dialog check reads the latest dialog that Robolectric recorded.
 */
package keystone.com.whatsappupdatechecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start, doing the host's part: copies the files of -Darchives=DIR into the stored archives'
 * folder, launches the activity that the manifest names as launcher, prints the rows and whether
 * the instructions show, and writes the window's picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// Uses the same folder path as Config.DOWNLOAD_FOLDER under external storage, which is
		// where the activity looks. The return value of mkdirs is ignored, so an existing folder
		// is not an error.
		File folder = new File(Environment.getExternalStorageDirectory(), Config.DOWNLOAD_FOLDER);
		folder.mkdirs();
		// If -Darchives is not set, new File(null) throws NullPointerException. If the path is not
		// a directory, listFiles returns null and the loop throws.
		for (File f : new File(System.getProperty("archives")).listFiles()) {
			// With no copy options, Files.copy throws FileAlreadyExistsException when a file of
			// the same name is already in the folder.
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class named in the manifest is not
		// an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and making it visible, the same
		// order a real launch follows.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Runs the tasks queued on the main thread, so the list rows and any dialog exist before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.list);
		// getChildCount counts only the rows laid out in the window, not every adapter item. A row
		// the adapter hid is printed as a placeholder.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(row.getVisibility() != View.VISIBLE ? "(hidden row)"
					: ((TextView) row.findViewById(R.id.textView1)).getText() + " | "
							+ ((TextView) row.findViewById(R.id.textView2)).getText());
		}
		// Holds null when no dialog was created, which the check below treats as not showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Instructions dialog shows: " + (dialog != null && dialog.isShowing()));

		View window = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException if the laid-out window has zero width or
		// height.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
