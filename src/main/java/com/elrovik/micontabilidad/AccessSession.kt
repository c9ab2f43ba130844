/*
 * Immutable lock state where every transition returns a copy rather than mutating. begin() issues
 * a request token taken from an incremented generation. verified() and failed() act only when
 * given that same token, so stale results are ignored. logout() also bumps the generation, so no
 * earlier token can match again.
 */
package com.elrovik.micontabilidad

data class AccessSession(
    val page: AccessPage = AccessPage.WELCOME,
    val foreground: Boolean = false,
    val generation: Long = 0,
    val request: Long? = null,
    val pendingSuccess: Boolean = false,
) {
    val unlocked: Boolean get() = page == AccessPage.CONTENT

    fun resume() = copy(
        page = if (pendingSuccess) AccessPage.CONTENT else page,
        foreground = true,
        pendingSuccess = false,
    )

    /**
     * With a request still in flight, the session stays on AUTHENTICATION so the result can still
     * land. Otherwise, backgrounding logs out to WELCOME.
     */
    fun pause() = if (request != null) {
        copy(page = AccessPage.AUTHENTICATION, foreground = false)
    } else {
        logout().copy(foreground = false)
    }

    fun authenticationPage() = if (foreground && !unlocked) {
        copy(page = AccessPage.AUTHENTICATION)
    } else {
        this
    }

    fun begin(): AccessSession {
        // No new request starts while in the background, while already waiting, or when unlocked.
        // For example, generation 3 yields generation and request 4.
        if (!foreground || request != null || unlocked) return this
        val next = generation + 1
        return copy(
            page = AccessPage.AUTHENTICATION,
            generation = next,
            request = next,
            pendingSuccess = false,
        )
    }

    // A success arriving in the background is held until resume().
    fun verified(token: Long) = if (request != token) {
        this
    } else {
        copy(
            page = if (foreground) AccessPage.CONTENT else AccessPage.AUTHENTICATION,
            request = null,
            pendingSuccess = !foreground,
        )
    }

    fun failed(token: Long) = if (request != token) {
        this
    } else {
        copy(page = AccessPage.AUTHENTICATION, request = null, pendingSuccess = false)
    }

    fun logout() = copy(
        page = AccessPage.WELCOME,
        generation = generation + 1,
        request = null,
        pendingSuccess = false,
    )
}
