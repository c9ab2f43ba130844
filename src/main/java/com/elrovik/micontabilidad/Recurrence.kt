/*
 * Ways a plan can repeat, from a single date up to monthly.
 */
package com.elrovik.micontabilidad

enum class Recurrence { ONCE, WEEKLY, FORTNIGHTLY, SEMIMONTHLY, MONTHLY }
