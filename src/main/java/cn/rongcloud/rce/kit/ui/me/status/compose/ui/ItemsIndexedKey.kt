/*
 * Maps an index to key(index, items[index]), so index 2 gives key(2, items[2]).
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>,
) : Function1<Int, Any> {
        override fun invoke(index: Int): Any {
            return key(index, items[index])
        }
    }
