/*
 * Function forms of the Int conversion; at density 3, dp(4) and dpToPx(4) both give 12 px.
 */
package unnamed

// Top-level forms of Int.dpToPx; kept apart from it because both compile to dpToPx(I)I.

fun dp(value: Int): Int = value.dpToPx()

fun dpToPx(value: Int): Int = value.dpToPx()
