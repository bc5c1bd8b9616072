/*
 * Turns a compact type spec string into a description of one field or parameter for generated
 * native bindings, then writes Java source fragments that move that value in and out of a foreign
 * MemorySegment. The constructor parses the spec once into final flags, a Java type name and a
 * native C type name. The other methods read those flags to choose one of four shapes: plain
 * primitive, fixed array, length-tagged dynamic array, or struct. The static-size queries reach
 * into other struct definitions through the Generator and TypeGenerator passed in, recursing field
 * by field.
 */
package io.aether.nativeLib

import java.util.regex.Pattern

class TypeInfoNative {
    final String javaType
    final String nativeType
    final boolean array
    final boolean fixedArray
    final String arrayStaticSize
    final String argLengthType = 'long'
    final boolean primitive
    final boolean voidType
    final boolean nullable
    final boolean pointer
    final boolean isConstant
    final String lengthArgPosition

    /**
     * Matches a name followed by a bracketed run of word characters, such as "byte[32]" or
     * "byte[KEY_LEN]"; group 2 is the size, either a literal or a constant name resolved later.
     */
    static final Pattern fixedArrayPattern = Pattern.compile(/^(\w+)\[(\w+)\]$/)
    /**
     * Matches a name followed by "[<]" or "[>]", which marks the length as a separate argument
     * placed before or after the array.
     */
    static final Pattern lengthArgPattern = Pattern.compile(/^(\w+)\[([<>])\]$/)

    /**
     * Spec prefixes and suffixes are stripped in order: a leading '$' marks a constant and a
     * trailing '?' marks nullable, so "$int?" yields isConstant true, nullable true and javaType
     * "int".
     */
    TypeInfoNative(String type) {
        def cleanedType = type
        if (cleanedType.startsWith('$')) {
            this.isConstant = true
            cleanedType = cleanedType.substring(1)
        } else {
            this.isConstant = false
        }

        def finalCleanedType = cleanedType.endsWith('?') ? cleanedType.substring(0, cleanedType.length() - 1) : cleanedType
        this.nullable = cleanedType.endsWith('?')
        this.voidType = finalCleanedType == 'void'
        this.array = finalCleanedType.contains(']')

        def fixedArrayMatcher = fixedArrayPattern.matcher(finalCleanedType)
        def lengthArgMatcher = lengthArgPattern.matcher(finalCleanedType)

        // The fixed pattern is tried first; "<" and ">" are not word characters, so "byte[<]" can
        // only match the length-argument pattern, giving javaType "byte[]" and lengthArgPosition
        // "before". A bare "byte[]" matches neither pattern, so it stays an array with
        // lengthArgPosition "none".
        if (fixedArrayMatcher.matches()) {
            fixedArray = true
            arrayStaticSize = fixedArrayMatcher.group(2)
            javaType = fixedArrayMatcher.group(1) + '[]'
            lengthArgPosition = 'none'
        } else if (lengthArgMatcher.matches()) {
            fixedArray = false
            arrayStaticSize = null
            javaType = lengthArgMatcher.group(1) + '[]'
            lengthArgPosition = lengthArgMatcher.group(2) == '<' ? 'before' : 'after'
        } else if (array) {
            fixedArray = false
            arrayStaticSize = null
            javaType = finalCleanedType
            lengthArgPosition = 'none'
        } else {
            fixedArray = false
            arrayStaticSize = null
            javaType = finalCleanedType
            lengthArgPosition = 'none'
        }

        this.nativeType = mapToNativeType(javaType)
        // The '[]' suffix is removed before the check, so "int[4]" still counts as primitive; that
        // is why later methods test isArray and isFixedArray alongside it.
        this.primitive = ['byte', 'short', 'int', 'long', 'float', 'double', 'boolean', 'void'].contains(javaType.replace('[]', ''))
        // Struct is evaluated here through isStruct, which needs javaType, so this line must stay
        // after javaType is assigned.
        this.pointer = (array || nullable || struct) || javaType == 'String'
    }

    /**
     * Every array maps to "byte*" whatever its element type, and any name not listed, such as a
     * struct, maps to "void*".
     */
    private String mapToNativeType(String type) {
        if (type == 'void') return 'void'
        if (type.endsWith('[]')) return 'byte*'
        switch (type) {
            case 'byte': return 'char'
            case 'short': return 'short'
            case 'int': return 'int'
            case 'long': return 'long long'
            case 'float': return 'float'
            case 'double': return 'double'
            case 'boolean': return 'bool'
            case 'String': return 'char*'
            case 'UUID': return 'unsigned char[16]'
            default: return 'void*'
        }
    }

    /**
     * Every name outside the built-in list counts as a struct; UUID and String are excluded, and
     * so is an array of them.
     */
    boolean isStruct() {
        return !['byte', 'short', 'int', 'long', 'float', 'double', 'boolean', 'String', 'UUID', 'void'].contains(javaType.replace('[]', ''))
    }

    boolean isDynamicArray() {
        return lengthArgPosition != 'none' && !fixedArray && !voidType
    }

    boolean isNullable() {
        return nullable
    }

    boolean isConstant() {
        return isConstant
    }

    boolean isVoid() {
        return voidType
    }

    /**
     * A fixed array counts as static if its size names a known constant or is an integer literal.
     * A struct is static only when its definition is found and every field is static, recursively.
     */
    boolean isStaticSize(Generator generator, TypeGenerator typeGenerator) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            return true
        }
        if (isFixedArray()) {
            def sizeValue = generator.getConstantValue(arrayStaticSize)
            return sizeValue != null || arrayStaticSize.isInteger()
        }
        if (isStruct()) {
            def structDef = generator.findTypeDefinition(javaType)
            if (structDef == null) return false
            def structFields = typeGenerator.getAllFields(structDef)
            return structFields.values().every { it.isStaticSize(generator, typeGenerator) }
        }
        return false
    }

    /**
     * Example: "int[4]" gives 4 * 4 = 16 bytes, and "long[N]" gives N's constant value times 8.
     * Any type outside the primitive, fixed-array and struct cases yields 0.
     */
    int getStaticSize(Generator generator, TypeGenerator typeGenerator) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            return getPrimitiveSize(javaType)
        }
        if (isFixedArray()) {
            def baseType = javaType.replace('[]', '')
            def sizeValue = generator.getConstantValue(arrayStaticSize)
            // A size that is not a known constant is parsed as a literal.
            if (sizeValue == null) {
                return Integer.parseInt(arrayStaticSize) * getPrimitiveSize(baseType)
            } else {
                return sizeValue.intValue() * getPrimitiveSize(baseType)
            }
        }
        if (isStruct()) {
            def structDef = generator.findTypeDefinition(javaType)
            if (structDef == null) return 0
            def structFields = typeGenerator.getAllFields(structDef)
            return structFields.values().sum(0) { it.getStaticSize(generator, typeGenerator) }
        }
        return 0
    }

    /**
     * Collects the leaf types that are not static-size into dynamicFields, descending through
     * structs. Keys are type names, so two fields of the same type leave a single entry.
     */
    void getDynamicSizeFields(Generator generator, TypeGenerator typeGenerator, Map<String, TypeInfoNative> dynamicFields) {
        if (!isStaticSize(generator, typeGenerator)) {
            if (isStruct()) {
                def structDef = generator.findTypeDefinition(javaType)
                if (structDef != null) {
                    def structFields = typeGenerator.getAllFields(structDef)
                    structFields.each { fieldName, fieldType ->
                        fieldType.getDynamicSizeFields(generator, typeGenerator, dynamicFields)
                    }
                }
            } else {
                dynamicFields.put(javaType, this)
            }
        }
    }

    /**
     * Each branch appends one Java statement, or a short block, that writes variableName at
     * offsetVar into resultMemSegmentVar; the checks follow the same order as the deserialize,
     * offset and size generators.
     */
    void generateSerializeCode(StringBuilder sb, String variableName, String resultMemSegmentVar, String offsetVar, String arenaVar) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            sb.append("${resultMemSegmentVar}.set(").append(getValueLayout(javaType)).append(", ${offsetVar}, ${variableName});")
        } else if (isFixedArray()) {
            def baseType = javaType.replace('[]', '')
            // Byte arrays are copied in bulk, while int and long arrays are written element by
            // element with strides of 4 and 8 bytes.
            if (baseType == 'byte') {
                sb.append("MemorySegment.copy(MemorySegment.ofArray(${variableName}), 0, ${resultMemSegmentVar}, ${offsetVar}, ${variableName}.length);")
            } else if (baseType == 'int') {
                sb.append("for (int i = 0; i < ${variableName}.length; i++) {")
                sb.append("    ${resultMemSegmentVar}.set(ValueLayout.JAVA_INT, ${offsetVar} + i * 4, ${variableName}[i]);")
                sb.append("}")
            } else if (baseType == 'long') {
                sb.append("for (int i = 0; i < ${variableName}.length; i++) {")
                sb.append("    ${resultMemSegmentVar}.set(ValueLayout.JAVA_LONG, ${offsetVar} + i * 8, ${variableName}[i]);")
                sb.append("}")
            } else {
                sb.append('// TODO: Implement fixed array serialization for ').append(javaType)
            }
        } else if (isDynamicArray()) {
            // A dynamic array is copied into a fresh segment from the arena, and only its address
            // is stored inline, so the arena must outlive the serialized record.
            // A field passed as "this.data" gives the local name "dataSegment".
            def segmentName = variableName.replace('this.', '') + 'Segment'
            sb.append("MemorySegment ${segmentName} = ${arenaVar}.allocateFrom(${getValueLayout(javaType.replace('[]', ''))}, ${variableName});\n")
            sb.append("        ${resultMemSegmentVar}.set(ValueLayout.ADDRESS, ${offsetVar}, ${segmentName});")
        } else if (isStruct()) {
            sb.append("${variableName}.serialize(${resultMemSegmentVar}, ${offsetVar}, ${arenaVar});")
        } else {
            sb.append('// Unknown type: ').append(javaType)
        }
    }

    /**
     * Mirrors generateSerializeCode branch for branch. Fixed-array code reads into an array that
     * must already exist with its final length, because the copy bound is variableName.length.
     */
    void generateDeserializeCode(StringBuilder sb, String variableName, String segmentVar, String offsetVar) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            sb.append("${variableName} = ${segmentVar}.get(").append(getValueLayout(javaType)).append(", ${offsetVar});")
        } else if (isFixedArray()) {
            def baseType = javaType.replace('[]', '')
            if (baseType == 'byte') {
                sb.append("MemorySegment.copy(${segmentVar}, ${offsetVar}, MemorySegment.ofArray(${variableName}), 0, ${variableName}.length);")
            } else if (baseType == 'int') {
                sb.append("for (int i = 0; i < ${variableName}.length; i++) {")
                sb.append("    ${variableName}[i] = ${segmentVar}.get(ValueLayout.JAVA_INT, ${offsetVar} + i * 4);")
                sb.append("}")
            } else if (baseType == 'long') {
                sb.append("for (int i = 0; i < ${variableName}.length; i++) {")
                sb.append("    ${variableName}[i] = ${segmentVar}.get(ValueLayout.JAVA_LONG, ${offsetVar} + i * 8);")
                sb.append("}")
            } else {
                sb.append('// TODO: Implement fixed array deserialization for ').append(javaType)
            }
        } else if (isDynamicArray()) {
            // Reads the stored address back and copies the pointed-to elements into a new Java
            // array. The record holds no length, so as with fixed arrays the array already held
            // gives the element count.
            def segmentName = variableName.replace('this.', '') + 'Segment'
            sb.append("MemorySegment ${segmentName} = ${segmentVar}.get(ValueLayout.ADDRESS, ${offsetVar});\n")
            sb.append("        ${variableName} = ${segmentName}.reinterpret(${getPrimitiveSize(javaType.replace('[]', ''))}L * ${variableName}.length).toArray(").append(getValueLayout(javaType.replace('[]', ''))).append(");")
        } else if (isStruct()) {
            sb.append("${variableName}.deserialize(${segmentVar}, ${offsetVar});")
        } else {
            sb.append('// Unknown type: ').append(javaType)
        }
    }

    /**
     * Fixed arrays advance by element size times the runtime array length, and a dynamic array
     * advances only by one pointer width because its data lives outside the record.
     */
    void generateOffsetIncrement(StringBuilder sb, String variableName, String offsetVar) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            sb.append("${offsetVar} += ").append(getPrimitiveSize(javaType)).append(";")
        } else if (isFixedArray()) {
            def baseType = javaType.replace('[]', '')
            sb.append("${offsetVar} += ").append(getPrimitiveSize(baseType)).append(" * ${variableName}.length;")
        } else if (isDynamicArray()) {
            sb.append("${offsetVar} += ValueLayout.ADDRESS.byteSize();")
        } else if (isStruct()) {
            sb.append("${offsetVar} += ${variableName}.getSerializedSize();")
        } else {
            sb.append('// Unknown type offset: ').append(javaType)
        }
    }

    /**
     * Appends an expression, not a statement, so the caller can embed it in a sum. A dynamic array
     * counts one pointer, as in generateOffsetIncrement, because its data lives outside the record.
     */
    void generateSizeCalculation(StringBuilder sb, String variableName) {
        if (isPrimitive() && !isArray() && !isFixedArray()) {
            sb.append(getPrimitiveSize(javaType))
        } else if (isFixedArray()) {
            def baseType = javaType.replace('[]', '')
            sb.append(getPrimitiveSize(baseType)).append(" * ${variableName}.length")
        } else if (isDynamicArray()) {
            sb.append("ValueLayout.ADDRESS.byteSize()")
        } else if (isStruct()) {
            sb.append(variableName).append('.getSerializedSize()')
        } else {
            sb.append('// Unknown type size calculation: ').append(javaType)
        }
    }

    /**
     * Any type not listed, such as String or a struct name, is treated as an address.
     */
    String getValueLayout(String type) {
        switch (type) {
            case 'byte': return 'ValueLayout.JAVA_BYTE'
            case 'short': return 'ValueLayout.JAVA_SHORT'
            case 'int': return 'ValueLayout.JAVA_INT'
            case 'long': return 'ValueLayout.JAVA_LONG'
            case 'float': return 'ValueLayout.JAVA_FLOAT'
            case 'double': return 'ValueLayout.JAVA_DOUBLE'
            case 'boolean': return 'ValueLayout.JAVA_BOOLEAN'
            default: return 'ValueLayout.ADDRESS'
        }
    }

    /**
     * The JNI C++ type of a parameter or return value: primitives map to their j-types, primitive
     * arrays to j<type>Array, any other array to jobjectArray, and String, UUID and structs to
     * jstring or jobject.
     */
    String getCppType() {
        if (voidType) return 'void'
        def baseType = javaType.replace('[]', '')
        if (javaType.endsWith('[]')) {
            return primitive ? "j${baseType}Array" : 'jobjectArray'
        }
        if (primitive) return "j${baseType}"
        return javaType == 'String' ? 'jstring' : 'jobject'
    }

    /**
     * The JNI signature of the type, e.g. "I", "[B" or "Ljava/lang/String;". A struct is named by
     * structPrefix followed by its name, so a nested class passes "pkg/Outer$".
     */
    String getJniSignature(String structPrefix = '') {
        def baseType = javaType.replace('[]', '')
        def codes = [byte: 'B', short: 'S', int: 'I', long: 'J', float: 'F', double: 'D', boolean: 'Z', void: 'V',
                     String: 'Ljava/lang/String;', UUID: 'Ljava/util/UUID;']
        def signature = codes[baseType] ?: "L${structPrefix}${baseType};"
        return javaType.endsWith('[]') ? "[${signature}" : signature
    }

    /**
     * Any name not listed falls back to 8 bytes; for example, "String[4]" in getStaticSize gives 4
     * * 8 = 32.
     */
    int getPrimitiveSize(String type) {
        switch (type) {
            case 'byte': return 1
            case 'short': return 2
            case 'int': return 4
            case 'long': return 8
            case 'float': return 4
            case 'double': return 8
            case 'boolean': return 1
            default: return 8
        }
    }

    @Override
    String toString() {
        // Leaves out nullable, pointer and lengthArgPosition.
        return "TypeInfoNative{javaType='${javaType}', nativeType='${nativeType}', " +
                "isArray=${array}, isFixedArray=${fixedArray}, arrayStaticSize=${arrayStaticSize}, " +
                "voidType=${voidType}, primitive=${primitive}, isConstant=${isConstant}}"
    }

    /**
     * Compares every parsed field except nullable, pointer and lengthArgPosition, so "int?" equals
     * "int" and "byte[<]" equals "byte[>]".
     */
    @Override
    boolean equals(Object o) {
        if (this.is(o)) return true
        if (getClass() != o.class) return false

        TypeInfoNative that = (TypeInfoNative) o

        if (array != that.array) return false
        if (fixedArray != that.fixedArray) return false
        if (voidType != that.voidType) return false
        if (primitive != that.primitive) return false
        if (isConstant != that.isConstant) return false
        if (arrayStaticSize != that.arrayStaticSize) return false
        if (javaType != that.javaType) return false
        if (nativeType != that.nativeType) return false

        return true
    }

    @Override
    int hashCode() {
        int result = javaType.hashCode()
        result = 31 * result + nativeType.hashCode()
        result = 31 * result + (array ? 1 : 0)
        result = 31 * result + (fixedArray ? 1 : 0)
        result = 31 * result + (voidType ? 1 : 0)
        result = 31 * result + (primitive ? 1 : 0)
        result = 31 * result + (isConstant ? 1 : 0)
        result = 31 * result + (arrayStaticSize != null ? arrayStaticSize.hashCode() : 0)
        return result
    }
}
