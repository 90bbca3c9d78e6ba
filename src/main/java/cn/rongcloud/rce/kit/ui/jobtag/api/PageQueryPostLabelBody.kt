/*
 * Paging body for the label query; the defaults ask for page 1 with size 10000, ascending.
 */
package cn.rongcloud.rce.kit.ui.jobtag.api

data class PageQueryPostLabelBody(
    val asc:Boolean = true,
    val orderBy:String = "",
    val pageNum:Int = 1,
    val pageSize:Int = 10000,
)
