/*
 * Extends nj with the same type parameter R and adds no members.
 */
package unnamed

interface ResultCallback<R> : nj<R>
