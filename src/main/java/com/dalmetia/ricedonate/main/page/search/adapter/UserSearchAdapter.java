/*
 * Binds user search results into rows of one layout, with header and footer support from
 * HeaderFooterAdapter. Each row shows the nickname and avatar, colours the title by user type,
 * shows a mark for one type and shows the introduction only when there is one.
 */
package com.dalmetia.ricedonate.main.page.search.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

import java.util.List;

/**
 * 搜索获取用户结果的适配器
 */
public class UserSearchAdapter<T> extends HeaderFooterAdapter<T> {
    public UserSearchAdapter(Context context,
                                 final int layoutRes, List<T> items) {
        super(context, items);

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
                // Items must be UserAccount instances; any other type throws ClassCastException
                // here.
                UserAccount user = (UserAccount) item;
                holder.setText(R.id.tv_title, user.nickname);

                ((AsyncImageView) holder.getView(R.id.iv_portrait)).setImageUrl(user.avatar);

                // User type 3 gets orange2 and every other type gray2; as with the mark and
                // content below, both branches set a value so a reused row never keeps the
                // previous item's state.
                if(user.userType == 3) {
                    holder.setTextColor(R.id.tv_title, R.color.orange2);
                } else {
                    holder.setTextColor(R.id.tv_title, R.color.gray2);
                }
                if(user.userType == 1) {
                    holder.setVisibility(R.id.iv_mark, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.iv_mark, View.GONE);
                }

                // TextUtils.isEmpty treats null and "" alike, so either one hides the content
                // line.
                if(!TextUtils.isEmpty(user.introduction)) {
                    holder.setVisibility(R.id.tv_content, View.VISIBLE);
                    holder.setText(R.id.tv_content, user.introduction);
                } else {
                    holder.setVisibility(R.id.tv_content, View.GONE);
                }

            }
        });
    }
}
