/*
 * Plain JUnit tests, with no Robolectric runner, of Cupom's text helpers, its column layout and
 * its ESC/POS output, and of the Regras order rules, all using one delivery order paid in cash.
 */
package app.renvenor.cozinha

import app.renvenor.cozinha.data.*
import org.junit.Assert.*
import org.junit.Test

class RegrasCupomTest {
    /**
     * Values follow Pedido's argument order: subtotal 30.5, fee 5.0, discount 1.0, total 34.5 and
     * change for 50.0.
     */
    private val pedido = Pedido(7, "77", "19:05", "Aberto", "João", "1199", true, "", "Rua das Acácias", "120",
        "Centro", "São Paulo", "", "<p>1x X-Tudo</p>", "Sem cebola, sem picles e bastante molho", "Dinheiro",
        50.0, 30.5, 5.0, 1.0, 34.5)

    @Test fun dinheiroAcentosEHtml() {
        assertEquals("R$ 12,50", Cupom.brl(12.5))
        // Accents are stripped and the dash disappears, which leaves two spaces.
        assertEquals("Acai com pao a moda  ok", Cupom.semAcento("Açaí com pão à moda – ok"))
        // Entities are decoded, and p, br, li and div end lines in either letter case.
        assertEquals("1x X & Y\n2x Z\nsem gelo\na\nb",
            Cupom.limparResumo("<p>1x X &amp; Y</p><P><b>2x Z</b><BR />sem&nbsp;gelo</P><ul><li>a</li></ul><div>b</div>"))
    }

    @Test fun cupomNasColunasDoPapel() {
        // 58 mm paper gives 32 columns.
        val tra = "-".repeat(32)
        // Amount lines fill 32 columns: "Subtotal" (8) plus 16 spaces plus "R$ 30,50" (8). The
        // note wraps before "bastante", which would take the line past 32.
        assertEquals(listOf("Cantina da Vo", "COPIA PARA ENTREGA", "Pedido #77", "19:05", "ENTREGA",
            tra, "Joao", "1199", "Rua das Acacias, 120", "Centro - Sao Paulo", tra, "1x X-Tudo", tra,
            "Obs: Sem cebola, sem picles e", "bastante molho", tra,
            "Subtotal                R$ 30,50", "Entrega                  R$ 5,00",
            "Desconto                -R$ 1,00", "TOTAL                   R$ 34,50", "Dinheiro",
            "Troco para              R$ 50,00"),
            Cupom.texto(pedido, "Cantina da Vó", 58, copiaEntrega = true))
        // At 80 mm the TOTAL line spans 48 columns.
        assertEquals(48, Cupom.texto(pedido, "Loja", 80).first { it.startsWith("TOTAL") }.length)
    }

    @Test fun comandosEscPos() {
        val b = Cupom.escpos(pedido, "Cantina da Vó Zélia e Filhos", 58)
        val s = String(b, Charsets.US_ASCII)
        // In the header, the store name is cut to 16 characters after its accents are removed.
        assertTrue(s.startsWith("\u001B@\u001Ba\u0001\u001D!\u0011Cantina da Vo Ze\n\u001D!\u0000\u001BE\u0001Pedido #77\n\u001BE\u0000\u001Ba\u0000"))
        assertTrue(s.contains("\u001BE\u0001TOTAL                   R$ 34,50\n\u001BE\u0000"))
        assertTrue(s.endsWith("\n\n\n\u001DV\u0000"))
    }

    @Test fun regras() {
        assertTrue(listOf("dono", "gerente", "cozinha").all(Regras::podeImpressao))
        assertFalse(Regras.podeImpressao("garcom"))
        assertTrue(Regras.podeImprimir("Aberto", "chegada"))
        assertFalse(Regras.podeImprimir("Aberto", "aceite"))
        assertTrue(Regras.podeImprimir("Em preparo", "aceite"))
        assertFalse(listOf("Concluído", "Cancelado").any { Regras.podeImprimir(it, "chegada") })
        // Both the last status and "Cancelado" have no next status.
        assertEquals(listOf("Em preparo", "Pronto", "Concluído", null, null),
            listOf("Aberto", "Em preparo", "Pronto", "Concluído", "Cancelado").map(Regras::proximo))
    }
}
