/*
 * Places registered header views before the base adapter's list items and footer views after them,
 * in one shared position space. Headers and footers sit in sparse arrays keyed by synthetic view
 * types, from 100000 and 200000 upward. getItemViewType maps a position to such a key, and
 * createItemViewHolder looks the key up again to wrap the stored view. List positions are shifted
 * by the header count before they reach the base class. In a grid, header and footer rows are
 * given the full span count.
 */
package com.dalmetia.ricedonate.framework.recyclerview.headerfooter;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.framework.recyclerview.BaseRecyclerAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.span.GridSpanHelper;

import java.util.List;

/**
 * Adapter with header and footer function
 */
public class HeaderFooterAdapter<T> extends BaseRecyclerAdapter {
    /**
     * Base for synthetic view types: the n-th header gets MAX_COUNT + n and the n-th footer gets 2
     * * MAX_COUNT + n, so the second header is 100001 and the first footer is 200000.
     */
    private static final int MAX_COUNT = 100000;

    /**
     * Keys grow with size(), so insertion order is key order, and keyAt(index) equals the view's
     * order among headers or footers.
     */
    private SparseArrayCompat<View> headers;
    private SparseArrayCompat<View> footers;

    public HeaderFooterAdapter(Context context, List list) {
        super(context, list);
        headers = new SparseArrayCompat<>();
        footers = new SparseArrayCompat<>();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        // Example: with 2 headers and 5 list items, positions 7 and above are footers.
        return position >= (getHeaderCount() + getOriginalItemCount());
    }

    // 不包含header和footer的item总数
    private int getOriginalItemCount() {
        return super.getItemCount();
    }

    @Override
    public RecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType; a header or footer key is found in one of these
        // arrays, and any other type falls through to the base adapter.
        if (headers.get(viewType) != null) {
            return RecyclerViewHolder.of(parent.getContext(), headers.get(viewType));

        } else if (footers.get(viewType) != null) {
            return RecyclerViewHolder.of(parent.getContext(), footers.get(viewType));
        }

        return super.createItemViewHolder(parent, viewType);
    }

    @Override
    public void bindItemViewHolder(RecyclerViewHolder holder, int position) {
        // header和footer无数据
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }

        // Converts to a list index: with 2 headers, adapter position 3 binds list item 1.
        super.bindItemViewHolder(holder, position - getHeaderCount());
    }

    public void addHeaderView(View view) {
        headers.put(headers.size() + MAX_COUNT, view);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void addFooterView(View view) {
        footers.put(footers.size() + MAX_COUNT * 2, view);
    }

    public int getFooterCount() {
        return footers.size();
    }

    /**
     * Item总数，含有header和footer综合
     */
    @Override
    public int getItemCount() {
        // Example: 2 headers, 1 footer and 5 items give 8 positions.
        return getHeaderCount() + getFooterCount() + getOriginalItemCount();
    }

    /**
     * 所有的关于ItemView的调用index都相当于含有header的总体index, {@link #getItemCount()}
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // header具有viewType
            return headers.keyAt(position);

        } else if (isFooterPosition(position)) {
            // footer具有ViewType
            int lastFooterIndex = position - getHeaderCount() - getOriginalItemCount();
            // Example: with 2 headers and 5 items, position 8 gives index 1 and key 200001.
            return footers.keyAt(lastFooterIndex);
        }

        // 普通item：ItemViewType调用的位置从header以外的item开始
        return super.getItemViewType(position - getHeaderCount());
    }

    // attach后的处理
    public void onHolderAttached(RecyclerViewHolder holder) {
        // Calls the base implementation directly rather than this class's override, so it does not
        // loop back into onHolderAttached.
        super.onViewAttachedToWindow(holder);

        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            // Only header and footer holders go to GridSpanHelper.setFullSpan2; list items are
            // left as they are.
            GridSpanHelper.setFullSpan2(holder);
            return;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        GridSpanHelper.setSpanSizeProvider(this, recyclerView, new GridSpanHelper.SpanSizeCallback() {
            @Override
            public int getSpanSize2(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup defaultLookup, int position) {
                // Header and footer rows take every column of the GridLayoutManager; other rows
                // use the default lookup, or 1 span when there is none.
                int viewType = getItemViewType(position);
                return (headers.get(viewType) != null) || (footers.get(viewType) != null)   // header或footer
                        ? layoutManager.getSpanCount()
                        : defaultLookup != null ? defaultLookup.getSpanSize(position) : 1;
            }
        });
    }

    /**
     * The casts assume every holder came from createItemViewHolder, which always returns a
     * RecyclerViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onHolderAttached((RecyclerViewHolder) holder);
    }
}
