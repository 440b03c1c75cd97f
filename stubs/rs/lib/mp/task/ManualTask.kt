// Stand-in for the engine's manual task (rs.lib): finishes when its owner calls done().
package rs.lib.mp.task

class ManualTask : Task()
