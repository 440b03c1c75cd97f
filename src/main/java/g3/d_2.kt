package g3

/** A source of random integers. */
abstract class d_2 {
    /** 0 until n. */
    abstract fun f(n: Int): Int

    /** from until to. */
    abstract fun g(from: Int, to: Int): Int
}
