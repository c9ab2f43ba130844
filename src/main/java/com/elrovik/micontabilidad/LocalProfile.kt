/*
 * Pairs a local profile's display name with its chosen theme.
 */
package com.elrovik.micontabilidad

data class LocalProfile(val name: String, val theme: ThemeChoice)
