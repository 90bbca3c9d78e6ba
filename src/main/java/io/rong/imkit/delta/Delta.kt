package io.rong.imkit.delta

/**
 * A rich text as a list of [Op]s (the Quill delta form): inserts of text or embeds, each with
 * optional attributes; a message's delta holds only inserts.
 */
class Delta(ops: List<Op> = emptyList()) {

    val ops: MutableList<Op> = ArrayList(ops)

    /**
     * Appends the op. A text insert right after a text insert with the same attributes is joined
     * to it, and so are neighbouring retains or deletes of the same kind.
     */
    fun push(newOp: Op): Delta {
        val last = ops.lastOrNull()
        if (last != null && last.type == newOp.type) {
            val merged = when (newOp.type) {
                Op.Types.DELETE -> Op.delete(Op.length(last) + Op.length(newOp))
                Op.Types.RETAIN -> if (last.attributes == newOp.attributes) {
                    Op.retain(Op.length(last) + Op.length(newOp), last.attributes)
                } else null
                Op.Types.INSERT -> {
                    val lastText = last.insert
                    val newText = newOp.insert
                    if (lastText is String && newText is String && last.attributes == newOp.attributes) {
                        Op.insert(lastText + newText, last.attributes)
                    } else null
                }
            }
            if (merged != null) {
                ops[ops.size - 1] = merged
                return this
            }
        }
        ops.add(newOp)
        return this
    }

    fun insert(text: Any, attributes: Attributes? = null): Delta {
        if (text is String && text.isEmpty()) return this
        return push(Op.insert(text, attributes))
    }

    /** The length the delta covers: characters of text, 1 for each embed. */
    fun length(): Int = ops.sumOf { Op.length(it) }
}
