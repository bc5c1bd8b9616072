/*
 * Turns the generator's protocol data into one Java class that calls the native library through the
 * foreign function and memory API: nested types, constants, and for each method a MethodHandle
 * looked up by name in the library loaded from the protocol's library name, plus a public static
 * method that copies its arguments into segments of a confined arena, invokes the handle and turns
 * the result back into Java values. Structs travel as pointers to their serialized form.
 */
package io.aether.nativeLib.jffma

import io.aether.nativeLib.Generator
import io.aether.nativeLib.TypeGenerator
import io.aether.nativeLib.TypeInfoNative

class JffmaMethodGenerator {
    private final Generator generator

    JffmaMethodGenerator(Generator generator) {
        this.generator = generator
    }

    void generate() {
        def libraryName = generator.protocolData.library as String
        // As in the JNI generator, base name "crypto" gives class "Crypto" when no class name is set.
        def className = (generator.protocolData.className as String) ?: generator.baseName.capitalize()
        def methods = (generator.protocolData?.methods ?: [:]) as Map
        def types = (generator.protocolData?.types ?: [:]) as Map

        // With neither methods nor types, no file is written, even when constants exist.
        if (methods.isEmpty() && types.isEmpty()) {
            return
        }

        def sb = new StringBuilder()
        generator.generateImports(sb)

        def extension = generator.classExtensions?.get(className)
        sb.append("public final class ${className}${extension ? " implements ${extension}" : ''} {\n\n")

        generator.generateTypesAndConstants(sb, types)

        // The library is loaded before the lookup, so loaderLookup sees its symbols.
        sb.append("    static {\n")
        sb.append("        System.loadLibrary(\"${libraryName}\");\n")
        sb.append("    }\n\n")
        sb.append("    private static final Linker LINKER = Linker.nativeLinker();\n")
        sb.append("    private static final SymbolLookup LOOKUP = SymbolLookup.loaderLookup();\n\n")

        methods.each { String methodName, Map<String, Object> methodDef ->
            generateMethod(sb, methodName, methodDef)
        }

        sb.append("}\n")
        generator.writeFile(className, sb.toString())
    }

    private void generateMethod(StringBuilder sb, String methodName, Map<String, Object> methodDef) {
        def returnType = new TypeInfoNative((methodDef.returns ?: 'void') as String)
        def handleName = generator.getUniqueVarName(methodName + 'Handle')
        def arenaName = generator.getUniqueVarName('arena')
        def javaParams = []
        def layouts = []
        def args = []
        def prepare = new StringBuilder()

        (methodDef.params as Map)?.each { paramName, paramType ->
            def typeInfo = new TypeInfoNative(paramType as String)
            javaParams.add("${typeInfo.getJavaType()} ${paramName}")
            // A "name[<]" array passes its length as an argument before it, "name[>]" after it.
            def lengthLayout = typeInfo.getValueLayout(typeInfo.argLengthType)
            if (typeInfo.lengthArgPosition == 'before') {
                layouts.add(lengthLayout)
                args.add("(${typeInfo.argLengthType}) ${paramName}.length")
            }
            layouts.add(layout(typeInfo))
            args.add(marshal(prepare, typeInfo, paramName as String, arenaName))
            if (typeInfo.lengthArgPosition == 'after') {
                layouts.add(lengthLayout)
                args.add("(${typeInfo.argLengthType}) ${paramName}.length")
            }
        }

        def descriptor = returnType.isVoid() ? "FunctionDescriptor.ofVoid(${layouts.join(', ')})" :
                "FunctionDescriptor.of(${([layout(returnType)] + layouts).join(', ')})"
        sb.append("    private static final MethodHandle ${handleName} = LINKER.downcallHandle(\n")
        sb.append("            LOOKUP.find(\"${methodName}\").orElseThrow(),\n")
        sb.append("            ${descriptor});\n\n")

        sb.append("    public static ${returnType.getJavaType()} ${methodName}(${javaParams.join(', ')}) {\n")
        sb.append("        try (Arena ${arenaName} = Arena.ofConfined()) {\n")
        sb.append(prepare)
        def call = "${handleName}.invoke(${args.join(', ')})"
        if (returnType.isVoid()) {
            sb.append("            ${call};\n")
        } else if (layout(returnType) != 'ValueLayout.ADDRESS') {
            sb.append("            return (${returnType.getJavaType()}) ${call};\n")
        } else {
            sb.append("            MemorySegment result = (MemorySegment) ${call};\n")
            unmarshal(sb, returnType)
        }
        sb.append("        } catch (Throwable t) {\n")
        sb.append("            throw new RuntimeException(t);\n")
        sb.append("        }\n")
        sb.append("    }\n\n")
    }

    /** Pointers, including nullable primitives, travel as addresses; other values by value. */
    private static String layout(TypeInfoNative typeInfo) {
        typeInfo.pointer ? 'ValueLayout.ADDRESS' : typeInfo.getValueLayout(typeInfo.getJavaType())
    }

    /**
     * Appends any statements the argument needs to prepare and returns the expression passed to
     * the handle. Nullable references become MemorySegment.NULL when null.
     */
    private String marshal(StringBuilder prepare, TypeInfoNative typeInfo, String name, String arena) {
        def baseType = typeInfo.getJavaType().replace('[]', '')
        String expression
        if (typeInfo.isArray() || (typeInfo.pointer && typeInfo.isPrimitive())) {
            expression = "${arena}.allocateFrom(${typeInfo.getValueLayout(baseType)}, ${name})"
        } else if (baseType == 'String') {
            expression = "${arena}.allocateFrom(${name})"
        } else if (baseType == 'UUID') {
            def segment = generator.getUniqueVarName(name + 'Segment')
            prepare.append("            MemorySegment ${segment} = ${arena}.allocate(16);\n")
            prepare.append("            if (${name} != null) ${segment}.asByteBuffer().putLong(${name}.getMostSignificantBits()).putLong(${name}.getLeastSignificantBits());\n")
            expression = segment
        } else if (typeInfo.isStruct()) {
            def segment = generator.getUniqueVarName(name + 'Segment')
            prepare.append("            MemorySegment ${segment} = ${name} == null ? MemorySegment.NULL : ${arena}.allocate(${name}.getSerializedSize());\n")
            prepare.append("            if (${name} != null) ${name}.serialize(${segment}, 0, ${arena});\n")
            return segment
        } else {
            return name
        }
        def reference = !typeInfo.isPrimitive() || typeInfo.isArray()
        return typeInfo.isNullable() && reference ? "${name} == null ? MemorySegment.NULL : ${expression}" : expression
    }

    /**
     * Appends the statements that turn the returned address in "result" into the Java return value.
     */
    private void unmarshal(StringBuilder sb, TypeInfoNative typeInfo) {
        def javaType = typeInfo.getJavaType()
        def baseType = javaType.replace('[]', '')
        if (typeInfo.isNullable() && (!typeInfo.isPrimitive() || typeInfo.isArray())) {
            sb.append("            if (result.equals(MemorySegment.NULL)) return null;\n")
        }
        if (typeInfo.isFixedArray()) {
            def byteSize = typeInfo.getStaticSize(generator, new TypeGenerator(generator))
            sb.append("            return result.reinterpret(${byteSize}).toArray(${typeInfo.getValueLayout(baseType)});\n")
        } else if (typeInfo.isArray()) {
            throw new UnsupportedOperationException("Array return type '${javaType}' needs a fixed size.")
        } else if (typeInfo.isPrimitive()) {
            sb.append("            return result.reinterpret(${typeInfo.getPrimitiveSize(javaType)}).get(${typeInfo.getValueLayout(javaType)}, 0);\n")
        } else if (javaType == 'String') {
            sb.append("            return result.reinterpret(Long.MAX_VALUE).getString(0);\n")
        } else if (javaType == 'UUID') {
            sb.append("            ByteBuffer bytes = result.reinterpret(16).asByteBuffer();\n")
            sb.append("            return new UUID(bytes.getLong(), bytes.getLong());\n")
        } else {
            sb.append("            ${javaType} value = new ${javaType}();\n")
            sb.append("            value.deserialize(result.reinterpret(Long.MAX_VALUE), 0);\n")
            sb.append("            return value;\n")
        }
    }
}
