/*
 * Prints a test order through the same Cupom and Bluetooth path as manual printing, without
 * passing a reprint argument.
 */
package app.renvenor.cozinha.ui

import app.renvenor.cozinha.data.Bluetooth
import app.renvenor.cozinha.data.Config
import app.renvenor.cozinha.data.Cupom
import app.renvenor.cozinha.data.Pedido

fun MainActivity.imprimirTesteIo(teste: Pedido): Result<Unit> =
    runCatching {
        val bytes = Cupom.escpos(
            teste,
            nomeLoja,
            Config.largura(this),
        )
        Bluetooth.imprimir(this, bytes)
    }
