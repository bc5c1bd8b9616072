/*
 * Plays Gradle's part: builds a project with ProjectBuilder, applies the plugin by its id, copies
 * the .nlib.yaml file named on the command line into the project's resources, runs the task's
 * action and prints the files it wrote. A second argument sets the project property java.version,
 * e.g. 11 for the JNI path.
 */
import org.gradle.testfixtures.ProjectBuilder

def yaml = new File(args[0])
def projectDir = File.createTempDir('nativeLib-example')
def resources = new File(projectDir, 'src/main/resources')
resources.mkdirs()
new File(resources, yaml.name).text = yaml.text

def project = ProjectBuilder.builder().withProjectDir(projectDir).build()
if (args.length > 1) {
    project.extensions.extraProperties.set('java.version', args[1])
}
project.pluginManager.apply('io.aether.nativeLib')
def task = project.tasks.getByName('generateNativeLib')
task.actions.each { it.execute(task) }

task.outputDir.get().asFile.eachFileRecurse { if (it.isFile()) println it }
