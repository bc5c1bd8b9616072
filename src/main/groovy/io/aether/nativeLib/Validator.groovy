/*
 * Checks parsed protocol definitions, keyed by base file name, for references to types that no
 * loaded file defines and for fixed arrays declared without a size. validate walks every file's
 * types and methods. Each check appends a message to a shared error list instead of stopping, and
 * findTypeDefinition answers every lookup by searching all files at once. Only after the whole map
 * has been walked is one GradleException thrown listing all problems, so a build reports every
 * fault in a single run.
 */
package io.aether.nativeLib

import org.gradle.api.GradleException

class Validator {
    private final Map<String, Map<String, Object>> protocolDataMap
    /**
     * Every key of protocolDataMap needs an entry here, because each error message reads the
     * source file's name from it.
     */
    private final Map<String, File> fileMap
    /**
     * All the validate helpers append to this list, and nothing clears it, so it holds everything
     * found since construction.
     */
    private final List<String> errors = []

    Validator(Map<String, File> fileMap, Map<String, Map<String, Object>> protocolDataMap) {
        this.protocolDataMap = protocolDataMap
        this.fileMap = fileMap
    }

    void validate() {
        protocolDataMap.each { baseName, data ->
            validateTypes(baseName, data.types as Map<String, Map<String, Object>>)
            validateMethods(baseName, data.methods as Map<String, Map<String, Object>>)
        }

        // This point is reached only after all files are checked; with no errors, validate simply
        // returns.
        if (!errors.isEmpty()) {
            StringBuilder builder = new StringBuilder("Validation failed with the following errors:\n")
            errors.each { error ->
                builder.append("  - ${error}\n")
            }
            throw new GradleException(builder.toString())
        }
    }

    private void validateTypes(String sourceFile, Map<String, Map<String, Object>> types) {
        // By Groovy truth, a null or empty types map means there is nothing to check.
        if (!types) return

        types.each { typeName, typeDef ->
            if (!typeDef) return

            def parentName = typeDef.parent as String
            if (parentName && !findTypeDefinition(parentName)) {
                errors.add("In file '${fileMap[sourceFile].name}': Type '${typeName}' refers to an unknown parent type '${parentName}'.")
            }

            def fields = typeDef.fields as Map<String, Object>
            // Each field value is either a type-name string or a map describing an anonymous
            // nested struct.
            fields?.each { fieldName, fieldTypeNameRaw ->
                // Handle anonymous nested structs (fields map)
                if (fieldTypeNameRaw instanceof Map) {
                    validateFields(fieldName, fieldTypeNameRaw as Map<String, Object>, sourceFile, "${typeName}.${fieldName}")
                    // Inside the each closure, return moves on to the next field rather than
                    // leaving validateTypes.
                    return
                }

                def fieldTypeInfo = new TypeInfoNative(fieldTypeNameRaw as String)
                // Only types that TypeInfoNative classes as structs get a definition lookup; other
                // types pass this check.
                if (fieldTypeInfo.isStruct() && !findTypeDefinition(fieldTypeInfo.javaType)) {
                    errors.add("In file '${fileMap[sourceFile].name}': In type '${typeName}', field '${fieldName}' refers to an unknown type '${fieldTypeInfo.javaType}'.")
                }

                if (fieldTypeInfo.isFixedArray() && fieldTypeInfo.getArrayStaticSize() == null) {
                    errors.add("In file '${fileMap[sourceFile].name}': In type '${typeName}', fixed array field '${fieldName}' must specify a size.")
                }
            }
        }
    }

    private void validateMethods(String sourceFile, Map<String, Map<String, Object>> methods) {
        if (!methods) return

        methods.each { methodName, methodDef ->
            if (!methodDef) return

            def returns = methodDef['returns']
            // A missing or empty returns entry is skipped, so such a method gets no return-type
            // check.
            if (returns) {
                def returnTypeInfo = new TypeInfoNative(returns as String)
                if (!returnTypeInfo.isVoid() && returnTypeInfo.isStruct() && !findTypeDefinition(returnTypeInfo.javaType)) {
                    errors.add("In file '${fileMap[sourceFile].name}': In method '${methodName}', returns to an unknown type '${returnTypeInfo.javaType}'.")
                }
            }

            def params = methodDef.params as Map<String, Object>
            params?.each { paramName, paramTypeNameRaw ->
                def paramTypeInfo = new TypeInfoNative(paramTypeNameRaw as String)
                if (paramTypeInfo.isStruct() && !findTypeDefinition(paramTypeInfo.javaType)) {
                    errors.add("In file '${fileMap[sourceFile].name}': In method '${methodName}', parameter '${paramName}' refers to an unknown type '${paramTypeInfo.javaType}'.")
                }

                if (paramTypeInfo.isFixedArray() && paramTypeInfo.getArrayStaticSize() == null) {
                    errors.add("In file '${fileMap[sourceFile].name}': In method '${methodName}', fixed array parameter '${paramName}' must specify a size.")
                }
            }
        }
    }

    private void validateFields(String fieldName, Map<String, Object> fieldDef, String sourceFile, String contextName) {
        // The anonymous struct's members sit under its own fields key; a map value there is a
        // deeper anonymous struct and is checked recursively.
        fieldDef.fields?.each { nestedFieldName, nestedFieldType ->
            if (nestedFieldType instanceof Map) {
                validateFields(nestedFieldName, nestedFieldType as Map<String, Object>, sourceFile, contextName + "." + nestedFieldName)
                return
            }

            def fieldTypeInfo = new TypeInfoNative(nestedFieldType as String)

            if (fieldTypeInfo.isStruct() && !findTypeDefinition(fieldTypeInfo.javaType)) {
                errors.add("In file '${fileMap[sourceFile].name}': In '${contextName}', anonymous type for field '${nestedFieldName}' refers to an unknown type '${fieldTypeInfo.javaType}'.")
            }

            if (fieldTypeInfo.isFixedArray() && fieldTypeInfo.getArrayStaticSize() == null) {
                errors.add("In file '${fileMap[sourceFile].name}': In '${contextName}', fixed array for field '${nestedFieldName}' must specify a size.")
            }
        }
    }

    /**
     * Returns true when the name is primitive or void, or when any loaded file's types map has it
     * as a key. The lookup is global across files and needs an exact name match, so a type
     * declared in one file can be referenced from another.
     */
    private boolean findTypeDefinition(String typeName) {
        def ti = new TypeInfoNative(typeName)
        // Primitives and void are globally available
        if (ti.isPrimitive() || ti.isVoid()) {
            return true
        }

        // Check all loaded protocol files for the user-defined type
        for (data in protocolDataMap.values()) {
            // Null-safe navigation passes over files that have no data or no types section.
            if (data?.types?.containsKey(typeName)) {
                return true
            }
        }
        return false
    }
}
