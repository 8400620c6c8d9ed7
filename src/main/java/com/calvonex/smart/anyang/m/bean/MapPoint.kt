/*
 * Stores an integer map coordinate; companion helpers convert a whole point list to double pairs
 * or joined strings, keeping input order.
 */
package com.calvonex.smart.anyang.m.bean

data class MapPoint(var x: Int, var y: Int) {

    companion object {
        fun transform(dataList: List<MapPoint>): List<DoubleArray> {
            val resultList = ArrayList<DoubleArray>()
            for ((x, y) in dataList) {
                resultList.add(doubleArrayOf(x.toDouble(), y.toDouble()))
            }
            return resultList
        }

        fun transformString(dataList: List<MapPoint>): ArrayList<String> {
            val resultList = ArrayList<String>()
            for ((x, y) in dataList) {
                // A point (3, 7) becomes "3#7"; an empty input list yields an empty result.
                resultList.add("$x#$y")
            }
            return resultList
        }
    }

}
