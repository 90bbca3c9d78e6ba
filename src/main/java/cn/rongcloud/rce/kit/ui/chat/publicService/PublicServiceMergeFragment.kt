/*
 * Shows articles from every public-service account as one newest-first list that is paged
 * backwards in time. initFragment registers the receive and recall listeners and the EventBus
 * subscriber, then calls loadData. Scrolling near the end of the list calls loadMoreData. Both
 * loads go through getPublicServiceMessages, which reads the local store first and falls back to
 * pulling each account's history from the IM server in 30-day windows between endTime and
 * startTime. startTime, endTime, imCount, noMoreDataMap and itemList are shared state that these
 * asynchronous callbacks change. Because itemList backs the adapter, every change to it is
 * followed by resetDataSource and a notify call.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.common.widget.SimpleDividerItemDecoration
import cn.rongcloud.rce.kit.R

import com.brivario.teamslib.LazyChatFragment

import io.rong.imkit.IMCenter
import io.rong.imkit.RongIM
import io.rong.imkit.model.AppNotificationStatus
import io.rong.imkit.model.PublicServiceAppInfo
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.UiMessage
import io.rong.imkit.model.imenum.CommentOperation
import io.rong.imkit.rcelib.AppNotificationTask
import io.rong.imkit.rcelib.PublicServiceConvert
import io.rong.imkit.rcelib.PublicServiceTask
import io.rong.imkit.utils.RongUtils
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.HistoryMessageOption
import io.rong.imlib.model.Message

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublicServiceMergeFragment : LazyChatFragment() {

    /**
     * Created in onCreateView and null before that, so every use goes through a safe call.
     */
    private var mListAdapter: PublicServiceMergeListAdapter? = null

    private var recyclerView: RecyclerView? = null

    private var contentView: View? = null

    private var mConversationType: Conversation.ConversationType? = null


    val TAG = "PublicServiceFragment"
    private var isLoading = false
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than Int.MAX_VALUE, so the 30L
     * literal keeps the arithmetic in Long.
     */
    var DEFAULT_HISTORY_MESSAGE_TIME = 30L * 24 * 60 * 60 * 1000  //以30天为周期，加载历史消息

    /**
     * Page size asked of the local store; a local result shorter than this makes the code pull
     * from the IM server.
     */
    var DEFAULT_HISTORY_MESSAGE_COUNT = 10
    /**
     * Count for each IM getMessages request: loadData sets 3 and loadMoreData sets 10. A server
     * page shorter than this marks that account as exhausted.
     */
    var imCount = 10
    /**
     * Upper time bound of the current window; every page moves it further back.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * Lower time bound of the window; server messages older than this stop collection for the
     * account.
     */
    private var endTime = startTime - DEFAULT_HISTORY_MESSAGE_TIME

    /**
     * Newest-first backing list; adapter positions are indexes into it, so removal and insertion
     * by position depend on resetDataSource after each change.
     */
    private val itemList: MutableList<UiMessage> = ArrayList()


    private val favMap: MutableMap<String, String> = LinkedHashMap()

    /**
     * Maps an account uid to true once the server has no older messages for it; getAllLoaded needs
     * every value to be true.
     */
    private var noMoreDataMap: MutableMap<String, Boolean> = LinkedHashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        contentView = inflater.inflate(R.layout.sk_fragment_public_service, container, false)
        recyclerView = contentView!!.findViewById(R.id.recyclerView)
        val dividerItemDecoration = SimpleDividerItemDecoration(
            context,
            R.drawable.transpart_line, RongUtils.dip2px(
                20f
            )
        )
        recyclerView!!.addItemDecoration(dividerItemDecoration)
        val linearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.layoutManager = linearLayoutManager
        // Asks the parent views not to intercept the current touch sequence.
        recyclerView!!.requestDisallowInterceptTouchEvent(true)
        mListAdapter = PublicServiceMergeListAdapter(context)
        recyclerView!!.adapter = mListAdapter
        addScrollListener()
        return contentView!!
    }

    /**
     * 滚动到底再加载更多数据
     */
    private fun addScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //列表滚动到底部自动加载更多
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastVisibleItemPosition: Int? = layoutManager?.findLastCompletelyVisibleItemPosition()
                // Fires when the last fully visible row is the second-to-last item. For example,
                // with 12 items it fires at position 10. Lists of two or fewer items never page.
                // Posting runs loadMoreData outside the scroll callback.
                if (layoutManager != null && !isLoading) {
                    if (itemList.size > 2) {
                        if (lastVisibleItemPosition!=null && lastVisibleItemPosition == itemList.size - 2) {
                            SLog.e(TAG, "scrollListener:", "到达底部，加载更多数据")
                            recyclerView.post { loadMoreData() }
                        }
                    }
                }
            }
        })
    }

    /**
     * Listeners are attached before loadData, so articles that arrive during the first load are
     * still inserted. The isRegistered check is needed because EventBus throws when an object is
     * registered twice.
     */
    override fun initFragment(targetId: String?, conversationType: Conversation.ConversationType?): Boolean {
        mConversationType = conversationType
        IMCenter.getInstance().addOnReceiveMessageListener(mOnReceiveMessageListener)
        IMCenter.getInstance().addOnRecallMessageListener(mOnRecallMessageListener)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        loadData()
        return true
    }

    /**
     * Undoes every registration made in initFragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        IMCenter.getInstance().removeOnReceiveMessageListener(mOnReceiveMessageListener)
        IMCenter.getInstance().removeOnRecallMessageListener(mOnRecallMessageListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.PublicServiceCommentEvent) {
        println(event.operation.name)
        val commentId = event.commentId
        // Maps the event's comment id to an adapter position, which can be null when the adapter
        // is not yet created.
        val position = mListAdapter?.findPosition(commentId)
        val operation = event.operation

        if (position != null) {
            val mUiMessage = mListAdapter?.getItem(position)
            if (operation == CommentOperation.SHARE) {
                val arrays = ArrayList<String>()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.AppUpdateNoticeEvent) {
        val info = event.appNotificationInfo
        // Only article-read notifications are handled. A negative position means the article is
        // not in the list. The read state is reloaded from the database and only that row is
        // redrawn.
        if (TextUtils.equals(info.appSign, "AppArticleRead")) {
            val position = mListAdapter?.findPosition(info.uid)
            if (position != null) {
                if (position >= 0) {
                    val mUiMessage = mListAdapter?.getItem(position)
                    if (mUiMessage != null) {
                        configMessageUnreadStatus(mUiMessage)
                        recyclerView?.post { mListAdapter?.notifyItemChanged(position) }
                    }

                }
            }

        }
    }

    private fun loadData() {
        // The first load asks for 3 messages per request, and setNoMoreDataMap resets every known
        // account to false so the IM paging runs.
        imCount = 3
        setNoMoreDataMap()
        getPublicServiceMessages { uiMessageList ->
            configMessageListUnreadStatus(uiMessageList)
            itemList.addAll(uiMessageList)
            // The first fill replaces the whole adapter dataset, so a full refresh is used.
            mListAdapter?.resetDataSource(itemList)
            mListAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * 滚动到底再加载更多数据
     */
    private fun loadMoreData() {
        // Blocks overlapping pages. The flag is cleared inside the callback, and
        // getPublicServiceMessages can run that callback twice (local results, then IM results),
        // so the first run already clears it.
        if (isLoading) return
        isLoading = true

        imCount = 10
        getPublicServiceMessages { uiMessageList ->
            configMessageListUnreadStatus(uiMessageList)
            // Captured before addAll, so the inserted range starts at the old size: 10 existing
            // items plus 4 new ones gives notifyItemRangeInserted(10, 4).
            val startPos = itemList.size
            itemList.addAll(uiMessageList)
            mListAdapter?.resetDataSource(itemList)
            mListAdapter?.notifyItemRangeInserted(startPos, uiMessageList.size)
            isLoading = false
        }
    }

    private fun configMessageListUnreadStatus(uiMessageList: List<UiMessage>) {
        for (mUiMessage in uiMessageList) {
            configMessageUnreadStatus(mUiMessage)
        }
    }

    private fun configMessageUnreadStatus(mUiMessage: UiMessage) {
        // Looks up the article-read notification stored for this message uid. Only an UNREAD
        // status marks the item unread; every other status marks it read.
        val notificationInfo = AppNotificationTask.getInstance()
            .getAppNotificationInfoFromDB(mUiMessage.getUId(), "AppArticleRead")
        val appNotificationStatus = notificationInfo.appNotificationStatus
        if (appNotificationStatus == AppNotificationStatus.UNREAD) {
            mUiMessage.setUnReaded(true)
        } else {
            mUiMessage.setUnReaded(false)
        }
    }

    /**
     * 将所有公众号标记为还有更多消息可加载
     */
    private fun setNoMoreDataMap() {
        // Only accounts stored in the local database are tracked, so only those are ever pulled
        // from the server.
        val dbPubAppInfos: List<PublicServiceAppInfo> =
            PublicServiceTask.getInstance().allPublicServiceAppInfosFromDb
        for (pubApp in dbPubAppInfos) {
            noMoreDataMap[pubApp.uid] = false
        }
    }

    private val mOnReceiveMessageListener: RongIMClient.OnReceiveMessageWrapperListener =
        object : RongIMClient.OnReceiveMessageWrapperListener() {
            override fun onReceived(message: Message, left: Int, hasPackage: Boolean, offline: Boolean): Boolean {
                // A null result means the message is not a public article, so it is ignored. Both
                // paths return false.
                val message = PublicServiceConvert.convertToPublicArticleMessageIfNeeded(message)
                if (message == null) {
                    return false
                }
                // The new article goes to index 0 because the list is newest first, and the view
                // scrolls to the top to show it.
                recyclerView?.post {
                    itemList.add(0, message)
                    mListAdapter?.resetDataSource(itemList)
                    mListAdapter?.notifyItemInserted(0)
                    recyclerView?.smoothScrollToPosition(0)
                }
                return false
            }
        }

    private val mOnRecallMessageListener =
        RongIMClient.OnRecallMessageListener { message, recallNtf ->
            if (message.conversationType != Conversation.ConversationType.APP_PUBLIC_SERVICE && message.conversationType != Conversation.ConversationType.PUBLIC_SERVICE) {
                return@OnRecallMessageListener false
            }
            recyclerView?.post {
                val position = mListAdapter?.findPosition("" + message.uId)
                if (position != null && position >= 0) {
                    itemList.removeAt(position)
                    mListAdapter?.resetDataSource(itemList)
                    mListAdapter?.notifyItemRemoved(position)
                }
            }
            false
        }


    /**
     * 分页加载
     * 本地取DEFAULT_HISTORY_MESSAGE_COUNT条发送时间早于startTime的消息
     * 如果没取到这么多，就向im拉取
     * 如果im也没取到，继续向前延长加载时间段
     * @param complete
     */
    private fun getPublicServiceMessages(complete: (List<UiMessage>) -> Unit) {
        if (itemList.isNotEmpty()) {
            // Starts 1 ms below the oldest loaded item so that item is not fetched again.
            // coerceAtMost stops startTime from moving forward: with the oldest item at 1000 and
            // startTime at 1500, the new startTime is 999.
            startTime =
                (itemList.asReversed()[0].sentTime - 1L).coerceAtMost(startTime) //取最早（最小）消息时间点为开始（结束）时间,end每次减30天，必然早于start
        }
        // The window always spans 30 days below startTime.
        endTime = startTime - DEFAULT_HISTORY_MESSAGE_TIME

        var uiMessageList =
            PublicServiceTask.getInstance().getPublicServiceMessages(DEFAULT_HISTORY_MESSAGE_COUNT, startTime)
        if (uiMessageList.size < DEFAULT_HISTORY_MESSAGE_COUNT) { // 如果本地数据库总数量小于默认均衡值，需要主动去im拉
            // Local results are delivered at once, and startTime moves just below the last
            // returned message. The IM pull then calls complete a second time, even when it
            // returns an empty list.
            if (uiMessageList.isNotEmpty()) {
                complete.invoke(uiMessageList)
                startTime = uiMessageList.last().sentTime - 1L
            }

            getPublicServiceMessagesFromIM { tempList ->
                logUIMessageList("getPublicServiceMessagesFromIM", tempList)
                val finalList: MutableList<UiMessage> = ArrayList()
                if (tempList.isNotEmpty()) {
                    finalList.addAll(tempList)
                }
                complete.invoke(finalList)
            }

        } else {
            complete.invoke(uiMessageList)
        }
    }

    /**
     * 向im分别拉取各公众号在[endTime, startTime]时间段内的消息，
     * 全部回调后按发送时间倒序合并并落库；
     * 若本时间段没有消息且还有公众号未加载完，则时间段前移继续拉取
     */
    private fun getPublicServiceMessagesFromIM(complete: (List<UiMessage>) -> Unit) {
        val dbPubAppInfos: List<PublicServiceAppInfo> =
            PublicServiceTask.getInstance().allPublicServiceAppInfosFromDb
        val resList = arrayListOf<UiMessage>()
        var cnt = dbPubAppInfos.size
        var failed = false
        // Runs once per finished account request, and once more for each recursive page. A single
        // failure is enough to stop further windows.
        val completeCheck: (Boolean) -> Unit = { success ->
            if (!success) {
                failed = true
            }
            cnt--
            if (cnt == 0) {
                val sortedMessages = sortMessagesBySentTimeDescending(resList) //必须倒序排序
                // The window shifts back by 30 days: with startTime S and endTime S−30d, it
                // becomes S−30d to S−60d.
                startTime = endTime //先赋值，在减30天
                endTime -= DEFAULT_HISTORY_MESSAGE_TIME
                // An empty window repeats the pull one window earlier while some account still has
                // data and nothing has failed. Otherwise the merged list is delivered and saved.
                if (sortedMessages.isEmpty() && !getAllLoaded() && !failed) {
                    getPublicServiceMessagesFromIM(complete)
                } else {
                    complete.invoke(sortedMessages)
                    PublicServiceTask.getInstance().savePublicArticlesToDatabase(sortedMessages)
                }
            }
        }
        // Accounts already marked exhausted only lower the counter. The other accounts fetch from
        // startTime, and every request appends to the same resList.
        dbPubAppInfos.forEach { pubApp ->
            if (noMoreDataMap[pubApp.uid] == true){ //该公众号已无更多消息，直接计为完成
                cnt--
            }else{
                SLog.e(
                    TAG,
                    "getPublicServiceMessagesFromIM",
                    "startTime---$startTime---$endTime"
                )
                getHistoryMessage(pubApp.uid, startTime, resList, completeCheck)
            }
        }
    }

    /**
     * 从sentTime起向前拉取某公众号的历史消息，早于endTime的消息不再收集；
     * 拉满imCount条时递归继续向前拉取
     * @param complete 是否拉取成功
     */
    private fun getHistoryMessage(targetId: String, sentTime: Long, resList: MutableList<UiMessage>, complete: (Boolean) -> Unit) {
        val historyOption = HistoryMessageOption()
        historyOption.setDataTime(sentTime)
        historyOption.setCount(imCount)
        // DESCEND order returns messages from dataTime toward older times, at most imCount per
        // request.
        historyOption.setOrder(HistoryMessageOption.PullOrder.DESCEND)
        RongIM.getInstance().getMessages(Conversation.ConversationType.APP_PUBLIC_SERVICE, targetId, historyOption, object : IRongCoreCallback.IGetMessageCallback {
                override fun onComplete(
                    messageList: List<Message>?,
                    e: IRongCoreEnum.CoreErrorCode?
                ) { //dataTime首次为传入值，之后依次向前获取，时间越来越小
                    // Any code other than SUCCESS reports failure, and this account adds nothing
                    // more.
                    if (e != IRongCoreEnum.CoreErrorCode.SUCCESS) {
                        complete.invoke(false)
                        return
                    }
                    SLog.e(TAG, "getMessages", "sentTime---$sentTime--$startTime--$endTime")
                    logMessageList("getMessages", messageList)
                    if (!messageList.isNullOrEmpty()) {
                        if (messageList.size < imCount) {
                            noMoreDataMap.put(targetId, true)
                        }
                        for (message: Message in messageList) {
                            // Messages arrive newest first, so the first one older than endTime
                            // means the rest are older too. The account is not marked exhausted
                            // here, so the next window pulls it again.
                            if (message.sentTime < endTime) {
                                SLog.e(TAG, "isTimeReached", "${message.sentTime}---$endTime")
                                // 达到底部时可终止递归
                                complete(true)
                                return
                            }
                            // Messages that are not articles are skipped but still count toward
                            // the page size checked below.
                            val publicMessage = PublicServiceConvert.convertToPublicArticleMessageIfNeeded(message) ?: continue
                            resList.add(publicMessage)
                        }
                        if (messageList.size >= imCount) { //拉满一页，可能还有更早的消息，继续递归
                            // A full page continues from 1 ms below the oldest message: a last
                            // sentTime of 5000 gives the next request 4999.
                            val sentTimeFlagMinus: Long = messageList.last().sentTime - 1L //最后一条减1
                            SLog.e(TAG, "开始递归", "$targetId---$sentTimeFlagMinus")
                            getHistoryMessage(targetId, sentTimeFlagMinus, resList, complete)
                            return
                        }
                    } else { //没有消息，标记该公众号已全部加载
                        noMoreDataMap.put(targetId, true)
                    }
                    complete(true)
                }
            })
    }

    private fun sortMessagesBySentTimeDescending(messages: List<UiMessage>): List<UiMessage> {
        // sortedByDescending is stable, so messages with the same sentTime keep the order in which
        // they arrived.
        return messages.sortedByDescending { it.sentTime }
    }

    private fun getAllLoaded(): Boolean {
        // all returns true on an empty map, so with no tracked accounts everything counts as
        // loaded.
        return noMoreDataMap.values.all { it }
    }

    private fun logMessageList(pre: String, list: List<Message>?){
        SLog.e(TAG, pre, list?.size.toString())
        list?.forEach { SLog.e(TAG, pre , it.sentTime.toString()+"---"+ it.targetId) }
    }

    private fun logUIMessageList(pre: String, list: List<UiMessage>?) {
        SLog.e(TAG, pre, list?.size.toString())
        list?.forEach { SLog.e(TAG, pre, it.sentTime.toString() + "---" + it.targetId) }
    }

}
