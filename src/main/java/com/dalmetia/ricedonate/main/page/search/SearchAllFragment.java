/*
 * Drives the combined search page, which shows users, projects and institutions together. When a
 * keyword event arrives and the page is visible, resetSearch clears the three result lists and
 * sends one search request. Its callback fills the lists and posts a message to a handler, which
 * then shows or hides each section. With an empty keyword the page shows a four-column grid of
 * program fields and the recent-search list instead. Views and adapters are set up lazily in
 * loadData once the view exists and the inherited visible flag is set. The host Activity is cast
 * to SearchCallback in onAttach, and it receives "more" requests, recent-search saves and collapse
 * calls.
 */
package com.dalmetia.ricedonate.main.page.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.storage.cache.ACache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.recyclerview.BaseRecyclerAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.institution.page2.FieldProjectActivity;
import com.dalmetia.ricedonate.main.page.search.adapter.BaseSearchAdapter;
import com.dalmetia.ricedonate.program.model.ProgramField;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Acts as its own click listener. onClick tells the retry text, the clear-recent icon and the
 * three "more" buttons apart by view id.
 */
public class SearchAllFragment extends LazyLoadFragment implements View.OnClickListener {
    /**
     * Message codes for the search request's outcome, handled in SearchHandler. The profile fetch
     * uses the literal codes 14 and 15 instead.
     */
    private static final int MSG_GEN_REQ_SUC = 68;
    private static final int MSG_GEN_REQ_FAIL = 69;

    /**
     * Created in onCreate. Every network callback checks it for null before posting, so UI updates
     * always go through this handler and never run straight from a callback.
     */
    private SearchHandler uiHandler = null;
    private View rootView;
    /**
     * File cache in the app's files directory under "ACache". The recent-search list is written to
     * it under "recent_search" each time the list is reordered or cleared.
     */
    private ACache dataCache;

    private ScrollView resultScroll;
    private RelativeLayout emptyView;
    private LinearLayout retryLayout;
    private TextView retryText;
    private LinearLayout fieldSearchLayout;
    private LinearLayout recentSearchLayout;

    private ImageView clearRecentButton;

    private LinearLayout userSection;
    private LinearLayout projectSection;
    private LinearLayout institutionSection;
    private LinearLayout firstDivider;
    private LinearLayout secondDivider;

    private RecyclerView userList;
    private RecyclerView projectList;
    private RecyclerView institutionList;
    private RecyclerView fieldList;
    private RecyclerView recentList;

    private RelativeLayout moreUsersButton;
    private RelativeLayout moreProjectsButton;
    private RelativeLayout moreInstitutionsButton;

    private BaseSearchAdapter<UserAccount> userAdapter;
    private BaseSearchAdapter<ProjectItem> projectAdapter;
    private BaseSearchAdapter<SearchUser> institutionAdapter;
    private BaseSearchAdapter<ProgramField> fieldAdapter;
    private BaseSearchAdapter<String> recentAdapter;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Set to true in onCreateView just before it calls loadData. Until then loadData returns at
     * once, because the views it binds do not exist yet.
     */
    private boolean viewReady;
    /**
     * Timestamp of the latest profile fetch, or 0 after its loading dialog is cancelled. A
     * callback whose captured time no longer matches this value does nothing.
     */
    private long requestToken;
    private LinearLayout loadingLayout;
    /**
     * Assigned in onAttach only when the context is an Activity. The "more" branches of onClick
     * check it for null before use.
     */
    private SearchCallback searchCallback;

    // Flags.
    private int state = 0;
    /**
     * Copied from the search response with optInt, so a missing key gives 0. A value of 1 shows
     * the matching "more" button, and 0 also affects the last row's divider line in the user,
     * project and institution lists.
     */
    private int hasMoreUsers;
    private int hasMoreProjects;
    private int hasMoreInstitutions;

    // Keywords.
    private String appliedKeyword = "";
    /**
     * Holds the latest keyword from the event bus, while appliedKeyword is the one the last
     * resetSearch searched for. loadData searches again when the two differ, and search responses
     * are dropped unless their keyword equals appliedKeyword.
     */
    private String keyword = "";

    // Data sources.
    private List<UserAccount> users = new ArrayList<>();
    /**
     * The three result lists get new list objects on each successful parse and are cleared in
     * place by resetSearch. fields comes from config in onCreate, and recentSearches from the
     * arguments and later from StringListEvent.
     */
    private List<ProjectItem> projects = new ArrayList<>();
    private List<SearchUser> institutions = new ArrayList<>();
    private List<ProgramField> fields = new ArrayList<>();
    private ArrayList<String> recentSearches = new ArrayList<>();

    /**
     * Registers with EventBus so the two onEventMainThread methods receive events; onDestroy
     * unregisters. All setup sits in one try block, so a failure partway leaves the later fields
     * unset. For example, if the field JSON fails to parse, recentSearches stays the initial empty
     * list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        try {
            dataCache = ACache.get(new File(getActivity().getFilesDir(), "ACache"));
            uiHandler = new SearchHandler(this);
            fields = ProgramField.listFromJson(new JSONArray(ConfigStore.getFieldsList()));
            // getStringArrayList returns null when the key is absent. The recent-list visibility
            // checks in resetSearch and loadData allow for a null list.
            recentSearches = getArguments().getStringArrayList("recent_search_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Private Classes

    private class SearchHandler extends Handler {
        /**
         * Held weakly. handleMessage returns at once after the fragment has been
         * garbage-collected.
         */
        private WeakReference<SearchAllFragment> fragmentRef;

        SearchHandler(SearchAllFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * The handler was built in onCreate without an explicit Looper, so it uses the main
         * thread's Looper. Each case here can therefore change views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            SearchAllFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                // Search succeeded for the applied keyword, and the lists have already been filled
                // by the callback.
                case MSG_GEN_REQ_SUC:
                    showResults();
                    break;

                // Search failed or the server reported an error. The page shows a toast about the
                // network connection and the retry layout, and hides both the result scroll and
                // the empty view.
                case MSG_GEN_REQ_FAIL:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    retryLayout.setVisibility(View.VISIBLE);
                    resultScroll.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    break;

                // Profile loaded. The handler dismisses the dialog and stores the profile in
                // DataCache, then passes the returned id as an intent extra so UserMainActivity
                // can look the profile up. The new screen slides in from the right.
                case 14:
                    LoadingDialog.dismissLoading();
                    if (msg.obj != null && msg.obj instanceof UserProfile) {
                        Intent intent = new Intent(getActivity(), UserMainActivity.class);
                        intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    break;

                // Profile fetch failed at the network level, returned a nonzero error, or failed
                // to parse. The dialog is dismissed and the network toast is shown.
                case 15:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    break;

                default:
                    break;
            }
        }
    }

    // Private Methods

    private UserAccount parseUser(JSONObject code) {
        UserAccount user = new UserAccount();
        user.uid = code.optString("uid");
        user.nickname = code.optString("nickname");
        user.avatar = code.optString("avatar");
        user.userType = code.optInt("user_type");
        user.introduction = code.optString("introduction");
        return user;
    }

    /**
     * getJSONObject throws when an element is not an object. The exception reaches the request
     * callback's catch block, which reports the whole search as failed.
     */
    private List<UserAccount> parseUsers(JSONArray array) throws JSONException {
        List<UserAccount> users = new ArrayList<>();
        UserAccount user;
        for (int i = 0; i < array.length(); i++) {
            user = parseUser(array.getJSONObject(i));
            users.add(user);
        }
        return users;
    }

    /**
     * Looks up the result views and wires the click listeners. loadData calls it each time it
     * passes its guard, so the lookups repeat on every lazy load.
     */
    private void bindViews(View rootView) {
        resultScroll = (ScrollView) rootView.findViewById(R.id.sv_fragment_all);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_cannot_search_anything);

        retryLayout = (LinearLayout) rootView.findViewById(R.id.ll_try_again);
        retryText = (TextView) rootView.findViewById(R.id.tv_click_try_again);
        retryText.setOnClickListener(this);

        fieldSearchLayout = (LinearLayout) rootView.findViewById(R.id.ll_field_search);
        recentSearchLayout = (LinearLayout) rootView.findViewById(R.id.ll_recent_search);

        clearRecentButton = (ImageView) rootView.findViewById(R.id.iv_clear_recent_search);
        clearRecentButton.setOnClickListener(this);

        userSection = (LinearLayout) rootView.findViewById(R.id.ll_user);
        projectSection = (LinearLayout) rootView.findViewById(R.id.ll_project);
        institutionSection = (LinearLayout) rootView.findViewById(R.id.ll_institution);
        firstDivider = (LinearLayout) rootView.findViewById(R.id.ll_gray_strip1);
        secondDivider = (LinearLayout) rootView.findViewById(R.id.ll_gray_strip2);
        moreUsersButton = (RelativeLayout) rootView.findViewById(R.id.rl_check_more_user);
        moreProjectsButton = (RelativeLayout) rootView.findViewById(R.id.rl_check_more_project);
        moreInstitutionsButton = (RelativeLayout) rootView.findViewById(R.id.rl_check_more_institution);
        moreUsersButton.setOnClickListener(this);
        moreProjectsButton.setOnClickListener(this);
        moreInstitutionsButton.setOnClickListener(this);
    }

    /**
     * Sends request 1901 with the keyword, plus uid when someone is logged in. For example, if the
     * user types "rice" and then "ricex", resetSearch sets appliedKeyword to "ricex" before the
     * second request. The late "rice" response then fails the check below and is ignored.
     */
    private void requestSearch(String keyword) {
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", String.valueOf(keyword));
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("uid", AccountManager.getInstance().getUid());
        }
        // Captured per request so that each callback can compare its own keyword with the field as
        // it stands when the response arrives.
        final String requestKeyword = keyword;
        ApiClient.getInstance().sendRequest(1901, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                // A failure for a keyword that is no longer applied is ignored, so it cannot show
                // the retry layout over newer results.
                if (!TextUtils.equals(requestKeyword, appliedKeyword)) {
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.obtainMessage(MSG_GEN_REQ_FAIL).sendToTarget();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A response for a keyword that is no longer applied is ignored.
                if (!TextUtils.equals(requestKeyword, appliedKeyword)) {
                    return;
                }
                try {
                    // An "error" value of 0 means success, and any other value posts a failure. If
                    // the key is missing, getInt throws, and the catch below also posts a failure.
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray userCodeArray = data.optJSONArray("user_list");
                        JSONArray projectCodeArray = data.optJSONArray("project_list");
                        JSONArray institutionCodeArray = data.optJSONArray("institution_list");
                        hasMoreUsers = data.optInt("more_user");
                        hasMoreProjects = data.optInt("more_project");
                        hasMoreInstitutions = data.optInt("more_institution");
                        // A missing or empty array leaves its list untouched. resetSearch cleared
                        // all three lists before the request, so such a section stays empty.
                        if (userCodeArray != null && userCodeArray.length() != 0) {
                            users = parseUsers(userCodeArray);
                        }
                        if (projectCodeArray != null && projectCodeArray.length() != 0) {
                            projects = parseProjects(projectCodeArray);
                        }
                        if (institutionCodeArray != null && institutionCodeArray.length() != 0) {
                            institutions = parseInstitutions(institutionCodeArray);
                        }

                        // Posts the success message only after all three lists are assigned, so
                        // showResults sees a complete result.
                        if (uiHandler != null) {
                            uiHandler.obtainMessage(MSG_GEN_REQ_SUC).sendToTarget();
                        }
                    } else {
                        if (uiHandler != null) {
                            uiHandler.obtainMessage(MSG_GEN_REQ_FAIL).sendToTarget();
                        }
                    }

                } catch (Exception e) {
                    // Any parse or type error is logged and shown to the user as a network
                    // failure.
                    DebugLog.logError(e.getMessage());
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(MSG_GEN_REQ_FAIL).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Counts the non-empty sections and sets the two divider strips from that count and from
     * whether the user list is empty.
     */
    private void updateDividers(List<UserAccount> userData, List<ProjectItem> projectData, List<SearchUser> institutionData) {
        int counter = 0;
        if (userData.size() > 0) {
            counter++;
        }
        if (projectData.size() > 0) {
            counter++;
        }
        if (institutionData.size() > 0) {
            counter++;
        }

        // With zero or one section there is nothing to separate, so both strips are hidden.
        switch (counter) {
            case 0:
            case 1:
                firstDivider.setVisibility(View.GONE);
                secondDivider.setVisibility(View.GONE);
                break;

            // Users empty and projects plus institutions present gives count 2, so only the second
            // strip shows. Users present with either of the other two also gives 2, so only the
            // first strip shows.
            case 2:
                if (userData.size() == 0) {
                    firstDivider.setVisibility(View.GONE);
                    secondDivider.setVisibility(View.VISIBLE);
                } else {
                    firstDivider.setVisibility(View.VISIBLE);
                    secondDivider.setVisibility(View.GONE);
                }
                break;

            // All three sections are present, so both strips show.
            case 3:
                firstDivider.setVisibility(View.VISIBLE);
                secondDivider.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Missing keys fall back to 0 or "". A project with no status therefore shows the case-0 label
     * in the project list.
     */
    private ProjectItem parseProject(JSONObject code) {
        ProjectItem projectItem = new ProjectItem();
        projectItem.projectId = code.optInt("project_id");
        projectItem.coverImg = code.optString("cover_img");
        projectItem.status = code.optInt("status");
        projectItem.title = code.optString("title");
        projectItem.siteTagName = code.optString("site_tag_name");
        return projectItem;
    }

    /**
     * A non-object element throws JSONException, which the search callback catches and reports as
     * a failed search.
     */
    private List<ProjectItem> parseProjects(JSONArray array) throws JSONException {
        List<ProjectItem> projects = new ArrayList<>();
        ProjectItem project;
        for (int i = 0; i < array.length(); i++) {
            project = parseProject(array.getJSONObject(i));
            projects.add(project);
        }
        return projects;
    }

    /**
     * Shows a cancellable loading dialog, and cancelling it sets requestToken to 0. For example,
     * tapping user A at time T1 and then user B at T2 leaves requestToken at T2. A's response
     * still carries T1, so it is dropped.
     */
    private void fetchUserProfile(String userId) {
        LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestToken = 0;
            }
        });

        // Responses of a cancelled or older request are ignored.
        requestToken = System.currentTimeMillis();
        // Captured for the callbacks, which compare it with requestToken when the response
        // arrives.
        final long requestTime = requestToken;
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userId);
        // my_uid is sent whether or not anyone is logged in, unlike the search request, which adds
        // uid only when logged in.
        params.put("my_uid", AccountManager.getInstance().getUid());
        // Request 316 fetches the tapped user's profile. Its results arrive in SearchHandler as
        // message 14 on success and message 15 on failure.
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                if (requestTime != requestToken) {
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.obtainMessage(15).sendToTarget();
                }
            }

            @Override
            public void onSuccess(int code, Header[] headers, JSONObject response) {
                super.onSuccess(code, headers, response);
                if (requestTime != requestToken) {
                    return;
                }
                try {
                    // On success the parsed profile rides in msg.obj, and handleMessage checks it
                    // with instanceof before starting the next activity.
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        Message msg1Start = uiHandler.obtainMessage(14);
                        msg1Start.obj = UserProfile.parse(data);
                        if (uiHandler != null) {
                            msg1Start.sendToTarget();
                        }
                    } else {
                        if (uiHandler != null) {
                            uiHandler.obtainMessage(15).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(15).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Each element is parsed by SearchUser.parse. A non-object element throws, which the caller
     * reports as a failed search.
     */
    private List<SearchUser> parseInstitutions(JSONArray array) throws JSONException {
        List<SearchUser> institutions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject code = array.getJSONObject(i);
            SearchUser institution = SearchUser.parse(code);
            institutions.add(institution);
        }
        return institutions;
    }

    /**
     * Starts a new search for the current keyword. The lists are cleared in place and the adapters
     * notified so that no rows from the previous keyword stay on screen. Every section and strip
     * is then hidden, and one of the two branches below decides what reappears.
     */
    private void resetSearch() {
        // Must happen before requestSearch, or the new request's own response would fail the
        // keyword check and be dropped.
        this.appliedKeyword = keyword;
        users.clear();
        projects.clear();
        institutions.clear();
        userAdapter.notifyDataSetChanged();
        projectAdapter.notifyDataSetChanged();
        institutionAdapter.notifyDataSetChanged();

        resultScroll.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        fieldSearchLayout.setVisibility(View.GONE);
        recentSearchLayout.setVisibility(View.GONE);
        userSection.setVisibility(View.GONE);
        projectSection.setVisibility(View.GONE);
        institutionSection.setVisibility(View.GONE);
        firstDivider.setVisibility(View.GONE);
        secondDivider.setVisibility(View.GONE);

        // A non-empty keyword shows the loading layout and sends the request. showResults or the
        // failure message hides it or covers it later.
        if (!TextUtils.isEmpty(keyword)) {

            loadingLayout.setVisibility(View.VISIBLE);
            requestSearch(keyword);

        } else {

            // An empty keyword returns the page to browse mode. The field grid shows, and the
            // recent list shows only when it is non-null and non-empty.
            resultScroll.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            userSection.setVisibility(View.GONE);
            projectSection.setVisibility(View.GONE);
            institutionSection.setVisibility(View.GONE);
            fieldSearchLayout.setVisibility(View.VISIBLE);
            if (recentSearches == null || recentSearches.size() == 0) {
                recentSearchLayout.setVisibility(View.GONE);
            } else {
                recentSearchLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on MSG_GEN_REQ_SUC. If all three lists are empty, only the empty view shows. Otherwise
     * each section shows only when its list has rows, and each "more" button shows only when its
     * flag is 1. For example, more_user=1 with more_project=0 shows just the user "more" button.
     */
    private void showResults() {
        loadingLayout.setVisibility(View.GONE);
        if (users.size() == 0 && projects.size() == 0 && institutions.size() == 0) {

            resultScroll.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);

        } else {

            resultScroll.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            fieldSearchLayout.setVisibility(View.GONE);
            recentSearchLayout.setVisibility(View.GONE);
            userSection.setVisibility(View.GONE);
            projectSection.setVisibility(View.GONE);
            institutionSection.setVisibility(View.GONE);

            if (users.size() != 0) {
                userSection.setVisibility(View.VISIBLE);
            }
            if (projects.size() != 0) {
                projectSection.setVisibility(View.VISIBLE);
            }
            if (institutions.size() != 0) {
                institutionSection.setVisibility(View.VISIBLE);
            }

            updateDividers(users, projects, institutions);

            moreUsersButton.setVisibility(View.GONE);
            moreProjectsButton.setVisibility(View.GONE);
            moreInstitutionsButton.setVisibility(View.GONE);
            if (hasMoreUsers == 1) {
                moreUsersButton.setVisibility(View.VISIBLE);
            }
            if (hasMoreProjects == 1) {
                moreProjectsButton.setVisibility(View.VISIBLE);
            }
            if (hasMoreInstitutions == 1) {
                moreInstitutionsButton.setVisibility(View.VISIBLE);
            }

            // setData is needed because the parse step assigned new list objects, while the
            // adapters were built around the earlier ones.
            userAdapter.setData(users);
            projectAdapter.setData(projects);
            institutionAdapter.setData(institutions);

            userAdapter.notifyDataSetChanged();
            projectAdapter.notifyDataSetChanged();
            institutionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only when the view exists and the page is visible. Each list's adapter is built once
     * per inflated view, since onCreateView nulls the list fields so a new view rebuilds them. The
     * method ends by searching if the keyword changed while the page was hidden.
     */
    @Override
    protected void loadData() {
        if (!viewReady || !visible) {
            return;
        }

        bindViews(rootView);

        // The field grid has four columns. A tap opens FieldProjectActivity with the field's id
        // and title, each converted to a string by concatenation with "".
        if (fieldList == null || fieldAdapter == null) {
            fieldList = (RecyclerView) rootView.findViewById(R.id.rv_field_tab);

            fieldAdapter = new BaseSearchAdapter<ProgramField>(getContext(), R.layout.search_list_field_search_item, fields) {
                @Override
                protected void bindItem(RecyclerViewHolder holder, ProgramField entity, int position) {
                    holder.setText(R.id.tv_field, entity.title);
                }
            };

            fieldAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int position) {
                    return false;
                }

                @Override
                public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
                    Intent intent = new Intent(getActivity(), FieldProjectActivity.class);
                    intent.putExtra("field_uid", "" + fields.get(position).fieldId);
                    intent.putExtra("title", "" + fields.get(position).title);
                    getActivity().startActivity(intent);
                }
            });
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
            fieldList.setLayoutManager(gridLayoutManager);
            fieldList.setAdapter(fieldAdapter);
            fieldSearchLayout.setVisibility(View.VISIBLE);
        }

        // Builds the recent-search list. A tap moves the item to the front but does not start a
        // search itself.
        if (recentList == null || recentAdapter == null) {
            recentList = (RecyclerView) rootView.findViewById(R.id.rv_recent_search);

            recentAdapter = new BaseSearchAdapter<String>(getContext(), R.layout.search_list_recent_search_item, recentSearches) {
                @Override
                protected void bindItem(RecyclerViewHolder holder, String item, int position) {
                    holder.setText(R.id.tv_recent_search, item);
                }
            };

            recentAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int position) {
                    return false;
                }

                @Override
                public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
                    // For example, ["a","b","c"] with a tap on "c" at position 2 becomes
                    // ["c","a","b"]. The new order is then written to the cache and handed to the
                    // host.
                    String searchItemName = recentSearches.get(position);
                    recentSearches.remove(position);
                    recentSearches.add(0, searchItemName);
                    recentAdapter.setData(recentSearches);
                    recentAdapter.notifyDataSetChanged();
                    dataCache.put("recent_search", recentSearches);
                    searchCallback.saveRecentSearches(recentSearches);
                }
            });

            // Vertical scrolling is turned off for this list and the three below, which leaves
            // scrolling to the enclosing ScrollView.
            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            recentList.setLayoutManager(linearLayoutManager);
            recentList.setAdapter(recentAdapter);
            if (recentSearches == null || recentSearches.size() == 0) {
                recentSearchLayout.setVisibility(View.GONE);
            } else {
                recentSearchLayout.setVisibility(View.VISIBLE);
            }
        }

        if (userList == null || userAdapter == null) {
            userList = (RecyclerView) rootView.findViewById(R.id.rv_user);

            // Each user row shows the nickname and avatar, and shows the introduction only when it
            // is non-empty.
            userAdapter = new BaseSearchAdapter<UserAccount>(getContext(), R.layout.search_list_user_institution_item, users) {
                @Override
                protected void bindItem(RecyclerViewHolder holder, UserAccount entity, int position) {
                    holder.setText(R.id.tv_title, entity.nickname);
                    ((AsyncImageView) holder.getView(R.id.iv_portrait)).setImageUrl(entity.avatar);

                    if (!TextUtils.isEmpty(entity.introduction)) {
                        holder.setVisibility(R.id.tv_content, View.VISIBLE);
                        holder.setText(R.id.tv_content, entity.introduction);
                    } else {
                        holder.setVisibility(R.id.tv_content, View.GONE);
                    }

                    // user_type 1 shows the mark icon, and type 3 gives an orange title where all
                    // other types get gray.
                    if (entity.userType == 1) {
                        holder.setVisibility(R.id.iv_mark, View.VISIBLE);
                    } else {
                        holder.setVisibility(R.id.iv_mark, View.GONE);
                    }

                    if (entity.userType == 3) {
                        holder.setTextColor(R.id.tv_title, R.color.orange2);
                    } else {
                        holder.setTextColor(R.id.tv_title, R.color.gray2);
                    }

                    // Because && binds tighter than ||, the line is hidden for a single row, or
                    // for the second of two rows when more_user is 0. With two rows and
                    // more_user=1, or with three or more rows, every line shows.
                    if (users.size() == 1 || users.size() == 2 && position == 1 && hasMoreUsers == 0) {
                        holder.setVisibility(R.id.v_line_user_institution_item, View.INVISIBLE);
                    } else {
                        holder.setVisibility(R.id.v_line_user_institution_item, View.VISIBLE);
                    }
                }
            };

            userAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int position) {
                    return false;
                }

                @Override
                public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
                    // Collapses the host's search UI before the profile fetch shows its loading
                    // dialog.
                    searchCallback.collapse();
                    String userId = users.get(position).uid;
                    fetchUserProfile(userId);
                }
            });

            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            userList.setLayoutManager(linearLayoutManager);
            userList.setAdapter(userAdapter);
            if (users == null || users.size() == 0) {
                userSection.setVisibility(View.GONE);
            } else {
                userSection.setVisibility(View.VISIBLE);
            }
        }

        if (projectList == null || projectAdapter == null) {
            projectList = (RecyclerView) rootView.findViewById(R.id.rv_project);

            // Status codes 0 to 4 map to five labels, and any other value leaves the status empty
            // so the info text ends in " · ". The row-line rule matches the one in the user list,
            // using hasMoreProjects.
            projectAdapter = new BaseSearchAdapter<ProjectItem>(getContext(), R.layout.search_list_project_item, projects) {
                @Override
                protected void bindItem(RecyclerViewHolder holder, ProjectItem entity, int position) {
                    ((AsyncImageView) holder.getView(R.id.av_pic)).setImageUrl(entity.coverImg);
                    holder.setText(R.id.tv_title, entity.title);

                    final String STATUS_SUCCESS = "筹米成功";
                    final String STATUS_PROCESSING = "正在捐米";
                    final String STATUS_HAS_UPDATE = "有新进展";
                    final String STATUS_SUCCESSFUL = "执行完成";
                    final String STATUS_FAIL = "筹米失败";
                    String status = "";
                    switch (entity.status) {
                        case 0:
                            status = STATUS_SUCCESS;
                            break;

                        case 1:
                            status = STATUS_PROCESSING;
                            break;

                        case 2:
                            status = STATUS_HAS_UPDATE;
                            break;

                        case 3:
                            status = STATUS_SUCCESSFUL;
                            break;

                        case 4:
                            status = STATUS_FAIL;
                            break;

                        default:
                            break;
                    }
                    holder.setText(R.id.tv_info, entity.siteTagName + " · " + status);

                    if (projects.size() == 1 || projects.size() == 2 && position == 1 && hasMoreProjects == 0) {
                        holder.setVisibility(R.id.v_line_project_item, View.INVISIBLE);
                    } else {
                        holder.setVisibility(R.id.v_line_project_item, View.VISIBLE);
                    }
                }
            };

            projectAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int position) {
                    return false;
                }

                @Override
                public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
                    searchCallback.collapse();
                    // Collapses the host first, then opens the project detail by project id.
                    ProgramDetailLoader.getInstance().openDetail(getContext(), projects.get(position).projectId);
                }
            });

            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            projectList.setLayoutManager(linearLayoutManager);
            projectList.setAdapter(projectAdapter);
            if (projects == null || projects.size() == 0) {
                projectSection.setVisibility(View.GONE);
            } else {
                projectSection.setVisibility(View.VISIBLE);
            }
        }

        if (institutionList == null || institutionAdapter == null) {
            institutionList = (RecyclerView) rootView.findViewById(R.id.rv_institution);

            // Institution rows reuse the user row layout but always hide the content text. Types
            // 21 and 22 set different tv_institution labels, and any other type leaves that text
            // unchanged.
            institutionAdapter = new BaseSearchAdapter<SearchUser>(getContext(), R.layout.search_list_user_institution_item, institutions) {
                @Override
                protected void bindItem(RecyclerViewHolder holder, SearchUser entity, int position) {
                    holder.setText(R.id.tv_title, entity.nickname);
                    ((AsyncImageView) holder.getView(R.id.iv_portrait)).setImageUrl(entity.avatar);

                    holder.setVisibility(R.id.tv_content, View.GONE);

                    if (entity.userType == 21) {
                        holder.setText(R.id.tv_institution, "资助方");
                    } else if (entity.userType == 22) {
                        holder.setText(R.id.tv_institution, "执行方");
                    }

                    // The same last-row line rule as for users and projects, driven by
                    // hasMoreInstitutions.
                    if (institutions.size() == 1 || institutions.size() == 2 && position == 1 && hasMoreInstitutions == 0) {
                        holder.setVisibility(R.id.v_line_user_institution_item, View.INVISIBLE);
                    } else {
                        holder.setVisibility(R.id.v_line_user_institution_item, View.VISIBLE);
                    }
                }
            };

            institutionAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public boolean onItemLongClick(View v, RecyclerView.ViewHolder vh, int position) {
                    return false;
                }

                @Override
                public void onItemClick(View v, RecyclerView.ViewHolder vh, int position) {
                    searchCallback.collapse();
                    SearchUser entity = institutions.get(position);
                    // Type 21 opens the institution page with its id, group, intro URL and
                    // nickname, and type 22 opens a request page by uid. Any other type only
                    // collapses the host.
                    if (entity.userType == 21) {
                        InstitutionNavigator.getInstance().navigate(getContext(), 1, String.valueOf(entity.id), entity.group, entity.introUrl, entity.nickname);
                    } else if (entity.userType == 22) {
                        InstitutionNavigator.getInstance().openRequest(getContext(), entity.uid);
                    }
                }
            });

            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            institutionList.setLayoutManager(linearLayoutManager);
            institutionList.setAdapter(institutionAdapter);
            if (institutions == null || institutions.size() == 0) {
                institutionSection.setVisibility(View.GONE);
            } else {
                institutionSection.setVisibility(View.VISIBLE);
            }
        }

        // Catches keyword events that arrived while the page was hidden. Those events only stored
        // the keyword, so the search runs here once the page becomes visible.
        if (getUserVisibleHint() && !appliedKeyword.equals(keyword)) {
            resetSearch();
        }
    }

    // Lifecycle Methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fresh view starts with the loading layout hidden. Its spinner is a
        // RoundProgressDrawable built from a gray5 ProgressConfig and two dp values converted to
        // pixels.
        rootView = inflater.inflate(R.layout.fragment_search_all, container, false);
        // A new view needs its lists set up again in loadData.
        fieldList = recentList = userList = projectList = institutionList = null;

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        loadingLayout.setVisibility(View.GONE);
        ProgressConfig progressConfig = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
        progressConfig.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.gray5));
        ImageView loadingImage = (ImageView) rootView.findViewById(R.id.iv_loading_circle);
        RoundProgressDrawable progressDrawable = new RoundProgressDrawable(progressConfig, DensityUtil.dp2px(2.0F), DensityUtil.dp2px(15.4F));
        loadingImage.setImageDrawable(progressDrawable);
        progressDrawable.start();

        // Must be set before loadData, whose guard returns while viewReady is false.
        viewReady = true;
        loadData();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only an Activity context is cast to SearchCallback, so any other context leaves the callback
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            searchCallback = (SearchCallback) context;
        }
    }

    /**
     * Unregisters here to match the registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    // Event and click handlers

    public void onEventMainThread(SearchEvents.KeywordEvent event) {
        keyword = event.keyword;
        if (getUserVisibleHint()) {
            resetSearch();
        }
    }

    /**
     * Replaces the recent list even when the new list is null or empty. In that case the adapter
     * is not updated and keeps its previous data until the next non-empty event.
     */
    public void onEventMainThread(SearchEvents.StringListEvent event) {
        recentSearches = event.items;
        if (recentSearches == null || recentSearches.size() == 0) {
            return;
        }
        recentAdapter.setData(recentSearches);
        recentAdapter.notifyDataSetChanged();
    }

    /**
     * The retry text reruns resetSearch with the current keyword. The clear icon empties the
     * recent list in place and saves the empty list to the cache and the host.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again:
                resetSearch();
                break;

            case R.id.iv_clear_recent_search:
                recentSearchLayout.setVisibility(View.GONE);
                recentSearches.clear();
                dataCache.put("recent_search", recentSearches);
                searchCallback.saveRecentSearches(recentSearches);
                break;

            // The three "more" buttons ask the host to open tab type 1, 2 or 3 for users, projects
            // and institutions.
            case R.id.rl_check_more_user:
                if (searchCallback != null) {
                    searchCallback.openMore(1);
                }
                break;

            case R.id.rl_check_more_project:
                if (searchCallback != null) {
                    searchCallback.openMore(2);
                }
                break;

            case R.id.rl_check_more_institution:
                if (searchCallback != null) {
                    searchCallback.openMore(3);
                }
                break;
        }
    }

    /**
     * Contract that the host Activity must meet. onAttach casts the Activity to this interface, so
     * an Activity that does not implement it causes a ClassCastException there.
     */
    interface SearchCallback {
        void openMore(int tabType);
        void saveRecentSearches(ArrayList<String> items);
        void collapse();
    }
}
