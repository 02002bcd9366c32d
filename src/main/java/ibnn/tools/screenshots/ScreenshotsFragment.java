/*
 * Shows the app's screenshots as a thumbnail grid where the user can open one, multi-select
 * several, delete them or export one to a chosen Uri. onCreateView and later onResume calls start
 * a ThumbnailLoader. Its ThumbnailListener sizes the grid columns, swaps in a new imagePaths list
 * and refreshes ScreenshotAdapter on the UI thread. A long press or menu item 51 starts
 * ActionModeCallback, which turns the checked grid positions into selectedPaths and passes them to
 * confirmDelete/DeleteTask or to viewScreenshotTaken.handleSelectionItem. DeleteListener then
 * trims imagePaths, and onDestroy nulls the shared fields.
 */
package ibnn.tools.screenshots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ibnn.tools.screenshots.ads.AdsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ScreenshotsFragment extends Fragment {
	AdsManager ads;
	ThumbnailLoader loader;
	ScreenshotScanner scanner;
	StateHelper helper = new StateHelper();
	DialogFactory dialogs = new DialogFactory();
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	/**
	 * Paths shown by the grid; an adapter position is an index into this list. ThumbnailListener
	 * replaces the whole list, while DeleteListener removes entries from it in place.
	 */
	ArrayList<String> imagePaths = new ArrayList<>();
	/**
	 * Paths that were checked when an action item was last clicked; onActivityResult exports its
	 * first entry.
	 */
	ArrayList<String> selectedPaths = new ArrayList<>();
	int selectedPosition = 0;
	GridViewCompat gridView = null;
	ScreenshotAdapter gridAdapter;
	/**
	 * Time in milliseconds of the last loader start; onResume uses it to skip a reload within 4000
	 * ms of the previous one.
	 */
	long lastLoadTime = 0;
	/**
	 * Non-null only while multi-select is active; the click listener uses it to choose between
	 * opening the viewer and updating the selection.
	 */
	ActionMode actionMode;
	PreferenceStore prefs;
	/**
	 * Base thumbnail edge in dp, before it is widened to fill the row.
	 */
	int thumbSizeDp = 115;
	/**
	 * Cell size in pixels, computed in onThumbnailsLoaded; 0 means not computed yet, so getView
	 * keeps the layout's own size.
	 */
	int thumbWidth = 0;
	int thumbHeight = 0;
	
	/**
	 * Builds the fragment with an empty argument bundle.
	 */
	static ScreenshotsFragment newInstance() {
		ScreenshotsFragment fragment = new ScreenshotsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs and ads are created only if missing; onCreateView repeats the same guard.
        if (prefs == null)
			prefs = new PreferenceStore(h());
        if (ads == null)
			ads = new AdsManager(h());
        
        scanner = new ScreenshotScanner(h());
        
        setHasOptionsMenu(true);
        
        // ImageLoader is a process-wide singleton that can be initialised once, so later fragments
        // reuse the first configuration. LIFO order loads the most recently requested cells first.
        if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(h())
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
			
			imageLoader.init(config);
		}
        // RGB_565 stores 2 bytes per pixel instead of 4. resetViewBeforeLoading blanks a recycled
        // ImageView so it does not briefly show the previous cell's thumbnail.
        displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.delayBeforeLoading(0)
			.displayer(new SimpleBitmapDisplayer())
			.build();
    }
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (prefs == null)
			prefs = new PreferenceStore(h());
		if (ads == null)
			ads = new AdsManager(h());
		
		View view = inflater.inflate(R.layout.view_screenshots, container, false);
		
		gridView = (GridViewCompat) view.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new ItemClickListener());
		gridView.setOnItemLongClickListener(new ItemLongClickListener());
		
		gridAdapter = new ScreenshotAdapter();
		gridView.setAdapter(gridAdapter);
		
		// The grid starts without choice mode, so taps reach ItemClickListener and open the viewer
		// until multi-select is entered.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		
		gridView.setEmptyView(view.findViewById(R.id.empty_grid_view));
		
		try {
			// The banner is loaded only when the activity has no fragment_right view; any failure
			// here is ignored so the grid still appears.
			if (h().findViewById(R.id.fragment_right) == null) {
				LinearLayout adsBottom = (LinearLayout) view.findViewById(R.id.adsss);
				ads.loadBanner(h(), adsBottom, "banner_bottom_screenshotpage");
				ads.showBanner();
			}
		} catch (Exception e) {
		}
		
		// The start time is stored so that the onResume that follows creation falls inside the 4 s
		// window and does not start a second loader.
		lastLoadTime = new Date().getTime();
		loader = new ThumbnailLoader(h(), ConfigUtils.getScanConfig(h(), prefs), new ThumbnailListener());
		loader.start();
		
		return view;
	}
	
	@Override
	public final void onPause() {
		try {
			if (ads != null)
				ads.pause();
		} catch (Exception e) {
		}
		
		super.onPause();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		try {
			if (ads != null)
				ads.resume();
		} catch (Exception e) {
		}
		
		try {
			// Example: the view is created at t=0 and resumed at t=300, so this returns; the user
			// comes back from the viewer at t=10000, so a new loader rescans and picks up added or
			// removed files.
			if ((new Date().getTime() - lastLoadTime) <= 4000)
				return;
		} catch (Exception e) {
		}
		
		try {
			lastLoadTime = new Date().getTime();
			loader = new ThumbnailLoader(h(), ConfigUtils.getScanConfig(h(), prefs), new ThumbnailListener());
			loader.start();
		} catch (Exception e) {
		}
	}
	
	@Override
	public final void onDestroy() {
        try {
			if (ads != null)
				ads.destroyBanner();
		} catch (Exception | Error e) {
		}
        
		// The scanner is released here; the later release block finds it null and its catch
		// absorbs that.
		try {
			if (scanner != null) {
				scanner.release();
				scanner = null;
			}
		} catch (Exception | Error e) {
		}
        
        // Destroy views
		try {
			try {
				// Each grid step has its own try, so gridView is set to null even if the drawing
				// cache or adapter reset throws.
				gridView.destroyDrawingCache();
			} catch (Exception e) {
			}
			try {
				gridView.setAdapter(null);
			} catch (Exception e) {
			}
			gridView = null;
        } catch (Exception | Error e) {
		}
        
        // Each release has its own try, so one failure does not skip the rest, and
        // super.onDestroy() still runs last. After this, imagePaths is null, and late adapter or
        // listener calls end in their own catch blocks.
        try {
			helper = null;
			try {
				dialogs.release();
			} catch (Exception e) {
			}
			dialogs = null;
			prefs = null;
			try {
				ads.release();
			} catch (Exception e) {
			}
			ads = null;
			try {
				loader.cancel();
			} catch (Exception e) {
			}
			loader = null;
			try {
				scanner.release();
			} catch (Exception e) {
			}
			scanner = null;
			try {
				imagePaths.clear();
			} catch (Exception e) {
			}
			imagePaths = null;
			try {
				selectedPaths.clear();
			} catch (Exception e) {
			}
			selectedPaths = null;
			displayOptions = null;
			gridAdapter = null;
			actionMode = null;
        } catch (Exception | Error e) {
		}
        
        super.onDestroy();
	}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = h().getMenuInflater();
		onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add options menu
		try {
			// Removing first keeps repeated calls from adding item 51 twice.
			menu.removeItem(51);
			
			if (imagePaths.size() > 0) {
				MenuItem item = menu.add(0, 51, 0, R.string.multi_select).setIcon(R.drawable.ic_action_select_all_dark);
				android.support.v4.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		} catch (Exception e) {
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Item 51 enters multi-select only once; if an action mode is already running, the tap
			// is simply consumed. The choice mode is set before the mode starts so that later taps
			// toggle checks.
			if (item.getItemId() == 51) {
				if (actionMode == null) {
					gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					actionMode = ((ActionBarActivity) h()).startSupportActionMode(new ActionModeCallback());
					// The title stays blank until the first selection, when the click listener
					// sets it.
					actionMode.setTitle("");
				}
				
				return true;
			}
		} catch (Exception e) {
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Deletes at once if the stored flag is true. Otherwise it asks first, and Continue stores the
	 * dialog's dontShowAgain state as the new flag. If building the dialog throws, the items are
	 * deleted without asking.
	 */
	public final void confirmDelete(final SparseBooleanArray selected, final ArrayList<String> paths) {
		// Show confirmation dialog
		AlertDialog.Builder builder;
		try {
			if (prefs.getBoolean("mssg_dodel3fe", false) == true) {
				deleteItems(selected, paths);
				return;
			}
			
			builder = dialogs.createDialog(h(), h().getString(R.string.delete) + "?", "");
			builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						boolean dontShowAgain = dialogs.dontShowAgain.isChecked();
						prefs.putBoolean("mssg_dodel3fe", dontShowAgain);
						
						deleteItems(selected, paths);
					} catch (Exception e) {
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		} catch (Exception e) {
			deleteItems(selected, paths);
			return;
		}
		
		try {
			builder.show();
		} catch (Exception e) {
		}
	}
	
	public final void deleteItems(final SparseBooleanArray selected, final ArrayList<String> paths) {
		// Start process to delete screenshots
		try {
			// DeleteTask receives the checked positions and their paths and reports back through
			// DeleteListener; if it cannot start, nothing is deleted and no message is shown.
			new DeleteTask(h(), paths, selected, new DeleteListener(), scanner).start();
		} catch (Exception e) {
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 42 with RESULT_OK and a non-null Intent.
		if (resultCode == Activity.RESULT_OK && requestCode == 42 && data != null) {
			try {
				Uri uri = data.getData();
				
				if (uri != null) {
					// Opens the picked Uri for writing and copies the first selected file into it
					// in 1024-byte chunks. try-with-resources closes the three streams in reverse
					// order, even when the copy throws.
					try (ParcelFileDescriptor parcelFileDescriptor = h().getContentResolver().openFileDescriptor(uri, "w");
							FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
							FileInputStream fileInputStream = new FileInputStream(selectedPaths.get(0))) {
						byte[] buffer = new byte[1024];
						int len;
						// read returns -1 at end of file, which ends the loop.
						while ((len = fileInputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, len);
						}
						
						fileOutputStream.flush();
					}
					
					Toast.makeText(h(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception | Error e) {
				// Any failure, including an empty selectedPaths or a Uri that cannot be opened,
				// ends here as an error toast.
				Toast.makeText(h(), getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Callback for when there are new thumbnails
	final class ThumbnailListener implements ThumbnailLoader.Listener {
		@Override
		public void onThumbnailsLoaded(final ArrayList<String> paths, final float widthRatio, final float heightRatio) {
			// Example: the old and new lists both hold 10 paths and their first files have the
			// same lastModified, so nothing is redrawn. If one file was deleted and a newer one
			// added, the sizes still match but the first file differs, so the grid refreshes.
			try {
				// Only refresh when the list changed in size or in its newest file
				if (imagePaths.size() != paths.size() || imagePaths.size() > 0 && paths.size() > 0
						&& new File(imagePaths.get(0)).lastModified() != new File(paths.get(0)).lastModified()) {
					// Resize the grid and show the new list on the UI thread
					h().runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						public void run() {
							try {
								int desiredWidth;
								
								// In the two-pane layout the grid fills fragment_right. A width of
								// at least the screen width plus 20 sets desiredWidth to 0, which
								// skips the column fitting below.
								if (h().findViewById(R.id.fragment_right) != null) {
									desiredWidth = h().findViewById(R.id.fragment_right).getWidth();
									if (desiredWidth - 20 >= ConfigUtils.getScreenSize(h())[0])
										desiredWidth = 0;
								} else {
									desiredWidth = ConfigUtils.getScreenSize(h())[0];
								}
								
								int desiredSize = DeviceUtils.dpToPx(h(), thumbSizeDp);
								
								// Widens each column so the columns fill the row, then scales the
								// height by the same ratio. Example: desiredSize 230, widthRatio
								// 1, desiredWidth 1080 and 8dp = 16 px give 4 columns and a
								// remainder of 160. addWidth is 160/4-16 = 24, so cells become 254
								// wide and 230*254/230 = 254 high.
								if (widthRatio != 0) {
									float result = desiredSize * widthRatio;
									float ratio = 1.0f;
									if (desiredWidth != 0) {
										float remainder = desiredWidth % result;
										// Column count. If desiredWidth is smaller than one cell
										// this is 0, and the integer division below throws; the
										// catch then leaves the previous sizes in place.
										int width = desiredWidth / (int) result;
										
										// A remainder from % is always smaller than result, so
										// this branch runs whenever desiredWidth is non-zero.
										if (remainder < result) {
											int addWidth = (int) remainder / width - DeviceUtils.dpToPx(h(), 8);
											ratio = (addWidth + result) / result;
											result += addWidth;
										}
									}
									float height = ratio * desiredSize;
									
									gridView.setColumnWidth((int) result);
									
									// Save the desired thumb size
									thumbWidth = (int) result;
									thumbHeight = (int) height;
								} else if (heightRatio != 0) {
									float result = desiredSize;
									if (desiredWidth != 0) {
										float remainder = desiredWidth % result;
										int width = desiredWidth / (int) result;
										
										if (remainder < result) {
											desiredSize = (int) (result + ((int) remainder / width - DeviceUtils.dpToPx(h(), 8)));
											result = desiredSize;
										}
									}
									float height = desiredSize * heightRatio;
									
									gridView.setColumnWidth((int) result);
									
									// Save the desired thumb size
									thumbWidth = (int) result;
									thumbHeight = (int) height;
								}
							} catch (Exception e) {
							}
							
							// This is a separate try, so the new list is shown even if the sizing
							// above failed.
							try {
								imagePaths = paths;
								
								imageLoader.clearMemoryCache();
								imageLoader.clearDiskCache();
								
								gridAdapter.notifyDataSetChanged();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									gridView.smoothScrollToPositionFromTop(0, 0, 500);
								else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
									gridView.smoothScrollToPosition(0);
								
								// Checked positions refer to the old list, so any open selection
								// is ended.
								if (actionMode != null)
									actionMode.finish();
								h().supportInvalidateOptionsMenu();
							} catch (Exception e) {
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onLoadStarted() {
			try {
				if (h().findViewById(R.id.fragment_right) == null
						&& prefs.getInt("screenshotmethodfound", -1) != -1) {
					h().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (h() == null)
									return;
								h().setProgressBarIndeterminateVisibility(true);
							} catch (Exception | Error e) {
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onLoadFinished() {
			try {
				if (h().findViewById(R.id.fragment_right) == null
						&& prefs.getInt("screenshotmethodfound", -1) != -1) {
					h().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (h() == null)
									return;
								h().setProgressBarIndeterminateVisibility(false);
							} catch (Exception | Error e) {
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}
	
	// Show viewer activity when clicked on an item
	final class ItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				// Outside multi-select, opens viewScreenshotTaken with the whole path list plus
				// the tapped path and its position.
				if (actionMode == null) {
					// Start screenshot viewer
					selectedPosition = position;
					
					Intent intent = new Intent(h(), viewScreenshotTaken.class);
					intent.putExtra("IMAGES", imagePaths);
					intent.putExtra("IMAGE_PATH", imagePaths.get(position));
					intent.putExtra("IMAGE_POSITION", selectedPosition);
					startActivity(intent);
				} else {
					// In multi-choice mode the grid has already toggled the tapped item, so a
					// count of zero means the last check was removed, and the mode is closed.
					if (gridView.getCheckedItemCount() == 0) {
						actionMode.finish();
						return;
					}
					
					SparseBooleanArray checked = gridView.getCheckedItemPositions();
					
					long size = 0;
					for (int i = 0; i < checked.size(); i++) {
						// keyAt below imagePaths.size() skips positions left over from a list that
						// has since become shorter.
						if (checked.valueAt(i) && checked.keyAt(i) < imagePaths.size()) {
							size = size + new File(imagePaths.get(checked.keyAt(i))).length();
						}
					}
					
					// Rebuilding the menu resets the title, so it goes first.
					actionMode.invalidate();
					
					try {
						// Landscape shows a label, the count and then the size; portrait shows the
						// size and then the count.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							actionMode.setTitle(getString(R.string.selected_items) + ": " + gridView.getCheckedItemCount() + " (" + SizeFormatter.format(size) + ")");
						} else {
							actionMode.setTitle(SizeFormatter.format(size) + " (" + gridView.getCheckedItemCount() + ")");
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			onCreateActionMode(mode, menu);
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			try {
				menu.clear();
				mode.setTitle(R.string.multi_select);
				
				ArrayList<String> selectedImages = new ArrayList<>();
				
				SparseBooleanArray checked = gridView.getCheckedItemPositions();
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i) && checked.keyAt(i) < imagePaths.size()) {
						selectedImages.add(imagePaths.get(checked.keyAt(i)));
					}
				}
				
				viewScreenshotTaken.prepareSelectionMenu(h(), selectedImages, menu);
			} catch (Exception e) {
			}
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			try {
				selectedPaths.clear();
			} catch (Exception e) {
			}
			try {
				// A new list is made rather than reusing the old one, so a list already handed to
				// an earlier DeleteTask is not changed here.
				selectedPaths = new ArrayList<>();
				
				SparseBooleanArray checked = gridView.getCheckedItemPositions();
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i) && checked.keyAt(i) < imagePaths.size()) {
						selectedPaths.add(imagePaths.get(checked.keyAt(i)));
					}
				}
				
				// Item 3 deletes, and it passes the grid's live checked-position array together
				// with the paths. Any other item goes to handleSelectionItem, which is given the
				// fragment as well.
				if (item.getItemId() == 3) {
					confirmDelete(gridView.getCheckedItemPositions(), selectedPaths);
					return true;
				}
				
				boolean handled = viewScreenshotTaken.handleSelectionItem(h(), selectedPaths, item, h(), ScreenshotsFragment.this);
				
				if (handled) {
					return true;
				}
				
				mode.finish();
			} catch (Exception e) {
			}
			
			// Items not handled by delete or by handleSelectionItem return false after
			// mode.finish() is called.
			return false;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			try {
				// Unchecks by position from 0 up to the number of child views currently attached
				// to the grid.
				gridView.clearChoices();
				for (int i = 0; i < gridView.getChildCount(); i++) {
					gridView.setItemChecked(i, false);
				}
				
				// Leave multi-choice mode once the cleared choices have been handled
				gridView.post(new Runnable() {
					@SuppressLint({ "InlinedApi", "NewApi" })
					public void run() {
						try {
							gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
						} catch (Exception e) {
						}
					}
				});
				
				// Clearing the field lets taps open the viewer again and lets the menu or a long
				// press start a new mode.
				actionMode = null;
			} catch (Exception e) {
			}
		}
	}
	
	// Adapter for the GridView
	public final class ScreenshotAdapter extends BaseAdapter {
		public int getCount() {
			return imagePaths.size();
		}
		
		/**
		 * Items are read by position from imagePaths, so no object is returned.
		 */
		public Object getItem(int p) {
			return null;
		}
		
		public long getItemId(int p) {
			return p;
		}
		
		/**
		 * Stored as the cell's tag so a recycled cell skips its findViewById lookups.
		 */
		final class ViewHolder {
			View root;
			ImageView image;
			FrameLayout selectionOverlay;
			ProgressBar progress;
		}
		
		@SuppressLint({ "NewApi" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				
				if (convertView == null) {
					int cell = ResourceUtils.getLayoutId(h(), "item_grid_image");
					convertView = h().getLayoutInflater().inflate(cell, parent, false);
					
					holder = new ViewHolder();
					assert convertView != null;
					holder.root = convertView;
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.selectionOverlay = (FrameLayout) convertView.findViewById(R.id.imageselected);
					
					// Apply the computed thumb size
					if (thumbWidth != 0) {
						holder.root.getLayoutParams().width = thumbWidth;
					}
					if (thumbHeight != 0) {
						holder.root.getLayoutParams().height = thumbHeight;
					}
					
					holder.progress = (ProgressBar) convertView.findViewById(R.id.loading);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					
					// Apply the computed thumb size
					if (thumbWidth != 0) {
						if (holder.root.getLayoutParams().width != thumbWidth) {
							holder.root.getLayoutParams().width = thumbWidth;
						}
					}
					if (thumbHeight != 0) {
						if (holder.root.getLayoutParams().height != thumbHeight) {
							holder.root.getLayoutParams().height = thumbHeight;
						}
					}
				}
				
				try {
					// Before Honeycomb the checked state is drawn with the overlay; it is hidden
					// first so a recycled cell does not keep an old check mark.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// Older versions draw the selection state manually
						holder.selectionOverlay.setVisibility(View.GONE);
						
						if (gridView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
							SparseBooleanArray checked = gridView.getCheckedItemPositions();
							if (checked != null) {
								if (checked.get(position)) {
									// Show the overlay over selected images
									holder.selectionOverlay.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
				}
				
				try {
					final ViewHolder viewHolder = holder;
					imageLoader.displayImage("file://" + imagePaths.get(position), holder.image, displayOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							try {
								// Show progress bar
								viewHolder.progress.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							try {
								// Hide progress bar
								viewHolder.progress.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							try {
								// Hide progress bar
								viewHolder.progress.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// Cancellation hides the spinner in the same way as a failure.
							onLoadingFailed(imageUri, view, null);
						}
					});
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			
			return convertView;
		}
	}
	
	final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
			try {
				// Enters multi-select without checking anything, then clears any checks left from
				// an earlier mode. It returns false, so the long press is reported as not
				// consumed.
				if (actionMode == null) {
					gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					actionMode = ((ActionBarActivity) h()).startSupportActionMode(new ActionModeCallback());
					actionMode.setTitle("");
					
					gridView.clearChoices();
					for (int i = 0; i < gridView.getChildCount(); i++) {
						gridView.setItemChecked(i, false);
					}
				}
			} catch (Exception e) {
			}
			
			return false;
		}
	}
	
	final class DeleteListener implements DeleteTask.Listener {
		@Override
		public void onItemsDeleted(final SparseBooleanArray selected) {
			// Remove deleted items
			try {
				// List changes run on the UI thread, where the adapter reads imagePaths.
				h().runOnUiThread(new Runnable() {
					public void run() {
						try {
							ArrayList<Integer> selectedList = new ArrayList<Integer>();
							
							for (int i = 0; i < selected.size(); i++) {
								// Only positions still checked and within the current list are
								// removed.
								if (selected.valueAt(i) && selected.keyAt(i) < imagePaths.size()) {
									selectedList.add(selected.keyAt(i));
								}
							}
							
							Collections.sort(selectedList);
							
							// Remove from the end so earlier indexes stay valid
							Collections.reverse(selectedList);
							
							for (int i = 0; i < selectedList.size(); i++) {
								// intValue() selects remove(int index); passing the Integer would
								// call remove(Object) and match nothing. Example: for positions
								// {2,5} the order is 5 then 2, since removing 2 first would shift
								// position 5 to 4.
								imagePaths.remove(selectedList.get(i).intValue());
							}
							
							gridAdapter.notifyDataSetChanged();
							
							if (actionMode != null)
								actionMode.finish();
							
							h().supportInvalidateOptionsMenu();
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onDeleteStarted() {
			try {
				// This spinner shows only in the two-pane layout, which is the opposite of the
				// loader's spinner.
				if (h().findViewById(R.id.fragment_right) != null) {
					h().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								h().setProgressBarIndeterminateVisibility(true);
							} catch (Exception | Error e) {
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onDeleteFinished() {
			try {
				if (h().findViewById(R.id.fragment_right) != null) {
					h().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								h().setProgressBarIndeterminateVisibility(false);
							} catch (Exception | Error e) {
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}
}
