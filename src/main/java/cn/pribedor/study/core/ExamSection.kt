/*
 * One timed exam part tied to a module, resource and weight.
 */
package cn.pribedor.study.core

data class ExamSection(val module: Module, val resourceId: String, val seconds: Int, val weight: Double)
