package io.rong.imkit.delta

/**
 * One operation of a [Delta]: an insert (a text, or an embed given as a map such as
 * `{"mention": {...}}`), a retain of a count of characters, or a delete of a count of characters.
 * Inserts and retains may carry [attributes].
 */
class Op private constructor(
    val insert: Any?,
    val retain: Int?,
    val delete: Int?,
    val attributes: Attributes?
) {

    enum class Types { INSERT, RETAIN, DELETE }

    val type: Types
        get() = when {
            delete != null -> Types.DELETE
            retain != null -> Types.RETAIN
            else -> Types.INSERT
        }

    companion object {
        fun insert(insert: Any, attributes: Attributes? = null): Op =
            Op(insert, null, null, attributes?.takeIf { it.isNotEmpty() })

        fun retain(length: Int, attributes: Attributes? = null): Op =
            Op(null, length, null, attributes?.takeIf { it.isNotEmpty() })

        fun delete(length: Int): Op = Op(null, null, length, null)

        /** A text insert counts its characters, an embed counts 1, a retain or delete its count. */
        @JvmStatic
        fun length(op: Op?): Int {
            if (op == null) return 0
            return when (op.type) {
                Types.DELETE -> op.delete ?: 0
                Types.RETAIN -> op.retain ?: 0
                Types.INSERT -> (op.insert as? String)?.length ?: 1
            }
        }
    }

    /**
     * Walks a list of ops, handing out whole ops or pieces of them: [next] with a length cuts a
     * text insert, a retain or a delete at that many characters and leaves the rest for the next
     * call. An embed is never cut.
     */
    class Iterator(private val ops: List<Op>) {
        private var index = 0
        private var offset = 0

        fun hasNext(): Boolean = peekLength() < Int.MAX_VALUE

        fun peek(): Op? = ops.getOrNull(index)

        /** What is left of the current op, or Int.MAX_VALUE at the end. */
        fun peekLength(): Int {
            val op = ops.getOrNull(index) ?: return Int.MAX_VALUE
            return length(op) - offset
        }

        /** The current op's type; past the end the rest counts as a retain. */
        fun peekType(): Types = ops.getOrNull(index)?.type ?: Types.RETAIN

        fun next(): Op = next(Int.MAX_VALUE)

        fun next(length: Int): Op {
            val nextOp = ops.getOrNull(index) ?: return retain(Int.MAX_VALUE)
            val start = offset
            val opLength = length(nextOp)
            val take: Int
            if (length >= opLength - start) {
                take = opLength - start
                index++
                offset = 0
            } else {
                take = length
                offset += length
            }
            return when (nextOp.type) {
                Types.DELETE -> delete(take)
                Types.RETAIN -> retain(take, nextOp.attributes)
                Types.INSERT -> {
                    val text = nextOp.insert
                    if (text is String) {
                        insert(text.substring(start, start + take), nextOp.attributes)
                    } else {
                        nextOp
                    }
                }
            }
        }
    }
}
