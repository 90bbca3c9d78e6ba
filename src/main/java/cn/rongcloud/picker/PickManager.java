/*
 * Holds the state of one contact-picking session in a single process-wide instance: which staff,
 * groups, organizations and, in phone-contact mode, phone contacts are checked, initially checked
 * or uncheckable, plus a counter of remaining capacity. startPick must run first to build the sets
 * and set limit; shutdownPick nulls most of them and zeroes pickTag, while clear empties them in
 * place. Check requests enter through checkStaff, checkGroup, checkOrganization and the
 * phone-contact methods. Many of these look up staff paths or staff info asynchronously and apply
 * the result on the UI thread only if pickTag still equals the value captured when the request was
 * made. Each change notifies the weakly held OnCheckStatusUpdateListener instances with the
 * affected id, and the weakly held PickStaffListener receives pick and over-limit callbacks.
 */
package cn.rongcloud.picker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.organization.CheckStatus;

import io.rong.imkit.model.OrganizationStaffMemberPath;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.IAM;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PickManager {
    private static final String TAG = PickManager.class.getSimpleName();
    /**
     * Filled by the staff-check callbacks with every granted path of a checked staff member, and
     * emptied of those paths again on uncheck; setCheckedStaffIds and clear empty it.
     */
    private Set<OrganizationStaffMemberPath> checkedStaffPaths; // 已选择的人员路径
    /**
     * After startPick this already holds the initial staff ids, minus self unless the flag is
     * FLAG_SELF_CHECKABLE, so it counts toward the size comparison in toCheckStaff.
     */
    private Set<String> checkedStaffIds; // 包括已选择的
    private Set<String> initialCheckedStaffIds; // 初始已选择的Id
    // initialCheckedStaffIds + checkedStaffIds 才是用户选择的范围
    private Set<String> uncheckableStaffIds; // 不可选的Id
    /**
     * Filled by loadStaffPath with paths whose staff id is not in the collection passed to it as
     * checked ids.
     */
    private Set<OrganizationStaffMemberPath> uncheckableStaffPaths; // 不可选的，用于判断CheckStatus
    /**
     * Derived in startPick as the given limit minus all initial staff, group and organization ids,
     * minus one more for self under FLAG_SELF_UNCHECKABLE_BUT_INCLUDE; checkOrganization then
     * moves it by one per organization.
     */
    private int limit;// 剩余可选数量上限
    private int selfCheckFlag;// self 的勾选规则，取值见 FLAG_SELF_*
    /**
     * Read from the cached account at each startPick and compared against the initial and
     * uncheckable lists there.
     */
    private String selfId;

    /**
     * Recreated empty by every startPick and nulled by shutdownPick, so registrations made outside
     * a session are ignored and earlier registrations are dropped when a new session starts.
     */
    private List<WeakReference<OnCheckStatusUpdateListener>> onCheckStatusUpdateListeners;
    /**
     * Stays null until setPickStaffListener runs; toCheckStaff and toCheckGroup test for that, but
     * checkOrganization and the phone-contact methods call get() on it directly, so the listener
     * must be set before they run.
     */
    private WeakReference<PickStaffListener> pickStaffListener;

    /**
     * Starts as an empty set in startPick and is replaced whole when the asynchronous load
     * returns, so until then getStaffCheckStatus passes false as the executive flag for every id.
     */
    private Set<String> executiveIds;
    /**
     * Set to the current time by startPick and to 0 by shutdownPick; asynchronous callbacks
     * capture it at request time and return early if it is 0 or has changed, so results from a
     * finished or restarted session are dropped.
     */
    private long pickTag;
    /**
     * Ids of companies and departments reported as having no members; starts as an empty
     * placeholder and is swapped for the loaded set on the main thread.
     */
    private Set<String> zeroMemberInOrg;
    /**
     * Reset to COMMON by both shutdownPick and clear; only setPickType changes it.
     */
    private CommonConstant.PickConst.PickType pickType = CommonConstant.PickConst.PickType.COMMON;

    //==================================通讯录选择-不全部勾选组织 start==========================================//

    private Set<String> checkedGroupIds;//选择的群组ids

    /**
     * Holds only organizations checked during the session or set through
     * setCheckedOrganizationIds; initial organization ids stay in their own set and are merged
     * back by getCheckedOrganizationIds.
     */
    private Set<String> checkedOrganizationIds;//勾选的组织ids

    private Set<String> uncheckableGroupIds;//不可选的群组ids

    private Set<String> uncheckableOrganizationIds;//不可选的组织ids

    /**
     * Copied into checkedGroupIds by startPick, so initial groups report CHECKED and can be
     * unchecked like any other group.
     */
    private Set<String> initialCheckedGroupIds;//初始化勾选的群组ids

    private Set<String> initialCheckedOrganizationIds;//初始化勾选的组织ids

    //==================================通讯录选择-不全部勾选组织 end============================================//


    //===============PickManager 是否处理联系人手机号模式 start========================================//
    private boolean withPhoneContactMode;//是否处理手机联系人
    /**
     * Only read or changed by the phone-contact paths, which all check withPhoneContactMode first.
     */
    private Set<PhoneContact> checkedPhoneContacts;//勾选的手机联系人
    private Set<PhoneContact> initialCheckedPhoneContacts;//初始勾选的联系人
    /**
     * addCheckedPhoneContact refuses any contact in this set, so an uncheckable staff member's
     * phone entry cannot be checked through a staff lookup.
     */
    private Set<PhoneContact> uncheckablePhoneContacts;//初始不可勾选的联系人
    //===============PickManager 是否处理联系人手机号模式 end==========================================//

    public static final int FLAG_SELF_UNCHECKABLE_AND_NOT_INCLUDE = 0; // 表示self自己是不可选，并且checkableIds没有self

    /**
     * Under this flag getCheckedStaffIdsIncludeSelf adds self to its result, and startPick takes
     * one slot from limit for self unless self already appears in the initial or uncheckable staff
     * lists.
     */
    public static final int FLAG_SELF_UNCHECKABLE_BUT_INCLUDE = 1; // 表示self是不可选，但是checkableIds包括self,例如全选按钮需要包括self

    public static final int FLAG_SELF_CHECKABLE = 2; // 表示self是可选，并且checkableIds包括self

    /**
     * Created lazily by getInstance and kept for the life of the process; sessions reuse it
     * through startPick and shutdownPick.
     */
    private static PickManager pickManager;

    /**
     * Receives the id whose status changed: a staff, group or organization id, the company id
     * after loadStaffPath, or null after bulk phone-contact changes.
     */
    public interface OnCheckStatusUpdateListener {
        public void onCheckStatusUpdate(String staffId);

    }

    /**
     * With no session started there is no cap until startPick replaces this value.
     */
    private PickManager() {
        limit = Integer.MAX_VALUE;
    }

    /**
     * Only the creation of the instance is synchronized; the session methods below take no lock,
     * and the asynchronous callbacks in this class run on the UI thread.
     */
    public synchronized static PickManager getInstance() {
        if (pickManager == null) {
            pickManager = new PickManager();
        }
        return pickManager;
    }

    /**
     * Opens a session: validates limit, starts the background loads, rebuilds every selection set
     * and stamps a new pickTag. Example with limit 10, three initial staff ids without self, one
     * initial group, no organizations and FLAG_SELF_UNCHECKABLE_BUT_INCLUDE, self absent from both
     * staff lists: limit becomes 10 - 1 for self = 9, then 9 - 4 = 5. Null lists count as empty.
     */
    public void startPick(List<String> initialCheckStaffIds, List<String> uncheckableIds,
                          List<String> initialCheckedGroupIds, List<String> uncheckableGroupIds,
                          List<String> initialCheckedOrgIds, List<String> uncheckableOrgIds,
                          int limit, int selfCheckFlag) {
        SLog.d("Teams-Log", TAG, "startPick()");
        // Zero or negative limits are rejected before any state is touched.
        if (limit < 1) {
            throw new IllegalArgumentException("limit must greater than 1");
        }
        // List sizes are summed as given, so a duplicated id in an initial list takes two slots
        // here.
        int sizeTemp = 0;
        if (initialCheckStaffIds != null) {
            sizeTemp = initialCheckStaffIds.size();
        }
        if (initialCheckedGroupIds != null) {
            sizeTemp += initialCheckedGroupIds.size();
        }
        if (initialCheckedOrgIds != null) {
            sizeTemp += initialCheckedOrgIds.size();
        }
        // Throws before any set is rebuilt, leaving the previous session's state untouched.
        if (sizeTemp > limit) {
            throw new IllegalArgumentException("allInitialCheckedIds.size() > limit");
        }

        // Loaded only when null, so a second startPick without shutdownPick in between keeps the
        // set from the earlier session; the callback is not tied to pickTag and replaces the whole
        // set whenever it returns.
        if (executiveIds == null) {
            executiveIds = new TreeSet<>();
            // 异步初始化执行本
            UserTask.getInstance().getAllExecutiveIds(new SimpleResultCallback<TreeSet<String>>() {
                @Override
                public void onSuccessOnUiThread(TreeSet<String> executiveList) {
                    SLog.d("Teams-Log", TAG, "getAllExecutiveIds:" + executiveList.size());
                    executiveIds = executiveList;
                }
            });
        }
        //初始化空部门

        if (zeroMemberInOrg == null) {
            // The set is loaded on a separate thread and swapped in on the main thread once it is
            // complete. getZeroMemberInOrg may therefore return an empty set right after startPick.
            final Set<String> placeholder = new TreeSet<>();
            zeroMemberInOrg = placeholder;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Set<String> loaded = new TreeSet<>();
                    // Both lookups run on the new thread, so the main thread is not held up while
                    // the sets are built.
                    loaded.addAll(CompanyTask.getInstance().getZeroMemberCompanySet());
                    loaded.addAll(OrganizationTask.getInstance().getZeroMemberDeptSet());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check keeps a late result from overwriting a set
                            // installed after this load began, or from reviving the field after
                            // shutdownPick has set it to null.
                            if (zeroMemberInOrg == placeholder) {
                                zeroMemberInOrg = loaded;
                            }
                        }
                    });
                }
            }).start();
        }

        // Ends up true when self is in the initial checked ids or the uncheckable ids; only then
        // does self not consume an extra slot of limit under FLAG_SELF_UNCHECKABLE_BUT_INCLUDE.
        boolean isUncheckableIdsHasSelf = false;
        selfId = CacheTask.getInstance().getAccount();

        checkedStaffIds = new HashSet<>();
        if (initialCheckStaffIds != null) {
            isUncheckableIdsHasSelf = initialCheckStaffIds.contains(selfId);
            this.initialCheckedStaffIds = new HashSet<>();
            this.initialCheckedStaffIds.addAll(initialCheckStaffIds);
            // Self is removed from the checked set for both non-checkable flags, while
            // initialCheckedStaffIds keeps it.
            if (initialCheckStaffIds != null && initialCheckStaffIds.size() > 0) {
                checkedStaffIds.addAll(initialCheckStaffIds);
                if (selfCheckFlag != FLAG_SELF_CHECKABLE && checkedStaffIds.contains(selfId)) {
                    checkedStaffIds.remove(selfId);
                }
            }

        } else if (initialCheckedStaffIds != null) {
            // With no initial list, the set left by an earlier session is emptied rather than
            // replaced, so getInitialCheckedStaffIds stays non-null once any session has supplied
            // initial ids.
            initialCheckedStaffIds.clear();
        }

        this.selfCheckFlag = selfCheckFlag;

        if (selfCheckFlag != FLAG_SELF_CHECKABLE && checkedStaffIds.contains(selfId)) {
            throw new IllegalArgumentException("self is not checkable, but in initialCheckedStaffIds");
        }

        checkedStaffPaths = new HashSet<>();
        uncheckableStaffIds = new HashSet<>();
        if (uncheckableIds != null) {
            uncheckableStaffIds.addAll(uncheckableIds);
            // Resolves staff info for the uncheckable ids asynchronously and only when
            // phone-contact mode is on.
            initUncheckablePhoneContacts(uncheckableStaffIds);
            if (uncheckableIds.contains(selfId)) {
                isUncheckableIdsHasSelf = true;
            }
        }
        // A checkable self may not also be uncheckable; this throws after the checked and
        // uncheckable sets have already been rebuilt.
        if (selfCheckFlag == FLAG_SELF_CHECKABLE) {
            if (uncheckableStaffIds.contains(selfId)) {
                throw new IllegalArgumentException("self is checkable, but in uncheckableStaffIds");
            }
        }
        uncheckableStaffPaths = new HashSet<>();
        this.limit = limit;
        // Putting self into the uncheckable set makes toCheckStaff ignore it and
        // getStaffCheckStatus report UN_CHECKABLE for it.
        if (selfCheckFlag != FLAG_SELF_CHECKABLE) {
            uncheckableStaffIds.add(selfId);
        }

        if (selfCheckFlag == FLAG_SELF_UNCHECKABLE_BUT_INCLUDE && !isUncheckableIdsHasSelf) {
            this.limit--;
        }

        //==================================通讯录选择-不全部勾选组织 start==========================================//
        checkedGroupIds = new HashSet<>();
        // Unlike organizations, initial groups go straight into checkedGroupIds, and unchecking
        // them needs no limit adjustment.
        if (initialCheckedGroupIds != null) {
            this.initialCheckedGroupIds = new HashSet<>();
            this.initialCheckedGroupIds.addAll(initialCheckedGroupIds);
            if (initialCheckedGroupIds != null && initialCheckedGroupIds.size() > 0) {
                checkedGroupIds.addAll(initialCheckedGroupIds);
            }

        } else if (this.initialCheckedGroupIds != null) {
            this.initialCheckedGroupIds.clear();
        }
        this.uncheckableGroupIds = new HashSet<>();
        if (uncheckableGroupIds != null) {
            this.uncheckableGroupIds.addAll(uncheckableGroupIds);
        }

        checkedOrganizationIds = new HashSet<>();
        // Initial organization ids are kept apart from checkedOrganizationIds, so
        // checkOrganization never gives their slots back to limit.
        if (initialCheckedOrgIds != null) {
            this.initialCheckedOrganizationIds = new HashSet<>();
            this.initialCheckedOrganizationIds.addAll(initialCheckedOrgIds);
        } else if (this.initialCheckedOrganizationIds != null) {
            this.initialCheckedOrganizationIds.clear();
        }
        uncheckableOrganizationIds = new HashSet<>();
        if (uncheckableOrgIds != null) {
            uncheckableOrganizationIds.addAll(uncheckableOrgIds);
        }
        // Every initial staff, group and organization id takes one slot, using the sum computed at
        // the top.
        this.limit = this.limit - sizeTemp;
        //==================================通讯录选择-不全部勾选组织 end==============================================//

        onCheckStatusUpdateListeners = new ArrayList<>();
        // A fresh timestamp makes callbacks still pending from earlier sessions fail their tag
        // comparison.
        pickTag = System.currentTimeMillis();
    }


    /**
     * Ends the session by dropping the selection sets, both listeners and the phone-contact state;
     * the initial staff, group and organization sets and limit are kept. checkOrganization,
     * getCheckedStaffIds and other readers use the sets without null checks, so they need a new
     * startPick first.
     */
    public void shutdownPick() {
        SLog.d("Teams-Log", TAG, "shutdownPick()");
        // With the tag at 0 every pending callback returns before touching the nulled sets.
        pickTag = 0;
        checkedStaffIds = null;
        checkedStaffPaths = null;
        uncheckableStaffIds = null;
        uncheckableStaffPaths = null;
        checkedGroupIds = null;
        uncheckableGroupIds = null;
        checkedOrganizationIds = null;
        uncheckableOrganizationIds = null;

        executiveIds = null;
        onCheckStatusUpdateListeners = null;
        pickStaffListener = null;
        // Because the main-thread swap compares against its own placeholder, a background load
        // still running after this line can no longer install its set.
        zeroMemberInOrg = null;
        checkedPhoneContacts = null;
        initialCheckedPhoneContacts = null;
        uncheckablePhoneContacts = null;
        withPhoneContactMode = false;
        pickType = CommonConstant.PickConst.PickType.COMMON;
    }

    public void setPickType(CommonConstant.PickConst.PickType pickType) {
        this.pickType = pickType;
    }

    public CommonConstant.PickConst.PickType getPickType() {
        return pickType;
    }

    /**
     * Ignored when no session is open, since the list exists only between startPick and
     * shutdownPick.
     */
    public void registerOnCheckStatusUpdateListener(OnCheckStatusUpdateListener onCheckStatusUpdateListener) {
        if (onCheckStatusUpdateListener == null || onCheckStatusUpdateListeners == null) {
            return;
        }
        WeakReference<OnCheckStatusUpdateListener> weakReference = new WeakReference<>(onCheckStatusUpdateListener);
        onCheckStatusUpdateListeners.add(weakReference);
    }

    /**
     * Matches by identity and removes every matching entry; entries whose referent has been
     * cleared stay in the list.
     */
    public void unRegisterOnCheckStatusUpdateListener(OnCheckStatusUpdateListener onCheckStatusUpdateListener) {
        if (onCheckStatusUpdateListener == null || onCheckStatusUpdateListeners == null) {
            return;
        }
        Iterator<WeakReference<OnCheckStatusUpdateListener>> iterator = onCheckStatusUpdateListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnCheckStatusUpdateListener> weakReference = iterator.next();
            if (weakReference.get() != null && weakReference.get() == onCheckStatusUpdateListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly for callbacks
     * to arrive.
     */
    public void setPickStaffListener(PickStaffListener pickStaffListener) {
        this.pickStaffListener = new WeakReference<>(pickStaffListener);
    }

    /**
     * The check is applied later, in the callback of the staff-path lookup, not before this method
     * returns.
     */
    public void checkStaff(final String id, final boolean checked) {
        toCheckStaff(id, checked);
    }

    public void checkGroup(final String id, final boolean checked) {
        toCheckGroup(id, checked);
    }

    /**
     * Runs synchronously and moves limit by one per organization. With limit 1: checking A leaves
     * 0; checking B then reports onPickStaffOverMaxLimit(0) and returns; unchecking A restores 1.
     * Re-checking an id already present or unchecking one that is absent leaves limit unchanged,
     * yet both listeners are still notified. Uncheckable organization ids are not tested here.
     */
    public void checkOrganization(final String id, final boolean checked) {
        if (!checked) {
            if (checkedOrganizationIds.contains(id)) {
                limit++;
                checkedOrganizationIds.remove(id);
            }
        } else {
            // Reports the current remaining count, which is 0 or below here, and skips both
            // notifications.
            if (limit <= 0) {
                if (pickStaffListener.get() != null) {
                    pickStaffListener.get().onPickStaffOverMaxLimit(limit);
                }
                return;
            }
            if (!checkedOrganizationIds.contains(id)) {
                limit--;
                checkedOrganizationIds.add(id);
            }
        }
        notifyCheckStatusUpdated(id);

        List<String> list = new ArrayList<>();
        list.add(id);
        if (pickStaffListener.get() != null) {
            pickStaffListener.get().onPickOrgnization(list, checked);
        }

    }

    /**
     * True for statuses where a tap should check the item; CHECKED, UN_CHECKABLE, DISABLED and
     * every other status give false.
     */
    public static boolean isToCheck(CheckStatus checkStatus) {
        return checkStatus == CheckStatus.PART_CHECKED || checkStatus == CheckStatus.PART_UNCHECKABLE || checkStatus == CheckStatus.UN_CHECKED;
    }

    /**
     * Builds the long summary of the selection from up to three localized pieces. Each branch
     * needs every count to be exactly zero or positive, so any negative count, or all three zero,
     * yields the empty string. Example: 3 people, 0 groups, 2 organizations match only the
     * people-and-organizations branch and give the contacts-count text followed by the
     * organization-count text.
     */
    public static String getPickTips(Context context, int checkedPersonCount, int checkedGroupCount, int checkedOrganizationCount) {
        String result = "";
        //只选择人员
        if (checkedGroupCount == 0 && checkedOrganizationCount == 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count, checkedPersonCount);
        }

        //只选择讨论组
        if (checkedGroupCount > 0 && checkedOrganizationCount == 0 && checkedPersonCount == 0) {
            result = context.getString(R.string.qf_txt_selected_only_group, checkedGroupCount);
        }

        //只选择组织
        if (checkedGroupCount == 0 && checkedOrganizationCount > 0 && checkedPersonCount == 0) {
            result = context.getString(R.string.qf_txt_selected_only_orgaization, checkedOrganizationCount);
        }

        //选择人员和讨论组
        if (checkedGroupCount > 0 && checkedOrganizationCount == 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count, checkedPersonCount) + context.getString(R.string.qf_txt_selected_groups_count, checkedGroupCount);
        }

        //选择讨论组和组织
        if (checkedGroupCount > 0 && checkedOrganizationCount > 0 && checkedPersonCount == 0) {
            // When groups are combined with organizations only, the group part uses the only-group
            // text rather than the groups-count text used next to people.
            result = context.getString(R.string.qf_txt_selected_only_group, checkedGroupCount) + context.getString(R.string.qf_txt_selected_organization_count, checkedOrganizationCount);
        }

        //选择人员和组织
        if (checkedGroupCount == 0 && checkedOrganizationCount > 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count, checkedPersonCount) + context.getString(R.string.qf_txt_selected_organization_count, checkedOrganizationCount);
        }

        //全部选择
        if (checkedGroupCount > 0 && checkedOrganizationCount > 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count, checkedPersonCount) + context.getString(R.string.qf_txt_selected_groups_count, checkedGroupCount) + context.getString(R.string.qf_txt_selected_organization_count, checkedOrganizationCount);
        }

        return result;
    }

    /**
     * Same branching as getPickTips, but every piece comes from the short resource variants.
     */
    public static String getPickTipsShort(Context context, int checkedPersonCount, int checkedGroupCount, int checkedOrganizationCount) {
        String result = "";
        //只选择人员
        if (checkedGroupCount == 0 && checkedOrganizationCount == 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count_s, checkedPersonCount);
        }

        //只选择讨论组
        if (checkedGroupCount > 0 && checkedOrganizationCount == 0 && checkedPersonCount == 0) {
            result = context.getString(R.string.qf_txt_selected_only_group_s, checkedGroupCount);
        }

        //只选择组织
        if (checkedGroupCount == 0 && checkedOrganizationCount > 0 && checkedPersonCount == 0) {
            result = context.getString(R.string.qf_txt_selected_only_orgaization_s, checkedOrganizationCount);
        }

        //选择人员和讨论组
        if (checkedGroupCount > 0 && checkedOrganizationCount == 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count_s, checkedPersonCount) + context.getString(R.string.qf_txt_selected_groups_count_s, checkedGroupCount);
        }

        //选择讨论组和组织
        if (checkedGroupCount > 0 && checkedOrganizationCount > 0 && checkedPersonCount == 0) {
            result = context.getString(R.string.qf_txt_selected_only_group_s, checkedGroupCount) + context.getString(R.string.qf_txt_selected_organization_count_s, checkedOrganizationCount);
        }

        //选择人员和组织
        if (checkedGroupCount == 0 && checkedOrganizationCount > 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count_s, checkedPersonCount) + context.getString(R.string.qf_txt_selected_organization_count_s, checkedOrganizationCount);
        }

        //全部选择
        if (checkedGroupCount > 0 && checkedOrganizationCount > 0 && checkedPersonCount > 0) {
            result = context.getString(R.string.qf_txt_selected_contacts_count_s, checkedPersonCount) + context.getString(R.string.qf_txt_selected_groups_count_s, checkedGroupCount) + context.getString(R.string.qf_txt_selected_organization_count_s, checkedOrganizationCount);
        }

        return result;
    }

    /**
     * Returns a copy; under FLAG_SELF_UNCHECKABLE_BUT_INCLUDE self is added even though
     * checkedStaffIds never holds it in that mode. Needs an open session, since the copy
     * constructor is given the field directly.
     */
    public Set<String> getCheckedStaffIdsIncludeSelf() {
        Set<String> staffIdsIncludeSelf = new HashSet<>(checkedStaffIds);
        if (selfCheckFlag == FLAG_SELF_UNCHECKABLE_BUT_INCLUDE) {
            staffIdsIncludeSelf.add(selfId);
        }
        return staffIdsIncludeSelf;
    }

    /**
     * The copy includes the initial staff ids, since startPick placed them in the checked set.
     */
    public Set<String> getCheckedStaffIds() {
        return new HashSet<>(checkedStaffIds);
    }

    /**
     * Returns the live set, which also holds self for the non-checkable flags; changes made by
     * callers affect later status checks.
     */
    public Set<String> getUncheckableStaffIds() {
        return uncheckableStaffIds;
    }

    /**
     * May return null if no session has supplied initial staff ids.
     */
    public Set<String> getInitialCheckedStaffIds() {
        return initialCheckedStaffIds;
    }

    /**
     * 获取选中的群列表
     */
    public Set<String> getCheckedGroupIds() {
        return new HashSet<>(checkedGroupIds);
    }

    public Set<String> getUncheckableGroupIds() {
        return uncheckableGroupIds;
    }

    public Set<String> getInitialCheckedGroupIds() {
        return initialCheckedGroupIds;
    }

    /**
     * Merges the session's checked organizations with the initial ones; never null, and empty when
     * neither set exists.
     */
    public Set<String> getCheckedOrganizationIds() {
        Set<String> orgnizationIds = new HashSet<>();
        if (checkedOrganizationIds != null) {
            orgnizationIds = new HashSet<>(checkedOrganizationIds);
        }
        if (initialCheckedOrganizationIds != null && initialCheckedOrganizationIds.size() > 0) {
            orgnizationIds.addAll(initialCheckedOrganizationIds);
        }
        return orgnizationIds;
    }


    /**
     * Replaces the staff selection and empties both path sets; does nothing outside a session.
     * limit is not adjusted and no listener is notified here, though in phone mode
     * addCheckedStaffList notifies once its lookup returns.
     */
    public void setCheckedStaffIds(Set<String> checkStaffIds) {
        if (checkedStaffIds == null) {
            return;
        }
        checkedStaffIds.clear();
        if (checkStaffIds != null) {
            addCheckedStaffList(checkStaffIds);
        }
        checkedStaffPaths.clear();
        uncheckableStaffPaths.clear();
    }

    //==================================通讯录选择-不全部勾选组织 start==========================================//

    public void setCheckedGroupIds(Set<String> checkGroupIds) {
        if (checkedGroupIds != null) {
            checkedGroupIds.clear();
            if (checkGroupIds != null) {
                addCheckedGroupList(checkGroupIds);
            }
        }

    }

    /**
     * Replaces the organization selection without adjusting limit, so limit reflects only what
     * checkOrganization added or removed.
     */
    public void setCheckedOrganizationIds(Set<String> checkOrganizationIds) {
        if (checkedOrganizationIds != null) {
            checkedOrganizationIds.clear();
            if (checkOrganizationIds != null) {
                addCheckedOgIdList(checkOrganizationIds);
            }
        }

    }

    //==================================通讯录选择-不全部勾选组织 end==========================================//

    public CheckStatus getStaffCheckStatus(String staffId) {
        // 这里判断顺序是有讲究的，要先判断是不是执行本，再判断是不是不可选，再判断是否选中了
        if (executiveIds != null && !IAM.granted(staffId, executiveIds.contains(staffId))) {
            // IAM.granted receives the id and whether it is in executiveIds; a false result yields
            // DISABLED before the uncheckable and checked sets are consulted.
            return CheckStatus.DISABLED;
        }

        // Self under a non-checkable flag lands here, because startPick added it to the
        // uncheckable set.
        if (uncheckableStaffIds != null && uncheckableStaffIds.contains(staffId)) {
            return CheckStatus.UN_CHECKABLE;
        }

        if (checkedStaffIds != null && checkedStaffIds.contains(staffId)) {
            return CheckStatus.CHECKED;
        }

        return CheckStatus.UN_CHECKED;
    }

    /**
     * Uncheckable takes precedence, so a group in both sets reports UN_CHECKABLE.
     */
    public CheckStatus getGroupCheckStatus(String groupId) {
        if (uncheckableGroupIds != null && uncheckableGroupIds.contains(groupId)) {
            return CheckStatus.UN_CHECKABLE;
        }

        if (checkedGroupIds != null && checkedGroupIds.contains(groupId)) {
            return CheckStatus.CHECKED;
        }

        return CheckStatus.UN_CHECKED;
    }

    /**
     * Initial organization ids are kept apart from checkedOrganizationIds, so they report
     * UN_CHECKED here unless they were checked during the session.
     */
    public CheckStatus getOrgnizationCheckStatus(String organizationId) {
        if (uncheckableOrganizationIds != null && uncheckableOrganizationIds.contains(organizationId)) {
            return CheckStatus.UN_CHECKABLE;
        }

        if (checkedOrganizationIds != null && checkedOrganizationIds.contains(organizationId)) {
            return CheckStatus.CHECKED;
        }

        return CheckStatus.UN_CHECKED;
    }

    /**
     * Removes the uncheckable ids from the caller's set in place, then tests the rest. A null or
     * empty set, or one made only of uncheckable ids, gives true. Needs an open session, since
     * both fields are used directly.
     */
    public boolean isAllCheckedIgnoreUncheckable(Set<String> staffIds) {
        if (staffIds != null && !staffIds.isEmpty()) {
            staffIds.removeAll(uncheckableStaffIds);
            return checkedStaffIds.containsAll(staffIds);
        } else {
            return true;
        }
    }

    /**
     * Classifies a group of staff by how many are checked and how many uncheckable. Example with
     * four ids, two checked and one uncheckable: total 3 is below 4 and checkedCount is positive,
     * so PART_CHECKED. With three ids, none checked and one uncheckable: PART_UNCHECKABLE. An
     * empty list gives CHECKED, since both counts equal the size 0. Duplicate ids are counted each
     * time they appear.
     */
    public CheckStatus getTempMemberCheckStatus(ArrayList<String> staffIds) {
        int checkedCount = 0;
        int uncheckableCount = 0;

        for (String staffId : staffIds) {
            if (checkedStaffIds.contains(staffId)) {
                checkedCount++;
            }
        }

        for (String staffId : staffIds) {
            if (uncheckableStaffIds != null && uncheckableStaffIds.contains(staffId)) {
                uncheckableCount++;
            }
        }
        CheckStatus checkStatus = CheckStatus.UN_CHECKED;

        // If an id is both checked and uncheckable, total can exceed the size; neither branch
        // matches then and the result stays UN_CHECKED.
        int totalNum = checkedCount + uncheckableCount;
        if (totalNum == staffIds.size()) {
            if (checkedCount == staffIds.size()) {
                checkStatus = CheckStatus.CHECKED;
            } else if (checkedCount > 0) {
                checkStatus = CheckStatus.PART_CHECKED;
            } else {
                if (uncheckableCount == staffIds.size()) {
                    checkStatus = CheckStatus.UN_CHECKABLE;
                } else if (uncheckableCount > 0) {
                    checkStatus = CheckStatus.UN_CHECKABLE;
                } else {
                    checkStatus = CheckStatus.UN_CHECKED;
                }
            }
        } else if (totalNum < staffIds.size()) {
            if (checkedCount > 0) {
                checkStatus = CheckStatus.PART_CHECKED;
            } else if (uncheckableCount > 0) {
                checkStatus = CheckStatus.PART_UNCHECKABLE;
            } else {
                checkStatus = CheckStatus.UN_CHECKED;
            }
        }
        return checkStatus;

    }

    /**
     * Applies a group check synchronously; uncheckable groups are ignored and no limit is enforced
     * for groups. Without setPickStaffListener having run, it only logs and leaves the selection
     * unchanged.
     */
    private void toCheckGroup(final String id, final boolean checked) {
        if ((uncheckableGroupIds != null && uncheckableGroupIds.contains(id))) {
            return;
        }
        if (pickStaffListener == null) {
            SLog.d("Teams-Log", TAG, "pickStaffListener must not be null");
            return;
        }
        if (checked) {
            addCheckedGroupId(id);
        } else {
            removeCheckedGroupId(id);
        }
        notifyCheckStatusUpdated(id);
        List<String> groupList = new ArrayList<>();
        groupList.add(id);
        if (pickStaffListener.get() != null) {
            pickStaffListener.get().onPickGroup(groupList, checked);
        }
    }

    /**
     * Fetches the staff member's paths first and applies the check in the callback, after testing
     * the session tag and the capacity. Uncheckable ids are ignored, and nothing happens if
     * setPickStaffListener was never called.
     */
    private void toCheckStaff(final String id, final boolean checked) {
        if ((uncheckableStaffIds != null && uncheckableStaffIds.contains(id))) {
            return;
        }
        if (pickStaffListener == null) {
            SLog.d("Teams-Log", TAG, "pickStaffListener must not be null");
            return;
        }
        // Captured before the asynchronous call so a result that arrives after shutdownPick or a
        // new startPick is discarded.
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(id,
                new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
                    @Override
                    public void onSuccessOnUiThread(java.util.List<OrganizationStaffMemberPath> staffMemberList) {
                        if (pickTag == 0 || requestTag != pickTag) {
                            return;
                        }
                        SLog.d("Teams-Log", TAG, "===checked=" + checked + ";id=" + id);
                        if (checked) {
                            // In phone mode the count is the combined staff and unmatched
                            // phone-contact list plus the new item, and that count, not limit, is
                            // reported.
                            if (withPhoneContactMode) {
                                int size = getCheckedContactsAndPhones().size() + 1;
                                if (size > limit) {
                                    if (pickStaffListener.get() != null) {
                                        pickStaffListener.get().onPickStaffOverMaxLimit(size);
                                    }
                                    return;
                                }
                            } else {
                                int initialSize = 0;
                                // Initial staff ids are already in checkedStaffIds and already
                                // taken from limit, so they are left out of the checked count
                                // for this comparison. Self, kept out of checkedStaffIds, still
                                // holds its slot under FLAG_SELF_UNCHECKABLE_BUT_INCLUDE.
                                if (initialCheckedStaffIds != null) {
                                    initialSize = initialCheckedStaffIds.size();
                                    if (selfCheckFlag == FLAG_SELF_UNCHECKABLE_BUT_INCLUDE
                                            && initialCheckedStaffIds.contains(selfId)) {
                                        initialSize--;
                                    }
                                }
                                // Example: startPick with limit 10, two initial staff ids and
                                // FLAG_SELF_CHECKABLE leaves limit 8 and two checked ids; checking
                                // proceeds while size - 2 < 8, so at most ten staff ids end up
                                // checked in total.
                                if (checkedStaffIds.size() - initialSize >= limit) {
                                    if (pickStaffListener.get() != null) {
                                        pickStaffListener.get().onPickStaffOverMaxLimit(
                                                limit);
                                    }
                                    return;
                                }
                            }

                            // The id is added once for each granted path, which the set collapses
                            // to one entry; if no path is granted the id stays unchecked, yet both
                            // listeners are still notified.
                            if (staffMemberList != null && !staffMemberList.isEmpty()) {
                                for (OrganizationStaffMemberPath staffMember : staffMemberList) {
                                    if (IAM.granted(staffMember.getId(),
                                            staffMember.isExecutive())) {
                                        addCheckedStaffId(id);//添加选择人
                                        checkedStaffPaths.add(staffMember);
                                    }
                                }
                            } else {
                                addCheckedStaffId(id);
                            }
                        } else {
                            // Goes through removeCheckedStaffId so the matching phone contact is
                            // also dropped in phone mode.
                            removeCheckedStaffId(id);
                            checkedStaffPaths.removeAll(staffMemberList);
                        }

                        notifyCheckStatusUpdated(id);

                        List<String> staffList = new ArrayList<>();
                        staffList.add(id);
                        if (pickStaffListener.get() != null) {
                            pickStaffListener.get().onPickStaff(staffList, checked);
                        }
                    }
                });
    }


    /**
     * Mirrors toCheckStaff for staff found through a phone number, but skips the capacity check
     * and writes checkedStaffIds directly, so the staff-info lookup that addCheckedStaffId makes
     * in phone mode is not started again.
     */
    private void toCheckStaffSyncByPhoneContact(final String id, final boolean checked) {
        if ((uncheckableStaffIds != null && uncheckableStaffIds.contains(id))) {
            return;
        }
        if (pickStaffListener == null) {
            SLog.d("Teams-Log", TAG, "pickStaffListener must not be null");
            return;
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(id,
                new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
                    @Override
                    public void onSuccessOnUiThread(java.util.List<OrganizationStaffMemberPath> staffMemberList) {
                        if (pickTag == 0 || requestTag != pickTag) {
                            return;
                        }
                        if (checked) {
                            if (staffMemberList != null && !staffMemberList.isEmpty()) {
                                for (OrganizationStaffMemberPath staffMember : staffMemberList) {
                                    if (IAM.granted(staffMember.getId(),
                                            staffMember.isExecutive())) {
                                        checkedStaffIds.add(id);
                                        checkedStaffPaths.add(staffMember);
                                    }
                                }
                            } else {
                                checkedStaffIds.add(id);
                            }

                        } else {
                            checkedStaffIds.remove(id);
                            checkedStaffPaths.removeAll(staffMemberList);
                        }
                        notifyCheckStatusUpdated(id);
                        List<String> staffList = new ArrayList<>();
                        staffList.add(id);
                        if (pickStaffListener.get() != null) {
                            pickStaffListener.get().onPickStaff(staffList, checked);
                        }
                    }
                });
    }

    /**
     * Fetches paths for a company's checked and uncheckable staff in one call and sorts them into
     * the two path sets. The parameter named checkedStaffIds hides the field, so the sorting at
     * the callback uses the collection passed in, not the session's checked set.
     */
    private void loadStaffPath(final String companyId, final Collection<String> checkedStaffIds,
                               final Collection<String> uncheckableIds) {
        final List<String> allStaffIds = new ArrayList<>();
        if (checkedStaffIds != null) {
            allStaffIds.addAll(checkedStaffIds);
        }
        if (uncheckableIds != null) {
            allStaffIds.addAll(uncheckableIds);
        }
        if (allStaffIds.isEmpty()) {
            return;
        }
        final long requestTag = pickTag;

        OrganizationTask.getInstance().getStaffPathsInOrganization(companyId, allStaffIds, null, 0,
                new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
                    @Override
                    public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMembers) {
                        // Besides the tag check, the sets are tested because executiveIds and the
                        // path sets may be null after shutdownPick.
                        if (pickTag == 0 || requestTag != pickTag || executiveIds == null ||
                                checkedStaffPaths == null || uncheckableStaffPaths == null) {
                            return;
                        }

                        for (OrganizationStaffMemberPath staffMember : organizationStaffMembers) {
                            // The executive flag comes from executiveIds as it stands when the
                            // callback runs, which may still be the empty set from startPick.
                            staffMember.setExecutive(executiveIds.contains(staffMember.getId()));
                            if (checkedStaffIds.contains(staffMember.getId())) {
                                checkedStaffPaths.add(staffMember);
                            } else {
                                uncheckableStaffPaths.add(staffMember);
                            }
                        }
                        // Listeners receive the company id, not the individual staff ids.
                        notifyCheckStatusUpdated(companyId);
                    }
                });
    }

    /**
     * Calls every listener whose referent is still alive; cleared references are skipped but kept
     * in the list. Does nothing outside a session.
     */
    private void notifyCheckStatusUpdated(String id) {
        if (onCheckStatusUpdateListeners != null) {

            for (WeakReference<OnCheckStatusUpdateListener> weakCheckStatusUpdateListener : onCheckStatusUpdateListeners) {
                if (weakCheckStatusUpdateListener.get() != null) {
                    weakCheckStatusUpdateListener.get().onCheckStatusUpdate(id);
                }
            }
        }
    }

//==================================通讯录选择-不全部勾选组织 start==========================================//

    /**
     * 添加选择人
     */
    public void addCheckedStaffId(String id) {
        // Adds the id without any capacity or uncheckable test. In phone mode the staff info is
        // fetched and turned into a checked phone contact later, and no notification is sent here.
        checkedStaffIds.add(id);
        if (withPhoneContactMode) {
            final long requestTag = pickTag;
            UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (pickTag == 0 || requestTag != pickTag) {
                        return;
                    }
                    if (staffInfo != null) {
                        addCheckedPhoneContact(converByStaffInfo(staffInfo));
                    }
                }
            });
        }
    }


    /**
     * In phone mode the matching phone contact is removed later and the listeners are notified
     * only then; otherwise this method sends no notification itself.
     */
    private void removeCheckedStaffId(String id) {
        checkedStaffIds.remove(id);
        if (withPhoneContactMode) {
            final long finalTag = pickTag;
            UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (pickTag == 0 || finalTag != pickTag) {
                        return;
                    }
                    if (staffInfo != null) {
                        PhoneContact phoneContact = converByStaffInfo(staffInfo);
                        checkedPhoneContacts.remove(phoneContact);
                        notifyCheckStatusUpdated(id);
                    }

                }
            });

        }
    }

    /**
     * Bulk form of addCheckedStaffId; in phone mode it fetches all staff info in one call and
     * notifies once with a null id.
     */
    public void addCheckedStaffList(Set<String> staffIds) {
        checkedStaffIds.addAll(staffIds);
        if (withPhoneContactMode) {
            final long finalTag = pickTag;
            UserTask.getInstance().getStaffInfoList(new ArrayList<>(staffIds), new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                    if (pickTag == 0 || finalTag != pickTag) {
                        return;
                    }
                    if (staffInfoList != null && staffInfoList.size() != 0) {
                        for (StaffInfo info : staffInfoList) {
                            addCheckedPhoneContact(converByStaffInfo(info));
                        }
                        notifyCheckStatusUpdated(null);
                    }
                }
            });
        }
    }

    /**
     * Group and organization helpers below change only their set: no limit, uncheckable test or
     * notification.
     */
    public void addCheckedGroupId(String id) {
        checkedGroupIds.add(id);
    }

    public void removeCheckedGroupId(String id) {
        checkedGroupIds.remove(id);
    }

    public void addCheckedGroupList(Set<String> ogIds) {
        checkedGroupIds.addAll(ogIds);
    }

    /**
     * Does not adjust limit, unlike checkOrganization.
     */
    public void addCheckedOgIdList(Set<String> ogIds) {
        checkedOrganizationIds.addAll(ogIds);
    }

    public void removeCheckedOgId(String id) {
        checkedOrganizationIds.remove(id);
    }

    /**
     * Membership uses PhoneContact's equals and hashCode; contacts in the uncheckable set are
     * never added.
     */
    private void addCheckedPhoneContact(PhoneContact phoneContact) {
        if (!uncheckablePhoneContacts.contains(phoneContact) && !checkedPhoneContacts.contains(phoneContact)) {
            checkedPhoneContacts.add(phoneContact);
        }
    }

    private void addUnCheckablePhoneContact(PhoneContact phoneContact) {
        if (!uncheckablePhoneContacts.contains(phoneContact)) {
            uncheckablePhoneContacts.add(phoneContact);
        }
    }

    //==================================通讯录选择-不全部勾选组织 end============================================//


    private PhoneContact converByStaffInfo(StaffInfo staffInfo) {
        // The staff mobile becomes the phone number, which getCheckedContactsAndPhones later
        // matches against checked contacts by suffix.
        PhoneContact phoneContact = new PhoneContact();
        phoneContact.setDisplayName(staffInfo.getName());
        phoneContact.setPhotoUri(staffInfo.getPortraitUrl());
        phoneContact.setPhoneNum(staffInfo.getMobile());
        phoneContact.setUserId(staffInfo.getUserId());
        return phoneContact;
    }

    /**
     * Updates the phone-contact selection at once, then looks the number up and, if it belongs to
     * a staff member, checks or unchecks that staff id too. The capacity check applies only when
     * checking, and does nothing outside phone mode.
     */
    public void toCheckPhoneContact(PhoneContact phoneContact, boolean toCheck) {
        if (withPhoneContactMode) {
            if (isOverMaxWithPhone(1) && toCheck) {
                if (pickStaffListener.get() != null) {
                    pickStaffListener.get().onPickStaffOverMaxLimit(limit);
                }
                return;
            }
            if (toCheck) {
                checkedPhoneContacts.add(phoneContact);
            } else {
                checkedPhoneContacts.remove(phoneContact);
            }
            // Notified with null before the staff lookup, so the contact list refreshes even if no
            // staff member matches.
            notifyCheckStatusUpdated(null);
            final long requestTag = pickTag;

            UserTask.getInstance().getStaffInfoByPhoneNumber(phoneContact.getPhoneNum(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (pickTag == 0 || requestTag != pickTag) {
                        return;
                    }

                    if (staffInfo != null) {//该手机号对应员工时，同步勾选员工
                        toCheckStaffSyncByPhoneContact(staffInfo.getUserId(), toCheck);
                    }
                }
            });
        }
    }


    /**
     * Example with limit 5: four items already counted plus one new gives 5, which is not over;
     * plus two gives 6, which is over.
     */
    private boolean isOverMaxWithPhone(int newItemCount) {
        List list = getCheckedContactsAndPhones();
        int currentSelected = list.size();
        if (currentSelected + newItemCount > limit) {
            return true;
        }
        return false;
    }

    /**
     * All-or-nothing: if the whole list does not fit, nothing is added and currentSelected + 1 is
     * reported. Only checks, never unchecks; every staff member found by number is then checked
     * without a further capacity test.
     */
    public void toCheckPhoneContactList(List<PhoneContact> phoneContactList) {
        if (withPhoneContactMode) {
            List list = getCheckedContactsAndPhones();
            int currentSelected = list.size();
            if (currentSelected + phoneContactList.size() > limit) {
                if (pickStaffListener.get() != null) {
                    pickStaffListener.get().onPickStaffOverMaxLimit(currentSelected + 1);
                }
                return;
            }
            checkedPhoneContacts.addAll(phoneContactList);
            notifyCheckStatusUpdated(null);
            ArrayList<String> phoneNums = new ArrayList<>();
            for (PhoneContact phoneContact : phoneContactList) {
                phoneNums.add(phoneContact.getPhoneNum());
            }
            final long requestTag = pickTag;

            UserTask.getInstance().getStaffInfoListByPhoneNumber(phoneNums, new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                    if (pickTag == 0 || requestTag != pickTag) {
                        return;
                    }

                    if (staffInfos != null && staffInfos.size() != 0) {
                        for (StaffInfo staffInfo : staffInfos) {
                            toCheckStaffSyncByPhoneContact(staffInfo.getUserId(), true);
                        }
                    }

                }
            });

        }
    }


    /**
     * Fetches staff info for the uncheckable ids and records them as uncheckable phone contacts so
     * addCheckedPhoneContact refuses them; does nothing outside phone mode.
     */
    private void initUncheckablePhoneContacts(Set<String> staffIds) {
        if (withPhoneContactMode) {
            final long finalTag = pickTag;
            UserTask.getInstance().getStaffInfoList(new ArrayList<>(staffIds), new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                    if (pickTag == 0 || finalTag != pickTag) {
                        return;
                    }
                    if (staffInfoList != null && staffInfoList.size() != 0) {
                        for (StaffInfo info : staffInfoList) {
                            addUnCheckablePhoneContact(converByStaffInfo(info));
                        }
                        notifyCheckStatusUpdated(null);
                    }
                }
            });
        }
    }

    /**
     * Combines checked staff read synchronously from the local database with checked phone
     * contacts whose number does not end with any of those staff members' mobiles. Example: a
     * contact whose number is a staff member's mobile with a country prefix in front is dropped,
     * because it ends with that mobile. Staff come first in the result, then the remaining
     * contacts. Returns null outside phone mode.
     */
    public List<Object> getCheckedContactsAndPhones() {
        if (!withPhoneContactMode) {
            return null;
        }
        // 已选员工加上手机号不属于这些员工的已选手机联系人
        List<StaffInfo> staffInfos = UserTask.getInstance().getStaffInfoListFromDB(new ArrayList<String>(getCheckedStaffIds()));
        List<Object> contactsList = new ArrayList<>();
        ArrayList<PhoneContact> phoneContactsTemp = new ArrayList<>(checkedPhoneContacts);
        for (StaffInfo staffInfo : staffInfos) {
            contactsList.add(staffInfo);
            String mobile = staffInfo.getMobile();
            Iterator<PhoneContact> iterator = phoneContactsTemp.iterator();
            while (iterator.hasNext()) {
                PhoneContact phoneContact = iterator.next();
                if (phoneContact.getPhoneNum().endsWith(mobile)) {
                    iterator.remove();
                }

            }

        }
        contactsList.addAll(phoneContactsTemp);
        return contactsList;
    }

    //获取非Staff手机号
    public ArrayList<PhoneContact> getCheckedContaceExcludeStaff() {
        if (!withPhoneContactMode) {
            return null;
        }
        ArrayList<PhoneContact> excludeStaffContatcs = new ArrayList<>();
        List<Object> allCheckedContacts = getCheckedContactsAndPhones();
        for (Object object : allCheckedContacts) {
            if (object instanceof PhoneContact) {
                excludeStaffContatcs.add((PhoneContact) object);
            }
        }
        return excludeStaffContatcs;
    }

    /**
     * Returns a copy, or null when no phone-contact set exists.
     */
    public List<PhoneContact> getCheckedPhoneContacts() {
        if (checkedPhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(checkedPhoneContacts);
    }

    public List<PhoneContact> getInitialCheckedPhoneContacts() {
        if (initialCheckedPhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(initialCheckedPhoneContacts);
    }

    public List<PhoneContact> getUncheckablePhoneContacts() {
        if (uncheckablePhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(uncheckablePhoneContacts);
    }

    /**
     * Returns the live set, which stays the empty placeholder until the background load finishes,
     * and null after shutdownPick.
     */
    public Set<String> getZeroMemberInOrg() {
        return zeroMemberInOrg;
    }

    /**
     * Unchecks a group and notifies, skipping uncheckable groups and closed sessions.
     */
    private void removeCheckedGroup(String groupId) {
        if ((uncheckableGroupIds != null && uncheckableGroupIds.contains(groupId)) || pickTag == 0) {
            return;
        }
        removeCheckedGroupId(groupId);
        notifyCheckStatusUpdated(groupId);
    }

    private void removeCheckedOg(String ogId) {
        if ((uncheckableOrganizationIds != null && uncheckableOrganizationIds.contains(ogId)) || pickTag == 0) {
            return;
        }
        removeCheckedOgId(ogId);
        notifyCheckStatusUpdated(ogId);
    }

    /**
     * Same staff removal as the unchecked branch of toCheckStaff, but only the check-status
     * listeners are notified, not the PickStaffListener.
     */
    private void removeCheckedStaff(final String staffId) {
        if ((uncheckableStaffIds != null && uncheckableStaffIds.contains(staffId))) {
            return;
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(staffId, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberStructs) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                removeCheckedStaffId(staffId);
                checkedStaffPaths.removeAll(organizationStaffMemberStructs);
                notifyCheckStatusUpdated(staffId);
                List<String> staffList = new ArrayList<>();
                staffList.add(staffId);
            }
        });
    }

    /**
     * Needs executiveIds to exist, so it must run between startPick and shutdownPick; it also
     * returns true while the asynchronous load is still pending.
     */
    public boolean isExecutiveIdsEmpty() {
        return executiveIds.isEmpty();
    }

    /**
     * Empties every set in place but keeps the objects, pickTag, limit, selfCheckFlag and
     * listeners, so pending callbacks of the current session still apply. Because startPick
     * reloads executiveIds and zeroMemberInOrg only when they are null, a startPick after clear
     * without shutdownPick keeps them empty.
     */
    public void clear() {
        if (checkedStaffIds != null) {
            checkedStaffIds.clear();
        }
        if (checkedStaffPaths != null) {
            checkedStaffPaths.clear();
        }
        if (checkedPhoneContacts != null) {
            checkedPhoneContacts.clear();
        }
        if (initialCheckedPhoneContacts != null) {
            initialCheckedPhoneContacts.clear();
        }
        if (uncheckableStaffPaths != null) {
            uncheckableStaffPaths.clear();
        }
        if (executiveIds != null) {
            executiveIds.clear();
        }
        // This empties the placeholder only; a background load still running keeps the same
        // identity in its check and will still swap in its loaded set.
        if (zeroMemberInOrg != null) {
            zeroMemberInOrg.clear();
        }
        if (uncheckablePhoneContacts != null) {
            uncheckablePhoneContacts.clear();
        }
        if (uncheckableStaffIds != null) {
            uncheckableStaffIds.clear();
        }
        if (initialCheckedStaffIds != null) {
            initialCheckedStaffIds.clear();
        }

        if (checkedGroupIds != null) {
            checkedGroupIds.clear();
        }
        if (uncheckableGroupIds != null) {
            uncheckableGroupIds.clear();
        }
        if (initialCheckedGroupIds != null) {
            initialCheckedGroupIds.clear();
        }
        if (checkedOrganizationIds != null) {
            checkedOrganizationIds.clear();
        }
        if (uncheckableOrganizationIds != null) {
            uncheckableOrganizationIds.clear();
        }
        if (initialCheckedOrganizationIds != null) {
            initialCheckedOrganizationIds.clear();
        }
        pickType = CommonConstant.PickConst.PickType.COMMON;
    }
}
