/*
 * The plugin Gradle applies by the id "io.aether.nativeLib". It registers the generateNativeLib
 * task on the project's src/main/resources with its output under build/generated/nativeLib, and
 * creates the "nativeLib" extension that hands extend calls to that task.
 */
package io.aether.nativeLib

import org.gradle.api.Plugin
import org.gradle.api.Project

class NativeLibPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        def task = project.tasks.create('generateNativeLib', GenerateNativeLibTask) {
            it.projectResources.from(project.file('src/main/resources'))
            it.outputDir.set(project.layout.buildDirectory.dir('generated/nativeLib'))
        }
        project.extensions.create('nativeLib', NativeLibExtension, task)
    }
}
