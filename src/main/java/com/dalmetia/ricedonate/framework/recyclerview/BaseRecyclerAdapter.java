/*
 * Adapts a list for a RecyclerView by handing each row to registered delegates. getItemViewType
 * asks the delegate manager which delegate matches an item. onCreateViewHolder uses that type to
 * inflate the delegate's layout, runs the onItemViewBound hook and wires click listeners.
 * onBindViewHolder passes the item back through the manager, which fills the holder. At least one
 * delegate must be registered before the list is laid out, because with none the view type falls
 * back to the default and no layout is found for it.
 */
package com.dalmetia.ricedonate.framework.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegateManager;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;

import java.util.List;

public class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {

    protected Context context;
    protected List<T> data;
    protected Handler handler;

    protected ItemViewDelegateManager<T> delegateManager;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        delegateManager = new ItemViewDelegateManager<>();
    }

    //抽象接口,预留
    public void onItemViewBound(RecyclerViewHolder holder, View itemView) {

    }

    /**
     * Delegates get view types in the order they are added, 0 for the first, and returning this
     * lets calls be chained.
     */
    public BaseRecyclerAdapter addItemViewDelegate(ItemViewDelegate<T> itemViewDelegate) {
        delegateManager.addDelegate(itemViewDelegate);
        return this;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    //监听点击事件
    protected void setListeners(ViewGroup parent, final RecyclerViewHolder holder, int viewType) {
        // Subclasses can turn off both listeners for a view type by overriding isClickEnabled.
        if (!isClickEnabled(viewType)) return;
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read only when the click happens, so a listener set after
                // holders were created still receives clicks.
                if (listener != null) {
                    // Reading the adapter position at click time gives the row's current place
                    // after inserts or moves, not the index it was bound at. It can be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(v, holder, position);
                }
            }
        });

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    int position = holder.getAdapterPosition();
                    return listener.onItemLongClick(v, holder, position);
                }
                return false;
            }
        });
    }

    //监听器
    protected ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    //创建ViewHolder
    public RecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The view type came from getItemViewType, so it is the key of the delegate whose layout
        // is inflated.
        int layoutId = delegateManager.getDelegate(viewType).getItemLayoutId();

        RecyclerViewHolder holder = RecyclerViewHolder.inflate(context, parent, layoutId);
        onItemViewBound(holder, holder.getItemView());
        setListeners(parent, holder, viewType);
        return holder;
    }


    //绑定填充数据
    public void bindItemViewHolder(RecyclerViewHolder holder, int position) {
        convertItem(holder, data.get(position));
    }

    //调用委托进行填充数据
    public void convertItem(RecyclerViewHolder holder, T item) {
        // Delegates receive the holder's adapter position rather than the index passed to
        // bindItemViewHolder.
        delegateManager.convert(holder, item, holder.getAdapterPosition());
    }

    //根据条件是否监听
    protected boolean isClickEnabled(int viewType) {
        return true;
    }

    //是否存在委托
    protected boolean hasDelegates() {
        return delegateManager.getDelegateCount() > 0;
    }

    //更换数据源
    public void setData(List<T> data) {
        // Only the reference is swapped, so the caller must notify the adapter for the list to
        // redraw.
        this.data = data;
    }

    //用于数据更新
    public void updateData(List<T> data) {
        // As with setData, no change notification is sent.
        this.data = data;
    }

    //重写父类方法
    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Without delegates the framework's default view type is returned.
        return !hasDelegates() ? super.getItemViewType(position) :
                delegateManager.getItemViewType(data.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((RecyclerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
