/*
 * Serves as the base for single-layout search result lists: the constructor registers one item
 * delegate that inflates the given layout and hands each row to the subclass's bindItem, the only
 * method a subclass must implement. The fields keep the constructor arguments for subclass use.
 */
package com.dalmetia.ricedonate.main.page.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.dalmetia.ricedonate.framework.recyclerview.BaseRecyclerAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;

import java.util.List;

public abstract class BaseSearchAdapter<T> extends BaseRecyclerAdapter<T> {

    protected List<T> items;

    protected Context context;

    protected LayoutInflater inflater;

    protected int layoutRes;

    public BaseSearchAdapter(Context context,
                                  final int layoutRes, List<T> items) {
        super(context,items);
        this.context = context;
        // Inflater built once from the constructor's context, for subclasses to use.
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.items = items;

        // Because isForViewType always returns true, this is the only view type and every item
        // uses layoutRes.
        addItemViewDelegate(new ItemViewDelegate<T>() {

            @Override
            public int getItemLayoutId() {
                return layoutRes;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(RecyclerViewHolder holder, T item, int position) {
                bindItem(holder, item, position);
            }
        });
    }

    /**
     * 通过holder将对应参数实体绑定进行更新
     */
    protected abstract void bindItem(RecyclerViewHolder holder,T item,int position);
}
