package app.renvenor.cozinha.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.Normalizer
import java.util.Locale

// Monta o conteúdo monoespaçado do cupom: 32 colunas para papel de 58mm,
// 48 colunas para as demais larguras.
object Cupom {

    fun brl(v: Double): String =
        "R$ " + "%.2f".format(Locale("pt", "BR"), v)

    // Remove os acentos antes de mandar o texto para a impressora.
    fun semAcento(texto: String): String {
        val normalizado = Normalizer.normalize(texto, Normalizer.Form.NFD)
        return normalizado.replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\x00-\\x7F]"), "")
    }

    // Limpa o HTML do resumo do pedido, deixando uma linha de texto por item,
    // sem espaços nas pontas e sem linhas vazias.
    fun limparResumo(html: String): String {
        var t = html
        t = t.replace(Regex("(?i)<br\\s*/?>|</p>|</li>|</div>"), "\n")
        t = t.replace(Regex("<[^>]*>"), "")
        t = t.replace("&amp;", "&")
            .replace("&nbsp;", " ")
        return t.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    // Quebra por palavra (word-wrap) para nenhuma linha passar de `cols` colunas.
    fun quebrar(texto: String, cols: Int): List<String> {
        val saida = mutableListOf<String>()
        for (bruta in texto.split("\n")) {
            if (bruta.length <= cols) { saida.add(bruta); continue }
            var atual = ""
            for (palavra in bruta.split(" ")) {
                var p = palavra
                while (p.length > cols) {
                    if (atual.isNotEmpty()) { saida.add(atual); atual = "" }
                    saida.add(p.take(cols)); p = p.drop(cols)
                }
                atual = when {
                    atual.isEmpty() -> p
                    atual.length + 1 + p.length <= cols -> "$atual $p"
                    else -> { saida.add(atual); p }
                }
            }
            if (atual.isNotEmpty()) saida.add(atual)
        }
        return saida
    }

    fun linhaValor(rotulo: String, valor: String, cols: Int): String {
        val espaco = cols - rotulo.length - valor.length
        return if (espaco >= 1) rotulo + " ".repeat(espaco) + valor
        else rotulo + "\n" + " ".repeat((cols - valor.length).coerceAtLeast(0)) + valor
    }

    // Conteúdo do cupom como linhas de texto; a primeira linha é o nome da loja.
    fun texto(pedido: Pedido, loja: String, largura: Int, copiaEntrega: Boolean = false): List<String> {
        val cols = colunas(largura)
        val linhas = mutableListOf<String>()
        val tra = "-".repeat(cols)

        if (copiaEntrega) linhas.add("COPIA PARA ENTREGA")
        linhas.add("Pedido #${pedido.codigo}")
        linhas.add(pedido.data)
        linhas.add(pedido.tipo.uppercase())
        linhas.add(tra)

        linhas.add(pedido.nome)
        if (pedido.telefone.isNotBlank()) linhas.add(pedido.telefone)
        if (pedido.delivery) {
            linhas.addAll(quebrar("${pedido.rua}, ${pedido.numero}", cols))
            linhas.addAll(quebrar("${pedido.bairro} - ${pedido.cidade}", cols))
            if (pedido.complemento.isNotBlank()) linhas.addAll(quebrar(pedido.complemento, cols))
        }
        linhas.add(tra)

        linhas.addAll(quebrar(limparResumo(pedido.resumo), cols))
        linhas.add(tra)
        if (pedido.observacao.isNotBlank()) {
            linhas.addAll(quebrar("Obs: " + pedido.observacao, cols))
            linhas.add(tra)
        }

        linhas.addAll(linhaValor("Subtotal", brl(pedido.subtotal), cols).split("\n"))
        if (pedido.taxa > 0) linhas.addAll(linhaValor("Entrega", brl(pedido.taxa), cols).split("\n"))
        if (pedido.desconto > 0) linhas.addAll(linhaValor("Desconto", "-" + brl(pedido.desconto), cols).split("\n"))
        linhas.addAll(linhaValor("TOTAL", brl(pedido.total), cols).split("\n"))
        linhas.addAll(quebrar(pedido.pagamento, cols))
        if (pedido.troco > 0) linhas.addAll(linhaValor("Troco para", brl(pedido.troco), cols).split("\n"))

        return listOf(semAcento(loja)) + linhas.map(::semAcento)
    }

    fun colunas(largura: Int) = if (largura == 58) 32 else 48

    // Bytes ESC/POS do cupom: o nome da loja (cortado em meia largura), as linhas
    // de cabeçalho e a linha "TOTAL" vêm cercados por comandos próprios.
    @Throws(IOException::class)
    fun escpos(pedido: Pedido, loja: String, largura: Int, copiaEntrega: Boolean = false): ByteArray {
        val out = ByteArrayOutputStream()
        val linhas = texto(pedido, loja, largura, copiaEntrega)
        fun txt(s: String) {
            out.write((s + "\n").toByteArray(Charsets.US_ASCII))
        }

        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1B, 0x61, 1, 0x1D, 0x21, 0x11))
        txt(semAcento(linhas[0]).take(colunas(largura) / 2))
        out.write(byteArrayOf(0x1D, 0x21, 0, 0x1B, 0x45, 1))
        // Cabeçalho: "Pedido #codigo", precedido da marca de cópia quando houver.
        val cabeca = if (copiaEntrega) 2 else 1
        for (i in 1..cabeca) txt(linhas[i])
        out.write(byteArrayOf(0x1B, 0x45, 0, 0x1B, 0x61, 0))
        for (i in cabeca + 1 until linhas.size) {
            val linha = linhas[i]
            if (linha.startsWith("TOTAL")) out.write(byteArrayOf(0x1B, 0x45, 1))
            txt(linha)
            if (linha.startsWith("TOTAL")) out.write(byteArrayOf(0x1B, 0x45, 0))
        }
        out.write("\n\n\n".toByteArray())
        out.write(byteArrayOf(0x1D, 0x56, 0))
        return out.toByteArray()
    }
}
