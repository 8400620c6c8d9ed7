package com.calvonex.zwf.commonadapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** RCommonAdapter with a header row before each run of items that share a section title. */
public abstract class RSectionAdapter<T> extends RCommonAdapter<T> {
    private static final int TYPE_SECTION = 1;
    private final RSectionSupport<T> mSupport;
    /** Per row: the item index, or -(index + 1) of the first item of a section for its header. */
    private final List<Integer> mRows = new ArrayList<>();

    public RSectionAdapter(Context context, int layoutId, List<T> datas, RSectionSupport<T> support) {
        super(context, layoutId, datas);
        mSupport = support;
        String last = null;
        for (int i = 0; i < datas.size(); i++) {
            String title = support.getTitle(datas.get(i));
            if (i == 0 || !TextUtils.equals(title, last)) mRows.add(-i - 1);
            last = title;
            mRows.add(i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position) < 0 ? TYPE_SECTION : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_SECTION) return super.onCreateViewHolder(parent, viewType);
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mSupport.sectionHeaderLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int row = mRows.get(position);
        if (row >= 0) convert(holder, mDatas.get(row));
        else holder.setText(mSupport.sectionTitleTextViewId(), mSupport.getTitle(mDatas.get(-row - 1)));
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }
}
