/*
 * Hosts the friend list screen: createApp places a FriendListFragment in the ll_content container,
 * and the action bar gets the my-friends title plus an add-friend option that opens friend search.
 */
package cn.rongcloud.contactx.portal;

import android.content.Intent;
import android.os.Bundle;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.search.SearchFriendActivity;

public class FriendActivity extends BaseActivity {
  private String FRAGMENT_TAG = "friendFrgament";

  @Override
  protected void createApp(Bundle savedInstanceState) {
    super.createApp(savedInstanceState);
    // Replacing under a tag lets the fragment be looked up later; commitAllowingStateLoss avoids
    // an exception if the activity state was already saved.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.ll_content, new FriendListFragment(), FRAGMENT_TAG)
        .commitAllowingStateLoss();
  }

  @Override
  public void onCreateActionBar(ActionBar actionBar) {
    super.onCreateActionBar(actionBar);
    actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_add_friend));
    actionBar.setTitle(R.string.rce_contact_my_friends);
  }

  /** 右上角加好友按钮，导航到好友搜索页面。 */
  @Override
  public void onOptionClick() {
    Intent intent = new Intent(this, SearchFriendActivity.class);
    startActivity(intent);
  }
}
