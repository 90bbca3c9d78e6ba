/*
 * Startup task that wires contact-card behaviour into ProviderConfig once onInit runs. The card
 * extension module gets three pieces: a launcher for the single-contact picker, a provider that
 * turns a picked user into UserInfo, and a click handler that opens the right detail screen. The
 * provider takes one of three paths: visitors build the card straight from the given data, the
 * file-transfer robot is looked up as a robot, and everyone else is looked up as staff. A forward
 * listener is also registered that rebuilds contact-card messages so the current user is recorded
 * as their sender.
 */
package cn.rongcloud.rce;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.contact.ContactCardSinglePickActivity;
import cn.rongcloud.contact.RobotDetailActivity;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.util.Const;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.ITask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskDispatcher;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.contactcard.ContactCardExtensionModule;
import io.rong.contactcard.IContactCardInfoProvider;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactCardTask extends ITask {

  @Override
  protected void onInit(Application context, TaskDispatcher dispatcher) {
    // The base initialization runs before any providers are registered.
    super.onInit(context, dispatcher);
    ProviderConfig.setContactCardExtensionModule(
        new ContactCardExtensionModule(
            (requestCode, fragment, extension, module) -> {
              Intent intent = new Intent(fragment.getActivity(), ContactCardSinglePickActivity.class);
              // The request code and module are passed along, so the picker's result can be
              // delivered back to the extension module that asked for it.
              extension.startActivityForPluginResult(intent, requestCode, module);
            },
            new IContactCardInfoProvider() {
              @Override
              public void getContactAppointedInfoProvider(
                  String userId,
                  String name,
                  int requestCode,
                  String portraitUrl,
                  IContactCardInfoCallback contactInfoCallback) {
                // When the current user is a visitor, no lookup is made: the card uses the name
                // and portrait handed in, wrapped as a one-element list.
                if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
                  if (TextUtils.isEmpty(portraitUrl)) {
                    // A missing portrait is replaced by a generated default avatar built from the
                    // name, user ID and request code.
                    portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(name, userId, requestCode);
                  }
                  UserInfo userInfo = new UserInfo(userId, name, Uri.parse(portraitUrl));
                  List<UserInfo> userInfos = new ArrayList<>();
                  userInfos.add(userInfo);
                  contactInfoCallback.getContactCardInfoCallback(userInfos);
                } else {
                  // The null check on userId keeps the equals call from failing; only the
                  // file-transfer robot takes the robot lookup.
                  if (userId != null && userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    UserTask.getInstance().getRobotUserInfo(userId, new SimpleResultCallback<UserBasicInfo>() {
                      @Override
                      public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                        if (userBasicInfo != null) {
                          List<UserInfo> userInfos = new ArrayList<>();
                          // The robot's name is always replaced by the localized file-transfer
                          // string, and an empty portrait falls back to a fixed drawable resource
                          // URI.
                          userInfos.add(new UserInfo(userId, context.getString(R.string.rce_file_transfer), Uri.parse(TextUtils.isEmpty(userBasicInfo.getPortraitUrl()) ? "drawable://2131232375" : userBasicInfo.getPortraitUrl())));
                          contactInfoCallback.getContactCardInfoCallback(userInfos);
                        } else {
                          // If the lookup yields nothing, the callback receives null rather than
                          // an empty list.
                          contactInfoCallback.getContactCardInfoCallback(null);
                        }
                      }
                    });
                  } else {
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                      @Override
                      public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        if (staffInfo != null) {
                          String userName = staffInfo.getName();
                          // A non-empty alias takes priority over the staff member's real name.
                          if (!TextUtils.isEmpty(staffInfo.getAlias()))
                            userName = staffInfo.getAlias();
                          String uri = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                          // The card's user ID comes from the fetched StaffInfo, and its portrait
                          // is always the generated default avatar, never a stored URL.
                          UserInfo userInfo = new UserInfo(staffInfo.getUserId(), userName, Uri.parse(uri));
                          List<UserInfo> userInfos = new ArrayList<>();
                          userInfos.add(userInfo);
                          contactInfoCallback.getContactCardInfoCallback(userInfos);
                        } else {
                          contactInfoCallback.getContactCardInfoCallback(null);
                        }
                      }
                    });
                  }
                }
              }

              @Override
              public void getContactAllInfoProvider(IContactCardInfoCallback contactInfoCallback) {

              }
            },
            (view, uiContactMessageContent) -> {
              // Cards without an ID open nothing.
              if (TextUtils.isEmpty(uiContactMessageContent.getId())) {
                return;
              }
              String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
              // Only a card whose ID matches the configured file-transfer robot opens the robot
              // detail screen; a null robot ID sends every card to the user detail screen.
              if (fileTransferRobotId != null && fileTransferRobotId.equals(uiContactMessageContent.getId())) {
                Intent intent = new Intent(view.getContext(), RobotDetailActivity.class);
                intent.putExtra(Const.USER_ID, fileTransferRobotId);
                view.getContext().startActivity(intent);
              } else {
                // The user detail screen receives the card's portrait URL and ID, and the else
                // branch below also adds the name with FROM_FRIEND set to false.
                Intent intent = new Intent();
                intent.putExtra(Const.PORTRAIT, uiContactMessageContent.getImgUrl());
                intent.putExtra(Const.USER_ID, uiContactMessageContent.getId());
                if (uiContactMessageContent.getId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                  intent.setClass(view.getContext(), UserDetailActivity.class);
                } else {
                  intent.setClass(view.getContext(), UserDetailActivity.class);
                  intent.putExtra(Const.USER_NAME, uiContactMessageContent.getName())
                      .putExtra(Const.FROM_FRIEND, false);
                }
                view.getContext().startActivity(intent);
              }
            }));
    // Forward listener: for contact-card content, the sender is set to the current user and a new
    // Message is built for the same target and conversation type; any other content returns null.
    ProviderConfig.setForwardActionListeners(msg -> {
      if (msg.getContent() instanceof ContactMessage) {
        ContactMessage contactMessage = (ContactMessage) msg.getContent();
        contactMessage.setSendUserId(RongIM.getInstance().getCurrentUserId());
        return Message.obtain(msg.getTargetId(), msg.getConversationType(), contactMessage);
      }
      return null;
    });
  }
}
