// Stand-in for the engine's parallel task (rs.lib): children run side by side; it ends when every
// child has ended, so one failure does not stop the others.
package rs.lib.mp.task

class ParallelTask : CompositeTask()
