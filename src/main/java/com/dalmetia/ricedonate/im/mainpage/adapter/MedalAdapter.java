/*
 * Lays out medals four per row. Each row inflates a four-slot item, and slot i of row p shows
 * data[p*4+i]. When showMore is true, the last list element is not drawn as a medal; its slot
 * shows a fixed "more" tile instead. Tapping a normal medal sends the handler a message carrying
 * that medal's index in the list. Slots past the end of the list are hidden, and a medal's status
 * picks its text color.
 */
package com.dalmetia.ricedonate.im.mainpage.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.mainpage.model.MedalInfo;

import java.util.ArrayList;
import java.util.List;

public class MedalAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    
    /**
     * setData swaps the list reference. The adapter never calls notifyDataSetChanged, so callers
     * must call it after changing the data.
     */
    private List<MedalInfo> data=new ArrayList<MedalInfo>();
    private Handler handler;
    private boolean showMore=true;
    
    public MedalAdapter(Context context,Handler handler)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.handler=handler;
    }
    
    public void setData(List<MedalInfo> data)
    {
    	this.data=data;
    }
    
    public void setShowMore(boolean show)
    {
    	this.showMore=show;
    }

    @Override
    public int getCount() 
    {
        // Ceiling division by four gives the row count: 5 medals give (5+3)/4 = 2 rows, and 8
        // medals give 11/4 = 2 rows. A null list gives 0, so getView is never reached with null
        // data.
        return data==null?0:(data.size()+3)/4;
    }

    @Override
    public Object getItem(int position) 
    {
        return data==null?0:data.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // convertView is ignored and a fresh row is inflated on every call. Because of that, slots
        // hidden earlier never need to be made visible again.
        ViewHolder holder =new ViewHolder(); 
    	View view= inflater.inflate(R.layout.listitem_medalpartner, parent, false);
        
        holder.containers[0]=view.findViewById(R.id.rl_head1);
        holder.containers[1]=view.findViewById(R.id.rl_head2);
        holder.containers[2]=view.findViewById(R.id.rl_head3);
        holder.containers[3]=view.findViewById(R.id.rl_head4);
        
        holder.images[0]=(AsyncImageView)view.findViewById(R.id.iv_head1);
        holder.images[1]=(AsyncImageView)view.findViewById(R.id.iv_head2);
        holder.images[2]=(AsyncImageView)view.findViewById(R.id.iv_head3);
        holder.images[3]=(AsyncImageView)view.findViewById(R.id.iv_head4);
        
        holder.titles[0]=(TextView)view.findViewById(R.id.tv_title1);
        holder.titles[1]=(TextView)view.findViewById(R.id.tv_title2);
        holder.titles[2]=(TextView)view.findViewById(R.id.tv_title3);
        holder.titles[3]=(TextView)view.findViewById(R.id.tv_title4);
        
        holder.contents[0]=(TextView)view.findViewById(R.id.tv_content1);
        holder.contents[1]=(TextView)view.findViewById(R.id.tv_content2);
        holder.contents[2]=(TextView)view.findViewById(R.id.tv_content3);
        holder.contents[3]=(TextView)view.findViewById(R.id.tv_content4);
        
        for (int i=0;i<4;i++)
        {
        	// Example: with 6 items and showMore set, index 5 (row 1, slot 1) becomes the "more"
        	// tile and data[5] is not shown, while slots 2 and 3 of row 1 are hidden. With
        	// showMore false, index 5 is drawn as a normal medal.
        	if (position*4+i==data.size()-1&&showMore)
        	{
            	// The "more" tile gets no click listener, so tapping it sends no message.
            	holder.images[i].setImage(this.context.getResources().getDrawable(R.drawable.user_main_medal_more));
            	holder.contents[i].setText("更多...");
            	holder.titles[i].setText("美好徽章");
            	
            	holder.contents[i].setTextColor(this.context.getResources().getColor(R.color.gray9));
            	holder.titles[i].setTextColor(this.context.getResources().getColor(R.color.gray9));
        	}
        	else if (position*4+i<=data.size()-1)
        	{
        		MedalInfo info=data.get(position*4+i);
        		holder.images[i].setImageUrl(info.imageUrl);
        		holder.contents[i].setText(info.lineOne);
        		holder.titles[i].setText(info.lineTwo);
        		
        		//不同状态的颜色处理
        		switch (info.status) {
				case 0:
					holder.contents[i].setTextColor(this.context.getResources().getColor(R.color.gray4));
			        holder.titles[i].setTextColor(this.context.getResources().getColor(R.color.gray4));
					break;
				case 1:
					holder.contents[i].setTextColor(this.context.getResources().getColor(R.color.gray3));
			        holder.titles[i].setTextColor(this.context.getResources().getColor(R.color.gray3));
					break;
				default:
					break;
				}
        		
        		//处理点击
        		final int index=position*4+i;
        		holder.containers[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (handler!=null)
						{
							// The message has what 0 and arg1 set to the flat index into data, not
							// the row position. With a null handler, taps do nothing.
							Message msg=handler.obtainMessage(0);
							msg.arg1=index;
							msg.sendToTarget();
						}
					}
				});
        	}
        	else
        	{
        		// INVISIBLE rather than GONE keeps each empty slot's space, so the items in a
        		// short last row stay in their columns.
        		holder.containers[i].setVisibility(View.INVISIBLE);
        	}
        }
        
        return view;
    }
    
    /**
     * Holds the four slots' views for one row. It is rebuilt on each getView call and not stored
     * on the view.
     */
    private class ViewHolder 
    {
        View containers[]=new View[4];
        AsyncImageView images[]=new AsyncImageView[4];
        TextView titles[]=new TextView[4];
        TextView contents[]=new TextView[4];
    }
    
}
