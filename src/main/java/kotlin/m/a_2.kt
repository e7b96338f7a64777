@file:JvmName("a_2")

package kotlin.m

import kotlin.reflect.KClass

// Returns the boxed class for a primitive type, otherwise the class itself
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun <T : Any> KClass<T>.a(): Class<T> {
    val thisClass = (this as kotlin.m.c.b_2).a()
    if (!thisClass.isPrimitive) {
        return thisClass as Class<T>
    }
    // This matches on the JVM primitive name, so "int" becomes java.lang.Integer. Any unlisted
    // name returns the primitive class unchanged.
    return when (thisClass.name) {
        "double" -> java.lang.Double::class.java
        "int" -> java.lang.Integer::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "long" -> java.lang.Long::class.java
        "void" -> java.lang.Void::class.java
        "boolean" -> java.lang.Boolean::class.java
        "float" -> java.lang.Float::class.java
        "short" -> java.lang.Short::class.java
        else -> thisClass
    } as Class<T>
}
