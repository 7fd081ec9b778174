/*
 * Gives the boxed wrapper class for a primitive Java class and the class itself otherwise. The
 * receiver must be a c7, or the cast throws ClassCastException.
 */
package unnamed

public inline val <T : Any> oj<T>.javaObjectType: Class<T>
    get() {
        val jClass = (this as c7).a()
        if (!jClass.isPrimitive) {
            @Suppress("UNCHECKED_CAST")
            return jClass as Class<T>
        }
        // Matches on the primitive's name. For example, int maps to java.lang.Integer, and an
        // unlisted name is returned unchanged.
        @Suppress("UNCHECKED_CAST")
        return when (jClass.name) {
            "double" -> java.lang.Double::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "int" -> java.lang.Integer::class.java
            "char" -> java.lang.Character::class.java
            "short" -> java.lang.Short::class.java
            "byte" -> java.lang.Byte::class.java
            "boolean" -> java.lang.Boolean::class.java
            "void" -> java.lang.Void::class.java
            else -> jClass
        } as Class<T>
    }
