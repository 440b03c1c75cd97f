package random

import kotlin.random.Random

/** Picks a value with a chance proportional to its weight. */
class WeightedRandom<T>(private vararg val choices: Pair<Float, T>) {
    fun pick(random: Random = Random.Default): T {
        var rest = random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in choices) {
            rest -= weight
            if (rest < 0f) return value
        }
        return choices.last().second
    }
}
