/*
 * Writes one byte buffer to the Bluetooth printer saved in Config over an RFCOMM socket opened
 * with the SERIAL service UUID. Each failure becomes an IOException whose message is meant for the
 * screen.
 */
package app.renvenor.cozinha.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.IOException
import java.util.UUID

/** Envia os bytes ESC/POS à impressora Bluetooth escolhida (perfil de porta serial). */
object Bluetooth {
    private val SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @SuppressLint("MissingPermission")
    fun imprimir(ctx: Context, bytes: ByteArray) {
        val endereco = Config.endereco(ctx) ?: throw IOException("Escolha a impressora Bluetooth.")
        val adaptador = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IOException("Este aparelho não tem Bluetooth.")
        // Only failures from here on get the "Falha na impressora: " prefix; a missing printer or
        // adapter keeps its own message.
        try {
            adaptador.getRemoteDevice(endereco).createRfcommSocketToServiceRecord(SERIAL).use {
                it.connect()
                it.outputStream.write(bytes)
                it.outputStream.flush()
            }
        } catch (e: Exception) {
            throw IOException("Falha na impressora: ${e.message}", e)
        }
    }
}
