/*
 * Builds Java source text for one public static nested class per protocol type, with fields,
 * constructors, getters, binary serialize and deserialize methods, and size helpers. generateType
 * turns away stream and enum definitions and sends everything else to generateStructure.
 * generateStructure first collects the field map through getAllFields, where parent fields come
 * before the type's own fields. It then appends each section to a single StringBuilder. Every
 * section walks that same ordered map, so the byte layout written by serialize matches the one
 * read by deserialize. Whether a field has a static or a dynamic size is decided by
 * TypeInfoNative.isStaticSize, which is given the shared Generator and this instance.
 */
package io.aether.nativeLib

import org.gradle.api.GradleException
import org.gradle.api.JavaVersion

import java.util.stream.Collectors

/**
 * Generates POJO classes for complex types with binary serialization support.
 * Each type is represented by a static nested class within the appropriate container.
 * The generated classes implement methods for serialization, deserialization, and size calculation.
 */
class TypeGenerator {
    /**
     * Shared Generator, used to read protocol data, find parent definitions, declare anonymous
     * field types and answer size queries.
     */
    private final Generator generator
    private final JavaVersion javaVersion

    TypeGenerator(Generator generator) {
        this.generator = generator
        this.javaVersion = generator.javaVersion
    }

    /** Generate type definition based on its configuration */
    String generateType(String name, Map<String, Object> defn) {
        // A null definition still yields a class, one with no fields, because getAllFields reads
        // cfg only through null-safe access.
        if (defn == null) {
            return generateStructure(name, defn)
        }
        if (!(defn instanceof Map)) {
            throw new GradleException("Type definition for '${name}' must be a map")
        }
        // Check if it's a stream type
        if (defn.stream) {
            throw new UnsupportedOperationException("Stream types are not supported in native-lib plugin.")
        }
        // Check if it's an enum type
        if (defn.enum) {
            throw new UnsupportedOperationException("Enum types are not supported in native-lib plugin.")
        }
        // Must be a container type
        return generateStructure(name, defn)
    }

    /**
     * Generate nested POJO class (POJO) for a type
     */
    String generateStructure(String name, Map<String, Object> cfg) {
        if (!name) {
            throw new GradleException("Type name cannot be empty")
        }
        // collect the types that declare this type as their parent
        def children = []
        generator.globalProtocolData.each { baseName, data ->
            (data.types as Map)?.each { typeName, typeDef ->
                    if (typeDef?.parent == name) {
                        children.add(typeName)
                    }
                }
        }

        StringBuilder sb = new StringBuilder()
        sb.append("public static class ${name} {\n")

        // collect fields
        def allFields = getAllFields(cfg)

        // declare field variables
        allFields.each { String fn, TypeInfoNative typeInfo ->
            sb.append("    public ${typeInfo.getJavaType()} ${fn};\n")
        }
        sb.append("\n    public ${name}() {\n")

        // Fixed arrays are created at their static length; for example, java type "int[]" with
        // array static size 4 emits "new int[4]". Any other array starts empty, and non-array
        // fields keep Java defaults.
        allFields.each { String k, TypeInfoNative ti ->
            if (ti.isFixedArray()) {
                String baseType = ti.getJavaType().replace("[]", "")
                sb.append("        this.${k} = new ${baseType}[${ti.getArrayStaticSize()}];\n")
            } else if (ti.isDynamicArray() || (ti.isArray() && !ti.isFixedArray())) {
                String baseType = ti.getJavaType().replace("[]", "")
                sb.append("        this.${k} = new ${baseType}[0];\n")
            }
        }
        sb.append("    }\n\n")

        // generate Constructors
        generateConstructor(sb, name, allFields)
        // generate Getters
        generateGetters(sb, allFields)
        // generate Serialize/Deserialize methods
        generateSerializeMethod(sb, name, allFields)
        generateDeserializeMethod(sb, name, allFields)
        generateSizeMethod(sb, name, allFields)
        generateStaticSizeMethod(sb, name, allFields)
        // generate getDynamicFields()
        generateDynamicFieldsMethod(sb, name, allFields)

        sb.append("}\n")
        return sb.toString()
    }

    /**
     * Parameters follow the map's order, so inherited fields come first in the emitted
     * constructor's signature.
     */
    private void generateConstructor(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        // With no fields this would repeat the no-argument constructor already written.
        if (allFields.isEmpty()) return
        sb.append("    public ${className}(")
        List params = allFields.entrySet().stream()
            .map { entry -> "${entry.value.getJavaType()} ${entry.key}" }
            .collect(Collectors.toList())
        sb.append(String.join(", ", params))
        sb.append(") {\n")
        allFields.each { fieldName, typeInfo ->
            sb.append("        this.${fieldName} = ${fieldName};\n")

        }
        sb.append("    }\n\n")
    }

    private void generateGetters(StringBuilder sb, Map<String, TypeInfoNative> fields) {
        fields.each { String fieldName, TypeInfoNative typeInfo ->
            String prefix = typeInfo.getJavaType() == "boolean" ? "is" : "get"
            sb.append("    public ${typeInfo.getJavaType()} ${prefix}${fieldName.capitalize()}() {\n")
            sb.append("        return this.${fieldName};\n")
            sb.append("    }\n\n")
        }
    }

    /** Recursively gather all fields including inherited ones */
    void getAllFields(Map<String, TypeInfoNative> res, Map<String, Object> cfg) {
        if (cfg?.parent) {
            def parentName = cfg.parent as String
            def parentCfg = generator.findTypeDefinition(parentName)
            if (!parentCfg) {
                throw new GradleException("Parent type '${parentName}' not found.")
            }
            getAllFields(res, parentCfg)
        }
        cfg?.fields?.each { String k, v ->
            if (v instanceof Map) {
                // An inline map definition becomes an anonymous type, declared through the
                // generator from the field name and generator.baseName, and the field points to
                // the returned type name.
                def anonymTypeName = generator.declareAnonymType([k, generator.baseName], v as Map)
                res[k] = new TypeInfoNative(anonymTypeName)
            } else {
                res[k] = new TypeInfoNative(v as String)
            }
        }
    }

    Map<String, TypeInfoNative> getAllFields(Map<String, Object> cfg) {
        // Groovy's [:] is a LinkedHashMap, and that insertion order fixes the field order used by
        // every generated section.
        Map res = [:]
        getAllFields(res, cfg)
        return res
    }

    /**
     * Generate serialize method - writes all fields to incremental offset
     */
    private void generateSerializeMethod(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        sb.append("    public long serialize(MemorySegment segment, long offset, Arena arena) {\n")
        // currentOffset is threaded through the fields: each field is written at the current
        // offset, then its increment code advances it. The method returns the end offset, so a
        // caller can write the next value straight after it.
        sb.append("        long currentOffset = offset;\n")

        allFields.each { fieldName, typeInfo ->
            sb.append("        ")
            typeInfo.generateSerializeCode(sb, "this.${fieldName}", "segment", "currentOffset", "arena")
            sb.append("\n        ")
            typeInfo.generateOffsetIncrement(sb, "this.${fieldName}", "currentOffset")
            sb.append("\n")
        }

        sb.append("        return currentOffset;\n")
        sb.append("    }\n\n")
    }

    /**
     * Generate deserialize method - reads all fields from segment
     */
    private void generateDeserializeMethod(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        // Fields are read in the same order and with the same increments as serialize, which keeps
        // the two methods in step. The end offset is not returned.
        sb.append("    public void deserialize(MemorySegment segment, long offset) {\n")
        sb.append("        long currentOffset = offset;\n")

        allFields.each { fieldName, typeInfo ->
            sb.append("        ")
            typeInfo.generateDeserializeCode(sb, "this.${fieldName}", "segment", "currentOffset")
            sb.append("\n        ")
            typeInfo.generateOffsetIncrement(sb, "this.${fieldName}", "currentOffset")
            sb.append("\n")
        }

        sb.append("    }\n\n")
    }

    /**
     * Generate getSerializedSize method
     */
    private void generateSizeMethod(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        sb.append("    public int getSerializedSize() {\n")

        // When every field is static, the size folds into a constant at generation time; for
        // example, fields of sizes 4 and 8 emit "return 12;".
        boolean allStatic = allFields.values().every { it.isStaticSize(generator, this) }

        if (allStatic) {
            int totalSize = allFields.values().sum(0) { it.getStaticSize(generator, this) }
            sb.append("        return ${totalSize};\n")
        } else {
            def dynamicFields = [:]
            allFields.each { fieldName, typeInfo ->
                if (!typeInfo.isStaticSize(generator, this)) {
                    dynamicFields.put(fieldName, typeInfo)
                }
            }

            // In the mixed case the static sizes are still summed here, and only the dynamic
            // fields add runtime expressions; for example, a static int of 4 plus an array yields
            // "int size = 4;" followed by one "size += ..." line.
            int staticSize = allFields.values()
                    .findAll { it.isStaticSize(generator, this) }
                    .sum(0) { it.getStaticSize(generator, this) }

            if (staticSize > 0) {
                sb.append("        int size = ${staticSize};\n")
            } else {
                sb.append("        int size = 0;\n")
            }

            dynamicFields.each { fieldName, typeInfo ->
                sb.append("        size += ")
                typeInfo.generateSizeCalculation(sb, "this.${fieldName}")
                sb.append(";\n")
            }

            sb.append("        return size;\n")
        }

        sb.append("    }\n")
    }

    /**
     * Generate static getStaticSize method (if any field has a static size)
     */
    private void generateStaticSizeMethod(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        // The static getStaticSize is emitted only when at least one field is static. It sums only
        // the static fields, so sizes of 4 and 2 next to a dynamic field give 6, which is not the
        // full serialized size.
        boolean hasStaticSize = allFields.values().any { it.isStaticSize(generator, this) }

        if (hasStaticSize) {
            sb.append("    public static int getStaticSize() {\n")
            sb.append("        return ")

            List staticFields = allFields.values().findAll { it.isStaticSize(generator, this) }
            // Both branches produce the same number; a single static field's size is simply
            // appended directly.
            if (staticFields.size() == 1) {
                sb.append(staticFields[0].getStaticSize(generator, this))
            } else {
                sb.append(staticFields.collect { it.getStaticSize(generator, this) }.sum())
            }

            sb.append(";\n    }\n\n")
        }
    }

    /**
     * Generate getDynamicFields method
     */
    private void generateDynamicFieldsMethod(StringBuilder sb, String className, Map<String, TypeInfoNative> allFields) {
        // This lists the names of non-static fields in declaration order, each as a quoted Java
        // string literal. The method is left out entirely when every field is static.
        List dynamicFields = allFields.entrySet().findAll { !it.value.isStaticSize(generator, this) }.collect { it.key }
        if (!dynamicFields.isEmpty()) {
            sb.append("    public String[] getDynamicFields() {\n")
            sb.append("        return new String[]{")
            sb.append(dynamicFields.collect { "\"${it}\"" }.join(", "))
            sb.append("};\n    }\n\n")
        }
    }
}
