/*
 * Recipient kinds, each paired with its lowercase API string.
 */
package ru.sellara.app.data.repo

enum class RecipientKind(val api: String) { PHONE("phone"), CARD("card"), QR("qr") }
