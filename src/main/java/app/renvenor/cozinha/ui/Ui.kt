/*
 * Builds Android views in code from the held context: it converts dp to pixels, resolves color
 * resources, and makes styled text views, buttons, rounded backgrounds and full-width layout
 * params. Every size goes through dp, so callers pass dp values, never pixels.
 */
package app.renvenor.cozinha.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import app.renvenor.cozinha.R

class Ui(private val ctx: Context) {

    /**
     * Multiplies by screen density and truncates toward zero, so 13 at density 1.5 gives 19.
     */
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    fun cor(id: Int): Int = ctx.getColor(id)

    fun texto(t: String, sp: Float = 14f, corId: Int = R.color.ink, estilo: Int = Typeface.NORMAL): TextView =
        TextView(ctx).apply {
            text = t
            textSize = sp
            setTextColor(cor(corId))
            // Keeps the current typeface family and changes only the style, such as bold.
            setTypeface(typeface, estilo)
        }

    fun botao(t: String, fundoId: Int, textoId: Int = R.color.card): Button =
        Button(ctx).apply {
            text = t
            // Keeps the label from being shown in upper case.
            isAllCaps = false
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(cor(textoId))
            // The corner radius of 12 is in dp and is converted inside fundo.
            background = fundo(fundoId, 12)
            minHeight = dp(48)
        }

    fun fundo(c: Int, raio: Int, borda: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(cor(c))
            cornerRadius = dp(raio).toFloat()
            // When a border color is given, the stroke is one dp wide; null leaves no stroke.
            if (borda != null) setStroke(dp(1), cor(borda))
        }

    /**
     * Width fills the parent and height wraps the content; the top margin is in dp, 6 by default.
     */
    fun largo(top: Int = 6): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(top) }
}
