/*
 * Fills null fields of objects in the com.elnerel.sase.data package tree by reflection, recursing
 * through nested model objects, lists, sets and map values. normalize starts a fresh context, and
 * normalizeValue dispatches by kind. normalizeObject walks each cached field: a null field gets a
 * copy of the value from a default-constructed instance of its declaring class, while a non-null
 * value is normalized and written back only if its identity changed. Field lists and constructors
 * are cached across calls in a concurrent map, while default instances and the cycle guard live
 * only for one normalize call.
 */
package com.elnerel.sase.tool

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * 将 SDK model 中为 null 的字段补齐为该类无参构造实例中的默认值，并去掉集合中的 null 元素。
 * 对象本身原地修改，返回值仍为调用方传入的原对象（含 null 元素的集合会返回新集合）。
 *
 * 不处理 static、synthetic 和 transient 字段。
 * 这里是反射，因此要注意 Proguard 混淆
 */
object DefaultValueNormalizer {

    fun <T> normalize(value: T): T {
        // The cast is unchecked, so a top-level collection holding nulls comes back as a new
        // ArrayList or LinkedHashSet rather than the caller's instance.
        return normalizeValue(value, NormalizeContext()) as T
    }

    private fun normalizeValue(value: Any?, context: NormalizeContext): Any? {
        return when {
            value == null -> null
            value is Collection<*> -> normalizeCollection(value, context)
            value is Map<*, *> -> normalizeMap(value, context)
            else -> {
                normalizeObject(value, context)
                value
            }
        }
    }

    private fun normalizeObject(value: Any, context: NormalizeContext) {
        val valueClass = value.javaClass
        // The identity-based set stops recursion on cycles, and objects outside the model package,
        // such as strings or boxed numbers, are left untouched.
        if (!isSdkModel(valueClass) || !context.visiting.add(value)) {
            return
        }
        try {
            val metadata = metadataFor(valueClass)
            metadata.fields.forEach { field -> normalizeField(value, field, context) }
        } finally {
            // Removing in finally limits the guard to the current path, so an object reached twice
            // through different fields is normalized twice.
            context.visiting.remove(value)
        }
    }

    private fun normalizeField(owner: Any, field: Field, context: NormalizeContext) {
        // Read or write failures are swallowed, leaving the field as it was.
        val currentValue = runCatching { field.get(owner) }.getOrNull()
        if (currentValue == null) {
            defaultValueFor(field, context)?.let { defaultValue ->
                val value = copyDefaultValue(defaultValue, context)
                runCatching { field.set(owner, value) }
            }
            return
        }

        val normalizedValue = normalizeValue(currentValue, context)
        // Only collections that dropped nulls or got replaced elements produce a new identity, so
        // most fields are never rewritten.
        if (normalizedValue !== currentValue) {
            runCatching { field.set(owner, normalizedValue) }
        }
    }

    private fun normalizeCollection(collection: Collection<*>, context: NormalizeContext): Collection<*> {
        val values = ArrayList<Any?>()
        var changed = false
        collection.forEach { value ->
            if (value == null) {
                changed = true
                return@forEach
            }
            val normalizedValue = normalizeValue(value, context)
            if (normalizedValue !== value) {
                changed = true
            }
            values.add(normalizedValue)
        }

        // For example [a, null, b] yields a new list [a, b], while [a, b] with no replaced element
        // returns the original instance.
        if (!changed) {
            return collection
        }

        // Sets keep insertion order through LinkedHashSet; every other collection type becomes an
        // ArrayList.
        return when (collection) {
            is Set<*> -> LinkedHashSet(values)
            else -> values
        }
    }

    private fun normalizeMap(map: Map<*, *>, context: NormalizeContext): Map<*, *> {
        // Map values are normalized only for their in-place effect on model objects, and the map
        // itself is returned unchanged.
        map.entries.forEach { entry ->
            entry.value?.let { value ->
                normalizeValue(value, context)
            }
        }
        return map
    }

    private fun defaultValueFor(field: Field, context: NormalizeContext): Any? {
        val ownerClass = field.declaringClass
        val defaultInstance = defaultInstanceFor(ownerClass, context) ?: return null
        return runCatching { field.get(defaultInstance) }.getOrNull()
    }

    private fun defaultInstanceFor(valueClass: Class<*>, context: NormalizeContext): Any? {
        val cache = context.defaultInstances
        // 无法构造的类也缓存一个标记，避免重复尝试
        val cachedInstance = cache.getOrPut(valueClass) {
            metadataFor(valueClass).newDefaultInstance() ?: NoDefaultInstance
        }
        return if (cachedInstance === NoDefaultInstance) null else cachedInstance
    }

    /**
     * Lists and sets are rebuilt without nulls; maps are shallow copies whose entries are not
     * normalized.
     */
    private fun copyDefaultValue(value: Any, context: NormalizeContext): Any {
        return when (value) {
            is List<*> -> value.filterNotNull().map { copyDefaultItem(it, context) }
            is Set<*> -> value.filterNotNull().mapTo(LinkedHashSet()) { copyDefaultItem(it, context) }
            is Map<*, *> -> LinkedHashMap(value)
            else -> copyDefaultItem(value, context)
        }
    }

    private fun copyDefaultItem(value: Any, context: NormalizeContext): Any {
        val valueClass = value.javaClass
        if (!isSdkModel(valueClass)) {
            return value
        }
        // A model default value is replaced by a fresh default instance of its class, itself
        // normalized, falling back to the original value when construction fails.
        val defaultInstance = metadataFor(valueClass).newDefaultInstance()
        return if (defaultInstance == null) {
            value
        } else {
            normalizeValue(defaultInstance, context)
            defaultInstance
        }
    }

    private fun metadataFor(valueClass: Class<*>): ClassMetadata {
        return metadataCache[valueClass] ?: run {
            val metadata = ClassMetadata(
                fields = valueClass.collectInstanceFields(),
                constructor = runCatching {
                    valueClass.getDeclaredConstructor().apply { isAccessible = true }
                }.getOrNull()
            )
            // putIfAbsent returns the earlier entry when another thread stored one first, so all
            // callers share one metadata object per class.
            metadataCache.putIfAbsent(valueClass, metadata) ?: metadata
        }
    }

    private fun Class<*>.collectInstanceFields(): List<Field> {
        // Walks up the superclass chain and stops at the first class outside the model package, so
        // fields inherited from other packages are never touched.
        return generateSequence(this) { current ->
            current.superclass
        }.takeWhile { current ->
            current != Any::class.java && isSdkModel(current)
        }.flatMap { current ->
            current.declaredFields.asSequence()
        }.filterNot { field ->
            field.isSynthetic ||
                Modifier.isStatic(field.modifiers) ||
                Modifier.isTransient(field.modifiers)
        }.onEach { field ->
            field.isAccessible = true
        }.toList()
    }

    private fun isSdkModel(valueClass: Class<*>): Boolean {
        val packageName = valueClass.`package`?.name ?: return false
        // The dot suffix check keeps a package such as com.elnerel.sase.database from matching.
        return packageName == MODEL_PACKAGE || packageName.startsWith("${MODEL_PACKAGE}.")
    }

    private class NormalizeContext {
        val visiting: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
        val defaultInstances: MutableMap<Class<*>, Any> = HashMap()
    }

    private data class ClassMetadata(
        val fields: List<Field>,
        val constructor: Constructor<*>?
    ) {
        fun newDefaultInstance(): Any? {
            // Returns null when there is no no-arg constructor or it throws.
            return runCatching { constructor?.newInstance() }.getOrNull()
        }
    }

    private object NoDefaultInstance

    private const val MODEL_PACKAGE = "com.elnerel.sase.data"
    private val metadataCache = ConcurrentHashMap<Class<*>, ClassMetadata>()
}
