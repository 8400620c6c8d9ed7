package com.calvonex.smart.anyang.m.adapter;

import android.content.Context;

import com.calvonex.smart.anyang.m.bean.NavigationParent;

import java.util.List;

/**
 * The route being navigated, listed in the guide map's drawer with the route list's rows.
 */
public class NavigationListAdapter extends NavigationRoadAdapter {
    public NavigationListAdapter(Context context, List<NavigationParent> groupList) {
        super(context, groupList);
    }
}
