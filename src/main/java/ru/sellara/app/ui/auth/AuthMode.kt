/*
 * Selects whether the auth form logs in or registers an account.
 */
package ru.sellara.app.ui.auth

enum class AuthMode { LOGIN, REGISTER }
