/*
 * Shows a side index next to a vertical RecyclerView: a fixed-width column of TextView buttons,
 * each tied to one adapter position, plus an indicator view that tracks them. setupTabs builds the
 * buttons in ascending position order and fills mappings, which both the scroll listener and the
 * click handler read. On each scroll the listener picks the last mapping at or before the last
 * visible row and the mapping after it. It then slides the indicator between their buttons
 * according to how far the earlier row has scrolled off the top. It highlights whichever mapping
 * is past the halfway point. The caller sets the adapter through getLeftRecyclerView;
 * currentHighlightedPos keeps updateHighlight from repainting when the target hasn't changed.
 */
package cn.rongcloud.rce.kit.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.rongcloud.rce.kit.R

/**
 * 侧边栏目录, stl_fixedWidth Button高度取决于 锚点数量  fl_right_fixed定宽, 居中显示
 */
class SyncTabLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Gets its LinearLayoutManager in setupLeftRecyclerView; the scroll listener casts to that
     * type, so replacing it with another kind of manager makes onScrolled throw.
     */
    private var rvLeftList: RecyclerView

    // 确保布局文件中的 ID 统一为 ll_right_buttons
    private var llRightButtons: LinearLayout
    private var viewIndicator: View
    private var flRightFixed: FrameLayout

    private var indicatorColor: Int
    private var indicatorRadius: Float

    // 允许通过 XML 动态配置固定宽度 (默认 comm_dimen_size_90)
    private var fixedWidth: Int

    // 内部类：精准映射每一个右侧按钮(TextView)索引与左侧 RecyclerView 的真实坐标行
    data class TabMapping(val button: TextView, val targetPosition: Int)

    /**
     * Kept in ascending targetPosition order because setupTabs sorts first; the scroll loop relies
     * on this to stop at the first mapping past the visible range.
     */
    private val mappings = mutableListOf<TabMapping>()

    // 缓存当前高亮的行索引位置，防止相同目标下文字样式渲染刷新抖动
    private var currentHighlightedPos: Int = -1

    /**
     * Order matters: attributes are read before inflation, the views must exist before applyStyles
     * and the width change, and requireViewById throws if layout_sync_tab lacks any of these ids.
     */
    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SyncTabLayout)
        indicatorColor = a.getColor(R.styleable.SyncTabLayout_stl_indicatorColor, ContextCompat.getColor(context, R.color.teal_200))
        indicatorRadius = a.getDimension(R.styleable.SyncTabLayout_stl_indicatorRadius, 16f)

        // 💡 读取 fixedWidth，默认值取 comm_dimen_size_90
        fixedWidth = a.getDimensionPixelSize(R.styleable.SyncTabLayout_stl_fixedWidth, resources.getDimensionPixelSize(R.dimen.comm_dimen_size_90))
        // The TypedArray is recycled only after every attribute, including fixedWidth, has been
        // read.
        a.recycle()

        // With attachToRoot true, the inflated hierarchy becomes this FrameLayout's child.
        LayoutInflater.from(context).inflate(R.layout.layout_sync_tab, this, true)

        rvLeftList = requireViewById<RecyclerView>(R.id.rv_left_list)
        llRightButtons = requireViewById<LinearLayout>(R.id.ll_right_buttons)
        flRightFixed = requireViewById<FrameLayout>(R.id.fl_right_fixed) // 获取固定宽度的容器
        viewIndicator = requireViewById<View>(R.id.view_indicator)

        applyStyles()

        // 💡 强制设定 FrameLayout 的固定宽度
        val layoutParams = flRightFixed.layoutParams as LinearLayout.LayoutParams
        // The cast above requires fl_right_fixed to sit directly inside a LinearLayout in
        // layout_sync_tab; the width is forced to fixedWidth in pixels.
        layoutParams.width = fixedWidth
        flRightFixed.layoutParams = layoutParams

        setupLeftRecyclerView()
    }

    /**
     * Builds a solid drawable with rounded corners from the styled color and radius.
     */
    private fun applyStyles() {
        val drawable = GradientDrawable().apply {
            setColor(indicatorColor)
            cornerRadius = indicatorRadius
        }
        viewIndicator.background = drawable
    }

    private fun setupLeftRecyclerView() {
        rvLeftList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // 监听左侧滑动，动态更新全部右侧指示器的 Y 轴位置
        rvLeftList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // ======================================================================
                // 💡 监听左侧滚动位置，自动改变右侧按钮的文字高亮颜色
                // ======================================================================
                if (mappings.size < 2) return

                // The cast holds only while the manager set in setupLeftRecyclerView is still in
                // place.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                // 获取当前左侧屏幕顶部第一个可见项的 position
                val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()

                // 获取当前左侧屏幕底部最后一个可见项的 position
                val lastVisiblePos = layoutManager.findLastVisibleItemPosition()

                // NO_POSITION is returned when no row is laid out, for example when the adapter is
                // empty.
                if (firstVisiblePos == RecyclerView.NO_POSITION) return

                // Example: mappings at positions 0, 5 and 12 with rows 3 to 8 visible give
                // lastConfigBelowScreen = 5 and firstConfigInScreen = 12.
                var lastConfigBelowScreen: TabMapping? = null // 不超过最后可见项的最后一个配置
                var firstConfigInScreen: TabMapping? = null // 最后可见项之后的第一个配置（用于底部限制）

                //找到 不超过最后可见项的最后一个配置 和 其后的第一个配置
                for (tab in mappings) {
                    if (tab.targetPosition > lastVisiblePos) {
                        //mapping紧接着最后一个可见项
                        firstConfigInScreen = tab
                        break
                    }
                    //当前mapping 不超过最后一个可见项
                    lastConfigBelowScreen = tab
                }

                // Null when even the first mapping lies past the last visible row; the indicator
                // and highlight are then left unchanged.
                if (lastConfigBelowScreen == null) return

                // 1. 底部兜底逻辑
                if (firstConfigInScreen == null) {
                    // 目标只剩最后一个，传送式闪现
                    moveIndicatorInstant(lastConfigBelowScreen!!.button)
                    // With no later mapping to slide toward, the indicator jumps to the last
                    // reached mapping's button.
                    updateHighlight(lastConfigBelowScreen.targetPosition)
                    return
                }

                // 顶部标题目录 和 目录摆 的滑动位置 对齐
                val targetItemView =
                    layoutManager.findViewByPosition(lastConfigBelowScreen!!.targetPosition) ?: return
                // 计算 tabList 已经滑出顶部的距离
                val scrolledDist = -targetItemView.top.toFloat()
                // 当前section所占用的屏幕高度
                val itemHeight = targetItemView.height
                // 计算当前 Position 的可见占比率 (0.0 到 1.0)
                val fraction = (scrolledDist / itemHeight).coerceIn(0f, 1f)

                // The listener returns early if the earlier mapping's row is not laid out.
                // Example: row height 200 with top -50 gives fraction 0.25; buttons at y 100 and
                // 180 give an indicator y of 120. A row whose top is still below the list's top
                // clamps to 0, which leaves the indicator at startY.
                val startY = lastConfigBelowScreen.button.y
                val endY = firstConfigInScreen.button.y

                // 滑块跟随 y
                val targetY = startY + (endY - startY) * fraction
                // Stops any ViewPropertyAnimator on the indicator before y is assigned directly.
                viewIndicator.animate().cancel()
                viewIndicator.y = targetY

                // 高亮 Y
                val finalHighlightPos = if (fraction > 0.5f)
                    // Above 0.5 the next mapping wins; at exactly 0.5 the earlier one stays
                    // highlighted.
                    firstConfigInScreen.targetPosition else lastConfigBelowScreen.targetPosition
                updateHighlight(finalHighlightPos)
            }
        })
    }

    /**
     * 🎯 业务侧直接调用此方法进行初始化配置
     * 🎯 优化调用入口：直接接收 List<Pair<Int, String>>
     * @param fixedConfigs 权属业务侧数据，格式为 [(固定位置, 按钮文字), ...]
     */
    fun setupTabs(fixedConfigs: List<Pair<Int, String>>) {
        // Resetting currentHighlightedPos keeps updateHighlight's same-target check from skipping
        // the first highlight after a rebuild.
        mappings.clear()
        currentHighlightedPos = -1

        // 清空容器中可能存在的之前的老视图
        llRightButtons.removeAllViews()

        // 按照固定位置 position 从小到大排序，确保按钮垂直排列逻辑正确
        val sortedConfigs = fixedConfigs.sortedBy { it.first }

        // sortedBy is stable. Duplicate positions yield separate buttons with the same target, and
        // updateHighlight then highlights all of them.
        sortedConfigs.forEach { item ->
            val position = item.first
            val title = item.second

            val btn = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER    // 文字居中排版，避免长文撑开破坏比例
                textSize = 14f              // 可根据设计稿修改字号
                setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // 宽度撑满 FrameLayout 的固定宽度
                    ViewGroup.LayoutParams.WRAP_CONTENT  // 高度包裹内容
                ).apply {
                    topMargin = resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8)
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8)
                }

                setPaddingRelative(
                    resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8),
                    resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8),
                    resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8),
                    resources.getDimensionPixelSize(R.dimen.comm_dimen_size_8)
                )
                tag = position // 记录固定索引位置到 View 中，防乱序丢失

                // 绑定点击平顺滑动事件
                setOnClickListener {
                    // Captures this item's position and this TextView, so each button scrolls to
                    // its own row.
                    handleTabClick(position, this)
                }
            }

            // 把按钮添加进容器
            llRightButtons.addView(btn)

            // 将配置写入映射表，方便后续坐标计算和联动
            mappings.add(TabMapping(btn, position))
        }

        // 初始化第一个为高亮状态
        if (mappings.isNotEmpty()) {
            // Only the text styling is set here; the indicator moves on the next scroll or click.
            updateHighlight(mappings.get(0).targetPosition)
        }
    }

    /**
     * smoothScrollToPosition triggers onScrolled repeatedly, so the listener may move the
     * indicator and highlight again, based on scroll position, after this instant update.
     */
    private fun handleTabClick(targetPos: Int, clickedButton: TextView) {
        // 平滑滚动左侧列表到目标索引
        rvLeftList.smoothScrollToPosition(targetPos)

        // 同时快速移动右边的滑块并更改文字高亮颜色
        moveIndicatorInstant(clickedButton)
        updateHighlight(targetPos)
    }
    
    private fun moveIndicatorInstant(targetButton: TextView) {
        viewIndicator.animate().cancel()
        viewIndicator.y = targetButton.y
    }

    private fun updateHighlight(targetPos: Int) {
        // Repeated calls with the same position return at once; otherwise every button is
        // repainted, matches in bold dark blue and the rest in gray.
        if (targetPos == currentHighlightedPos) return
        currentHighlightedPos = targetPos

        mappings.forEach { tab ->
            if (tab.targetPosition == targetPos) {
                tab.button.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark)) // 高亮颜色
                tab.button.paint.isFakeBoldText = true // 加粗文字
            } else {
                tab.button.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray)) // 正常未选中色
                tab.button.paint.isFakeBoldText = false
            }
        }
    }

    /**
     * Callers attach their adapter here. The layout manager is already set, and replacing it
     * breaks the cast in the scroll listener.
     */
    fun getLeftRecyclerView(): RecyclerView {
        return rvLeftList
    }

    companion object {
        /**
         * 工厂方法：快速创建一个标签配置项
         * @return Pair(目标位置, 展示文字)
         */
        @JvmStatic
        fun createConfig(position: Int,title:String):Pair<Int,String>{
            // Marked @JvmStatic so Java callers can build the pairs that setupTabs takes.
            return Pair(position,title)
        }
    }
}
