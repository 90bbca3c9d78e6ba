/*
 * Mutable holder for one account creator's details, with empty and zero defaults.
 */
package io.rong.imkit.model

/**
 * 公众号创建人信息
 */
class PublicServiceOwnerInfo {
    var id = ""
    var uid = ""
    var name = ""
    var avatar = ""
    var mdmCode = ""
    var type = 0
    var sex = ""
}
