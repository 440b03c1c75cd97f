package yo.lib.mp.gl.landscape.core

import geom.Vector2

/** A navigation point at world (x, z), stored as position (x, y = z). */
class NavPoint(val id: Int, val position: Vector2)

/**
 * The landscape's navigation points and the links between them.
 */
class Navigator(points: List<NavPoint>, links: List<Pair<Int, Int>>) {
    private val points = points.associateBy { it.id }
    private val neighbours = mutableMapOf<Int, MutableList<Int>>()

    init {
        for ((a, b) in links) {
            neighbours.getOrPut(a) { mutableListOf() }.add(b)
            neighbours.getOrPut(b) { mutableListOf() }.add(a)
        }
    }

    fun findPoint(id: Int): NavPoint? = points[id]

    /**
     * Point ids from the point nearest to the world position (x, z) to the target, fewest links
     * first; empty when the target cannot be reached.
     */
    fun findPath(from: Vector2, target: Int): List<Int> {
        val start = points.values.minByOrNull { (it.position - from).lengthSquared() } ?: return emptyList()
        val cameFrom = mutableMapOf(start.id to start.id)
        val queue = ArrayDeque(listOf(start.id))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (id == target) {
                val path = mutableListOf(id)
                while (path.last() != start.id) path.add(cameFrom.getValue(path.last()))
                return path.reversed()
            }
            for (next in neighbours[id].orEmpty()) {
                if (next !in cameFrom) {
                    cameFrom[next] = id
                    queue.addLast(next)
                }
            }
        }
        return emptyList()
    }
}
