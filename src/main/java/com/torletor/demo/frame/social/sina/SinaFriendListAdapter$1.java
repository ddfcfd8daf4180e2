/*
 * Click handler for one row of the Sina friend list. It toggles the row's position in the
 * adapter's selectedPositions, capped at the adapter's select limit. Over the cap, it unchecks the
 * row's checkbox and shows a toast.
 */
package com.torletor.demo.frame.social.sina;

import android.view.View;
import android.widget.Toast;

class SinaFriendListAdapter$1 implements View.OnClickListener {
	private FriendListAdapter adapter;
	private FriendViewHolder holder;
	SinaFriendListAdapter$1(FriendListAdapter friendListAdapter, int position2, FriendViewHolder holder2) {
		adapter = friendListAdapter;
		position = position2;
		holder = holder2;
	}

	private int position;
	@Override
	public void onClick(View view) {
		
		if(!adapter.selectedPositions.contains(position)){ 
			// With a limit of 0, every selection attempt is rejected.
			if(adapter.selectedPositions.size()<adapter.getSelectLimit()){
				adapter.selectedPositions.add(position);
			}
			else{
				holder.checkBox.setChecked(false);
				Toast.makeText(adapter.context, "仅能选择 " + adapter.getSelectLimit() + " 位好友" , Toast.LENGTH_SHORT).show();
			}
		}else{
			// Passing an Integer object removes the matching value. On a List, the int overload
			// would remove by index instead.
			adapter.selectedPositions.remove(new Integer(position));
		}
	}
}
