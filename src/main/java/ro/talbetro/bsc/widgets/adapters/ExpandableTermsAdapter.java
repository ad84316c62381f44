/*
 * Shows two parallel string arrays in an expandable list: each title is a group row, and the text
 * at the same index is that group's only child. Both arrays are read once in the constructor and
 * then looked up by group position, so the child position never picks the text. Rows come from the
 * platform's simple list layouts and are reused through convertView. Children are not selectable,
 * so opening a section only shows its text.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ro.talbetro.bsc.R;

/**
 * The terms for TermsFragment: one group per section title (R.array.terms_titles), each with one
 * child holding that section's text (R.array.terms_texts, same order).
 */
public class ExpandableTermsAdapter extends BaseExpandableListAdapter {

    private final String[] titles;
    private final String[] texts;
    private final LayoutInflater inflater;

    public ExpandableTermsAdapter(Context context) {
        titles = context.getResources().getStringArray(R.array.terms_titles);
        texts = context.getResources().getStringArray(R.array.terms_texts);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return titles.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title with no text at its index has no child, so getChild and getChildView are never
        // asked for an index past the end of texts. For example, with 5 titles and 4 texts, group
        // 4 has 0 children. Extra texts beyond the titles are never shown, because the group count
        // comes from titles.
        return groupPosition < texts.length ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because a group has at most one child, at position 0.
        return texts[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids only need to be unique within their group, and each group has a single child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the positions themselves, which stay stable because both arrays are final
        // and set only once.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the list's layout params while
            // leaving it to the list to add the row.
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(titles[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(texts[groupPosition]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps a tap on a section's text from being handled as a child click.
        return false;
    }
}
