/*
 * Sends the order's current status and the new one to Api; any exception comes back as a failed
 * Result.
 */
package app.renvenor.cozinha.ui

import app.renvenor.cozinha.data.Api
import app.renvenor.cozinha.data.Pedido

fun MainActivity.mudarStatusIo(loja: Long, pedido: Pedido, novo: String): Result<Unit> =
    runCatching {
        Api(this).mudarStatus(loja, pedido.id, pedido.status, novo)
    }
