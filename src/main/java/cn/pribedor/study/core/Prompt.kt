/*
 * Defines an immutable prompt record tied to one study module.
 */
package cn.pribedor.study.core

data class Prompt(val id: String, val module: Module, val title: String, val text: String, val source: String, val sample: Boolean)
