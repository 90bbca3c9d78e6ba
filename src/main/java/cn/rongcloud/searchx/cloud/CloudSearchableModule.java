package cn.rongcloud.searchx.cloud;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.ConversationSearchModule;

import java.util.List;

/**
 * 云搜索搜索模块接口定义
 *
 * @param <ResultItemType>
 */
public interface CloudSearchableModule<ResultItemType> {

    /**
     * 上下文初始化
     *
     * @param cloudSearchManager
     */
    void onInit(CloudSearchManager cloudSearchManager, Context context);

    /**
     * 上下文销毁
     */
    void onDeInit();

    /**
     * 返回搜索模块的 key
     *
     * @return
     */
    long getAttachTag();

    /**
     * 设置搜索模块的 key
     */
    void setAttachTag(long attachTag);

    /**
     * 执行搜索,建议开发者将搜索的动作放在线程中。模块内部实现子线程模式
     *
     * @param keyword 搜索关键字
     */
    void search(String keyword);

    /**
     * 取消搜索
     */
    void cancelSearch();

    /**
     * 获取搜索提示
     *
     * @param context 上下文
     * @return 返回搜索的提示字
     */
    String getHint(Context context);

    /**
     * 提供给搜索模块分类标题
     *
     * @param context 上下文
     * @return 分类标题文字
     */
    String getCategoryName(Context context);

    /**
     * 返回搜索结果项的视图类型
     *
     * @param item     搜索结果项
     * @param position 位置
     * @return 视图类型
     */
    int getItemViewType(ResultItemType item, int position);

    /**
     * 创建每一个搜索结果这一项的列表视图
     *
     * @param parent   列表的parent
     * @param viewType 视图Type ,getItemViewType 返回的值。
     * @param payloads
     * @return
     */
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, List payloads);

    /**
     * 搜索结果点击事件回调
     */
    void onItemClick(Context context, BackStackManager backStackManager, ResultItemType item);

    /**
     * 长按事件回调
     *
     * @param item
     */
    void onItemLongClick(Context context, ResultItemType item);

    /***
     * 判断是否支持点击事件，如果不支持则不给开发者回调结果
     *
     * @return
     */
    boolean enableItemClick(ResultItemType item);

    /**
     * 判断是否支持长按事件，如果不支持则不给开发者回调长按结果
     *
     * @return
     */
    boolean enableItemLongClick(ResultItemType item);

    /**
     * 返回优先级，会按照此顺序依次给出展示顺序
     *
     * @return
     */
    int getPriority();

    /**
     * 获取当前查询的数量
     *
     * @param payloads
     * @return
     */
    int getItemCount(List<ResultItemType> payloads);

    /**
     * 获取获取总共查询的数量
     *
     * @param payloads 查询结果的对象
     * @return
     */
    int getTotalSearchResultCount(List<ResultItemType> payloads);

    /**
     * view holder 的展示，开发者需要对自己返回的 Item 进行转换
     *
     * @param viewHolder
     * @param item
     * @param isLastPosition
     */
    void onBindViewHolder(RecyclerView.ViewHolder viewHolder, ResultItemType item, boolean isLastPosition);

    /**
     * 判断搜索结果是否为云搜索标签
     */
    default boolean isCloudSearchLable(Object searchResultTag) {
        // A null tag is never a cloud label.
        if (searchResultTag == null) return false;
        // Only the conversation and message result wrappers count as cloud labels, and only when
        // their isCloudLabel flag is set; every other type returns false. Implementations that add
        // other wrapper types must override this method to recognise them.
        if (searchResultTag instanceof ConversationSearchModule.ConversationSearchResultWrapper
                && ((ConversationSearchModule.ConversationSearchResultWrapper) searchResultTag).isCloudLabel) {
            return true;
        } else if (searchResultTag instanceof MessageSearchModule.MessageSearchResultWrapper
                && ((MessageSearchModule.MessageSearchResultWrapper) searchResultTag).isCloudLabel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取当前分页偏移量
     *
     * @return
     */
    int getPageOffset();

    /**
     * 改变当前分页偏移量
     */
    void changeOffset();

    /**
     * 重置当前分页偏移量为默认值
     */
    void resetOffset();

    /**
     * 获取当前搜索关键词
     */
    String getSearchWord();

}
