package picker

import kotlin.random.Random

/**
 * Picks random indices, never one of the last `memory` picks while another is possible; with
 * memory 1 and two choices it alternates.
 */
class RandomPicker(private val memory: Int, private val random: Random = Random.Default) {
    private val recent = ArrayDeque<Int>()

    fun pick(count: Int): Int {
        val allowed = (0 until count).filter { it !in recent }.ifEmpty { (0 until count).toList() }
        val value = allowed[random.nextInt(allowed.size)]
        recent.addLast(value)
        while (recent.size > memory) recent.removeFirst()
        return value
    }
}
