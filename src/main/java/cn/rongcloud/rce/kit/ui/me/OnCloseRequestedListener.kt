/*
 * Declares one no-argument callback that signals a close request.
 */
package cn.rongcloud.rce.kit.ui.me

interface OnCloseRequestedListener {
    fun onCloseRequested(): Unit
}
