/*
 * Backs a ListView of horse profile rows, each a Field or one of its subclasses. getView switches
 * every row between a read-only value and either an input field or a clickable picker, depending
 * on mEditMode. Typed text travels from each row's TextWatcher through store into the Field and
 * the Horse set by setHorse. Picker rows write the horse themselves and then call
 * notifyDataSetChanged so the new text is shown. setHorse must be called before editing; without a
 * horse, typed text stays only in the rows and pickers do nothing.
 */
package de.ixbenia.adapters;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.model.Horse;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a horse's profile. In edit mode text rows become input fields and the age, gender and
 * type rows open a picker; every change is written to the horse at once, which the screen saves
 * when edit mode ends.
 */
public class HorseProfileAdapter extends ArrayAdapter<HorseProfileAdapter.Field> {

    private static final String TAG = "HorseProfileAdapter";

    /**
     * The list view is kept so setEditMode can switch whether its rows let child views take focus.
     */
    private final ListView mListView;
    private Horse mHorse;
    /**
     * Starts false, so rows first appear read-only until setEditMode(true).
     */
    private boolean mEditMode = false;

    public HorseProfileAdapter(Context context, int resource, List<Field> objects, ListView listView) {
        super(context, resource, objects);
        mListView = listView;
    }

    /**
     * May be null; store then changes only the row, and picker taps are ignored.
     */
    public void setHorse(Horse horse) {
        mHorse = horse;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // The input fields inside the rows can take the focus only while editing.
        mListView.setItemsCanFocus(editMode);
        // Every row is rebound, because each one has to swap between its text view and its input
        // or picker.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.horse_profile_entry, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(R.id.ENTRY_TAG_HOLDER, holder);
        } else {
            // A recycled row brings its holder, and with it the text watcher that was attached
            // once when the row was inflated.
            holder = (RowHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
        }

        final Field field = getItem(position);
        // Cleared first because the recycled holder still points at the field it showed before;
        // otherwise the setText calls below would store this row's text into that old field.
        holder.field = null;

        boolean isTitle = field instanceof TitleField;
        holder.label.setVisibility(isTitle ? View.GONE : View.VISIBLE);
        holder.label.setText(field.mLabel);
        // The size saved in the holder is the base, so scaling never compounds. For example, 20px
        // becomes 32px on the title row and returns to 20px when that view is reused for a plain
        // row.
        holder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, isTitle ? holder.valueTextSize * 1.6f : holder.valueTextSize);
        holder.value.setHint(field.mHint);
        holder.value.setText(field.getDisplayText());

        boolean picker = field instanceof PickerField;
        // In edit mode, text rows hide the value and show the input with the field's own input
        // type. Picker rows keep the value view, which becomes a button below.
        if (mEditMode && !picker) {
            holder.value.setVisibility(View.GONE);
            holder.edit.setVisibility(View.VISIBLE);
            holder.edit.setInputType(field.getInputType());
            holder.edit.setHint(field.mHint);
            holder.edit.setText(field.getText());
        } else {
            holder.value.setVisibility(View.VISIBLE);
            holder.edit.setVisibility(View.GONE);
        }

        if (mEditMode && picker) {
            // A new listener is made on each bind so it captures this row's field. Its done
            // callback redraws the list once the choice has been written.
            holder.value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHorse != null) {
                        ((PickerField) field).pick(mHorse, new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        } else {
            // Removing the listener does not make the view unclickable again, because setting a
            // listener turned clickable on. So clickable is reset explicitly.
            holder.value.setOnClickListener(null);
            holder.value.setClickable(false);
        }

        // Set last, so filling the input above is not taken for a change.
        holder.field = field;
        return convertView;
    }

    /**
     * Writes an edited text into the field and the matching property of the horse; plain rows
     * are told apart by their label.
     */
    private void store(Field field, String text) {
        // The row keeps the typed text even without a horse, so a rebind shows what was typed.
        field.setText(text);
        if (mHorse == null) {
            return;
        }
        Context context = getContext();
        if (field instanceof TitleField) {
            mHorse.setName(text);
        } else if (field instanceof HeightField) {
            // For example, "165" is stored as 165, and an empty field as -1.
            mHorse.setHeight(toNumber(text));
        } else if (field instanceof WeightField) {
            mHorse.setWeight(toNumber(text));
        } else if (field.mLabel.equals(context.getString(R.string.race))) {
            mHorse.setRace(text);
        } else if (field.mLabel.equals(context.getString(R.string.insurance))) {
            mHorse.setInsurance(text);
        } else if (field.mLabel.equals(context.getString(R.string.insurance_number))) {
            mHorse.setInsuranceNumber(text);
        } else if (field.mLabel.equals(context.getString(R.string.life_number))) {
            mHorse.setLifeNumber(text);
        }
    }

    /**
     * An empty or unreadable number is stored as -1, the horse's value for "not set".
     */
    private static int toNumber(String text) {
        try {
            // Trimming lets " 12 " give 12. Texts like "12.5" or "", or values beyond the int
            // range, throw and give -1.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * One holder per inflated row view, stored in its tag. The watcher reads the field at the
     * moment of each change, so it always follows the row the view currently shows.
     */
    private class RowHolder {
        final TextView label;
        final TextView value;
        final EditText edit;
        final float valueTextSize;
        Field field;

        RowHolder(View row) {
            label = (TextView) row.findViewById(R.id.field_label);
            value = (TextView) row.findViewById(R.id.field_value);
            edit = (EditText) row.findViewById(R.id.field_edit);
            // getTextSize returns pixels, which is why getView scales it with COMPLEX_UNIT_PX.
            valueTextSize = value.getTextSize();
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Requiring edit mode keeps text changes made outside editing from reaching
                    // the horse.
                    if (field != null && mEditMode) {
                        store(field, s.toString());
                    }
                }
            });
        }
    }

    /**
     * A profile row with a label, a hint shown while empty and a text value.
     */
    public static class Field {
        /**
         * For plain rows the label is also the key store uses to pick the horse property.
         */
        protected final String mLabel;
        protected final String mHint;
        /**
         * May be null; getText turns null into "".
         */
        protected String mValue;

        public Field(String label, String hint, String value) {
            mLabel = label;
            mHint = hint;
            mValue = value;
        }

        String getText() {
            return mValue != null ? mValue : "";
        }

        void setText(String text) {
            mValue = text;
        }

        String getDisplayText() {
            return getText();
        }

        /**
         * Plain text rows capitalise the first letter of each sentence.
         */
        int getInputType() {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    /**
     * The horse's name shown as the heading of the profile; the name is passed as the label.
     */
    public static class TitleField extends Field {
        /**
         * The title keeps its text here rather than in mValue; the final label stays the name
         * given at construction.
         */
        private String mName;

        public TitleField(String name, String hint, String value) {
            super(name, hint, value);
            mName = name;
        }

        @Override
        String getText() {
            return mName != null ? mName : "";
        }

        @Override
        void setText(String text) {
            mName = text;
        }

        @Override
        int getInputType() {
            // Each word of the name is capitalised.
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
    }

    /**
     * Height in centimetres.
     */
    public static class HeightField extends Field {
        public HeightField(String label, String hint, String value) {
            super(label, hint, value);
        }

        @Override
        String getDisplayText() {
            // An empty value shows "" so the hint appears; "150" shows as "150 cm".
            return getText().length() > 0 ? getText() + " cm" : "";
        }

        @Override
        int getInputType() {
            // The number keyboard limits input to digits, which toNumber parses.
            return InputType.TYPE_CLASS_NUMBER;
        }
    }

    /**
     * Weight in kilograms.
     */
    public static class WeightField extends Field {
        public WeightField(String label, String hint, String value) {
            super(label, hint, value);
        }

        @Override
        String getDisplayText() {
            return getText().length() > 0 ? getText() + " kg" : "";
        }

        @Override
        int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }
    }

    /**
     * A row whose value is chosen in a dialog instead of typed.
     */
    public abstract static class PickerField extends Field {
        /**
         * Used both to build dialogs and to resolve the localised names the horse returns.
         */
        protected final Context mContext;

        PickerField(Context context, String label, String hint, String value) {
            super(label, hint, value);
            mContext = context;
        }

        /**
         * Lets the user choose, stores the choice in the horse and this row, then runs done.
         */
        abstract void pick(Horse horse, Runnable done);

        /**
         * Offers the entries of a string array; the chosen index is passed to store.
         */
        void pickFromArray(int arrayRes, final IndexStore store, final Runnable done) {
            // The row's hint serves as the dialog title, and which is the position of the tapped
            // entry. The store call runs before done, so the horse and row already hold the choice
            // when the list redraws.
            new AlertDialog.Builder(mContext)
                    .setTitle(mHint)
                    .setItems(arrayRes, (dialog, which) -> {
                        store.store(which);
                        done.run();
                    })
                    .show();
        }

        interface IndexStore {
            void store(int index);
        }
    }

    /**
     * Age in years; editing picks the birth date.
     */
    public static class DateField extends PickerField {
        public DateField(Context context, String label, String hint, String value) {
            super(context, label, hint, value);
        }

        @Override
        void pick(final Horse horse, final Runnable done) {
            // The picker opens on the stored birth date, or on today if none is set.
            Calendar cal = Calendar.getInstance();
            Date birthdate = horse.getBirthdate();
            if (birthdate != null) {
                cal.setTime(birthdate);
            }
            // The picker's month is 0-based, hence month + 1: year 2010, month 4, day 7 is stored
            // as "2010-05-07 00:00:00".
            DatePickerDialog dialog = new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
                // Stored in the form Horse.getBirthdate reads.
                horse.setBirtdate(String.format(Locale.US, "%04d-%02d-%02d 00:00:00", year, month + 1, dayOfMonth));
                // The row shows the age the horse derives from the new date, not the date itself.
                setText(horse.getAge());
                done.run();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // Dates after today cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.show();
        }
    }

    public static class GenderField extends PickerField {
        public GenderField(Context context, String label, String hint, String value) {
            super(context, label, hint, value);
        }

        @Override
        void pick(final Horse horse, Runnable done) {
            // The chosen index becomes the gender type, and the row shows the horse's own
            // localised name for it.
            pickFromArray(R.array.horse_gender, index -> {
                horse.setGenderType(index);
                setText(horse.getGenderTypeAsString(mContext));
            }, done);
        }
    }

    public static class TypeField extends PickerField {
        public TypeField(Context context, String label, String hint, String value) {
            super(context, label, hint, value);
        }

        @Override
        void pick(final Horse horse, Runnable done) {
            // As with gender, the index is stored and the horse supplies the shown name.
            pickFromArray(R.array.horse_type, index -> {
                horse.setHorseType(index);
                setText(horse.getHorseTypeAsString(mContext));
            }, done);
        }
    }
}
