package io.rong.imkit.delta

/**
 * The attribute in delta
 *
 * <pre>
 * If the value is `null` means the attribute will be delete:
 * <tt>val delta = Delta()
 * delta.retain(2, mapOf(attribute1 to 10, attribute2 to null))
 * </tt>
 * </pre> *
 */
typealias Attributes = HashMap<String, Any?>
