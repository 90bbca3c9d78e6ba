/*
 * Returns a null content type for every index of the list.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
