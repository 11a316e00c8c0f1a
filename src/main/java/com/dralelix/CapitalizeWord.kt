package com.dralelix

/**
 * convert a single word to lower case with a capital first letter
 */
internal object CapitalizeWord : (String) -> CharSequence {
  /**
   * Lowercases everything first, so "hELLO" becomes "Hello".
   */
  override fun invoke(text: String): CharSequence {
    /** convert the whole text to lower case text **/
    /** return a probably uppercase first letter text **/
    return text.toLowerCase().capitalize()
  }
}
