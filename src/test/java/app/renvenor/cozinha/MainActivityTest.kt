/*
 * Robolectric tests that open MainActivity against the stub server and work it through visible
 * text. They cover permission requests and service start, settings that persist across screens,
 * manual and test printing, a status change that clashes with another client, and the stop button.
 * Views are found by walking the window's view tree, and loads and toasts are awaited with
 * esperar.
 */
package app.renvenor.cozinha

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.renvenor.cozinha.data.*
import app.renvenor.cozinha.ui.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val servidor = Servidor()
    private val app = RuntimeEnvironment.getApplication()
    private val telas = mutableListOf<ActivityController<MainActivity>>()

    // Pausing each opened screen cancels its reload loop before the next test runs.
    @After fun depois() = telas.forEach { it.pause().stop().destroy() }

    private fun abrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java)
        .also { telas += it }.setup().get().also { t -> esperar { "#1001 · João Araújo" in t.textos() } }

    // Buttons are TextViews too, so they appear in this list with their labels.
    private fun views(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun MainActivity.textos() = views(window.decorView).map { it.text.toString() }
    // Clicks the first view whose text matches exactly; with several cards, that is the one
    // nearest the top.
    private fun MainActivity.tocar(texto: String) = views(window.decorView).first { it.text == texto }.performClick()
    // Resets after the match, so a later wait cannot match this same toast.
    private fun aviso(texto: String) = esperar { ShadowToast.getTextOfLatestToast() == texto }.also { ShadowToast.reset() }
    // Expected coupon bytes built from the server's current order 11, with the store name and 58
    // mm width the screen uses.
    private fun cupom(copia: Boolean = false) =
        Cupom.escpos(Api(app).pedidosAtivos(1).first { it.id == 11L }, "Cantina da Vó Zélia", 58, copia)

    @Test fun abrePedindoPermissoesEMostraOsPedidos() {
        CozinhaService.status = "Iniciando…"
        CozinhaService.ultimoErroImpressao = "Falha na impressora"
        val tela = abrir()
        // Both permissions are expected to be missing and requested together.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(tela).lastRequestedPermission.requestedPermissions.toList())
        permitirBluetooth()
        // The callback starts the service even when the results are empty.
        tela.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals(CozinhaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val t = tela.textos()
        // The title shows the store name from the server, and the state line joins the service
        // status and the print error.
        assertEquals(listOf("Cantina da Vó Zélia", "Iniciando…\nFalha na impressora"), t.take(2))
        assertEquals(listOf("#1001 · João Araújo", "Entrega · R$ 35,50", "Aberto"), t.dropWhile { it[0] != '#' }.take(3))
        // Cards are expected in the order #1001, #1002, #1003.
        assertEquals(listOf("#1001 · João Araújo", "#1002 · Márcia", "#1003 · Pedro"), t.filter { it[0] == '#' })
    }

    @Test fun guardaOsAjustesEMostraDeNovo() {
        permitirBluetooth()
        val impressora = adaptador().getRemoteDevice(IMPRESSORA)
        shadowOf(impressora).setName("Impressora POS")
        shadowOf(adaptador()).setBondedDevices(setOf(impressora))
        val tela = abrir()
        tela.tocar("Impressora: nenhuma")
        // Picks the only bonded device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        listOf("Papel: 58 mm", "Imprimir: na chegada", "Impressão automática: desligada", "Alerta alto: ligado")
            .forEach { tela.tocar(it) }
        assertEquals(IMPRESSORA, Config.endereco(app))
        // A new screen builds its labels from Config, so each toggled value must appear there.
        assertTrue(abrir().textos().containsAll(listOf("Impressora: Impressora POS", "Papel: 80 mm",
            "Imprimir: depois do aceite", "Impressão automática: ligada", "Alerta alto: desligado")))
    }

    @Test fun imprimeOPedidoEACopiaParaEntrega() {
        permitirBluetooth()
        val tela = abrir()
        tela.tocar("Imprimir")
        // With no printer saved, the print fails with the message from Bluetooth.imprimir.
        aviso("Escolha a impressora Bluetooth.")
        Config.salvarImpressora(app, IMPRESSORA, "Impressora")
        tela.tocar("Imprimir")
        aviso("Enviado para a impressora")
        assertArrayEquals(cupom(), impresso())
        // Only one order in the data file is a delivery.
        assertEquals(1, tela.textos().count { it == "Cópia para entrega" })
        // ShadowBluetoothDevice is reset before the copy prints; the bytes read next must equal
        // the delivery-copy coupon.
        ShadowBluetoothDevice.reset()
        tela.tocar("Cópia para entrega")
        aviso("Enviado para a impressora")
        assertArrayEquals(cupom(copia = true), impresso())
    }

    @Test fun imprimeOTeste() {
        permitirBluetooth()
        Config.salvarImpressora(app, IMPRESSORA, "Impressora")
        abrir().tocar("Imprimir teste")
        aviso("Enviado para a impressora")
        assertTrue(String(impresso(), Charsets.US_ASCII).contains("Pedido #TESTE"))
    }

    @Test fun passaAoProximoStatusSalvoSeOPedidoMudou() {
        val tela = abrir()
        // The first match is #1001's button; two "Em preparo" texts then mean its card was redrawn
        // with the new status.
        tela.tocar("Passar para Em preparo")
        esperar { tela.textos().count { it == "Em preparo" } == 2 }
        assertEquals("Em preparo", servidor.pedido(11).getString("status"))
        // Another client moves order #1002 to "Pronto" while its card still shows the old status.
        servidor.mudar { it.getJSONArray("pedidos").getJSONObject(2).put("status", "Pronto") }
        // #1001's button now reads "Passar para Pronto", so this taps #1002's outdated button; the
        // server keeps "Pronto" and the screen shows a toast.
        tela.tocar("Passar para Em preparo")
        aviso("O pedido #1002 mudou: agora está Pronto.")
        assertEquals("Pronto", servidor.pedido(12).getString("status"))
    }

    @Test fun desligaOServicoEFechaATela() {
        permitirBluetooth()
        val tela = abrir()
        tela.tocar("Desligar")
        assertEquals(CozinhaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(tela.isFinishing)
    }
}
