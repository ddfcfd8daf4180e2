/*
 * Shows a server-paged list of programs, with a collapsible filter bar above it and a dialog for
 * choosing among five status filters. Each call to loadPrograms sends a request whose callback
 * posts a message to messageHandler, so list, footer and header changes run on the handler's
 * thread. The handler updates listState and the shared ProgramState.activityItems, then
 * onLoadFinished redraws the footer from that state. Scrolling the list slides the filter bar out
 * or in and, at the bottom, asks for the next page. Picking a filter in the dialog resets
 * projectStatus and reloads from the start.
 */
package com.dalmetia.ricedonate.main.page.program;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.program.list.Project;
import com.dalmetia.ricedonate.program.list.ProjectAdapter;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProgramFinishedPage extends MBaseFragment implements View.OnClickListener {

	private View rootView;
	private TextView typeText;
	private ImageView typeArrow;
	private ProgramTypeDialog typeDialog;
	private ProjectAdapter adapter;
	private ListView listView;
	private View headerView, footerView;
	private StateViewController footerController;

	/**
	 * Index of the chosen row in the filter dialog, from 0 to 4; refreshSelection uses it to index
	 * the dialog's arrays, so it must stay within that range.
	 */
	private int selectedIndex = 0;
	/**
	 * Status filter sent to the server; the value 1 means no project_status parameter is added to
	 * the request.
	 */
	private int projectStatus = 1;
	private String typeLabel = "全部";
	
	/**
	 * Once a load succeeds or onViewCreated runs, this is the same list object as
	 * ProgramState.activityItems, so clearing or appending here also changes the shared list.
	 */
	private List<Project> programs = new ArrayList<Project>();
	/**
	 * Holds the start time of the newest request; callbacks compare their own captured copy
	 * against it to drop replies from older requests.
	 */
	private long requestTime;
	private boolean loading = false;
	/**
	 * Drives the footer: NORMAL means more pages may follow, FINISH means the last page arrived,
	 * NODATA means nothing was found at all, and ERROR means the last request failed.
	 */
	private StateViewController.State listState = StateViewController.State.NORMAL;

	/**
	 * Guards the slide animations so the bar is never slid in while shown or slid out while
	 * hidden, and never twice at once.
	 */
	private boolean panelVisible = true;
	private boolean animating = false;
	private long showDuration = 400, hideDuration = 200;
	private View typeRoot;
	private boolean firstLoad = true;
	private int scrollOffset = 0;

	private boolean headerAdded = false;

	/**
	 * Receives results from loadPrograms and requests from the adapter, so UI changes happen on
	 * the handler's thread rather than inside the network callbacks.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3: // list request succeeded
	            
	            // A failed first load removes the header in updateFooter, so a later success adds
	            // it back here.
	            if (!headerAdded) {
                    listView.addHeaderView(headerView);
                    headerAdded = true;
                }
	            
				List<Project> items = (List<Project>) msg.obj;
				// A page shorter than the limit of 20 ends paging: for example 7 items gives
				// FINISH, while 0 items with an empty list gives NODATA.
				if (items.size() < 20) {
					if (programs.size() == 0 && items.size() == 0) {
						listState = StateViewController.State.NODATA;
					} else {
						listState = StateViewController.State.FINISH;
					}
				} else {
					listState = StateViewController.State.NORMAL;
				}
				// arg1 of 1 marks a refresh, which replaces the list and scrolls back to the top
				// instead of appending.
				if (msg.arg1 == 1) {
					programs.clear();
				}
				
				programs.addAll(items);
				adapter.setProjects(programs);
				adapter.notifyDataSetChanged();
				if (msg.arg1 == 1) {
					listView.setSelection(0);
				}
				
				// Publishes the list so a recreated view can show it again without a new request.
				ProgramState.activityItems = programs;
				
				onLoadFinished();
				break;
			case 4: // list request failed
				listState = StateViewController.State.ERROR;
				ToastUtil.showMessage("网络连接失败，请检查网络");
				onLoadFinished();
				break;
			case 18: // adapter asks for the loading dialog
				// The adapter's arg2 decides whether the loading dialog appears; the dialog is
				// dismissed again by message 22 or 23.
				if (msg.arg2 != 0) {
					showLoading();
				}
				break;
			case 22: // project detail loaded
				LoadingDialog.dismissLoading();
				// A null or differently typed payload leaves the previous
				// ProgramState.currentDetail in place.
				if (msg.obj != null && msg.obj instanceof ProjectDetail) {
					ProgramState.currentDetail = (ProjectDetail) msg.obj;
				}
				break;
			case 23: // project detail failed
				LoadingDialog.dismissLoading();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Compares the new offset with the last one: a larger value means scrolling down, which hides
	 * the bar, and a smaller one shows it; equal or negative offsets change nothing.
	 */
	private void handleScroll(int verticalScrollOffset) {
		if (verticalScrollOffset == scrollOffset || verticalScrollOffset < 0) {
			return;
		}
		if (verticalScrollOffset > scrollOffset) {
			slideOutPanel();
		} else {
			slideInPanel();
		}
	}

	/**
	 * Builds one page request: a refresh starts at 0, while loading more starts at the current
	 * list size, so with 40 items loaded it asks for start 40 and limit 20.
	 */
	private void loadPrograms(boolean refresh) {
		requestTime = System.currentTimeMillis();
		// Captures this request's time so the callbacks below can tell whether a newer request has
		// replaced it.
		final long requestWift = requestTime;
		loading = true;
		HashMap<String, String> parameters = new HashMap<String, String>();
		if (refresh) {
			parameters.put("start", String.valueOf(0));
		} else {
			parameters.put("start", programs.size() + "");
		}
		parameters.put("limit", "20");
		parameters.put("uid", AccountManager.getInstance().getUid());
		if (projectStatus != 1) {
			parameters.put("project_status", projectStatus + "");
		}
		ApiClient.getInstance().sendRequest(26, parameters, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Drops the reply when a later loadPrograms call has overwritten requestTime, so
				// an old result cannot overwrite the newer list.
				if (requestTime != 0 && requestTime != requestWift) {
					return;
				}

				try {
					if (response.getInt("error") == 0) {
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(3);
							// A missing data or list key throws here and is handled like a server
							// error, with message 4.
							msg.obj = Project.fromJsonArray(response.getJSONObject("data").getJSONArray("list"));
							if (refresh) {
								msg.arg1 = 1;
							} else {
								msg.arg1 = 0;
							}

							msg.sendToTarget();
						}
					} else {
						if (messageHandler != null) {
							messageHandler.obtainMessage(4).sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(4).sendToTarget();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				super.onFailure(statusCode, headers, e, response);
				if (requestTime != 0 && requestTime != requestWift) {
					return;
				}
				if (messageHandler != null) {
					messageHandler.obtainMessage(4).sendToTarget();
				}
			}
		});
	}

	private void initViews() {
		typeText = (TextView) rootView.findViewById(R.id.tv_program_type);
		typeArrow = (ImageView) rootView.findViewById(R.id.iv_program_type3);

		typeDialog = new ProgramTypeDialog(getActivity());

		typeRoot = rootView.findViewById(R.id.ll_program_type_root);

		typeRoot.setOnClickListener(this);

		listView = (ListView) rootView.findViewById(R.id.lv_list);
		
		// The header is added once here and can later be removed and re-added; headerAdded tracks
		// which of these happened last.
		headerView = getActivity().getLayoutInflater().inflate(R.layout.program_finished_header, null);
		listView.addHeaderView(headerView);
        headerAdded = true;
		
		
		footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
		footerController = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		listView.addFooterView(footerView);

		listView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					slideInPanel();
				} else {

					View c = listView.getChildAt(0);
					if (c == null) {
						return;
					}
					// Builds a rough scroll position from the first visible child: its index times
					// 10000 plus how far it is scrolled off the top, so index 2 with top -30 gives
					// 20030.
					int scrollY = -c.getTop() + 10000 * firstVisibleItem;
					// Direction is judged only while the last item is not visible, but the offset
					// is still saved, so the next comparison starts from the current position.
					if (firstVisibleItem + visibleItemCount != totalItemCount) {
						handleScroll(scrollY);
					}
					scrollOffset = scrollY;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading more starts only after scrolling stops with the last row, the footer,
				// fully reached, and only when some items already exist.
				if (programs.size() > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					loadMore();
				}
			}
		});

		adapter = new ProjectAdapter(getActivity());
		// Lets the adapter post messages 18, 22 and 23 to this fragment's handler.
		adapter.setHandler(messageHandler);
		listView.setAdapter(adapter);

	}

	/**
	 * Shows the footer that matches listState; it runs after every finished load.
	 */
	private void updateFooter() {
		if (listState == StateViewController.State.NODATA) {
			footerController.showNoData("赶紧去看看新的项目吧", R.drawable.no_msg, true);
		} else if (listState == StateViewController.State.FINISH) {
			footerController.hideFinish();
		} else if (listState == StateViewController.State.NORMAL) {
			footerController.showDefaultLoading(getActivity());
		} else if (listState == StateViewController.State.ERROR) {
			// With nothing loaded, the header is removed and the footer shows its error view with
			// a retry button.
			if (programs.size() == 0) {				
			    listView.removeHeaderView(headerView);
			    headerAdded = false;
				footerController.showDefaultError();
			} else {
				// With items already shown, the footer is taken off and put back 500 ms later
				// instead of showing the error view; getActivity is checked first because the
				// fragment may have been detached by then.
				listView.removeFooterView(footerView);

				messageHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listView.addFooterView(footerView);
							}
						});
					}
				}, 500);
			}
		}
	}

	private void showLoading() {
		LoadingDialog.showLoading(getActivity(), null);
	}

	/**
	 * Slides the filter bar down 49 dp into place; panelVisible becomes true only when the
	 * animation ends.
	 */
	private void slideInPanel() {
		if (panelVisible || animating) {
			return;
		}

		typeRoot.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(0, 0, -DensityUtil.dipToPx(49), 0);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				panelVisible = true;
				animating = false;
			}
		});
		animation.setDuration(showDuration);
		typeRoot.startAnimation(animation);
		animating = true;
	}

	/**
	 * Slides the bar up 49 dp and makes it invisible at the end, so it does not cover the list
	 * while hidden.
	 */
	private void slideOutPanel() {
		if (!panelVisible || animating) {
			return;
		}

		typeRoot.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -DensityUtil.dipToPx(49));
		animation.setDuration(hideDuration);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				typeRoot.setVisibility(View.INVISIBLE);
				panelVisible = false;
				animating = false;
			}
		});
		typeRoot.startAnimation(animation);
		animating = true;
	}

	// 弹出选择条
	private void showTypeDialog() {
		// Opening the filter dialog is ignored while the bar is sliding.
		if (animating) {
			return;
		}
		typeText.setTextColor(getActivity().getResources().getColor(R.color.orange1));
		typeArrow.setImageResource(R.drawable.program_finish_select_arrow_up);
		typeDialog.showPanel();
	}

	/**
	 * Clears the loading flag so loadMore can start a new request, then redraws the footer from
	 * listState.
	 */
	private void onLoadFinished() {
		loading = false;
		updateFooter();
		LoadingDialog.dismissLoading();
	}

	// 加载更多
	public void loadMore() {
		// No new page is requested once the end has been reached, the list is empty, or a request
		// is already running; an ERROR state still allows retrying.
		if (listState == StateViewController.State.NODATA || listState == StateViewController.State.FINISH || loading) {
			return;
		} else {
			listState = StateViewController.State.NORMAL;
			loadPrograms(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_program_type_root:
			showTypeDialog();
			break;
		case R.id.tv_click_try_again_error:
			// Retry reloads from the start rather than the next page.
			footerController.showDefaultLoading(getActivity());
			loadPrograms(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Pop-up with five filter rows; choosing a row saves its index in the outer fragment, updates
	 * the bar's label and reloads the list.
	 */
	public class ProgramTypeDialog extends Dialog {
		
		Context context;
		/**
		 * These three arrays share one index per row, filled in initViews from the layout's five
		 * rows.
		 */
		private TextView[] typeTexts = new TextView[5];
		private View[] typeRows = new View[5];
		private ImageView[] typeChecks = new ImageView[5];
		View rootView;
		View panelView;

		public ProgramTypeDialog(Context context) {
			super(context, R.style.program_finished_more_dialog);
			setContentView(R.layout.program_type_popwindow);
			this.context = context;

			rootView = findViewById(R.id.root);
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePanel();
				}
			});

			panelView = findViewById(R.id.select_root);

			initViews();
		}

		private void initViews() {
			typeChecks[0] = (ImageView) findViewById(R.id.iv_program_select_ok1);
			typeChecks[1] = (ImageView) findViewById(R.id.iv_program_select_ok2);
			typeChecks[2] = (ImageView) findViewById(R.id.iv_program_select_ok3);
			typeChecks[3] = (ImageView) findViewById(R.id.iv_program_select_ok4);
			typeChecks[4] = (ImageView) findViewById(R.id.iv_program_select_ok5);

			typeRows[0] = findViewById(R.id.rl_1);
			typeRows[1] = findViewById(R.id.rl_2);
			typeRows[2] = findViewById(R.id.rl_3);
			typeRows[3] = findViewById(R.id.rl_4);
			typeRows[4] = findViewById(R.id.rl_5);

			typeTexts[0] = (TextView) findViewById(R.id.tv_1);
			typeTexts[1] = (TextView) findViewById(R.id.tv_2);
			typeTexts[2] = (TextView) findViewById(R.id.tv_3);
			typeTexts[3] = (TextView) findViewById(R.id.tv_4);
			typeTexts[4] = (TextView) findViewById(R.id.tv_5);

			// index is copied into a final local so each row's listener keeps its own value.
			for (int i = 0; i < 5; i++) {
				final int index = i;
				typeRows[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hidePanel();
						// selectedIndex must be set before refreshSelection, which reads it to
						// pick projectStatus and the label used by loadPrograms.
						selectedIndex = index;
						typeText.setTextColor(getActivity().getResources().getColor(R.color.gray4));
						typeArrow.setImageResource(R.drawable.program_finish_select_arrow_down);
						refreshSelection();
						loadPrograms(true);
					}
				});
			}

			refreshSelection();
			setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					typeText.setTextColor(getActivity().getResources().getColor(R.color.gray4));
					typeArrow.setImageResource(R.drawable.program_finish_select_arrow_down);
				}
			});

			getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		}

		/**
		 * Starts the panel 196 dp above its place and slides it down while the dialog opens.
		 */
		public void showPanel() {
			TranslateAnimation animation = new TranslateAnimation(0, 0, -DensityUtil.dipToPx(196), 0);
			animation.setDuration(200);
			panelView.startAnimation(animation);

			show();
		}

		public void hidePanel() {
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -DensityUtil.dipToPx(196));
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dismiss();
				}
			});
			// Keeps the panel at its end position until dismiss runs in onAnimationEnd.
			animation.setFillAfter(true);
			animation.setDuration(200);
			panelView.startAnimation(animation);
		}

		/**
		 * Resets all rows to gray and unchecked, marks the chosen row, and sets projectStatus and
		 * the label for it; for example index 1 sets projectStatus to 0, which then goes into the
		 * request as project_status.
		 */
		public void refreshSelection() {
			for (int i = 0; i < 5; i++) {
				typeTexts[i].setTextColor(getActivity().getResources().getColor(R.color.gray3));
				typeChecks[i].setVisibility(View.INVISIBLE);
			}

			typeTexts[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.orange1));
			typeChecks[selectedIndex].setVisibility(View.VISIBLE);
			
			switch(selectedIndex) {
			case 0:
				projectStatus = 1;
				typeLabel = "全部";
				break;
			case 1:
				projectStatus = 0;
				typeLabel = "筹米成功";
				break;
			case 2:
				projectStatus = 2;
				typeLabel = "有新进展";
				break;
			case 3:
				projectStatus = 3;
				typeLabel = "执行完成";
				break;
			case 4:
				projectStatus = 4;
				typeLabel = "筹米失败";
				break;
			}
			typeText.setText("" + typeLabel);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.program_finished_list_page, container, false);
		firstLoad = true;
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		if (firstLoad) {
			footerController.showDefaultLoading(getActivity());
			firstLoad = false;
		}

		// Reuses a list left by an earlier view if one exists; only a null or empty list triggers
		// a fresh request.
		programs = ProgramState.activityItems;

		if (programs == null || programs.size() == 0) {
			if (programs == null) {
				programs = new ArrayList<Project>();
			}
			loadPrograms(true);
		} else {
			adapter.setProjects(programs);
			adapter.notifyDataSetChanged();
		}
	}

}
