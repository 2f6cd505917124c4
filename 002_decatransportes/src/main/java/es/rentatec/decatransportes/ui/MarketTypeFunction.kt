/*
 * Wraps marketType as a function object mapping one string to another.
 */
package es.rentatec.decatransportes.ui

private object MarketTypeFunction : (String) -> String {
  override fun invoke(value: String): String = marketType(value)
}
