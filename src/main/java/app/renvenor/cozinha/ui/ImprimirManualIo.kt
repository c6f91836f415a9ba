/*
 * Builds the receipt bytes with Cupom.escpos and sends them over Bluetooth; any thrown exception
 * comes back as a failed Result.
 */
package app.renvenor.cozinha.ui

import app.renvenor.cozinha.data.Bluetooth
import app.renvenor.cozinha.data.Config
import app.renvenor.cozinha.data.Cupom
import app.renvenor.cozinha.data.Pedido

fun MainActivity.imprimirManualIo(pedido: Pedido, reimpressao: Int): Result<Unit> =
    runCatching {
        val bytes = Cupom.escpos(
            pedido,
            nomeLoja,
            Config.largura(this),
            reimpressao == 1,
        )
        Bluetooth.imprimir(this, bytes)
    }
