/*
 * Lists the archives found by WhatsAppListAdapter and lets the user tick rows to delete them or
 * long-press a row to install it. selectedFiles is the shared state: it holds the adapter
 * positions of ticked rows, the click handler adds and removes them, and deletion and reset clear
 * it. On first launch an instructions overlay appears, and dismissing it stores a flag so it is
 * not shown again. The multi-choice action-mode callbacks work on the same selectedFiles list and
 * the same adapter delete path.
 */
package keystone.com.whatsappupdatechecker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VersionListActivity extends Activity implements AbsListView.MultiChoiceModeListener {

	private ActionBar actionBar;
	private ListView list;
	private Button btn_del;
	private WhatsAppListAdapter listAdapter;
	private Context con;
	/**
	 * Adapter positions, not files, so every entry goes stale once a deletion shifts the adapter's
	 * list; that is why each delete path clears or replaces it.
	 */
	private ArrayList<Integer> selectedFiles;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedFiles = new ArrayList<Integer>();
		setContentView(R.layout.activity_version_list);

		con = this;
		// Holds only the flag that decides whether the instructions overlay is still shown.
		this.prefs = getSharedPreferences(Constants.PREFS_INSTRUCTIONS, MODE_PRIVATE);
		if (prefs != null) {
			showInstructions();
		}
		actionBar = getActionBar();
		btn_del = (Button) findViewById(R.id.delete);
		listAdapter = new WhatsAppListAdapter(this);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(listAdapter);

        AdView ad = (AdView) findViewById(R.id.adView_version);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);

		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedFiles.size() == 0) {
					Toast.makeText(con, "None selected!", Toast.LENGTH_SHORT).show();
				}
				// delete from the highest position down so earlier removals don't shift the rest
				Collections.sort(selectedFiles, Collections.reverseOrder());
				// deleteFile also removes the entry from the adapter's list. With selections [1,
				// 3], sorting gives 3 then 1, and both hit the intended files; in ascending order,
				// deleting 1 would move the old position 4 into 3.
				for (Integer i : selectedFiles) {
					if (!((WhatsAppListAdapter) list.getAdapter()).deleteFile(i)) {
						Log.d("FAILED", "DELETE FILE");
					}
				}
				// The remaining positions no longer match the shrunken list, so the selection is
				// dropped.
				selectedFiles.clear();
				list.getFirstVisiblePosition();

				((WhatsAppListAdapter) list.getAdapter()).notifyDataSetChanged();

			}
		});

		// The adapter makes each checkbox non-clickable, so a tick changes only through the row
		// click below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
				Log.d("CLICK", "CLICKED ITEM LISTVIEW");
				// Toggled by hand, because a tap on the row never reaches the checkbox.
				cb.setChecked(!cb.isChecked());
				// The Integer cast selects remove(Object), not remove(int index). Without it a
				// position would be taken as an index into this list. A rebound row shows unchecked
				// while its position may still be selected, so it is added only once.
				if (cb.isChecked()) {
					if (!selectedFiles.contains(position))
						selectedFiles.add(position);
				} else
					selectedFiles.remove((Integer) position);
				// The button is enabled only while at least one position is selected.
				btn_del.setEnabled(selectedFiles.size() > 0);
			}

		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(con)
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).setPositiveButton("Install", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the adapter's list with the position captured when the long press
						// happened.
						File f = listAdapter.flists.get(position);
						if (f != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The package-archive MIME type lets the system installer handle the
							// file.
							intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
							startActivity(intent);
						} else {
							Toast.makeText(con, "File not found on disk, try another version.", Toast.LENGTH_SHORT)
									.show();
						}

					}
				}).setTitle("WhatsApp Install").setMessage("Do you want to install " + ((TextView) view.findViewById(R.id.textView1)).getText()).create().show();
				Log.d("LONG CLICK", "CLICKED");
				// Returning true consumes the long press, so onItemClick doesn't also toggle the
				// row.
				return true;
			}
			

		});

	}

	private void showInstructions() {
		if (prefs != null) {
			// Defaults to true, so the overlay shows until it has been dismissed once.
			boolean show = prefs.getBoolean(Constants.PREFS_INSTRUCTIONS_KEY, true);
			if (show) {
				final Dialog dialog = new Dialog(con, R.style.Base_V11_Theme_AppCompat_Dialog);
				dialog.setContentView(R.layout.overlay_dialog_version_list);
				dialog.setTitle("Instructions");

				// Any dismissal counts, whether by a tap on the overlay or by the back key.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						SharedPreferences.Editor editor = prefs.edit();
						if (editor != null) {
							editor.putBoolean(Constants.PREFS_INSTRUCTIONS_KEY, false);
							editor.commit();
						}
					}
				});

				// The overlay layout fills the dialog, so a tap anywhere on it closes the dialog.
				LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.overlayLayout);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();

			}
		}

	}

	/**
	 * Follows the same highest-first order as the delete button, but ignores the result of each
	 * delete.
	 */
	private void deleteFiles(ArrayList<Integer> selectedFiles) {
		// delete from the highest position down so earlier removals don't shift the rest
		Collections.sort(selectedFiles, Collections.reverseOrder());
		for (Integer i : selectedFiles) {
			((WhatsAppListAdapter) list.getAdapter()).deleteFile(i);
		}
		((WhatsAppListAdapter) list.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_version_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// notifyDataSetChanged rebinds the rows, and getView resets every checkbox to unchecked,
		// so the display matches the cleared selection.
		if (id == R.id.reset) {
			((WhatsAppListAdapter) list.getAdapter()).notifyDataSetChanged();
			btn_del.setEnabled(false);
			selectedFiles.clear();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.context, menu);
		// A fresh list for each action mode, so positions from the earlier row-click selection are
		// not carried into it.
		selectedFiles = new ArrayList<Integer>();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			// deleteFiles already notifies the adapter before this second notify.
			deleteFiles(selectedFiles);
			((WhatsAppListAdapter) list.getAdapter()).notifyDataSetChanged();
			break;
		default:
			break;
		}
		// The mode closes after any item, deleting or not.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		if (checked) {
			selectedFiles.add(position);
		} else {
			// The Integer cast removes the position value, not the entry at that index.
			selectedFiles.remove((Integer) position);
		}

	}
}
