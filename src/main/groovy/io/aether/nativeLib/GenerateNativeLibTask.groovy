/*
 * Turns `.nlib.yaml` definitions from the configured resources into generated sources through a
 * Gradle task action. `generate` first calls `parseProtocolFiles`, which builds a map from each
 * file's base name to its parsed YAML. It stops early if that map is empty; otherwise it hands the
 * map to a `Validator` and then to `processAndGenerate`. That method runs one `Generator` per
 * entry, all writing into the same output directory. The `classExtensions` registered through
 * `extend` before the task runs are passed unchanged to every generator.
 */
package io.aether.nativeLib

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import org.gradle.api.DefaultTask
import org.gradle.api.JavaVersion
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.Yaml

import javax.inject.Inject

/**
 * The Gradle Task responsible for orchestrating the generation of native lib code
 * based on definitions in `.nlib.yaml` files.
 * It scans for these files in the project resources, parses them, validates them,
 * and then delegates the code generation to a {@link Generator}.
 *
 * @see Generator
 */
@ToString
@EqualsAndHashCode
abstract class GenerateNativeLibTask extends DefaultTask {

  /**
   * A map of custom class extensions. The key is the name of the class
   * to extend, and the value is the name of the interface to apply.
   */
  @Input
  @Optional
  Map<String, String> classExtensions = [:]

  @Inject
  GenerateNativeLibTask() {}

  /**
   * A file collection representing the project resources where `.nlib.yaml` files are located.
   */
  @InputFiles
  abstract ConfigurableFileCollection getProjectResources()

  /**
   * The directory where the generated sources will be placed.
   */
  @OutputDirectory
  abstract DirectoryProperty getOutputDir()

  /**
   * Registers a class to be extended with a specific interface.
   *
   * @param className     The name of the class to be extended.
   * @param interfaceName The name of the interface to be applied.
   */
  def extend(String className, String interfaceName) {
    // A later call for the same class name replaces the earlier interface.
    classExtensions[className] = interfaceName
    // Returning the interface name lets a build script use the call as an expression.
    return interfaceName
  }


  /**
   * The main action of the task. It parses, validates, and processes the `.nlib.yaml` files
   * to generate the corresponding code.
   */
  @TaskAction
  def generate() {
    logger.lifecycle("=== Starting native lib generation task in project: ${project.name} ===")

    Map parsedData = parseProtocolFiles()

    // Exit if no .nlib.yaml files are found
    if (parsedData.isEmpty()) {
      logger.lifecycle("No .nlib.yaml files found, skipping generation.")
      return
    }

    // Validate the definitions in the found files
    new Validator(getAllFiles(parsedData), parsedData).validate()

    // `processAndGenerate` is void, so this action returns null on both paths.
    return processAndGenerate(parsedData)
  }

  /**
   * Scans the project resources for files ending with `.nlib.yaml`,
   * parses their content, and returns a map of protocol data.
   *
   * @return A map where the key is the protocol name and the value is the parsed YAML content.
   */
  Map<String, Object> parseProtocolFiles() {
    Map<String, Object> result = [:]
    def yaml = new Yaml()

    logger.info("Scanning for .nlib.yaml files in project resources...")

    def nlibFiles = getProjectResources().asFileTree.matching {
      include("**/*.nlib.yaml")
    }

    nlibFiles.each { file ->
      logger.info("detect $file")
      def name = extractBaseName(file.name)
      // Avoid processing files with the same base name multiple times
      if (!result.containsKey(name)) {
        // Only the first file seen with a given base name is loaded, so a same-named file in
        // another directory is silently skipped. An empty YAML document loads as null and is
        // stored as an empty map.
        result[name] = (yaml.load(file.text) as Map) ?: [:]
      }
    }

    return result
  }

  /**
   * Extracts the base name from a file name, removing the `.nlib.yaml` extension and any path information.
   * For example, "my/path/to/orders.nlib.yaml" becomes "orders".
   *
   * @param fileName The full name of the file.
   * @return The simple name of the protocol.
   */
  String extractBaseName(String fileName) {
    // Trace for "my/path/orders.nlib.yaml": the replace gives "my/path/orders", and the greedy
    // regex then strips through the last forward slash, leaving "orders". Backslash separators are
    // not stripped.
    return fileName.replace('.nlib.yaml', '').replaceAll(/.*\//, '')
  }

  /**
   * Delegates the actual code generation to the {@link Generator}.
   *
   * @param protocolData The map of parsed and validated protocol data.
   */
  void processAndGenerate(Map<String, Object> protocolData) {
    def outputDirFile = outputDir.get().asFile
    // Creates any missing parent directories; an already existing directory is left as it is.
    outputDirFile.mkdirs()

    // Detect Java version from project properties or system property
    def javaVersion = JavaVersion.toVersion(
        project.properties['java.version'] ?: System.getProperty('java.version')
    )

    // Each generator gets the whole parsed map alongside the current entry's data, the shared
    // output directory and the detected Java version.
    protocolData.each { name, data ->
      // Create a generator instance for the current protocol and run the generation
      def generator = new Generator(outputDirFile, protocolData, data, classExtensions, project.configurations.findByName('compileClasspath') ?: project.files(), project.files("src/main/java"), javaVersion)
      generator.generate()
      logger.lifecycle("Generated: $name")
    }
  }

  /**
   * Each name maps to a relative `File` such as "orders" to `orders.nlib.yaml`. This path is not
   * the scanned file's actual location.
   */
  private Map<String, File> getAllFiles(Map<String, Object> protocolData) {
    Map<String, File> res = [:]
    protocolData.each { k, v ->
      res[k] = new File("${k}.nlib.yaml")
    }
    return res
  }

  @Override
  boolean equals(Object o) {
    if (this.is(o)) return true
    if (o == null || getClass() != o.getClass()) return false
    GenerateNativeLibTask that = (GenerateNativeLibTask) o
    // The task path holds the project path and the task name, so two tasks of this type in the
    // same project stay apart; `hashCode` uses the same path to stay consistent with this.
    return path.equals(that.path)
  }

  @Override
  int hashCode() {
    return path.hashCode()
  }
}
