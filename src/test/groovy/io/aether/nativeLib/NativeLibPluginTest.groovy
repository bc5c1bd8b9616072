package io.aether.nativeLib

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class NativeLibPluginTest {

    @TempDir
    File projectDir

    /** Applies the plugin by id to a project holding the given yaml files and runs its task. */
    private Project project(Map<String, String> yamlFiles, String javaVersion = null) {
        yamlFiles.each { name, text ->
            def file = new File(projectDir, "src/main/resources/${name}")
            file.parentFile.mkdirs()
            file.text = text
        }
        def project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        if (javaVersion) {
            project.extensions.extraProperties.set('java.version', javaVersion)
        }
        project.pluginManager.apply('io.aether.nativeLib')
        return project
    }

    private static File run(Project project) {
        def task = project.tasks.getByName('generateNativeLib') as GenerateNativeLibTask
        task.actions.each { it.execute(task) }
        return new File(task.outputDir.get().asFile, 'io/aether/nativeLib')
    }

    @Test
    void ffmClassIsWrittenAndCompilesWithTheNewestJdk() {
        def project = project(['crypto.nlib.yaml': new File('example/crypto.nlib.yaml').text])
        project.extensions.getByType(NativeLibExtension).extend('Crypto', 'java.io.Serializable')
        def source = new File(run(project), 'Crypto.java')

        def text = source.text
        assertTrue(text.contains('public final class Crypto implements java.io.Serializable'))
        assertTrue(text.contains('public static final int KEYLEN = 32;'))
        assertTrue(text.contains('FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)'))
        assertTrue(text.contains('(long) message.length);'))

        // .ci/run points NEWEST_JAVAC at the javac of the newest JDK on the machine.
        def javac = System.getenv('NEWEST_JAVAC')
        if (javac) {
            def process = [javac, '-d', new File(projectDir, 'classes').path, source.path].execute()
            def errors = process.err.text
            assertEquals(0, process.waitFor(), errors)
        }
    }

    @Test
    void jniBelowJava14WritesNativeDeclarationsAndTypedStubs() {
        def dir = run(project(['crypto.nlib.yaml': new File('example/crypto.nlib.yaml').text], '11'))

        assertTrue(new File(dir, 'Crypto.java').text.contains('public static native byte[] sign(KeyPair pair, byte[] message);'))
        def cpp = new File(dir, 'crypto.cpp').text
        assertTrue(cpp.contains('extern "C" JNIEXPORT jbyteArray JNICALL\n' +
                'Java_io_aether_nativeLib_Crypto_sign(JNIEnv* env, jclass clazz, jobject pair, jbyteArray message) {'))
        assertTrue(cpp.contains('// JNI signature: (Lio/aether/nativeLib/Crypto$KeyPair;[B)[B'))
        assertTrue(cpp.contains('Java_io_aether_nativeLib_Crypto_makeKeyPair(JNIEnv* env, jclass clazz, jlong seed)'))
    }

    @Test
    void validationListsEveryErrorAndWritesNothing() {
        def project = project(['bad.nlib.yaml': '''\
library: bad
types:
  Holder:
    parent: Missing
    fields:
      inner:
        fields:
          value: Ghost
methods:
  run:
    params:
      arg: Unknown
    returns: Nothing
'''])
        def error = assertThrows(GradleException) { run(project) }

        def message = error.message
        assertTrue(message.contains("Type 'Holder' refers to an unknown parent type 'Missing'"))
        assertTrue(message.contains("anonymous type for field 'inner' refers to an unknown type 'Ghost'"))
        assertTrue(message.contains("parameter 'arg' refers to an unknown type 'Unknown'"))
        assertTrue(message.contains("returns to an unknown type 'Nothing'"))
        assertFalse(new File(projectDir, 'build/generated/nativeLib/io').exists())
    }

    @Test
    void withoutYamlFilesNothingIsGenerated() {
        def dir = run(project(['other.yaml': 'library: x\nmethods:\n  run:\n    returns: void\n']))

        assertFalse(dir.exists())
    }

    @Test
    void protocolWithOnlyConstantsWritesNoFile() {
        def dir = run(project(['consts.nlib.yaml': 'library: consts\nconstants:\n  SIZE: 4\n']))

        assertFalse(dir.exists())
    }
}
