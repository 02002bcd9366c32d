/*
 * Builds the app's start screen: a start/stop button for the capture service, switches that store
 * trigger preferences and notify a running service, and status sections that showState switches
 * between. onCreateView calls checkDeviceChanges, which resets screenshotmethodfound to -1 when
 * the SDK level or root state changed and then calls detectCaptureMethod. At -1 that starts
 * CaptureDetectTask on a worker thread, whose DetectRetry calls detectCaptureMethod again once 0
 * or 1 is stored. Starting capture may pass through the system consent screen and a how-to dialog
 * before toggleCaptureService runs.
 */
package ibnn.tools.screenshots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import ibnn.tools.screenshots.common.ActionHelper;
import ibnn.tools.screenshots.common.AppInfo;

import java.util.ArrayList;

public final class SettingsFragment2 extends Fragment
{
    /**
     * Snapshots taken when the view is built; applySettingsChanges compares them with the stored
     * values and restarts the activity when either differs.
     */
    String themeType, language;
    /**
     * Snapshot of ConfigUtils.getConfigKey; a change seen after the settings screen returns makes
     * applySettingsChanges refresh the screenshots pane.
     */
    String configKey;
    /**
     * Cached screenshotmethodfound: -1 means not yet probed and starts detection, 0 means no
     * method worked, 1 means a method was found.
     */
    int captureMethodFound;
    long firstLaunchTime, lastLaunchTime;

    /**
     * Preference store created by whichever of onCreateView or onActivityCreated runs first; the
     * other methods assume it is set.
     */
    PreferenceStore settings;
    String ownerName, ownerPackage, ownerLabel;

    /**
     * Sections switched by showState: loadingSection holds detectingSection and noMethodSection,
     * and controlsSection holds the capture button plus triggersSection and icsSection.
     */
    LinearLayout triggersSection, loadingSection, controlsSection;
    LinearLayout detectingSection;
    LinearLayout noMethodSection;
    LinearLayout startButtonHolder, icsSection;

    /**
     * Reminder that triggers work only while the capture service runs; it is hidden while the
     * service runs, and toggleCaptureService switches it.
     */
    TextView icsNoteText;

    /**
     * Each switch mirrors one boolean preference; shakeSwitch and cameraButtonSwitch are created
     * only when the device has the sensor or button.
     */
    SwitchCompat overlayIconSwitch, notificationIconSwitch;
    SwitchCompat shakeSwitch, cameraButtonSwitch;
    SwitchCompat folderListenerSwitch;
    SwitchCompat powerSwitch;

    serviceAll captureService = null;
    /**
     * DialogFactory also exposes the dontShowAgain checkbox of the dialog it built, which the
     * Close and Continue handlers read.
     */
    DialogFactory dialogs = new DialogFactory();
    /**
     * The rate and share dialogs have their activity and prefs fields set just before each show.
     */
    RateDialog rateDialog = new RateDialog();
    ActionHelper actionHelper = new ActionHelper();
    ShareDialog shareDialog = new ShareDialog();

    int matchWidth;
    Button captureButton = null;
    /**
     * May stay null if creating it fails; the progress runnables check for that.
     */
    ProgressBar progressBar;
    /**
     * Result of the screen capture consent activity, stored in onActivityResult and passed to the
     * service as extras for the noroot17 method.
     */
    Intent captureIntent;
    int captureResultCode;


    /**
     * Worker running CaptureDetectTask; each detection that starts at -1 creates a new thread, and
     * this field keeps the latest one.
     */
    Thread detectThread;
    /**
     * onActivityResult uses these request codes to tell the two results apart, so they must
     * stay different.
     */
    int requestSettings, requestCapture;
    /**
     * Shared with CaptureDetectTask: all method ids and those tried so far, which give the
     * progress bar its max and its value.
     */
    ArrayList<String> methodList, testedMethods;
    /**
     * Builds the containers, scroll views and text rows that make up the screen.
     */
    StateHelper viewFactory;

    /**
     * Creates the fragment with an empty argument bundle; all its state comes from preferences,
     * not from arguments.
     */
    static SettingsFragment2 newInstance()
    {
        SettingsFragment2 f = new SettingsFragment2();
        Bundle args = new Bundle();
        f.setArguments ( args );
        return f;
    }

    public SettingsFragment2()
    {
        // Defaults match the defaults used when these values are read from preferences, such as
        // "auto" and -1.
        viewFactory = new StateHelper();

        themeType = "";

        language = "auto";
        configKey = "";
        captureMethodFound = -1;
        firstLaunchTime = 0;
        lastLaunchTime = 0;
        ownerName = "";
        ownerPackage = "";
        ownerLabel = "";
        matchWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        captureButton = null;
        captureResultCode = -1;
        requestSettings = 5;
        requestCapture = 12;
        methodList = new ArrayList<String>();
        testedMethods = new ArrayList<String>();
    }

    /**
     * Refreshes the preference snapshots and puts a fresh ScreenshotsFragment in the right pane of
     * a two-pane layout. It then runs the rate or share prompt, increments the launch counter and
     * creates a device id once.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated ( savedInstanceState );

        if ( settings == null )
            settings = new PreferenceStore ( h() );

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        themeType = settings.getString( "settings_themetype", "" );

        language = settings.getString( "sett_language1", "auto" );
        configKey = ConfigUtils.getConfigKey ( h(), settings );
        captureMethodFound = settings.getInt( "screenshotmethodfound", -1 );

        // Present only in the two-pane layout; any added fragment tagged "screenshots" is removed
        // in its own transaction before a new instance is put in that pane under the same tag.
        if (h().findViewById(R.id.fragment_right) != null)
        {
            Fragment frag=h().getSupportFragmentManager().findFragmentByTag( "screenshots" );
            if (frag!=null) {
                if (frag.isAdded()) {
                    android.support.v4.app.FragmentTransaction ft= h().getSupportFragmentManager ().beginTransaction ();
                    ft.remove ( ( frag ) );
                    ft.commit ();
                }
            }

            android.support.v4.app.FragmentTransaction fts= h().getSupportFragmentManager ().beginTransaction ();
            fts.replace(R.id.fragment_right, ScreenshotsFragment.newInstance (), "screenshots");
            fts.commit ();
        }

        try
        {
            h().runOnUiThread
            (
                new Runnable()
                {
                    public void run()
                    {
                        RateDialog rdialog = null;
                        FragmentActivity fakt = null;

                        try
                        {
                            int found = settings.getInt( "screenshotmethodfound", -1 );

                            // Prompts only where capture can work: a method was found (1), or none
                            // was found (0) on Ice Cream Sandwich or later, where the ics state is
                            // shown. For example -1 during probing, or 0 on an older SDK, returns
                            // here.
                            if ( found != 1 && ( found != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )) return;

                            boolean shareDue = shareDialog.isDue ( h() );
                            // The rate dialog wins when it is due; the share dialog is shown only
                            // when rating is not due and sharing is.
                            if (rateDialog.isDue( h() ))
                            {
                                rdialog = rateDialog;
                            }
                            else if (!shareDue) return;

                            fakt = h();
                        }
                        catch ( java.lang.Exception e )
                        {
                            return;
                        }

                        // A null rdialog means the share path was chosen above.
                        if ( rdialog == null )
                        {
                            try
                            {
                                shareDialog.activity = fakt;
                                // The share store's lastshown time and startedinbetween counter
                                // are reset before showing; if showing throws, showagain is
                                // cleared and the show is tried once more.
                                shareDialog.prefs = new PreferenceStore ( fakt, "socialmedia1" );
                                shareDialog.prefs.putLong ( "lastshown", System.currentTimeMillis() );
                                shareDialog.prefs.putInt ( "startedinbetween", 0 );

                                shareDialog.show ( true );
                            }
                            catch ( java.lang.Exception e )
                            {
                                try
                                {
                                    shareDialog.prefs.putBoolean ( "showagain", false );
                                    shareDialog.prefs.putLong ( "lastshown", System.currentTimeMillis() );
                                    shareDialog.prefs.putInt ( "startedinbetween", 0 );
                                    shareDialog.show ( true );
                                }
                                catch ( java.lang.Exception ee ) {}
                            }
                        }
                        else
                        {
                            try
                            {
                                rateDialog.activity = fakt;
                                // Same bookkeeping as the share path, kept in the apprater1 store.
                                rateDialog.prefs = new PreferenceStore ( fakt, "apprater1" );
                                rateDialog.prefs.putLong ( "lastshown", System.currentTimeMillis() );
                                rateDialog.prefs.putInt ( "startedinbetween", 0 );

                                rateDialog.show ( true );
                            }
                            catch ( java.lang.Exception e )
                            {
                                try
                                {
                                    rateDialog.prefs.putBoolean ( "showagain", false );
                                    rateDialog.prefs.putLong ( "lastshown", System.currentTimeMillis() );
                                    rateDialog.prefs.putInt ( "startedinbetween", 0 );
                                    rateDialog.show( true );
                                }
                                catch ( java.lang.Exception ee ) {}
                            }
                        }
                    }
                }
            );
        }
        catch ( java.lang.Exception e ) {}

        try
        {
            // Counts launches; onCreateOptionsMenu puts the rate item in the action bar only after
            // more than five.
            settings.putInt ( "started_app", settings.getInt ( "started_app", 0 ) + 1 );
        }
        catch ( java.lang.Exception | java.lang.Error e ) {}

        try
        {
            // Creates a 22-character random id once; later launches keep it because the check then
            // sees a non-empty value.
            if ( settings.getString ( "unique_id_gen", "" ).equals ( "" ))
            {
                String identify = DeviceUtils.randomString ( 22 );
                settings.putString ( "unique_id_gen", identify );
            }
        }
        catch ( java.lang.Exception | java.lang.Error e ) {}
    }


    /**
     * Builds the whole screen with every section hidden, then calls showState("loading") and
     * checkDeviceChanges. That call either starts probing or switches to the state for the stored
     * result.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
    {
        LinearLayout contHolder, buttonHolder, startContainer;
        LinearLayout loadingHolder;
        TextView nameText;
        ScrollView scrollView;
        View checkRow;
        View importantButtons;
        Button btn01, btn02;

        // onCreateView runs before onActivityCreated, so the store may not exist yet here.
        if (settings==null) settings=new PreferenceStore( h() );

        // Same snapshots as in onActivityCreated, taken again so a rebuilt view compares against
        // current values.
        themeType = settings.getString( "settings_themetype", "" );

        language = settings.getString( "sett_language1", "auto" );
        configKey = ConfigUtils.getConfigKey ( h(), settings );
        captureMethodFound = settings.getInt( "screenshotmethodfound", -1 );

        matchWidth = LinearLayout.LayoutParams.MATCH_PARENT;

        // Root view returned at the end; it holds loadingSection and then controlsSection.
        loadingHolder = viewFactory.createContainer ( h() );

        loadingSection = viewFactory.createContainer ( h() );
        loadingSection.setVisibility( View.GONE );
        loadingSection.setGravity( Gravity.CENTER );

        // First scroll area, for the detecting and no-method messages.
        scrollView = StateHelper.createScrollView ( h() );
        contHolder = viewFactory.createContainer ( h() );

        scrollView.addView ( contHolder );
        loadingSection.addView ( scrollView );

        detectingSection = StateHelper.createSection ( h() );
        detectingSection.setVisibility( View.GONE );

        noMethodSection = StateHelper.createSection ( h() );
        noMethodSection.setVisibility( View.GONE );

        contHolder.addView ( detectingSection );
        contHolder.addView ( noMethodSection );
        // Text shown when no capture method works, followed by the Uninstall and Contact buttons.
        noMethodSection.addView ( StateHelper.createMessage ( h(), DeviceUtils.formatText ( h(), h().getString ( R.string.no_capture_method_found_txt ) )));

        importantButtons = inflater.inflate( R.layout.part_twobuttons1, container, false );
        importantButtons.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
        btn01 = ( Button ) importantButtons.findViewById ( R.id.Button01 );
        btn01.setText ( R.string.uninstall );
        btn01.setOnClickListener ( new UninstallClickListener() );
        btn02 = ( Button ) importantButtons.findViewById ( R.id.Button02 );
        btn02.setText ( R.string.contact );
        btn02.setOnClickListener ( new ContactClickListener() );
        noMethodSection.addView ( importantButtons );

        noMethodSection.setPadding ( DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ));

        detectingSection.addView ( StateHelper.createTextView ( h(), h().getString ( R.string.detecting ) + "..." ));

        try
        {
            // Horizontal bar whose max and progress the probe runnables set from methodList and
            // testedMethods.
            progressBar = new ProgressBar ( h(), null, android.R.attr.progressBarStyleHorizontal );
            progressBar.setPadding ( DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ));

            detectingSection.addView ( progressBar );
        }
        catch ( java.lang.Exception | java.lang.Error e ) {}

        loadingHolder.addView ( loadingSection );


        controlsSection = viewFactory.createContainer ( h() );
        controlsSection.setVisibility( View.GONE );

        buttonHolder = StateHelper.createSection ( h() );
        startContainer = viewFactory.createContainer ( h() );

        captureButton = new Button ( h() );
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams( matchWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
        captureButton.setMinHeight ( DeviceUtils.dpToPx ( h(), 50 ));
        captureButton.setLayoutParams( lpp );
        captureButton.setText( R.string.start_capture );
        captureButton.setTextColor ( Color.WHITE );
        // Starts in the stopped look and is switched to the started look below if the service
        // already runs.
        captureButton.setBackgroundResource( ResourceUtils.getDrawableId ( h(), "button_stopped" ));
        captureButton.setOnClickListener ( new StartClickListener() );

        try
        {
            if ( DeviceUtils.isCaptureServiceRunning ( h() ))
            {
                captureButton.setBackgroundResource ( ResourceUtils.getDrawableId ( h(), "button_started" ));
                captureButton.setText ( R.string.stop_capture );
            }
            else
            {
                captureButton.setBackgroundResource ( ResourceUtils.getDrawableId ( h(), "button_stopped" ));
                captureButton.setText ( R.string.start_capture );
            }
        }
        catch ( java.lang.Exception e ) {}

        buttonHolder.addView ( captureButton );
        buttonHolder.setPadding ( DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ));

        startButtonHolder = viewFactory.createContainer ( h() );
        startButtonHolder.setGravity( Gravity.CENTER );

        // The scrollView and contHolder locals are reused for a second scroll area; the trigger
        // and ics sections are added to this one near the end.
        scrollView = StateHelper.createScrollView ( h() );
        contHolder = viewFactory.createContainer ( h() );
        scrollView.addView ( contHolder );
        startButtonHolder.addView ( scrollView );

        triggersSection = StateHelper.createSection ( h() );
        triggersSection.setVisibility( View.GONE );

        icsSection = StateHelper.createSection ( h() );
        icsSection.setVisibility( View.GONE );

        // A divider goes before the first row and after each row, in the variant that matches the
        // theme.
        if ( ResourceUtils.isDarkTheme( h() ))
            triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
        else triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_light, container, false ));

        // Each trigger row inflates the same layout. The switch shows a preference, its listener
        // writes the preference and tells a running service, and tapping the row flips the switch,
        // which fires that listener.
        checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
        checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
        nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
        nameText.setText ( R.string.overlay_icon );

        overlayIconSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
        // Defaults to off, while the notification icon switch below defaults to on.
        overlayIconSwitch.setChecked ( settings.getBoolean ( "sett_overlayicon_enable", false ));
        overlayIconSwitch.setOnCheckedChangeListener
        (
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    try
                    {
                        settings.putBoolean ( "sett_overlayicon_enable", isChecked );
                        // Tells a running service to reread this setting; nothing is sent when the
                        // service is stopped.
                        sendUpdateBroadcast ( "overlayicon" );
                    }
                    catch ( java.lang.Exception e ) {}
                }
            }
        );
        checkRow.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick ( View v )
                {
                    try
                    {
                        overlayIconSwitch.setChecked ( !overlayIconSwitch.isChecked() );
                    }
                    catch ( java.lang.Exception | java.lang.Error e ) {}
                }
            }
        );

        triggersSection.addView ( checkRow );


        if ( ResourceUtils.isDarkTheme( h() ))
            triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
        else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));


        checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
        checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
        nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
        nameText.setText ( R.string.notification_icon );

        notificationIconSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
        notificationIconSwitch.setChecked ( settings.getBoolean ( "sett_serviceiconclick_enable", true ));
        notificationIconSwitch.setOnCheckedChangeListener
        (
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    try
                    {
                        settings.putBoolean ( "sett_serviceiconclick_enable", isChecked );
                        sendUpdateBroadcast ( "notificationicon" );
                    }
                    catch ( java.lang.Exception e ) {}
                }
            }
        );
        checkRow.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick ( View v )
                {
                    try
                    {
                        notificationIconSwitch.setChecked ( !notificationIconSwitch.isChecked() );
                    }
                    catch ( java.lang.Exception | java.lang.Error e ) {}
                }
            }
        );

        triggersSection.addView ( checkRow );

        if ( ResourceUtils.isDarkTheme( h() ))
            triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
        else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));


        // The shake row exists only when the device has the sensor; otherwise the preference is
        // forced off so that an old true value does not stay stored.
        if ( DeviceUtils.hasShakeSensor ( h() ))
        {
            checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
            checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
            nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
            nameText.setText ( R.string.shake );

            shakeSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
            shakeSwitch.setChecked ( settings.getBoolean( "sett_shake_enable", false) );
            shakeSwitch.setOnCheckedChangeListener
            (
                new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
                    {
                        try
                        {
                            settings.putBoolean ( "sett_shake_enable", isChecked );
                            sendUpdateBroadcast ( "shake" );
                        }
                        catch ( java.lang.Exception | java.lang.Error e1 ) {}

                        try
                        {
                            // On enabling, a threshold dialog appears until it has been closed
                            // with its don't-show-again box ticked, which stores
                            // set_shake_ewhjifu4.
                            if ( isChecked && !settings.getBoolean( "set_shake_ewhjifu4", false ))
                            {
                                // The bar is zero-based: its value is the stored threshold minus
                                // MIN_THRESHOLD and its max is MAX_THRESHOLD minus MIN_THRESHOLD.
                                // With a minimum of 5 and a stored 12, the bar starts at 7.
                                final AlertDialog.Builder builder = dialogs.seekBarDialog
                                    (
                                        h(),
                                        getString(R.string.threshold ) + "", 
										settings.getInt( "sett_shake_threshold1", 
										ShakeConfig.DEFAULT_THRESHOLD ) - ShakeConfig.MIN_THRESHOLD, 
										ShakeConfig.MAX_THRESHOLD - ShakeConfig.MIN_THRESHOLD,
										new SeekBar.OnSeekBarChangeListener()
										{
											public void onStartTrackingTouch ( SeekBar seekBar ) {}

											// Moves are ignored until release, so the preference
											// is written and broadcast once per drag.
											public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {}

											public void onStopTrackingTouch ( SeekBar seekBar )
											{
												try
												{
													// Converts back by adding the minimum, so bar
													// position 3 with a minimum of 5 stores 8.
													int newvle = ShakeConfig.MIN_THRESHOLD + seekBar.getProgress();
													settings.putInt ( "sett_shake_threshold1", 
													newvle );
													sendUpdateBroadcast ( "shake" );
												}
												catch ( java.lang.Exception | java.lang.Error e ) {}
											}
										}
                                    );
                                builder.setNegativeButton
                                (
                                    R.string.close, 
									new DialogInterface.OnClickListener()
                                    {
                                        public void onClick( 
										DialogInterface dialog,
										int which 
										)
                                        {
                                            try
                                            {
                                                // The flag is written only from this Close handler.
                                                settings.putBoolean ( "set_shake_ewhjifu4", dialogs.dontShowAgain.isChecked() );
                                            }
                                            catch ( java.lang.Exception | java.lang.Error e ) {}
                                        }
                                    }
                                );

                                builder.show();
                            }
                        }
                        catch ( java.lang.Exception | java.lang.Error e ) {}
                    }
                }
            );
            checkRow.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        try
                        {
                            shakeSwitch.setChecked ( !shakeSwitch.isChecked() );
                        }
                        catch ( java.lang.Exception | java.lang.Error e ) {}
                    }
                }
            );

            triggersSection.addView ( checkRow );

            if ( ResourceUtils.isDarkTheme( h() ))
                triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
            else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));
        }
        else
        {
            // Keeps the stored value off on devices without the sensor.
            settings.putBoolean ( "sett_shake_enable", false );
        }

        if ( DeviceUtils.hasCameraButton ( h() ))
        {
            checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
            checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
            nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
            nameText.setText ( R.string.camera_button );

            cameraButtonSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
            // Its listener only stores the preference; unlike the other switches it sends no
            // update broadcast.
            cameraButtonSwitch.setChecked ( settings.getBoolean( "sett_buttoncamera_enable", false ));

            cameraButtonSwitch.setOnCheckedChangeListener
            (
                new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
                    {
                        try
                        {
                            settings.putBoolean ( "sett_buttoncamera_enable", isChecked );
                        }
                        catch ( java.lang.Exception e ) {}
                    }
                }
            );
            checkRow.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        try
                        {
                            cameraButtonSwitch.setChecked( !cameraButtonSwitch.isChecked() );
                        }
                        catch ( java.lang.Exception | java.lang.Error e ) {}
                    }
                }
            );

            triggersSection.addView ( checkRow );

            if (  ResourceUtils.isDarkTheme( h() ))
                triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
            else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));
        }
        else
        {
            try
            {
                // Forced off on devices without the button.
                settings.putBoolean( "sett_buttoncamera_enable", false );
            }
            catch ( java.lang.Exception e ) {}
        }

        // The folder listener row, labelled as the button combination, is offered only from Ice
        // Cream Sandwich on; older devices have the preference forced off.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
            checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
            nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
            nameText.setText ( R.string.button_combo );

            folderListenerSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
            folderListenerSwitch.setChecked ( settings.getBoolean( "sett_folderlistener_enable", true ));
            folderListenerSwitch.setOnCheckedChangeListener
            (
                new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
                    {
                        try
                        {
                            settings.putBoolean ( "sett_folderlistener_enable", isChecked );
                            sendUpdateBroadcast ( "folderlistener" );
                        }
                        catch ( java.lang.Exception e ) {}

                        try
                        {
                            // Shows the how-to text on enabling until it has been closed with
                            // don't-show-again ticked, which stores set_folderlistener_w4tr3.
                            if ( isChecked && !settings.getBoolean( "set_folderlistener_w4tr3", false ))
                            {
                                AlertDialog.Builder builder = dialogs.messageDialog
                                (
                                    h(),
                                    h().getString( R.string.button_combo ),
                                    DeviceUtils.formatText ( h(), h().getString ( R.string.ics_howto_take_screenshot_txt ))
                                );
                                builder.setNegativeButton
                                (
                                    R.string.close, 
									new DialogInterface.OnClickListener()
                                    {
                                        public void onClick( 
										DialogInterface dialog, 
										int which
										)
                                        {
                                            try
                                            {
                                                settings.putBoolean ( "set_folderlistener_w4tr3", dialogs.dontShowAgain.isChecked() );
                                            }
                                            catch ( java.lang.Exception | java.lang.Error e ) {}
                                        }
                                    }
                                );

                                builder.show();
                            }
                        }
                        catch ( java.lang.Exception | java.lang.Error e ) {}
                    }
                }
            );
            checkRow.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        try
                        {
                            folderListenerSwitch.setChecked( !folderListenerSwitch.isChecked() );
                        }
                        catch ( java.lang.Exception | java.lang.Error e ) {}
                    }
                }
            );

            triggersSection.addView ( checkRow );

            if ( ResourceUtils.isDarkTheme( h() ))
                triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
            else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));
        }
        else
        {
            settings.putBoolean ( "sett_folderlistener_enable", false );
        }

        // The power row is added on every device.
        checkRow = inflater.inflate( R.layout.part_textviewswitch1, container, false );
        checkRow.setPadding ( 0, DeviceUtils.dpToPx ( h(), 10 ), 0, DeviceUtils.dpToPx ( h(), 10 ));
        nameText = ( TextView ) checkRow.findViewById ( R.id.Text01 );
        nameText.setText ( R.string.power_connect_disconnect );

        powerSwitch = ( SwitchCompat ) checkRow.findViewById ( R.id.Switch01 );
        powerSwitch.setChecked ( settings.getBoolean( "sett_power_enable", false ));
        powerSwitch.setOnCheckedChangeListener
        (
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
                {
                    try
                    {
                        settings.putBoolean ( "sett_power_enable", isChecked );
                        sendUpdateBroadcast ( "power" );
                    }
                    catch ( java.lang.Exception e ) {}
                }
            }
        );
        checkRow.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick ( View v )
                {
                    try
                    {
                        powerSwitch.setChecked( !powerSwitch.isChecked() );
                    }
                    catch ( java.lang.Exception | java.lang.Error e ) {}
                }
            }
        );

        triggersSection.addView ( checkRow );

        if ( ResourceUtils.isDarkTheme( h() ))
            triggersSection.addView ( inflater.inflate( R.layout.part_divider_horiz_dark, container, false ));
        else triggersSection.addView ( inflater.inflate ( R.layout.part_divider_horiz_light, container, false ));

        // The ics section shows the how-to text plus the service reminder; it is the view for
        // state 0 on Ice Cream Sandwich and later.
        icsSection.addView
        (
            StateHelper.createTextView
            (
                h(),
                DeviceUtils.formatText ( h(), h().getString ( R.string.ics_howto_take_screenshot_txt ))
            )
        );

        // The leading newline separates the bold reminder from the how-to text above it.
        icsNoteText = StateHelper.createTextView ( h(), "\n" + DeviceUtils.formatText ( h(), h().getString ( R.string.only_works_if_capture_service_started )));

        icsSection.addView( icsNoteText );
        try
        {
            icsNoteText.setTypeface ( Typeface.DEFAULT_BOLD );
        }
        catch ( java.lang.Exception e ) {}

        try
        {
            // Hidden from the start when the service already runs, matching the started button.
            if ( DeviceUtils.isCaptureServiceRunning ( h() ))
                icsNoteText.setVisibility( View.GONE );
        }
        catch ( java.lang.Exception e ) {}


        // contHolder here is the second scroll area's container.
        contHolder.addView( triggersSection );
        contHolder.addView( icsSection );
        contHolder.setPadding ( DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ), DeviceUtils.dpToPx ( h(), 5 ));

        startContainer.addView ( startButtonHolder );

        controlsSection.addView ( buttonHolder );
        controlsSection.addView ( startContainer );

        // The loading state comes first; checkDeviceChanges may replace it at once when a result
        // is stored, or leave it until the probe thread reports back.
        showState ( "loading" );
        checkDeviceChanges();

        loadingHolder.addView ( controlsSection );

        return loadingHolder;
    }

    /**
     * Hides all six sections, then shows those for the state: "loading" shows the detecting
     * message, "triggers" and "ics" show the capture button with the matching section, and "none"
     * or any other string shows the no-method message. A call before the views exist throws inside
     * the try and changes nothing.
     */
    private void showState(String state)
    {
        try
        {
            loadingSection.setVisibility( View.GONE );

            noMethodSection.setVisibility( View.GONE );
            detectingSection.setVisibility( View.GONE );
            controlsSection.setVisibility( View.GONE );
            triggersSection.setVisibility( View.GONE );
            icsSection.setVisibility( View.GONE );

            if ( state.equals ( "loading" ))
            {
                loadingSection.setVisibility( View.VISIBLE );
                detectingSection.setVisibility( View.VISIBLE );
            }
            else if ( state.equals ( "triggers" ))
            {
                // The trigger list aligns to the top, while the ics text below is centred.
                startButtonHolder.setGravity( Gravity.TOP );

                controlsSection.setVisibility( View.VISIBLE );

                triggersSection.setVisibility( View.VISIBLE );
            }
            else if ( state.equals ( "ics" ))
            {
                startButtonHolder.setGravity( Gravity.CENTER );

                controlsSection.setVisibility( View.VISIBLE );

                icsSection.setVisibility( View.VISIBLE );
            }
            else if ( state.equals ( "none" ))
            {
                loadingSection.setVisibility( View.VISIBLE );
                noMethodSection.setVisibility( View.VISIBLE );
            }
            else
            {
                loadingSection.setVisibility( View.VISIBLE );
                noMethodSection.setVisibility( View.VISIBLE );
            }

            // h().supportInvalidateOptionsMenu() is queued on the UI thread and is only called on
            // SDK 11 and up.
            h().runOnUiThread
            (
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                                h().supportInvalidateOptionsMenu();
                        }
                        catch ( java.lang.Exception e ) {}
                    }
                }
            );
        }
        catch ( java.lang.Exception e1 ) {}
    }

    /**
     * Tells the host activity that the capture method state is known; with a host that is not a
     * viewStart1 the cast throws and the call is skipped.
     */
    private void refreshHost()
    {
        try
        {
            viewStart1 host = ( ( viewStart1 ) h() );
            if ( host != null ) host.onCaptureMethodChecked();
        }
        catch ( java.lang.Exception e ) {}
    }

    /**
     * Opens the system uninstall screen for this app.
     */
    class UninstallClickListener implements View.OnClickListener
    {
        public void onClick( View v ) { uninstallApp ( h() ); }
    }

    /**
     * Starts an email to the app's contact address.
     */
    class ContactClickListener implements View.OnClickListener
    {
        public void onClick( View v ) { contactByEmail ( h() ); }
    }

    class StartClickListener implements View.OnClickListener
    {
        @SuppressLint("NewApi")
        public void onClick( View v )
        {
            try
            {
                // A running service goes to showCaptureConsent, whose own running check makes it
                // stop the service at once.
                if ( DeviceUtils.isCaptureServiceRunning ( h() ))
                {
                    showCaptureConsent();

                    return;
                }
            }
            catch ( java.lang.Exception | java.lang.Error e ) {}

            try
            {
                // On SDK 21 and up with "noroot17", the system consent screen comes first.
                // onActivityResult matches requestCapture, stores the result and then toggles.
                if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.getString ( "sett_capturemethod_type", "noroot16" ).equals ( "noroot17" ))
                {
                    MediaProjectionManager projectionManager = ( MediaProjectionManager ) h().getSystemService ( Context.MEDIA_PROJECTION_SERVICE );
                    startActivityForResult ( projectionManager.createScreenCaptureIntent(), requestCapture );
                }
				else showCaptureConsent();
            }
            catch ( java.lang.Exception | java.lang.Error e ) {}
        }
    }

    /**
     * Delegates to onCreateOptionsMenu so the menu reflects the current found state and launch
     * counter each time it is shown.
     */
    @Override
    public void onPrepareOptionsMenu( Menu menu )
    {
        onCreateOptionsMenu ( menu, h().getMenuInflater() );
    }

    /**
     * Items: 1 settings, 2 screenshots in the single-pane layout only, 3 rate in the usable
     * states, and 6 contact; onOptionsItemSelected dispatches on these ids.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        try
        {
            // Removing ids 1 to 6 first lets this method run on every prepare without duplicating
            // items.
            menu.removeItem ( 1 );
            menu.removeItem ( 2 );
            menu.removeItem ( 3 );
            menu.removeItem ( 4 );
            menu.removeItem ( 5 );
            menu.removeItem ( 6 );

            MenuItem mi = menu.add( 0, 1, 0, R.string.settings );
            mi.setIcon( R.drawable.ic_action_settings_dark );
            android.support.v4.view.MenuItemCompat.setShowAsAction ( mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );

            // In the two-pane layout the screenshots list already fills the right pane, so the
            // item is added only in the single-pane layout.
            if ( h().findViewById ( R.id.fragment_right ) == null )
            {
                mi = menu.add( 0, 2, 0, R.string.screenshots );
                mi.setIcon( R.drawable.ic_action_picture_dark );
                android.support.v4.view.MenuItemCompat.setShowAsAction ( mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
            }

            try
            {
                int found = settings.getInt( "screenshotmethodfound", -1 );

                // The rate item is added only in the usable states, using the same test as the
                // prompt in onActivityCreated.
                if ( found == 1 || ( found == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ))
                {
                    // With more than five launches and no rate click recorded in either store, the
                    // rate item may go in the action bar. Otherwise it is still added, as text
                    // only and without the if-room flag. For example, started_app 6 with no clicks
                    // puts it in the bar.
                    if ( settings.getInt( "started_app", 0 ) > 5 && !new PreferenceStore ( h(), "apprater1" ).getBoolean( "didclickrate", false )
                        && !new PreferenceStore ( h(), "apprater1_temp" ).getBoolean( "didclickrate", false ))
                    {
                        mi = menu.add ( 0, 3, 0, R.string.rate_five_stars );
                        mi.setIcon ( R.drawable.ic_action_good_dark );
                        android.support.v4.view.MenuItemCompat.setShowAsAction ( mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );

                        AppInfo.isTrial ( h() );
                    }
                    else
                    {
                        try
                        {
                            boolean trialCh = AppInfo.isTrial ( h() );
                            if ( trialCh &&
                                ( settings.getInt( "started_app", 0 ) <= 8 || new PreferenceStore ( h(), "appbuy1" ).getBoolean( "didclickbuy", false )
                                    || new PreferenceStore ( h(), "appbuy1_temp" ).getBoolean( "didclickbuy", false ))) {}
                        }
                        catch ( java.lang.Exception e ) {}

                        mi = menu.add ( 0, 3, 0, R.string.rate_five_stars );
                        mi.setIcon ( R.drawable.ic_action_good_dark );
                        android.support.v4.view.MenuItemCompat.setShowAsAction ( mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT );
                    }
                }
            }
            catch ( java.lang.Exception e ) {}

            // Contact is added in every state, as text only.
            mi = menu.add ( 0, 6, 0, R.string.contact );
            mi.setIcon ( R.drawable.ic_action_email_dark );
            android.support.v4.view.MenuItemCompat.setShowAsAction ( mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        }
        catch ( java.lang.Exception e ) {}

        super.onCreateOptionsMenu ( menu, inflater );
    }

    /**
     * Dispatches on the ids set in onCreateOptionsMenu; each action is wrapped so a failure still
     * reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id;

        // If reading the id throws, the catch defers to the superclass, which also keeps id
        // definitely assigned below.
        try
        {
            id=item.getItemId();

            if ( id == 5 )
            {
                actionHelper.launch ( h() );
                return true;
            }
        }
        catch ( java.lang.Exception e )
        {
            return super.onOptionsItemSelected ( item );
        }

        if ( id == 1 )
        {
            try
            {
                // The two-pane layout shows settings as a dialog fragment, replacing any added one
                // with the same tag. Otherwise the settings activity opens for a result that
                // onActivityResult sends to applySettingsChanges.
                boolean tablet = ( h().findViewById ( R.id.fragment_right ) != null );
                if ( tablet )
                {
                    Fragment prev= h().getSupportFragmentManager ().findFragmentByTag ( "settingsdialog" );
                    if ( prev!=null ) {
                        if ( prev.isAdded() )
                        {
                            android.support.v4.app.FragmentTransaction fta= h().getSupportFragmentManager ().beginTransaction ();
                            fta.remove ( ( prev ) );
                            fta.commit ();
                        }
                    }

                    SettingsFragment dialogFragment = SettingsFragment.newInstance();
                    dialogFragment.show ( h().getSupportFragmentManager(), "settingsdialog" );
                }
                else startActivityForResult ( new Intent ( h(), viewSettings.class ), requestSettings );
            }
            catch ( java.lang.Exception e ) {}

            return true;
        }
        else if ( id == 2 )
        {
            try
            {
                // The single-pane layout opens the screenshots list as its own activity.
                startActivity ( new Intent ( h(), viewStart2.class ));
            }
            catch ( java.lang.Exception e ) {}

            return true;
        }
        else if ( id == 3 )
        {
            try
            {
                // From the menu the rate dialog uses the apprater1_temp store and show(false),
                // while the launch prompt uses apprater1 and show(true); the menu check reads
                // didclickrate from both stores.
                rateDialog.activity = h();
                rateDialog.prefs = new PreferenceStore ( h(), "apprater1_temp" );
                rateDialog.show ( false );
            }
            catch ( java.lang.Exception e ) {}

            return true;
        }
        else if ( id == 4 )
        {
            try
            {
                shareDialog.activity = h();
                // Share from the menu uses its own socialmedia_temp store.
                shareDialog.prefs = new PreferenceStore ( h(), "socialmedia_temp" );

                shareDialog.show ( false );
            }
            catch ( java.lang.Exception e ) {}

            return true;
        }
        else if ( id == 6 )
        {
            try
            {
                contactByEmail ( h() );
            }
            catch ( java.lang.Exception e ) {}

            return true;
        }

        return super.onOptionsItemSelected ( item );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Cancelled results are ignored for both request codes.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        try
        {
            if ( requestCode == requestSettings )
            {
                try
                {
                    // RESULT_CANCELED from the settings activity skips the comparison.
                    if ( resultCode != Activity.RESULT_CANCELED )
                        applySettingsChanges();
                }
                catch ( java.lang.Exception e ) {}
            }
            else if ( requestCode == requestCapture )
            {
                if ( resultCode != Activity.RESULT_CANCELED )
                {
                    // Kept so toggleCaptureService can pass them to the service.
                    captureResultCode = resultCode;
                    captureIntent = data;

                    toggleCaptureService();
                }
            }
        }
        catch ( java.lang.Exception | java.lang.Error e2 ) {}
    }

    /**
     * Compares the snapshots with the stored values after the settings screen returns. Theme or
     * language changes restart the activity, a changed screenshotmethodfound reruns
     * checkDeviceChanges, and a changed config key refreshes the screenshots pane.
     */
    @SuppressLint("NewApi")
    public void applySettingsChanges()
    {
        boolean restart = false;

        try
        {
            if ( !themeType.equals ( settings.getString ( "settings_themetype", "" )))
            {
                try
                {
                    // A theme change is also sent to a running service as an overlayicon update.
                    sendUpdateBroadcast ( "overlayicon" );
                }
                catch ( java.lang.Exception | java.lang.Error e ) {}

                restart = true;
            }

            if ( !language.equals ( settings.getString( "sett_language1", "auto" )))
            {
                restart = true;
            }

            if ( restart )
            {
                // Restarts by finishing and then starting the same intent; the method returns so
                // the other checks run in the new instance.
                Intent intent = h().getIntent();
                h().finish();
                h().startActivity ( intent );

                return;
            }

            if ( captureMethodFound != settings.getInt( "screenshotmethodfound", -1 ))
            {
                // Updating the snapshot first keeps the next comparison from firing again for the
                // same value.
                captureMethodFound = settings.getInt( "screenshotmethodfound", -1 );
                checkDeviceChanges();
            }

            if ( !configKey.equals ( ConfigUtils.getConfigKey ( h(), settings )))
            {
                configKey = ConfigUtils.getConfigKey ( h(), settings );

                // This runs only in the two-pane layout with a viewStart1 host. It casts the
                // "screenshots" fragment and calls onResume() on it.
                if ( h().findViewById ( R.id.fragment_right ) != null
                    && h() instanceof viewStart1 )
                {
                    ( ( ScreenshotsFragment ) h().getSupportFragmentManager().findFragmentByTag( "screenshots" )).onResume();
                }
            }
        }
        catch ( java.lang.Exception e ) {}
    }

    /**
     * Sends an updatesettings broadcast naming the changed setting, with the current package name
     * plus ".action" as the action, for example "x.y.action" for package x.y. Nothing is sent when
     * the service is stopped.
     */
    public void sendUpdateBroadcast( String what )
    {
        try
        {
            if ( DeviceUtils.isCaptureServiceRunning( h() ))
            {
                String broadcastId = AppInfo.packageName ( h(), "current" ) + ".action";
                Intent intent = new Intent( broadcastId );

                intent.putExtra( "type", "updatesettings" );
                intent.putExtra( "what", what );
                intent.putExtra( "req_from", "start" );

                h().sendBroadcast ( intent );
            }
        }
        catch ( java.lang.Exception e ) {}
    }

    public void showCaptureConsent()
    {
        try
        {
            AlertDialog.Builder builder;

            // The how-to dialog is needed only when no method was found, on Ice Cream Sandwich or
            // later, with the service stopped; in every other case, for example state 1, the
            // service is toggled at once.
            if ( settings.getInt( "screenshotmethodfound", -1 ) != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || DeviceUtils.isCaptureServiceRunning ( h() ))
            {
                toggleCaptureService();
                return;
            }

            try
            {
                // A ticked don't-show-again box from an earlier dialog also skips straight to the
                // toggle.
                if ( settings.getBoolean( "mssg_icssdahu3", false ))
                {
                    toggleCaptureService();
                    return;
                }

                builder = dialogs.messageDialog
                (
                    h(),
                    h().getString( R.string.information ),
                    DeviceUtils.formatText ( h(), getString ( R.string.ics_howto_take_screenshot_txt ))
                );
                builder.setPositiveButton
                (
                    R.string._continue, 
					new DialogInterface.OnClickListener()
                    {
                        public void onClick( 
						DialogInterface dialog, 
						int which 
						)
                        {
                            try
                            {
                                // Continue stores the don't-show-again choice and then starts the
                                // service; cancelling the dialog does neither.
                                boolean ch = dialogs.dontShowAgain.isChecked();
                                settings.putBoolean ( "mssg_icssdahu3", ch );

                                toggleCaptureService();
                            }
                            catch ( java.lang.Exception e ) {}
                        }
                    }
                );
            }
            catch ( java.lang.Exception e )
            {
                // If the dialog cannot be built, the service is toggled without it.
                toggleCaptureService();
                return;
            }

            try
            {
                builder.setCancelable ( true );
            }
            catch ( java.lang.Exception e ) {}

            try
            {
                builder.show();
            }
            catch ( java.lang.Exception e ) {}
        }
        catch ( java.lang.Exception e ) {}
    }

    /**
     * Starts the capture service when it is stopped or stops it when it runs, and updates the
     * button and reminder text to match.
     */
    public void toggleCaptureService()
    {
        try
        {
            try
            {
                if ( !DeviceUtils.isCaptureServiceRunning ( h() ))
                {
                    Intent intent = new Intent ( h(), serviceAll.class );

                    try
                    {
                        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.getString ( "sett_capturemethod_type", "noroot16" ).equals ( "noroot17" ))
                        {
                            // These values come from the last consent result stored in
                            // onActivityResult.
                            intent.putExtra ( "result-code", captureResultCode );
                            intent.putExtra ( "data", captureIntent );
                        }
                    }
                    catch ( java.lang.Exception | java.lang.Error e ) {}

                    try
                    {
                        // A start failure is swallowed, so the button still switches to the
                        // started look below.
                        h().startService ( intent );
                    }
                    catch ( java.lang.Exception e ) {}

                    captureButton.setBackgroundResource( ResourceUtils.getDrawableId ( h(), "button_started" ));
                    captureButton.setText( R.string.stop_capture );

                    icsNoteText.setVisibility( View.GONE );

                    // Returning here means onCaptureServiceToggled below is called only after a
                    // stop.
                    return;
                }

                try
                {
                    h().stopService ( new Intent ( h(), serviceAll.class ));
                }
                catch ( java.lang.Exception e ) {}

                // Stop path: the button returns to its stopped look, and the reminder is shown
                // again just after.
                captureButton.setBackgroundResource( ResourceUtils.getDrawableId ( h(), "button_stopped" ));
                captureButton.setText( R.string.start_capture );
            }
            catch ( java.lang.Exception e ) { return; }

            // Reached only when the stop steps finished; an exception in them returned before this
            // point and before the host update.
            try { icsNoteText.setVisibility( View.VISIBLE ); } catch ( java.lang.Exception e ) {}
        }
        catch ( java.lang.Error e ) { return; }

        try
        {
            // Tells a viewStart1 host that the service was switched.
            if ( h() instanceof viewStart1 )
                ( ( viewStart1 ) h() ).onCaptureServiceToggled();
        }
        catch ( java.lang.Exception | java.lang.Error e ) {}
    }

    /**
     * The package URI uses viewStart1's Java package, which is this package, giving
     * "package:ibnn.tools.screenshots"; ACTION_UNINSTALL_PACKAGE is used from Ice Cream Sandwich
     * on and ACTION_DELETE before.
     */
    @SuppressLint("InlinedApi")
    public static void uninstallApp( Context context )
    {
        try
        {
            Uri packageUri = Uri.parse ( "package:" + viewStart1.class.getPackage().getName() );

            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                context.startActivity ( new Intent( Intent.ACTION_UNINSTALL_PACKAGE, packageUri ));
            else context.startActivity ( new Intent( Intent.ACTION_DELETE, packageUri ));
        }
        catch ( java.lang.Exception e ) { }
    }

    /**
     * Opens a chooser for an email to the app's contact address with the subject "<app name> -
     * <contact label>" and a body of two newlines; the message/rfc822 type asks for apps that send
     * email.
     */
    public static void contactByEmail( Context context )
    {
        try
        {
            Intent intent = new Intent ( android.content.Intent.ACTION_SEND );
            intent.putExtra ( android.content.Intent.EXTRA_EMAIL, new String[] { AppInfo.contactEmail( context ) });
            intent.putExtra ( android.content.Intent.EXTRA_SUBJECT, AppInfo.appName( context, "current" ) + " - " + context.getString ( R.string.contact ));
            intent.putExtra ( android.content.Intent.EXTRA_TEXT, "\n\n" );

            intent.setType ( "message/rfc822" );

            context.startActivity ( Intent.createChooser ( intent, context.getString ( R.string.contact ) ));
        }
        catch ( java.lang.Exception e ) { }
    }

    // A changed SDK level or root state invalidates the detected capture method
    private void checkDeviceChanges()
    {
        try
        {
            // The first run only records the SDK level; a later different level, for example 19
            // stored and 21 now, stores the new one and resets screenshotmethodfound to -1.
            int last = settings.getInt( "getlastsdk", -1 );

            if ( last == -1 ) settings.putInt ( "getlastsdk", Build.VERSION.SDK_INT );
            else if ( last != Build.VERSION.SDK_INT )
            {
                settings.putInt ( "getlastsdk", Build.VERSION.SDK_INT );
                settings.putInt ( "screenshotmethodfound", -1 );
            }
        }
        catch ( java.lang.Exception e ) {}

        try
        {
            // Root state is stored as 1 or 0, with -1 meaning never recorded; a change either way
            // resets the found value.
            boolean rooted = RootUtils.isRooted ( h() );
            int last = settings.getInt( "getlastroot", -1 );

            if ( last == -1 )
            {
                if ( rooted ) settings.putInt ( "getlastroot", 1 );
                else settings.putInt ( "getlastroot", 0 );
            }
            else if ( ( rooted && last != 1 ) || ( !rooted && last != 0 ))
            {
                if ( rooted ) settings.putInt ( "getlastroot", 1 );
                else settings.putInt ( "getlastroot", 0 );

                settings.putInt ( "screenshotmethodfound", -1 );
            }
        }
        catch ( java.lang.Exception e ) {}

        try
        {
            // Always runs, so a reset above leads straight to a new probe.
            detectCaptureMethod();
        }
        catch ( java.lang.Exception e ) {}
    }

    /**
     * Acts on the stored screenshotmethodfound: -1 starts a probe thread, 0 switches off the
     * screenshot triggers and shows the ics or none state, and 1 shows the triggers; any other
     * value changes nothing. Called by checkDeviceChanges and again by DetectRetry when probing
     * ends.
     */
    public void detectCaptureMethod()
    {
        try
        {
            final int captureMethod = settings.getInt( "screenshotmethodfound", -1 );

            try
            {
                captureMethodFound = captureMethod;
            }
            catch ( java.lang.Exception e ) {}

            if ( captureMethod == -1 )
            {
                try
                {
                    // The spinner stays on until HideProgress runs at the end of the probe.
                    h().setProgressBarIndeterminateVisibility( true );
                }
                catch ( java.lang.Exception | java.lang.Error e ) {}

                try
                {
                    detectThread = new Thread ( new CaptureDetectTask ( this ));
                    detectThread.start();
                }
                catch ( java.lang.Exception e ) {}
            }
            else if ( captureMethod == 0 )
            {
                // With no method found, the trigger preferences are switched off, including light
                // and proximity, which have no switch on this screen.
                try { settings.putBoolean ( "sett_overlayicon_enable", false ); } catch ( java.lang.Exception e ) {}
                try { settings.putBoolean ( "sett_serviceiconclick_enable", false ); } catch ( java.lang.Exception e ) {}
                try { settings.putBoolean ( "sett_shake_enable", false );  } catch ( java.lang.Exception e ) {}
                try { settings.putBoolean ( "sett_power_enable", false );  } catch ( java.lang.Exception e ) {}
                try { settings.putBoolean ( "sett_light_enable", false ); } catch ( java.lang.Exception e ) {}
                try { settings.putBoolean ( "sett_proximity_enable", false ); } catch ( java.lang.Exception e ) {}

                // Ice Cream Sandwich and later show the ics how-to state; older devices also lose
                // the folder listener, see the no-method state and have any running service
                // stopped.
                if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                {
                    showState("ics");
                }
                else
                {
                    try { settings.putBoolean ( "sett_folderlistener_enable", false ); } catch ( java.lang.Exception e ) {}

                    showState("none");

                    if ( DeviceUtils.isCaptureServiceRunning ( h() ))
                    {
                        try { h().stopService ( new Intent ( h(), serviceAll.class )); } catch ( java.lang.Exception e ) {}
                    }
                }

                // The host is told the check finished in both the 0 and the 1 case.
                refreshHost();
            }
            else if ( captureMethod == 1 )
            {
                showState("triggers");
                refreshHost();
            }
        }
        catch ( java.lang.Exception e ) {}
    }
}
