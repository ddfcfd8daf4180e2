/*
 * Renders ProgramListItem rows in a ListView, choosing the layout from each item's style: 1 is a
 * project row, 3 is a horizontally scrolling exhibition strip, 4 is an article banner, and 2
 * inflates the project layout without binding it. getView creates or reuses a view holder for the
 * style and hands it to the matching bind method. Banner taps are reported as Messages to the
 * Handler given by setHandler, while project rows open their detail page directly. The exhibition
 * row is built once into a cached view that setItems clears, so a new item list gets a freshly
 * bound strip.
 */
package com.dalmetia.ricedonate.program.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.List;

public class OngoingListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ProgramListItem> items;
	/**
	 * May stay null; every click that posts a message checks it first, so without setHandler
	 * banner taps do nothing.
	 */
	private Handler handler;
	/**
	 * Holds the single exhibition row view; it is inflated and bound once per setItems call, then
	 * reused for every style-3 position.
	 */
	private View footerView = null;
	/**
	 * Holds footerView's title and RecyclerView; it is created and cleared together with
	 * footerView.
	 */
	private ExhibitionRowHolder exhibitionHolder = null;
	private final int SECONDS_PER_DAY = 86400;
    
	/**
	 * Counts above 1000 become truncated thousands, so 2999 gives "2k", while exactly 1000 stays
	 * "1000".
	 */
	private String formatCount(int count) {
		if (count > 1000) {
			return (count / 1000) + "k";
		} else {
			return "" + count;
		}
	}
	
	/**
	 * Caches the child views of one program_ongoing_item row; it is stored as the row's tag, so a
	 * recycled style-1 view skips the findViewById lookups.
	 */
	private class OngoingViewHolder {
	    View rootView;						// 包括左侧图片、右侧文字
	    View rightPanel;					// 右侧文字
		TextView titleText;
		AsyncImageView photo;
		View donateIcon;					//米粒捐出的图标
		TextView donateRiceText;			//米粒捐出的文字
		TextView progressFgBar;
		TextView progressBgBar;
		TextView totalRiceText;
		TextView deadlineText;
		View divider;
		ImageView typeIcon;					//类型icon, 目前有热点和活动
	}
	
	private class ExhibitionRowHolder {
		TextView titleText;
		RecyclerView recyclerView;
	}
	
	/**
	 * Builds the exhibition strip: a horizontal LinearLayoutManager, an ExhibitionAdapter over the
	 * exhibits wrapped in HeaderFooterAdapter, and a footer that shows exhibitsTotal followed by
	 * 个. Each call creates new adapters, so getView calls it only when the cached row is first
	 * made.
	 */
	private void bindExhibition(ExhibitionRowHolder holder, ProgramListItem item, int position) {
		holder.titleText.setText(item.exhibition.title);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        
        ExhibitionAdapter adapter = new ExhibitionAdapter(context, item.exhibition.exhibits);
        adapter.setHandler(handler);
        
        HeaderFooterAdapter exhibitionAdapter = new HeaderFooterAdapter(handler, adapter);
        
        // attachToRoot is false because the adapter, not the inflater, adds the footer to the
        // RecyclerView.
        View exhibitionFooterView = LayoutInflater.from(context).inflate(R.layout.item_exhibition_footer_recyclerview, holder.recyclerView, false);
        TextView countText = (TextView)exhibitionFooterView.findViewById(R.id.tv_count_item_footer_exhibition);
        countText.setText(item.exhibition.exhibitsTotal + "个");
        exhibitionAdapter.setFooterView(exhibitionFooterView);
        holder.recyclerView.setAdapter(exhibitionAdapter);
	}
	
	private class ArticleBannerHolder {
	    View rootView;
	    View moreView;
	    
	    RoundImageView coverImage;
	    TextView titleText;
	    TextView articleTitleText;
	    TextView articleDescText;
	    TextView authorText;
	    
	}
	
	/**
	 * Tapping anywhere on the card posts message 115, and tapping the more link posts 114; both
	 * carry the item in obj. Listeners are reassigned on every bind, so a recycled view always
	 * reports its current item.
	 */
	private void bindBanner(final ArticleBannerHolder holder, final ProgramListItem item, int position) {
	    holder.titleText.setText(item.banner.title);
	    holder.coverImage.setImageUrl(item.banner.coverUrl);
	    holder.articleTitleText.setText(item.banner.articleTitle);
	    holder.articleDescText.setText(item.banner.articleDesc);
	    holder.authorText.setText("作者  " + item.banner.author);
	    
	    holder.rootView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // With no handler set, the tap is dropped.
                if (handler != null) {
                    Message msg = handler.obtainMessage(115);
                    msg.obj = item;
                    msg.sendToTarget();
                }
            }
        });
	    
	    holder.moreView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = handler.obtainMessage(114);
                    msg.obj = item;
                    msg.sendToTarget();
                }
            }
        });
	}
	
	private void bindOngoing(OngoingViewHolder holder, final ProgramListItem item, int position) {
		holder.photo.setImageUrl(item.project.coverImg);
		holder.titleText.setText(item.project.title);
		if (item.project.myDonateRice == 0) {
			holder.donateIcon.setVisibility(View.GONE);
			holder.donateRiceText.setVisibility(View.GONE);
		} else {
			holder.donateIcon.setVisibility(View.VISIBLE);
			holder.donateRiceText.setVisibility(View.VISIBLE);
			holder.donateRiceText.setText("已捐米粒 " + item.project.myDonateRice);
		}
		holder.totalRiceText.setText(formatCount(item.project.riceTotal) + " 粒米");
		// Both branches round up by adding one to a truncated quotient. For example, 5400 s gives
		// 5400/3600+1 = 2 小时, 90000 s gives 90000/86400+1 = 2 天, and 0 s still shows 1 小时.
		if (item.project.deadlineSecond < SECONDS_PER_DAY) {
			holder.deadlineText.setText((item.project.deadlineSecond / 60 / 60 + 1) + " 小时");
			holder.deadlineText.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			holder.deadlineText.setText((item.project.deadlineSecond / SECONDS_PER_DAY + 1) + " 天");
			holder.deadlineText.setTextColor(context.getResources().getColor(R.color.gray4));
		}
		
		//右侧区域高度取可用宽度一半的0.75倍
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Example: at 1080 px wide and density 3, this gives 1080 - 168 = 912, then 912/2 = 456
		// and 456 * 0.75 = 342 px for the right panel.
		int imageWidth = dm.widthPixels - DensityUtil.dpToPx(56.0F);
		int imageHeight = (int)(imageWidth / 2 * 0.75);
		// The cast requires rightPanel's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.rightPanel.getLayoutParams();
		lp.height = imageHeight;
		holder.rightPanel.setLayoutParams(lp);

		// The foreground bar is the progress percentage of half the screen less 16dp. At 1080 px
		// and density 3, progress 50 gives (540 - 48) * 50 / 100 = 246 px, and any result under
		// 4dp is raised to 4dp.
		int width = (int)((dm.widthPixels / 2 - dm.density * 16) * item.project.progress / 100);
		if (width < (int)(dm.density * 4)) {
			width = (int)(dm.density * 4);
		}
		ViewGroup.LayoutParams barLp = holder.progressFgBar.getLayoutParams();
		barLp.width = width;
		holder.progressFgBar.setLayoutParams(barLp);
		
		// Progress 0 still gets the 4dp minimum width, so the bar is hidden with INVISIBLE, which
		// keeps its space in the layout.
		if (item.project.progress == 0) {
			holder.progressFgBar.setVisibility(View.INVISIBLE);
		} else {
			holder.progressFgBar.setVisibility(View.VISIBLE);
		}
		
		
		
		// Project rows do not go through the Handler; they open the detail page through
		// ProgramDetailLoader using the project id.
		holder.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                ProgramDetailLoader.getInstance().openDetail(context, item.project.projectId);
			}
		});
		
        // The divider shows only when the next row is also a project (style 1), and is hidden on
        // the last row and before any other style. It is set VISIBLE first because a recycled view
        // may still be GONE from an earlier bind.
        holder.divider.setVisibility(View.VISIBLE);
        if (position == (items.size() - 1)) {
            holder.divider.setVisibility(View.GONE);
        } else {
            if (items.get(position + 1).style != 1) {
                holder.divider.setVisibility(View.GONE);
            }
        }
        
        // 按运营标签显示类型图标
        switch(item.project.operationTag) {
            case 1: {
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.ic_ongoing_hot);
                break;
            }
            case 3: {
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.ic_ongoing_activity);
                break;
            }
            // Any other tag hides the icon, so a recycled row does not keep a stale one.
            default: {
                holder.typeIcon.setVisibility(View.GONE);
            }
                
        }
        
	}
	
	/**
	 * Listeners read this field when tapped, not when bound, so it can be set after rows are
	 * shown.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Replaces the data and drops the cached exhibition row, so the next style-3 getView rebuilds
	 * and rebinds it. It does not call notifyDataSetChanged, so callers must do that for the list
	 * to redraw.
	 */
	public void setItems(List<ProgramListItem> items) {
		this.items = items;
		this.footerView = null;
		this.exhibitionHolder = null;
	}
	
	public OngoingListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos) {
		return (items == null) ? 0 : items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Uses style directly as the view type, so every style must lie in 0..4 to fit
	 * getViewTypeCount. ListView recycles views only between positions with the same type.
	 */
	@Override
	public int getItemViewType(int position) {
	    ProgramListItem item = items.get(position);
	    return item.style;
	}

	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		OngoingViewHolder holder = null;
		ArticleBannerHolder bannerHolder = null;
		
		final ProgramListItem item = items.get(position);
		// On a fresh row, styles 1 and 4 build a holder and keep it in the tag, and style 2
		// inflates a bare project layout. Style 3 leaves view null here because the cached
		// footerView is returned below.
		if (view == null) {
			if (item.style == 1) {
				view = inflater.inflate(R.layout.program_ongoing_item, null);
				holder = new OngoingViewHolder();
				holder.rootView = view.findViewById(R.id.rl_root);
				holder.rightPanel = view.findViewById(R.id.rl_right);
				holder.titleText = (TextView) view.findViewById(R.id.tv_title);
				holder.photo = (AsyncImageView) view.findViewById(R.id.av_photo);
				holder.donateIcon = view.findViewById(R.id.iv_donate_rice);
				holder.donateRiceText = (TextView) view.findViewById(R.id.tv_donate_rice);
				holder.progressFgBar = (TextView) view.findViewById(R.id.tv_progress_fg_bar);
				holder.progressBgBar = (TextView) view.findViewById(R.id.tv_progress_bg_bar);
				holder.totalRiceText = (TextView) view.findViewById(R.id.tv_total_rice);
				holder.deadlineText = (TextView) view.findViewById(R.id.tv_deadline_time);
				holder.divider = view.findViewById(R.id.tv_line);
				holder.typeIcon = (ImageView) view.findViewById(R.id.iv_ongoing_type);
				view.setTag(holder);
			} else if (item.style == 2) {
				view = inflater.inflate(R.layout.program_ongoing_item, null);				
			} else if (item.style == 3){
				// 展览行使用单独缓存的 footerView
			} else if (item.style == 4) {
                view = inflater.inflate(R.layout.program_ongoing_banner_item, null);
                bannerHolder = new ArticleBannerHolder();
                bannerHolder.rootView = view.findViewById(R.id.ll_root);
                bannerHolder.titleText = (TextView) view.findViewById(R.id.tv_title);
                bannerHolder.coverImage = (RoundImageView) view.findViewById(R.id.av_image);
                bannerHolder.authorText = (TextView) view.findViewById(R.id.tv_author);
                bannerHolder.articleTitleText = (TextView) view.findViewById(R.id.tv_article_title);
                bannerHolder.articleDescText = (TextView) view.findViewById(R.id.tv_article_desc);
                bannerHolder.moreView = view.findViewById(R.id.ll_more);
                view.setTag(bannerHolder);
            }
			
		} else {
		    // Recycled views come only from positions with the same view type, so the tag can be
		    // cast to this style's holder.
		    if (item.style == 1) {
		        holder = (OngoingViewHolder) view.getTag();
		    } else if (item.style == 2) {
		        
		    } else if (item.style == 3) {
		        
		    } else if (item.style == 4) {
		        bannerHolder = (ArticleBannerHolder) view.getTag();
		    }
		}
		
		// Exhibition data is bound only the first time after setItems; the cached row is rebuilt
		// when new items are set.
		if (item.style == 3 && footerView == null){
			// Inflating against parent with attachToRoot false gives the root layout params suited
			// to the ListView.
			footerView = inflater.inflate(R.layout.listitem_program_exhibition2, parent, false);
			exhibitionHolder = new ExhibitionRowHolder();
			exhibitionHolder.titleText = (TextView) footerView.findViewById(R.id.tv_title_exhibition);
			exhibitionHolder.recyclerView = (android.support.v7.widget.RecyclerView) footerView.findViewById(R.id.rv_exhibition);
			
	        // The 12dp gap between exhibits is added only while the row is new, because
	        // addItemDecoration appends and repeating it would stack spacing.
	        int space = DensityUtil.dpToPx(12.0F);
	        exhibitionHolder.recyclerView.addItemDecoration(new SpacingDecoration(space));
	        bindExhibition(exhibitionHolder, item, position);
		}
		
		if (item.style == 1) {
			bindOngoing(holder, item, position);
		} else if (item.style == 2) {
		    
		} else if (item.style == 3) {
			// Every style-3 position returns this one cached view, ignoring convertView.
			view = footerView;
		} else if (item.style == 4) {
		    bindBanner(bannerHolder, item, position);
		}

		return view;
	}
	
}
