/*
 * Mutable pair of a word and an optional label that defaults to null.
 */
package unnamed

class WordLabelPair (
    var word: String,
    var label: String? = null
)
