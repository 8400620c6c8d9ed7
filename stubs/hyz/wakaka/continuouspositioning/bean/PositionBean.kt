// Stand-in for the positioning library's PositionBean: one map point of the location trail.
package hyz.wakaka.continuouspositioning.bean

class PositionBean(val x: Int, val y: Int)
