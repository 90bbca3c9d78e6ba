/*
 * Immutable status-screen state holding the status list, selection, loading, error and add-new
 * flags; defaults start with selectedIndex -1 and no selected status.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose

import io.rong.imkit.model.PersonalStatusModel

data class PersonalStatusUiState(
    val statusList: List<PersonalStatusModel> = emptyList(), // 状态列表
    val selectedIndex: Int = -1,


    val selectedStatus: PersonalStatusModel? = null, // 选中的状态
    val isLoading: Boolean = false, // 是否加载中
    val error: String? = null, // 错误信息
    val canAddNew: Boolean = false // 是否可以添加新状态
)
