/*
 * Builds the rows of the main menu list from MenuEntry items, picking one of four row layouts by
 * the entry's type. The single row whose position was passed to setSelection is highlighted. Horse
 * rows load an image from the entry's URL through Universal Image Loader, and fall back to a
 * static icon when there is no URL. The last horse row also carries an add button that forwards
 * clicks to a listener set from outside. Every call inflates a new row rather than reusing
 * convertView.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.menu.HorseMenuEntry;
import de.ixbenia.model.menu.MenuEntry;

import java.util.List;

public class MainMenueListAdapter extends ArrayAdapter<MenuEntry> {

    /**
     * Click handler for the last horse row's add button; null until setAddHorseListener is called.
     */
    private View.OnClickListener addHorseListener;
    private ListView mListView;

    private static final String TAG = "MainMenueListAdapter";

    /**
     * Position of the highlighted row; -1 matches no position, so nothing is highlighted until
     * setSelection is called.
     */
    private int mSelectedPosition = -1;

    public MainMenueListAdapter(Context context, int textViewResourceId,
                                List<MenuEntry> objects, ListView listview) {
        super(context, textViewResourceId, objects);
        this.mListView = listview;
    }

    public void setAddHorseListener(View.OnClickListener listener) {
        addHorseListener = listener;
    }

    /**
     * Only stores the position, and rows change on their next getView; with selection 2, only the
     * row at position 2 gets the highlight colours.
     */
    public void setSelection(int position) {
        this.mSelectedPosition = position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Rows built while selected use the menu background, black text and, for base entries, the
        // highlighted icon; all others get a transparent background and white text.
        boolean selected = (mSelectedPosition == position);
        MenuEntry entry = getItem(position);

        // HORSE and LAST_HORSE entries must be HorseMenuEntry instances, since they are cast. A
        // type outside the four cases returns a null view.
        switch (entry.getType()) {
            case BASE:
                convertView = getMainEntry(entry, parent, selected);
                break;
            case HORSE:
                convertView = getHorseEntry((HorseMenuEntry) entry, parent, selected);
                break;
            case LAST_HORSE:
                convertView = getLastHorseEntry((HorseMenuEntry) entry, parent, selected);
                break;
            case SUB:
                convertView = getSubEntry(entry, parent, selected);
                break;
            default:
                convertView = null;
                break;
        }

        // The new row is returned even when convertView was given, so list recycling has no effect
        // in this adapter.
        return convertView;
    }

    private View getMainEntry(MenuEntry entry, ViewGroup parent,
                              boolean selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.main_menu_base_entry, parent, false);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.main_menue_image);
        TextView textView = (TextView) rowView.findViewById(R.id.main_menue_label);

        textView.setText(entry.getTitle());

        if (selected) {
            rowView.setBackgroundResource(R.color.menu_item_background);
            // Only base rows swap icons with selection; horse and sub rows keep the same image
            // either way.
            imageView.setImageResource(entry.getHighlightedIcon());
            textView.setTextColor(Color.BLACK);
        } else {
            rowView.setBackgroundResource(android.R.color.transparent);
            imageView.setImageResource(entry.getIcon());
            textView.setTextColor(Color.WHITE);
        }

        return rowView;
    }

    private View getHorseEntry(HorseMenuEntry entry, ViewGroup parent,
                               boolean selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.main_menu_horse_entry, parent, false);

        final ImageView imageView = (ImageView) rowView.findViewById(R.id.main_menue_image);
        TextView textView = (TextView) rowView.findViewById(R.id.main_menue_label);

        textView.setText(entry.getTitle());

        // A URL routes the image through the shared ImageLoader with the app's display options.
        // The callbacks below put the horse placeholder in place when loading fails, is cancelled
        // or completes with a null bitmap.
        if (entry.getImageUrl() != null) {
            ImageLoader.getInstance().displayImage(entry.getImageUrl(),
                    imageView,
                    IxbeNia.getImageLoaderDisplayOptions(),
                    new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    ((ImageView) view).setImageResource(R.drawable.horse_dummy);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    if (loadedImage != null) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.horse_dummy);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (view != null)
                        ((ImageView) view).setImageResource(R.drawable.horse_dummy);
                }

            });
        } else {
            imageView.setImageResource(entry.getIcon());
        }

        if (selected) {
            rowView.setBackgroundResource(R.color.menu_item_background);
            textView.setTextColor(Color.BLACK);
        } else {
            rowView.setBackgroundResource(android.R.color.transparent);
            textView.setTextColor(Color.WHITE);
        }

        return rowView;
    }

    private View getLastHorseEntry(HorseMenuEntry entry, ViewGroup parent, boolean selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.main_menu_last_horse_entry, parent, false);

        final ImageView imageView = (ImageView) rowView.findViewById(R.id.main_menue_image);
        TextView textView = (TextView) rowView.findViewById(R.id.main_menue_label);
        ImageView addHorseButton = (ImageView) rowView.findViewById(R.id.add_horse_button);
        // The wrapper reads addHorseListener at click time, so the listener can be set after rows
        // are built. setAddHorseListener must have been called before the button is tapped, or the
        // click throws NullPointerException.
        addHorseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addHorseListener.onClick(v);
            }
        });

        textView.setText(entry.getTitle());

        // Unlike the other horse rows, a failed or cancelled load here clears the image to empty
        // instead of showing the placeholder, and a completed bitmap is set as delivered.
        if (entry.getImageUrl() != null) {
            ImageLoader.getInstance().displayImage(entry.getImageUrl(),
                    imageView,
					IxbeNia.getImageLoaderDisplayOptions(),
					new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (view != null)
                        ((ImageView) view).setImageBitmap(null);
                }

            });
        } else {
            imageView.setImageResource(entry.getIcon());
        }

        // Selection changes only the background and text colour here; the image stays as loaded.
        if (selected) {
            rowView.setBackgroundResource(R.color.menu_item_background);
            textView.setTextColor(Color.BLACK);
        } else {
            rowView.setBackgroundResource(android.R.color.transparent);
            textView.setTextColor(Color.WHITE);
        }

        return rowView;
    }

    private View getSubEntry(MenuEntry entry, ViewGroup parent,
                             boolean selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sub rows carry a label only, with no icon.
        View rowView = inflater.inflate(R.layout.main_menu_sub_entry, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.main_menue_label);

        textView.setText(entry.getTitle());

        if (selected) {
            rowView.setBackgroundResource(R.color.menu_item_background);
            textView.setTextColor(Color.BLACK);
        } else {
            rowView.setBackgroundResource(android.R.color.transparent);
            textView.setTextColor(Color.WHITE);
        }

        return rowView;
    }

}
