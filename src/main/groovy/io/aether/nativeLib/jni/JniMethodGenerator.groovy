/*
 * Turns the generator's protocol data into two outputs: a Java class holding nested types,
 * constants and static native method declarations, and a C++ source with one JNI function stub per
 * method. generate reads the library name, class name, methods and types from protocolData. It
 * fills one StringBuilder with Java text and another with C++ text, then writes both through the
 * generator. Declarations and implementations walk the same methods map, so each Java native
 * method gets a C++ stub with the matching exported name.
 */
package io.aether.nativeLib.jni

import io.aether.nativeLib.Generator
import io.aether.nativeLib.TypeInfoNative
import org.gradle.api.JavaVersion

class JniMethodGenerator {
    private final Generator generator
    private final JavaVersion javaVersion

    JniMethodGenerator(Generator generator) {
        this.generator = generator
        this.javaVersion = generator.javaVersion
    }
        
    void generate() {
        def libraryName = generator.protocolData.library as String
        // When the protocol gives no class name, the capitalized base name is used, e.g. base name
        // "crypto" gives class "Crypto".
        def className = (generator.protocolData.className as String) ?: generator.baseName.capitalize()
        def methods = (generator.protocolData?.methods ?: [:]) as Map
        def types = (generator.protocolData?.types ?: [:]) as Map

        // Only generate JNI methods if we have native methods or types
        if (methods.isEmpty() && types.isEmpty()) {
            // With neither methods nor types, no file is written at all, not even the C++ one,
            // even when constants exist.
            return
        }

        def sb = new StringBuilder()
        def cppSb = new StringBuilder()

        generator.generateImports(sb)

        sb.append("public final class ${className} {\n\n")

        generator.generateTypesAndConstants(sb, types)

        // Generate JNI method declarations
        generateJniMethodDeclarations(sb, className, methods)

        // Generate C++ JNI implementations
        generateJniMethodImplementations(cppSb, className, methods)

        sb.append("}\n")

        generator.writeFile(className, sb.toString())
        generator.writeJniFile(libraryName, cppSb.toString())
    }

    private void generateJniMethodDeclarations(StringBuilder sb, String className, Map<String, Map<String, Object>> methods) {
        def libraryName = generator.protocolData.library as String
        
        // The static initializer loads the native library named by the protocol before any native
        // call, so the built library's name must match it.
        sb.append("    static {\n")
        sb.append("        System.loadLibrary(\"${libraryName}\");\n")
        sb.append("    }\n\n")

        // Declare the native methods
        methods.each { String methodName, Map<String, Object> methodDef ->
            def returnType = new TypeInfoNative(methodDef.returns as String)
            def javaParams = []

            // Process parameters
            (methodDef.params as Map)?.each { paramName, paramType ->
                def typeInfo = new TypeInfoNative(paramType)
                javaParams.add("${typeInfo.getJavaType()} ${paramName}")
            }

            sb.append("    public static native ${returnType.getJavaType()} ${methodName}(${javaParams.join(', ')});\n")
        }
    }

    private void generateJniMethodImplementations(StringBuilder cppSb, String className, Map<String, Map<String, Object>> methods) {
        def libraryName = generator.protocolData.library as String
        
        cppSb.append("#include <jni.h>\n")
        cppSb.append("#include \"${libraryName}.h\"\n\n")

        // Structs are nested classes, so their JNI names read "pkg/Outer$Struct".
        def structPrefix = generator.targetPackage.replace('.', '/') + '/' + className + '$'
        methods.each { String methodName, Map<String, Object> methodDef ->
            def returnType = new TypeInfoNative(methodDef.returns as String)
            def cppParams = []
            def jniSig = []

            // Process parameters
            (methodDef.params as Map)?.each { paramName, paramType ->
                def typeInfo = new TypeInfoNative(paramType)
                cppParams.add("${typeInfo.getCppType()} ${paramName}")
                jniSig.add(typeInfo.getJniSignature(structPrefix))
            }

            // Underscores are escaped as "_1" and package dots become underscores to form the
            // exported name, e.g. package "a.b", class "Lib" and method "run_it" give
            // "Java_a_b_Lib_run_1it".
            def jniMethodName = "Java_" + generator.targetPackage.replace("_", "_1").replace(".", "_") + "_" + className.replace("_", "_1") + "_" + methodName.replace("_", "_1")
            def jniReturnSig = returnType.getJniSignature(structPrefix)

            cppSb.append("extern \"C\" JNIEXPORT ${returnType.getCppType()} JNICALL\n")
            // Every stub takes JNIEnv and jclass first, matching a static native method, followed
            // by the declared parameters in map order.
            cppSb.append("${jniMethodName}(JNIEnv* env, jclass clazz")
            if (!cppParams.isEmpty()) {
                cppSb.append(", " + cppParams.join(", "))
            }
            cppSb.append(") {\n")
            cppSb.append("    // TODO: Implement this JNI function\n")
            cppSb.append("    // JNI signature: (${jniSig.join('')})${jniReturnSig}\n")
            cppSb.append("}\n\n")
        }
    }
}
