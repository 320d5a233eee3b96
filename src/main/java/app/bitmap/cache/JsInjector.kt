/*
 * Accepts a script to inject together with a nonce, as a suspend call.
 */
package app.bitmap.cache

interface JsInjector {
    suspend fun injectScript(script: String, nonce: String)
}
