/*
 * Drives a fixed nine-row list of map options, where getCount, getItemViewType and getView all key
 * on the row position rather than on backing data, since getItem returns null. Positions 1 to 6
 * are download entries and position 8 opens offline map management. The remaining positions, 0 and
 * 7, are section headers, which isEnabled makes unclickable. Each row is built once per view type
 * with a holder stored under the ENTRY_TAG_HOLDER tag, and recycled rows are updated through that
 * holder. Download entries show a checked or unchecked icon from Billing's state and, when the
 * check passes on first build, an expiry date taken from the current user.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.Billing;

public class MapsAdapter extends BaseAdapter {

    /**
     * Used only to format the expiry subtitle strings.
     */
    private Context context;
    /**
     * Taken once from the context's layout inflater service and used for every row.
     */
    private LayoutInflater mInflater;

    public MapsAdapter(Context context) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    // ITEM TYPES
    public static final int TYPE_SECTION_HEADER = 0;
    /**
     * Type values must stay in 0 to getViewTypeCount() - 1, here 0 to 2, because the list
     * framework uses them as indexes into its view recycler.
     */
    public static final int TYPE_DOWNLOAD_MAP_ITEM = 1;
    public static final int TYPE_OFFLINE_MAPS_ITEM = 2;

    // SECTIONS
    public static final int SECTION_HEADER_DOWNLOAD_MAPS = 0;

    // DOWNLOAD MAP ITEMS
    public static final int OFFLINE_MAPS_ITEM_STABLE = 1;
    /**
     * These constants are row positions, not ids: each value is compared directly with the
     * position in getView and getItemViewType, so 2 means the third row. Position 7 has no
     * constant and falls through to the section header type.
     */
    public static final int OFFLINE_MAPS_ITEM_WANDERREITKARTE = 2;
    public static final int OFFLINE_MAPS_ITEM_IXBENIA_MAP = 3;
    public static final int OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE = 4;
    public static final int OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS = 5;
    public static final int OFFLINE_MAPS_ITEM_OPENTOPOMAP = 6;

    // OFFLINE MAP ITEMS
    public static final int OFFLINE_MAPS_ITEM_MANAGE_OFFLINE_MAPS = 8;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type comes from the position alone, and the framework hands back only a convertView
        // of that same type, so its layout and holder match the branch taken below.
        int itemViewType = getItemViewType(position);
        View itemView = convertView;
        DownloadMapItemViewHolder downloadMapItemViewHolder = null;

        // A new row is inflated and fully filled in here; a recycled row takes the else branch,
        // which reads its holder back from the tag.
        if (itemView == null) {
            switch(itemViewType) {
                case TYPE_SECTION_HEADER:
                    itemView = mInflater.inflate(R.layout.maps_list_section_header, parent, false);
                    SectionViewHolder viewHolder = new SectionViewHolder(itemView);
                    // Only position 0 gets the download header; position 7, the other header row,
                    // gets the offline header.
                    if(position == SECTION_HEADER_DOWNLOAD_MAPS)
                        viewHolder.title.setText(R.string.list_item_download_map_section_header);
                    else
                        viewHolder.title.setText(R.string.list_item_offline_map_section_header);
                    // The holder is stored under a resource id key so the recycled branch can
                    // fetch it without new findViewById lookups.
                    itemView.setTag(R.id.ENTRY_TAG_HOLDER, viewHolder);
                    break;
                case TYPE_DOWNLOAD_MAP_ITEM:
                    itemView = mInflater.inflate(R.layout.maps_list_download_map_item, parent, false);
                    downloadMapItemViewHolder = new DownloadMapItemViewHolder(itemView);
                    switch(position) {
                        case OFFLINE_MAPS_ITEM_STABLE:
                            downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_stable);
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_stable_region);
                            downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            break;
                        case OFFLINE_MAPS_ITEM_WANDERREITKARTE:
                            // A non-null result from hasWanderreitkarte selects the checked icon
                            // and fills the subtitle with the current user's Wanderreitkarte
                            // expiration date. Otherwise the unchecked icon is used and the
                            // subtitle is hidden.
                            if (Billing.getInstance().hasWanderreitkarte() != null) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_blue_checked);
                                // getCurrentUser is dereferenced here, so a current user must
                                // exist whenever this row is first built with the check passing.
                                downloadMapItemViewHolder.subtitle.setText(context.getString(R.string.valid_until, UserManager.getCurrentUser().getWanderreitkarteIdExpirationDate()));
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_blue_unckecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_wanderreitkarte_title);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP:
                            // The three app map rows and the OpenTopoMap row all follow the
                            // premium flag. When it is set, each takes its subtitle from the
                            // premium expiration in the user's profile, which then must exist.
                            // OpenTopoMap reuses the grey icons of the outdoors row.
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_green_checked);
                                downloadMapItemViewHolder.subtitle.setText(context.getString(R.string.valid_until, UserManager.getCurrentUser().getProfile().getPremiumExpiration()));
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_green_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_map_title);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_black_checked);
                                downloadMapItemViewHolder.subtitle.setText(context.getString(R.string.valid_until, UserManager.getCurrentUser().getProfile().getPremiumExpiration()));
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_black_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_satellite_title);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_checked);
                                downloadMapItemViewHolder.subtitle.setText(context.getString(R.string.valid_until, UserManager.getCurrentUser().getProfile().getPremiumExpiration()));
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_outdoors_title);
                            break;
                        case OFFLINE_MAPS_ITEM_OPENTOPOMAP:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_checked);
                                downloadMapItemViewHolder.subtitle.setText(context.getString(R.string.valid_until, UserManager.getCurrentUser().getProfile().getPremiumExpiration()));
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_opentopomap_title);
                            break;
                    }
                    itemView.setTag(R.id.ENTRY_TAG_HOLDER, downloadMapItemViewHolder);
                    break;
                case TYPE_OFFLINE_MAPS_ITEM:
                    // Reuses the download item layout and holder, with a fixed icon, a fixed title
                    // and no subtitle.
                    itemView = mInflater.inflate(R.layout.maps_list_download_map_item, parent, false);
                    downloadMapItemViewHolder = new DownloadMapItemViewHolder(itemView);
                    itemView.setTag(R.id.ENTRY_TAG_HOLDER, downloadMapItemViewHolder);
                    downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_highlighted);
                    downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_manage_offline_maps_title);
                    downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                    break;
                default:
                    // TODO something is wrong if we land here
                    break;
            }
        } else {
            // Rebinding a recycled row: the holder was attached when the row was first inflated,
            // so only the content is set again.
            switch(itemViewType) {
                case TYPE_SECTION_HEADER:
                    // The cast assumes the view was created by this adapter for the header type.
                    SectionViewHolder viewHolder = (SectionViewHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
                    if(position == SECTION_HEADER_DOWNLOAD_MAPS)
                        viewHolder.title.setText(R.string.list_item_download_map_section_header);
                    else
                        viewHolder.title.setText(R.string.list_item_offline_map_section_header);
                    break;
                case TYPE_DOWNLOAD_MAP_ITEM:
                    downloadMapItemViewHolder = (DownloadMapItemViewHolder) convertView.getTag(R.id.ENTRY_TAG_HOLDER);
                    // The same position cases as the inflating branch pick icon and title from the
                    // current Billing state, so a change there shows when a row is rebound.
                    switch(position) {
                        case OFFLINE_MAPS_ITEM_STABLE:
                            downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_stable);
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_stable_region);
                            downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            break;
                        case OFFLINE_MAPS_ITEM_WANDERREITKARTE:
                            if (Billing.getInstance().hasWanderreitkarte() != null) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_blue_checked);
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_blue_unckecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_wanderreitkarte_title);
                            downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_green_checked);
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_green_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_map_title);
                            downloadMapItemViewHolder.subtitle.setText(R.string.maps_download_list_item_lifetime_subtitle);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_black_checked);
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_black_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_satellite_title);
                            downloadMapItemViewHolder.subtitle.setText(R.string.maps_download_list_item_lifetime_subtitle);
                            break;
                        case OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_checked);
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_ixbenia_outdoors_title);
                            downloadMapItemViewHolder.subtitle.setText(R.string.maps_download_list_item_lifetime_subtitle);
                            break;
                        case OFFLINE_MAPS_ITEM_OPENTOPOMAP:
                            if (Billing.getInstance().hasPremium()) {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_checked);
                            } else {
                                downloadMapItemViewHolder.image.setBackgroundResource(R.drawable.maps_icon_grey_unchecked);
                                downloadMapItemViewHolder.subtitle.setVisibility(View.GONE);
                            }
                            downloadMapItemViewHolder.title.setText(R.string.maps_download_list_item_opentopomap_title);
                            downloadMapItemViewHolder.subtitle.setText(R.string.maps_download_list_item_lifetime_subtitle);
                            break;
                    }
                    break;
                // Nothing to rebind: the only row of this type, position 8, got its fixed icon,
                // title and hidden subtitle when it was inflated.
                case TYPE_OFFLINE_MAPS_ITEM:
                    break;
                default:
                    // TODO something is wrong if we land here
                    break;
            }
        }
        return itemView;
    }

    /**
     * Returning false makes the list consult isEnabled for each position.
     */
    @Override public boolean areAllItemsEnabled() {
        return false;
    }

    @Override public boolean isEnabled(int position) {
        // Positions 0 and 7 resolve to the header type and so cannot be clicked or selected; every
        // other position is enabled.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return: header, download
        // item and offline maps item.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 3 returns TYPE_DOWNLOAD_MAP_ITEM, and position 8 returns
        // TYPE_OFFLINE_MAPS_ITEM. Positions 0 and 7 reach the default and return
        // TYPE_SECTION_HEADER, as would any position beyond 8.
        switch(position) {
            case OFFLINE_MAPS_ITEM_STABLE:
            case OFFLINE_MAPS_ITEM_WANDERREITKARTE:
            case OFFLINE_MAPS_ITEM_IXBENIA_MAP:
            case OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE:
            case OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS:
            case OFFLINE_MAPS_ITEM_OPENTOPOMAP:
                return TYPE_DOWNLOAD_MAP_ITEM;
            case OFFLINE_MAPS_ITEM_MANAGE_OFFLINE_MAPS:
                return TYPE_OFFLINE_MAPS_ITEM;
            default:
                return TYPE_SECTION_HEADER;
        }
    }

    @Override
    public int getCount() {
        // Fixed at nine rows, positions 0 to 8, matching the constants above; adding a row means
        // updating this count and the position switches together.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        // No item objects back the rows, so callers must work from the position, using the
        // constants above.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the title view of a section header row, looked up once at inflation.
     */
    public static class SectionViewHolder {
        public TextView title;
        public SectionViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Caches the image, title and subtitle views of download and offline map rows; these ids must
     * exist in maps_list_download_map_item.
     */
    public static class DownloadMapItemViewHolder {
        public ImageView image;
        public TextView title;
        public TextView subtitle;
        public DownloadMapItemViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
        }
    }

    public static class OfflineMpasItemViewHolder {
        public OfflineMpasItemViewHolder(View view) {
        }
    }

}
