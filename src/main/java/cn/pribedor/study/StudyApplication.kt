/*
 * Creates one StudyGraph when the process starts, readable but not replaceable.
 */
package cn.pribedor.study

import android.app.Application

class StudyApplication : Application() {
    lateinit var graph: StudyGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = StudyGraph(this)
    }
}
