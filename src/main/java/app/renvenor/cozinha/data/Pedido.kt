/*
 * Holds one order as an immutable record; Cupom reads its fields to lay out the receipt, and tipo
 * derives the order-type line from delivery and mesa.
 */
package app.renvenor.cozinha.data

data class Pedido(
    val id: Long,
    val codigo: String,
    val data: String,
    val status: String,
    val nome: String,
    val telefone: String,
    val delivery: Boolean,
    val mesa: String,
    val rua: String,
    val numero: String,
    val bairro: String,
    val cidade: String,
    val complemento: String,
    val resumo: String,
    val observacao: String,
    val pagamento: String,
    val troco: Double,
    val subtotal: Double,
    val taxa: Double,
    val desconto: Double,
    val total: Double,
) {
    /**
     * Delivery wins over a table, so delivery true with mesa "5" gives "Entrega"; a blank mesa
     * without delivery falls to counter pickup.
     */
    val tipo: String get() = when {
        delivery -> "Entrega"
        mesa.isNotBlank() -> "Mesa $mesa"
        else -> "Retirada no balcão"
    }
}
