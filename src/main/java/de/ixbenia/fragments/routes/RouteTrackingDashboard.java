/*
 * Runs the live route-tracking screen on top of a map: start, pause, resume and end buttons drive
 * the shared RouteTracking returned by IxbeNia.getRouteTracking(), and its listener callbacks
 * refresh the distance, speed, tempo, pause, coordinate and GPS-signal labels. Two java.util.Timer
 * instances tick once per second on a background thread and post to Handlers that update the
 * duration and pause labels and periodically persist the current Route. Each state change also
 * reconfigures the ExtendedLocationTracker service (normal or high updates) and its local
 * broadcast receiver, and a partial wake lock is held from a new or resumed tracking until it is
 * ended or aborted. onActivityCreated must run first because it looks up every view and builds the
 * compass and wake lock that onResume, onPause and the button handlers use.
 */
package de.ixbenia.fragments.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.RouteSaveActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.route.RouteTracking;
import de.ixbenia.utils.LocationManager.CoordinateConversion;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.LocationManager.LocationUtils;
import de.ixbenia.utils.MagneticCompass;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

public class RouteTrackingDashboard extends BaseFragment implements RouteTracking.TrackingListener, MagneticCompass.MagneticCompassUpdateListener {

    private static final String FB_PERMISSION = "publish_actions";
    /**
     * Request code passed to the activity's startActivityForResult when RouteSaveActivity is
     * opened after a successful save.
     */
    public static final int SAVE_ROUTE_DIALOG_REQUEST_CODE = 1;
    private static final String TAG = "RouteTrackingDashboard";

    private MagneticCompass mMagneticCompass;
    /**
     * Second argument to the MagneticCompass constructor; how it smooths the readings is decided
     * inside MagneticCompass.
     */
    private static final float MAGNETIC_COMPASS_DAMPEN = 0.9f;

    // Caching information for the address
    private GeoPoint mCurrentLocation;
    private String mAddress;

    // Text Views for various display elements
    private TextView mBearingText = null;
    private TextView mBearingLocationText = null;
    private TextView mBearingUTMText = null;
    private TextView mBearingHeightText = null;
    private ImageView mSignalStrengthImage = null;
    private TextView mSignalStrengthText = null;
    private View mTrackingDetailsPanel = null;
    private TextView mDistanceText = null;
    private TextView mDurationText = null;
    private TextView mSpeedText = null;
    private TextView mAverageSpeedText = null;
    private TextView mAverageSpeedMovingText = null;
    private TextView mTempoText = null;
    private TextView mAverageTempoText = null;
    private TextView mAverageTempoMovingText = null;
    private TextView mAscentValueText = null;
    private TextView mDescentValueText = null;
    private TextView mPausesValueText = null;
    private TextView mPausesDurationValueText = null;
    private TextView mMaxSpeedText = null;
    private TextView mMinSpeedText = null;
    private TextView currentPauseDurationText = null;
    private TextView totalPauseDurationText = null;
    private TextView totalPausesText = null;
    private Button mPauseTrackingButton = null;
    private View mStartTrackingPanel = null;
    private Button mStartTrackingButton = null;
    private View mResumeTrackingFrame = null;
    private Button mResumeTrackingButton = null;
    private Button mEndTrackingButton = null;
    /**
     * Partial wake lock created once in onActivityCreated; acquired in onNewTracking and
     * onTrackingResumed only when not already held, and released when the user ends the tracking
     * or when onTrackingAborted fires.
     */
    private PowerManager.WakeLock mWakeLock = null;

    private CheckBox mSharedOn;
    private TextView mSharedOnLabel;
    private Fragment that;
    /**
     * Receives activity results forwarded from onActivityResult; it is created before any result
     * can arrive because onActivityCreated runs first.
     */
    private CallbackManager callbackManager;


    // Current time for the ride timer
    private int mCurrentTime;

    // Timers for the ride duration and the pause duration
    private Timer mTimer;
    /**
     * One-second timer that refreshes the pause labels while tracking is paused; it is created in
     * pauseTracking and cancelled in resumeTracking and onPause.
     */
    private Timer mPauseTimer;
    /**
     * Seconds counted since the duration was last written to the database; startTimer's handler
     * saves and resets it once it exceeds 10.
     */
    private int mDurationUpdates;

    /**
     * Pause time accumulated before the current pause, read from the route when pausing; each
     * pause-timer tick adds the running pause duration to it.
     */
    private int totalPauseDuration;
    /**
     * Pause count shown during a pause; the route's stored total plus one, so the pause in
     * progress is included.
     */
    private int totalPauses;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        that = this;

        callbackManager = CallbackManager.Factory.create();

        // getView() is non-null here because onCreateView has already inflated the layout, and
        // every view field below must be assigned before any button or listener callback can touch
        // it.
        mBearingText = (TextView) getView().findViewById(R.id.bearing_text);
        mBearingLocationText = (TextView) getView().findViewById(R.id.bearing_location_text);
        mBearingUTMText = (TextView) getView().findViewById(R.id.bearing_utm_text);
        mBearingHeightText = (TextView) getView().findViewById(R.id.bearing_height_text);
        mSignalStrengthImage = (ImageView) getView().findViewById(R.id.gps_signal_strength_image);
        mSignalStrengthText = (TextView) getView().findViewById(R.id.gps_signal_strength_text);
        mTrackingDetailsPanel = getView().findViewById(R.id.tracking_details_panel);
        mDistanceText = (TextView) getView().findViewById(R.id.distance_text);
        mDurationText = (TextView) getView().findViewById(R.id.duration_text);
        mSpeedText = (TextView) getView().findViewById(R.id.speed_text);
        mAverageSpeedText = (TextView) getView().findViewById(R.id.average_speed_text);
        mAverageSpeedMovingText = (TextView) getView().findViewById(R.id.average_speed_text_moving);
        mTempoText = (TextView) getView().findViewById(R.id.tempo_text);
        mAverageTempoText = (TextView) getView().findViewById(R.id.average_tempo_text);
        mAverageTempoMovingText = (TextView) getView().findViewById(R.id.average_tempo_text_moving);
        mAscentValueText = (TextView) getView().findViewById(R.id.ascent_text);
        mDescentValueText = (TextView) getView().findViewById(R.id.descent_text);
        mPausesValueText = (TextView) getView().findViewById(R.id.pausen_text);
        mPausesDurationValueText = (TextView) getView().findViewById(R.id.duration_pause_text);
        mMinSpeedText = (TextView) getView().findViewById(R.id.min_speed_text);
        mMaxSpeedText = (TextView) getView().findViewById(R.id.max_speed_text);
        mPauseTrackingButton = (Button) getView().findViewById(R.id.pause_tracking_button);
        mStartTrackingPanel = getView().findViewById(R.id.tracking_start_panel);
        mStartTrackingButton = (Button) getView().findViewById(R.id.start_tracking_button);
        mResumeTrackingFrame = getView().findViewById(R.id.resume_tracking_frame);
        mResumeTrackingButton = (Button) getView().findViewById(R.id.resume_tracking_button);
        mEndTrackingButton = (Button) getView().findViewById(R.id.end_tracking_button);

        mSharedOn = (CheckBox) getView().findViewById(R.id.post_shared_on);
        mSharedOnLabel = (TextView) getView().findViewById(R.id.post_shared_on_label);

        // Switches only the label text and colour between the public and private wording; the
        // checked state itself is not stored anywhere in this class.
        mSharedOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mSharedOnLabel.setText(getResources().getString(R.string.shared_public));
                mSharedOnLabel.setTextColor(Color.WHITE);
            } else {
                mSharedOnLabel.setText(getResources().getString(R.string.shared_private));
                mSharedOnLabel.setTextColor(getResources().getColor(R.color.yellow_button_background));
            }
        });


		/* Create a listener for the button to pause the tracking */
        mPauseTrackingButton.setOnClickListener(view -> RouteTrackingDashboard.this.pauseTracking());

        /* Create a listener for the button to start the tracking, if the tracking is not running */
        mStartTrackingButton.setOnClickListener(view -> {
            // Tracking starts only when the GPS check returns true; otherwise the click leaves the
            // start panel as it is.
            if (LocationUtils.checkIfGPSServiceAvailable(getLifecycleActivity())) {
                RouteTrackingDashboard.this.startTracking();
            }
        });

		/* Create a listener for the button to resume the tracking, if the tracking is paused */
        mResumeTrackingButton.setOnClickListener(view -> RouteTrackingDashboard.this.resumeTracking());

        /* Create a listener for the button to stop the tracking, if the tracking is running or paused */
        mEndTrackingButton.setOnClickListener(view -> RouteTrackingDashboard.this.endTracking());

        // Created here once, started in onResume and stopped in onPause, so compass updates reach
        // onUpdate only while the fragment is visible.
        mMagneticCompass = new MagneticCompass(getLifecycleActivity(), MAGNETIC_COMPASS_DAMPEN);

        // Initialize wake lock for this route tracking and the wake lock manager
        mWakeLock = ((PowerManager) getLifecycleActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "IxbeNia:GPSShouldStayAwake");

        getView().findViewById(R.id.route_tracking_dashboard).setOnClickListener(v -> {
            //Dont do anything here. This is to stop touch events from being passed on to the map which is below.
        });

        currentPauseDurationText = (TextView) getView().findViewById(R.id.currentPauseDuration);

        totalPauseDurationText = (TextView) getView().findViewById(R.id.totalPauseDuration);
        totalPausesText = (TextView) getView().findViewById(R.id.totalPauses);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_route_tracking_dashboard, container, false);
        return view;
    }

    /**
     * Detaches this fragment from the compass and the route tracking and stops the pause-label
     * timer; mTimer is not cancelled here, so the ride duration keeps counting while the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop the magnetic compass updates
        mMagneticCompass.stop();

        // remove this class as a tracking listener
        IxbeNia.getRouteTracking().removeUpdateListener(this);

        //Stop the Pause duration Timer if it has been started
        if(mPauseTimer != null) mPauseTimer.cancel();

    }

    @Override
    public void onResume() {
        // Re-registers for tracking updates, restarts the compass and refreshes the statistics;
        // when tracking is paused, pauseTracking runs again to rebuild the pause timer that
        // onPause cancelled and to show the resume frame.
        super.onResume();

        // Add this class as tracking listener and update tracking details, if the tracking is running
        IxbeNia.getRouteTracking().addUpdateListener(this);

        // Start the magnetic compass
        this.mMagneticCompass.start(this);

        //Update the data or restore the pause state when getting back to this fragment
        if (IxbeNia.getRouteTracking().isTracking()) updateDistanceAndTimeLabels();
        if (IxbeNia.getRouteTracking().isPaused()) {
            pauseTracking();
        }

    }

    /**
     * Compass callback; shows the degree value followed by the direction text, for example "270°
     * W" for degree 270 and direction "W".
     */
    @Override
    public void onUpdate(String direction, int degree) {
        mBearingText.setText(degree + "° " + direction);
    }

    /**
     * Starts a fresh track: swaps the start panel for the details panel, resets the route through
     * newTrack, starts the duration timer at zero, shows a provisional GPS state, then switches
     * the location service to normal updates.
     */
    private void startTracking() {

        // Show the tracking details panel
        mStartTrackingPanel.setVisibility(View.INVISIBLE);
        mTrackingDetailsPanel.setVisibility(View.VISIBLE);

        // reset distance and duration labels
        RouteTracking tracking = IxbeNia.getRouteTracking();
        // newTrack comes before startTimer so the timer handler writes durations into the new
        // route rather than a previous one.
        tracking.newTrack();
        startTimer(0);
        mDurationUpdates = 0;

        // Show an initial signal strength until the first position arrives
        this.showGPSSignalStrength(71.0f);

        updateDistanceAndTimeLabels();

        //switch distance filter to its default value and register the broadcast receiver
        if (!ExtendedLocationTracker.instance().serviceRunning) {
            ExtendedLocationTracker.instance().serviceRunning = true;
            if (ExtendedLocationTracker.instance().mService != null) {
                ExtendedLocationTracker.instance().mService.setNormalUpdates();
                ExtendedLocationTracker.instance().mService.createLocationRequest();
                ExtendedLocationTracker.instance().mService.requestLocationUpdates();
            }

            LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(ExtendedLocationTracker.instance().myReceiver, new IntentFilter("de.ixbenia.utils.LocationManager.broadcast"));
        } else {
            if (ExtendedLocationTracker.instance().mService != null) {
                ExtendedLocationTracker.instance().mService.setNormalUpdates();
                ExtendedLocationTracker.instance().mService.createLocationRequest();
                ExtendedLocationTracker.instance().mService.requestLocationUpdates();
            }
        }

        //check for battery saver mode to warn the user
        PowerManager power = (PowerManager) getLifecycleActivity().getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists only from API 21, hence the version check; the warning dialog has
        // a single button that just dismisses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && power != null && power.isPowerSaveMode()) {
            ExtendedAlertDialog.alert(getContext(), getString(R.string.battery_saver_warning_title), getString(R.string.battery_saver_warning_text), new ExtendedAlertDialog.Button(getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }), null);
        }
    }

    /**
     * Puts the tracking into the paused state when it is tracking or already paused: switches the
     * location service to high updates, shows the resume frame, tells RouteTracking to pause, then
     * starts a one-second pause-label timer. mTimer is cancelled in every case, which freezes
     * mCurrentTime at the elapsed ride time so resumeTracking can continue from it.
     */
    private void pauseTracking() {

        if (IxbeNia.getRouteTracking().isTracking() || IxbeNia.getRouteTracking().isPaused() ) {
            //switch to the high distance filter and register the broadcast receiver
            if (!ExtendedLocationTracker.instance().serviceRunning) {
                ExtendedLocationTracker.instance().serviceRunning = true;
                if (ExtendedLocationTracker.instance().mService != null) {
                    ExtendedLocationTracker.instance().mService.setHighUpdates();
                    ExtendedLocationTracker.instance().mService.createLocationRequest();
                    ExtendedLocationTracker.instance().mService.requestLocationUpdates();
                }

                LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(ExtendedLocationTracker.instance().myReceiver, new IntentFilter("de.ixbenia.utils.LocationManager.broadcast"));
            } else {
                if (ExtendedLocationTracker.instance().mService != null) {
                    ExtendedLocationTracker.instance().mService.setHighUpdates();
                    ExtendedLocationTracker.instance().mService.createLocationRequest();
                    ExtendedLocationTracker.instance().mService.requestLocationUpdates();
                }
            }

            mResumeTrackingFrame.setVisibility(View.VISIBLE);
            IxbeNia.getRouteTracking().pauseTracking();

            // The pause labels and timer are set up only when a current route exists; without one
            // only the ride timer is stopped.
            Route routePause = IxbeNia.getRouteTracking().getCurrentRoute();

            if (routePause != null) {
                totalPauseDuration = routePause.getPauseDurationTotal();
                totalPauses = routePause.getPausesTotal() + 1;

                //Update the pause labels on the UI thread through a handler
                Handler handler = new Handler(msg -> {
                    Route currentRoute = IxbeNia.getRouteTracking().getCurrentRoute();


                    if (currentRoute == null) return true;
                    currentPauseDurationText.setText(Utils.traveledTime(currentRoute.getCurrentPauseDuration()));
                    // Total pause time is the snapshot taken when the pause began plus the running
                    // pause; for example a stored 300 and a current 45 display as 345 formatted by
                    // traveledTime.
                    totalPauseDurationText.setText(Utils.traveledTime(totalPauseDuration + currentRoute.getCurrentPauseDuration()));
                    totalPausesText.setText("in " + totalPauses + " Pausen");

                    // Persists the route whenever the current pause duration is a multiple of 10,
                    // including 0, so a value of 0, 10, 20 and so on each triggers a save.
                    if (currentRoute.getCurrentPauseDuration() % 10 == 0) {
                        RouteManager.save(currentRoute);
                    }

                    return true;
                });

                mPauseTimer = new Timer();
                // Fixed-rate schedule with no initial delay: the first label update happens at
                // once, then every 1000 ms.
                mPauseTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }, 0, 1000);

            }
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Leaves the paused state: saves the route first so the completed pause is stored, resumes
     * RouteTracking, restarts the duration timer from the frozen mCurrentTime, switches back to
     * normal location updates and finally stops the pause-label timer.
     */
    private void resumeTracking() {
        mResumeTrackingFrame.setVisibility(View.INVISIBLE);
        Route route = IxbeNia.getRouteTracking().getCurrentRoute();
        if (route != null)
            RouteManager.save(route);

        RouteTracking tracking = IxbeNia.getRouteTracking();

        tracking.resumeTracking(getLifecycleActivity());

        mDurationUpdates = 0;
        // mCurrentTime still holds the elapsed seconds from before the pause, because
        // pauseTracking cancelled mTimer; for example 600 continues as 601, 602 and so on.
        startTimer(mCurrentTime);

        //switch distance filter to its default value and register the broadcast receiver
        if (!ExtendedLocationTracker.instance().serviceRunning) {
            ExtendedLocationTracker.instance().serviceRunning = true;
            if (ExtendedLocationTracker.instance().mService != null) {
                ExtendedLocationTracker.instance().mService.setNormalUpdates();
                ExtendedLocationTracker.instance().mService.createLocationRequest();
                ExtendedLocationTracker.instance().mService.requestLocationUpdates();
            }

            LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(ExtendedLocationTracker.instance().myReceiver, new IntentFilter("de.ixbenia.utils.LocationManager.broadcast"));
        } else {
            if (ExtendedLocationTracker.instance().mService != null) {
                ExtendedLocationTracker.instance().mService.setNormalUpdates();
                ExtendedLocationTracker.instance().mService.createLocationRequest();
                ExtendedLocationTracker.instance().mService.requestLocationUpdates();
            }
        }

        if(mPauseTimer != null)  mPauseTimer.cancel();

    }

    /**
     * Restores the screen for a route left unfinished: shows the details panel and resume frame,
     * puts RouteTracking into the paused state and loads the route's stored duration into
     * mCurrentTime, so a later resumeTracking continues counting from that value. No timer is
     * started here, and the duration label is not set because updateDistanceAndTimeLabels does not
     * write it.
     */
    public void resumeUnfinishedTracking() {
        mStartTrackingPanel.setVisibility(View.INVISIBLE);
        mTrackingDetailsPanel.setVisibility(View.VISIBLE);
        mResumeTrackingFrame.setVisibility(View.VISIBLE);

        RouteTracking tracking = IxbeNia.getRouteTracking();
        tracking.pauseTracking();

        // reset distance and duration labels
        Route route = tracking.getCurrentRoute();
        // Without a current route the panels stay switched but mCurrentTime and the statistics are
        // left unchanged.
        if (route == null) return;
        mCurrentTime = (int) route.getDuration();
        mDurationUpdates = 0;

        this.updateDistanceAndTimeLabels();
    }

    /**
     * Asks how to finish the tracking through a list dialog from
     * R.array.alert_dialog_end_tracking: item 0 saves the route and item 1 discards it through
     * abordTrack. Both paths stop location updates, the ride timer and the wake lock before acting
     * on the route.
     */
    private void endTracking() {
        final Activity activity = getLifecycleActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(mActivity.getString(R.string.really_stop_route_alert));
        alertDialogBuilder.setItems(R.array.alert_dialog_end_tracking, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case 0:
                        // A route that is missing or has at most one location is not saved; the
                        // user only gets the "too short" alert and the tracking keeps its current
                        // state.
                        if (IxbeNia.getRouteTracking().getCurrentRoute() == null || IxbeNia.getRouteTracking().getCurrentRoute().getLocationsCount() <= 1) {
                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getLifecycleActivity());
                            alertDialogBuilder2.setTitle(mActivity.getString(R.string.ride_is_too_short));
                            alertDialogBuilder2.setPositiveButton(mActivity.getString(R.string.alert_dialog_ok_button), null);
                            alertDialogBuilder2.create();
                            alertDialogBuilder2.show();
                            break;
                        }
                        // serviceRunning is cleared and the receiver unregistered only when the
                        // service exists, which keeps this matched with the registration done when
                        // the flag was set.
                        if (ExtendedLocationTracker.instance().mService != null) {
                            ExtendedLocationTracker.instance().serviceRunning = false;
                            ExtendedLocationTracker.instance().mService.setHighUpdates();
                            ExtendedLocationTracker.instance().mService.removeLocationUpdates();
                            LocalBroadcastManager.getInstance(RouteTrackingDashboard.this.getContext()).unregisterReceiver(ExtendedLocationTracker.instance().myReceiver);
                        }
                        if (mTimer != null) mTimer.cancel();
                        // Release the wake lock
                        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
                        mResumeTrackingFrame.setVisibility(View.INVISIBLE);

                        // Handles the progress messages sent by saveTrack: ROUTE_SAVE_STARTED
                        // shows a spinner, ROUTE_SAVE_FAILED and ROUTE_SAVE_SUCCEEDED dismiss it
                        // and return to the start panel, and on success RouteSaveActivity is also
                        // opened or the storage permission requested.
                        Handler handler = new Handler(new Handler.Callback() {
                            // Lives in the callback object, so the dialog created on
                            // ROUTE_SAVE_STARTED is the one dismissed on the later failure or
                            // success message.
                            private ProgressDialog mProgressDialog;

                            public boolean handleMessage(Message message) {
                                switch (message.what) {
                                    case RouteTracking.ROUTE_SAVE_FAILED:
                                        try {
                                            // Dismiss errors are ignored and the field is set to
                                            // null in the finally block, so a repeated message
                                            // cannot dismiss the same dialog twice.
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                                        } catch (Exception e) { /* already detached view */ }
                                        finally {
                                            mProgressDialog = null;
                                        }
                                        mTrackingDetailsPanel.setVisibility(View.INVISIBLE);
                                        mStartTrackingPanel.setVisibility(View.VISIBLE);
                                        break;
                                    case RouteTracking.ROUTE_SAVE_STARTED:
                                        mProgressDialog = new ProgressDialog(activity);
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setTitle(activity.getString(R.string.please_wait_label));
                                        mProgressDialog.setMessage(activity.getString(R.string.saving_route_label));
                                        mProgressDialog.show();
                                        break;
                                    case RouteTracking.ROUTE_SAVE_SUCCEEDED:
                                        if (IxbeNia.getRouteTracking().getCurrentRoute() != null) {


                                            // The save screen opens only with storage read
                                            // permission. Otherwise permission is requested with
                                            // code 1993, and TimelineActivity opens the save
                                            // screen once it is granted.
                                            if (PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) { // Permission granted

                                                Intent intent = new Intent(activity, RouteSaveActivity.class);
                                                // Started on the host activity with
                                                // SAVE_ROUTE_DIALOG_REQUEST_CODE, so the host
                                                // activity gets the result.
                                                activity.startActivityForResult(intent, SAVE_ROUTE_DIALOG_REQUEST_CODE);


                                            } else {

                                                ActivityCompat.requestPermissions(getLifecycleActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1993);

                                            }
                                        }

                                        // The panel swap is posted through runOnUiThread, so it
                                        // runs on the main thread whatever thread handles the
                                        // message.
                                        activity.runOnUiThread(() -> {
                                            mTrackingDetailsPanel.setVisibility(View.INVISIBLE);
                                            mStartTrackingPanel.setVisibility(View.VISIBLE);
                                        });

                                        try {
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                                        } catch (Exception e) {} finally {
                                            mProgressDialog = null;
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        // saveTrack receives the handler and reports its progress through the
                        // three message codes handled above.
                        IxbeNia.getRouteTracking().saveTrack(activity, handler);
                        break;
                    // Discard path: the same teardown as saving, then abordTrack drops the route
                    // and the start panel is shown immediately, with no length check.
                    case 1:
                        if (ExtendedLocationTracker.instance().mService != null) {
                            ExtendedLocationTracker.instance().serviceRunning = false;
                            ExtendedLocationTracker.instance().mService.setHighUpdates();
                            ExtendedLocationTracker.instance().mService.removeLocationUpdates();
                            LocalBroadcastManager.getInstance(RouteTrackingDashboard.this.getContext()).unregisterReceiver(ExtendedLocationTracker.instance().myReceiver);
                        }
                        if (mTimer != null) mTimer.cancel();
                        // Release the wake lock
                        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
                        mResumeTrackingFrame.setVisibility(View.INVISIBLE);
                        IxbeNia.getRouteTracking().abordTrack();
                        mTrackingDetailsPanel.setVisibility(View.INVISIBLE);
                        mStartTrackingPanel.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Clears the cached start location so the next position update looks it up again for the new
     * route, and holds the CPU awake for the new tracking.
     */
    @Override
    public void onNewTracking(Route route) {
        mCurrentLocation = null;
        // Create a wake lock for this after starting the tracking
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onTrackingResumed(Route route) {
        // Create a wake lock for this if resuming the tracking
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onTrackingPaused(Route route) {

    }

    @Override
    public void onUnfinishedTracking(Route route) {
        // nothing
    }

    @Override
    public void onTrackingAborted() {
        // Forgets the cached start location and releases the wake lock if it is still held.
        mCurrentLocation = null;
        // release wake lock when tracking is aborted
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void onTrackingSaved(Route route) {
        // Only the cached location is reset; the wake lock was already released by endTracking
        // before saveTrack was called.
        mCurrentLocation = null;
    }

    /**
     * Per-position update: on the first position of a route, caches its start location and calls
     * determineAddress, then refreshes the coordinate, GPS signal and statistics labels from the
     * new location.
     */
    @Override
    public void onUpdateTrackingPosition(Location location) {
        // Determine the current address for the current tracking position
        if(mCurrentLocation == null) {
            de.ixbenia.model.Location startLocation
                = IxbeNia.getRouteTracking().getCurrentRoute().getStartLocation();
            // Until the route has a start location the cache stays null, so the lookup is retried
            // on each following position.
            if(startLocation != null) {
                mCurrentLocation = new GeoPoint(startLocation.getLatitude(), startLocation.getLongitude());
                determineAddress();
            }
        }

        // Set the bearing and coordinate degree labels
        showCoordinateDegreeValue(location);

        // Show strength of GPS signal
        showGPSSignalStrength(location.getAccuracy());


        // update distance, duration and speed labels
        this.updateDistanceAndTimeLabels();
    }
    // Add update the values for the distance
    public void updateDistanceAndTimeLabels() {
        RouteTracking tracking = IxbeNia.getRouteTracking();
        Route route = tracking.getCurrentRoute();
        if (route != null) {

            // String.format uses the default locale, so the decimal separator follows the device
            // setting.
            mTempoText.setText(String.format("%.2f", route.getCurrentTempo()));
            mSpeedText.setText(String.format("%.2f", route.getCurrentSpeed()));

            // Both values must be non-zero, since the tempo divides by distance and the speed
            // divides by duration; otherwise all four averages show 0.00.
            if( route.getDuration() != 0 && route.getDistance() != 0) {
                //Including pauses
                mAverageTempoText.setText(String.format("%.2f", (((double) (route.getDuration() + route.getPauseDurationTotal())) / 60) / (route.getDistance() / 1000d)));
                //Moving time only
                mAverageTempoMovingText.setText(String.format("%.2f", (((double) route.getDuration()) / 60) / (route.getDistance() / 1000d)));

                //Including pauses
                mAverageSpeedText.setText(String.format("%.2f", route.getDistance() / 1000d / (((double) (route.getDuration() + route.getPauseDurationTotal())) / 3600)));
                //Moving time only
                mAverageSpeedMovingText.setText(String.format("%.2f", route.getDistance() / 1000d / (((double) route.getDuration()) / 3600)));
            }else {
                mAverageTempoText.setText(String.format("%.2f", 0.0f));
                mAverageTempoMovingText.setText(String.format("%.2f", 0.0f));

                mAverageSpeedText.setText(String.format("%.2f", 0.0f));
                mAverageSpeedMovingText.setText(String.format("%.2f", 0.0f));

            }

            // Concatenation with an empty string turns the pause count into text.
            mPausesValueText.setText("" + route.getPausesTotal()); //convert to string

            mPausesDurationValueText.setText(Utils.getFormattedTime(route.getPauseDurationTotal(), true, true));

            mDistanceText.setText(Utils.getFormattedDistance(route.getDistance(), true));
            mAscentValueText.setText(Utils.getFormattedDistance((float) route.getAltitudeAscent(), true));
            mDescentValueText.setText(Utils.getFormattedDistance((float) route.getAltitudeDescent(), true));

            mMaxSpeedText.setText(String.format("%.2f", route.getMaxSpeed()));
            mMinSpeedText.setText(String.format("%.2f", route.getMinSpeed()));
        }
    }
    //      START TIMER
    public void startTimer(int duration) {

        mCurrentTime = duration;
        //Create an handler for UI update from the secondary thead
        Handler timerHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Reads the shared field instead of the message, so the label shows the latest
                // count even if messages queue up.
                mDurationText.setText(Utils.traveledTime(mCurrentTime));

                Route routeTimer = IxbeNia.getRouteTracking().getCurrentRoute();
                if (routeTimer != null) {
                    routeTimer.setDuration(mCurrentTime);
                    // mDurationUpdates starts at 0 and passes 10 on the eleventh tick, so the
                    // route is written to the database about every 11 seconds.
                    if (mDurationUpdates > 10) {

                        //We store the duration about every 10 seconds
                        mDurationUpdates = 0;

                        routeTimer.saveToDB();

                    }
                }
                return true;
            }
        });
        mTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                mCurrentTime++;
                mDurationUpdates++;
                // The message code carries the count but the handler ignores it.
                timerHandler.sendEmptyMessage(mCurrentTime);
            }
        };

        // No initial delay: the first tick runs immediately, so startTimer(0) shows one second
        // right away.
        mTimer.scheduleAtFixedRate(tt, 0, 1000);
    }

    private void determineAddress() {
    }

    /**
     * Maps the location accuracy to a signal level: below 25 is full, strictly between 25 and 70
     * is middle, and everything else, including exactly 25, is weak. The middle and weak texts
     * include the rounded accuracy. The Float is unboxed for the comparisons, so it must not be
     * null.
     */
    public void showGPSSignalStrength(Float accuracy) {
        if (accuracy < 25) {
            mSignalStrengthImage.setImageResource(R.drawable.gps_full);
            mSignalStrengthText.setText(mActivity.getString(R.string.gps_signal_very_good));
        } else if (accuracy > 25 && accuracy < 70) {
            mSignalStrengthImage.setImageResource(R.drawable.gps_middle);
            mSignalStrengthText.setText(mActivity.getString(R.string.gps_signal_ok, Math.round(accuracy)));
        } else {
            mSignalStrengthImage.setImageResource(R.drawable.gps_weak);
            mSignalStrengthText.setText(mActivity.getString(R.string.gps_signal_weak, Math.round(accuracy)));
        }

        mSignalStrengthImage.setVisibility(View.VISIBLE);
        mSignalStrengthText.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the position as degrees, minutes and seconds and as UTM, and shows the altitude.
     * Example: latitude 52.52 gives degree 52, minutes 0.52 × 60 = 31.2 truncated to 31, seconds
     * 1872 − 1860 = 12, so 52°31'12"N.
     */
    public void showCoordinateDegreeValue(Location location) {
        // Parse the gps data from the location from the last known location
        int lat_degree = (int) location.getLatitude();
        int lat_minute = (int) (Math.abs((location.getLatitude() - lat_degree)) * 60);
        int lat_second = (int) (Math.abs((location.getLatitude() - lat_degree)) * 3600 - (lat_minute * 60));
        char latitude_direction = (location.getLatitude() >= 0) ? 'N' : 'S';

        String location_latitude = String.format("%d°%d'%d\"%c",
            (lat_degree),
            (lat_minute),
            (lat_second),
            (latitude_direction));

        int lon_degree = (int) location.getLongitude();
        int lon_minute = (int) (Math.abs((location.getLongitude() - lon_degree)) * 60);
        int lon_second = (int) (Math.abs((location.getLongitude() - lon_degree)) * 3600 - (lon_minute * 60));
        // East is marked with 'O' and west with 'W'.
        char longitude_direction = (location.getLongitude() >= 0) ? 'O' : 'W';

        String location_longitude = String.format("%d°%d'%d\"%c",
            (lon_degree),
            (lon_minute),
            (lon_second),
            (longitude_direction));

        // Set the calculated Location coordinate values to the location fields
        mBearingLocationText.setText(location_latitude + ", " + location_longitude);
        mBearingLocationText.setVisibility(View.VISIBLE);
        // Set the UTM representation of the location
        String utmPosition = CoordinateConversion.instance().latLon2UTM(location.getLatitude(), location.getLongitude());
        mBearingUTMText.setText(utmPosition);
        mBearingUTMText.setVisibility(View.VISIBLE);
        // Set the altitude of the location
        String locationAltitude = Utils.getFormattedDistance((float) location.getAltitude(), true);
        // Location altitude is formatted like a distance, with the above-sea-level label appended.
        mBearingHeightText.setText(locationAltitude + " " + mActivity.getString(R.string.above_nn));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result to the CallbackManager after the framework handling.
        callbackManager.onActivityResult(requestCode,resultCode, data);
    }

}
