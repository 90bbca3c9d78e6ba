/*
 * Declares the contact and chat operations that a web page can call through the plugin system.
 * Each one gets an IPluginCallback through which the implementation reports its outcome.
 */
package com.brivario.microapplication.sdk.plugin.contact;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

import java.util.List;

public interface IContactPlugin extends IPlugin {

    void selectPeople(boolean isSelected, List<String> selectedPeople, IPluginCallback callback);

    /**
     * count is passed on to the picker as its unfold setting.
     */
    void select(boolean isSelected, int count, List<String> selectedPeople, IPluginCallback callback);

    /**
     * disabledStaff lists members who are shown but cannot be chosen within groupId.
     */
    void selectGroupMembers(boolean isSelected, List<String> selectedStaff, List<String> disabledStaff, String groupId, IPluginCallback callback);

    void createGroupChat(List<String> selectedPeople, IPluginCallback callback);

    void startConversation(String id, int conversationType, String joinInfo, String messageUid, IPluginCallback callback);

    void selectPeopleAndShare(int count, IPluginCallback callback);

}
