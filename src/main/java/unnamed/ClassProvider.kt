/*
 * Classifier contract that exposes the Java Class it corresponds to.
 */
package unnamed

interface ClassProvider : KClassifierBase {
    /**
     * 返回对应的Java类。
     */
    val javaClass: Class<*>
}
