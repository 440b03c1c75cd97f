package g3

import java.util.Random

/** A seeded random source. */
class e_2(seed: Long) : d_2() {
    private val random = Random(seed)

    override fun f(n: Int) = random.nextInt(n)

    override fun g(from: Int, to: Int) = from + random.nextInt(to - from)

    companion object {
        fun a(seed: Long): d_2 = e_2(seed)
    }
}
