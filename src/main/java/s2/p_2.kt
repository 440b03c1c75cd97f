package s2

data class p_2<A, B>(private val first: A, private val second: B) {
    fun e() = first

    fun f() = second
}
