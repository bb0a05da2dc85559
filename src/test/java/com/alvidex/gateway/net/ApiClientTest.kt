package com.alvidex.gateway.net

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiClientTest {

    /**
     * Collapses the error into (code, message, status) so each case fits on one line.
     */
    private fun error(status: Int, body: String?) = ApiClient.httpError(status, body).let { Triple(it.code, it.message, it.httpStatus) }

    @Test
    fun serverCodeWinsThenTheStatusNamesTheError() {
        // A known server code wins. Without one, 429, 503 and 401 are named by their status even
        // when the body is empty, HTML or null. Any other status gives http_<status>.
        assertEquals(Triple("username_taken", "Ce nom d’utilisateur est déjà pris.", 409),
            error(409, """{"error":"username_taken"}"""))
        assertEquals(Triple("too_many_attempts", "Trop de tentatives. Patiente une minute avant de réessayer.", 429), error(429, ""))
        assertEquals(Triple("server_error", "Le serveur rencontre un problème. Réessaie plus tard.", 503), error(503, "<html>"))
        assertEquals(Triple("unauthorized", "Session fermée. Reconnecte-toi.", 401), error(401, null))
        assertEquals(Triple("http_418", "Erreur inattendue du serveur (418).", 418), error(418, "{}"))
    }

    @Test
    fun aServerMessageShowsOnlyWithItsOwnCodeShortAndWithoutUrl() {
        // A server message is shown only when an error code comes with it, it contains no URL and
        // it is at most 200 characters long (201 is refused).
        assertEquals("Quota dépassé", error(400, """{"error":"quota","message":"Quota dépassé"}""").second)
        assertEquals("Erreur inattendue du serveur (400).", error(400, """{"message":"Quota dépassé"}""").second)
        assertEquals("Erreur inattendue du serveur (400).", error(400, """{"error":"quota","message":"voir https://x.example"}""").second)
        assertEquals("Erreur inattendue du serveur (400).", error(400, """{"error":"quota","message":"${"x".repeat(201)}"}""").second)
    }
}
