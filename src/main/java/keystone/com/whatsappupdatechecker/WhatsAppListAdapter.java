package keystone.com.whatsappupdatechecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists archives in Config.DOWNLOAD_FOLDER on external storage whose whole name matches
 * Config.MATCH_PATTERN_FOLDER.
 */
public class WhatsAppListAdapter extends BaseAdapter {

	private File directory;
	private Context con;
	private Pattern pattern;
	/**
	 * Stays null when the folder is absent or can't be listed. The activity reads it directly to find
	 * the file to install.
	 */
	public List<File> flists = null;

	public WhatsAppListAdapter(Context con) {
		pattern = Pattern.compile(Config.MATCH_PATTERN_FOLDER);
		this.con = con;

		Log.d("DOWNLOAD_FOLDER", Config.DOWNLOAD_FOLDER);

		directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ Config.DOWNLOAD_FOLDER);
		if (directory.exists() && directory.isDirectory()) {

			File[] flist = directory.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					Log.d("FILE_LIST", file.getName());
					return pattern.matcher(file.getName()).matches();
				}
			});
			// null when the folder can't be read, which shows as a missing folder
			if (flist == null)
				return;

			flists = new LinkedList<File>(Arrays.asList(flist));
			for (File f : flists) {
				if (f == null || !f.exists())
					flists.remove(f);
			}

		}

	}

	@Override
	public int getCount() {
		// A missing folder shows as an empty list.
		return flists == null ? 0: flists.size();
	}
	
	public void remove(File file) {
		for (File i : flists) {
			// Compares by reference, so only that same File object is removed, not another with an
			// equal path.
			if (i == file) {
				flists.remove(i);
				break;
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return flists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup p) {

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, p, false);
		}
		try {
			String filePath = flists.get(position).getAbsolutePath();
			PackageManager pm = con.getPackageManager();
			// Returns null for an unreadable archive. The following dereference then throws, and
			// the catch hides the row.
			PackageInfo pInfo = pm.getPackageArchiveInfo(flists.get(position).getPath(), 0);
			final ApplicationInfo appInfo = pInfo.applicationInfo;
			// point the archive's info at the file so loadIcon finds the right icon
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				appInfo.sourceDir = filePath;
				appInfo.publicSourceDir = filePath;
			}

			Drawable icon = pInfo.applicationInfo.loadIcon(pm);
			String version = pInfo.versionName;
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			cb.setClickable(false);
			// Every bind unchecks the box, so a recycled row never shows an old check.
			cb.setChecked(false);
			TextView appName = (TextView) v.findViewById(R.id.textView1);
			appName.setText("WhatsApp " + version);
			ImageView img_ico = ((ImageView) v.findViewById(R.id.imageView1));
			img_ico.setImageDrawable(icon);
			TextView description = ((TextView) v.findViewById(R.id.textView2));
			long time = flists.get(position).lastModified();
			// Both times are milliseconds since the epoch, so the text doesn't depend on the zone.
			// It is rounded to minutes.
			CharSequence relTime = DateUtils.getRelativeTimeSpanString(time,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
			description.setText("Date modified: " + relTime);
			v.setFocusable(false);
			// a reused view may have been hidden for an unreadable archive
			v.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			v.setVisibility(View.GONE);
			// hide rows whose archive can't be read
		}
		return v;
	}

	/**
	 * Returns false for a missing file, a file that can't be deleted, or any exception, such as an
	 * out-of-range position.
	 */
	public boolean deleteFile(int position) {
		Log.d("ARRAY_SIZE1", flists.size() + ": POSITION : " + position);
		try {
			if (flists.get(position).exists()) {
				if (!flists.get(position).delete())
					return false;
				Log.d("DELETE", "STARTED");
				// Removes by index. Callers pass positions from high to low, so the lower ones
				// still point at the same files.
				flists.remove(position);
				Log.d("DELETE", "SUCCESSFUL");
				return true;
			} else {
				Log.d("DELETE", "FILE NOT FOUND");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("DELETE", "EXcEPTION");
			return false;
		}
	}
}
