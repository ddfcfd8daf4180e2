/*
 * Binds a list of Contact objects to rows of a list view and turns taps on a row into Handler
 * messages for whoever owns the handler. The owner passes data through setContacts and a Handler
 * through setHandler, and getView reads both. Each message carries the row position in arg1, and
 * the kind of tap is coded in what and arg2. A row's look is chosen by the contact's state, and
 * every visibility is reset on each bind because rows are recycled.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.Contact;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.Contact.ContactState;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.ContactStore;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RiceChatAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Contact> contacts;
	private Handler handler;
	/**
	 * Width given to the item_right part of every row; it is set once, in the constructor.
	 */
	private int rightWidth = 0;

	public interface Callback {
	}

	public RiceChatAdapter(Context c, int w, Callback h) {
		inflater = LayoutInflater.from(c);
		context = c;
		rightWidth = w;
	}

	/**
	 * Writes the weekday of time, in the short "E" form for the default locale, followed by a
	 * fixed suffix.
	 */
	private void setContactedDay(TextView tv, long time) {
		SimpleDateFormat format = new SimpleDateFormat("E", Locale.getDefault());
		String eDate = format.format(time);
		tv.setText(eDate + "已联系");
	}

	public void clearHandler() {
		handler = null;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	public void setContacts(List<Contact> c) {
		contacts = c;
	}

	@Override
	public int getCount() {
		// Reports zero rows until setContacts supplies a list, so getView is not asked for rows
		// before then.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts == null ? Integer.valueOf(0) : contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		View rootView;
		ImageView monsterIcon;
		TextView contentText;
		TextView leftText;
		TextView dueText;
		TextView forgetText;
		ImageView arrowIcon;
		View addMark;
		View setButton;
		View delButton;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    final ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
		// run only when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listitem_ricechat_contact, null);
			holder.rootView = convertView;
			holder.monsterIcon = (ImageView) convertView.findViewById(R.id.iv_monster);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
			holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_right_arrow);
			holder.addMark = convertView.findViewById(R.id.iv_add_mark);
			holder.dueText = (TextView) convertView.findViewById(R.id.tv_due);
			holder.forgetText = (TextView) convertView.findViewById(R.id.tv_forget);
			holder.leftText = (TextView) convertView.findViewById(R.id.tv_left);
			holder.setButton = convertView.findViewById(R.id.iv_set);
			holder.delButton = convertView.findViewById(R.id.iv_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Contact contact = contacts.get(position);

		// Layout params are set on every bind: the left part fills the row and the right part gets
		// the fixed width from the constructor.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		convertView.findViewById(R.id.item_left).setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.FILL_PARENT);
		convertView.findViewById(R.id.item_right).setLayoutParams(lp2);

		// Listeners are replaced on every bind so a recycled row reports its current position, not
		// the one it was built for. The arrow and row listeners use handler with no null check, so
		// setHandler must have been called before these can be tapped.
		holder.arrowIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message msg = handler.obtainMessage(29);
				msg.arg1 = position;
				msg.arg2 = 4;	
				msg.sendToTarget();
			}
		});
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only an empty NO_DATA slot reacts to a tap on the whole row; rows in other
				// states ignore it.
				if(contact.state == ContactState.NO_DATA){
					Message msg = handler.obtainMessage(29);
					msg.arg1 = position;
					msg.arg2 = 5;	
					msg.sendToTarget();
				}
			}
		});
		
		holder.delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Delete and set taps are dropped after clearHandler.
				if ( handler != null){
					Message message = handler.obtainMessage(29);
					message.arg1 = position;
					message.arg2 = 7;
					message.sendToTarget();
				}
			}
		});
		
		holder.setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ( handler != null){
					Message message = handler.obtainMessage(31);
					message.arg1 = position;
					message.sendToTarget();
				}
			}
		});

		holder.contentText.setText(contact.name);
		// Each visibility is reset before the state switch, since a recycled row may still show
		// the marks of a contact in another state.
		holder.monsterIcon.setVisibility(View.VISIBLE);
		holder.arrowIcon.setVisibility(View.VISIBLE);
		holder.dueText.setVisibility(View.GONE);
		holder.forgetText.setVisibility(View.GONE);
		holder.leftText.setVisibility(View.GONE);
		// Only the row at position 5 shows leftText.
		if(position == 5) holder.leftText.setVisibility(View.VISIBLE);
		switch (contact.state) {
		case NO_DATA:
			holder.arrowIcon.setVisibility(View.INVISIBLE);
			holder.addMark.setVisibility(View.VISIBLE);
			holder.monsterIcon.setVisibility(View.INVISIBLE);
			break;
		case DOING:
		case FINISH:
			// dueText depends on isSunday for the current time, not on the contact's call time.
			if(ContactStore.isSunday()) holder.dueText.setVisibility(View.VISIBLE);
			else holder.dueText.setVisibility(View.GONE);
			holder.addMark.setVisibility(View.INVISIBLE);
			// The position-based image is a fallback; a stored photo replaces it.
			holder.monsterIcon.setImageResource(Contact.getMonsterImageRes(position));
			if (contact.photo != null)
				holder.monsterIcon.setImageBitmap(contact.photo);
			holder.arrowIcon.setImageResource(R.drawable.rice_chat_phone_orange);
			break;
		case GAINED:
			holder.addMark.setVisibility(View.INVISIBLE);
			holder.monsterIcon.setImageResource(Contact.getMonsterDrawable(position));
			holder.arrowIcon.setImageResource(R.drawable.rice_chat_phone_gray);
			holder.forgetText.setVisibility(View.VISIBLE);
			// lastCallTime is shown as its weekday; a call made on a Monday shows the short name
			// for Monday.
			setContactedDay(holder.forgetText, contact.lastCallTime);
			break;
		default:
			break;
		}

		return convertView;
	}
}
