package app.renvenor.cozinha.data

/** Regras dos pedidos: a ordem dos status e quem imprime o quê. */
object Regras {
    /** Status de um pedido em andamento, na ordem; "Cancelado" fica fora da sequência. */
    val STATUS = listOf("Aberto", "Em preparo", "Pronto", "Concluído")

    /** O status seguinte, ou null no fim da sequência e fora dela. */
    fun proximo(status: String): String? =
        STATUS.indexOf(status).let { if (it < 0) null else STATUS.getOrNull(it + 1) }

    /** Papéis da equipe que imprimem cupons. */
    fun podeImpressao(papel: String): Boolean = papel in setOf("dono", "gerente", "cozinha")

    /** "chegada" imprime o pedido assim que chega; "aceite" só depois que ele sai de "Aberto". */
    fun podeImprimir(status: String, quando: String): Boolean = when (status) {
        "Concluído", "Cancelado" -> false
        "Aberto" -> quando != "aceite"
        else -> true
    }
}
