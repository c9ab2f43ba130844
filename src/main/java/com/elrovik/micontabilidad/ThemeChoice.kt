/*
 * Lists the two theme options, NEON and ROSA, as an enum.
 */
package com.elrovik.micontabilidad

enum class ThemeChoice { NEON, ROSA }
