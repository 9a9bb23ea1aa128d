// Stand-in de l'hôte : remplace com.mojang.serialization.DataResult de DataFixerUpper (voir README).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Résultat d'un encodage/décodage : une valeur, ou une erreur (avec valeur partielle éventuelle). */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    /**
     * Only this message-only overload exists here, while DataFixerUpper also offers error
     * factories that take a partial result or a lifecycle.
     */
    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    Optional<R> result();

    Optional<Error<R>> error();

    default boolean isSuccess() { return this instanceof Success; }

    default boolean isError() { return this instanceof Error; }

    <U> DataResult<U> map(Function<? super R, ? extends U> f);

    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f);

    DataResult<R> mapError(Function<String, String> f);

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    /**
     * Neither record carries a Lifecycle in this stub, whereas DataFixerUpper's Success and Error
     * records each hold one and combine them in flatMap.
     */
    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.ofNullable(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public <U> DataResult<U> map(Function<? super R, ? extends U> f) { return new Success<>(f.apply(value)); }
        @Override public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) { return f.apply(value); }
        @Override public DataResult<R> mapError(Function<String, String> f) { return this; }
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> exception) { return value; }
        @Override public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }
        @Override public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<U> next = f.apply(partialValue.get());
            String m = message();
            if (next instanceof Error<U> e) return new Error<>(() -> m + "; " + e.message(), e.partialValue());
            return new Error<>(messageSupplier, next.result());
        }
        @Override public DataResult<R> mapError(Function<String, String> f) {
            return new Error<>(() -> f.apply(message()), partialValue);
        }
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
            throw exception.apply(message());
        }
        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
