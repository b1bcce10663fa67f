package com.pribenex

/**
 * Environment selection for the SDK.
 */
enum class PribeNexEnvironment {
    /**
     * Selects the dev base URL and a DefaultLogger. PRODUCTION logs nothing.
     */
    DEVELOPMENT,
    PRODUCTION
}
