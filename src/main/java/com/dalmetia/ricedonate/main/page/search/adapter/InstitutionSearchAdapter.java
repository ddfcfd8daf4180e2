/*
 * Binds user search results for the institution view into rows of one layout, with header and
 * footer support from HeaderFooterAdapter. Each row shows the nickname and avatar, sets a label
 * for user types 21 and 22, and hides the content line.
 */
package com.dalmetia.ricedonate.main.page.search.adapter;

import android.content.Context;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.page.search.SearchUser;

import java.util.List;

/**
 * 执行方下资助方的搜索适配
 */
public class InstitutionSearchAdapter<T> extends HeaderFooterAdapter<T> {
    public InstitutionSearchAdapter(Context context,
                                        final int layoutRes, List<T> items) {
        super(context, items);

        // The only delegate, and it accepts every item, so all rows use layoutRes.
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
                // Items must be SearchUser instances; any other type throws ClassCastException on
                // this cast.
                SearchUser user = (SearchUser) item;
                holder.setText(R.id.tv_title, user.nickname);
                ((AsyncImageView) holder.getView(R.id.iv_portrait)).setImageUrl(user.avatar);

                // Types other than 21 and 22 set no label text here.
                if (user.userType == 21) {
                    holder.setText(R.id.tv_institution, "资助方");
                } else if (user.userType == 22) {
                    holder.setText(R.id.tv_institution, "执行方");
                }

                // Hidden on every row regardless of user type.
                holder.setVisibility(R.id.tv_content, View.GONE);
            }
        });
    }
}
