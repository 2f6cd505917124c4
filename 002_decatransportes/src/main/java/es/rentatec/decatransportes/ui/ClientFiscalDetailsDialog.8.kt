/*
 * Turns text-field edits into whole-address updates. Each extension captures its receiver address
 * and a listener, and each new text is sent to the listener as a copy of that captured address
 * with one field set to the text. Because the copy starts from the captured address, callbacks
 * must be rebuilt from the latest address after each change, or edits to other fields are lost.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.ClientBillingAddress
import java.util.Locale

// Each helper returns a text-change callback that hands back a copy of the address
// with a single field replaced.

private fun ClientBillingAddress.updateStreet(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(street = it)) }

/**
 * The text is stored as typed, with no trimming or format check.
 */
private fun ClientBillingAddress.updatePostalCode(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(postalCode = it)) }

private fun ClientBillingAddress.updateCity(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(city = it)) }

/**
 * Writes the same postal code field as updatePostalCode.
 */
private fun ClientBillingAddress.updatePostalCodeAlt(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(postalCode = it)) }

private fun ClientBillingAddress.updateCityAlt(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(city = it)) }

private fun ClientBillingAddress.updateProvince(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(province = it)) }

// The country code is always stored upper-cased.
private fun ClientBillingAddress.updateCountryCode(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(countryCode = it.uppercase(Locale.ROOT))) }

/**
 * Writes the same province field as updateProvince.
 */
private fun ClientBillingAddress.updateProvinceAlt(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(province = it)) }

/**
 * Locale.ROOT keeps the case mapping independent of the device language, so "es" becomes "ES" on
 * every device.
 */
private fun ClientBillingAddress.updateCountryCodeAlt(onChange: (ClientBillingAddress) -> Unit): (String) -> Unit = { onChange(copy(countryCode = it.uppercase(Locale.ROOT))) }
