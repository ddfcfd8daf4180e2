/*
 * Wraps one row view and caches its child views by id, so repeated binds skip the view tree
 * search. getView looks a child up once and keeps it. The setters build on getView and return the
 * holder so calls can be chained, and each unsuffixed name forwards to its numbered twin.
 */
package com.dalmetia.ricedonate.framework.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private SparseArray<View> views;
    private View itemView;

    public RecyclerViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        views = new SparseArray<>();
    }
    public static RecyclerViewHolder of(Context context, View itemView) {
        return new RecyclerViewHolder(context, itemView);
    }
    public static RecyclerViewHolder inflate(Context context, ViewGroup viewGroup, int layoutId) {
        // Passing false for attachToRoot gives the view the parent's layout params without adding
        // it, which leaves the RecyclerView to attach it.
        View view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        return new RecyclerViewHolder(context, view);
    }
    public View getItemView() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int Id) {
        // A null entry means the id was either not looked up yet or not found, so findViewById
        // runs again in both cases.
        View view = views.get(Id);
        if (view == null) {
            view = itemView.findViewById(Id);
            views.put(Id, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // where the result is assigned.
        return (T) view;
    }

    public RecyclerViewHolder setTextColor2(int Id, int textColorId){
        TextView view = getView(Id);
        // The argument is a color resource id, resolved through the holder's context, not a packed
        // color value.
        view.setTextColor(context.getResources().getColor(textColorId));
        return this;
    }

    public RecyclerViewHolder setText2(int Id, String text){
        TextView view = getView(Id);
        view.setText(text);
        return this;
    }

    public RecyclerViewHolder setVisibility2(int Id, int visible){
        View view = getView(Id);
        view.setVisibility(visible);
        return this;
    }

    /* The names the search lists call these by. */

    public RecyclerViewHolder setText(int Id, String text) {
        return setText2(Id, text);
    }

    public RecyclerViewHolder setTextColor(int Id, int textColorId) {
        return setTextColor2(Id, textColorId);
    }

    public RecyclerViewHolder setVisibility(int Id, int visible) {
        return setVisibility2(Id, visible);
    }
}
