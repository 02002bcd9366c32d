/*
 * Builds the settings screen as one scrollable column of switch rows, drop-down spinners and text
 * fields, each bound to a key in PreferenceStore, with an ad banner area fixed below it. Switches
 * and spinners write their key as soon as they change, but the save-folder and filename fields are
 * written only in onDestroy(), which then asks the "start" fragment to apply the changes. Each
 * spinner keeps a display-name array and a value array aligned by index, and maps between them by
 * matching the shown text. detectCaptureMethod() runs a background thread that tries every capture
 * method id, keeps each one that produced a non-blank image, and then lets the user pick one on
 * the UI thread. The thread, its progress dialog and the candidate lists are fields shared between
 * that thread and UI-thread runnables.
 */
package ibnn.tools.screenshots;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ibnn.tools.screenshots.ads.AdsManager;
import ibnn.tools.screenshots.common.AppInfo;

/**
 * The fragment works both embedded and as a dialog. DialogFragment calls onCreateDialog() while
 * getting its layout inflater, before onCreateView(), so isDialog is already true when the banner
 * is decided. onCreateView() runs before onActivityCreated(), which is why both create prefs and
 * bannerAds when they are still null.
 */
public final class SettingsFragment extends android.support.v4.app.DialogFragment {
	
	/**
	 * One browser instance is reused by every Browse tap; BrowseClickListener overwrites its
	 * context, start folder and views each time, and onDestroy() releases it.
	 */
	DialogFactory folderBrowser = new DialogFactory();
	/**
	 * Builds the containers, headers, labels, spinners, dividers and scroll view that make up the
	 * screen.
	 */
	StateHelper viewFactory = new StateHelper();
	int matchWidth = LayoutParams.MATCH_PARENT;
	LinearLayout customFolderLayout;
	/**
	 * Every control reads its initial state from here and writes back to it. It is nulled in
	 * onDestroy(), after the text fields have been saved.
	 */
	PreferenceStore prefs;
	/**
	 * Copied from the "screenshotmethodfound" key when the view is built; only the value 1 adds
	 * the timeout section. The key is 1 after the user picks a detected method and 0 after a
	 * detection that found none.
	 */
	int methodFound = -1;
	/**
	 * Volatile because the UI thread replaces it while a scan thread reads it to learn whether it
	 * is still the current run.
	 */
	volatile Thread scanThread;
	/**
	 * Created in onActivityCreated(), so detectCaptureMethod() needs that to have run. Its
	 * isRunning() state doubles as the cancel flag for the scan loop.
	 */
	ProgressHelper progressDialog;
	/**
	 * Kept so the selection handler of the detection dialog can update the shown method name
	 * without rebuilding the view.
	 */
	TextView methodText;
	/**
	 * Holds the last shown folder browser dialog so its Cancel handler can dismiss it.
	 */
	AlertDialog browseDialog = null;
	/**
	 * Read in onDestroy() and stored as "sett_ssdir" there, only if the folder exists or can be
	 * created and is writable.
	 */
	EditText folderEdit;
	/**
	 * Read in onDestroy() and stored unchanged as "sett_ssfilename", even when empty.
	 */
	EditText filenameEdit;
	/**
	 * The countdown switch row. It exists only when the timeout section was built, and the timeout
	 * spinner hides it while the timeout is 0.
	 */
	View countdownView;
	/**
	 * Filled in onCreateView() from the theme lists; index i of themeNames is shown for the stored
	 * value themeValues[i].
	 */
	String[] themeNames = null;
	String[] themeValues = null;
	AdsManager bannerAds;

	/**
	 * The one-entry default lists are replaced in onCreateView() by the full language list before
	 * any spinner uses them.
	 */
	String[] languageNames = new String[] { "Auto" };
	String[] languageValues = new String[] { "auto" };

	/**
	 * Index-aligned with formatValues. onCreateView() replaces only the first name with the
	 * localized "auto" text, so the order must stay the same in both places.
	 */
	String[] formatNames = new String[] { "Auto", "PNG", "JPG" };
	String[] formatValues = new String[] { "auto", "png", "jpg" };
	
	/**
	 * Index-aligned with rotateValues; onCreateView() swaps in localized names in the same order,
	 * and the chosen int is stored as "sett_screenshot_rotate".
	 */
	String[] rotateNames = new String[] { "Nothing", "-90 degrees", "90 degrees", "180 degrees" };
	int[] rotateValues = new int[] { 0, -90, 90, 180 };
	
	// switch colors
	String[] switchColorNames = new String[] { "Nothing", "Switch red and green", "Switch green and blue", "Switch blue and red" };
	/**
	 * An empty string is the stored value for "Nothing" and also the default read when
	 * preselecting, so a new install lands on index 0.
	 */
	String[] switchColorValues = new String[] { "", "r-g", "g-b", "b-r" };

	// dropdown timeout list
	String[] timeoutNames = new String[] { "0 seconds", "1 second", "2 seconds", "3 seconds", "4 seconds", "5 seconds", "10 seconds", "15 seconds", "20 seconds", "25 seconds", "30 seconds", "45 seconds", "60 seconds", "90 seconds", "120 seconds", "180 seconds", "240 seconds", "300 seconds" };
	
	/**
	 * Must stay the same length and order as timeoutNames, 18 entries each; for example index 6 is
	 * "10 seconds" in one and 10 in the other.
	 */
	int[] timeoutValues = new int[] { 0, 1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 45, 60, 90, 120, 180, 240, 300 };
	/**
	 * True only when onCreateDialog() has run. It keeps the banner from being attached, paused,
	 * resumed or destroyed.
	 */
	boolean isDialog = false;
	
	/**
	 * The arguments bundle is empty; all state is read from PreferenceStore when the view is
	 * built.
	 */
	static SettingsFragment newInstance() {
		SettingsFragment frag = new SettingsFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Creates the progress dialog used by capture detection and, when onCreateView() has not
	 * already done so, the preference store and ad manager.
	 */
	@Override
	public final void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		progressDialog = new ProgressHelper(h());
		if (prefs == null) {prefs = new PreferenceStore(h());}
		if (bannerAds == null) {bannerAds = new AdsManager(h());}
		setHasOptionsMenu(true);
	}
	
	/**
	 * Used only when the fragment is shown as a dialog, so isDialog marks that mode for the banner
	 * handling in onCreateView() and the lifecycle callbacks.
	 */
	@Override
	public final Dialog onCreateDialog(Bundle b) {
		Dialog dialog = super.onCreateDialog(b);
		// The title feature must be requested before the dialog gets its content view, which
		// DialogFragment sets only after this method returns.
		isDialog = true;
		// no title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	/**
	 * Builds the whole view tree in code each time: a vertical main container holding a weighted
	 * scroll view of settings sections, then a banner container. Each section reads its current
	 * value, fills its control and attaches a listener that writes the change back at once.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView() runs before onActivityCreated(), so the store must be created here on
		// first use.
		if (prefs == null) {prefs = new PreferenceStore(h());}
		if (bannerAds == null) {bannerAds = new AdsManager(h());}

		matchWidth = LayoutParams.MATCH_PARENT;
		// Read once per view build; a later detection that sets the key to 1 shows its extra rows
		// only when the view is built again.
		methodFound = prefs.getInt("screenshotmethodfound", -1);
		
		// ----- multilingual -----

		// switch colors
		switchColorNames = new String[] { getString(R.string.nothing), getString(R.string.red) + " - " + getString(R.string.green), getString(R.string.green) + " - " + getString(R.string.blue), getString(R.string.blue) + " - " + getString(R.string.red) };
		rotateNames = new String[] { getString(R.string.nothing), "-90°", "90°", "180°" };
		// dropdown timeout list
		timeoutNames = new String[] { "0 " + getString(R.string.seconds), getString(R.string.one_second), "2 " + getString(R.string.seconds), "3 " + getString(R.string.seconds), "4 " + getString(R.string.seconds), "5 " + getString(R.string.seconds), "10 " + getString(R.string.seconds), "15 " + getString(R.string.seconds), "20 " + getString(R.string.seconds), "25 " + getString(R.string.seconds), "30 " + getString(R.string.seconds), "45 " + getString(R.string.seconds), "60 " + getString(R.string.seconds), "90 " + getString(R.string.seconds), "120 " + getString(R.string.seconds), "180 " + getString(R.string.seconds), "240 " + getString(R.string.seconds), "300 " + getString(R.string.seconds) };
		// automatic
		formatNames = new String[] { getString(R.string.auto), "PNG", "JPG" };

		// Created first but filled and added to layoutGroup only after the storage switch, so
		// hiding it hides the folder, filename and their dividers together.
		customFolderLayout = viewFactory.createContainer(h());
					
		LinearLayout layoutMain = viewFactory.createContainer(h());
		
		LinearLayout layoutGroup;

		ScrollView mScrollView = viewFactory.createScrollView(h());
		// A zero height with weight 1 lets the scroll view take all the space the wrap-content
		// banner below it leaves.
		LayoutParams mParams = new LayoutParams(matchWidth, 0, 1.0f);
		mScrollView.setLayoutParams(mParams);
		layoutMain.addView(mScrollView);

		layoutGroup = viewFactory.createContainer(h());
		mScrollView.addView(layoutGroup);

		layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.general)));

		// ------------------------------------------------------------------------
		
		{
			// Every switch row follows this pattern: inflate the shared text-plus-switch layout,
			// check the switch from the stored value, store on change, and let a tap on the row
			// flip the switch.
			View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
			
			TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(R.string.notification_icon);
			
			SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

			// Defaults to true, so the icon is on until the user turns it off.
			boolean currentValue = prefs.getBoolean("sett_notificationicon_show", true);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Of the general switches, only this one tells a running capture service
						// about the change; the others are just stored.
						prefs.putBoolean("sett_notificationicon_show", isChecked);
							
						// refresh settings
						notifySettingsChanged("notificationicon");

					}
					catch (Exception e) {}
				}
			});

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						// Flipping the switch fires its change listener, so the preference write
						// happens only in that listener.
						SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);
						boolean currentValue = switchButton.isChecked();
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});

			layoutGroup.addView(layout);
		}	
		
		// ------------------------------------------------------------------------

		{
			View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);

			TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(R.string.save_silently);

			SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

			// Defaults to false for a new install.
			boolean currentValue = prefs.getBoolean("sett_savesilently", false);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_savesilently", isChecked);
					}
					catch (Exception e) {}
				}
			});

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);
						boolean currentValue = switchButton.isChecked();
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});

			layoutGroup.addView(layout);
		}			

		// ------------------------------------------------------------------------

		{
			View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);

			TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(R.string.start_on_boot);

			SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

			// Only the stored flag changes here; nothing in this method registers for boot.
			boolean currentValue = prefs.getBoolean("sett_startonboot", false);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_startonboot", isChecked);
					}
					catch (Exception e) {}
				}
			});

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);
						boolean currentValue = switchButton.isChecked();
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});

			layoutGroup.addView(layout);
		}

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// ------------------------------------------------------------------------
		
		// Layout section
		TextView tv = viewFactory.createHeader(h(), h().getString(R.string.layout));
		
		// Making the header focusable in touch mode lets it take the first focus instead of a
		// spinner or text field lower down.
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		
		// this focusable header takes the initial focus
		layoutGroup.addView(tv);
		
		// ------------------------------------------------------------------------
		
		// Theme
		layoutGroup.addView(viewFactory.createLabel(h(), h().getString(R.string.theme)));

		// Names and values are added in pairs, the name first. A failing lookup throws before
		// either add of its pair, so the two lists always keep the same length.
		ArrayList<String> displayNames = new ArrayList<String>();
		ArrayList<String> displayValues = new ArrayList<String>();

		try {
			displayNames.add(h().getString(R.string._default));
			displayValues.add("default");

			displayNames.add(h().getString(R.string.color_grey));
			displayValues.add("dark_grey_1");

			displayNames.add(h().getString(R.string.color_red));
			displayValues.add("light_red_1");
			
			displayNames.add(h().getString(R.string.color_green));
			displayValues.add("light_green_1");
			
			displayNames.add(h().getString(R.string.color_orange));
			displayValues.add("light_orange_1");

			displayNames.add(h().getString(R.string.color_blackandwhite));
			displayValues.add("light_bw_1");
			
			displayNames.add(h().getString(R.string.color_pink));
			displayValues.add("light_pink_1");
			
			displayNames.add(h().getString(R.string.color_yellow));
			displayValues.add("light_yellow_1");
			
			displayNames.add(h().getString(R.string.color_purple));
			displayValues.add("light_purple_1");

			displayNames.add(h().getString(R.string.color_brown));
			displayValues.add("light_brown_1");
			
		}catch (Exception e) {}
		catch (Error e) {}

		// The arrays replace the fields so the selection listener below, which runs later, matches
		// against the lists just built.
		themeNames = displayNames.toArray(new String[0]);
		themeValues = displayValues.toArray(new String[0]);

		// The spinner shows the names; the value stored for a choice is found through the name
		// array.
		Spinner spinner = viewFactory.createSpinner(h(), themeNames);
		layoutGroup.addView(spinner);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
				try {
					// The selected view's text is matched against the names, and the first equal
					// name picks the value, so names must be unique. Spinner also reports its
					// initial selection to this listener after layout, so the preselected value is
					// written back once on open.
					TextView t = (TextView) p2;
					for (int i=0; i<themeNames.length; i++) {
						if (themeNames[i].equals(t.getText())) {
							String internalName = themeValues[i];
							prefs.putString("settings_themetype", internalName);
							break;
						}
					}
				}
				catch (Exception e) {}
			}
			public final void onNothingSelected(AdapterView<?> p1) {}
		});	

		// preselect the current value.
		try {
			// A stored value missing from the list, including the default empty string, matches
			// nothing and leaves index 0, "default", selected; the initial selection callback then
			// stores "default".
			for (int i=0; i<themeValues.length; i++) {
				if (themeValues[i].equals(prefs.getString("settings_themetype", ""))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception e) {}
		
		// ------------------------------------------------------------------------
		
		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// ------------------------------------------------------------------------

		// language
		layoutGroup.addView(viewFactory.createLabel(h(), h().getString(R.string.language)));

		// Fresh lists are built for languages; the theme arrays already hold copies of the old
		// ones.
		displayNames = new ArrayList<String>();
		displayValues = new ArrayList<String>();

		// add languages
		try {
			// Automatic
			displayNames.add(getString(R.string.auto));
			displayValues.add("auto");

			// Each display name is the upper-case code before the localized language name, and the
			// stored value is the locale code used as the key.
			displayNames.add("AR: " + getString(R.string.lang_ar));
			displayValues.add("ar");

			displayNames.add("CS: " + getString(R.string.lang_cs));
			displayValues.add("cs");
			
			displayNames.add("DA: " + getString(R.string.lang_da));
			displayValues.add("da");
			
			displayNames.add("DE: " + getString(R.string.lang_de));
			displayValues.add("de");
			
			displayNames.add("EN: " + getString(R.string.lang_en));
			displayValues.add("en");
			
			displayNames.add("EN_GB: " + getString(R.string.lang_en_gb));
			displayValues.add("en_GB");
			
			displayNames.add("ES: " + getString(R.string.lang_es));
			displayValues.add("es");
			
			displayNames.add("ES_ES: " + getString(R.string.lang_es_es));
			displayValues.add("es_ES");
			
			displayNames.add("FI: " + getString(R.string.lang_fi));
			displayValues.add("fi");
			
			displayNames.add("FR: " + getString(R.string.lang_fr));
			displayValues.add("fr");

			displayNames.add("HI: " + getString(R.string.lang_hi));
			displayValues.add("hi");
			
			displayNames.add("HU: " + getString(R.string.lang_hu));
			displayValues.add("hu");
			
			displayNames.add("IN: " + getString(R.string.lang_in));
			displayValues.add("in");

			displayNames.add("IT: " + getString(R.string.lang_it));
			displayValues.add("it");
			
			displayNames.add("IW: " + getString(R.string.lang_iw));
			displayValues.add("iw");
			
			displayNames.add("JA: " + getString(R.string.lang_ja));
			displayValues.add("ja");

			displayNames.add("KO: " + getString(R.string.lang_ko));
			displayValues.add("ko");

			displayNames.add("MS: " + getString(R.string.lang_ms));
			displayValues.add("ms");

			displayNames.add("NO: " + getString(R.string.lang_no));
			displayValues.add("no");

			displayNames.add("NL: " + getString(R.string.lang_nl));
			displayValues.add("nl");

			displayNames.add("PL: " + getString(R.string.lang_pl));
			displayValues.add("pl");

			displayNames.add("PT: " + getString(R.string.lang_pt));
			displayValues.add("pt");

			displayNames.add("PT_PT: " + getString(R.string.lang_pt_pt));
			displayValues.add("pt_PT");

			displayNames.add("RO: " + getString(R.string.lang_ro));
			displayValues.add("ro");

			displayNames.add("RU: " + getString(R.string.lang_ru));
			displayValues.add("ru");

			displayNames.add("SK: " + getString(R.string.lang_sk));
			displayValues.add("sk");

			displayNames.add("SV: " + getString(R.string.lang_sv));
			displayValues.add("sv");

			displayNames.add("TH: " + getString(R.string.lang_th));
			displayValues.add("th");

			displayNames.add("TR: " + getString(R.string.lang_tr));
			displayValues.add("tr");

			displayNames.add("VI: " + getString(R.string.lang_vi));
			displayValues.add("vi");

			displayNames.add("ZH_CN: " + getString(R.string.lang_zh_cn));
			displayValues.add("zh_CN");

			displayNames.add("zh_TW: " + getString(R.string.lang_zh_tw));
			displayValues.add("zh_TW");
				
		}
		catch (Exception e) {}

		// Create list type arrays
		try {
			// These replace the one-entry defaults declared on the field, so the spinner and its
			// listener see the full list.
			languageNames = displayNames.toArray(new String[0]);
			languageValues = displayValues.toArray(new String[0]);
		}
		catch (Exception e) {}

		spinner = viewFactory.createSpinner(h(), languageNames);
		layoutGroup.addView(spinner);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
				try {
					TextView t = (TextView) p2;
					for (int i=0; i<languageNames.length; i++) {
						if (languageNames[i].equals(t.getText())) {
							String internalName = languageValues[i];
							prefs.putString("sett_language1", internalName);
							break;
						}
					}
				}
				catch (Exception e) {}
			}
			public final void onNothingSelected(AdapterView<?> p1) {}
		});

		// preselect the current value.
		try {
			for (int i=0; i<languageValues.length; i++) {
				// With nothing stored, the default "auto" selects index 0.
				if (languageValues[i].equals(prefs.getString("sett_language1", "auto"))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception e) {}
		
		// ------------------------------------------------------------------------

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));

		// ------------------------------------------------------------------------

		// Screenshot adjustments
		tv = viewFactory.createHeader(h(), h().getString(R.string.screenshot_adjustments));
		layoutGroup.addView(tv);
		
		// switch colors
		layoutGroup.addView(viewFactory.createLabel(h(), getString(R.string.switch_colors)));
		
		// The names were rebuilt with localized color words above, in the same order as
		// switchColorValues.
		spinner = viewFactory.createSpinner(h(), switchColorNames);
		layoutGroup.addView(spinner);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
				try {
					TextView t = (TextView) p2;
					for (int i=0; i<switchColorNames.length; i++) {
						if (switchColorNames[i].equals(t.getText())) {
							String value = switchColorValues[i];
							prefs.putString("sett_screenshot_switchcolors", value);
							break;
						}
					}
				}
				catch (Exception e) {}
			}
			public final void onNothingSelected(AdapterView<?> p1) {}
		});

		// preselect the current value.
		try {
			// The empty default matches "Nothing" at index 0.
			for (int i=0; i<switchColorValues.length; i++) {
				if (switchColorValues[i].equals(prefs.getString("sett_screenshot_switchcolors", ""))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception e) {}
		
		// ------------------------------------------------------------------------
		
		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// rotate
		layoutGroup.addView(viewFactory.createLabel(h(), getString(R.string.rotate)));
		
		spinner = viewFactory.createSpinner(h(), rotateNames);
		layoutGroup.addView(spinner);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
				try {
					TextView t = (TextView) p2;
					for (int i=0; i<rotateNames.length; i++) {
						if (rotateNames[i].equals(t.getText())) {
							int value = rotateValues[i];
							prefs.putInt("sett_screenshot_rotate", value);
							break;
						}
					}
				}
				catch (Exception e) {}
			}
			public final void onNothingSelected(AdapterView<?> p1) {}
		});

		// preselect the current value.
		try {
			for (int i=0; i<rotateValues.length; i++) {
				// Values are compared as ints; an unlisted stored angle leaves index 0, "Nothing",
				// selected.
				if (rotateValues[i] == prefs.getInt("sett_screenshot_rotate", 0)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception e) {}
		
		// ------------------------------------------------------------------------
		
		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// date and time
		{
			View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);

			TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(getString(R.string.date_and_time));

			SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

			// Defaults to false.
			boolean currentValue = prefs.getBoolean("sett_screenshot_text_datetime", false);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_screenshot_text_datetime", isChecked);
					}
					catch (Exception e) {}
				}
			});

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);
						boolean currentValue = switchButton.isChecked();
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});

			layoutGroup.addView(layout);
		}
		
		// ------------------------------------------------------------------------
		
		if (methodFound == 1) {
			
			// Everything in this block, the timeout spinner and the countdown row, exists only
			// when a capture method was found and picked.
			layoutGroup.addView(viewFactory.createDivider(h()));
			
			// timeout
			layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.timeout)));

			// The stored value is a number of seconds from timeoutValues, for example "15 seconds"
			// at index 7 stores 15.
			spinner = viewFactory.createSpinner(h(), timeoutNames);
			layoutGroup.addView(spinner);
			spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
					try {
						TextView t = (TextView) p2;
						for (int i=0; i<timeoutNames.length; i++) {
							if (timeoutNames[i].equals(t.getText())) {
								int value = timeoutValues[i];
								prefs.putInt("sett_timeout", value);
								
								try {
									// show/hide
									if (countdownView != null) {
										// The countdown row is hidden for a zero timeout and shown
										// for any other. countdownView is assigned below, after
										// this listener is attached, but Spinner delivers its
										// first selection only after layout, when the field is
										// already set.
										if (value == 0) {
											countdownView.setVisibility(View.GONE);
										}
										else {
											countdownView.setVisibility(View.VISIBLE);
										}
									}
								}
								catch (Exception e) {}
								break;
							}
						}
					}
					catch (Exception e) {}
				}
				public final void onNothingSelected(AdapterView<?> p1) {}
			});
			// preselect the current value.
			try {
				// A stored timeout not in the list, such as 7, leaves index 0, "0 seconds",
				// selected, and the initial callback then stores 0.
				for (int i=0; i<timeoutValues.length; i++) {
					if (timeoutValues[i] == prefs.getInt("sett_timeout", 0)) {
						spinner.setSelection(i);
						break;
					}
				}
			}
			catch (Exception e) {}
			
			// show/hide
			countdownView = inflater.inflate(R.layout.part_textviewswitch2, container, false);
			
			// Unlike the other switch rows, this row has no click handler of its own, so only the
			// switch itself toggles it.
			TextView tv2 = (TextView) countdownView.findViewById(R.id.Text01);
			tv2.setText(R.string.countdown);
			
			final SwitchCompat switchButton = (SwitchCompat) countdownView.findViewById(R.id.Switch01);
			
			// Defaults to true.
			boolean currentValue = prefs.getBoolean("sett_countdown", true);
			switchButton.setChecked(currentValue);
			
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_countdown", isChecked);
					}
					catch (Exception e) {}
				}
			});

			layoutGroup.addView(countdownView);
			
			// hide the view if necessary
			try {
				// Hides the row at once when the stored timeout is 0, matching what the spinner
				// listener does on later changes.
				if (prefs.getInt("sett_timeout", 0) == 0) {
					countdownView.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {}
			
		}
		
		// ------------------------------------------------------------------------

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));

		// Screenshot storage
		tv = viewFactory.createHeader(h(), h().getString(R.string.storage));
		layoutGroup.addView(tv);

		// ------------------------------------------------------------------------

		{
			View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
			TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(R.string.custom);

			SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);
			// Defaults to true, so the custom folder and filename fields are visible on a new
			// install.
			boolean currentValue = prefs.getBoolean("sett_save_custom", true);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_save_custom", isChecked);
					}
					catch (Exception e) {}

					// show hide custom folder choose menu
					try {
						// The same switch that stores the flag shows or hides the whole
						// custom-folder section built below.
						if (isChecked) {
							customFolderLayout.setVisibility(View.VISIBLE);
						}
						else {
							customFolderLayout.setVisibility(View.GONE);
						}
					}
					catch (Exception e) {}
				}
			});

			layoutGroup.addView(layout);

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01); 
						boolean currentValue = switchButton.isChecked();
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});
		}
		
		// hide the custom folder items when custom mode is off
		try {
			// Applies the stored state before the section is added, since the change listener
			// fires only on later changes.
			if (!prefs.getBoolean("sett_save_custom", true)) {
				customFolderLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {}

		// ------------------------------------------------------------------------

		// this layout is hidden while the custom switch above is off
		customFolderLayout.addView(viewFactory.createDivider(h()));

		// Save Location
		customFolderLayout.addView(viewFactory.createLabel(h(), h().getString(R.string.save_location)));

		// The save-folder row: a text field with a Browse button next to it.
		View layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);

		folderEdit = (EditText) layout.findViewById(R.id.EditText01);

		// The field starts with the folder ConfigUtils.getSaveFolder() reports; typed edits are
		// stored only in onDestroy().
		String ssdir = ConfigUtils.getSaveFolder(h(), prefs);

		folderEdit.setText(ssdir);

		Button b = (Button) layout.findViewById(R.id.Button01);
		b.setText(R.string.browse);
		// BrowseClickListener fills folderEdit with the chosen folder but does not store
		// "sett_ssdir" itself.
		b.setOnClickListener(new BrowseClickListener());

		customFolderLayout.addView(layout);

		// ------------------------------------------------------------------------

		customFolderLayout.addView(viewFactory.createDivider(h()));
		customFolderLayout.addView(viewFactory.createLabel(h(), h().getString(R.string.filename)));

		layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);

		filenameEdit = (EditText) layout.findViewById(R.id.EditText01);

		// Default pattern for new installs. The field is saved back as typed in onDestroy().
		filenameEdit.setText(prefs.getString("sett_ssfilename", "%year%_%month%_%day%_%hour%.%minute%.%second%"));

		// The Help button previews the current pattern and lists every placeholder with its value
		// for the current moment.
		Button button_s = (Button) layout.findViewById(R.id.Button01);
		button_s.setText(R.string.help);
		button_s.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The preview uses the field as typed, not the stored pattern, so unsaved edits
				// can be checked before leaving.
				String filename = filenameEdit.getText().toString();

				try {
					Calendar cal = Calendar.getInstance();

					// incremental counter
					int tagValue2 = prefs.getInt("sett_incrementalcounter", 0) + 1;
					// The counter shown is the stored value plus one, for example 4 stored gives
					// 5, and nothing is written back; the format default "png" matches the one
					// used by the image format spinner.
					String fmt = prefs.getString("sett_imageformat", "png");
					// ConfigUtils.fileName() expands the placeholders with this calendar, counter
					// and format.
					filename = ConfigUtils.fileName(filename, cal, tagValue2, fmt);

					// information

					String information = "";
					information += getString(R.string.filename) + ":\n";
					information += filename + "\n\n";
					information += "%year% - " + DeviceUtils.padLeft("" + cal.get(Calendar.YEAR), "0", 4) + '\n';
					// Calendar.MONTH counts from 0, so one is added; March gives 2 and is shown as
					// 3, padded to two digits.
					information += "%month% - " + DeviceUtils.padLeft("" + (cal.get(Calendar.MONTH) + 1), "0", 2) + '\n';
					information += "%day% - " + DeviceUtils.padLeft("" + cal.get(Calendar.DAY_OF_MONTH), "0", 2) + '\n';
					information += "%hour% - " + DeviceUtils.padLeft("" + cal.get(Calendar.HOUR_OF_DAY), "0", 2) + '\n';
					information += "%minute% - " + DeviceUtils.padLeft("" + cal.get(Calendar.MINUTE), "0", 2) + '\n';
					information += "%second% - " + DeviceUtils.padLeft("" + cal.get(Calendar.SECOND), "0", 2) + '\n';
					// Day of year and milliseconds are padded to 3 digits and the year to 4; the
					// other fields use 2.
					information += "%dayofyear% - " + DeviceUtils.padLeft("" + cal.get(Calendar.DAY_OF_YEAR), "0", 3) + '\n';
					information += "%millisecond% - " + DeviceUtils.padLeft("" + cal.get(Calendar.MILLISECOND), "0", 3) + '\n';
					information += "%weekofyear% - " + DeviceUtils.padLeft("" + cal.get(Calendar.WEEK_OF_YEAR), "0", 2) + '\n';
					information += "%incrementalcounter% - " + tagValue2;
					
					// Any failure while building the preview is caught, so the button then does
					// nothing.
					DeviceUtils.showInfo(h(), getString(R.string.information), information);
				}
				catch (Exception e) {}
			}
		});

		customFolderLayout.addView(layout);

		// ------------------------------------------------------------------------

		layoutGroup.addView(customFolderLayout);

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// ------------------------------------------------------------------------
		
		// Image format
		layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.image_format)));

		// The chosen value is stored as "sett_imageformat", which the filename preview and capture
		// detection also read.
		spinner = viewFactory.createSpinner(h(), formatNames);
		layoutGroup.addView(spinner);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
				try {
					TextView t = (TextView) p2;
					for (int i=0; i<formatNames.length; i++) {
						if (formatNames[i].equals(t.getText())) {
							String internalName = formatValues[i];
							prefs.putString("sett_imageformat", internalName);
							break;
						}
					}
				}
				catch (Exception e) {}
			}
			public final void onNothingSelected(AdapterView<?> p1) {}
		});

		// preselect the current value.
		try {
			for (int i=0; i<formatValues.length; i++) {
				// With nothing stored, the default "png" selects index 1, "PNG", not "Auto".
				if (formatValues[i].equals(prefs.getString("sett_imageformat", "png"))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		catch (Exception e) {}
		
		// ------------------------------------------------------------------------

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));

		// ------------------------------------------------------------------------

		// Notification
		layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.notification)));
		
		// Toast
		{
			// The inflated row is assigned to the shared layout variable, which is no longer
			// needed for the filename row after it was added.
			layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);

			final TextView text = (TextView) layout.findViewById(R.id.Text01);
			text.setText(R.string.toast);

			// Kept final so the row click handler can flip this switch directly instead of looking
			// it up again.
			final SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

			// Defaults to false.
			boolean currentValue = prefs.getBoolean("sett_notification_toast", false);
			switchButton.setChecked(currentValue);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						prefs.putBoolean("sett_notification_toast", isChecked);
					}
					catch (Exception e) {}
				}
			});

			// clicking on layout should toggle button
			layout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						boolean currentValue = switchButton.isChecked(); 
						switchButton.setChecked(!currentValue);
					}
					catch (Exception e) {}
					catch (Error e) {}
				}
			});

			layoutGroup.addView(layout);
		}
		
		// ------

		try {
			// The vibrate row is shown only when a method was found and the stored capture type
			// differs from "noroot5"; the default type "noroot16" counts as different.
			if (prefs.getInt("screenshotmethodfound", -1) == 1 && !prefs.getString("sett_capturemethod_type", "noroot16").equals("noroot5")) {
				layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);

				final TextView text = (TextView) layout.findViewById(R.id.Text01);
				text.setText(R.string.vibrate);

				final SwitchCompat switchButton = (SwitchCompat) layout.findViewById(R.id.Switch01);

				// Defaults to true.
				boolean currentValue = prefs.getBoolean("sett_notification_vibrate", true);
				switchButton.setChecked(currentValue);
				switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							prefs.putBoolean("sett_notification_vibrate", isChecked);
						}
						catch (Exception e) {}
					}
				});

				// clicking on layout should toggle button
				layout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						try {
							boolean currentValue = switchButton.isChecked(); 
							switchButton.setChecked(!currentValue);
						}
						catch (Exception e) {}
						catch (Error e) {}
					}
				});

				layoutGroup.addView(layout);
			}
		}
		catch (Exception e) {}
		
		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		{
			layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.other)));
			
			// The reset row clears a fixed set of stored flags back to false.
			layout = inflater.inflate(R.layout.part_textviewbutton1, container, false);

			tv = (TextView) layout.findViewById(R.id.TextView01);
			tv.setText(getString(R.string.don_t_show_again));

			Button b2 = (Button) layout.findViewById(R.id.Button01);
			b2.setText(R.string.reset);
			b2.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						// Each flag is cleared in its own try, so one failing write does not skip
						// the rest or the confirmation toast.
						prefs.putBoolean("mssg_dodel3fe", false);
					}
					catch (Exception e) {}
					
					try {
						prefs.putBoolean("mssg_sendeertre", false);
					}
					catch (Exception e) {}
					
					try {
						prefs.putBoolean("mssg_zipnamesdfo4t4", false);
					}
					catch (Exception e) {}
					
					try {
						prefs.putBoolean("mssg_icssdahu3", false);
					}
					catch (Exception e) {}
					
					try {
						prefs.putBoolean("set_shake_ewhjifu4", false);
					}
					catch (Exception e) {}
					
					try {
						prefs.putBoolean("set_folderlistener_w4tr3", false);
					}
					catch (Exception e) {}
					
					try {
						// Shown after all six writes have been tried, whether or not each one
						// succeeded.
						Toast.makeText(h(), getString(R.string.done) + "!", Toast.LENGTH_SHORT).show();
					}
					catch (Exception e) {}

				}
			});

			layoutGroup.addView(layout);
		}

		// divider
		layoutGroup.addView(viewFactory.createDivider(h()));
		
		// ------------------------------------------------------------------------
		
		// screenshot method
		{
			// screenshot method
			layoutGroup.addView(viewFactory.createHeader(h(), h().getString(R.string.screenshot_method)));
			
			layout = inflater.inflate(R.layout.part_textviewbutton1, container, false);

			// Kept in a field so a later detection can update this text in place.
			methodText = (TextView) layout.findViewById(R.id.TextView01);

			// append "(root)" if it's a root method
			String rootText = "";
			// The stored capture type defaults to "noroot16"; " (root)" is appended when
			// DeviceUtils.isRootMethod() reports it as one.
			if (DeviceUtils.isRootMethod(prefs.getString("sett_capturemethod_type", "noroot16"))) {
				rootText = " (root)";
			}

			methodText.setText(getString(R.string.method) + " " + DeviceUtils.getMethodName(prefs.getString("sett_capturemethod_type", "noroot16")) + rootText);

			Button b2 = (Button) layout.findViewById(R.id.Button01);
			b2.setText(R.string.detect);
			b2.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					try {
						// Starts the background scan; its results come back later as a dialog, not
						// through this call.
						detectCaptureMethod();
					}
					catch (Exception e) {}
				}
			});

			layoutGroup.addView(layout);
		}

		// ------------------------------------------------------------------------
		
		layoutGroup.setPadding(DeviceUtils.dpToPx(h(), 5), DeviceUtils.dpToPx(h(), 5), DeviceUtils.dpToPx(h(), 5), DeviceUtils.dpToPx(h(), 5));

		// ------------------------------------------------------------------------

		// banner view
		LinearLayout bannerLayout = viewFactory.createContainer(h());
		// Zero weight and wrap-content height keep the banner at its own height below the weighted
		// scroll view.
		LayoutParams bannerParams = new LayoutParams(matchWidth, LayoutParams.WRAP_CONTENT, 0f);
		bannerLayout.setLayoutParams(bannerParams);
		
		// banner ads are only on main settings page (not dialog)
		try {
			// The banner is loaded only outside dialog mode, and the lifecycle callbacks below
			// skip pause, resume and destroy under the same condition.
			if (!isDialog) {
				bannerAds.loadBanner(h(), bannerLayout, "banner_bottom_settingspage");
				bannerAds.showBanner();
			}
		}
		catch (Exception e) {}
		
		layoutMain.addView(bannerLayout);
		
		// The main container is returned even if the banner failed to load; the empty banner
		// container stays at the bottom.
		return layoutMain;
	}
	
	/**
	 * One working capture method from a detection run: its id, the size of the file it wrote in
	 * bytes, and how long the capture took in milliseconds.
	 */
	public final class CaptureCandidate {
		public CaptureCandidate(String method, long fileSize, long durationMs) {
			this.method = method;
			this.fileSize = fileSize;
			this.durationMs = durationMs;
		}
		
		String method = "";
		
		long fileSize = 0; 
		long durationMs = 0;
	}
	
	/**
	 * Shared by the scan thread and the UI runnables it posts: captureIds is every method id,
	 * processedIds those tried so far for progress, and captureCandidates those that gave a usable
	 * image.
	 */
	ArrayList<String> captureIds = new ArrayList<String>();
	ArrayList<String> processedIds = new ArrayList<String>();
	ArrayList<CaptureCandidate> captureCandidates = new ArrayList<CaptureCandidate>();
	
	/**
	 * Sends a settings-update broadcast naming what changed, for example "notificationicon", and
	 * only while DeviceUtils reports the capture service as running.
	 */
	public final void notifySettingsChanged(String what) {
		try {
			if (DeviceUtils.isCaptureServiceRunning(h())) {
	            // The action is the package name from AppInfo plus ".action", so it reaches
	            // receivers of this app's own action.
	            Intent intent = new Intent(AppInfo.packageName(h(), "current") + ".action");
	            intent.putExtra("type", "updatesettings");
	            intent.putExtra("what", what);
	            intent.putExtra("req_from", "settings");
	            h().sendBroadcast(intent);
			}
		}
		catch (Exception e) {}
    }
	
	/**
	 * Pauses the banner before the fragment pauses, but only when the banner was loaded, that is
	 * outside dialog mode.
	 */
	@Override
	public final void onPause() {
		try {
			if (bannerAds != null && !isDialog) {
				bannerAds.pause();
			}
		}
		catch (Exception e) {}
		
		super.onPause();
	}
	
	/**
	 * Resumes the banner after the fragment resumes, under the same dialog-mode check.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		try {
			if (bannerAds != null && !isDialog) {
				bannerAds.resume();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Saves the two text fields, asks the "start" fragment to apply settings, then releases
	 * helpers. The order matters because the saves need prefs, which the cleanup sets to null.
	 */
	@Override
	public final void onDestroy() {
		// destroy ads
		try {
			if (bannerAds != null && !isDialog) {
				bannerAds.destroyBanner();
			}
		}
		catch (Exception e) {}
		
		// save screenshot folder path
		try {
			// The path is stored only if it exists or mkdirs() creates it and it is writable;
			// otherwise the previous stored path is kept.
			String ssdir = folderEdit.getText().toString();

			// A trailing slash is added so later file names can be joined directly, for example
			// "/sdcard/Shots" becomes "/sdcard/Shots/".
			if (!ssdir.endsWith("/")) {ssdir += "/";}

			File file = new File(ssdir);

			if (!file.exists()) {file.mkdirs();}

			if (file.exists() && file.canWrite()) {prefs.putString("sett_ssdir", ssdir);}
		}
		catch (Exception e) {}
		catch (Error e) {}
		
		// save filename
		try {
			// Stored as typed, so an emptied field stores an empty pattern.
			String value = filenameEdit.getText().toString();
			prefs.putString("sett_ssfilename", value);
		}
		catch (Exception e) {}
		catch (Error e) {}
		
		// apply changes
		try {
			// Only when the activity is a viewStart1 is the fragment tagged "start" looked up,
			// cast to SettingsFragment2 and told to apply the changes.
			if (h() instanceof viewStart1) {
				((SettingsFragment2) h().getSupportFragmentManager().findFragmentByTag("start")).applySettingsChanges();
			}
		}
		catch (Exception e) {}
		catch (Error e) {}
		
		// clean up; an Error stops the rest
		try {
			// release the references to prevent a leak
			viewFactory = null;

			// Each release sits in its own try so one failing release does not stop the others;
			// the outer try catches only Error.
			try {
				folderBrowser.release();
			}
			catch (Exception e) {}

			folderBrowser = null;
			prefs = null;
			
			try {
				progressDialog.release();
			}
			catch (Exception e) {}
			
			progressDialog = null;
			
			try {
				bannerAds.release();
			}
			catch (Exception e) {}

			bannerAds = null;
			
			// dialog
			browseDialog = null;
		}
		catch (Error e) {}
		
		// Runs after every step above, whether or not they failed.
		super.onDestroy();
	}
	
	/**
	 * Dismissing the dialog dismisses the fragment itself through DialogFragment.dismiss().
	 */
	@Override
	public final void onDismiss(final DialogInterface dialog){
		super.dismiss();
	}

	/**
	 * Starts a scan thread that captures with every method id into the test folder, keeps the
	 * non-blank results, and then shows either a pick-list of them or a nothing-found message.
	 * Calling it again replaces the current run.
	 */
	public final void detectCaptureMethod() {
		// Resets the progress to 0 of 0 and shows the dialog before the thread starts, so a cancel
		// during the wait for a previous run is also seen.
		progressDialog.setProgress(0, 0);
		progressDialog.show();
		
		// A run cancelled while its capture was still going ends before this one starts, and stops
		// once it sees that it is no longer scanThread.
		final Thread previous = scanThread;
		scanThread = new Thread(new Runnable() {
			public final void run() {
				try {
					// Joining the previous run keeps two scans from writing the same test files or
					// clearing the shared lists while the other uses them.
					if (previous != null) previous.join();
					
					// Every run writes into the test folder that ConfigUtils.getTestFolder()
					// returns, not the user's save folder.
					String saveDir = ConfigUtils.getTestFolder(h(), prefs);
					
					String ssdir = saveDir;
					
					File f;
					
					f = new File(ssdir);
					SizeFormatter.prepareFolder(f);

					// The shared lists are cleared before the new ids are loaded, so progress
					// starts again at zero.
					processedIds.clear();

					captureIds.clear();

					captureCandidates.clear();

					// get a list of "capture_method" ids
					captureIds = CaptureUtils.getMethodIds();
					
					// Progress updates are posted to the UI thread, since the dialog may only be
					// touched there.
					h().runOnUiThread(new Runnable() {
						public final void run() {
							try {
								progressDialog.setProgress(processedIds.size(), captureIds.size());
							}
							catch (Exception e) {}
						}
					});

					// iterate through all capture ids, capture and save it
					for (String methodId : captureIds) {
						// file name
						String filename = methodId + ".png";
						
						// Wall-clock time around the capture gives the duration shown for each
						// candidate.
						long start = new Date().getTime();
						
						// take screenshot
						final String[] returnValues = CaptureUtils.takeScreenshot(h(), methodId, ssdir, filename, prefs.getString("sett_imageformat", "png"), null);

						long end = new Date().getTime();
						
						// is it successful?
						if (returnValues != null && returnValues[0].equals("ok")) {
							// A capture counts only if the returned array is non-null and its
							// first entry is "ok"; the image is then loaded at most 100 dp square.
							Bitmap bitmap = null;

							// a capture can succeed with a blank image, so load the file to check it
							bitmap = ConfigUtils.loadBitmap(ssdir + filename, DeviceUtils.dpToPx(h(), 100), DeviceUtils.dpToPx(h(), 100));

							if (bitmap != null && !ConfigUtils.isBlank(bitmap)) {
								// The file size comes from the written file, and the duration is
								// end minus start, for example 1250 ms.
								CaptureCandidate c = new CaptureCandidate(methodId, new File(ssdir + filename).length(), end - start);

								captureCandidates.add(c);

							}

							// clean up bitmap memory
							if (bitmap != null) {
								// Only the small check image is recycled; the file stays on disk
								// for the pick-list thumbnail.
								try {
									bitmap.recycle();
								}
								catch (Exception e) {}
							}
						}

						// increment
						processedIds.add(methodId);
						
						// progress
						h().runOnUiThread(new Runnable() {
							public final void run() {
								try {
									// After each method the loop stops if the progress dialog was
									// cancelled or another run replaced scanThread.
									progressDialog.setProgress(processedIds.size(), captureIds.size());
								}
								catch (Exception e) {}
							}
						});

						// stop if requested
						if (!progressDialog.isRunning() || scanThread != Thread.currentThread()) {break;}
					}

					// finished without being cancelled?
					if (progressDialog.isRunning() && scanThread == Thread.currentThread()) {

						// The same test as the loop's stop check, so a cancelled or replaced run
						// shows no result dialog and changes no stored state.
						h().runOnUiThread(new Runnable() {
							public final void run() {
								try {
									// Candidates are listed in the order they were found, so the
									// tapped position indexes captureCandidates directly.
									if (captureCandidates.size() > 0) {
										// create custom list view
										List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

										// add all candidates to list
										for (CaptureCandidate c : captureCandidates) {

											// The thumbnail is reloaded from the file this run
											// wrote for the method, at most 50 dp square.
											String filename = ConfigUtils.getTestFolder(h(), prefs) + c.method + ".png";

											// append "(root)" if it's a root method
											String rootText = "";
											if (DeviceUtils.isRootMethod(c.method)) {
												rootText = " (root)";
											}

											Map<String, Object> data = new HashMap<String, Object>();
											data.put("line1", getString(R.string.method) + " " + DeviceUtils.getMethodName(c.method) + rootText);
											// The duration is shown in seconds with a fraction,
											// for example 1250 ms becomes "1.25", followed by the
											// file size from SizeFormatter.
											data.put("line2", ((c.durationMs / 1000.0)) + " " + getString(R.string.seconds) + " (" + SizeFormatter.format(c.fileSize) + ")");

											data.put("img", ConfigUtils.loadBitmap(filename, DeviceUtils.dpToPx(h(), 50), DeviceUtils.dpToPx(h(), 50)));

											values.add(data);

										}

										// Each row binds line1 and line2 to the two text views and
										// img to the image view of the list_img_txt2 layout.
										SimpleAdapter adapter = new SimpleAdapter(h(), values, R.layout.list_img_txt2,
												new String[] { "line1", "line2", "img" }, new int[] { R.id.text1, R.id.text2, R.id.img });

										adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
											public final boolean setViewValue(View view, Object data, String textRepresentation) {
												try {
													// Bitmaps are set on image views here and true is
													// returned; any other value falls back to the
													// adapter's default binding.
													if ((view instanceof ImageView) & (data instanceof Bitmap)) {
														ImageView iv = (ImageView) view;
														Bitmap bm = (Bitmap) data;
														iv.setImageBitmap(bm);

														return true;
													}
												}
												catch (Exception e) {}

												return false;
											}
										});

										// Create the dialog with the adapter
										AlertDialog.Builder alert = new AlertDialog.Builder(h());
										alert.setTitle(R.string.select);
										alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
											public final void onClick(DialogInterface dialog, int item) {
												try {
													// Storing the method also sets
													// "screenshotmethodfound" to 1 and updates the
													// visible method text.
													CaptureCandidate c = captureCandidates.get(item);
													prefs.putString("sett_capturemethod_type", c.method);

													// append "(root)" if it's a root method
													String rootText = "";
													if (DeviceUtils.isRootMethod(c.method)) {
														rootText = " (root)";
													}

													// display the selected method on screen
													methodText.setText(getString(R.string.method) + " " + DeviceUtils.getMethodName(c.method) + rootText);
													// The timeout and vibrate rows only show when this
													// is 1, but onCreateView() reads it only while
													// building the view. They therefore appear only
													// after the settings view is rebuilt.
													prefs.putInt("screenshotmethodfound", 1);
												}
												catch (Exception e) {}
											}
										});
										alert.show();

									}
									else {
										// nothing could be found

										// remember that no method was available
										try {
											// A 0 here records that detection ran and found
											// nothing; onCreateView() then adds no timeout
											// section.
											prefs.putInt("screenshotmethodfound", 0);
										}
										catch (Exception ex1) {}

										// information
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											// On Ice Cream Sandwich and later the message adds
											// formatted guidance texts after the nothing-found
											// line.
											String info = "";
											info += DeviceUtils.formatText(h(), h().getString(R.string.nothing_found));
											info += "\n\n";
											info += DeviceUtils.formatText(h(), h().getString(R.string.ics_howto_take_screenshot_txt));
											info += "\n\n";
											info += DeviceUtils.formatText(h(), h().getString(R.string.only_works_if_capture_service_started));
											DeviceUtils.showInfo(h(), h().getString(R.string.information), info);
										}
										else {
											String info = "";
											info += h().getString(R.string.no_capture_method_found_txt);

											// formatted
											info = DeviceUtils.formatText(h(), info);

											// On older versions the message offers Contact and
											// Uninstall buttons, both handled by
											// SettingsFragment2.
											AlertDialog.Builder b2 = new AlertDialog.Builder(h());
											b2.setTitle(h().getString(R.string.information));
											b2.setMessage(info);
											b2.setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog, int which) {
													SettingsFragment2.contactByEmail(h());
												}
											});
											b2.setNegativeButton(R.string.uninstall, new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog, int which) {
													SettingsFragment2.uninstallApp(h());
												}
											});
											b2.setCancelable(true);

											AlertDialog dlg = b2.create();
											dlg.show();
										}

									}
								}
								catch (Exception e) {}

							}
						});

					}

				}
				catch (Exception e) {}

				// This sits outside the main try, so the progress dialog is dismissed even when
				// the scan throws partway through; a replaced run leaves the new run's dialog.
				try {
					// Only the current run dismisses the dialog, because after a replacement the
					// dialog belongs to the newer run.
					if (scanThread == Thread.currentThread()) h().runOnUiThread(new Runnable() {
						public final void run() {
							try {
								progressDialog.dismiss();
							}
							catch (Exception e) {}
						}
					});
				}
				catch (Exception e) {}
			}
		});

		// The thread starts right away; this method returns at once and the rest happens on the
		// thread and in posted runnables.
		scanThread.start();
	}
	
	/**
	 * Opens a folder browser dialog that starts at the current save folder and lets the user step
	 * into subfolders before choosing one.
	 */
	final class BrowseClickListener implements View.OnClickListener {
		public final void onClick(View view) {
			// browse for any folder
			try {
				// current screenshot dir
				String ssdir = ConfigUtils.getSaveFolder(h(), prefs);

				// An empty or missing save folder falls back to the root "/", so the browser
				// always opens on an existing folder.
				if (ssdir.equals("")) {ssdir = "/";}
				else if (!SizeFormatter.folderExists(ssdir)) {ssdir = "/";}

				// The shared DialogFactory is reconfigured each time; its old views are replaced,
				// and listener is cleared so only the buttons below act on the choice.
				final DialogFactory browser = folderBrowser;
				FragmentActivity activity = h();
				String title = getString(R.string.select);
				browser.context = activity;
				browser.listener = null;
				browser.startFolder = ssdir;

				AlertDialog.Builder b = new AlertDialog.Builder(browser.context);

				b.setTitle(title);

				// folder browser content: current path above the folder list
				browser.contentLayout = new LinearLayout(browser.context);
				browser.contentLayout.setOrientation(LinearLayout.VERTICAL);
				browser.pathText = new TextView(browser.context);
				// A text appearance from ThemeHelper is applied only when it is non-zero.
				if (ThemeHelper.getTextAppearance(browser.context) != 0) {
					browser.pathText.setTextAppearance(activity, ThemeHelper.getTextAppearance(browser.context));
				}
				browser.pathText.setText(browser.startFolder);
				browser.contentLayout.addView(browser.pathText);
				browser.infoText = new TextView(browser.context);
				browser.infoText.setId(1001);
				browser.folderList = new ListView(browser.context);
				browser.folderList.setCacheColorHint(Color.TRANSPARENT);
				browser.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The tapped entry's text is joined to the current folder and that path is
					// listed next, so each tap goes one level down.
					public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// open the tapped folder
						browser.listFolder(new File(browser.currentFolder, String.valueOf(parent.getItemAtPosition(position))).getPath());
					}
				});
				browser.contentLayout.addView(browser.folderList);
				// Fills the list for the start folder before the dialog is shown.
				browser.listFolder(browser.startFolder);

				b.setView(browser.contentLayout);

				// select
				b.setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						try {
							// The chosen folder is whatever the browser currently shows, with a
							// trailing slash.
							String selectedFolder = folderBrowser.currentFolder + "/";
							
							try {
								File f = new File(selectedFolder);
								
								// An unwritable folder shows an error and is not put into the
								// field.
								if (!f.canWrite()) {
									DeviceUtils.showInfo(h(), getString(R.string.error), getString(R.string.no_write_access));
									return;
								}
							}
							catch (Exception e) {}

							try {
								// remember last
								prefs.putString("location_browsesavewhere", selectedFolder);
							}
							catch (Exception e) {}

							// Only the text field changes here; onDestroy() checks the path again
							// and stores it as "sett_ssdir".
							folderEdit.setText(selectedFolder);
						}
						catch (Exception e) {}
					}
				});

				// cancel
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						try {
							// remember last
							String selectedFolder = folderBrowser.currentFolder + "/";
							// Cancel also remembers the folder the user ended in, but leaves the
							// text field unchanged.
							prefs.putString("location_browsesavewhere", selectedFolder);
						}
						catch (Exception e) {}

						// dismiss dialog
						try {
							// Dismisses the dialog saved in browseDialog when this listener was
							// built, which is the one shown by this tap.
							if (browseDialog != null) {browseDialog.dismiss();}
						}
						catch (Exception e) {}
					}
				});

				// The shown dialog is kept so the cancel handler can dismiss it. It is nulled in
				// onDestroy().
				browseDialog = b.show();

			}
			catch (Exception e) {}
		}
	}
}
