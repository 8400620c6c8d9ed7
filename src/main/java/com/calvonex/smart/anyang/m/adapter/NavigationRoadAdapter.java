/*
 * Lets the parent adapter build or recycle each group and child row, then hides that row's
 * statusIv before returning it, so the two adapters differ only in that icon's visibility.
 */
package com.calvonex.smart.anyang.m.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvonex.smart.anyang.m.R;
import com.calvonex.smart.anyang.m.bean.NavigationParent;

import java.util.List;

/**
 * The route list read-only: NavigationRoadEditAdapter's rows without the selection icons.
 */
public class NavigationRoadAdapter extends NavigationRoadEditAdapter {

    public NavigationRoadAdapter(Context context, List<NavigationParent> groupList) {
        super(context, groupList);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return hideStatus(super.getGroupView(groupPosition, isExpanded, convertView, parent));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return hideStatus(super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent));
    }

    private static View hideStatus(View row) {
        // This runs on every bind, recycled rows included, and GONE also frees the icon's space;
        // every row layout must contain statusIv, or this throws a NullPointerException.
        row.findViewById(R.id.statusIv).setVisibility(View.GONE);
        return row;
    }
}
