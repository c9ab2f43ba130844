/*
 * Enumerates the two Tipo values, INGRESO and GASTO, as a plain enum.
 */
package com.elrovik.micontabilidad

enum class Tipo { INGRESO, GASTO }
