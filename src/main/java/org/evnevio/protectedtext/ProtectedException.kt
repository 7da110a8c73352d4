package org.evnevio.protectedtext

/** Carries a [ProtectedError] out of the protected-text layer. */
class ProtectedException(val error: ProtectedError) : Exception(error.code)
