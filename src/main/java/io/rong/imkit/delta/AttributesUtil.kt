package io.rong.imkit.delta

import io.rong.imkit.delta.utils.mergeReduce

class AttributesUtil {

    companion object {

        /**
         * Compose two attributes to one attributes
         * Composing two attributes from the first to second
         *
         *
         * Example:
         *
         * <pre>
         * `attr1 -> {color: #FFFFFF, fontSize: 2}`
         * `attr2 -> {color: #FF0000}`
         * `attr = compose(attr1, attr2) = {color: #FF0000, fontSize: 2}`
         * </pre>
         *
         * @param attrFirst intersect attribute
         * @param attrSecond another attribute, can be null
         * @param keepNull indicate if we need keep attribute which value is null
         * @return the new attribute composed with the two half attributes
         */
        fun compose(
            attrFirst: Attributes?,
            attrSecond: Attributes?,
            keepNull: Boolean = false
        ): Attributes? {
            var attr: Attributes
            if (attrFirst == null && attrSecond == null) {
                attr = Attributes()
            } else if (attrFirst == null) {
                attr = Attributes(attrSecond)
            } else if (attrSecond == null) {
                attr = Attributes(attrFirst)
            } else {
                attr = Attributes(attrFirst.mergeReduce(attrSecond))
            }
            // Without keepNull, null values, which mark deletions, are dropped, so no key is left
            // behind for them.
            if (!keepNull) {
                val temp: MutableMap<String, Any?> = LinkedHashMap()
                for ((key, value) in attr) {
                    if (value != null) {
                        temp[key] = value
                    }
                }
                attr = Attributes(temp)
            }
            // An empty result is returned as null, e.g. compose({bold: null}, null) gives null
            // unless keepNull is set.
            return if (attr.isEmpty()) null else attr
        }

        /**
         * Based on a given attributes, calculate the difference to other attribtes
         *
         * Example:
         *
         * <pre>
         * Attributes attr1 = { bold: true, color: 'red'};
         * Attributes attr2 = {bold: true, color: 'blue'};
         * Attributes diff = AttributesUtil.diff(attr1, attr2);  =>  diff = {color: blue}
         * </pre>
         *
         * @param attrFirst the intersect attribute
         * @param attrSecond the other attribute
         * @return the difference of two half attribute.
         */
        fun diff(attrFirst: Attributes?, attrSecond: Attributes?): Attributes? {
            val first = if (attrFirst == null) Attributes() else Attributes(attrFirst)
            val second = if (attrSecond == null) Attributes() else Attributes(attrSecond)

            val temp: MutableMap<String, Any?> = HashMap()
            // This is a list, so shared keys appear twice; visiting one again just writes the same
            // value.
            val allKeys: MutableList<String> = ArrayList()
            allKeys.addAll(first.keys)
            allKeys.addAll(second.keys)

            for (key in allKeys) {
                // A missing key reads as null, so {a: null} and {} count as equal and yield no
                // entry.
                if (first[key] != second[key]) {
                    // A key only in first maps to null, which marks a deletion: diff({bold: true},
                    // {}) gives {bold: null}.
                    temp[key] = if (second.containsKey(key)) second[key] else null
                }
            }
            return if (temp.isEmpty()) null else Attributes(temp)
        }

        /**
         * Transform one attribute to anther attribute
         *
         * Example:
         *
         * <pre>
         * Attributes attr1 = transform({color ： red, marginLeft: 6}, {color: red, marginTop: 6}, priority: false)
         *  => attr1 = {color: red, marginTop: 6}
         * Attributes attr2 = transform({color ： red, marginLeft: 6}, {color: red, marginTop: 6}, priority: true)
         *  => attr2 = {marginTop: 6}
         * </pre>
         *
         * @param attrFirst the first attribute
         * @param attrOther another attribute
         * @param priority indicate if the first has a higher priority
         * @return attrOther if attrFirst is null, null if attrOther is null.
         * If priority is true, the entries of attrOther whose keys attrFirst lacks, or null if there are none.
         * Otherwise, attrOther.
         */
        fun transform(
            attrFirst: Attributes?,
            attrOther: Attributes?,
            priority: Boolean
        ): Attributes? {
            // A null attrFirst cannot conflict, so attrOther passes through unchanged.
            if (attrFirst == null) {
                return attrOther
            }
            if (attrOther == null) {
                return null
            }
            // With priority, keys already set by attrFirst win and attrOther keeps only the rest;
            // without it, attrOther is returned as is.
            if (priority) {
                val temp: MutableMap<String, Any?> = HashMap()
                for (key in attrOther.keys) {
                    if (!attrFirst.containsKey(key)) {
                        temp[key] = attrOther[key]
                    }
                }
                // Empty means attrFirst covered every key; null signals no attributes left.
                return if (temp.isEmpty()) null else Attributes(temp)
            }
            return attrOther
        }
    }
}
