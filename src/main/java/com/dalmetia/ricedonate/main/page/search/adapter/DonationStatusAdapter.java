/*
 * Binds donation project search results into rows of one layout, with header and footer support
 * from HeaderFooterAdapter. The single delegate accepts every item, loads the cover image and
 * title, and builds an info line from the site tag and a label chosen by the project's status
 * code.
 */
package com.dalmetia.ricedonate.main.page.search.adapter;

import android.content.Context;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.self.model.ProjectItem;

import java.util.List;

/**
 * 搜索捐粮进展结果的适配
 */
public class DonationStatusAdapter<T> extends HeaderFooterAdapter<T> {
    public DonationStatusAdapter(Context context,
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
                // Items must be ProjectItem instances; any other type fails here with a
                // ClassCastException.
                ProjectItem p = (ProjectItem) item;
                ((AsyncImageView)holder.getView(R.id.av_pic)).setImageUrl(p.coverImg);
                holder.setText(R.id.tv_title, p.title);

                // Codes 0 to 4 each pick a label; any other code leaves it empty, so status 9 with
                // tag "X" shows "X · ".
                String status = "";
                switch(p.status) {
                    case 0:
                        status = "筹米成功";
                        break;
                    case 1:
                        status = "正在捐米";
                        break;
                    case 2:
                        status = "有新进展";
                        break;
                    case 3:
                        status = "执行完成";
                        break;
                    case 4:
                        status = "筹米失败";
                        break;
                }

                // The separator is added even when the label is empty.
                holder.setText(R.id.tv_info, p.siteTagName + " · " + status);
            }
        });
    }
}
