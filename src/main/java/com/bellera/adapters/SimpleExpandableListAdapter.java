package com.bellera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Адаптер для экспандиенд листвью
 */
public class SimpleExpandableListAdapter<GroupType, ChildType> extends BaseExpandableListAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The constructor sets both group ids to the same layout and both child ids to the same
     * layout. The state-based choices in newGroupView and newChildView therefore pick one
     * resource, and a recycled view fits any state.
     */
    private final int expandedGroupLayoutResId;
    private final int collapsedGroupLayoutResId;
    private final int lastChildLayoutResId;
    private final int childLayoutResId;
    /**
     * Each group owns its child list, created empty in addGroup.
     */
    private ArrayList<Group<GroupType, ChildType>> groupCollection;

    private static class Group<GroupType, ChildType> {
        public GroupType entry;
        public ArrayList<ChildType> child;
    }

    /**
     * Constructor with the default Android layouts for group and child views.
     * The TextView will be updated with the value of toString().
     *
     * @param context the runtime context for the adapter
     */
    public SimpleExpandableListAdapter(Context context) {
        // With the platform layouts, the default update methods show toString() of each entry.
        this(context, android.R.layout.simple_expandable_list_item_1, android.R.layout.simple_list_item_1);
    }

    public SimpleExpandableListAdapter(Context context, int parent, int child) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupCollection = new ArrayList<>();

        expandedGroupLayoutResId = parent;
        collapsedGroupLayoutResId = parent;
        lastChildLayoutResId = child;
        childLayoutResId = child;
    }

    /**
     * @return context
     */
    public Context getContext() {
        return context;
    }

    @Override
    public int getGroupCount() {
        return groupCollection.size();
    }

    @Override
    public int getChildrenCount(int groupIndex) {
        // An unknown index throws IndexOutOfBoundsException from the list.
        return groupCollection.get(groupIndex).child.size();
    }

    @Override
    public GroupType getGroup(int groupIndex) {
        return groupCollection.get(groupIndex).entry;
    }

    @Override
    public ChildType getChild(int groupIndex, int childIndex) {
        return groupCollection.get(groupIndex).child.get(childIndex);
    }

    @Override
    public long getGroupId(int groupIndex) {
        // Ids are packed positions, so they follow index, not data.
        return ExpandableListView.getPackedPositionForGroup(groupIndex);
    }

    @Override
    public long getChildId(int groupIndex, int childIndex) {
        return ExpandableListView.getPackedPositionForChild(groupIndex, childIndex);
    }

    @Override
    public boolean hasStableIds() {
        // This is consistent only because groups and children are appended and never inserted or
        // removed one by one. An existing index keeps its entry until clear().
        return true;
    }

    @Override
    public final View getGroupView(int groupIndex, boolean expanded, View view, ViewGroup parent) {
        if (view == null) {
            view = newGroupView(expanded, parent);
        }
        updateGroupView(view, getGroup(groupIndex), expanded);

        return view;
    }

    @Override
    public final View getChildView(int groupIndex, int childIndex, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = newChildView(isLastChild, parent);
        }
        updateChildView(view, getChild(groupIndex, childIndex), isLastChild);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupIndex, int childIndex) {
        return true;
    }

    /**
     * Instantiate a new View for an expandedLayout group of the ExpandableListView.
     *
     * @param expanded whether the group is expanded or collapsed
     * @param parent   the eventual parent of this new View
     * @return a new view
     */
    protected View newGroupView(boolean expanded, ViewGroup parent) {
        return inflater.inflate(
                expanded ? expandedGroupLayoutResId : collapsedGroupLayoutResId, parent, false);
    }

    /**
     * Instantiate a new View for an item of the ExpandableListView
     *
     * @param isLastChild whether this child is the last child of the group
     * @param parent      the eventual parent of this new View
     * @return a new view
     */
    protected View newChildView(boolean isLastChild, ViewGroup parent) {
        return inflater.inflate(isLastChild ? lastChildLayoutResId : childLayoutResId, parent,
                false);
    }

    /**
     * Update a View created with newGroupView(boolean, android.view.ViewGroup)
     * <p/>
     * The default implementation sets the text of the view if it is a TextView.
     *
     * @param view     the View to update
     * @param group    the group object containing the data to display
     * @param expanded whether the group is expanded or collapsed
     */
    protected void updateGroupView(View view, GroupType group, boolean expanded) {
        if (view instanceof TextView) {
            ((TextView) view).setText(group.toString());
        }
    }

    /**
     * Update a View created with newChildView(boolean, android.view.ViewGroup)
     * <p/>
     * The default implementation sets the text of the view if it is a TextView.
     *
     * @param view        the View to update
     * @param child       the child object containing the data to display
     * @param isLastChild whether this child is the last child of the group
     */
    protected void updateChildView(View view, ChildType child, boolean isLastChild) {
        if (view instanceof TextView) {
            ((TextView) view).setText(child.toString());
        }
    }

    /**
     * Add a new entry to the list of groups
     *
     * @param entry the new group to add
     * @return the index of the added group
     */
    public int addGroup(GroupType entry) {
        // This does not notify the list. Callers call notifyDataSetChanged after adding or
        // clearing.
        Group<GroupType, ChildType> group = new Group<>();

        group.entry = entry;
        group.child = new ArrayList<>();
        groupCollection.add(group);

        // return index of new group
        return groupCollection.size() - 1;
    }

    /**
     * Add a new entry to the list of childs of a specific group
     *
     * @param groupIndex the group index to which the new child will be added
     * @param entry      the new child to add
     * @return the index of the added child
     */
    public int addChild(int groupIndex, ChildType entry) {
        // groupIndex must be one returned by addGroup, otherwise this throws.
        Group<GroupType, ChildType> group = groupCollection.get(groupIndex);

        group.child.add(entry);

        // return index of new child
        return group.child.size() - 1;
    }

    /**
     * Remove all the elements of the list
     */
    public void clear() {
        // Children go with their groups, and the next addGroup returns 0 again.
        groupCollection.clear();
    }
}
