/*
 * Study modules, each with a Chinese display title.
 */
package cn.pribedor.study.core

enum class Module(val title: String) {
    vocabulary("单词"), listening("听力"), reading("阅读"), writing("写作"), translation("翻译"), exam("模拟考试"), focus("专注")
}
