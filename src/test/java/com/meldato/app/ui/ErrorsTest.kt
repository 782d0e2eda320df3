/*
 * Checks readableError, which turns raw error text or a Throwable into a short Spanish sentence:
 * known failures get fixed wording, other text is cleaned up, and unusable input gets a generic
 * retry line.
 */
package com.meldato.app.ui

import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorsTest {
    @Test
    fun readableErrorMapsKnownFailures() {
        assertEquals("No hay internet. Revisá la conexión.", readableError("Unable to resolve host \"x\""))
        // A Throwable is matched by its type as well; a bare timeout has no message.
        assertEquals("Se cortó la conexión. Reintentá.", readableError(SocketTimeoutException()))
        assertEquals("La descarga se cortó. Reintentá.", readableError("unexpected end of stream"))
        assertEquals("No hay espacio en el teléfono.", readableError("write failed: ENOSPC"))
        assertEquals("No se pudo abrir el instalador. Tocá Instalar de nuevo.", readableError("Failed to find configured root"))
        assertEquals("Android no dejó instalar. Dá permiso de instalar apps.", readableError("Permission denial: install"))
    }

    @Test
    fun readableErrorCleansOtherTextOrFallsBack() {
        // Markup is stripped and the newline with its indent collapses to one space.
        assertEquals("Error 500 Servidor caído", readableError("<b>Error 500</b>\n  Servidor caído"))
        assertEquals("Algo falló. Reintentá.", readableError("???????"))
        assertEquals("Algo falló. Reintentá.", readableError(null as String?))
    }
}
