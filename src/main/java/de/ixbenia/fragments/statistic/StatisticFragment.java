/*
 * Shows a horse-riding statistics screen: a bar chart of ridden distance for a chosen week, month,
 * year or all years, summary labels for the same rides, and links into route lists and route
 * details. onCreateView binds the views and wires the range, offset and detail buttons. Every
 * change of range, offset or horse filter calls createBarChart, which queries RouteManager per
 * bar, refills allFilterdRoutes and then hands that list to calculateStatistics for the labels.
 * currentRange, the three offsets and horseId are the shared state that all handlers read and
 * write. Pink Ribbon distances arrive separately through Handler callbacks.
 */
package de.ixbenia.fragments.statistic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.activities.StatisticRoutesActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticFragment extends BaseFragment {

    private static final String TAG = "StatisticFragment";
    private BarChart barChart;
    /**
     * -1 means no horse filter; any other value is passed as the horse id to the RouteManager
     * filter queries and changes the button and label texts.
     */
    private int horseId = -1;
    private Button showTrainingsButton;
    private Button weekButton;
    private Button monthButton;
    private Button yearButton;
    private Button offsetButtonPlus;
    private Button offsetButtonSub;
    private TextView dateRangeTextView;
    /**
     * Starts at WEEK, which matches the week button being highlighted first in onCreateView.
     */
    private RangeType currentRange = RangeType.WEEK;
    /**
     * Replaced by a new list at the start of every createBarChart, then filled with the routes
     * behind the current bars. The "show all rides" handlers pass it to
     * RouteManager.setStatisticRoutes, and calculateStatistics reads it.
     */
    private List<Route> allFilterdRoutes = new ArrayList<>();
    /**
     * Read once, when the fragment instance is constructed. It is used only to compute the overall
     * distance label in onCreateView, so it ignores the range and horse filters.
     */
    private List<Route> allFinishedRoutes = RouteManager.getFinishedRoutes();
    private TextView summaryRange;
    private TextView summaryDistance;
    private TextView totalButton;
    private TextView fastestRideLabel;
    private TextView slowestRideLabel;
    private TextView totalTimeLabel;
    private TextView shortestRideLabel;
    private TextView longestRideLabel;
    private TextView averageDistanceLabel;
    private TextView rideCountLabel;
    private TextView averagePaceLabel;
    private TextView totalDistanceLabel;
    private TextView totalPinkRibbonTextView;
    private TextView pinkRibbonPersonalTextView;
    /**
     * Set by calculateStatistics and read by the wrapper click handlers. While one is still null,
     * clicking its wrapper does nothing.
     */
    private Route shortestRideRoute;
    private Route longestRideRoute;
    private Route fastestRideRoute;
    private Route slowestRideRoude;
    /**
     * 0 is the current period and negative values are past periods. Plus disables itself on
     * reaching 0, so the buttons keep these values at or below 0. Each button press zeroes the
     * offsets of the ranges not in use.
     */
    private int weekOffset = 0;
    private int monthOffset = 0;
    private int yearOffset = 0;


    /**
     * Turns on the options menu so the horse selector appears, and sends a screen-view hit only
     * when the user has not opted out of analytics.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        IxbeNia application = ((IxbeNia) getLifecycleActivity().getApplication());
        if (!application.isOptOutAnalytics()) {
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName("StatisticsView");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * onCreateView never draws the chart, so this is the first draw. It also refreshes the chart
     * and labels after returning from the route list or route detail activities.
     */
    @Override
    public void onResume() {
        super.onResume();

        createBarChart();
    }

    /**
     * Takes the routes behind the current chart and fills the summary labels. It records the
     * longest, shortest, fastest and slowest routes in fields for the click handlers. Pace here is
     * distance divided by duration, so a larger value is a faster ride, and fastest keeps the
     * maximum. Longest is checked on every route. Fastest, slowest and shortest are checked only
     * on routes with a non-zero duration.
     */
    private void calculateStatistics(List<Route> routes) {

        float totalDistance = 0;
        int totalRideDuration = 0;
        float currentPace;
        float avgPace;
        float shortestDistance = 0;
        float currentDistance;
        float longestDistance = 0;
        float fastestRide = 0;
        float slowestRide = 0;
        boolean firstEntry = true;


        if (routes.size() > 0) {
            for (Route route : routes) {

                currentDistance = route.getDistance();
                totalDistance += route.getDistance();
                totalRideDuration += route.getDuration();

                currentPace = route.getDistance()/route.getDuration();

                // Longest starts at 0, so any positive distance replaces it, including routes with
                // zero duration.
                if (currentDistance > longestDistance) {
                    longestDistance = currentDistance;
                    longestRideRoute = route;
                }

                // Routes with zero duration take no part in the pace and shortest-distance
                // choices.
                if(route.getDuration() != 0) {
                    if (currentPace > fastestRide) {
                        fastestRide = currentPace;
                        fastestRideRoute = route;
                    }

                    // Slowest and shortest start at 0, so a smaller value could never replace
                    // them. The first timed route seeds both instead, and the two checks below are
                    // then no-ops for that same route.
                    if (firstEntry) {
                        slowestRide = currentPace;
                        slowestRideRoude = route;
                        shortestDistance = route.getDistance();
                        shortestRideRoute = route;
                        firstEntry = false;
                    }

                    if (currentPace < slowestRide) {
                        slowestRide = currentPace;
                        slowestRideRoude = route;
                    }

                    if (currentDistance < shortestDistance) {
                        shortestDistance = route.getDistance();
                        shortestRideRoute = route;
                    }
                }
            }
        }
        // This is overall distance over overall time, not the mean of per-route paces. For
        // example, 10000 over 3600 plus 2000 over 400 gives 12000/4000 = 3, while the mean of 2.78
        // and 5 would be 3.89.
        avgPace = totalDistance / totalRideDuration;

        // The count includes routes with zero duration, even though those are left out of the pace
        // and shortest choices.
        rideCountLabel.setText(routes.size() + "");
        totalTimeLabel.setText(Utils.getFormattedTime(totalRideDuration, true, true));
        averagePaceLabel.setText(Utils.getPace(avgPace));

        shortestRideLabel.setText(Utils.getFormattedDistance(shortestDistance, true));
        longestRideLabel.setText(Utils.getFormattedDistance(longestDistance, true));

        // The size check keeps the average from dividing by a count of zero. An empty range shows
        // a formatted zero instead.
        if (routes.size() > 0) {
            averageDistanceLabel.setText(Utils.getFormattedDistance(totalDistance/routes.size(), true));
        } else {
            averageDistanceLabel.setText(Utils.getFormattedDistance(0, true));
        }

        slowestRideLabel.setText(Utils.getPace(slowestRide));
        fastestRideLabel.setText(Utils.getPace(fastestRide));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.standard_options, menu);

        // Adds the horse selector as an always-visible action item. Its icon is swapped later in
        // onOptionsItemSelected.
        menu.add(0, R.id.action_select_horse, 0, getString(R.string.my_horse)).setIcon(R.drawable.select_horse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_select_horse) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            builder.setTitle(getString(R.string.select_horse_dialog_title));

            List<String> horseNames = new ArrayList<String>();
            horseNames.add(getString(R.string.all_horses));
            for (Horse horse : HorseManager.getHorses()) {
                horseNames.add(horse.getName());
            }

            SharedPreferences sharedPreferences = getLifecycleActivity().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
            int selectedItemIndex;
            // The stored preference is marked as selected only while a horse filter is active;
            // otherwise "all horses" at index 0 is marked.
            if (horseId != -1) {
                selectedItemIndex = sharedPreferences.getInt("preferred_horse", 0) + 1;
            } else {
                selectedItemIndex = 0;
            }

            builder.setSingleChoiceItems(horseNames.toArray(new String[]{}), selectedItemIndex, (dialog, index) -> {
                SharedPreferences sp = getLifecycleActivity().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                if (index > 0) {
                    // The preference stores the position in HorseManager.getHorses(), not the
                    // horse id. Its meaning therefore depends on that list keeping its order.
                    editor.putInt("preferred_horse", index - 1);
                    editor.apply();
                    horseId = HorseManager.getHorses().get(index - 1).getId();
                    setHorseName(HorseManager.getHorses().get(index - 1));
                    // In TOTAL range the overall-distance label is visible only while a horse is
                    // chosen. The TOTAL button handler keeps the same rule.
                    if (currentRange == RangeType.TOTAL) {
                        totalDistanceLabel.setVisibility(View.VISIBLE);
                    }
                    Horse preferredHorse = HorseManager.getHorses().get(index - 1);
                    if (preferredHorse != null && preferredHorse.getImage() != null && preferredHorse.getImage().getImageRetina() != null) {
                        // The image loads asynchronously, so the menu icon changes only when
                        // loading completes, which can happen after the dialog is gone. Without a
                        // retina image the icon stays as it was.
                        ImageLoader.getInstance().loadImage(preferredHorse.getImage().getImageRetina(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                item.setIcon(new BitmapDrawable(loadedImage));
                            }
                        });
                    }
                } else {
                    horseId = -1;
                    item.setIcon(R.drawable.select_horse);
                    if (currentRange == RangeType.TOTAL) {
                        totalDistanceLabel.setVisibility(View.GONE);
                    }

                    resetHorseName();
                }

                // Redraws so the chart, allFilterdRoutes and the statistics all use the new
                // filter.
                createBarChart();

                dialog.dismiss();
            });

            builder.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setHorseName(Horse horse) {
        showTrainingsButton.setText(getString(R.string.show_all_rides_with, horse.getName()));
    }

    private void resetHorseName() {
        showTrainingsButton.setText(getString(R.string.show_all_rides));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.statistic_fragment, container, false);
        dateRangeTextView = (TextView) rootView.findViewById(R.id.dateRangeTextView);
        summaryDistance = (TextView) rootView.findViewById(R.id.statistic_chart_summary_distance);
        summaryRange = (TextView) rootView.findViewById(R.id.statistic_chart_summary_range);
        barChart = (BarChart) rootView.findViewById(R.id.statistic_chart);
        weekButton = (Button) rootView.findViewById(R.id.range_week_button);
        weekButton.setBackground(getResources().getDrawable(R.color.green_button_pressed_background));
        // Each range button switches the range and resets only its own offset to the current
        // period. It enables Sub, disables Plus (already at 0), highlights itself and shows the
        // total label, then redraws.
        weekButton.setOnClickListener(view -> {
            currentRange = RangeType.WEEK;
            offsetButtonSub.setEnabled(true);
            offsetButtonPlus.setEnabled(false);
            weekOffset = 0;
            weekButton.setBackground(getResources().getDrawable(R.color.green_button_pressed_background));
            monthButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            yearButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalDistanceLabel.setVisibility(View.VISIBLE);
            createBarChart();
        });
        monthButton = (Button) rootView.findViewById(R.id.range_month_button);
        monthButton.setOnClickListener(view -> {
            currentRange = RangeType.MONTH;
            offsetButtonSub.setEnabled(true);
            offsetButtonPlus.setEnabled(false);
            monthOffset = 0;
            weekButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            monthButton.setBackground(getResources().getDrawable(R.color.green_button_pressed_background));
            yearButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalDistanceLabel.setVisibility(View.VISIBLE);
            createBarChart();
        });

        yearButton = (Button) rootView.findViewById(R.id.range_year_button);
        yearButton.setOnClickListener(view -> {
            currentRange = RangeType.YEAR;
            offsetButtonSub.setEnabled(true);
            offsetButtonPlus.setEnabled(false);
            yearOffset = 0;
            weekButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            monthButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            yearButton.setBackground(getResources().getDrawable(R.color.green_button_pressed_background));
            totalButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalDistanceLabel.setVisibility(View.VISIBLE);
            createBarChart();
        });

        totalButton = (TextView) rootView.findViewById(R.id.range_total_button);
        // TOTAL spans every year, so both offset buttons are disabled. The total label is hidden
        // only when no horse is chosen.
        totalButton.setOnClickListener(view -> {
            currentRange = RangeType.TOTAL;
            offsetButtonPlus.setEnabled(false);
            offsetButtonSub.setEnabled(false);
            weekButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            monthButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            yearButton.setBackground(getResources().getDrawable(R.color.green_button_background));
            totalButton.setBackground(getResources().getDrawable(R.color.green_button_pressed_background));
            if (horseId == -1) {
                totalDistanceLabel.setVisibility(View.GONE);
            }
            createBarChart();
        });

        offsetButtonPlus = (Button) rootView.findViewById(R.id.offsetButtonPlus);
        // Starts disabled because every offset starts at 0, the current period.
        offsetButtonPlus.setEnabled(false);
        // Moves one period forward in the current range and zeroes the other offsets. The else
        // branch serves YEAR, since Plus is disabled in TOTAL. In WEEK and MONTH yearOffset is 0
        // afterwards, so Sub is always re-enabled. In YEAR, Sub comes back only above -20: from
        // -21 one press gives -20 and Sub stays off, and a second press gives -19 and enables it.
        offsetButtonPlus.setOnClickListener(view -> {
            if (currentRange == RangeType.WEEK) {
                weekOffset++;
                if (weekOffset == 0) {
                    offsetButtonPlus.setEnabled(false);
                }
                monthOffset = 0;
                yearOffset = 0;
            } else if (currentRange == RangeType.MONTH) {
                weekOffset = 0;
                monthOffset++;
                if (monthOffset == 0) {
                    offsetButtonPlus.setEnabled(false);
                }
                yearOffset = 0;
            } else {
                weekOffset = 0;
                monthOffset = 0;
                yearOffset++;
                if (yearOffset == 0) {
                    offsetButtonPlus.setEnabled(false);
                }
            }
            if (yearOffset > -20) {
                offsetButtonSub.setEnabled(true);
            }
            createBarChart();
        });

        offsetButtonSub = (Button) rootView.findViewById(R.id.offsetButtonSub);
        // Moves one period back, so Plus always becomes usable again. Week and month have no lower
        // limit. The year offset disables Sub once it drops below -20, which happens at -21.
        offsetButtonSub.setOnClickListener(view -> {
            offsetButtonPlus.setEnabled(true);
            if (currentRange == RangeType.WEEK) {
                weekOffset--;
                monthOffset = 0;
                yearOffset = 0;
            } else if (currentRange == RangeType.MONTH) {
                weekOffset = 0;
                monthOffset--;
                yearOffset = 0;
            } else {
                weekOffset = 0;
                monthOffset = 0;
                yearOffset--;
                if (yearOffset < -20) {
                    offsetButtonSub.setEnabled(false);
                }
            }

            createBarChart();
        });

        showTrainingsButton = (Button) rootView.findViewById(R.id.show_all_rides);
        // The routes reach StatisticRoutesActivity through RouteManager's static holder, not
        // through the Intent. The list is the one from the most recent createBarChart.
        showTrainingsButton.setOnClickListener(v -> {
            RouteManager.setStatisticRoutes(allFilterdRoutes);
            Intent intent = new Intent(getLifecycleActivity(), StatisticRoutesActivity.class);
            getLifecycleActivity().startActivityForResult(intent, 2);
        });

        rideCountLabel = (TextView) rootView.findViewById(R.id.statistic_ride_count);
        LinearLayout rideCountWrapper = (LinearLayout) rootView.findViewById(R.id.ride_count_wrapper);
        // Tapping the ride count does the same as the "show all rides" button.
        rideCountWrapper.setOnClickListener(v -> {
            RouteManager.setStatisticRoutes(allFilterdRoutes);
            Intent intent = new Intent(getLifecycleActivity(), StatisticRoutesActivity.class);
            getLifecycleActivity().startActivityForResult(intent, 2);
        });

        totalTimeLabel = (TextView) rootView.findViewById(R.id.statistic_total_time);
        averagePaceLabel = (TextView) rootView.findViewById(R.id.statistic_average_pace);

        shortestRideLabel = (TextView) rootView.findViewById(R.id.statistic_shortest_ride);
        LinearLayout shortestRideWrapper = (LinearLayout) rootView.findViewById(R.id.ride_shortest_wrapper);
        // Opens the route chosen by calculateStatistics, identified by its database id under the
        // "RouteId" extra. The detail, list and wrapper launches all use request code 2.
        shortestRideWrapper.setOnClickListener(v -> {
            if (shortestRideRoute != null) {
                Intent intent = new Intent(getLifecycleActivity(), RouteDetailAndEditActivity.class);
                intent.putExtra("RouteId", shortestRideRoute.getDBId());
                getLifecycleActivity().startActivityForResult(intent, 2);
            }
        });

        longestRideLabel = (TextView) rootView.findViewById(R.id.statistic_longest_ride);
        LinearLayout longestRideWrapper = (LinearLayout) rootView.findViewById(R.id.ride_longest_wrapper);
        longestRideWrapper.setOnClickListener(v -> {
            if (longestRideRoute != null) {
                Intent intent = new Intent(getLifecycleActivity(), RouteDetailAndEditActivity.class);
                intent.putExtra("RouteId", longestRideRoute.getDBId());
                getLifecycleActivity().startActivityForResult(intent, 2);
            }
        });

        averageDistanceLabel = (TextView) rootView.findViewById(R.id.statistic_average_ride_distance);

        slowestRideLabel = (TextView) rootView.findViewById(R.id.statistic_slowest_pace);
        LinearLayout slowestRideWrapper = (LinearLayout) rootView.findViewById(R.id.ride_slowest_wrapper);
        slowestRideWrapper.setOnClickListener(v -> {
            if (slowestRideRoude != null) {
                Intent intent = new Intent(getLifecycleActivity(), RouteDetailAndEditActivity.class);
                intent.putExtra("RouteId", slowestRideRoude.getDBId());
                getLifecycleActivity().startActivityForResult(intent, 2);
            }
        });

        fastestRideLabel = (TextView) rootView.findViewById(R.id.statistic_fastest_pace);
        LinearLayout fastestRideWrapper = (LinearLayout) rootView.findViewById(R.id.ride_fastest_wrapper);
        fastestRideWrapper.setOnClickListener(v -> {
            if (fastestRideRoute != null) {
                Intent intent = new Intent(getLifecycleActivity(), RouteDetailAndEditActivity.class);
                intent.putExtra("RouteId", fastestRideRoute.getDBId());
                getLifecycleActivity().startActivityForResult(intent, 2);
            }
        });

        totalDistanceLabel = (TextView) rootView.findViewById(R.id.statistic_total_length_all);
        // Sums the distances of all finished routes loaded at construction, ignoring the range and
        // horse filter, for the "of total distance" label.
        float completeDistance = 0;

        for (Route route : allFinishedRoutes) {
            completeDistance += route.getDistance();
        }

        totalDistanceLabel.setText(getString(R.string.distance_of_totaldistance, Utils.getFormattedDistance(completeDistance, true)));
        totalPinkRibbonTextView = rootView.findViewById(R.id.totalPinkRibbonTextView);
        pinkRibbonPersonalTextView = rootView.findViewById(R.id.pinkRibbonPersonalTextView);
        try {
            // The Handler is built on the thread running onCreateView, so the callback runs there.
            // On code 200 the reply text, with newlines removed, is parsed as an integer and
            // divided by 1000 using integer division, so 12345 shows as "12 km". A null body shows
            // "0 km", and other codes leave the label unchanged. The try covers only starting the
            // request, not the later callback.
            UserManager.getPinkRibbonTotal(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 200) {
                        String resultString = "0 km";
                        if (msg.obj != null) {
                            Integer result = Integer.parseInt(msg.obj.toString().replace("\n", ""));
                            result = result / 1000;
                            resultString = result + " km";
                        }
                        totalPinkRibbonTextView.setText(resultString);
                    }
                    return true;
                }
            }));
        } catch (Exception e) {
            Log.v(TAG, "failed to get total Pink Ribbon Data");
        }

        try {
            // Uses the current user's id. On code 200 every '0' character in the label's current
            // text is replaced by the kilometre value, so "0 km" with a reply of 42345 becomes "42
            // km". Other codes leave the label unchanged.
            UserManager.getPinkRibbonByUser(UserManager.getCurrentUser().getId(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Integer result = 0;
                    if (msg.what == 200) {
                        String resultString = pinkRibbonPersonalTextView.getText() + "";
                        if (msg.obj != null) {
                            Log.v("ROBIN", msg.obj.toString());
                            result = Integer.parseInt(msg.obj.toString().replace("\n", ""));
                            result = result / 1000;
                            resultString = resultString.replace("0", result + "");
                        }
                        pinkRibbonPersonalTextView.setText(resultString);
                    }
                    return true;
                }
            }));
        } catch (Exception e) {
            Log.v(TAG, "failed to get Pink Ribbon Data");
        }


        return rootView;
    }


    /**
     * TOTAL shows one bar per year from 2013 to the current one; the others show the current or
     * offset week, month or year.
     */
    public enum RangeType {
        WEEK, MONTH, YEAR, TOTAL
    }

    /**
     * Rebuilds allFilterdRoutes and the bar entries from scratch for the current range, offset and
     * horse. Each bar's x is its bucket index and its y is the summed distance divided by 1000,
     * shown as km. It sets the range texts, the summary total, the chart styling and the x labels
     * for the range. It calls calculateStatistics last, so the labels always describe the same
     * routes as the bars.
     */
    private void createBarChart() {

        allFilterdRoutes = new ArrayList<>();
        List<BarEntry> entries = new ArrayList<>();

        double totalDistance = 0;

        if (this.currentRange == RangeType.WEEK) {

            SimpleDateFormat format = new SimpleDateFormat("dd.MM.", Utils.getCurrentLocale(getLifecycleActivity()));
            String dateRangeStartString = "";
            String dateRangeEndString = "";

            // Seven bars, Monday to Sunday. Each day starts from a fresh Calendar set to the
            // Monday of the current week, which depends on the default locale's first day of week.
            // It then adds i days and weekOffset weeks; for example, weekOffset -1 and i 2 give
            // the Wednesday of the previous week.
            for (int i = 0; i < 7; ++i) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                cal.add(Calendar.DATE, i);
                cal.add(Calendar.WEEK_OF_MONTH, weekOffset);
                Date currentDate = cal.getTime();
                // The start text comes from the Monday. Every later day overwrites the end text,
                // so it ends as the Sunday.
                if (i == 0) {
                    dateRangeStartString = format.format(currentDate);
                } else {
                    dateRangeEndString = format.format(currentDate);
                }

                List<Route> finishedRoutes = new ArrayList<>();
                if (horseId != -1) {
                    // Queries by single day, so each bar's routes are exactly those finished on
                    // that date.
                    finishedRoutes.addAll(RouteManager.getFinishedRoutesByDateAndHorseId(currentDate, horseId));
                } else {
                    finishedRoutes.addAll(RouteManager.getFinishedRoutesByDate(currentDate));
                }

                allFilterdRoutes.addAll(finishedRoutes);

                float currentRouteDistance = 0;
                for (Route route : finishedRoutes) {
                    currentRouteDistance += route.getDistance();
                    totalDistance += route.getDistance();
                }

                entries.add(new BarEntry(
                        i, currentRouteDistance / 1000));
            }
            dateRangeTextView.setText(dateRangeStartString + " - " + dateRangeEndString);
            summaryRange.setText(dateRangeStartString + " - " + dateRangeEndString);
        } else if (this.currentRange == RangeType.MONTH) {

            // A month is drawn as 4 bars of 7 days each, starting on the 1st; the last bar runs to
            // the month's end.
            for (int i = 0; i < 4; ++i) {
                float weekDistance = 0;

                // A fresh Calendar set to the 1st is moved i weeks forward and then monthOffset
                // months. With monthOffset -2 and i 1 this gives the 8th of the month two back.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.WEEK_OF_MONTH, i);
                cal.add(Calendar.MONTH, monthOffset);

                Date currentWeek = cal.getTime();

                if (i == 0) {
                    // Formatted from the first bucket, the 1st of the shown month, so the title
                    // always names the month the bars cover.
                    String monthName = new SimpleDateFormat("MMMM yy", Utils.getCurrentLocale(getLifecycleActivity())).format(currentWeek);
                    dateRangeTextView.setText(monthName);
                    summaryRange.setText(monthName);
                }

                // The month length comes from the already shifted calendar. A 31-day month gives
                // the last bucket 10 days, the 22nd to the 31st, and a 28-day February gives 7.
                int days = i == 3 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 21 : 7;
                for (int j = 0; j < days; ++j) {
                    Calendar currentDayCal = (Calendar) cal.clone();
                    // Adding to DAY_OF_WEEK moves the copy forward by j whole days, and the clone
                    // leaves the bucket start unchanged for the next day.
                    currentDayCal.add(Calendar.DAY_OF_WEEK, j);
                    Date currentDay = currentDayCal.getTime();

                    List<Route> finishedRoutes = new ArrayList<>();
                    if (horseId != -1) {
                        finishedRoutes.addAll(RouteManager.getFinishedRoutesByDateAndHorseId(currentDay, horseId));
                    } else {
                        finishedRoutes.addAll(RouteManager.getFinishedRoutesByDate(currentDay));
                    }

                    allFilterdRoutes.addAll(finishedRoutes);

                    for (Route route : finishedRoutes) {
                        weekDistance += route.getDistance();
                        totalDistance += route.getDistance();
                    }
                }
                entries.add(new BarEntry(
                        i, weekDistance / 1000));
            }
        } else if (this.currentRange == RangeType.YEAR) {

            String selectedYear = "2013";
            // Twelve bars, January to December. Each Calendar is put in the shifted year by adding
            // i months and yearOffset years, and the year text from the first month is used for
            // all twelve queries.
            for (int i = 0; i < 12; ++i) {
                float totalMonthDistance = 0;
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_YEAR, 10);
                cal.add(Calendar.MONTH, i);
                cal.add(Calendar.YEAR, yearOffset);

                Date currentMonth = cal.getTime();

                if (i == 0) {
                    selectedYear = new SimpleDateFormat("yyyy", Utils.getCurrentLocale(getLifecycleActivity())).format(currentMonth);
                    dateRangeTextView.setText(selectedYear);
                    summaryRange.setText(selectedYear);
                }

                List<Route> currentMonthRoutes;
                if (horseId != -1) {
                    // Months are passed as two-digit strings, "01" to "12", together with the year
                    // string, not as dates.
                    currentMonthRoutes = RouteManager.getFinishedRoutesByMonthAndYearAndHorse(String.format("%02d", i + 1), selectedYear, horseId);
                } else {
                    currentMonthRoutes = RouteManager.getFinishedRoutesByMonthAndYear(String.format("%02d", i + 1), selectedYear);
                }
                allFilterdRoutes.addAll(currentMonthRoutes);
                for (Route route : currentMonthRoutes) {
                    totalMonthDistance += route.getDistance();
                    totalDistance += route.getDistance();
                }
                entries.add(new BarEntry(
                        i, totalMonthDistance / 1000));
            }
        } else {
            String currentYear;

            // TOTAL covers every year from 2013 to the current one, bar index 0 = 2013.
            for (int i = 0; i <= Calendar.getInstance().get(Calendar.YEAR) - 2013; ++i) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_YEAR, 10);
                cal.set(Calendar.YEAR, 2013);
                cal.add(Calendar.YEAR, i);

                Date currentYearDate = cal.getTime();
                currentYear = new SimpleDateFormat("yyyy", Utils.getCurrentLocale(getLifecycleActivity())).format(currentYearDate);

                if (i == 0) {
                    dateRangeTextView.setText("Gesamt");
                    summaryRange.setText("Gesamt");
                }

                List<Route> currentYearFinishedRoutes;
                if (horseId != -1) {
                    currentYearFinishedRoutes = RouteManager.getFinishedRoutesByYearAndHorse(currentYear, horseId);
                } else {
                    currentYearFinishedRoutes = RouteManager.getFinishedRoutesByYear(currentYear);
                }
                // Years without routes add no entry. Bars are placed by index, so an empty year
                // leaves a gap rather than shifting later years left.
                if (currentYearFinishedRoutes.size() > 0) {
                    allFilterdRoutes.addAll(currentYearFinishedRoutes);
                    float currentYearDistance = 0;
                    for (Route route : currentYearFinishedRoutes) {
                        currentYearDistance += route.getDistance();
                        totalDistance += route.getDistance();
                    }
                    entries.add(new BarEntry(
                            i, currentYearDistance / 1000));
                }
            }
        }
        // The summary rounds to at most two decimals: 12345.6 becomes 12.35, and 12000 becomes
        // "12" with no trailing zeros.
        DecimalFormat df = new DecimalFormat("#.##");
        String summaryDistanceString = String.format("%s", df.format(totalDistance / 1000));

        summaryDistanceString += " km";

        summaryDistance.setText(summaryDistanceString);


        BarDataSet set1;

        // A single unlabeled green data set with the value texts hidden. The legend and
        // description are switched off, and both axes start at 0.
        set1 = new BarDataSet(entries, "");
        set1.setValueTextSize(12f);
        set1.setColor(Color.rgb(10, 126, 84));
        set1.setDrawValues(false);
        BarData data = new BarData();
        data.addDataSet(set1);
        barChart.setData(data);
        barChart.setPinchZoom(false);
        barChart.setScaleEnabled(false);
        barChart.getLegend().setEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setGranularity(1f);
        barChart.getAxisRight().setAxisMinimum(0);
        barChart.getAxisLeft().setAxisMinimum(0);


        // The x labels are looked up by bar index, so each string array must list its labels in
        // bar order: days from Monday, the four month buckets, and months from January.
        if (this.currentRange == RangeType.WEEK) {
            String[] test = getResources().getStringArray(R.array.day_labels);
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(test));
        } else if (this.currentRange == RangeType.MONTH) {
            String[] test = getResources().getStringArray(R.array.week_labels);
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(test));
        } else if (this.currentRange == RangeType.YEAR) {
            String[] test = getResources().getStringArray(R.array.month_labels);
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(test));
        } else {
            // Year labels rerun the same year queries as the TOTAL branch above. Empty years
            // get a blank label so the indices stay aligned with the bars.
            List<String> yearLabelList = new ArrayList<>();
            for (int i = 0; i <= Calendar.getInstance().get(Calendar.YEAR) - 2013; ++i) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_YEAR, 10);
                cal.set(Calendar.YEAR, 2013);
                cal.add(Calendar.YEAR, i);

                Date currentYearDate = cal.getTime();
                String currentYear = new SimpleDateFormat("yyyy", Utils.getCurrentLocale(getLifecycleActivity())).format(currentYearDate);
                List<Route> currentYearFinishedRoutes;
                if (horseId != -1) {
                    currentYearFinishedRoutes = RouteManager.getFinishedRoutesByYearAndHorse(currentYear, horseId);
                } else {
                    currentYearFinishedRoutes = RouteManager.getFinishedRoutesByYear(currentYear);
                }
                if (currentYearFinishedRoutes.size() > 0) {
                    yearLabelList.add(currentYear);
                } else {
                    yearLabelList.add("");
                }
            }

            String[] test = yearLabelList.toArray(new String[]{});
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(test));
        }


        // Only the right axis is shown. Whole values print with no decimals, so 2.0 becomes "2
        // km", and fractional ones keep up to two decimals, so 2.5 becomes "2.5 km".
        barChart.getAxisRight().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value % 1 != 0) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    return String.format("%s", df.format(value)) + " km";
                }
                return String.format("%.0f", value) + " km";
            }
        });
        barChart.getAxisLeft().setEnabled(false);

        // A new marker with the statistic_marker layout is attached on every redraw.
        KMMarkerView mv = new KMMarkerView(getContext(), R.layout.statistic_marker);
        barChart.setMarker(mv);

        // Forces the chart to redraw with the newly set data and formatters.
        barChart.invalidate();

        calculateStatistics(allFilterdRoutes);
    }
}
