/*
 * Presents a Java Class as a ClassProvider. Equality and hashCode depend only on the wrapped
 * class, so two references that differ only in moduleName are equal.
 */
package unnamed

/**
 * 基于Java类的声明容器。
 */
class ClassReference(val jClass: Class<*>,
                     val moduleName: String) : ClassProvider {
    override val javaClass: Class<*>
        get() = jClass

    override fun equals(other: Any?) = other is ClassReference && javaClass == other.javaClass

    override fun hashCode() = javaClass.hashCode()

    override fun toString() = "$javaClass (Kotlin reflection is not available)"
}
