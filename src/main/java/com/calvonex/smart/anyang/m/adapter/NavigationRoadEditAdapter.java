/*
 * Backs a two-level expandable list of route groups and their items with check selection, where
 * status 1 means selected. Group rows show the name, an expand arrow and a check icon that is
 * shown as selected only when every child has status 1; tapping the icon sets the group and all
 * its children to one status. Child rows show a circular image, title, likes and their own check
 * icon; tapping it toggles the child and updates the group's status. The caller's list is held and
 * changed in place, and each toggle calls notifyDataSetChanged so the rows redraw from it.
 */
package com.calvonex.smart.anyang.m.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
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

public class NavigationRoadEditAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    /**
     * The constructor stores the caller's list directly, and getData hands back this same list.
     */
    private List<NavigationParent> groupList;
    private Context context;
    //子列表点击回调
    private OnSwipeChildClickListener mOnSwipeChildClickListener;

    public NavigationRoadEditAdapter(Context context, List<NavigationParent> groupList) {
        this.context = context;
        this.groupList = groupList;
        //获取系统默认的Inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null child list counts as zero children.
        List<NavigationChild> list = groupList.get(groupPosition).getList();
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public NavigationChild getChild(int groupPosition, int childPosition) {
        // This throws on a null child list, so it relies on being asked only for positions below
        // getChildrenCount, which is zero in that case.
        return groupList.get(groupPosition).getList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The base class packs group and child positions into one long, so ids follow positions.
        return getCombinedChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return super.getCombinedChildId(groupId, childId);
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows get no tag, so a fresh holder is filled by findViewById on every bind.
        GroupViewHolder holder = new GroupViewHolder();
        // Every view state is set again below, so a recycled row shows only this group.
        if (convertView == null) {
            // 获取布局文件
            convertView = inflater.inflate(R.layout.item_navigation_group, null);
        }

        holder.groupName = convertView.findViewById(R.id.name);
        holder.statusIv = convertView.findViewById(R.id.statusIv);
        holder.groupName.setText(groupList.get(groupPosition).getName());
        holder.llBg = convertView.findViewById(R.id.ll_bg);
        holder.statusIv.setVisibility(View.VISIBLE);
        // An expanded group gets a top-rounded background that joins its children; the last child
        // closes it with a bottom-rounded one.
        if (isExpanded) {
            updateArrowStatus(context,holder.groupName, R.mipmap.ic_route_sle_up);//箭头向上
            holder.llBg.setBackgroundResource(R.drawable.bg_shape_radius_top);
        } else {
            updateArrowStatus(context,holder.groupName, R.mipmap.ic_route_sle_down);//箭头向下
            holder.llBg.setBackgroundResource(R.drawable.bg_shape_radius_all);
        }
        // Starting at true makes an empty child list show as selected; statuses 1, 1, 0 give the
        // unselected icon.
        boolean isCheck = true;
        NavigationParent navigationParent = groupList.get(groupPosition);
        if (navigationParent.getList() != null) {
            final List<NavigationChild> list = navigationParent.getList();
            for (NavigationChild child : list) {
                if (child.getStatus() != 1) {
                    isCheck = false;
                }
            }
            if (isCheck) {
                holder.statusIv.setImageResource(R.mipmap.ic_group_select);
            } else {
                holder.statusIv.setImageResource(R.mipmap.ic_group_unselected);
            }

            // The tap toggles on the group's stored status rather than on the icon, then gives
            // every child the same value. notifyDataSetChanged runs once per child, so with an
            // empty list the status changes without a redraw.
            holder.statusIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationParent group = groupList.get(groupPosition);
                    if (group.getStatus() == 1) {
                        groupList.get(groupPosition).setStatus(0);
                        for (NavigationChild road : list) {
                            road.setStatus(0);
                            notifyDataSetChanged();
                        }
                    } else {
                        groupList.get(groupPosition).setStatus(1);
                        for (NavigationChild road : list) {
                            road.setStatus(1);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            // No children, as with an empty list: selected, and nothing to toggle. A recycled row
            // would otherwise keep the icon and listener of the group bound before.
            holder.statusIv.setImageResource(R.mipmap.ic_group_select);
            holder.statusIv.setOnClickListener(null);
        }
        return convertView;
    }

    private void updateArrowStatus(Context context,TextView groupName,int id){
        Drawable drawable= context.getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//必须设置图片大小，否则不显示
        // The arrow sits at the end of the name text, using the bounds set above, and replaces any
        // earlier compound drawables.
        groupName.setCompoundDrawables(null, null, drawable, null);
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        final NavigationChild entity = getChild(groupPosition, childPosition);
        // Recycled child rows carry the holder stored at creation, so their views are looked up
        // only once.
        if (convertView != null) {
            viewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_navigation_child, null);
            viewHolder = new ChildViewHolder();
            viewHolder.childTitle = convertView.findViewById(R.id.name);
            viewHolder.imageView = convertView.findViewById(R.id.icon);
            viewHolder.statusIv = convertView.findViewById(R.id.statusIv);
            viewHolder.llRoot = convertView.findViewById(R.id.llRoot);
            viewHolder.tvLikes = convertView.findViewById(R.id.tv_likes);
            convertView.setTag(viewHolder);
        }

        // For a null entry the row is returned as it is, so a recycled row keeps its earlier
        // content.
        if (entity != null) {
            viewHolder.childTitle.setText(entity.getTitle());
            // The default icon is shown while loading and on failure, and the loaded image is
            // cropped into a circle.
            Glide.with(context).load(entity.getImg())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.default_exhibit_icon)
                    .transform(new CircleTransform(context))
                    .error(R.mipmap.default_exhibit_icon)
                    .into(viewHolder.imageView);
            viewHolder.tvLikes.setText(entity.getLikes());
            viewHolder.statusIv.setVisibility(View.VISIBLE);
            if (entity.getStatus() == 1) {
                viewHolder.statusIv.setImageResource(R.mipmap.ic_group_select);
            } else {
                viewHolder.statusIv.setImageResource(R.mipmap.ic_group_unselected);
            }
            // The bottom-rounded background closes the card begun by the expanded group's
            // top-rounded background.
            if (isLastChild) {
                viewHolder.llRoot.setBackgroundResource(R.drawable.bg_shape_radius_bottom);
            } else {
                viewHolder.llRoot.setBackgroundResource(R.color.tranGrey);
            }
            // The listener is rebound on each bind so it acts on the entity and group now shown in
            // this row.
            viewHolder.statusIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deselecting one child always clears the group's status, because not every
                    // child is selected any more.
                    if (entity.getStatus() == 1) {
                        entity.setStatus(0);
                        groupList.get(groupPosition).setStatus(0);
                        notifyDataSetChanged();
                    } else {
                        entity.setStatus(1);
                        // Selecting re-checks every sibling. With statuses 1 and 0, selecting the
                        // second gives 1 and 1, so the group becomes 1; otherwise the group's
                        // status is left unchanged.
                        boolean isAllSelect = true;
                        List<NavigationChild> children = groupList.get(groupPosition).getList();
                        if (children != null) {
                            for (NavigationChild child : children) {
                                if (child.getStatus() != 1) {
                                    isAllSelect = false;
                                }
                            }
                        }

                        if (isAllSelect) {
                            groupList.get(groupPosition).setStatus(1);
                        }
                        // The redraw makes getGroupView recompute the group icon from the
                        // children.
                        notifyDataSetChanged();
                    }
                }
            });

        }
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable so the list view passes on child clicks.
        return true;
    }

    static class GroupViewHolder {
        TextView groupName;
        ImageView statusIv;
        LinearLayout llBg;
    }

    static class ChildViewHolder {
        public LinearLayout llRoot;
        public TextView tvLikes;
        public ImageView statusIv;
        public TextView childTitle;
        public ImageView imageView;
    }


    /**
     * The list returned holds the statuses changed by taps.
     */
    public List<NavigationParent> getData() {
        return groupList;
    }

    /**
     * child点击事件的回调
     */
    public interface OnSwipeChildClickListener {
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);
    }

    public void setOnSwipeChildClickListener(OnSwipeChildClickListener onChildClickListener) {
        this.mOnSwipeChildClickListener = onChildClickListener;
    }
}
