package com.raltavo.template

/**
 * Pure link-rotation policy: score = (activeConns + 1) / weight (weight
 * floored at 0.1) → pick lowest. A busy link stops attracting new flows,
 * and a lower per-link weight makes a link less preferred.
 */
object LinkPicker {
    data class Stat(val name: String, val weight: Double, val active: Int)

    /**
     * Ties go to the first listed link, and an empty list gives null. For example, active 3 with
     * weight 2 scores 2.0.
     */
    fun pick(links: List<Stat>): String? =
        links.minByOrNull { (it.active + 1) / it.weight.coerceAtLeast(0.1) }?.name
}
