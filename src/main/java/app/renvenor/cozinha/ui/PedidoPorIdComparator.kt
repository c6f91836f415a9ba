/*
 * Sorts Pedido values by ascending id through compareValues.
 */
package app.renvenor.cozinha.ui

import app.renvenor.cozinha.data.Pedido

class PedidoPorIdComparator : Comparator<Pedido> {
    override fun compare(o1: Pedido, o2: Pedido): Int {
        return compareValues(o1.id, o2.id)
    }
}
