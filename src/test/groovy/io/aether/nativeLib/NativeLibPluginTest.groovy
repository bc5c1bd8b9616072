/*
 * Tests the plugin end to end through Gradle's ProjectBuilder. Each test writes yaml protocol
 * files into a temporary project's resources, applies the plugin by its id, runs the
 * generateNativeLib task's actions directly and inspects the Java and C++ sources written under
 * the output's io/aether/nativeLib directory. The project helper has to run before run, because
 * the task only exists once the plugin has been applied. When NEWEST_JAVAC is set, the generated
 * FFM sources are also compiled, and one test runs a small program against them. Without it, those
 * checks are skipped.
 */
package io.aether.nativeLib

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class NativeLibPluginTest {

    // JUnit gives each test a fresh directory, so every project and its generated output start
    // empty.
    @TempDir
    File projectDir

    /** Applies the plugin by id to a project holding the given yaml files and runs its task. */
    private Project project(Map<String, String> yamlFiles, String javaVersion = null) {
        // Files go under src/main/resources, the directory the plugin hands to the task. Names may
        // contain subdirectories, which is why the parent is created first.
        yamlFiles.each { name, text ->
            def file = new File(projectDir, "src/main/resources/${name}")
            file.parentFile.mkdirs()
            file.text = text
        }
        def project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        // A null or empty version leaves java.version unset. The JNI test passes '11' to take the
        // JNI path instead of FFM.
        if (javaVersion) {
            project.extensions.extraProperties.set('java.version', javaVersion)
        }
        project.pluginManager.apply('io.aether.nativeLib')
        return project
    }

    private static File run(Project project) {
        def task = project.tasks.getByName('generateNativeLib') as GenerateNativeLibTask
        // Running the actions directly skips Gradle's task graph and up-to-date checks. The
        // returned directory follows the generated package path and does not exist when nothing
        // was written.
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
        // These strings tie the test to the contents of example/crypto.nlib.yaml, so editing that
        // file can break them.
        assertTrue(text.contains('FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)'))
        assertTrue(text.contains('(long) message.length);'))

        // .ci/run points NEWEST_JAVAC at the javac of the newest JDK on the machine.
        def javac = System.getenv('NEWEST_JAVAC')
        if (javac) {
            // Stderr is read to its end before waitFor and becomes the assertion message when
            // javac exits with a nonzero status.
            def process = [javac, '-d', new File(projectDir, 'classes').path, source.path].execute()
            def errors = process.err.text
            assertEquals(0, process.waitFor(), errors)
        }
    }

    @Test
    void structsWithEmptyDynamicAndAnonymousFieldsRoundTrip() {
        // The protocol covers a type with no fields, a byte array whose length precedes it, and an
        // anonymous nested struct, which Check refers to as Probe.Inner.
        def dir = run(project(['probe.nlib.yaml': '''\
library: probe
types:
  Empty:
  Blob:
    fields:
      data: byte[<]
  Outer:
    fields:
      id: int
      inner:
        fields:
          value: int
''']))
        def javac = System.getenv('NEWEST_JAVAC')
        // Generation has already run at this point; only compiling and running need the JDK, so
        // the test passes early without it.
        if (!javac) return
        def check = new File(projectDir, 'Check.java')
        check.text = '''\
import io.aether.nativeLib.Probe;
import java.lang.foreign.*;
public class Check {
    public static void main(String[] args) {
        try (Arena arena = Arena.ofConfined()) {
            Probe.Blob blob = new Probe.Blob(new byte[]{1, 2, 3});
            MemorySegment segment = arena.allocate(blob.getSerializedSize());
            blob.serialize(segment, 0, arena);
            blob.data = new byte[3];
            blob.deserialize(segment, 0);
            Probe.Outer outer = new Probe.Outer(7, new Probe.Inner(5));
            MemorySegment outerSegment = arena.allocate(outer.getSerializedSize());
            outer.serialize(outerSegment, 0, arena);
            Probe.Outer copy = new Probe.Outer(0, new Probe.Inner());
            copy.deserialize(outerSegment, 0);
            System.out.print(java.util.Arrays.toString(blob.data) + " " + copy.id + " " + copy.inner.value);
        }
    }
}
'''
        def classes = new File(projectDir, 'classes').path
        def compile = [javac, '-d', classes, new File(dir, 'Probe.java').path, check.path].execute()
        def errors = compile.err.text
        assertEquals(0, compile.waitFor(), errors)
        // Java is taken from the same directory as javac, so the program runs on the JDK that
        // compiled it.
        def java = new File(new File(javac).parentFile, 'java').path
        def process = [java, '-cp', classes, 'Check'].execute()
        def output = process.in.text
        // blob.data is overwritten with zeros and restored to 1, 2, 3 by deserialize. The copy
        // starts at 0 with an empty Inner and reads back 7 and 5.
        assertEquals('[1, 2, 3] 7 5', output, process.err.text)
    }

    @Test
    void jniBelowJava14WritesNativeDeclarationsAndTypedStubs() {
        def dir = run(project(['crypto.nlib.yaml': new File('example/crypto.nlib.yaml').text,
                               'util.nlib.yaml': 'library: util\nmethods:\n  key_size:\n    returns: int\n'], '11'))

        assertTrue(new File(dir, 'Crypto.java').text.contains('public static native byte[] sign(KeyPair pair, byte[] message);'))
        def cpp = new File(dir, 'crypto.cpp').text
        assertTrue(cpp.contains('extern "C" JNIEXPORT jbyteArray JNICALL\n' +
                'Java_io_aether_nativeLib_Crypto_sign(JNIEnv* env, jclass clazz, jobject pair, jbyteArray message) {'))
        assertTrue(cpp.contains('// JNI signature: (Lio/aether/nativeLib/Crypto$KeyPair;[B)[B'))
        assertTrue(cpp.contains('Java_io_aether_nativeLib_Crypto_makeKeyPair(JNIEnv* env, jclass clazz, jlong seed)'))
        // key_size becomes key_1size because JNI escapes an underscore in a method name as _1.
        assertTrue(new File(dir, 'util.cpp').text.contains('Java_io_aether_nativeLib_Util_key_1size(JNIEnv* env, jclass clazz)'))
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
        // All four errors must appear in a single exception, so validation collects them instead
        // of stopping at the first one.
        def error = assertThrows(GradleException) { run(project) }

        def message = error.message
        assertTrue(message.contains("Type 'Holder' refers to an unknown parent type 'Missing'"))
        assertTrue(message.contains("anonymous type for field 'value' refers to an unknown type 'Ghost'"))
        assertTrue(message.contains("parameter 'arg' refers to an unknown type 'Unknown'"))
        assertTrue(message.contains("returns to an unknown type 'Nothing'"))
        // The path checked is the plugin's default output directory, build/generated/nativeLib.
        assertFalse(new File(projectDir, 'build/generated/nativeLib/io').exists())
    }

    @Test
    void twoTasksOfThisTypeStayApart() {
        def project = project([:])
        // The second task gets no resources or output directory from the plugin; the test only
        // checks that the two instances are distinct.
        def second = project.tasks.create('generateOtherLib', GenerateNativeLibTask)

        assertEquals(2, [project.tasks.getByName('generateNativeLib'), second].toSet().size())
    }

    @Test
    void withoutYamlFilesNothingIsGenerated() {
        // A name without the .nlib.yaml ending is expected to be ignored, so the package directory
        // is never created.
        def dir = run(project(['other.yaml': 'library: x\nmethods:\n  run:\n    returns: void\n']))

        assertFalse(dir.exists())
    }

    @Test
    void protocolWithOnlyConstantsWritesNoFile() {
        // This matches the early return in JffmaMethodGenerator when both methods and types are
        // empty.
        def dir = run(project(['consts.nlib.yaml': 'library: consts\nconstants:\n  SIZE: 4\n']))

        assertFalse(dir.exists())
    }
}
