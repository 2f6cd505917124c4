/*
 * Wraps the String extension `marketType` as a reusable function object.
 */
package es.rentatec.decatransportes.ui

private object MarketTypeReference : Function1<String, String> { override operator fun invoke(type: String): String = type.marketType() }
