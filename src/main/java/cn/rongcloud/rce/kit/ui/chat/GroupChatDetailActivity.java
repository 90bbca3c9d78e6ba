/*
 * Shows and edits the settings of the group conversation named by targetId: a header with name,
 * portrait, company subtitle and type tag, a row of member avatars with invite and remove buttons,
 * a favourite switch and entries to other group screens. createApp binds views, restores
 * portrait-upload state and loads the group from the user data cache. configViewWithGroupInfo then
 * sets the manager and authority flags that decide which buttons and click handlers exist. Later
 * changes arrive from child screens through onActivityResult, from EventBus events and from a
 * conversation-state observer, and all of them re-render the same views. On back, setBackResult
 * reports a changed title or member count to the caller.
 */
package cn.rongcloud.rce.kit.ui.chat;

import cn.rongcloud.common.IntentRequestCode;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.group.ChangeGroupNameActivity;
import cn.rongcloud.group.ConversationMessageSearchActivity;
import cn.rongcloud.group.GroupManagementActivity;
import cn.rongcloud.group.GroupNoticeActivity;
import cn.rongcloud.group.search.activities.GroupMemberListEditActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.camera.FileUtil;
import cn.rongcloud.select.SelectStaffActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.RadiusPendantView;

import com.brivario.teams.qrcode.QRCodeGenerateActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.brivario.teamslib.config.CommonExtendDataUtil;
import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.common.FileUtils;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.ConversationInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupInviteInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Group-specific settings screen built on ChatDetailActivity. It is the listener for the favourite
 * switch through onCheckedChanged, and for its rows through onNoDoubleClick, which passes every
 * click on to the parent's handler afterwards.
 */
public class GroupChatDetailActivity extends ChatDetailActivity
    implements CompoundButton.OnCheckedChangeListener, NoDoubleClickListener {
  private static final String TAG = "GroupChatDetailActivity";

  /**
   * Bundle key for the portrait authority flag. onSaveInstanceState writes it and createApp reads
   * it back, so that a recreated screen can rebuild the upload helper before the group info
   * reloads.
   */
  public static final String HAVE_UPLOAD_PORTRAIT_AUTHORITY = "HAVE_UPLOAD_PORTRAIT_AUTHORITY";
  /**
   * Bundle key for the upload helper's pending file URI, stored as a string. It is written only
   * when the URI is non-null and non-empty.
   */
  public static final String UPLOAD_URI = "UPLOAD_URI";

  private static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;

  /**
   * Created only in initUploadPortrait, so it stays null for users without portrait authority.
   * editPortraitOperate, onSaveInstanceState and uploadLocalPhoto all check it for null before
   * use.
   */
  private UploadPortraitUtil uploadPortrait;
  /**
   * Created when request code 2 comes back in onActivityResult. The upload failure callback and
   * the server callbacks in updateGroupPortrait and restoreGroupPortrait dismiss it when it is
   * non-null.
   */
  private LoadingDialog updatePortraitLoading;

  private ImageView groupPortraitImageView;
  private ListItemTextView livGroupName;
  private TextView livGroupMembers;
  private LinearLayout groupMemberContainer;
  /**
   * The portrait URL or local URI shown last. It is handed to the photo edit dialog and to the QR
   * code screen, so it must follow every portrait change.
   */
  private String groupPortraitUrl;
  private String groupName; // 群组名称
  private ListItemTextView livGroupAdmin; // 群管理员
  /**
   * Recomputed on every call to updateGroupMemberListUI. It is the number of avatar slots left
   * after the invite and remove buttons, and it shrinks further when a shown member has a pendant.
   */
  private int displayGroupMemberCount;
  /**
   * True only when the current user id equals the group's manager id. setGroupManager sets it, and
   * it controls the remove button, the slot count and group name editing.
   */
  private boolean isAdministrator = false;
  private boolean haveUpdatePortraitAuthority = false; // 是否有更新群组头像的权限， 默认为false
  private Button btnQuitGroup;
  private ListItemTextView itvGroupNotice;
  /**
   * Set when a new group name comes back from the rename screen. setBackResult reads it to return
   * the title.
   */
  private boolean chatTitleChanged = false;
  /**
   * Set after members are added directly or after the member edit screen returns OK. setBackResult
   * reads it to return the member count.
   */
  private boolean memberCountChanged = false;
  private TextView departmentType;
  /**
   * True for every group type other than CUSTOM. It hides the quit button and the favourite
   * switch, and it makes the name read-only for users who are not the manager.
   */
  private boolean isOfficialGroup; // 是否为平台群
  private boolean isDepartmentGroup; // 是否为部门群
  /**
   * The same list object that initGroupMemberContainer sorted, so later in-place changes by
   * sortGroupMemberInfos also show up here. The invite button builds its excluded ids from this
   * list.
   */
  private List<GroupMemberInfo> groupMembers = new ArrayList<>();
  /**
   * Member ids in sorted member order, rebuilt on each initGroupMemberContainer call.
   * onActivityResult uses it to reject a selection equal to the current members and to work out
   * which ids are new.
   */
  private List<String> groupMemberIds = new ArrayList<>();

  private IconBackgroundView ivQrCode; // 群二维码
  private LinearLayout layoutUserBasicInfo;
  private LinearLayout layoutGroupManage;

  private TextView userNameTextView; // 群聊用户名
  private TextView subNameTextView; // 群聊副标题
  private ListItemSwitchButton saveToContact;

  /**
   * Kept in a field so that onDestroy can remove the same instance that addConversationInfoChanged
   * registered.
   */
  private ConversationTask.ConversationStateChangedObserver observer;
  /**
   * Last known member count. It is written from groupInfo in several places and read by
   * setBackResult and by the QR code intent.
   */
  private int memberCount;
  /**
   * Assigned only in configViewWithGroupInfo, so it is null until the first cache load finishes.
   * The QR click check and confirmDeleteGroupPortrait depend on it, and the latter changes its
   * portrait field in place.
   */
  private GroupInfo mGroupInfo;

  @Override
  protected void createApp(Bundle savedInstanceState){
      super.createApp(savedInstanceState);
      // Registered here and unregistered in onDestroy. The @Subscribe handlers below run on the
      // main thread and touch the views bound in setUpView.
      EventBus.getDefault().register(this);
      setContentView(R.layout.rce_activity_group_chat_detail);
      // Must run before the restore block, because initUploadPortrait attaches its click listener
      // to groupPortraitImageView, which setUpView binds.
      setUpView();
      // After recreation, this rebuilds the upload helper if authority was saved, then puts back
      // the upload file URI saved in onSaveInstanceState.
      if (savedInstanceState != null) {
          haveUpdatePortraitAuthority = savedInstanceState.getBoolean(HAVE_UPLOAD_PORTRAIT_AUTHORITY);
          if (haveUpdatePortraitAuthority) {
              initUploadPortrait();
          }
          String uriStr = savedInstanceState.getString(UPLOAD_URI);
          if (!TextUtils.isEmpty(uriStr)) {
              Uri uri = Uri.parse(uriStr);
              uploadPortrait.setUploadFileUri(uri);
          }
      }
      initCommonView();
      // Loads the group asynchronously. The member row, the authority flags and mGroupInfo are
      // only in place once its callback has run.
      initGroupInfo();
      addConversationInfoChanged();
      // The switch listener is attached only after setCheckedImmediately applies the stored
      // favourite state. This way, showing the initial value does not call onCheckedChanged, which
      // would add or delete the favourite again.
      GroupTask.getInstance().isFavGroup(targetId, new SimpleResultCallback<Boolean>() {
          @Override
          public void onSuccessOnUiThread(Boolean isFav) {
              saveToContact.setCheckedImmediately(isFav);
              saveToContact.setSwitchButtonChangedListener(GroupChatDetailActivity.this);
          }
      });
  }

@Override
  protected void onSaveInstanceState(Bundle outState){
      // The upload URI is saved only when the helper exists and the URI string is non-empty. The
      // authority flag is always saved, so createApp knows whether to rebuild the helper.
      if (uploadPortrait != null) {
          Uri uri = uploadPortrait.getUploadFileUri();
          if (uri != null) {
              String str = uri.toString();
              if (!TextUtils.isEmpty(str)) {
                  outState.putString(UPLOAD_URI, uri.toString());
              }
          }
      }
      outState.putBoolean(HAVE_UPLOAD_PORTRAIT_AUTHORITY, haveUpdatePortraitAuthority);
      super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreateActionBar(BaseActivity.ActionBar actionBar){
      super.onCreateActionBar(actionBar);
      // Replaces the title that the parent class sets with the group chat title.
      chatDetailTitleTextView.setText(R.string.rce_chat_title);
  }

  /**
   * Binds the views and attaches click listeners to the rows that always open something. The group
   * name row and the management layout get their listeners later, in initGroupAuthority and
   * configViewWithGroupInfo, depending on authority.
   */
  private void setUpView() {
      System.out.println("GroupChatDetailActivity setUpView");
      livGroupMembers = findViewById(R.id.moreGroupMember);
      livGroupName = findViewById(R.id.groupName);
      layoutGroupManage = findViewById(R.id.layoutGroupManagement);
      userNameTextView = findViewById(R.id.tv_user_name);
      subNameTextView = findViewById(R.id.tv_sub_name);
      livGroupAdmin = findViewById(R.id.groupAdmin);
      ivQrCode = findViewById(R.id.iv_qr_code);
      layoutUserBasicInfo = findViewById(R.id.ll_user_basic_info);
      itvGroupNotice = findViewById(R.id.itv_group_announcement);
      departmentType = findViewById(R.id.departmentType);
      groupMemberContainer = findViewById(R.id.groupMemberContainer);
      groupPortraitImageView = findViewById(R.id.groupPortrait);
      btnQuitGroup = findViewById(R.id.btnQuitGroup);
      saveToContact = findViewById(R.id.saveToContact);

      layoutUserBasicInfo.setOnClickListener(this);
      livGroupMembers.setOnClickListener(this);
      itvGroupNotice.setOnClickListener(this);
      findViewById(R.id.itv_msg_org_url).setOnClickListener(this);
  }

  /**
   * Keeps the inherited mute and pin switches, notifyItem and topItem, in step with conversation
   * state changes. Only entries whose target id matches this group are used; a batch without this
   * group leaves both switches as they are.
   */
  private void addConversationInfoChanged() {
      observer =
              conversationInfoList -> {
                  for (ConversationInfo info : conversationInfoList) {
                      if (TextUtils.equals(targetId, info.getTargetId())) {
                          boolean isMute = info.isMute();
                          notifyItem.setChecked(isMute);
                          boolean isTop = info.isTop();
                          topItem.setChecked(isTop);
                      }
                  }
              };
      ConversationTask.getInstance().addConversationStateChangedObserver(observer);
  }

  /**
   * Reads the group through the user data cache, which calls back on the UI thread. A null result
   * leaves the screen as it is. This method also runs again after an ownership transfer that comes
   * back from the management screen.
   */
  private void initGroupInfo() {
      UserDataCacheManager.getInstance()
              .getGroupInfo(
                      targetId,
                      new SimpleResultCallback<GroupInfo>() {
                          @Override
                          public void onSuccessOnUiThread(GroupInfo groupInfo) {
                              if (groupInfo != null) {
                                  // When GroupTask reports that the portrait exists, it is shown
                                  // right away. configViewWithGroupInfo then loads the same URL
                                  // again as part of the full render.
                                  boolean groupPortraitExist = GroupTask.getInstance().isGroupPortraitExist(groupInfo.getPortraitUrl());
                                  if (groupPortraitExist) {
                                      Log.d(TAG, "onSuccessOnUiThread: 存在即更新"+ GsonUtil.getInstance().objToJson(groupInfo));

                                      updatePortrait(groupInfo.getPortraitUrl());
                                  }
                              }
                              if (groupInfo != null) {
                                  configViewWithGroupInfo(groupInfo);
                              }
                          }
                      });
  }

  /**
   * Renders one GroupInfo into every header, member and authority view, and stores it as
   * mGroupInfo. The caller must pass a non-null group, since its type, manager id and name are
   * read without checks.
   */
  private void configViewWithGroupInfo(GroupInfo groupInfo) {
      Log.d(TAG, "configViewWithGroupInfo: "+(groupInfo==null));
      mGroupInfo = groupInfo;
      memberCount = groupInfo.getMemberCnt();
      // The member count title is written only for CUSTOM groups that shouldGroupFilter does not
      // exclude. For other group types, the row keeps its layout text.
      if (groupInfo.getType().equals(GroupType.CUSTOM)
              && !CommonExtendDataUtil.getInstance().shouldGroupFilter(groupInfo.getId())) {
          livGroupMembers.setText(String.format(getString(R.string.rce_group_members_title_all), memberCount));
      }
      // Runs before initGroupMemberContainer because it sets isAdministrator, which decides
      // whether the remove button appears and how many avatar slots remain.
      setGroupManager(groupInfo);
      // 群管理
      if (groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId())
              && (groupInfo.getType() == GroupType.CUSTOM || groupInfo.getType() == GroupType.DEPARTMENT)) {
          layoutGroupManage.setVisibility(View.VISIBLE);
          layoutGroupManage.setOnClickListener(this);
      } else {
          layoutGroupManage.setVisibility(View.GONE);
      }
      // 群成员
      List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
      Log.d(TAG, "configViewWithGroupInfo: groupMemberInfoList:"+(groupMemberInfoList==null||groupMemberInfoList.isEmpty()));
      // Passing -1 makes initGroupMemberContainer take the count from groupInfo instead of an
      // explicit value.
      initGroupMemberContainer(groupInfo, groupMemberInfoList, -1);
      setQRCodeButtonVisibleIfManagerOnlyEnabled(groupInfo);
      // 群头像
      updatePortrait(groupInfo.getPortraitUrl());
      // 群聊名称
      groupName = groupInfo.getName();
      userNameTextView.setText(groupName);
      // The detail text inside the name row is limited to one line with an end ellipsis, so a long
      // group name does not push the row taller.
      TextView detailTextView = livGroupName.findViewById(R.id.tv_detail);
      detailTextView.setMaxLines(1);
      detailTextView.setEllipsize(TextUtils.TruncateAt.END);
      detailTextView.setText(groupName, TextView.BufferType.NORMAL);
      // 群聊副标题
      if (groupInfo.getType() != GroupType.ALL && !groupInfo.getType().equals(GroupType.COMPANY)) {
          if (groupInfo.getType().equals(GroupType.DEPARTMENT)) {
              OrganizationTask.getInstance()
                      .getOrganizationChiefPath(
                              groupInfo.getOrganizationId(),
                              OrganizationType.DEPARTMENT,
                              new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                  @Override
                                  public void onSuccessOnUiThread(List<OrganizationPathInfo> pathList) {
                                      // After the reverse, the loop takes the first company-type
                                      // entry it finds. For example, if the call returns [X, B, C]
                                      // and B and C are companies, the reversed list is [C, B, X]
                                      // and C's name is shown. The loop stops at that entry even
                                      // when the DB has no record for it, and the subtitle then
                                      // stays unchanged.
                                      Collections.reverse(pathList);
                                      for (OrganizationPathInfo path : pathList) {
                                          if (path.getType() == OrganizationType.INDEPENDENT_COMPANY
                                                  || path.getType().equals(OrganizationType.NORMAL_COMPANY)) {
                                              String orgId = path.getId();
                                              CompanyInfo companyInfoFromDb = CompanyTask.getInstance().getCompanyInfoFromDb(orgId);
                                              if (companyInfoFromDb != null) {
                                                  subNameTextView.setText(companyInfoFromDb.getName());
                                                  subNameTextView.setVisibility(View.VISIBLE);
                                              }
                                              break;
                                          }
                                      }
                                  }
                              });
          } else {
              subNameTextView.setVisibility(View.GONE);
          }
      } else {
          // The full name is preferred over the short name. If the company is missing from the DB
          // or both names are empty, the subtitle visibility is left as it was.
          CompanyInfo companyInfoFromDb = CompanyTask.getInstance().getCompanyInfoFromDb(groupInfo.getOrganizationId());
          if (companyInfoFromDb != null && !TextUtils.isEmpty(companyInfoFromDb.getFullName())) {
              subNameTextView.setText(companyInfoFromDb.getFullName());
              subNameTextView.setVisibility(View.VISIBLE);
          } else if (companyInfoFromDb != null && !TextUtils.isEmpty(companyInfoFromDb.getName())) {
              subNameTextView.setText(companyInfoFromDb.getName());
              subNameTextView.setVisibility(View.VISIBLE);
          }
      }

      // Official groups show a coloured type tag and hide both quit and favourite, because those
      // actions apply only to self-created groups. A CUSTOM group gets the self tag styling, but
      // the tag stays hidden.
      isOfficialGroup = !groupInfo.getType().equals(GroupType.CUSTOM);     //群类型
      isDepartmentGroup = groupInfo.getType().equals(GroupType.DEPARTMENT);
      if (isOfficialGroup) {
          departmentType.setVisibility(View.VISIBLE);
          if (GroupType.DEPARTMENT.equals(groupInfo.getType())) {
              departmentType.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
              departmentType.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
              departmentType.setTextColor(
                      ContextCompat.getColor(
                              departmentType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
          } else if (GroupType.COMPANY.equals(groupInfo.getType())) {
              departmentType.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
              departmentType.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
              departmentType.setTextColor(
                      ContextCompat.getColor(departmentType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
          } else if (GroupType.ALL.equals(groupInfo.getType())) {
              departmentType.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
              departmentType.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
              departmentType.setTextColor(
                      ContextCompat.getColor(
                              departmentType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
          }
          btnQuitGroup.setVisibility(View.GONE);
          saveToContact.setVisibility(View.GONE);
      } else {
          departmentType.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
          departmentType.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
          departmentType.setTextColor(
                  ContextCompat.getColor(departmentType.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
          departmentType.setVisibility(View.GONE);
          setQRCodeButtonVisibleIfManagerOnlyEnabled(groupInfo);
      }
  }

  /**
   * The manager always sees the QR icon. Other members lose it when GroupTask reports the
   * manager-only setting as enabled. The QR click handler in onNoDoubleClick applies the same
   * test, so a hidden icon and a blocked click agree.
   */
  private void setQRCodeButtonVisibleIfManagerOnlyEnabled(GroupInfo groupInfo) {
      if (!groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId())) { // 不是群主
          if (GroupTask.getInstance().checkIfManagerOnlyEnabled(groupInfo)) {
              ivQrCode.setVisibility(View.GONE);
          } else {
              ivQrCode.setVisibility(View.VISIBLE);
          }
      } else {
          ivQrCode.setVisibility(View.VISIBLE);
      }
  }

  /**
   * Portrait editing needs the authority flag. Without it, the portrait is only made
   * non-clickable, and no upload helper is created. The name is read-only only in official groups
   * for users who are not the manager. For example, any member of a CUSTOM group can rename it,
   * but only the manager can rename a DEPARTMENT group.
   */
  private void initGroupAuthority(boolean haveUploadPortraitAuthority) {
      // 初始化权限
      // 群头像
      if (haveUploadPortraitAuthority) {
          initUploadPortrait();
      } else {
          groupPortraitImageView.setClickable(false);
      }
      // 群名称
      if (isOfficialGroup && !isAdministrator) {
          livGroupName.setClickable(false);
          livGroupName.setArrowVisibility(View.GONE);
      } else {
          livGroupName.setClickable(true);
          livGroupName.setArrowVisibility(View.VISIBLE);
          livGroupName.setOnClickListener(this);
      }
  }

  private void setGroupManager(GroupInfo groupInfo) {
      String creatorId = groupInfo.getManagerId();
      // A non-empty manager id gives both flags only to that user. An empty id grants portrait
      // authority to everyone and leaves isAdministrator at its previous value.
      if (!TextUtils.isEmpty(creatorId)) {
          if (creatorId.equals(IMTask.IMKitApi.getCurrentUserId())) {
              isAdministrator = true;
              haveUpdatePortraitAuthority = true;
          } else {
              isAdministrator = false;
              haveUpdatePortraitAuthority = false;
          }
          initGroupAuthority(haveUpdatePortraitAuthority);
          // The admin row shows the manager's alias when set, otherwise the name. The lookup is
          // asynchronous, so the row keeps its previous text until it returns, and a null result
          // changes nothing.
          UserTask.getInstance().getStaffInfo(creatorId, new SimpleResultCallback<StaffInfo>() {
              @Override
              public void onSuccessOnUiThread(StaffInfo managerInfo) {
                  if (managerInfo != null) {
                      String text = TextUtils.isEmpty(managerInfo.getAlias()) ? managerInfo.getName() : managerInfo.getAlias();
                      livGroupAdmin.setDetail(text);
                  }
              }
          });
      } else {
          haveUpdatePortraitAuthority = true;
          initGroupAuthority(true);
      }
  }

  /**
   * Sorts in place by ascending order value. For example, orders 3, 1, 2 become 1, 2, 3. Because
   * the list object comes from the caller's GroupInfo, that group's member list is reordered as
   * well.
   */
  private void membersAscendSort(List<GroupMemberInfo> members) {
      if (!members.isEmpty()) {
          members.sort(new Comparator<GroupMemberInfo>() {
              @Override
              public int compare(GroupMemberInfo groupMemberInfo, GroupMemberInfo t1) {
                  return groupMemberInfo.getOrder() - t1.getOrder();
              }
          });
      }
  }

  /**
   * A null member list leaves the row and the stored member fields untouched. Otherwise the member
   * list is sorted, the list and id fields are replaced, and the count title and avatar row are
   * rebuilt.
   */
  private void initGroupMemberContainer(GroupInfo groupInfo,List<GroupMemberInfo> groupMembers, int _memberCount) {
      if(groupMembers == null) {
          return;
      }
      membersAscendSort(groupMembers);
      this.groupMembers = groupMembers;
      this.groupMemberIds = new ArrayList<>();
      for (GroupMemberInfo groupMemberInfo : groupMembers) {
          this.groupMemberIds.add(groupMemberInfo.getMemberId());
      }
      List<GroupMemberInfo> finalGroupMembers = groupMembers;
      // -1 is the marker for reading the count from groupInfo. Callers with a fresh server
      // response pass getMemberCnt explicitly.
      if (_memberCount != -1) {
          memberCount = _memberCount;
      } else {
          memberCount = groupInfo.getMemberCnt();
      }
      if (groupInfo.getType().equals(GroupType.CUSTOM)
              && !CommonExtendDataUtil.getInstance().shouldGroupFilter(groupInfo.getId())) {
          livGroupMembers.setText(
                  String.format(
                          getString(R.string.rce_group_members_title_all),
                          memberCount));
      }
      updateGroupMemberListUI(groupInfo, finalGroupMembers);
  }

  /**
   * Rebuilds the whole avatar row from scratch. Invite and remove buttons are added first, and
   * avatars are then inserted at indexes 0 to n-1, so they sit to the left of the buttons.
   */
  private void updateGroupMemberListUI(GroupInfo groupInfo, List<GroupMemberInfo> groupMembers) {
      groupMemberContainer.removeAllViews();
      int memberItemWidth = (int) getResources().getDimension(R.dimen.rce_dimen_size_40);
      int memberViewWidth = (int) getResources().getDimension(R.dimen.rce_dimen_size_55);
      int padding = (int) getResources().getDimension(R.dimen.rce_dimen_size_24);

      // The gap between items, worked out from six slots across the padded screen width. For
      // example, on a 1080 px screen with 72 px padding and 120 px items, (1080 - 144) / 6 - 120 =
      // 36 px.
      int divideSpace = (RongUtils.getScreenWidth() - padding * 2) / 6 - memberItemWidth;

      LinearLayout.LayoutParams addMemberParams;
      // Each layout fills six slots. Plain official groups show 6 avatars. A CUSTOM group shows
      // the invite button plus 5 avatars, or, for the manager, the invite and remove buttons plus
      // 4 avatars. A department group manager gets 2 buttons plus 4 avatars.
      displayGroupMemberCount =
              isOfficialGroup
                      ? 6
                      : 5; // 平台群总共可显示6个群成员, 自建群总共可显示5个群成员

      if (!isOfficialGroup) {
          // The invite button is added for the manager, when invites are not limited to the
          // manager, or when the user holds the chat:more permission. Only the remove button takes
          // a slot away from the avatar count.
          if (isAdministrator || !GroupTask.getInstance().checkIfManagerOnlyEnabled(groupInfo) || CommonCacheUtil.getInstance().hasPermission("chat:more")) {
              // 显示添加按钮
              addMemberParams = new LinearLayout.LayoutParams(memberItemWidth, memberItemWidth);
              addMemberParams.setMargins(divideSpace, 0, 0, 0);
              addInviteMemberView(addMemberParams);
          }
          if (isAdministrator) { // 是群主
              displayGroupMemberCount = displayGroupMemberCount - 1;
              addMemberParams = new LinearLayout.LayoutParams(memberItemWidth, memberItemWidth);
              addMemberParams.setMargins(divideSpace, 0, 0, 0);
              addRemoveMemberView(addMemberParams);
          }
      } else if (isDepartmentGroup && isAdministrator ) {
          // 部门群群主可添加、删除成员
          displayGroupMemberCount = 4;
          addMemberParams = new LinearLayout.LayoutParams(memberItemWidth, memberItemWidth);
          addMemberParams.setMargins(divideSpace, 0, 0, 0);
          addInviteMemberView(addMemberParams);
          addMemberParams = new LinearLayout.LayoutParams(memberItemWidth, memberItemWidth);
          addMemberParams.setMargins(divideSpace, 0, 0, 0);
          addRemoveMemberView(addMemberParams);
      }

      memberCount = groupInfo.getMemberCnt();

      // 设置群主头像
      List<GroupMemberInfo> groupMemberInfoList = sortGroupMemberInfos(groupInfo, groupMembers);

      // Collects pendant URLs only for the members that would fit in the current slot count.
      // Members beyond the cut-off are never looked up.
      int count = 0;
      Map<String, String> groupMemberPendatUrlMap = new HashMap<>();
      for (GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
          if (count < displayGroupMemberCount){
              String memberId = groupMemberInfo.getMemberId();
              if (!TextUtils.isEmpty(memberId)){
                  String pendantUrl = UserTask.getInstance().getStaffPendantUrl(memberId);
                  if (!TextUtils.isEmpty(pendantUrl)){
                      Log.d(TAG, "群设置挂件问题updateGroupMemberListUI: memberId："+memberId+" =="+"pendantUrl:"+pendantUrl);
                      groupMemberPendatUrlMap.put(memberId, pendantUrl);
                  }
              }
          }
          count++;

          if (count >= displayGroupMemberCount){
              break;
          }
      }

      // Avatars with pendants use the wider memberViewWidth, so the row shows fewer of them: 4, or
      // 3 when the user is the manager. For example, a CUSTOM group manager with one pendant
      // wearer sees 3 avatars plus the invite and remove buttons.
      if (!groupMemberPendatUrlMap.isEmpty()){
          displayGroupMemberCount = 4;
          if (isAdministrator){
              displayGroupMemberCount = 3;
          }
      }

      for (int i = 0; i < groupMemberInfoList.size(); i++) {
          if (i >= displayGroupMemberCount) {
              break;
          }
          GroupMemberInfo groupMemberInfo = groupMemberInfoList.get(i);
          addMemberView(groupMemberInfo, i, divideSpace, memberItemWidth, memberViewWidth, groupMemberPendatUrlMap);
      }
  }

  /**
   * Returns the same list with the manager at index 0, changing it in place, so the groupMembers
   * field sees the change too. A null list gives a new empty list, and an empty list is returned
   * unchanged, with no manager added.
   */
  private List<GroupMemberInfo> sortGroupMemberInfos(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList) {
      if (null == groupMemberInfoList)
          return new ArrayList<>();
      if (groupMemberInfoList.size() != 0) {
          Iterator<GroupMemberInfo> iterator = groupMemberInfoList.iterator();
          while (iterator.hasNext()) {
              GroupMemberInfo groupMemberInfo = iterator.next();
              // When the manager is already in the list, that entry is moved to the front and the
              // method returns at once, so it is never added twice.
              if (groupMemberInfo.getMemberId().equals(groupInfo.getManagerId())) {
                  iterator.remove();
                  groupMemberInfoList.add(0, groupMemberInfo);
                  return groupMemberInfoList;
              }
          }
          // When the manager is not in the list, the method prefers the stored group member
          // record. Only if that record has an empty member id does it build a member from cached
          // staff info. If there is no staff info either, the list gets no manager entry.
          GroupMemberInfo groupMemberFromDb = GroupTask.getInstance().getGroupMemberFromDb(groupInfo.getId(), groupInfo.getManagerId());
          Log.d(TAG, "版本sortGroupMemberInfos: "+groupMemberFromDb.getMemberId());
          if (!TextUtils.isEmpty(groupMemberFromDb.getMemberId())) {
              groupMemberInfoList.add(0, groupMemberFromDb);
          } else {
              StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(groupInfo.getManagerId());
              if (staffInfo != null) {
                  Log.d(TAG, "版本sortGroupMemberInfos: "+ GsonUtil.getInstance().objToJson(staffInfo));
                  GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                  groupMemberInfo.setExtra(staffInfo.getExtra());
                  groupMemberInfo.setId(staffInfo.getUserId());
                  groupMemberInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                  groupMemberInfo.setName(staffInfo.getName());
                  groupMemberInfo.setGroupMemberStatus(GroupMemberMuteStatus.NORMAL);
                  groupMemberInfo.setOrder(staffInfo.getOrder());
                  groupMemberInfo.setDepartPath(staffInfo.getDepartPath());
                  groupMemberInfo.setDepartName(staffInfo.getDepartmentName());
                  groupMemberInfoList.add(0, groupMemberInfo);
              }
          }
      }
      return groupMemberInfoList;
  }

  /**
   * The click opens the multi-select staff picker with nothing preselected. Current members, the
   * file transfer robot and this group's own id cannot be selected. When the member list is empty,
   * the click does nothing.
   */
  private void addInviteMemberView(LinearLayout.LayoutParams inviteMemberViewParams) {
      ImageView inviteMemberView = new ImageView(this);
      inviteMemberView.setLayoutParams(inviteMemberViewParams);
      Uri uri = DefaultPortraitGenerate.getDrawableUri(this, R.drawable.qf_ic_chat_details_member_add);
      GlideKitImageEngine.getInstance().loadCircleImage(inviteMemberView.getContext(), uri, R.drawable.qf_ic_chat_details_member_add, inviteMemberView);
      inviteMemberView.setOnClickListener(new NoDoubleClickListener() {
              @Override
              public void onNoDoubleClick(View view) {
                  if (groupMembers != null && groupMembers.size() > 0) {
                      List<String> userIds = new ArrayList<>(groupMembers.size());
                      for(GroupMemberInfo groupMemberInfo:groupMembers) {
                          userIds.add(groupMemberInfo.getMemberId());
                      }
                      ArrayList<String> unSelectableStaffIds = new ArrayList<>();
                      unSelectableStaffIds.addAll(userIds);
                      unSelectableStaffIds.add(FeatureConfigManager.getInstance().getFileTransferRobotId());
                      unSelectableStaffIds.add(targetId);
                      SelectStaffActivity.startSelectActivity(
                              GroupChatDetailActivity.this, new ArrayList<String>(),unSelectableStaffIds,
                              false, CommonConstant.PickConst.SelectMode.MULTI);
                  }
              }
          });
      // Without the chat:more permission the button is made INVISIBLE, not GONE, so it still takes
      // up its slot and the avatars keep their positions.
      inviteMemberView.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:more") ? View.VISIBLE:View.INVISIBLE);
      groupMemberContainer.addView(inviteMemberView);
  }

  /**
   * Opens the member list in select mode for removal. When it returns OK, onActivityResult only
   * sets memberCountChanged; the row itself is refreshed by later group update events.
   */
  private void addRemoveMemberView(LinearLayout.LayoutParams removeMemberViewParams) {
      ImageView removeMemberView = new ImageView(this);
      Uri uri = DefaultPortraitGenerate.getDrawableUri(this, R.drawable.qf_ic_chat_details_member_remove);
      GlideKitImageEngine.getInstance().loadCircleImage(removeMemberView.getContext(), uri, R.drawable.qf_ic_chat_details_member_remove, removeMemberView);
      removeMemberView.setLayoutParams(removeMemberViewParams);
      removeMemberView.setOnClickListener(new NoDoubleClickListener() {
              @Override
              public void onNoDoubleClick(View view) {
                  Intent intent = new Intent(GroupChatDetailActivity.this, GroupMemberListEditActivity.class);
                  intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
                  intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                  startActivityForResult(intent, IntentRequestCode.GROUP_REMOVE_MEMBER,
                          ActivityOptions.makeCustomAnimation(GroupChatDetailActivity.this,
                                  R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
              }
          });
      groupMemberContainer.addView(removeMemberView);
  }

  /**
   * Builds one avatar item and inserts it at index. The first item has no left margin and shows
   * the manager indicator; later items get divideSpace as their left margin.
   */
  private void addMemberView(GroupMemberInfo groupMemberInfo, int index, int divideSpace, int memberItemWidth, int memberViewWidth, Map<String, String> groupMemberPendatUrlMap) {
      String pendantUrl = groupMemberPendatUrlMap.get(groupMemberInfo.getMemberId());
      View memberView = createMemberItemView();
      RadiusPendantView userAvatarView = memberView.findViewById(R.id.rv_member_avatar);
      TextView managerIndicatorTextView = memberView.findViewById(R.id.tv_member_manager);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      if (index > 0) {
          layoutParams.setMargins(divideSpace, 0, 0, 0);
          memberView.setLayoutParams(layoutParams);
          managerIndicatorTextView.setVisibility(View.GONE);
      } else {
          managerIndicatorTextView.setVisibility(View.VISIBLE);
      }

      RelativeLayout.LayoutParams rl_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);

      // With a pendant, the portrait keeps the item width inside a pendant frame of the wider view
      // width, and the view wraps its content. Without one, the view is fixed to the item size and
      // the pendant is hidden.
      if (!TextUtils.isEmpty(pendantUrl)){
          rl_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
          userAvatarView.setUserPortraitDefaultWH(memberItemWidth,memberItemWidth);
          userAvatarView.setPendantPortraitDefaultWH(memberViewWidth,memberViewWidth);
          userAvatarView.setUserPortraitVisible(View.VISIBLE);
          userAvatarView.setUserPortraitPendantVisible(View.VISIBLE);
          userAvatarView.setUserPortraitPendantUrl(pendantUrl);
      }else {
          rl_layoutParams = new RelativeLayout.LayoutParams(memberItemWidth,memberItemWidth);
          userAvatarView.setUserPortraitVisible(View.VISIBLE);
          userAvatarView.setUserPortraitPendantVisible(View.GONE);
          userAvatarView.setLayoutParams(rl_layoutParams);
      }

      userAvatarView.setLayoutParams(rl_layoutParams);
      userAvatarView.setUserBorderWidth(1);
      userAvatarView.setUserIsCircle(true);
      userAvatarView.setUserBorderColor(getResources().getColor(R.color.qf_color_divider));
      userAvatarView.setUserPortraitScaleType(ImageView.ScaleType.CENTER_CROP);
      userAvatarView.setUserPortraitVisible(View.VISIBLE);
      userAvatarView.setPendantIsCircle(true);
      userAvatarView.setPendantBorderColor(getResources().getColor(R.color.qf_color_divider));
      userAvatarView.setUserPortraitPendantScaleType(ImageView.ScaleType.CENTER_CROP);


      // The member id is stored as the view's tag, so the StaffInfoUpdateEvent handler can find
      // this avatar and reload its portrait.
      userAvatarView.setTag(groupMemberInfo.getMemberId());
      String portraitUrlString = groupMemberInfo.getPortraitUrl();
      // The generated default avatar is used when the URL is empty, or when it is a valid local
      // URI whose file no longer exists.
      if (TextUtils.isEmpty(portraitUrlString)
              || (FileUtils.isValidateLocalUri(Uri.parse(portraitUrlString))
              && !FileUtils.isFileExistsWithUri(this, Uri.parse(portraitUrlString)))) {
          portraitUrlString = DefaultPortraitGenerate.generateDefaultAvatar(groupMemberInfo);
      }
      userAvatarView.setUserPortraitUrl(portraitUrlString);
      groupMemberContainer.addView(memberView, index);
      userAvatarView.setOnClickListener(new NoDoubleClickListener() {
              @Override
              public void onNoDoubleClick(View view) {
                  Intent intent = new Intent(GroupChatDetailActivity.this, UserDetailActivity.class);
                  intent.putExtra(CommonConstant.ContactConst.USER_ID, groupMemberInfo.getMemberId());
                  startActivityForResult(intent, IntentRequestCode.VIEW_USER_DETAIL,
                          ActivityOptions.makeCustomAnimation(GroupChatDetailActivity.this,
                                  R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
              }
          });
  }

  /**
   * Inflates against the container so the item gets LinearLayout params, but does not attach it;
   * addMemberView adds it at a chosen index.
   */
  private View createMemberItemView() {
      LayoutInflater inflater = LayoutInflater.from(this);
      return inflater.inflate(
              R.layout.rce_item_group_member_with_name, groupMemberContainer, false);
  }

  /**
   * Loads the portrait, then records the URL that the edit dialog and the QR screen will receive.
   */
  private void updatePortrait(String portraitUrl) {
      Log.d(TAG, "群组头像updatePortrait: url:"+portraitUrl);
      GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(this, portraitUrl, groupPortraitImageView);
      this.groupPortraitUrl = portraitUrl;
  }

  /**
   * A null URI is ignored. Loading is skipped once the activity is finishing, but the URL is still
   * recorded.
   */
  private void updatePortrait(Uri uri) {
      if (uri != null) {
          if (!isFinishing())
              GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(this, uri.toString(), groupPortraitImageView);
          this.groupPortraitUrl = uri.toString();
      }
  }

  /**
   * Creates the upload helper for this group and makes the portrait open the edit dialog. A
   * finished upload goes on to updateGroupPortrait to save the new portrait for the group; a
   * failed one only closes the loading dialog.
   */
  private void initUploadPortrait() {
      uploadPortrait = new UploadPortraitUtil(this);
      uploadPortrait.getPhotoUtils().setTargetId(targetId);
      groupPortraitImageView.setClickable(true);
      groupPortraitImageView.setOnClickListener(
              new NoDoubleClickListener() {
                  @Override
                  public void onNoDoubleClick(View v) {
                      editPortraitOperate();
                  }
              });

      uploadPortrait.setUploadPortraitListener(
              new UploadPortraitUtil.onUploadPortraitListener() {
                  @Override
                  public void onUploadSuccess(String portraitUrlString, String portraitLocalUri) {
                      SLog.i("Teams-Log", TAG, "群组头像onUploadSuccess 执行上传: " + portraitLocalUri);
                      updateGroupPortrait(portraitUrlString, portraitLocalUri);
                  }

                  @Override
                  public void onUploadFailed(RceErrorCode errorCode) {
                      if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                  }
              });
  }

  /**
   * Once the server accepts the new URL, the remote URL is preferred for display, with the local
   * URI as fallback. If both are empty, the previous groupPortraitUrl is reloaded. The loading
   * dialog is closed on success and on failure.
   */
  private void updateGroupPortrait(String portraitUrlString, String portraitLocalUri) {
      GroupTask.getInstance()
              .updateGroupPortrait(
                      targetId,
                      portraitUrlString,
                      new BooleanResultCallback() {
                          @Override
                          public void onTrueOnUiThread() {
                              if (!TextUtils.isEmpty(portraitUrlString)) {
                                  if (!isFinishing())
                                      GlideKitImageEngine.getInstance()
                                              .loadCircleGroupPortraitImage(
                                                      GroupChatDetailActivity.this,
                                                      portraitUrlString,
                                                      groupPortraitImageView);
                                  groupPortraitUrl = portraitUrlString;
                              } else if (!TextUtils.isEmpty(portraitLocalUri)) {
                                  groupPortraitUrl = portraitLocalUri;
                              }
                              if (!isFinishing())
                                  GlideKitImageEngine.getInstance()
                                          .loadCircleGroupPortraitImage(
                                                  GroupChatDetailActivity.this,
                                                  groupPortraitUrl,
                                                  groupPortraitImageView);
                              if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                          }

                          @Override
                          public void onFalseOnUiThread(RceErrorCode errorCode) {
                              if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                          }
                      });
  }

  /**
   * Sends the given URL to the server and only closes the loading dialog afterwards, whatever the
   * outcome. The view is not reloaded here; after a delete, the event that reaches
   * onEventMainThread has already refreshed it.
   */
  private void restoreGroupPortrait(String portraitUrlString) {
      GroupTask.getInstance()
              .updateGroupPortrait(
                      targetId,
                      portraitUrlString,
                      new BooleanResultCallback() {
                          @Override
                          public void onTrueOnUiThread() {
                              if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                          }

                          @Override
                          public void onFalseOnUiThread(RceErrorCode errorCode) {
                              if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                          }
                      });
  }

  /**
   * Does nothing without an upload helper, which means the user has no portrait authority.
   * Choosing delete in the dialog first asks for confirmation, and only the positive button goes
   * on to remove the portrait.
   */
  private void editPortraitOperate() {
      if (uploadPortrait == null) return;
      uploadPortrait.showPhotoEditDialog(
              this,
              groupPortraitUrl,
              groupName,
              targetId,
              new UploadPortraitUtil.OnDeletePortraitListener() {
                  @Override
                  public void onDeletePortrait() {
                      PromptDialog promptDialog =
                              DialogUtils.confirm(GroupChatDetailActivity.this, "", getString(R.string.rce_group_portrait_delete_confirm),
                                      getString(R.string.rce_group_notice_sure), getString(R.string.rce_group_notice_cancel),
                                      new PromptDialog.OnPromptButtonClickedListener() {
                                          @Override
                                          public void onPositiveButtonClicked() {
                                              confirmDeleteGroupPortrait();
                                          }

                                          @Override
                                          public void onNegativeButtonClicked() {

                                          }
                                      });
                      // The prompt is shown only while the activity is alive. The message size is
                      // set after show, once the dialog's views exist.
                      if (!isFinishing()) {
                          promptDialog.show();
                          promptDialog.setTxtViewMessageSize(18);
                      }
                  }
              });
  }

  /**
   * Needs mGroupInfo, so it does nothing before the first load. It clears the portrait on the
   * stored group, lets GroupTask replace it and post the update, re-renders through the same
   * handler the event uses, and then saves the empty portrait on the server for this group.
   */
  private void confirmDeleteGroupPortrait() {
      if (mGroupInfo == null)
          return;
      mGroupInfo.setPortraitUrl("");
      GroupTask.getInstance().replaceGroupPortraitAndPostUpdate(mGroupInfo,
              new SimpleResultCallback<RouterEvent.GroupInfoUpdateEvent>() {
                  @Override
                  public void onSuccessOnUiThread(RouterEvent.GroupInfoUpdateEvent groupUpdateResult) {
                      if (groupUpdateResult != null) {
                          GroupInfo groupInfo = groupUpdateResult.getGroupInfo();
                          onEventMainThread(groupUpdateResult);
                          if (groupInfo != null) {
                              if (targetId.equals(groupInfo.getId())) {
                                  restoreGroupPortrait("");
                              }
                          }
                      }
                  }

                  @Override
                  public void onFailOnUiThread(RceErrorCode errorCode) {
                      super.onFailOnUiThread(errorCode);
                  }
              });
  }

  /**
   * Checking the switch adds this group to favourites, and unchecking removes it. A toast appears
   * only on success.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
          List<String> groupIdList = new ArrayList<>();
          groupIdList.add(targetId);
          GroupTask.getInstance()
                  .addFavGroup(
                          groupIdList,
                          new BooleanResultCallback() {
                              @Override
                              public void onTrueOnUiThread() {
                                  Toast.makeText(GroupChatDetailActivity.this, R.string.rce_add_success, Toast.LENGTH_SHORT).show();
                              }
                          });
      } else {
          GroupTask.getInstance()
                  .deleteFavGroup(
                          targetId,
                          new BooleanResultCallback() {
                              @Override
                              public void onTrueOnUiThread() {
                                  Toast.makeText(GroupChatDetailActivity.this, R.string.rce_remove_success, Toast.LENGTH_SHORT).show();
                              }
                          });
      }
  }

  /**
   * Used when a non-manager invites into a group with join verification on. It shows a fixed
   * prompt rather than the member names, and continues only on the positive button.
   */
  private void addGroupMembersWithPrompt(List<String> staffIds) {
      PromptDialog.newInstance(this, getString(R.string.rce_group_add_member_prompt))
              .setPromptButtonClickedListener(
                      new PromptDialog.OnPromptButtonClickedListener() {
                          @Override
                          public void onPositiveButtonClicked() {
                              addGroupMembers(staffIds);
                          }

                          @Override
                          public void onNegativeButtonClicked() {}
                      })
              .show();
  }

  /**
   * When the response says a join permit is needed, the invite is only reported as sent and the
   * row is not changed. Otherwise the members are counted as changed and the row is rebuilt from
   * the returned group. The loading dialog is closed on both paths.
   */
  private void addGroupMembers(List<String> staffIds) {
      showLoading();
      GroupTask.getInstance().addMemberToGroup(targetId, staffIds,
              new SimpleResultCallback<GroupInviteInfo>() {
                  @Override
                  public void onSuccessOnUiThread(GroupInviteInfo groupInviteInfo) {
                      if (groupInviteInfo.getNeedJoinPermit()) {
                          Toast.makeText(GroupChatDetailActivity.this, getString(R.string.rce_group_add_member_invite_sent), Toast.LENGTH_SHORT).show();
                      } else {
                          memberCountChanged = true;
                          GroupInfo groupInfo = groupInviteInfo.getGroupInfo();
                          if (groupInfo != null) {
                              List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
                              initGroupMemberContainer(groupInfo, groupMemberInfoList, groupInfo.getMemberCnt());
                          }
                      }
                      cancelLoading();
                  }

                  @Override
                  public void onFailOnUiThread(RceErrorCode errorCode) {
                      SLog.e("Teams-Log", TAG, "addGroupMembers failed , errorCode : " + errorCode.getValue());
                      // Only the manager-only error gets a message. Any other failure just closes
                      // the loading dialog.
                      if (RceErrorCode.GROUP_OPERATION_MANAGER_ONLY == errorCode) {
                        String errorString = getString(R.string.rce_group_manager_only_invite);
                        Toast.makeText(GroupChatDetailActivity.this,errorString , Toast.LENGTH_SHORT).show();
                      }
                      cancelLoading();
                  }
              });
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
      // Only RESULT_OK results are handled in the switch. The management refresh below the switch
      // runs whatever the result code.
      if(resultCode == RESULT_OK){
          switch (requestCode){
              case 102: // 选择新成员
                  // The selected ids go through three steps. A selection above the configured
                  // group limit is rejected. So is a selection that matches the current members
                  // exactly, for example [b, a] against [a, b]. Otherwise only the ids not already
                  // in the group are kept.
                  List<String> selectedContactIds = data.getStringArrayListExtra("selectedContactIds");
                  if (selectedContactIds != null && selectedContactIds.size() > 0) {
                      if (selectedContactIds.size() >
                              RongConfigCenter.featureConfig().getGroupMaxLimitCount()) {
                          ToastUtil.showToast(getString(R.string.rce_maximum_number_for_group_exceeded));
                          return;
                      }
                      if (selectedContactIds.size() == groupMemberIds.size() && selectedContactIds.containsAll(groupMemberIds)) {
                          ToastUtil.showToast(getString(R.string.rce_selected_staff_existed));
                          return;
                      }
                      Log.d(TAG, "onActivityResult: 添加成员:"+selectedContactIds.toString());
                      Log.d(TAG, "onActivityResult: 添加成员原来的:"+groupMemberIds.toString());

                      // For example, selecting [a, b, c] in a group with [a, b] leaves [c]. An
                      // empty result does nothing.
                      List<String> addmemberList = getUniqueElements(selectedContactIds, groupMemberIds);

                      if (addmemberList.size() > 0) {
                          // The manager and groups without join verification get the named
                          // confirmation. A non-manager in a group with verification on gets the
                          // plain prompt.
                          if (GroupTask.getInstance().getGroupManagerId(targetId).equals(IMTask.IMKitApi.getCurrentUserId())) {
                              addGroupMembersWithPromptConfirm(new ArrayList<>(addmemberList));
                          } else {
                              GroupJoinVerify groupJoinVerify = GroupTask.getInstance().getGroupJoinVerify(targetId);
                              if (groupJoinVerify == GroupJoinVerify.VERIFY_ON) {
                                  addGroupMembersWithPrompt(new ArrayList<>(addmemberList));
                              } else {
                                  addGroupMembersWithPromptConfirm(new ArrayList<>(addmemberList));
                              }
                          }
                      }

                  }
                  break;
              case IntentRequestCode.GROUP_MANAGEMENT: // 群管理
                  if (data != null) {
                      // A dismissed group passes its result up to the caller and closes this
                      // screen as well. An ownership transfer reloads the group only when the
                      // group_owner_only flag is set.
                      if (data.getBooleanExtra("group_dismiss_success", false)) {
                          Intent intent = new Intent();
                          intent.putExtra("group_dismiss_success", true);
                          setResult(RESULT_OK, intent);
                          finish();
                          overridePendingTransition(
                                  cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                      } else if (data.getBooleanExtra("group_owner_transfer_success", false)) {
                          boolean groupOwnerOnly = data.getBooleanExtra("group_owner_only", false);
                          if (groupOwnerOnly) {
                              initGroupInfo();
                          }
                      }
                  }
                  break;
              case IntentRequestCode.GROUP_CHANGE_NAME: // 修改群名称
                  // A non-empty new name updates the header, the name row and groupName, and sets
                  // chatTitleChanged so that setBackResult returns it.
                  String editedName = data.getStringExtra(CommonConstant.ConversationConst.GROUP_NAME);
                  if (!TextUtils.isEmpty(editedName)) {
                      chatTitleChanged = true;
                      groupName = editedName;
                      userNameTextView.setText(editedName);
                      livGroupName.setDetail(editedName);
                  }
                  break;
              case IntentRequestCode.GROUP_REMOVE_MEMBER: // 群成员编辑
                  memberCountChanged = true;
                  break;
              // Request code 2 shows the upload loading dialog and then falls through on purpose,
              // so codes 2, 3 and 4 all go to the photo helper.
              case 2:
                  updatePortraitLoading =
                          LoadingDialog.create(this).setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                  // 继续交给 PhotoUtils 处理
              case 3:
              case 4:
                  uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                  break;
              case 10010: // 选取本地图片
                  // uploadLocalPhoto returns true when the picked file does not exist. That case,
                  // and a null URI, return here before super.onActivityResult runs.
                  if (data != null) {
                      Uri thumbUri = data.getData();
                      if (thumbUri == null) return;
                      if (uploadLocalPhoto(thumbUri)) return;
                  }
                  break;
              default:
                  break;
          }
      }

      // The refresh runs with a null callback, so its result is not handled in this method.
      if (requestCode == IntentRequestCode.GROUP_MANAGEMENT) {
          GroupTask.getInstance()
                  .getGroupInfoByIdFromServer(
                          targetId,
                          false,
                          false,
                          null);
      }

      super.onActivityResult(requestCode, resultCode, data);
  }





  /**
   * Returns true to tell the caller to stop, when the resolved file path does not exist. Otherwise
   * it compresses the image and passes the compressed URI, together with the original path, to the
   * photo helper's result listener if one is set, and returns false.
   */
  private boolean uploadLocalPhoto(Uri thumbUri) {
      String filePath = FileUtil.getRealFilePathFromUri(this, thumbUri);
      File file = new File(filePath);
      if (!file.exists()) {
          return true;
      }
      if (uploadPortrait != null && uploadPortrait.getPhotoUtils() != null) {
          Uri compressThumbUri = uploadPortrait.getPhotoUtils().compressThumbUri(this, Uri.parse("file://" + filePath));
          if (uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null) {
              uploadPortrait.getPhotoUtils().getOnPhotoResultListener().onPhotoResult(compressThumbUri, Uri.parse(filePath));
          }
      }
      return false;
  }

  /**
   * Walks the list backwards, so removing an entry does not shift the indexes of entries not yet
   * visited. Ids with no cached staff entry are kept.
   */
  private void deleteRobotIds(List<String> selectedContactIds) {
      if (selectedContactIds != null && selectedContactIds.size() > 0) {
          for (int i = selectedContactIds.size() - 1; i >= 0; i--) {
              String staffId = selectedContactIds.get(i);
              if (!TextUtils.isEmpty(staffId)) {
                  StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(staffId);
                  if (staffInfo != null) {
                      if (UserType.ROBOT == staffInfo.getUserType()) {
                          selectedContactIds.remove(staffId);
                      }
                  }
              }
          }
      }
  }

  /**
   * Builds the confirmation text from at most the first five selected ids, while totalCount still
   * counts every selected id. Ids after the first five are added to finalStaffIds without being
   * named. The current user is always skipped. Robots, and ids among the first five with no cached
   * staff entry, are left out of both the names and finalStaffIds.
   */
  private void addGroupMembersWithPromptConfirm(List<String> staffIds) {
      // An empty list shows no dialog.
      if (staffIds.size() <= 0) return;
      StringBuilder selectedStaffNameString = new StringBuilder();
      int totalCount = staffIds.size();
      int displayCount = totalCount;
      // The test is >= 5, so exactly five ids already use the more-people text. For example, with
      // 5 ids the dialog names up to five people and shows a total of 5.
      boolean moreThan5 = staffIds.size() >= 5;
      if (moreThan5) {
          displayCount = 5;
      } else {
          displayCount = staffIds.size();
      }

      List<String> finalStaffIds = new ArrayList<>();
      int i = 0;
      while (i < displayCount) {
          String staffId = staffIds.get(i);
          if (TextUtils.equals(staffId, CacheTask.getInstance().getUserId())){
              i++;
              continue;
          }
          StaffInfo selectedStaffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(staffId, false);
          if (selectedStaffInfo != null) {
              if (selectedStaffInfo.getUserType() != UserType.ROBOT) {
                  selectedStaffNameString.append(selectedStaffInfo.getName());
                  // A comma is appended after every name except at the last display index. If the
                  // last id in that range is skipped, the name before it ends with a comma. For
                  // example, [a, b, self] gives "A,", which the trim below turns into "A".
                  if (i != displayCount - 1) {
                      selectedStaffNameString.append(",");
                  }
                  finalStaffIds.add(staffId);
              }
          }
          i++;
      }
      for (int j = displayCount; j < totalCount; j++) {
          String staffId = staffIds.get(j);
          if (TextUtils.equals(staffId, CacheTask.getInstance().getUserId())) {
              continue;
          }
          StaffInfo restStaffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(staffId, false);
          // Among the ids after the first five, only cached robots and the current user are
          // dropped; ids with no cache entry are still invited.
          if (restStaffInfo == null || restStaffInfo.getUserType() != UserType.ROBOT) {
              finalStaffIds.add(staffId);
          }
      }
      String selectedStaffNameStr = selectedStaffNameString.toString();
      if (!TextUtils.isEmpty(selectedStaffNameStr)) {
          if (selectedStaffNameStr.endsWith(",")) {
              selectedStaffNameStr = selectedStaffNameStr.substring(0, selectedStaffNameStr.length() - 1);
          }
      }
      PromptDialog dialog =
              DialogUtils.confirm(
                      GroupChatDetailActivity.this,
                      "",
                      moreThan5 ? String.format(getString(R.string.rce_invite_to_join_group_more_people), selectedStaffNameStr, totalCount)
                              : String.format(getString(R.string.rce_invite_to_join_group), selectedStaffNameStr),
                      new PromptDialog.OnPromptButtonClickedListener() {
                          @Override
                          public void onPositiveButtonClicked() {
                              addGroupMembers(finalStaffIds);
                          }

                          @Override
                          public void onNegativeButtonClicked() {

                          }
                      });
      dialog.show();
  }

  /**
   * Takes a View so it can serve as a click handler. After confirmation, it quits the group, then
   * clears the local GROUP messages, and only when that succeeds returns RESULT_OK and closes. If
   * clearing fails, the screen stays open.
   */
  public void quitGroup(View v) {
      PromptDialog.newInstance(v.getContext(), getString(R.string.confirm_quit_group))
              .setPromptButtonClickedListener(
                      new PromptDialog.OnPromptButtonClickedListener() {
                          @Override
                          public void onPositiveButtonClicked() {
                              GroupTask.getInstance()
                                      .quitGroup(
                                              targetId,
                                              new BooleanResultCallback() {
                                                  @Override
                                                  public void onTrueOnUiThread() {
                                                      RongIM.getInstance()
                                                              .clearMessages(
                                                                      Conversation.ConversationType.GROUP,
                                                                      targetId,
                                                                      new RongIMClient.ResultCallback<Boolean>() {
                                                                          @Override
                                                                          public void onSuccess(Boolean aBoolean) {
                                                                              setResult(RESULT_OK);
                                                                              finish();
                                                                              overridePendingTransition(
                                                                                      cn.rongcloud.common
                                                                                              .R.anim.dialog_right_in,
                                                                                      cn.rongcloud.common
                                                                                              .R.anim.dialog_right_out);
                                                                          }

                                                                          @Override
                                                                          public void onError(
                                                                                  RongIMClient.ErrorCode e) {}
                                                                      });
                                                  }
                                              });
                          }

                          @Override
                          public void onNegativeButtonClicked() {}
                      })
              .show();
  }

  @Override
  protected void onDestroy(){
      // Undoes both registrations made during creation, so neither the bus nor ConversationTask
      // keeps calling into this destroyed activity.
      EventBus.getDefault().unregister(this);
      ConversationTask.getInstance().removeConversationStateChangedObserver(observer);
      super.onDestroy();
  }


  @Override
  public void onNoDoubleClick(View view){
      // Analytics key made from the target id and the conversation type value, for example "g1_3"
      // for target g1 and type value 3. Each branch opens its screen and then records a
      // click_chat_setting event with its own label.
      String value = targetId + "_" + conversationType.getValue();
      if (view.getId() == R.id.moreGroupMember) {
          Intent intent = new Intent(this, GroupMemberListEditActivity.class);
          intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
          startActivity(intent,
                  ActivityOptions.makeCustomAnimation(this,
                          R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
      RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "moreGroupmembers");
      } else if (view.getId() == R.id.groupName) { // 群名称
          Intent intent = new Intent(this, ChangeGroupNameActivity.class);
          // The name row's current text is preferred, since it already shows renames and events;
          // groupName is the fallback when the row is empty.
          String currentGroupName = !TextUtils.isEmpty(livGroupName.getDetail()) ? livGroupName.getDetail() : groupName;
          intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, currentGroupName);
          intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
          startActivityForResult(intent, IntentRequestCode.GROUP_CHANGE_NAME,
                  ActivityOptions.makeCustomAnimation(GroupChatDetailActivity.this,
                          R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
              RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "groupname");
      } else if (view.getId() == R.id.litv_msg_search) {
          Intent intent = new Intent(this, ConversationMessageSearchActivity.class);
          intent.putExtra("conversationType", conversationType.getValue());
          intent.putExtra("conversationId", targetId);
          intent.putExtra("conversationTitle", groupName);
          startActivity(intent, ActivityOptions.makeCustomAnimation(this,
                  R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "search");
      } else if (view.getId() == R.id.itv_group_announcement) { // 群公告
          Intent intent = new Intent(this, GroupNoticeActivity.class);
          intent.putExtra(CommonConstant.ContactConst.GROUP_ID, targetId);
          startActivity(intent,
                  ActivityOptions.makeCustomAnimation(this,
                          R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "groupnotice");
      }

      else if (view.getId() == R.id.itv_msg_file) {
          RouteUtils.routeToFileListActivity(this, targetId, conversationType);
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "file");
      } else if (view.getId() == R.id.itv_msg_images) {
          RouteUtils.routeToMultiPicturesPreviewByDateActivity(this, targetId, conversationType);
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "image");
      } else if (view.getId() == R.id.itv_msg_org_url) {
          Log.d(TAG, "onNoDoubleClick: org_url");
          RouteUtils.routeToHistoryOrgUrlListActivity(this, targetId, conversationType);
      } else if (view.getId() == R.id.ll_user_basic_info) { // 群二维码
          // The same manager-only test as the icon visibility. A non-manager is blocked once the
          // group has loaded; before that, mGroupInfo is null and the QR screen opens.
          if (mGroupInfo != null) {
              if (!mGroupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId())
                      && GroupTask.getInstance().checkIfManagerOnlyEnabled(mGroupInfo)) {
                  return;
              }
          }
          Intent intent = new Intent(this, QRCodeGenerateActivity.class);
          intent.putExtra(CommonConstant.QRConst.QR_CODE_TYPE, String.valueOf(QRCodeManager.QRCodeType.GROUP));
          intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
          // The member count is passed only for unfiltered CUSTOM groups, which matches where the
          // count title is shown.
          if (mGroupInfo != null){
              if (mGroupInfo.getType()==GroupType.CUSTOM && !CommonExtendDataUtil.getInstance().shouldGroupFilter(mGroupInfo.getId())) {
                  intent.putExtra(CommonConstant.ConversationConst.GROUP_MEMBER_SIZE, memberCount);
              }
          }
          intent.putExtra(CommonConstant.ConversationConst.GROUP_PORTRAIT, groupPortraitUrl);
          intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
          startActivity(intent,
                  ActivityOptions.makeCustomAnimation(this,
                          R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "group_qrcode");
      }else if (view.getId() == R.id.layoutGroupManagement){
          Intent manageIntent = new Intent(this, GroupManagementActivity.class);
          manageIntent.putExtra(CommonConstant.ContactConst.GROUP_ID, targetId);
          manageIntent.putExtra(CommonConstant.ContactConst.IS_DEPARTMENT_GROUP, isDepartmentGroup);
          // Started for a result so that a dismissal or ownership transfer can be handled, and so
          // that onActivityResult refreshes the group afterwards.
          startActivityForResult(manageIntent, IntentRequestCode.GROUP_MANAGEMENT,
                  ActivityOptions.makeCustomAnimation(GroupChatDetailActivity.this,
                          R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
          RadarUtils.getInstance().onEventVersion2("click_chat_setting", value, "groupmanager");
      }
      // Runs for every click, so the parent class still handles ids that no branch here matched.
      super.onNoDoubleClick(view);
  }

  @Override
  public void onBackPressed(){
      // The result must be set before super finishes the activity, or the caller would not receive
      // it. onBackClick does the same for the toolbar back button.
      setBackResult();
      super.onBackPressed();
  }

  @Override
  public void onBackClick(){
      setBackResult();
      super.onBackClick();
  }

  /**
   * A title change returns both the title and the member count; a member change alone returns only
   * the count. When neither flag is set, no result is set here.
   */
  private void setBackResult() {
      Intent intent = null;
      if (chatTitleChanged) {
          intent = new Intent();
          intent.putExtra(CommonConstant.ConversationConst.TITLE, groupName);
          intent.putExtra(CommonConstant.ConversationConst.MEMBER_COUNT, memberCount);
      }
      if (memberCountChanged) {
          if (intent == null) intent = new Intent();
          intent.putExtra(CommonConstant.ConversationConst.MEMBER_COUNT, memberCount);
      }
      if (intent != null) {
          setResult(RESULT_OK, intent);
      }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ConversationStatus[] conversationStatuses) {
      ConversationStatus conversationStatus = null;
      for (ConversationStatus status : conversationStatuses) {
          if (TextUtils.equals(status.getTargetId(), targetId)) {
              conversationStatus = status;
              break;
          }
      }
      if (conversationStatus != null) {
          Conversation.ConversationNotificationStatus notificationStatus =
                  conversationStatus.getNotifyStatus();
          boolean checked =
                  notificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
          notifyItem.setChecked(checked);
      }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(RouterEvent.GroupChatForbiddenWords groupChatForbiddenWords) {
      String groupId = groupChatForbiddenWords.getGroupId();
      if (TextUtils.equals(groupId, targetId)) {
          // For this group, action type 1 closes the screen with the slide animation. Any other
          // type is ignored.
          int groupActionType = groupChatForbiddenWords.getGroupActionType();
          if (groupActionType == 1) {
              finish();
              overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
          }
      }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent groupUpdateResult) {
      GroupInfo groupInfo = groupUpdateResult.getGroupInfo();
      List<GroupMemberInfo> groupMemberInfoList = groupUpdateResult.getGroupMemberInfoList();
      if (targetId.equals(groupInfo.getId())) {
          // 群聊名称
          groupName = groupInfo.getName();
          if (!TextUtils.isEmpty(groupName)) {
              userNameTextView.setText(groupName);
              livGroupName.setDetail(groupName);
          }
          // 群头像
          updatePortrait(groupInfo.getPortraitUrl());
          // 群管理员
          setGroupManager(groupInfo);
          // 群成员
          if (groupMemberInfoList != null) {
              initGroupMemberContainer(groupInfo, groupMemberInfoList, groupInfo.getMemberCnt());
          }
          // 群管理
          if (groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId())
                  && (groupInfo.getType() == GroupType.CUSTOM || groupInfo.getType() == GroupType.DEPARTMENT)) {
              layoutGroupManage.setVisibility(View.VISIBLE);
              layoutGroupManage.setOnClickListener(this);
          } else {
              layoutGroupManage.setVisibility(View.GONE);
          }
      }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(RouterEvent.GroupUpdateNameEvent groupUpdateNameEvent) {
      String groupId = groupUpdateNameEvent.getGroupId();
      if (TextUtils.equals(targetId, groupId) && !TextUtils.isEmpty(groupUpdateNameEvent.getName()))
          // 群聊名称
          userNameTextView.setText(groupUpdateNameEvent.getName());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent staffInfoUpdateEvent) {
      // The admin row shows the plain name here, while setGroupManager prefers the alias.
      StaffInfo staffInfo = staffInfoUpdateEvent.getStaffInfo();
      if (staffInfo != null && mGroupInfo != null ) {
          // Compared with the manager id, as elsewhere on this screen.
          if (TextUtils.equals(mGroupInfo.getManagerId(), staffInfo.getUserId())){
              livGroupAdmin.setDetail(staffInfo.getName());
          }
      }
      // Scans member items from the end and reloads the first avatar whose tag equals the user id.
      for (int i = groupMemberContainer.getChildCount() - 1; i >= 0; i--) {
          // Matches on the member id tag that addMemberView sets on each avatar.
          View memberAvatarImageView = groupMemberContainer.getChildAt(i).findViewWithTag(staffInfo.getUserId());
          if (memberAvatarImageView instanceof RadiusPendantView) {
              ((RadiusPendantView) memberAvatarImageView).setUserPortraitUrl(staffInfo.getPortraitUrl());
              break;
          }
      }
  }

    /**
     * Returns the items of list1 that are missing from list2, in list1's order, with duplicates in
     * list1 kept. For example, [a, b, c, c] against [b] gives [a, c, c]. Each check is a linear
     * contains on list2.
     */
    private <T> List<T> getUniqueElements(List<T> list1, List<T> list2) {
        List<T> uniqueElements = new ArrayList<>();

        for (T item : list1) {
            if (!list2.contains(item)) {
                uniqueElements.add(item);
            }
        }

        return uniqueElements;
    }
}
