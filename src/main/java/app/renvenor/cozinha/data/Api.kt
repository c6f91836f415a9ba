/*
 * Wraps each call to the store server as one blocking HTTP request that sends and receives JSON,
 * and every public method goes through pedir. The base address comes from R.string.servidor, and
 * each method adds a fixed path built from store, order or job ids, then reads one field or maps
 * an array. Orders in responses become Pedido values through the private pedido(JSONObject)
 * mapper. Answers outside 2xx throw IOException, with 404 as FileNotFoundException, and within
 * this class only pedido(loja, jobId) turns that into null.
 */
package app.renvenor.cozinha.data

import android.content.Context
import app.renvenor.cozinha.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Cliente do servidor da loja: JSON sobre HTTP, no endereço de R.string.servidor. */
class Api(ctx: Context) {
    /**
     * Drops a trailing slash, so joining it with paths that begin with "/" leaves a single slash
     * between them.
     */
    private val base = ctx.getString(R.string.servidor).trimEnd('/')

    fun papelEquipe(): String = JSONObject(pedir("GET", "/equipe/papel")).getString("papel")
    fun lojaId(): Long = JSONObject(pedir("GET", "/loja")).getLong("id")
    fun nomeLoja(loja: Long): String = JSONObject(pedir("GET", "/lojas/$loja")).getString("nome")

    /**
     * Each element must be an order object; a missing id, codigo or status makes the mapper throw
     * JSONException.
     */
    fun pedidosAtivos(loja: Long): List<Pedido> = JSONArray(pedir("GET", "/lojas/$loja/pedidos"))
        .let { a -> List(a.length()) { pedido(a.getJSONObject(it)) } }

    fun jobsPendentes(loja: Long): List<Long> = JSONArray(pedir("GET", "/lojas/$loja/impressoes"))
        .let { a -> List(a.length()) { a.getLong(it) } }

    /** O pedido do trabalho de impressão, ou null quando o servidor não o conhece (404). */
    fun pedido(loja: Long, jobId: Long): Pedido? = try {
        pedido(JSONObject(pedir("GET", "/lojas/$loja/impressoes/$jobId")))
    } catch (e: FileNotFoundException) {
        null
    }

    /** true quando o trabalho ficou com este aparelho; false quando outro já o reservou. */
    fun reservar(jobId: Long, dispositivo: String): Boolean =
        JSONObject(pedir("POST", "/impressoes/$jobId/reserva",
            JSONObject().put("dispositivo", dispositivo))).getBoolean("ok")

    fun concluir(jobId: Long, dispositivo: String, ok: Boolean) {
        pedir("POST", "/impressoes/$jobId/conclusao",
            JSONObject().put("dispositivo", dispositivo).put("ok", ok))
    }

    /**
     * Sends both the status the caller last saw (de) and the wanted one (para), so the server
     * receives the status the change started from.
     */
    fun mudarStatus(loja: Long, pedidoId: Long, de: String, para: String) {
        pedir("POST", "/lojas/$loja/pedidos/$pedidoId/status",
            JSONObject().put("de", de).put("para", para))
    }

    /**
     * The id, codigo and status fields use get* and throw when absent; the rest fall back to "",
     * false or 0.0, so a sparse order still maps.
     */
    private fun pedido(o: JSONObject) = Pedido(
        o.getLong("id"), o.getString("codigo"), o.optString("data"), o.getString("status"),
        o.optString("nome"), o.optString("telefone"), o.optBoolean("delivery"),
        o.optString("mesa"), o.optString("rua"), o.optString("numero"), o.optString("bairro"),
        o.optString("cidade"), o.optString("complemento"), o.optString("resumo"),
        o.optString("observacao"), o.optString("pagamento"), o.optDouble("troco", 0.0),
        o.optDouble("subtotal", 0.0), o.optDouble("taxa", 0.0), o.optDouble("desconto", 0.0),
        o.optDouble("total", 0.0),
    )

    /**
     * Corpo da resposta; fora de 2xx lança IOException com o texto "erro" do servidor
     * (FileNotFoundException no 404).
     */
    private fun pedir(metodo: String, caminho: String, corpo: JSONObject? = null): String {
        val c = URL(base + caminho).openConnection() as HttpURLConnection
        try {
            c.requestMethod = metodo
            if (corpo != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray() encodes UTF-8, which matches the charset declared in Content-Type.
                c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
            val codigo = c.responseCode
            // Error answers come through errorStream, which can be null; with no stream the text
            // is empty.
            val texto = (if (codigo in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (codigo in 200..299) return texto
            // Example: a 409 with {"erro":"x"} throws IOException("x"); a 404 with an empty body
            // throws FileNotFoundException("Erro do servidor (404)").
            val erro = runCatching { JSONObject(texto).getString("erro") }
                .getOrDefault("Erro do servidor ($codigo)")
            // FileNotFoundException extends IOException, so callers that catch IOException also
            // catch 404s.
            throw if (codigo == 404) FileNotFoundException(erro) else IOException(erro)
        } finally {
            c.disconnect()
        }
    }
}
