/*
 * Keeps its own stack of fragment entries, each a fragment, its container view id and its tag, on
 * top of a FragmentManager, and swaps the fragment shown in a container as entries are pushed,
 * inserted or popped. Every change to the stack commits a replace transaction that allows state
 * loss. Listeners registered here are then told of the change through a Handler post, not through
 * the FragmentManager's own listener list. backStackEntryCount and top read only this stack, not
 * the FragmentManager's back stack.
 */
package cn.rongcloud.searchx;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.rongcloud.contact.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;

/**
 * 实现了 Activity 管理 Fragment 占位跳转
 * 此处的 Fragment 需要支持外部指定 viewId 进行 Fragment 跳转
 */
public class BackStackManager {

    /**
     * Ordered bottom to top; the last element is the entry currently shown.
     */
    private Vector<StackEntry> fragmentVector = new Vector<>();
    /**
     * Created on the first notification, so it posts to the Looper of the thread that first
     * changed the stack.
     */
    private Handler handler;

    private FragmentManager fragmentManager;
    private ArrayList<FragmentManager.OnBackStackChangedListener> onBackStackChangedListeners;

    /**
     * Two entries are equal when container id and tag match, whatever the fragment. The
     * constructor throws IllegalArgumentException for a null fragment, a container id of zero or
     * less, or an empty tag.
     */
    private static class StackEntry {
        Fragment fragment;
        int containerViewId;
        String tag;

        public StackEntry(Fragment fragment, int containerViewId, String tag) {
            if (fragment == null || containerViewId <= 0 || TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException();
            }
            this.fragment = fragment;
            this.containerViewId = containerViewId;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StackEntry that = (StackEntry) o;
            return containerViewId == that.containerViewId &&
                    Objects.equals(tag, that.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(containerViewId, tag);
        }
    }

    public BackStackManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener) {
        if (onBackStackChangedListeners == null) {
            onBackStackChangedListeners = new ArrayList<>();
        }
        onBackStackChangedListeners.add(listener);
    }

    public void removeOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener) {
        if (onBackStackChangedListeners != null) {
            onBackStackChangedListeners.remove(listener);
        }
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public int backStackEntryCount() {
        if (fragmentVector == null) {
            return 0;
        }
        return fragmentVector.size();
    }

    /**
     * 无论是否处在栈中直接加都不需要操作栈
     */
    public void add(int viewId, Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(viewId, fragment)
                .setTransitionStyle(R.style.commActivity)
                .commitAllowingStateLoss();
    }


    /**
     * 入栈顶
     */
    public void push(int viewId, Fragment fragment, String tag) {
        fragmentManager.beginTransaction()
                .replace(viewId, fragment, tag)
                .setTransitionStyle(R.style.commActivity)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        // 记录入栈信息，用于 pop 时回退
        StackEntry entry = new StackEntry(fragment, viewId, tag);
        // The entry is built after the transaction is committed, so an empty tag or an invalid
        // view id throws only once the replace has already been issued.
        fragmentVector.addElement(entry);
        reportBackStackChanged();
    }

    /**
     * 获取顶部的 fragment ：最好根据返回的 null 确定是否
     * 通过 FragmentId 调用 popBack 关闭 activity
     */
    public Fragment top() {
        Fragment top = null;
        if (!fragmentVector.isEmpty()) {
            top = fragmentVector.get(fragmentVector.size() - 1).fragment;
        }
        return top;
    }

    /**
     * 插入到指定 fragment 下并且清空之前对应的栈中的 fragment
     *
     * @param parentTag    定位用的 fragment tag
     * @param parentViewId 定位用的容器 id，同时作为新 fragment 的容器
     * @param tag          新 fragment 的 tag
     * @param fragment     新 fragment
     * @param exclude      为 true 时连同定位到的 fragment 一起移除
     */
    public void insertAt(@NonNull String parentTag, int parentViewId, @NonNull String tag, @NonNull Fragment fragment, boolean exclude) {
        // 先定位当前位置
        int position = -1;
        for (int index = 0; index < fragmentVector.size(); index++) {
            StackEntry stackEntry = fragmentVector.get(index);
            // Both tag and container id must match; the first match from the bottom wins.
            if (TextUtils.equals(stackEntry.tag, parentTag) && stackEntry.containerViewId == parentViewId) {
                position = index;
                break;
            }
        }
        // 不移除定位项时从其后一项开始清除
        if (!exclude) {
            // Example with stack [A,B,C] and parent B: exclude false gives position 2 and
            // [A,B,New]; exclude true keeps position 1 and gives [A,New]. If no entry matches,
            // exclude true leaves -1 and clears nothing, while exclude false turns -1 into 0 and
            // clears every entry, giving [New].
            position = position + 1;
        }
        // 移除数据
        if (position >= 0 && position < fragmentVector.size()) {
            fragmentVector.subList(position, fragmentVector.size()).clear();
        }
        StackEntry entry = new StackEntry(fragment, parentViewId, tag);
        fragmentVector.add(entry);
        // Unlike push, this replace is not added to the FragmentManager back stack.
        fragmentManager.beginTransaction()
                .replace(parentViewId, fragment, tag)
                .setTransitionStyle(R.style.commActivity)
                .commitAllowingStateLoss();
        reportBackStackChanged();
    }

    /**
     * 出栈一次，当不足推出 activity 时接入
     */
    public boolean pop() {
        // Never removes the last entry: with one entry or none it returns false and does nothing,
        // leaving the caller to close the activity. Example: [A,B,C] drops C, shows B again in B's
        // container and returns true.
        if (fragmentVector.size() > 1) {
            // 当唯一1个时，认为此 case 不再触发 pop
            // 当次级时，pop 回退到上一级，填入上一级ui
            fragmentVector.removeElementAt(fragmentVector.size() - 1);
            StackEntry entry = fragmentVector.get(fragmentVector.size() - 1);
            fragmentManager.beginTransaction()
                    .replace(entry.containerViewId, entry.fragment, entry.tag)
                    .setTransitionStyle(R.style.commActivity)
                    .commitAllowingStateLoss();
            reportBackStackChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 出栈到指定 tag 的 fragment，栈空时返回 false
     */
    public boolean pop(String tag, boolean inclusive) {
        // 先定位当前位置
        int position = -1;
        for (int index = 0; index < fragmentVector.size(); index++) {
            StackEntry stackEntry = fragmentVector.get(index);
            // Only the tag is compared, so the lowest entry with that tag is taken even when tags
            // repeat across containers.
            if (TextUtils.equals(stackEntry.tag, tag)) {
                position = index;
                break;
            }
        }

        // 不包含定位项时从其后一项开始清除
        if (!inclusive) {
            // Example with [A,B,C] and tag B: inclusive false gives position 2, leaving [A,B];
            // inclusive true gives 1, leaving [A]. An unknown tag with inclusive false becomes
            // position 0 and clears every entry.
            position = position + 1;
        }
        // 移除数据
        if (position >= 0 && position < fragmentVector.size()) {
            fragmentVector.subList(position, fragmentVector.size()).clear();
        }

        // When the stack empties it returns false without a transaction and without notifying
        // listeners.
        if (fragmentVector.isEmpty()) {
            return false;
        }

        StackEntry entry = fragmentVector.get(fragmentVector.size() - 1);
        fragmentManager.beginTransaction()
                .replace(entry.containerViewId, entry.fragment, entry.tag)
                .setTransitionStyle(R.style.commActivity)
                .commitAllowingStateLoss();
        reportBackStackChanged();
        return true;
    }

    private void reportBackStackChanged() {
        if (onBackStackChangedListeners != null && !onBackStackChangedListeners.isEmpty()) {
            if (handler == null) {
                handler = new Handler();
            }
            // The listener list is read when the Runnable runs, so listeners added or removed
            // before then are included or skipped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (FragmentManager.OnBackStackChangedListener listener : onBackStackChangedListeners) {
                        listener.onBackStackChanged();
                    }
                }
            });
        }
    }
}
