/*
 * Reacts to a tap on one project row by marking that item selected, refreshing the list, recording
 * the project id with CoefficientManager and posting a ProjectClickEvent.
 */
package com.dalmetia.ricedonate.fetchrice.adapter;

import de.greenrobot.event.EventBus;
import android.view.View;

import com.dalmetia.ricedonate.fetchrice.manager.CoefficientManager;
import com.dalmetia.ricedonate.fetchrice.model.ProjectClickEvent;
import com.dalmetia.ricedonate.fetchrice.model.ProjectItem;

class ProjectClickListener implements View.OnClickListener{
	private final int position;
	private DemonFamilyAdapter adapter;
	ProjectClickListener(DemonFamilyAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}
	@Override
	public void onClick(View v) {
		// Only this position's flag is set here; nothing in this listener clears other items, and
		// notifyDataSetChanged makes the list redraw with the new state.
		this.adapter.items.get(position).setSelected(true);
		adapter.notifyDataSetChanged();
		CoefficientManager.getInstance().recordProject(adapter.items.get(position).getId());
        EventBus.getDefault().post(new ProjectClickEvent(adapter.items.get(position).getId()));
	}
}
