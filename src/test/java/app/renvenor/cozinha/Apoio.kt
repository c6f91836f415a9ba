/*
 * Test helpers. Servidor runs a Python stub server over a temporary copy of the store data for
 * each test, and lets a test stop and restart it, read its records and edit its data. esperar
 * drives the Robolectric main looper until a condition holds. The Bluetooth helpers grant
 * permissions, reach the adapter and read what the app sent to the printer.
 */
package app.renvenor.cozinha

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.util.UUID

/** stubs/servidor.py on a copy of stubs/loja.json, at R.string.servidor's port. */
class Servidor : ExternalResource() {
    private val arquivo = File.createTempFile("loja", ".json")
    private var processo: Process? = null

    override fun before() {
        // Each test gets a fresh copy, so edits made through mudar never touch stubs/loja.json.
        File("stubs/loja.json").copyTo(arquivo, overwrite = true)
        ligar()
    }

    override fun after() = desligar()

    fun ligar() {
        processo = ProcessBuilder("python3", "stubs/servidor.py", arquivo.path, "8080")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        // Waits until the port accepts a connection, so a test starts only once the server is
        // listening.
        esperar { runCatching { Socket("localhost", 8080).close() }.isSuccess }
    }

    fun desligar() {
        // waitFor makes sure the process has ended before a test calls ligar again.
        processo?.run { destroy(); waitFor() }
    }

    /**
     * Reads the file again on each call and returns the first element whose field equals id; if
     * none matches, it throws NoSuchElementException.
     */
    private fun item(lista: String, campo: String, id: Long) = JSONObject(arquivo.readText())
        .getJSONArray(lista).let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getLong(campo) == id } }
    fun pedido(id: Long) = item("pedidos", "id", id)
    fun job(pedido: Long) = item("impressoes", "pedido", pedido)

    /** Changes the data file, as another client of the server would. */
    fun mudar(f: (JSONObject) -> Unit) {
        // Written beside the data file and then moved over it atomically, so the server never
        // reads a half-written file.
        val novo = File(arquivo.path + ".novo").apply { writeText(JSONObject(arquivo.readText()).also(f).toString()) }
        Files.move(novo.toPath(), arquivo.toPath(), ATOMIC_MOVE)
    }
}

/** Runs the main looper until the condition holds. */
fun esperar(condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 15_000
    while (!condicao()) {
        check(System.currentTimeMillis() < fim) { "not reached in 15 s" }
        // Idling runs work posted to the main thread, such as coroutines resuming on
        // Dispatchers.Main, between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

const val IMPRESSORA = "00:11:22:33:44:55"

fun permitirBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)

fun adaptador() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

/** What reached the printer: Robolectric's Bluetooth stand-in keeps one socket for all devices. */
fun impresso(): ByteArray = shadowOf(adaptador().getRemoteDevice(IMPRESSORA)
    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
    .outputStreamSink.let { it.readNBytes(it.available()) }
