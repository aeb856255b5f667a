/*
 * Holds the legal version tag and the product, terms, privacy, security and support links as
 * compile-time constants.
 */
package eu.renbelor.svremote

object LegalInfo {
    const val VERSION = "2026-08-25-input-pilot"
    const val PRODUCT_URL = "https://vendor.example/sv-remote"
    const val TERMS_URL = "https://vendor.example/sv-remote/terms"
    const val PRIVACY_URL = "https://vendor.example/sv-remote/privacy"
    const val SECURITY_URL = "https://vendor.example/sv-remote/security"
    const val SUPPORT_URL = "https://vendor.example/support"
}
