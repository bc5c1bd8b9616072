/*
 * Builds Java bindings, and C++ sources for JNI, from parsed protocol data, and hands the method
 * generation to a generator picked by Java version. The constructor finds this protocol's base
 * name by identity in the global map. It also collects every type name declared across all
 * protocols, so names made up for anonymous types don't collide with them. The remaining helpers
 * write output files under the package path, look up type definitions and constants, and check
 * whether a class exists in sources or dependencies. Unique variable names come from one counter
 * shared by all callers of this instance.
 */
package io.aether.nativeLib

import io.aether.nativeLib.jffma.JffmaMethodGenerator
import io.aether.nativeLib.jni.JniMethodGenerator
import java.util.jar.JarFile
import org.gradle.api.JavaVersion
import org.gradle.api.file.FileCollection

class Generator {

    final Map<String, Object> protocolData
    final String targetPackage
    final String baseName
    final Map<String, Map<String, Object>> globalProtocolData
    /**
     * The counter is only incremented and never reset, so generated variable names stay unique
     * across all code produced through one Generator.
     */
    private int varCounter = 0
    final File outputDir
    /**
     * Seeded from the type names of every protocol and grown by declareAnonymType; it is used only
     * to detect name collisions.
     */
    private final Set<String> declaredTypeNames = new HashSet<>()
    /** Anonymous definitions, by identity, with the names they were declared under. */
    private final Map<Map, String> anonymTypeNames = new IdentityHashMap<>()
    /** The classes of the anonymous types, nested in the protocol's class after its own types. */
    private final StringBuilder anonymTypes = new StringBuilder()
    final Map<String, String> classExtensions
    final FileCollection dependencyClasspath
    final FileCollection projectSourceDirs
    final JavaVersion javaVersion
    final Map<String, Object> constants

    Generator(File outputDir, Map<String, Map<String, Object>> globalProtocolData, Map<String, Object> protocolData, Map<String, String> classExtensions, FileCollection dependencyClasspath, FileCollection projectSourceDirs, JavaVersion javaVersion) {
        this.protocolData = protocolData
        this.classExtensions = classExtensions
        this.globalProtocolData = globalProtocolData
        this.outputDir = outputDir
        this.dependencyClasspath = dependencyClasspath
        this.projectSourceDirs = projectSourceDirs
        this.javaVersion = javaVersion
        // The lookup compares by reference, so protocolData must be the same map object stored in
        // globalProtocolData; an equal copy yields null and the constructor throws.
        this.baseName = findBaseNameForData(protocolData)
        if (!baseName) {
            throw new IllegalStateException("Could not determine base name for protocol data.")
        }
        // The target package is the same for every protocol, whatever its base name.
        this.targetPackage = 'io.aether.nativeLib'

        // Collecting types from all protocols, not just this one, keeps generated anonymous names
        // clear of any declared type.
        globalProtocolData.each { base, data ->
            (data?.types as Map)?.keySet()?.each { typeName ->
                declaredTypeNames.add(typeName)
            }
        }
        // A protocol without constants gets an empty map, so getConstantValue returns null instead
        // of failing on a null map.
        this.constants = protocolData?.constants ?: [:]
    }

    boolean classExists(String fullyQualifiedClassName) {
        // 1. Check in Source Directories
        String javaFilePath = fullyQualifiedClassName.replace('.', File.separator) + ".java"
        // Sources are checked as .java files using the platform separator; the classpath is
        // checked below with '/', which jar entry names use.
        for (File dir : projectSourceDirs) {
            if (new File(dir, javaFilePath).exists()) {
                return true
            }
        }

        // 2. Check in Dependency Classpath
        String classFilePath = fullyQualifiedClassName.replace('.', '/') + ".class"
        for (File file : dependencyClasspath) {
            if (file.isDirectory()) {
                if (new File(file, classFilePath).exists()) {
                    return true
                }
            } else if (file.name.endsWith(".jar")) {
                try (JarFile jarFile = new JarFile(file)) {
                    if (jarFile.getEntry(classFilePath) != null) {
                        return true
                    }
                } catch (IOException e) {
                    // Unreadable jars are skipped
                }
            }
        }
        return false
    }

    private String findBaseNameForData(Map<String, Object> data) {
        for (entry in globalProtocolData.entrySet()) {
            // Groovy's is() tests identity, not equals().
            if (entry.value.is(data)) {
                return entry.key
            }
        }
        return null
    }

    Map<String, Object> findTypeDefinition(String typeName) {
        for (entry in globalProtocolData.entrySet()) {
            Map data = entry.value
            // The first protocol in the global map's iteration order that declares the name wins;
            // a declared type with a null definition gives an empty map, while an undeclared name
            // gives null.
            if (data?.types?.containsKey(typeName)) {
                return (data.types[typeName] ?: [:]) as Map<String, Object>
            }
        }
        return null
    }

    /**
     * Generates a new type from an anonymous definition.
     * @param nameParts Parts of the name, joined one after another until a free name is found.
     * @param typeDefinition The anonymous type definition to add to the generator.
     * @return The created type name.
     */
    String declareAnonymType(List<String> nameParts, Map<String, Object> typeDefinition) {
        // getAllFields runs again on every lookup of the owning type, so a definition seen before
        // keeps its first name.
        if (anonymTypeNames.containsKey(typeDefinition)) return anonymTypeNames[typeDefinition]
        String generatedName = ""
        String tempName = ""

        // For parts ["request", "body"], this tries "Request", then "RequestBody", and takes the
        // first name not yet declared.
        for (part in nameParts) {
            //Linearly increase the level of specificity to find a free class name.
            tempName += part.capitalize()
            if (!declaredTypeNames.contains(tempName)) {
                generatedName = tempName
                break
            }
        }

        if (generatedName.isEmpty()) {
            // Fallback: if all combinations are taken, append a counter to the joined name parts.
            tempName = nameParts.join('')
            int counter = 0
            do {
                generatedName = tempName.capitalize() + counter++
            } while (declaredTypeNames.contains(generatedName))
        }

        // The name is registered before generation, so any declareAnonymType call made while this
        // type is generated sees it as taken.
        declaredTypeNames.add(generatedName)
        anonymTypeNames[typeDefinition] = generatedName
        anonymTypes.append(new TypeGenerator(this).generateType(generatedName, typeDefinition))
        return generatedName
    }

    void generate() {
        // Check Java version to decide which generator to use
        if (javaVersion.isCompatibleWith(JavaVersion.VERSION_14)) {
            new JffmaMethodGenerator(this).generate()
        } else {
            new JniMethodGenerator(this).generate()
        }
    }

    /**
     * Appends the nested types and the constants of this protocol inside the generated class body.
     */
    void generateTypesAndConstants(StringBuilder sb, Map types) {
        // Add nested types first
        if (!types.isEmpty()) {
            types.each { name, defn ->
                sb.append(new TypeGenerator(this).generateType(name, defn))
            }
            sb.append(anonymTypes)
            sb.append("\n")
        }

        // Add constants from protocol
        if (!constants.isEmpty()) {
            sb.append("    // Constants\n")
            constants.each { k, v ->
                def type = "long"
                // Integers, and strings that parse as integers, become int constants; any other
                // value is declared long and printed verbatim, e.g. key "maxSize" with value "16"
                // gives "public static final int MAXSIZE = 16;".
                if (v instanceof Integer || (v instanceof String && v.isInteger())) {
                    type = "int"
                }
                sb.append("    public static final ${type} ${k.toUpperCase()} = ${v}; \n")
            }
            sb.append("\n")
        }
    }

    void generateStructFiles() {
        def pkgPath = targetPackage.replace('.', '/')
        def structDir = new File(outputDir, pkgPath)
        // Only creates the package directory; no files are written here.
        structDir.mkdirs()
    }

    void writeFile(String name, String content) {
        String pkgPath = targetPackage.replace('.', '/')
        // Missing parent directories are created, and an existing file is overwritten.
        File outputFile = new File(outputDir, "${pkgPath}/${name}.java")
        outputFile.parentFile.mkdirs()
        outputFile.text = content
    }

    void writeJniFile(String name, String content) {
        def pkgPath = targetPackage.replace('.', '/')
        // Uses the same package-path layout as writeFile, but with a .cpp extension.
        def outputFile = new File(outputDir, "${pkgPath}/${name}.cpp")
        outputFile.parentFile.mkdirs()
        outputFile.text = content
    }

    /**
     * Generates the necessary import statements for the Java FFM code.
     * @param sb The StringBuilder to append the imports to.
     */
    void generateImports(StringBuilder sb) {
        // The package line comes first, so this must run at the very start of a generated file's
        // content.
        sb.append("package ${targetPackage};\n\n")
        sb.append("import java.lang.foreign.FunctionDescriptor;\n")
        sb.append("import java.lang.foreign.Linker;\n")
        sb.append("import java.lang.foreign.MemorySegment;\n")
        sb.append("import java.lang.foreign.SymbolLookup;\n")
        sb.append("import java.lang.foreign.ValueLayout;\n")
        sb.append("import java.lang.invoke.MethodHandle;\n")
        sb.append("import java.lang.foreign.Arena;\n")
        sb.append("import java.nio.ByteBuffer;\n")
        sb.append("import java.nio.ByteOrder;\n")
        sb.append("import java.nio.charset.StandardCharsets;\n")
        sb.append("import java.util.UUID;\n")
        sb.append("import java.io.ByteArrayOutputStream;\n")
        sb.append("import java.io.DataOutputStream;\n")
        sb.append("import java.io.IOException;\n\n")
    }

    /**
     * Generates a unique variable name by appending a counter.
     * @param baseName The desired base name for the variable.
     * @return A unique variable name that can be used in the generated code.
     */
    String getUniqueVarName(String baseName) {
        "${baseName}_${varCounter++}"
    }

    /**
     * Retrieves the protocol data associated with a given name.
     * @param name The name of the protocol data.
     * @return A map containing the protocol data.
     */
    Map<String, Object> getProtocolDataForName(String name) {
        // An unknown name gives null.
        return globalProtocolData.get(name)
    }

    Number getConstantValue(String name) {
        // A missing name gives null, as does any value that is neither a Number nor a numeric
        // string.
        def value = constants[name]
        if (value instanceof Number) {
            return value
        }
        if (value instanceof String) {
            // An int is tried first and then a long, so "5000000000", which overflows int, comes
            // back as a Long; hex or decimal-point strings fail both parses.
            try { return Integer.parseInt(value) } catch (NumberFormatException e) {}
            try { return Long.parseLong(value) } catch (NumberFormatException e) {}
        }
        return null
    }

}
