/*
 * Mutable holder for a public account's basic information, defaulting to empty strings, zeros and
 * false. Settings and managers stay null until assigned.
 */
package io.rong.imkit.model

/**
 * 公众号基本信息。
 */
class PublicServiceAppInfo {
    var id = ""
    var uid = ""
    var name = ""
    var icon = ""
    var description = ""
    var categoryId = 0
    var categoryName = ""
    var creator = ""
    var creatorName = ""
    var status = false
    var sortNum = 0
    var articleCount = 0
    var settings: PublicServiceSettings? = null
    var managers: List<PublicServiceOwnerInfo>? = null
}
