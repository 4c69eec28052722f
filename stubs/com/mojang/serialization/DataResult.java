/*
 * An error here holds only a lazy message, with no partial value or lifecycle as DataFixerUpper's
 * results have, so resultOrPartial on an error always gives an empty Optional.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Stand-in for DataFixerUpper's DataResult: a decoded or encoded value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return message == null ? Optional.empty() : Optional.of(new Error<>(message));
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return message == null ? success(f.apply(value)) : error(message);
    }

    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
        return message == null ? f.apply(value) : error(message);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return message == null ? this : error(() -> f.apply(message.get()));
    }

    /** The value, or throws IllegalStateException with the error message. */
    public R getOrThrow() {
        if (message != null) {
            throw new IllegalStateException(message.get());
        }
        return value;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) {
            onError.accept(message.get());
        }
        return result();
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : error().get().toString();
    }

    /** The error side of a result. */
    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "']";
        }
    }
}
