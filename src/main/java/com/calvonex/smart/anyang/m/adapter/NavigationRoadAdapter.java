package com.calvonex.smart.anyang.m.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvonex.smart.anyang.m.R;
import com.calvonex.smart.anyang.m.bean.NavigationChild;
import com.calvonex.smart.anyang.m.bean.NavigationParent;
import com.calvonex.smart.anyang.m.util.CircleTransform;

import java.util.List;

/**
 * A read-only two-level list of routes (groups) and their exhibits (children), with the same rows
 * as NavigationRoadEditAdapter but without the selection icons.
 */
public class NavigationRoadAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<NavigationParent> groupList;
    private Context context;

    public NavigationRoadAdapter(Context context, List<NavigationParent> groupList) {
        this.context = context;
        this.groupList = groupList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<NavigationChild> list = groupList.get(groupPosition).getList();
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public NavigationChild getChild(int groupPosition, int childPosition) {
        return groupList.get(groupPosition).getList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getCombinedChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_navigation_group, null);
        }
        TextView groupName = (TextView) convertView.findViewById(R.id.name);
        groupName.setText(groupList.get(groupPosition).getName());
        convertView.findViewById(R.id.statusIv).setVisibility(View.GONE);
        Drawable arrow = context.getResources().getDrawable(isExpanded ? R.mipmap.ic_route_sle_up : R.mipmap.ic_route_sle_down);
        arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
        groupName.setCompoundDrawables(null, null, arrow, null);
        convertView.findViewById(R.id.ll_bg).setBackgroundResource(isExpanded ? R.drawable.bg_shape_radius_top : R.drawable.bg_shape_radius_all);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_navigation_child, null);
        }
        NavigationChild entity = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.name)).setText(entity.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_likes)).setText(entity.getLikes());
        convertView.findViewById(R.id.statusIv).setVisibility(View.GONE);
        Glide.with(context).load(entity.getImg())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_exhibit_icon)
                .transform(new CircleTransform(context))
                .error(R.mipmap.default_exhibit_icon)
                .into((ImageView) convertView.findViewById(R.id.icon));
        // The last child rounds the bottom of the group's card.
        ((LinearLayout) convertView.findViewById(R.id.llRoot))
                .setBackgroundResource(isLastChild ? R.drawable.bg_shape_radius_bottom : R.color.tranGrey);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
