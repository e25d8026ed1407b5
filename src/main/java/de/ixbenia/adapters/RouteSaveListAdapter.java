/*
 * Builds the rows of a route-saving form in a list, one row per Field item, and writes each user
 * edit straight into the Route given by setRoute. getView picks the row layout by the item's
 * subclass, fills it from the item, and attaches listeners that update both the Route and the
 * item, so the item holds what to show when the row is drawn again. Selection rows open dialogs
 * and call notifyDataSetChanged after a choice, which rebuilds the rows from the updated items.
 * The edit-mode flag enables or disables the title, description and selection views, and the horse
 * row reads and writes a stored preferred horse in shared preferences.
 */
package de.ixbenia.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Callback;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one Field per row; the subclass of each item, not its position in the list, decides which
 * layout getView inflates for it.
 */
public class RouteSaveListAdapter extends ArrayAdapter<RouteSaveListAdapter.Field> {
    private static final String TAG = RouteSaveListAdapter.class.getSimpleName();

    /**
     * Context used to build the number pickers and dialogs of the detail row; the other rows use
     * the adapter's getContext.
     */
    private Context context;

    /**
     * Route that every row edit writes into; setRoute must run before the list is drawn, since the
     * detail and pink-ribbon rows read it while being built and every listener writes to it.
     */
    private Route mRoute = null;
    /**
     * Starts true; read only when a row is built, by the title, description and selection value
     * views to set them enabled. The rating bar, detail values and checkbox do not consult it.
     */
    private boolean mIsEditMode = true;
    private Callback mCallback;

    /**
     * Base row item. Title and description rows keep the user's text in name, not value; selection
     * rows show name as the label and value as the chosen text, with hint shown while value is
     * empty.
     */
    public static class Field {
        protected String name;
        protected String hint;
        protected String value;

        public Field(String name) {
            this(name, "", "");
        }

        public Field(String name, String hint) {
            this(name, hint, "");
        }

        public Field(String name, String hint, String value) {
            this.name = name;
            this.hint = hint;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Carries preformatted display strings for the duration, pace and distance row; its name is
     * empty because that row shows no label. The duration and distance dialogs overwrite duration
     * and distance in place.
     */
    public static class DetailField extends Field{
        protected String duration;
        protected String pace;
        protected String distance;
        protected String distanceUnit;

        public DetailField(String duration, String pace, String distance, String distanceUnit) {
            super("");
            this.duration = duration;
            this.pace = pace;
            this.distance = distance;
            this.distanceUnit = distanceUnit;
        }

        public String getDuration() {
            return duration;
        }

        public String getPace() {
            return pace;
        }

        public String getDistance() {
            return distance;
        }

        public String getDistanceUnit() {
            return distanceUnit;
        }
    }

    public static class DescriptionField extends Field {
        public DescriptionField(String name, String hint, String value) {
            super(name, hint, value);
        }
    }

    /**
     * Keeps the chosen horse's id beside its name in value; -1 is written when the user picks no
     * horse.
     */
    public static class HorseField extends Field {
        protected int horseId;

        public HorseField(String name, int horseId, String hint, String value) {
            super(name, hint, value);
            this.horseId = horseId;
        }

        public int getHorseId() {
            return horseId;
        }

        public void setHorseId(int horseId) {
            this.horseId = horseId;
        }
    }

    /**
     * Rating as a whole number; the rating bar's float value is cast before it is stored here.
     */
    public static class RateField extends Field {
        int rating;

        public RateField(String name, int rating) {
            super(name);
            this.rating = rating;
        }

        public int getRating() {
            return rating;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }
    }

    public static class TypeField extends Field {
        public TypeField(Context context, String name, String hint, String value) {
            super(name, hint, value);
        }
    }

    public static class ConditionField extends Field {
        public ConditionField(Context context, String name, String hint, String value) {
            super(name, hint, value);
        }
    }

    public static class GroundConditionField extends Field {
        public GroundConditionField(Context context, String name, String hint, String value) {
            super(name, hint, value);
        }
    }

    public static class TitleField extends Field {
        public TitleField(String name, String hint, String value) {
            super(name, hint, value);
        }
    }

    /**
     * Row item for a checkbox whose state lives only in the Route; the row shows name as its label
     * and does not display value.
     */
    public static class PinkRibbonShareField extends Field {
        public PinkRibbonShareField(Context context, String name, String value) {
            super(name, "", value);
        }
    }

    @SuppressWarnings("unused")
    public RouteSaveListAdapter(Context context, int resource, List<Field> objects, ListView listView) {
        super(context, resource, objects);
        this.context = context;
    }

    @SuppressWarnings("unused")
    public void setRoute(Route route) {
        this.mRoute = route;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Redraws the list so each row reads the new flag, because the flag is applied only while a
     * row is being built.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so listeners from earlier rows
     * are never left on a reused view and each row starts from the item's current state. That is
     * why every handler keeps the item and the Route in step: the next redraw rebuilds the row
     * from the item alone.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the anonymous listeners below can update this same item.
        final Field f = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v;

        if (f instanceof TitleField) {
            v = inflater.inflate(R.layout.route_save_title, parent, false);
            EditText titleTextView = (EditText) v.findViewById(R.id.route_save_title);
            titleTextView.setText(f.getName());
            titleTextView.setHint(f.getHint());
            titleTextView.setEnabled(mIsEditMode);
            // Attached after setText so filling the field does not itself write to the Route; each
            // later change updates the Route title and the item's name, so the text survives a
            // redraw.
            titleTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mRoute.setTitle(s.toString());
                    f.setName(s.toString());
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } else if (f instanceof DetailField) {
            v = inflater.inflate(R.layout.route_save_details, parent, false);

            final TextView durationString = (TextView) v.findViewById(R.id.route_save_detail_duration);
            final TextView durationUnit = (TextView) v.findViewById(R.id.route_save_duration_label);
            // Tapping the duration opens a dialog with hour and minute pickers seeded from the
            // Route's current duration in seconds.
            durationString.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    // Index 0 feeds the hour picker and index 1 the minute picker; only hours and
                    // minutes are edited, so seconds are dropped on confirm.
                    int[] durations = Utils.splitToComponentTimes(mRoute.getDuration());
                    final NumberPicker npHours = new NumberPicker(context);
                    npHours.setMaxValue(24);
                    npHours.setMinValue(0);
                    npHours.setValue(durations[0]);

                    final NumberPicker npMinutes = new NumberPicker(context);
                    npMinutes.setMaxValue(60);
                    npMinutes.setMinValue(0);
                    npMinutes.setValue(durations[1]);

                    // The container gets a centred 50 by 50 layout size, while each picker gets
                    // weight 1 so the two share the width equally.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
                    layoutParams.gravity = Gravity.CENTER;

                    LinearLayout.LayoutParams layoutHours = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutHours.weight = 1;

                    LinearLayout.LayoutParams layoutMinutes = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutMinutes.weight = 1;

                    ll.setLayoutParams(layoutParams);
                    ll.addView(npHours, layoutHours);
                    ll.addView(npMinutes, layoutMinutes);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(ll);
                    builder.setTitle(context.getString(R.string.tracking_duration_label));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Converts back to seconds, for example 1 hour and 30 minutes gives 1
                            // * 3600 + 30 * 60 = 5400.
                            int seconds = npHours.getValue() * 60 * 60 + npMinutes.getValue() * 60;
                            mRoute.setDuration(seconds);
                            // The DetailField duration carries the formatted duration so that a
                            // redraw shows the edited value.
                            ((DetailField) f).duration = Utils.getFormattedTime(mRoute.getDuration(), false, false);
                            // The visible text is updated at once as well, so the change shows
                            // without a redraw; the unit label is recomputed because it depends on
                            // the new duration.
                            durationString.setText(Utils.getFormattedTime(mRoute.getDuration(), false, false));
                            durationUnit.setText(Utils.getDurationUnit(mRoute.getDuration()));
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    builder.create();
                    builder.show();
                }
            });

            final TextView pace = (TextView) v.findViewById(R.id.route_save_detail_pace);

            final TextView distanceString = (TextView) v.findViewById(R.id.route_save_detail_distance);
            // Tapping the distance opens a kilometre and metre picker seeded from the Route's
            // distance, which is kept in metres.
            distanceString.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    // Index 0 feeds the kilometre picker, ranging 0 to 100, and index 1 the metre
                    // picker, ranging 0 to 999.
                    int[] distances = Utils.splitToComponentDistance(mRoute.getDistance());
                    final NumberPicker npKilometers = new NumberPicker(context);
                    npKilometers.setMaxValue(100);
                    npKilometers.setMinValue(0);
                    npKilometers.setValue(distances[0]);

                    final NumberPicker npMeters = new NumberPicker(context);
                    npMeters.setMaxValue(999);
                    npMeters.setMinValue(0);
                    npMeters.setValue(distances[1]);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
                    layoutParams.gravity = Gravity.CENTER;

                    LinearLayout.LayoutParams layoutKm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutKm.weight = 1;

                    LinearLayout.LayoutParams layoutMeters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutMeters.weight = 1;

                    ll.setLayoutParams(layoutParams);
                    ll.addView(npKilometers, layoutKm);
                    ll.addView(npMeters, layoutMeters);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(ll);
                    builder.setTitle(context.getString(R.string.tracking_distance_label));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For example 12 km and 345 m gives 12 * 1000 + 345 = 12345 metres
                            // stored in the Route.
                            int meters = npKilometers.getValue() * 1000 + npMeters.getValue();
                            mRoute.setDistance(meters);
                            ((DetailField) f).distance = Utils.getFormattedDistance(mRoute.getDistance(), false);
                            // Both the item and the shown text get the newly formatted distance;
                            // the unit label keeps the text the item supplied.
                            distanceString.setText(Utils.getFormattedDistance(mRoute.getDistance(), false));
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    builder.create();
                    builder.show();
                }
            });

            final TextView distanceUnit = (TextView) v.findViewById(R.id.route_save_detail_distance_unit);

            // Initial fill: duration, pace and distance come from the item's preformatted strings,
            // while the duration unit is derived from the Route's duration, which is why the Route
            // must be set before this row is drawn.
            DetailField detailField = ((DetailField) f);
            durationString.setText(detailField.getDuration());
            durationUnit.setText(Utils.getDurationUnit(mRoute.getDuration()));
            pace.setText(detailField.getPace());
            distanceString.setText(detailField.getDistance());
            distanceUnit.setText(detailField.getDistanceUnit());
        } else if (f instanceof DescriptionField) {
            v = inflater.inflate(R.layout.route_save_description, parent, false);
            EditText descriptionTextView = (EditText) v.findViewById(R.id.route_description);
            descriptionTextView.setText(f.getName());
            descriptionTextView.setHint(f.getHint());
            descriptionTextView.setEnabled(mIsEditMode);
            // Limits the description box to three lines with no vertical scroll bar.
            descriptionTextView.setMaxLines(3);
            descriptionTextView.setVerticalScrollBarEnabled(false);
            // As with the title, attached after setText; each change goes into both the Route
            // description and the item's name.
            descriptionTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mRoute.setDescription(s.toString());
                    f.setName(s.toString());
                }
            });
        } else if (f instanceof HorseField) {
            v = inflater.inflate(R.layout.selection_horse_value_field_with_image, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());
            final ImageView horseImageView = (ImageView) v.findViewById(R.id.image);
            // Placeholder image, kept unless a horse with an image is found below.
            horseImageView.setImageResource(R.drawable.horse_dummy);

            // Preselection
            SharedPreferences preferences = getContext().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
            // Stored list position of the last chosen horse, not a horse id; -1 means none was
            // chosen.
            int preferredHorse = preferences.getInt("preferred_horse", -1);

            HorseField horseField = (HorseField)f;
            // Looks up the horse already held by this item, by its id.
            Horse horse = HorseManager.findById(horseField.getHorseId());

            List<Horse> horses = HorseManager.getHorses();
            // Preselects only when the item has no known horse and the stored position fits the
            // current list: with position 2 and three or more horses, the third horse is set on
            // the Route and the item. A stored position at or beyond the list size is ignored.
            if (horse == null && preferredHorse != -1 && preferredHorse < horses.size()) {
                horse = horses.get(preferredHorse);
                mRoute.setHorseId(horse.getId());
                f.setValue(horse.getName());
                horseField.setHorseId(mRoute.getHorseId());
            }

            // Loads the small version of the horse's image into the same view through the image
            // loader, which does so in the background.
            if (horse != null && horse.getImage() != null) {
                // Display small image
                ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(horse.getImage(), true), horseImageView);
            }

            final TextView valueTextView = (TextView) v.findViewById(R.id.value);
            valueTextView.setEnabled(mIsEditMode);
            valueTextView.setHint(f.getHint());
            valueTextView.setText(f.getValue());

            // Entry 0 is the no-selection label and each horse follows at its list position plus
            // one; horses2 is captured together with the names so a dialog index maps back to the
            // same list that produced them.
            final List<String> horseNames = new ArrayList<>();
            final List<Horse> horses2 = HorseManager.getHorses();
            horseNames.add(getContext().getString(R.string.no_selection_in_list));
            for (Horse horse2 : horses2) {
                horseNames.add(horse2.getName());
            }

            valueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preselect current horse ID
                    int current = 0;

                    // Finds the dialog index of the Route's horse: a horse at list position 2
                    // gives index 3, and no match leaves 0, the no-selection entry. This loop
                    // reads the horse list afresh, while the names were built when the row was
                    // drawn.
                    int counter = 0;
                    for (Horse horse : HorseManager.getHorses()) {
                        if (horse.getId() == mRoute.getHorseId()) {
                            current = counter + 1;
                        }
                        counter++;
                    }

                    Utils.showSelectionDialog(
                            getContext(),
                            getContext().getString(R.string.select_horse_dialog_title),
                            horseNames,
                            current,
                            new Utils.SelectionPickerCallback() {
                                @Override
                                public void onSelected(int index, String string) {

                                    // An index above 0 maps to horses2.get(index - 1); index 0
                                    // clears the choice, setting -1 on both the Route and the item
                                    // and emptying the shown value.
                                    if (index > 0) {
                                        Horse horse = horses2.get(index - 1);
                                        mRoute.setHorseId(horse.getId());
                                        f.setValue(horse.getName());
                                        HorseField horseField = (HorseField) f;
                                        horseField.setHorseId(mRoute.getHorseId());
                                    } else {
                                        mRoute.setHorseId(-1);
                                        HorseField horseField = (HorseField) f;
                                        horseField.setHorseId(-1);
                                        f.setValue("");
                                    }

                                    // Store choice to preferences
                                    SharedPreferences preferences = getContext().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Stores the list position index - 1, so choosing no selection
                                    // stores -1, which the preselection check treats as none;
                                    // apply writes the change in the background.
                                    editor.putInt("preferred_horse", index - 1);
                                    editor.apply();

                                    // Rebuilds the rows so the value text and horse image reflect
                                    // the new choice.
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
        } else if (f instanceof RateField) {
            v = inflater.inflate(R.layout.route_save_rating, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.route_save_rating_bar);
            // Shows the item's stored whole-number rating.
            ratingBar.setRating(((RateField) f).getRating());
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The float from the bar is cast to int, so for example 3.5 stars is stored as
                    // 3 in both the Route and the item.
                    mRoute.setRating((int) rating);
                    ((RateField) f).setRating((int) rating);
                    ratingBar.setRating(rating);
                }
            });
        } else if (f instanceof TypeField) {
            v = inflater.inflate(R.layout.selection_value_field, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());
            final TextView valueTextView = (TextView) v.findViewById(R.id.value);
            valueTextView.setEnabled(mIsEditMode);
            valueTextView.setHint(f.getHint());
            valueTextView.setText(f.getValue());
            valueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog entries come from the route_type array and are offset by one from the
                    // Route's value: a type of -1 preselects entry 0, and picking entry 3 stores
                    // 2. The item's value is then set from the Route's own text for the type, and
                    // the list redraws to show it.
                    Utils.showSelectionDialog(
                            getContext(),
                            getContext().getString(R.string.route_type_label),
                            R.array.route_type,
                            mRoute.getRouteType() + 1,
                            new Utils.SelectionPickerCallback() {
                                @Override
                                public void onSelected(int index, String string) {
                                    mRoute.setRouteType(index - 1);
                                    f.setValue(mRoute.getRouteTypeAsString(getContext()));
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
        } else if (f instanceof ConditionField) {
            v = inflater.inflate(R.layout.selection_value_field, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());
            final TextView valueTextView = (TextView) v.findViewById(R.id.value);
            valueTextView.setEnabled(mIsEditMode);
            valueTextView.setHint(f.getHint());
            valueTextView.setText(f.getValue());
            valueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same offset-by-one mapping as the type row, applied to the route condition
                    // and its array.
                    Utils.showSelectionDialog(
                            getContext(),
                            getContext().getString(R.string.route_condition_label),
                            R.array.route_condition,
                            mRoute.getRouteCondition() + 1,
                            new Utils.SelectionPickerCallback() {
                                @Override
                                public void onSelected(int index, String string) {
                                    mRoute.setRouteCondition(index - 1);
                                    f.setValue(mRoute.getRouteConditionAsString(getContext()));
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
        } else if (f instanceof GroundConditionField) {
            v = inflater.inflate(R.layout.selection_value_field, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());
            final TextView valueTextView = (TextView) v.findViewById(R.id.value);
            valueTextView.setEnabled(mIsEditMode);
            valueTextView.setHint(f.getHint());
            valueTextView.setText(f.getValue());
            valueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same offset-by-one mapping as the type row, applied to the ground condition
                    // and its array.
                    Utils.showSelectionDialog(
                            getContext(),
                            getContext().getString(R.string.ground_condition_label),
                            R.array.route_ground_condition,
                            mRoute.getGroundCondition() + 1,
                            new Utils.SelectionPickerCallback() {
                                @Override
                                public void onSelected(int index, String string) {
                                    mRoute.setGroundCondition(index - 1);
                                    f.setValue(string);
                                    // The shown value ends up as the Route's own text for the
                                    // ground condition just stored.
                                    f.setValue(mRoute.getGroundConditionAsString(getContext()));
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
        } else if (f instanceof PinkRibbonShareField) {
            v = inflater.inflate(R.layout.route_save_pinkribbon, parent, false);
            TextView keyTextView = (TextView) v.findViewById(R.id.key);
            keyTextView.setText(f.getName());

            TextView pinkRibbonLabel = (TextView) v.findViewById(R.id.textView27);
            // Prefixes the label text from the layout with a fixed character and three spaces;
            // because the row is inflated anew on each call, the prefix is added once per row and
            // never stacks.
            pinkRibbonLabel.setText("\uD83C\uDF80   " + pinkRibbonLabel.getText());

            CheckBox pinkRibbonSwitch = (CheckBox) v.findViewById(R.id.pinkRibbonSwitch);
            // The listener is attached before the state is restored, so setChecked may run it
            // once, writing back the value the Route already holds.
            pinkRibbonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mRoute.setPinkRibbonShare(isChecked);
                }
            });
            pinkRibbonSwitch.setChecked(mRoute.isPinkRibbonShare());
        } else {
            // Items of the plain Field class, or of any type not matched above, get no view.
            return null;
        }

        return v;
    }
}
