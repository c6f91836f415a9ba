/*
 * Reads and writes the app's local settings in one private SharedPreferences file, and every
 * getter falls back to a default when its key is absent. The defaults are 58 for width, "chegada"
 * for when to print, automatic printing off and loud sound on. Setters use apply(), so the write
 * to disk happens in the background while later reads in the same process already see the new
 * value.
 */
package app.renvenor.cozinha.data

import android.content.Context

import java.util.UUID

/** Preferências locais do app (impressora escolhida, regras, dispositivo). */
object Config {
    private fun p(ctx: Context) =
        ctx.getSharedPreferences("renvenor_cozinha_cfg", Context.MODE_PRIVATE)

    fun endereco(ctx: Context): String? = p(ctx).getString("bt", null)
    fun nomeImpressora(ctx: Context): String? = p(ctx).getString("bt_nome", null)
    fun largura(ctx: Context): Int = p(ctx).getInt("largura", 58)
    /**
     * getString is declared nullable even when given a default, so the elvis keeps this return
     * non-null.
     */
    fun quando(ctx: Context): String = p(ctx).getString("quando", "chegada") ?: "chegada"
    fun automatico(ctx: Context): Boolean = p(ctx).getBoolean("auto", false)
    fun somAlto(ctx: Context): Boolean = p(ctx).getBoolean("som", true)

    fun salvarImpressora(ctx: Context, end: String, nome: String) =
        p(ctx).edit().putString("bt", end).putString("bt_nome", nome).apply()

    fun salvarLargura(ctx: Context, v: Int) = p(ctx).edit().putInt("largura", v).apply()
    fun salvarQuando(ctx: Context, v: String) = p(ctx).edit().putString("quando", v).apply()
    fun salvarAuto(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("auto", v).apply()
    fun salvarSom(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("som", v).apply()

    /** Identificador estável deste aparelho para a reserva de impressão. */
    fun dispositivo(ctx: Context): String {
        val pp = p(ctx)
        // The first call creates "android-" plus a random UUID and stores it. Later calls return
        // the stored value, so the id survives restarts until the app data is cleared.
        pp.getString("dispositivo", null)?.let { return it }
        val novo = "android-" + UUID.randomUUID().toString()
        pp.edit().putString("dispositivo", novo).apply()
        return novo
    }
}
