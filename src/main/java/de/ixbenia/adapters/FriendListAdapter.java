/*
 * Feeds an expandable list of search result groups. Each SearchHeader is a group whose children
 * are Relation entries. A group shows as a header row with a pluralised count and an expand or
 * collapse icon, and each relation shows as one name row. Group views are recycled through
 * convertView, while child rows are inflated anew from the layout id the group supplies. A
 * per-group animation flag array is sized once, from the list given to the constructor.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.fragments.relations.RelationsSearchFragment.SearchHeader;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;

import java.util.List;

public class FriendListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "FriendListAdapter";

    private List<SearchHeader> list;
    private Context ctx;
    private boolean[] isAnimating;
    private int resource;
    private ListView mListView;

    public FriendListAdapter(Context context, int resource,
                             List<SearchHeader> list, ListView listview) {
        this.ctx = context;
        this.list = list;
        // Sized once here, so setIsAnimating and isAnimating throw ArrayIndexOutOfBoundsException
        // for any groupId at or past this length, even if the list later grows.
        this.isAnimating = new boolean[list.size()];
        this.resource = resource;
        this.mListView = listview;
    }

    public void setIsAnimating(int groupId, boolean isAnimating) {
        this.isAnimating[groupId] = isAnimating;
    }

    public boolean isAnimating(int groupId) {
        return this.isAnimating[groupId];
    }

    @Override
    public int getGroupCount() {
        return this.list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.list.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.list.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * The group id is the position itself; child ids repeat across groups, since each is just the
     * index within its own group.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(ctx).inflate(
                    R.layout.friend_list_header, parent, false);

        SearchHeader header = list.get(groupPosition);

        TextView groupView = (TextView) convertView.findViewById(R.id.group_header);
        // The child count serves both to choose the plural form and as the format argument, so a
        // group of 3 gets the resource's plural text with 3 filled in.
        groupView.setText(this.ctx.getResources().getQuantityString(header.getStringId(),
                this.getChildrenCount(groupPosition),
                this.getChildrenCount(groupPosition)));

        ImageView groupExpandIndicator = (ImageView) convertView.findViewById(R.id.group_expand_indicator);
        // Set on every call, since a recycled header may still carry the icon of the other state.
        if (isExpanded) {
            groupExpandIndicator.setImageResource(R.drawable.collapse);
        } else {
            groupExpandIndicator.setImageResource(R.drawable.expand);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        SearchHeader header = this.list.get(groupPosition);
        // convertView is not reused: a fresh row is inflated from the group's own layout id on
        // each call, so every child row gets its group's layout.
        View rowView = LayoutInflater.from(ctx).inflate(header.getResourceId(), parent, false);
        rowView.setBackgroundResource(R.drawable.menu_list_selector);

        // Children must be Relation objects, or this cast throws ClassCastException.
        Relation relation = (Relation) getChild(groupPosition, childPosition);
        User user = relation.getUser();
        // A relation with no user, or a user with no profile, yields the row as inflated, with its
        // name text left at the layout's default.
        if (user == null) return rowView;

        Profile userProfile = user.getProfile();
        if (userProfile == null) return rowView;

        TextView userName = (TextView) rowView.findViewById(R.id.friend_name);
        userName.setText(userProfile.getFirstName() + " " + userProfile.getLastName());
        if (relation.isRequested())
            userName.setTextColor(this.ctx.getResources().getColor(R.color.gray_text));
        else
            userName.setTextColor(Color.WHITE);

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


}
