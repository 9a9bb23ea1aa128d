// Stand-in de l'hôte : remplace com.mojang.serialization.DynamicOps de DataFixerUpper (voir README).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Format de sérialisation générique {@code T} (NBT, ...). Les clés des cartes sont des chaînes.
 */
public interface DynamicOps<T> {

    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    T createString(String value);

    T createList(Stream<T> values);

    /** Carte ordonnée (l'ordre d'insertion est conservé). */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMapValues(T input);
}
