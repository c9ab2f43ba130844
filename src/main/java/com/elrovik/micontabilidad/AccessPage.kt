/*
 * Lists the three screens an access session can show; CONTENT alone means unlocked.
 */
package com.elrovik.micontabilidad

enum class AccessPage { WELCOME, AUTHENTICATION, CONTENT }
