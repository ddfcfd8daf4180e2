/*
 * Shows one page of paged search results for a keyword delivered by a KeywordEvent: users,
 * projects or institutions, chosen by the "type" argument. Keyword changes, retry taps and
 * scrolling to the end all go through loadList, which either clears the list for an empty keyword
 * or calls requestPage. The network callback parses the JSON into model objects and posts them to
 * MessageHandler, which runs showResults or shows the retry view. The refresh, noMore and loading
 * flags tie paging together: refresh picks offset 0 or the current list size, and noMore and
 * loading stop the scroll listener from asking again. Tapping a user first fetches a profile,
 * matched by a time stamp, and then opens the user page.
 */
package com.dalmetia.ricedonate.main.page.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.recyclerview.BaseRecyclerAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.main.page.search.adapter.DonationStatusAdapter;
import com.dalmetia.ricedonate.main.page.search.adapter.InstitutionSearchAdapter;
import com.dalmetia.ricedonate.main.page.search.adapter.UserSearchAdapter;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends LazyLoadFragment implements View.OnClickListener {
    //three types
    //user and institution share same item layout
    private final static int TYPE_USER = 1;
    private final static int TYPE_PROJECT = 2;
    private final static int TYPE_INSTITUTION = 3;


    /**
     * Page size sent as "limit"; a page with exactly this many items means more may follow, and a
     * shorter one sets noMore.
     */
    private final static int PAGE_ITEM_COUNT = 20;

    /**
     * Message codes for MessageHandler's msg.what; they only need to differ from each other.
     */
    private final static int MESSAGE_REQUEST_PROFILE_DATA_SUCCESS = 14;
    private final static int MESSAGE_REQUEST_ERROR = 15;
    private final static int MESSAGE_GET_SEARCH_LIST_SUCCESS = 68;
    private final static int MESSAGE_GET_SEARCH_LIST_FAIL = 69;


    /**
     * Read from the fragment arguments in onCreate; selects the list, adapter, request code and
     * JSON array key used everywhere below.
     */
    private int type;

    private View contentView;
    private View rootView;
    private RecyclerView recyclerView;
    private HeaderFooterAdapter adapter = null;
    private RelativeLayout emptyView;
    private LinearLayout retryView;
    private TextView retryText;
    private StateViewController footerController;

    /**
     * Set in onCreateView; loadData does nothing before it, because the views it looks up do not
     * exist yet.
     */
    private boolean created = false;

    private MessageHandler handler;
    private boolean firstLoad = true;



    /**
     * Request code picked by requestPage from type.
     */
    private int requestType;

    //控制下拉时是否是加载更多还是刷新(全部刷新)
    private boolean refresh = true;
    /**
     * Set by showResults when a page comes back short and cleared by every requestPage; while true
     * the scroll listener loads nothing more.
     */
    private boolean noMore = false;
    /**
     * True while a page request is pending, so the scroll listener does not send the same page again.
     */
    private boolean loading = false;

    /**
     * Lists handed to the adapter in loadData; only the one that matches type is ever filled, and
     * each change is followed by notifyDataSetChanged.
     */
    private List<UserAccount> userList = new ArrayList<>();
	private List<ProjectItem> projectList = new ArrayList<>();
	private List<SearchUser> institutionList = new ArrayList<>();

    private int pageIndex = 0;
    /**
     * Keyword of the last loadList call; a difference from keyword forces a refresh in loadList
     * and a reload in loadData.
     */
    private String lastKeyword = "";
    private String keyword = "";

    /**
     * Stamp of the newest profile request; cancelling the loading dialog sets it to zero so any
     * late answer no longer matches and is dropped.
     */
    private long requestTime;
    private LinearLayoutManager layoutManager;

    /**
     * Uses opt getters, so a missing key gives an empty string or 0 instead of throwing.
     */
    private UserAccount parseUser(JSONObject jsonObject) {
        UserAccount user = new UserAccount();
        user.uid = jsonObject.optString("uid");
        user.nickname = jsonObject.optString("nickname");
        user.avatar = jsonObject.optString("avatar");
        user.userType = jsonObject.optInt("user_type");
        user.introduction = jsonObject.optString("introduction");
        return user;
    }
    /**
     * Single entry point for loading: called on keyword events, retry taps, the scroll listener
     * and loadData.
     */
    private void loadList(int type) {
        // A new keyword always restarts at offset 0, even when the scroll listener has just set
        // refresh to false.
        if (!keyword.equals(lastKeyword)) {
            refresh = true;
        }

        if (!TextUtils.isEmpty(keyword)) {
            recyclerView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            footerController.showDefaultLoading(getContext());
            requestPage(keyword, type);
        } else {
            footerController.hideFinish();
            switch (type) {
                case TYPE_USER:
                    userList.clear();
                    break;
                case TYPE_PROJECT:
                    projectList.clear();
                    break;
                case TYPE_INSTITUTION:
                    institutionList.clear();
                    break;
            }
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        // Recorded after the request is sent, so loadData sees no change until another keyword
        // arrives.
        lastKeyword = keyword;
    }

    /**
     * The three branches follow the same steps on their own list. On refresh it scrolls to the top
     * and clears the list. A full page of 20 is appended and the footer keeps its loading state. A
     * shorter page sets noMore, then either shows the empty view or appends and shows the finish
     * footer. Example: a first page of 20, then a scroll load of 7, gives 27 items, noMore true
     * and a finished footer. refresh is never set back to true here; only loadList does that, when
     * the keyword changes.
     */
    private void showResults(int type, List resultList) {
        retryView.setVisibility(View.GONE);
        switch (type) {
            case TYPE_USER:
                if (refresh) {
                    recyclerView.scrollTo(0, 0);
                    userList.clear();
                    adapter.notifyDataSetChanged();
                }
                if(resultList.size()==PAGE_ITEM_COUNT){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    userList.addAll(resultList);
                    adapter.notifyDataSetChanged();
                    footerController.showDefaultLoading(getContext());
                }else if(resultList.size()<PAGE_ITEM_COUNT){
                    noMore=true;
                    // The empty view appears only for an empty first page; an empty later page
                    // falls to the else branch, which appends nothing and shows the finish footer.
                    if(resultList.size()==0&&refresh){
                        userList.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else{
                        footerController.showFinish(true);
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        userList.addAll(resultList);
                        adapter.notifyDataSetChanged();
                    }

                }
                break;
            case TYPE_PROJECT:
                if (refresh) {
                    recyclerView.scrollTo(0, 0);
                    projectList.clear();
                    adapter.notifyDataSetChanged();
                }
                int pre=projectList.size();
                if(resultList.size()==PAGE_ITEM_COUNT){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    projectList.addAll(resultList);
                    adapter.notifyDataSetChanged();
                    footerController.showDefaultLoading(getContext());
                }else if(resultList.size()<PAGE_ITEM_COUNT){
                    noMore=true;
                    if(resultList.size()==0&&refresh){
                        projectList.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else{
                        footerController.showFinish(true);
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        projectList.addAll(resultList);
                        adapter.notifyDataSetChanged();
                    }

                }
                break;
            case TYPE_INSTITUTION:
                if(refresh){
                    recyclerView.scrollTo(0,0);
                    institutionList.clear();
                    adapter.notifyDataSetChanged();
                }
                pre=institutionList.size();
                if(resultList.size()==PAGE_ITEM_COUNT){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    institutionList.addAll(resultList);
                    adapter.notifyDataSetChanged();
                    footerController.showDefaultLoading(getContext());
                }else if(resultList.size()<PAGE_ITEM_COUNT){
                    noMore=true;
                    if(resultList.size()==0&&refresh){
                        institutionList.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else{
                        footerController.showFinish(true);
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        institutionList.addAll(resultList);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }


    }

    /**
     * Shows a cancelable loading dialog, requests the profile for uid, and hands the parsed
     * UserProfile to MessageHandler, which opens the user page.
     */
    private void openUserPage(String uid) {
        LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestTime = 0;
            }
        });
        // Each tap takes a new stamp, so only the most recent tap's response passes the stamp ==
        // requestTime checks below.
        requestTime = System.currentTimeMillis();
        final long stamp = requestTime;
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("my_uid", AccountManager.getInstance().getUid());

        // The request carries both the tapped user's uid and the signed-in user's uid.
        ApiClient.getInstance().sendRequest(316, map, new JsonResponseHandler() {
            @Override
            public void onRequestFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onRequestFailure(i, headers, throwable, jsonObject);
                if (stamp == requestTime && handler != null) {
                    handler.obtainMessage(MESSAGE_REQUEST_ERROR).sendToTarget();
                }
            }

            @Override
            public void onRequestSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onRequestSuccess(i, headers, jsonObject);
                if (stamp == requestTime) {
                    try {
                        // A nonzero "error" or a missing key is reported as MESSAGE_REQUEST_ERROR,
                        // which dismisses the dialog and shows a toast.
                        int error = jsonObject.getInt("error");
                        if (error == 0) {
                            final JSONObject data = jsonObject.getJSONObject("data");
                            Message msg = handler.obtainMessage(MESSAGE_REQUEST_PROFILE_DATA_SUCCESS);
                            msg.obj = UserProfile.parse(data);
                            if (handler != null)
                                msg.sendToTarget();
                        } else {
                            if (handler != null)
                                handler.obtainMessage(MESSAGE_REQUEST_ERROR).sendToTarget();

                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null)
                            handler.obtainMessage(MESSAGE_REQUEST_ERROR).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Clears noMore and sets loading before sending; loading is cleared only in MessageHandler
     * when the success or failure message arrives.
     */
    private void requestPage(String keyword, int type) {
        noMore = false;
        loading = true;
        switch (type) {
            case TYPE_USER:
                requestType = 1902;
                break;
            case TYPE_PROJECT:
                requestType = 1903;
                break;
            case TYPE_INSTITUTION:
                requestType = 1904;
                break;
        }

        HashMap<String, String> params = new HashMap<>();

        // Offset: 0 on refresh, otherwise the number of items already shown; e.g. after two full
        // pages of 20 the next request sends start=40.
        if (refresh) {
            params.put("start", String.valueOf(0));
        } else {
            switch (type) {
                case TYPE_USER:
                    params.put("start", "" + userList.size());
                    break;
                case TYPE_PROJECT:
                    params.put("start", "" + projectList.size());
                    break;
                case TYPE_INSTITUTION:
                    params.put("start", "" + institutionList.size());
                    break;
            }
        }

        params.put("limit", PAGE_ITEM_COUNT + "");
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("keyword", keyword);

        // The callbacks never touch views; they only post messages, and they check handler first
        // because onDestroy sets it to null.
        ApiClient.getInstance().sendRequest(requestType, params, new JsonResponseHandler() {
            @Override
            public void onRequestFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onRequestFailure(i, headers, throwable, jsonObject);
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_GET_SEARCH_LIST_FAIL).sendToTarget();
                }
            }

            @Override
            public void onRequestSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onRequestSuccess(i, headers, jsonObject);
                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        final JSONObject data = jsonObject.getJSONObject("data");
                        if (handler != null) {
                            Message msg = handler.obtainMessage(MESSAGE_GET_SEARCH_LIST_SUCCESS);
                            // Each type reads its own array under "data"; a missing array throws
                            // JSONException, which the catch below turns into
                            // MESSAGE_GET_SEARCH_LIST_FAIL.
                            switch (SearchFragment.this.type) {
                                case TYPE_USER:
                                    JSONArray userListJson = data.getJSONArray("user_list");
                                    msg.obj = parseUsers(userListJson);
                                    break;
                                case TYPE_PROJECT:
                                    JSONArray projectListJson = data.getJSONArray("project_list");
                                    msg.obj = parseProjects(projectListJson);
                                    break;
                                case TYPE_INSTITUTION:
                                    JSONArray institutionListJson = data.getJSONArray("institution_list");
                                    msg.obj = parseInstitutions(institutionListJson);
                                    break;
                            }

                            msg.sendToTarget();
                        }
                    } else {
                        if (handler != null)
                            handler.obtainMessage(MESSAGE_GET_SEARCH_LIST_FAIL).sendToTarget();
                    }

                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null)
                        handler.obtainMessage(MESSAGE_GET_SEARCH_LIST_FAIL).sendToTarget();
                }

            }
        });
    }

    /**
     * Missing keys become 0 or an empty string through the opt getters.
     */
    private ProjectItem parseProject(JSONObject json) {
        ProjectItem projectItem = new ProjectItem();
        projectItem.projectId = json.optInt("project_id");
        projectItem.coverImg = json.optString("cover_img");
        projectItem.status = json.optInt("status");
        projectItem.title = json.optString("title");
        projectItem.siteTagName = json.optString("site_tag_name");
        return projectItem;
    }

    /**
     * getJSONObject throws if any element is not an object, which makes the whole page fail
     * instead of skipping that element.
     */
    private List<ProjectItem> parseProjects(JSONArray projectListJson) throws JSONException {
        List<ProjectItem> list = new ArrayList<>();
        for (int i = 0; i < projectListJson.length(); i++) {
            list.add(parseProject(projectListJson.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Each element is parsed by SearchUser.parse; a non-object element throws and fails the page.
     */
    private List<SearchUser> parseInstitutions(JSONArray array) throws JSONException {
        List<SearchUser> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            SearchUser searchUser = SearchUser.parse(array.getJSONObject(i));
            list.add(searchUser);
        }
        return list;
    }

    /**
     * Same pattern as parseProjects, using parseUser for each element.
     */
    private List<UserAccount> parseUsers(JSONArray userListJson) throws JSONException {
        List<UserAccount> list = new ArrayList<>();
        for (int i = 0; i < userListJson.length(); i++) {
            list.add(parseUser(userListJson.getJSONObject(i)));
        }
        return list;
    }

    /**
     * LazyLoad: sets up the list once the view exists and the page is visible,
     * then reloads it when the keyword changed
     */
    @Override
    protected void loadData() {
        // Called both from onCreateView and from setUserVisibleHint, which can come in either
        // order, so it waits until both created and visible hold.
        if (created && visible) {

            // onCreateView sets recyclerView to null, so each new view hierarchy gets its widgets,
            // adapter, footer and scroll listener built exactly once.
            if (recyclerView == null) {
                //init recyclerView

                recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_search);
                emptyView = (RelativeLayout) contentView.findViewById(R.id.rl_cannot_search_anything);
                retryView = (LinearLayout) contentView.findViewById(R.id.ll_try_again);
                retryText = (TextView) contentView.findViewById(R.id.tv_click_try_again);
                retryText.setOnClickListener(this);
                layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                switch (type) {
                    case TYPE_USER:
                        // Adapter positions are looked up in the same list objects that
                        // showResults fills, so a click position indexes the matching item.
                        adapter = new UserSearchAdapter<>(getContext(), R.layout.search_list_user_institution_item, userList);
                        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                String uid = userList.get(position).uid;
                                openUserPage(uid);
                            }

                            @Override
                            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                return false;
                            }
                        });
                        break;
                    case TYPE_PROJECT:

                        // Tapping a project opens its detail page by projectId.
                        adapter = new DonationStatusAdapter<>(getContext(), R.layout.search_list_project_item, projectList);
                        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                int pid = projectList.get(position).projectId;
                                ProgramDetailLoader.getInstance().openDetail(getContext(), pid);
                            }

                            @Override
                            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                return false;
                            }
                        });
                        break;
                    case TYPE_INSTITUTION:

                        adapter = new InstitutionSearchAdapter<>(getContext(), R.layout.search_list_user_institution_item, institutionList);


                        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                SearchUser searchUser = institutionList.get(position);
                                // Only userType 21 and 22 lead anywhere; a tap on an item with any
                                // other value does nothing.
                                if (searchUser.userType == 21) {
                                    InstitutionNavigator.getInstance().navigate(getContext(), 1,
                                            String.valueOf(searchUser.id), searchUser.group, searchUser.introUrl, searchUser.nickname);
                                } else if (searchUser.userType == 22) {
                                    InstitutionNavigator.getInstance().openRequest(getContext(), searchUser.uid);
                                }
                            }

                            @Override
                            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                                return false;
                            }
                        });
                        break;
                }

                //加载更多view
                View loadView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, (ViewGroup) rootView, false);
                // Footer stays hidden until loadList shows its loading state for the first
                // request.
                footerController = new StateViewController(loadView);
                footerController.hideFinish();
                adapter.addFooterView(loadView);
                recyclerView.setAdapter(adapter);
                // The scroll listener loads the next page when scrolling stops on the last adapter
                // position, with refresh false so requestPage sends the current list size as the
                // offset.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // noMore stops requests after a short page, and loading stops a second
                        // request while one is pending.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && !noMore && !loading) {
                            if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                                refresh = false;
                                loadList(type);
                            }
                        }
                    }
                });
            }


            // Reloads only when the keyword differs from the last loaded one, so coming back to
            // this page with the same keyword keeps its results and scroll position.
            if (getUserVisibleHint() && !lastKeyword.equals(keyword)) {
                loadList(type);
            }
        }


    }

    @Override
    public void onClick(View v) {
        // Retry keeps the current refresh value, so a failed scroll load asks for the same offset
        // again.
        switch (v.getId()) {
            case R.id.tv_click_try_again:
                loadList(type);
        }

    }

    /**
     * Registers for keyword events and creates the handler before any view exists; getArguments()
     * must contain "type".
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        handler = new MessageHandler(this);
        type = getArguments().getInt("type");
    }

    /**
     * Resets recyclerView so loadData rebuilds the widgets for this new view, then tries to load
     * at once in case the page is already visible.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = null;
        rootView = contentView.findViewById(R.id.root);
        created = true;
        loadData();
        return contentView;
    }

    /**
     * Unregisters from EventBus, drops queued messages and nulls the handler, so callbacks that
     * arrive later post nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        handler = null;

    }

    /**
     * EventBus delivers KeywordEvent here on the main thread. Only the page with the user visible
     * hint loads now; the others reload in loadData when shown, since lastKeyword no longer
     * matches.
     */
    public void onEventMainThread(SearchEvents.KeywordEvent event) {
        //获取KeywordEvent
        keyword = event.keyword;
        if (getUserVisibleHint()) {
            loadList(type);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Created in onCreate on the main thread, so every message is handled there and views can be
     * changed safely from network callbacks.
     */
    private class MessageHandler extends Handler {
        private WeakReference<SearchFragment> fragmentRef;

        MessageHandler(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Clears loading before rendering so the scroll listener may ask for the next
                    // page.
                    case SearchFragment.MESSAGE_GET_SEARCH_LIST_SUCCESS:
                        loading = false;

                        showResults(type, (List) msg.obj);
                        break;
                    // Any failure, including one on a later page, hides the list and shows the
                    // retry view.
                    case SearchFragment.MESSAGE_GET_SEARCH_LIST_FAIL:
                        loading = false;
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        retryView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        break;
                    // The profile goes into DataCache and only its returned id travels in the
                    // Intent extra to UserMainActivity.
                    case SearchFragment.MESSAGE_REQUEST_PROFILE_DATA_SUCCESS:
                        LoadingDialog.dismissLoading();
                        if (msg.obj != null && msg.obj instanceof UserProfile) {
                            Intent intent = new Intent(getActivity(), UserMainActivity.class);
                            intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                        break;
                    // Dismisses the loading dialog opened by openUserPage and shows a toast.
                    case SearchFragment.MESSAGE_REQUEST_ERROR:
                        LoadingDialog.dismissLoading();
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        break;
                }
            }

        }
    }
}
