/*
 * Holds screen data in static fields, so every caller in the process reads and writes the same
 * lists and current objects. Donation and favorite events are applied in place: matching
 * ProgramItem entries in programItems get their counters changed, and currentDetail's shareCount
 * moves by one when its id matches. markDonated and onSelfRecord first update ProjectCache and
 * then run the same count update with opposite signs. Follower counts on infoPanel are changed in
 * place, and a decrement is clamped at zero. clearAll nulls the lists, after which addDonateCount
 * and updateFavorite do nothing until programItems is assigned again.
 */
package com.dalmetia.ricedonate.program.model;

import com.dalmetia.ricedonate.fetchrice.ricecard.WishBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ProgramState
 * @Description: 暂存界面数据
 */
public class ProgramState {

    /**
     * Has no initial value, so getWishes returns null until setWishes has been called.
     */
    private static List<WishBean> wishes;

    /**
     * Adds riceCount to myDonateRice on every ProgramItem whose projectId matches. Duplicates are
     * each updated, so two entries with id 7 and riceCount 100 both gain 100. A null list is
     * skipped.
     */
    public static void addDonateCount(int projectId, int riceCount) {
        if (programItems != null) {
            for (Object item : programItems) {
                // The list is already typed as ProgramItem, so this check mainly skips null
                // entries, because instanceof is false for null.
                if (item instanceof com.dalmetia.ricedonate.program.list.ProgramItem) {
                    if (((com.dalmetia.ricedonate.program.list.ProgramItem) item).projectId == projectId) {
                        ((com.dalmetia.ricedonate.program.list.ProgramItem) item).myDonateRice += riceCount;
                    }
                }
            }
        }

    }

    /**
     * Removes the project from ProjectCache, then runs the decrementing branch of updateRank for
     * the same id.
     */
    public static void markDonated(int projectId) {
        com.dalmetia.ricedonate.self.model.ProjectCache.removeProject(projectId);
        updateRank(projectId, false);
    }

    /**
     * Changes currentDetail.shareCount by +1 or -1 only when the shown detail has the same id. It
     * then always calls updateFavorite on the list, whether or not the detail matched.
     */
    private static void updateRank(int projectId, boolean favorite) {
        ProjectDetail item = currentDetail;
        // A detail whose projectId is still 0 is never adjusted, even when the caller passes 0.
        if (item != null && item.projectId != 0 && item.projectId == projectId) {
            if (favorite) {
                item.shareCount++;
            } else {
                item.shareCount--;
            }
        }
        ProgramState.updateFavorite(projectId, favorite);
    }

    /**
     * item must be non-null, since its getProjectId supplies the id after it has been added to
     * ProjectCache.
     */
    public static void onSelfRecord(com.dalmetia.ricedonate.self.model.ProjectItem item) {
        com.dalmetia.ricedonate.self.model.ProjectCache.addProject(item);

        updateRank(item.getProjectId(), true);
    }

    public static List<WishBean> getWishes() {
        return wishes;
    }

    public static void setWishes(List<WishBean> wishes) {
        ProgramState.wishes = wishes;
    }

    /**
     * Does nothing when no profile is held in infoPanel.
     */
    public static void incrementInfoCount() {
        if (infoPanel != null) {
            infoPanel.followNum++;
        }
    }

    /**
     * Clamps at zero: a followNum of 0 becomes -1 and is then reset to 0.
     */
    public static void decrementInfoCount() {
        if (infoPanel != null) {
            infoPanel.followNum--;
            if (infoPanel.followNum < 0) {
                infoPanel.followNum = 0;
            }
        }
    }

    /**
     * The profile whose followNum the increment and decrement methods adjust; secondInfoPanel is
     * not touched by them.
     */
    public static com.dalmetia.ricedonate.im.info.model.MyProfile infoPanel;
    public static com.dalmetia.ricedonate.im.mainpage.model.UserProfile mainPagePanel;

    /**
     * reset, resetMessages and clearProgram each set this back to null.
     */
    public static EmptyProgram emptyMarker = null;
    public static String lastKey;

    /**
     * Starts as an empty list, so the update methods can run before any data is loaded; clearAll
     * replaces it with null.
     */
    public static List<com.dalmetia.ricedonate.program.list.ProgramItem> programItems = new ArrayList<com.dalmetia.ricedonate.program.list.ProgramItem>();
    public static List<com.dalmetia.ricedonate.program.list.Project> activityItems = new ArrayList<com.dalmetia.ricedonate.program.list.Project>();
    public static List<ProgramBanner> activities = new ArrayList<ProgramBanner>();
    public static List<ProgramBanner> extraActivities = new ArrayList<ProgramBanner>();

    /**
     * Starts at -1, the same value that reset restores.
     */
    public static int currentIndex = -1;
    public static String currentTag = null;
    public static PlaceholderBean currentFilter = null;

    public static RankEntry currentRank = null;

    public static ShareInfo currentShare = null;
    public static ProjectDetail currentDetail = null;
    public static List<ProjectSummary> summaries = null;
    public static List<ScoredComment> comments = null;
    public static RiceInfo riceInfo = null;
    public static List<com.dalmetia.ricedonate.program.comment2.Comment> comment2Items = null;
    public static int friendCount = 0;
    public static List<com.dalmetia.ricedonate.program.page.donatefriend.FriendItem> donateFriends = null;

    public static int donateFriendTotal = 0;
    public static ProjectItem.DonateSummary donateSummary = null;

    public static boolean loaded = false;

    public static com.dalmetia.ricedonate.other.rank.RankData rankPage = null;
    public static com.dalmetia.ricedonate.other.rank.RankStub rankList = null;

    public static List<com.dalmetia.ricedonate.message.entity.DynamicMessage> messages = null;
    public static List<com.dalmetia.ricedonate.main.model.message.MessageEvent> mainItems = null;
    public static List<com.dalmetia.ricedonate.main.model.message.PersonalMessage> mainBanners = null;
    public static com.dalmetia.ricedonate.im.info.model.MyProfile secondInfoPanel = null;

    public static com.dalmetia.ricedonate.institution.detail.InstitutionInfo institutionInfo;
    public static com.dalmetia.ricedonate.institution.detail.InstitutionDetail institutionDetail;

    /**
     * Only currentIndex and emptyMarker are restored; all other cached fields keep their values.
     */
    public static void reset() {
        currentIndex = -1;
        emptyMarker = null;
    }

    /**
     * Overwrites the stored "dynamic" preference in the "message" group, clears the marker, then
     * asks the push registration singleton to rebind every push.
     */
    public static void resetMessages() {
        com.dalmetia.ricedonate.util.PrefsUtil.putString2("message", "dynamic", "");
        emptyMarker = null;

        com.dalmetia.ricedonate.message.push.PushRegistrationManager.getInstance().rebindAllPushes();
    }

    public static void clearProgram() {
        emptyMarker = null;
    }

    /**
     * Nulls the list fields named here. activities, donateFriends, comments and the current-*
     * objects keep their values.
     */
    public static void clearAll() {
        programItems = null;
        messages = null;
        mainItems = null;
        mainBanners = null;
        programItems = null;
        activityItems = null;
        extraActivities = null;
    }

    /**
     * For each matching ProgramItem, favorite=true adds one to reserved and sets fav to 1, and
     * false subtracts one and sets fav to 0. For example, reserved 5 with true becomes 6. Every
     * duplicate entry is changed.
     */
    public static void updateFavorite(int projectId, boolean favorite) {
        if (programItems != null) {
            for (Object item : programItems) {
                if (item instanceof com.dalmetia.ricedonate.program.list.ProgramItem) {
                    if (((com.dalmetia.ricedonate.program.list.ProgramItem) item).projectId == projectId) {
                        if (favorite) {
                            ((com.dalmetia.ricedonate.program.list.ProgramItem) item).reserved++;
                            ((com.dalmetia.ricedonate.program.list.ProgramItem) item).fav = 1;
                        } else {
                            ((com.dalmetia.ricedonate.program.list.ProgramItem) item).reserved--;
                            ((com.dalmetia.ricedonate.program.list.ProgramItem) item).fav = 0;
                        }
                    }
                }
            }
        }

    }


}
