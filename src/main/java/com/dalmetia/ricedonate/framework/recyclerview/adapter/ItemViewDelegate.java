package com.dalmetia.ricedonate.framework.recyclerview.adapter;

/**
 * 适配器委托类接口
 */
public interface ItemViewDelegate<T> {

    //布局视图Id
    int getItemLayoutId();

    //是否生效
    boolean isForViewType(T item, int position);

    //将Item所需要的数据转换到Holder中
    void convert(RecyclerViewHolder holder, T item, int position);
}
