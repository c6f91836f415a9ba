/*
 * Robolectric tests of CozinhaService against the stub server. They cover the status it reports
 * while the server goes down and comes back, one notification for each new order, and automatic
 * printing that follows the printer setting, the "aceite" timing and jobs reserved by another
 * device. Each test builds the service with create() only and destroys it afterwards.
 */
package app.renvenor.cozinha

import android.app.Notification
import android.app.NotificationManager
import app.renvenor.cozinha.data.*
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CozinhaServiceTest {
    @get:Rule val servidor = Servidor()
    private val app = RuntimeEnvironment.getApplication()
    private var servico: ServiceController<CozinhaService>? = null

    @Before fun antes() {
        // status and ultimoErroImpressao live on CozinhaService itself and outlast a single test,
        // so each test starts them from known values.
        CozinhaService.status = "Iniciando…"
        CozinhaService.ultimoErroImpressao = null
        // The host's part: Robolectric's MediaPlayer plays only media it is told about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        permitirBluetooth()
    }

    @After fun depois() {
        servico?.destroy()
    }

    private fun ligar() {
        servico = Robolectric.buildService(CozinhaService::class.java).create()
    }

    // Titles of the notifications posted on CANAL_PEDIDO; notifications on other channels are
    // ignored.
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == CozinhaService.CANAL_PEDIDO }.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test fun consultaOServidorESegueSozinhoQuandoEleCai() {
        ligar()
        // The data file holds three orders in progress.
        esperar { CozinhaService.status == "Conectado · 3 pedidos em andamento" }
        servidor.desligar()
        // The service must report the outage and then reconnect on its own, without being created
        // again.
        esperar { !CozinhaService.status.startsWith("Conectado") }
        servidor.ligar()
        esperar { CozinhaService.status.startsWith("Conectado") }
    }

    @Test fun avisaCadaPedidoNovoUmaVez() {
        ligar()
        esperar { avisos().isNotEmpty() }
        // Adds a copy of order 12 as a new order with id 14 and code 1004.
        servidor.mudar { it.getJSONArray("pedidos").put(servidor.pedido(12).put("id", 14).put("codigo", "1004")) }
        esperar { avisos().size == 2 }
        // Lets more than 5 s pass, so a notice repeated by a later round would appear in the list
        // checked next.
        Thread.sleep(5_500)
        assertEquals(listOf("Novo pedido #1001", "Novo pedido #1004"), avisos())
    }

    @Test fun semImpressoraNaoReservaNada() {
        Config.salvarAuto(app, true)
        ligar()
        esperar { CozinhaService.ultimoErroImpressao == "Escolha a impressora Bluetooth." }
        // With no printer saved, the job for order 11 keeps a null dispositivo, so nothing was
        // reserved.
        assertTrue(servidor.job(11).isNull("dispositivo"))
    }

    @Test fun imprimeOsTrabalhosLivresQuandoOPedidoPode() {
        Config.salvarAuto(app, true)
        Config.salvarImpressora(app, IMPRESSORA, "Impressora")
        Config.salvarQuando(app, "aceite")
        // Replaces the job list with one job for order 13 that "outro" already holds.
        servidor.mudar { it.put("impressoes", JSONArray("""[{"id": 1, "pedido": 13, "dispositivo": "outro", "feito": false}]""")) }
        ligar()
        esperar { CozinhaService.status.startsWith("Conectado") }
        // The open order waits to be accepted; the job that another device holds is left alone.
        assertTrue(servidor.job(11).isNull("dispositivo"))
        assertEquals("outro", servidor.job(13).getString("dispositivo"))
        // Moves the second order in the data file to "Em preparo", which under "aceite" lets its
        // job print.
        servidor.mudar { it.getJSONArray("pedidos").getJSONObject(1).put("status", "Em preparo") }
        esperar { servidor.job(11).getBoolean("feito") }
        // Job 11 ends up held by this device's id, while the job held by the other device stays
        // unfinished.
        assertEquals(listOf(Config.dispositivo(app), false),
            listOf(servidor.job(11).getString("dispositivo"), servidor.job(13).getBoolean("feito")))
        val pedido = Api(app).pedidosAtivos(1).first { it.id == 11L }
        // The printed bytes must equal the 58 mm coupon for order 11, with the store name from the
        // data file.
        assertArrayEquals(Cupom.escpos(pedido, "Cantina da Vó Zélia", 58), impresso())
    }
}
