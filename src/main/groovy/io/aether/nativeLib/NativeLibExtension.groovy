/*
 * Gradle extension object that forwards extend calls to the task it was created for.
 */
package io.aether.nativeLib

class NativeLibExtension {
    private final GenerateNativeLibTask task

    NativeLibExtension(GenerateNativeLibTask task) {
        this.task = task
    }

    /**
      * Passes the class and interface names on to the task.
      */
    void extend(String className, String interfaceName) {
        task.extend(className, interfaceName)
    }

}
