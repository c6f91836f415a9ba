/*
 * Runs a manual print on the IO dispatcher, then shows a toast with either the failure message or
 * a confirmation.
 */
package app.renvenor.cozinha.ui

import android.widget.Toast
import app.renvenor.cozinha.data.Pedido
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.imprimirManualAtividade(pedido: Pedido, reimpressao: Int) {
    val result = withContext(Dispatchers.IO) { imprimirManualIo(pedido, reimpressao) }
    // A failure whose exception has no message also shows the confirmation text.
    val msg = result.exceptionOrNull()?.message ?: "Enviado para a impressora"
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
