/*
 * Categories a cash entry carries in its kind field.
 */
package com.elrovik.micontabilidad

enum class CashKind { EARNED, RESERVE, LOAN, INTERNAL_TRANSFER }
