/*
 * A foreground service polls the backend every 5 seconds for the store's active orders and alerts
 * on newly opened ones with a notification, an alarm sound and vibration. When automatic printing
 * is on and the team role allows it, the same round also prints pending jobs over Bluetooth.
 * onCreate creates the channels, enters the foreground, takes a partial wake lock and launches the
 * loop on an IO scope. onDestroy cancels that scope and releases the wake lock and the player.
 * Loop state and the last print error reach the screen through volatile companion fields.
 */
package app.renvenor.cozinha.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.renvenor.cozinha.R
import app.renvenor.cozinha.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Serviço em primeiro plano: mantém o aplicativo vivo para receber pedidos,
 * tocar o alerta, vibrar e imprimir na impressora Bluetooth.
 */
class CozinhaService : Service() {

    companion object {
        const val CANAL = "cozinha_servico"
        const val CANAL_PEDIDO = "cozinha_pedidos_v1"
        /**
         * Each round overwrites this, either with the active-order count or with the exception
         * message.
         */
        @Volatile var status: String = "Iniciando…"
        /** Último erro de impressão (mostrado na tela). */
        @Volatile var ultimoErroImpressao: String? = null

        fun iniciar(ctx: Context) {
            // On API 31 and above, without BLUETOOTH_CONNECT the service is simply not started and
            // no error is reported.
            if (Build.VERSION.SDK_INT >= 31 &&
                ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) return
            ContextCompat.startForegroundService(ctx, Intent(ctx, CozinhaService::class.java))
        }
        fun parar(ctx: Context) = ctx.stopService(Intent(ctx, CozinhaService::class.java))
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO suits the blocking
     * network and Bluetooth calls made in the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wake: PowerManager.WakeLock? = null
    private var player: MediaPlayer? = null
    /**
     * Ids of orders already counted as alerted, kept for the life of this service instance, so
     * each order triggers at most one alert per instance.
     */
    private val avisados = HashSet<Long>()
    /**
     * Stays true until a round gets past the alert step; a round that throws earlier leaves it
     * true.
     */
    private var primeiraLeitura = true

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Cozinha ligada", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(
            NotificationChannel(CANAL_PEDIDO, "Novos pedidos",
                NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                setSound(null, null) // o som do aviso é tocado pelo app
            })
        // no Android 10+ o serviço declara o tipo "dispositivo conectado" (impressora Bluetooth)
        val tipo = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, 1, notificacao("Recebendo pedidos"), tipo)
        // Mantém a CPU acordada entre as leituras para não perder pedidos.
        val pm = getSystemService(PowerManager::class.java)
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renvenor:cozinha")
            .apply { setReferenceCounted(false) }
        wake?.acquire()
        scope.launch { laco() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and its setup again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        scope.cancel()
        // Wrapped so that a release failure cannot abort the rest of the teardown.
        runCatching { wake?.release() }
        player?.release()
        super.onDestroy()
    }

    private fun abrirApp(): PendingIntent {
        val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun notificacao(texto: String): Notification =
        NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Gooma Delivery").setContentText(texto)
            .setOngoing(true).setContentIntent(abrirApp()).build()

    private suspend fun laco() {
        val api = Api(this)
        var loja: Long? = null
        var nomeLoja: String = "Loja"
        while (scope.isActive) {
            try {
                // papel precisa vir antes de decidir imprimir
                val papel = api.papelEquipe()
                // The store is fetched once and kept; if the id or the name lookup fails, loja stays
                // null and both are retried next round.
                if (loja == null) { val id = api.lojaId(); nomeLoja = api.nomeLoja(id); loja = id }
                val ativos = api.pedidosAtivos(loja)

                // Example: the first read sees open orders 10 and 11; both join avisados and only
                // 10 is alerted. Later, if 12 and 13 open together, novos is [12, 13]; both are
                // recorded, but only 12 alerts.
                val novos = ativos.filter { it.status == "Aberto" && it.id !in avisados }
                avisados += novos.map { it.id }
                // Na primeira leitura avisa o primeiro pedido aberto: se ele entrou enquanto
                // o app estava desligado, o alerta toca assim que o app volta.
                if (novos.isNotEmpty() && !primeiraLeitura) alertar(novos.first())
                else if (primeiraLeitura && ativos.any { it.status == "Aberto" })
                    alertar(ativos.first { it.status == "Aberto" })
                primeiraLeitura = false

                // Config is reread every round, so changing these settings takes effect without
                // restarting the service.
                if (Config.automatico(this) && Regras.podeImpressao(papel)) {
                    imprimirFila(api, loja, nomeLoja)
                }
                status = "Conectado · ${ativos.size} pedidos em andamento"
            } catch (e: Exception) {
                // com a internet caída o laço continua tentando, sem exigir reinício
                status = e.message ?: "Sem conexão"
            }
            // This also runs after a failure. Cancelling the scope interrupts the delay and ends
            // the loop.
            delay(5_000)
        }
    }

    private fun imprimirFila(api: Api, loja: Long, nomeLoja: String) {
        // Without a printer address, no job is reserved this round; the loop tries again 5 seconds
        // later.
        if (Config.endereco(this) == null) {
            ultimoErroImpressao = "Escolha a impressora Bluetooth."
            return
        }
        val dispositivo = Config.dispositivo(this)
        // Exceptions from the api calls here propagate to laco's catch and skip the remaining jobs
        // until the next round.
        for (jobId in api.jobsPendentes(loja)) {
            val pedido = api.pedido(loja, jobId) ?: continue
            if (!Regras.podeImprimir(pedido.status, Config.quando(this))) continue
            val comandos = Cupom.escpos(pedido, nomeLoja, Config.largura(this))
            // The ticket is built before reserving, so a job is claimed only once its commands
            // exist.
            if (!api.reservar(jobId, dispositivo)) continue // outro aparelho imprime
            var ok = true
            runCatching { Bluetooth.imprimir(this, comandos) }
                .onFailure { ok = false; ultimoErroImpressao = it.message ?: "Falha na impressora" }
                .onSuccess { ultimoErroImpressao = null }
            // Print failures do not throw out of the loop; they are reported here as ok = false.
            api.concluir(jobId, dispositivo, ok)
        }
    }

    private fun alertar(p: Pedido) {
        // Using the order id as the notification id means a repeat alert for the same order
        // replaces the earlier notification.
        getSystemService(NotificationManager::class.java).notify(
            p.id.toInt(),
            NotificationCompat.Builder(this, CANAL_PEDIDO)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Novo pedido #${p.codigo}")
                .setContentText("${p.nome} · ${p.tipo} · ${Cupom.brl(p.total)}")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true).setContentIntent(abrirApp()).build()
        )
        if (Config.somAlto(this)) tocar()
        getSystemService(Vibrator::class.java)?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 600, 300, 600, 300, 600), -1))
    }

    private fun tocar() {
        val am = getSystemService(AudioManager::class.java)
        // Any failure to raise the alarm volume is ignored and playback still proceeds.
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM,
            am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) } // alerta sempre audível
        // Releasing the previous player cuts off an alert still playing before the new one starts.
        player?.release()
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            val fd = resources.openRawResourceFd(R.raw.novo_pedido)
            setDataSource(fd.fileDescriptor, fd.startOffset, fd.length); fd.close()
            prepare(); start()
            var vezes = 1
            // This plays three times in total. The first completion sees 1 < 3 and restarts, the
            // second sees 2 < 3 and restarts, and the third sees 3 < 3 and stops.
            setOnCompletionListener { if (vezes++ < 3) start() }
        }
    }
}
