package org.evnevio.protectedtext

/**
 * Why a protected-text operation failed. [code] is the camelCase status the web layer receives,
 * and the value a server body's "status" is matched against.
 */
enum class ProtectedError(val code: String) {
    AUTH_REQUIRED("authRequired"),
    INTEGRITY_REQUIRED("integrityRequired"),
    NOT_ENTITLED("notEntitled"),
    OFFLINE("offline"),
    PACKAGE_MISSING("packageMissing"),
    PACKAGE_CORRUPT("packageCorrupt"),
    KEY_MISSING("keyMissing"),
    UNSUPPORTED_PACKAGE_VERSION("unsupportedPackageVersion"),
    UNSUPPORTED_SCHEMA_VERSION("unsupportedSchemaVersion"),
    ERROR("error"),
}
