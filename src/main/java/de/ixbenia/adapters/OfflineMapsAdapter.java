/*
 * Backs a list view of offline maps. setOfflineMaps copies the maps, sorts them by type and
 * notifies the list, and getView binds each row through a cached ViewHolder. Each row shows a
 * preview image, a title prefixed by a localized type label, and a subtitle of area, file size and
 * creation date. Tapping a row's delete button reports that row's position to the listener
 * registered through setOnItemDeleteClick. Until maps are set, the adapter reports no rows.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.map.OfflineMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflineMapsAdapter extends BaseAdapter
{
    /**
     * Callback for a row's delete button. The position is the row's index in the sorted list, so
     * getItem at that position yields the map the button belongs to.
     */
    public interface OnItemDeleteClick
    {
        public void onItemDeleteClick(final int position);
    }

    /**
     * Holds a row's child views so that recycled rows skip the findViewById lookups. It is stored
     * on the row view under ENTRY_TAG_HOLDER.
     */
    public static class ViewHolder
    {
        public ImageView image;
        public TextView title;
        public TextView subtitle;
        public ImageButton delete;

        public ViewHolder(final View view)
        {
            this.image = (ImageView) view.findViewById(R.id.image);
            this.title = (TextView) view.findViewById(R.id.title);
            this.subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.delete = (ImageButton) view.findViewById(R.id.delete);
        }
    }

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Optional, and read only when a click happens, so it may be set or replaced after rows are
     * already bound.
     */
    private OnItemDeleteClick mListener;

    /**
     * Null until setOfflineMaps runs, and after that a sorted list that only this adapter holds.
     */
    private List<OfflineMap> mOfflineMaps;

    public OfflineMapsAdapter(final Context context)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnItemDeleteClick(final OnItemDeleteClick listener)
    {
        mListener = listener;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public int getCount()
    {
        // With no list set yet, the adapter is empty instead of failing.
        return mOfflineMaps != null ? mOfflineMaps.size() : 0;
    }

    @Override
    public Object getItem(final int position)
    {
        // The position must lie within the current list once one is set.
        return mOfflineMaps != null ? mOfflineMaps.get(position) : null;
    }

    @Override
    public long getItemId(final int position)
    {
        // Ids are positions, so they change whenever the list is replaced and re-sorted.
        return position;
    }

    @Override
    public boolean isEnabled(final int position)
    {
        return true;
    }

    @Override
    public View getView(final int position, final View inConvertView,
            final ViewGroup parent)
    {
        View convertView = inConvertView;
        ViewHolder view;
        // A row is inflated and given a holder only when the list has no recycled view to offer. A
        // recycled row must carry the holder stored here, since the else branch reads it back
        // without a check.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.offline_maps_list_item,
                    parent, false);
            view = new ViewHolder(convertView);
            convertView.setTag(R.id.ENTRY_TAG_HOLDER, view);
        } else
        {
            view = (ViewHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
        }

        final OfflineMap offlineMap = (OfflineMap) getItem(position);
        if (offlineMap != null)
        {
            view.image.setImageBitmap(offlineMap.getPreviewImage());

            // The prefix stays null for a null type or for a type outside the three handled cases,
            // which leaves the title without a label.
            String prefix = null;
            if (offlineMap.getType() != null)
            {
                switch (offlineMap.getType())
                {
                    case Region:
                        prefix = mContext
                                .getString(R.string.offline_map_type_region);
                        break;
                    case Route:
                        prefix = mContext
                                .getString(R.string.offline_map_type_route);
                        break;
                    case Stable:
                        prefix = mContext
                                .getString(R.string.offline_map_type_stable);
                        break;

                    default:
                        break;
                }
            }

            // With a prefix P and a title T, the row reads "P: T".
            if (prefix != null)
            {
                view.title.setText(String.format("%s: %s", prefix,
                        offlineMap.getTitle()));
            } else
            {
                view.title.setText(offlineMap.getTitle());
            }

            // The three parts are joined with " - ", in the order area, file size, creation date.
            view.subtitle.setText(String.format("%s - %s - %s",
                    offlineMap.getSquareKmAsString(),
                    offlineMap.getFileSizeAsString(),
                    offlineMap.getCreatedAsGermanString()));

            // The position is stored on the button on every bind because recycled rows are reused
            // for other positions. The click handler reads this tag instead of the captured
            // position, so it reports the row's current index.
            view.delete.setTag(R.id.ENTRY_TAG_ID, position);

            view.delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final Integer position = (Integer) v
                            .getTag(R.id.ENTRY_TAG_ID);
                    // Clicks are dropped when no listener is registered or when the tag is
                    // missing.
                    if (mListener != null && position != null)
                    {
                        mListener.onItemDeleteClick(position);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Diese Methode setzt die Liste an Offline-Karten, die im Adapter angezeigt
     * werden sollen. Ist null gesetzt, wird ein leerer Adapter erzeugt, also
     * wird nichts angezeigt.
     * 
     * @param offlineMaps
     */
    public void setOfflineMaps(final Collection<OfflineMap> offlineMaps)
    {
        // Copying keeps the caller's collection unsorted and unaffected by later changes to it. A
        // null argument yields an empty list.
        mOfflineMaps = offlineMaps != null
                ? new ArrayList<OfflineMap>(offlineMaps)
                : new ArrayList<OfflineMap>();
        // Maps are ordered by the declaration order of their type constants. For example, if
        // Region is declared before Route, every Region map comes ahead of every Route map.
        Collections.sort(mOfflineMaps, new Comparator<OfflineMap>()
        {
            @Override
            public int compare(final OfflineMap first, final OfflineMap second)
            {
                // When either type is null the pair counts as equal, so only pairs with both types
                // set are actually ordered.
                if(first.getType() != null && second.getType() != null)
                {
                    return first.getType().compareTo(second.getType());
                }
                else
                {
                    return 0;
                }
            }
            
        });

        // Makes the attached list re-query the count and rebind its rows.
        notifyDataSetChanged();
    }
}
