/*
 * Groups trace items under one date; the companion flattens such groups into one ExhibitTrace
 * list, keeping group order and then item order.
 */
package com.calvonex.smart.anyang.m.bean

data class ExhibitTraceTO(var date:String,var list:List<ExhibitTraceItemTO>){


    companion object {

        /**
         * 安阳博物院项目
         * 将传入的二维集合转换为集合
         */
        fun transform(list:List<ExhibitTraceTO>): List<ExhibitTrace> {

            val resultList = mutableListOf<ExhibitTrace>()

            for (info in list){
                val date = info.date
                val etiList = info.list
                for (exhibitTraceItemTO in etiList){
                    val tempItem = exhibitTraceItemTO.transform()
                    // Needed because the item's own transform leaves date empty, so each item
                    // takes its group's date.
                    tempItem.date = date
                    resultList.add(tempItem)
                }
            }

            return resultList
        }

    }

}
