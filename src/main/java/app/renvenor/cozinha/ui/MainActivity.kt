/*
 * Builds the kitchen screen in code: a title, a status line, a settings block and one card for
 * each active order, plus a button that stops the service and closes the screen. On creation it
 * asks for any Bluetooth and notification permissions it still lacks, then starts CozinhaService.
 * While the screen is resumed, a coroutine in escopo reloads the orders every 5 s; it fetches the
 * store id and name once and keeps them in fields shared with the IO thread. Card and settings
 * buttons launch their work in the same scope, and each settings change redraws the settings from
 * Config.
 */
package app.renvenor.cozinha.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import app.renvenor.cozinha.R
import app.renvenor.cozinha.data.Api
import app.renvenor.cozinha.data.Config
import app.renvenor.cozinha.data.CozinhaService
import app.renvenor.cozinha.data.Cupom
import app.renvenor.cozinha.data.Pedido
import app.renvenor.cozinha.data.Regras

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.DateFormat
import java.util.Date

/** Tela da cozinha: estado do serviço, ajustes da impressora e os pedidos em andamento. */
class MainActivity : Activity() {

    /** Nome da loja no topo da tela e dos cupons. */
    @Volatile var nomeLoja: String = "Loja"
    @Volatile private var loja: Long? = null

    private val ui = Ui(this)
    private val escopo = MainScope()
    private var recarga: Job? = null
    private lateinit var titulo: TextView
    private lateinit var estado: TextView
    private lateinit var ajustes: LinearLayout
    private lateinit var lista: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raiz = coluna(16).apply { setBackgroundColor(ui.cor(R.color.fundo)) }
        titulo = ui.texto(nomeLoja, 22f, estilo = Typeface.BOLD)
        estado = ui.texto("")
        ajustes = coluna(0)
        lista = coluna(0)
        raiz.addView(titulo)
        raiz.addView(estado, ui.largo())
        raiz.addView(ajustes, ui.largo(12))
        raiz.addView(lista, ui.largo(12))
        // Stops the service before finishing, so the service ends along with the screen.
        raiz.addView(botao("Desligar", R.color.secundaria) {
            CozinhaService.parar(this)
            finish()
        }, ui.largo(24))
        setContentView(ScrollView(this).apply { addView(raiz) })
        mostrarAjustes()
        pedirPermissoes()
    }

    private fun pedirPermissoes() {
        // BLUETOOTH_CONNECT is asked for from API 31 and POST_NOTIFICATIONS from API 33; older
        // releases leave them out, and permissions already granted are filtered away.
        val faltam = listOfNotNull(
            Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= 31 },
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When nothing is missing, the service starts at once; otherwise it starts from the
        // permission callback.
        if (faltam.isEmpty()) CozinhaService.iniciar(this)
        else requestPermissions(faltam.toTypedArray(), 1)
    }

    /**
     * Starts the service whatever the answer, without reading the results.
     */
    override fun onRequestPermissionsResult(codigo: Int, permissoes: Array<out String>, r: IntArray) =
        CozinhaService.iniciar(this)

    override fun onResume() {
        super.onResume()
        // Recarrega agora e a cada 5 s enquanto a tela aparece, no ritmo do serviço.
        recarga = escopo.launch { while (true) { carregar(); delay(5_000) } }
    }

    override fun onPause() {
        recarga?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels every coroutine in the scope, including print and status jobs that are still
        // running.
        escopo.cancel()
        super.onDestroy()
    }

    private suspend fun carregar() {
        // Network work runs on IO and returns a Result, so any exception becomes a message instead
        // of ending the reload loop.
        val pedidos = withContext(Dispatchers.IO) {
            runCatching {
                val api = Api(this@MainActivity)
                // The store id is fetched once; nomeLoja is set before loja, so if the name
                // request fails loja stays null and the next round asks for both again.
                val id = loja ?: api.lojaId().also { nomeLoja = api.nomeLoja(it); loja = it }
                api.pedidosAtivos(id).sortedWith(PedidoPorIdComparator())
            }
        }
        // Back on the main thread here, since escopo is a MainScope.
        titulo.text = nomeLoja
        // Joins the service status, the last print error and this load's error, one per line, and
        // leaves out nulls; for example, a failed load with no print error shows the status and
        // then the error message.
        estado.text = listOfNotNull(CozinhaService.status, CozinhaService.ultimoErroImpressao,
            pedidos.exceptionOrNull()?.let { it.message ?: "Sem conexão" }).joinToString("\n")
        // When the load fails, the cards from the last good load stay on screen.
        pedidos.onSuccess { mostrarPedidos(it) }
    }

    private fun mostrarPedidos(pedidos: List<Pedido>) {
        lista.removeAllViews()
        for (p in pedidos) {
            val card = coluna(12).apply { background = ui.fundo(R.color.card, 12, R.color.borda) }
            card.addView(ui.texto("#${p.codigo} · ${p.nome}", 18f, estilo = Typeface.BOLD))
            card.addView(ui.texto("${p.tipo} · ${Cupom.brl(p.total)}"))
            card.addView(ui.texto(p.status, corId = R.color.primaria, estilo = Typeface.BOLD))
            card.addView(botao("Imprimir", R.color.secundaria) {
                // The second argument chooses the coupon: 0 prints the normal one and 1 the
                // delivery copy, as MainActivityTest expects.
                escopo.launch { imprimirManualAtividade(p, 0) }
            }, ui.largo())
            if (p.delivery) card.addView(botao("Cópia para entrega", R.color.secundaria) {
                escopo.launch { imprimirManualAtividade(p, 1) }
            }, ui.largo())
            // Orders in "Concluído" or "Cancelado" get no button, because proximo gives null for
            // them; an "Aberto" order gets "Passar para Em preparo".
            Regras.proximo(p.status)?.let { novo ->
                card.addView(botao("Passar para $novo", R.color.primaria) {
                    escopo.launch { mudarStatus(p, novo) }
                }, ui.largo())
            }
            lista.addView(card, ui.largo(12))
        }
    }

    private suspend fun mudarStatus(p: Pedido, novo: String) {
        // Cards exist only after a load that set loja, so this guard only stops a null id.
        val id = loja ?: return
        // Sends p, whose status is the one shown when the card was drawn; any failure becomes a
        // toast.
        withContext(Dispatchers.IO) { mudarStatusIo(id, p, novo) }
            .onFailure { aviso(it.message ?: "Falha ao mudar o status") }
        // Reloads whether or not the change went through, so the card shows the server's status.
        carregar()
    }

    /** Cada ajuste é um botão que mostra o valor guardado em Config e o troca ao toque. */
    private fun mostrarAjustes() {
        ajustes.removeAllViews()
        val largura = Config.largura(this)
        val aceite = Config.quando(this) == "aceite"
        val auto = Config.automatico(this)
        val som = Config.somAlto(this)
        ajuste("Impressora: ${Config.nomeImpressora(this) ?: "nenhuma"}") { escolherImpressora() }
        // Switches between the two widths: 58 becomes 80, and any other value becomes 58.
        ajuste("Papel: $largura mm") { Config.salvarLargura(this, if (largura == 58) 80 else 58) }
        ajuste(if (aceite) "Imprimir: depois do aceite" else "Imprimir: na chegada") {
            Config.salvarQuando(this, if (aceite) "chegada" else "aceite")
        }
        ajuste("Impressão automática: " + if (auto) "ligada" else "desligada") {
            Config.salvarAuto(this, !auto)
        }
        ajuste("Alerta alto: " + if (som) "ligado" else "desligado") { Config.salvarSom(this, !som) }
        ajustes.addView(botao("Imprimir teste", R.color.primaria) {
            escopo.launch { imprimirTeste() }
        }, ui.largo())
    }

    /**
     * Redraws all settings after the action, so every label shows the value just saved.
     */
    private fun ajuste(texto: String, acao: () -> Unit) =
        ajustes.addView(botao(texto, R.color.secundaria) { acao(); mostrarAjustes() }, ui.largo())

    @SuppressLint("MissingPermission")
    private fun escolherImpressora() {
        // Any exception, such as one from a missing Bluetooth permission, or a null manager,
        // adapter or device set, ends as an empty list.
        val pareados = runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList()
        }.getOrNull().orEmpty()
        if (pareados.isEmpty()) return aviso("Nenhum aparelho Bluetooth pareado.")
        // Devices with no name are listed by their address.
        val nomes = pareados.map { it.name ?: it.address }
        AlertDialog.Builder(this).setTitle("Impressora")
            .setItems(nomes.toTypedArray()) { _, i ->
                Config.salvarImpressora(this, pareados[i].address, nomes[i])
                mostrarAjustes()
            }.show()
    }

    private suspend fun imprimirTeste() {
        // A fixed sample order with code "TESTE", the current date and time and a 10.0 subtotal
        // and total, in the argument order Api uses for Pedido.
        val teste = Pedido(0, "TESTE", DateFormat.getDateTimeInstance().format(Date()), "Aberto",
            "Teste de impressão", "", false, "", "", "", "", "", "", "<p>1x Item de teste</p>", "",
            "Dinheiro", 0.0, 10.0, 0.0, 0.0, 10.0)
        val r = withContext(Dispatchers.IO) { imprimirTesteIo(teste) }
        // Shows the failure's message if there is one; otherwise it shows the success text.
        aviso(r.exceptionOrNull()?.message ?: "Enviado para a impressora")
    }

    private fun coluna(margem: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Applies the same padding, converted from dp, to all four sides.
        setPadding(ui.dp(margem), ui.dp(margem), ui.dp(margem), ui.dp(margem))
    }

    private fun botao(texto: String, cor: Int, acao: () -> Unit): Button =
        ui.botao(texto, cor).apply { setOnClickListener { acao() } }

    private fun aviso(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_SHORT).show()
}
