/*
 * Fragment that shows one map stage in one of three modes: 1 shows a lock icon, 2 shows a lock
 * that reacts to clicks, and 3 shows the map image above a list of played stages. The mode picks
 * the layout in onCreateView and the view setup in onViewCreated, so it must be set before the
 * view is created. A lock click posts a MapLockEvent with the stage and account ids, sets the
 * activity result to the stage id and queues a delayed handler message. buildEntryList turns
 * stored story progress into list rows for this map.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.fetchrice.adapter.MapEntry;
import com.dalmetia.ricedonate.fetchrice.adapter.MapListAdapter;
import com.dalmetia.ricedonate.fetchrice.event.MapLockEvent;
import com.dalmetia.ricedonate.fetchrice.model.StoryProgress;
import com.dalmetia.ricedonate.fetchrice.stage.Stage;
import com.dalmetia.ricedonate.fetchrice.stage.StageFactory;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.help.ToastHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapPage extends BaseFragment implements View.OnClickListener{
	private ImageView mapImage;
	ImageView lockButton;
	private View rootView;
	int mode = 1;
	int clickCount = 0;
	Handler handler;
	private int level = 1;
	private Stage mapInfo;
	private MapListAdapter listAdapter;
	/**
	 * The stage comes from StageFactory by id, and the handler is created here so clicks can post
	 * to it.
	 */
	public MapPage(Context context, int id, int level, int mode) {
		super();
		this.handler = new MapHandler(this);
		mapInfo = StageFactory.createStage(context, id);
		this.mode = mode;
		this.level = level;
	}
	
	@Override
	public final void onPageShown() {
	}

	public final String getMapName() {
		// Returns an empty name when no stage was built.
		return mapInfo != null ? mapInfo.getName() : "";
	}

	/**
	 * Switches to the unlocked mode, hides the lock and finishes the host activity.
	 */
	final void finishUnlock() {
		mode = 3;
		lockButton.setVisibility(View.GONE);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_lock:
			// Counts the click and schedules message 1 on the handler 500 ms later.
			clickCount++;
			handler.sendEmptyMessageDelayed(1, 500);
			MapLockEvent vent = new MapLockEvent();
			vent.stageId = mapInfo.getId();
			vent.accountId = AccountManager.getInstance().getUserId();
			EventBus.getDefault().post(vent);
			// The stage id is used as the activity's result code.
			getActivity().setResult(mapInfo.getId());
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mode == 3) {
			rootView =  inflater.inflate(R.layout.mappage, container, false);
		} else {
			rootView = inflater.inflate(R.layout.maplist_head_locked, container, false);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mode == 3) {
			ListView listView = (ListView) rootView.findViewById(R.id.lv_map);
			// The header is added before setAdapter, which older ListView versions require.
			listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.maplist_head, null));
			listAdapter = new MapListAdapter(getActivity(), buildEntryList());
			listView.setAdapter(listAdapter);
		}
		lockButton = (ImageView)rootView.findViewById(R.id.iv_lock);
		mapImage = (ImageView)rootView.findViewById(R.id.iv_map);
		
		switch (mode) {
		// In mode 1 the lock is visible but has no click listener; only mode 2 wires onClick.
		case 1:
			lockButton.setVisibility(View.VISIBLE);
			break;
		case 2:
			lockButton.setVisibility(View.VISIBLE);
			lockButton.setOnClickListener(this);
			break;
		case 3:
			mapImage.setImageResource(mapInfo.getMapImageRes());
			mapImage.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns an empty list unless mode is 3. Progress is sorted with MapComparator, and each
	 * entry for this map becomes a row named stageNames[stageIndex - 1]. max tracks the highest
	 * mapId seen, but rows of this map with an out-of-range stageIndex skip that update.
	 */
	private List buildEntryList() {
		FragmentActivity activity = getActivity();
		Stage stage = mapInfo;
		String[] stageNames = StageFactory.getStageNames(activity);
		int mapId = stage.getId();
		List progressList = ToastHelper.getStoryProgressList(getActivity());
		List entryList = new ArrayList();
		if (mode != 3) {
			return entryList;
		}
		int count = progressList.size(), max = 0;
		Collections.sort(progressList, new MapComparator());
		MapEntry twoPlay = null, fourPlay = null;
		for (int i = 0; i < count; i++) {
			StoryProgress progress = (StoryProgress) progressList.get(i);
			if (progress.mapId == mapId) {
				MapEntry entry = new MapEntry();
				// stageIndex is 1-based. Zero, negative values and values past the name array are
				// skipped; with 5 names, stageIndex 6 is dropped.
				if (progress.stageIndex <= 0 || progress.stageIndex > stageNames.length) {
					continue;
				}
				entry.setName(stageNames[progress.stageIndex - 1]);
				entry.setRecord(progress.record);
				entryList.add(entry);
				
				// the fourth stage of maps 4 and 6 is renamed below
				if (progress.stageIndex == 4) {
					// The row is kept so its name can be changed once max is known.
					if (mapId == 6) {
						fourPlay = entry;
					} else if (mapId == 4) {
						twoPlay = entry;
					}
				}
				if (progress.mapId > max) {
					max = progress.mapId; 
				}
				continue;
			}
			if (progress.mapId > max) {
				max = progress.mapId; 
			}
		}
		
		// The fourth-stage row keeps stageNames[3] while no progress has a mapId above this map
		// and level is not 4; otherwise it takes stageNames[4]. For example, mapId 6 with max 7
		// gives stageNames[4]. This needs at least five stage names.
		if (fourPlay != null && mapId == 6) {
			if (max <= mapId && level != 4) {
				fourPlay.setName(stageNames[3]);
			} else {
				fourPlay.setName(stageNames[4]);
			}
		}
		// Map 4 uses the same rule as map 6 above.
		if ((twoPlay != null) && (mapId == 4)) {
			if (max <= mapId && level != 4) {
				twoPlay.setName(stageNames[3]);
			} else {
				twoPlay.setName(stageNames[4]);
			}
		}
		return entryList;
	}
}
