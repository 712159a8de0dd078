/*
 * Wraps Retrofit's RxJava2 adapter factory so that an API call fails with the parser's error
 * instead of a raw HttpException. get delegates to the wrapped factory and wraps any adapter it
 * returns. adapt attaches onErrorResumeNext to whichever of the five reactive types comes back,
 * sending only HttpException through the ApiErrorParser and passing other errors on unchanged.
 */
package ru.vellanix.core.util.retrofit;

import androidx.annotation.NonNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import ru.vellanix.core.util.Assertions;

/**
 * RxJava2 call adapters whose HTTP errors pass through an {@link ApiErrorParser}.
 */
public final class RxJavaErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    /**
     * The wrapped factory subscribes calls on the io scheduler, so API streams run off the
     * caller's thread.
     */
    private final RxJava2CallAdapterFactory mOriginal = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
    private final ApiErrorParser<?> mErrorParser;

    /**
     * Private because create is the entry point and checks the parser first.
     */
    private RxJavaErrorHandlingCallAdapterFactory(@NonNull ApiErrorParser<?> errorParser) {
        mErrorParser = errorParser;
    }

    @NonNull
    public static CallAdapter.Factory create(@NonNull ApiErrorParser<?> errorParser) {
        Assertions.throwIfNull(errorParser);
        return new RxJavaErrorHandlingCallAdapterFactory(errorParser);
    }

    @Override
    public CallAdapter<?, ?> get(@NonNull Type returnType, @NonNull Annotation[] annotations, @NonNull Retrofit retrofit) {
        // The raw Object types let the wrapper hand the Call through without knowing the response
        // type.
        @SuppressWarnings("unchecked")
        final CallAdapter<Object, Object> adapter = (CallAdapter<Object, Object>) mOriginal.get(returnType, annotations, retrofit);
        // A null result means the return type is not one the wrapped factory handles, and Retrofit
        // then asks its next factory.
        return adapter == null ? null : new ErrorParsingCallAdapter(adapter);
    }

    private final class ErrorParsingCallAdapter implements CallAdapter<Object, Object> {
        private final CallAdapter<Object, Object> mAdapter;

        ErrorParsingCallAdapter(@NonNull CallAdapter<Object, Object> adapter) {
            mAdapter = adapter;
        }

        /**
         * Delegated so that Retrofit converts the body exactly as the wrapped adapter expects.
         */
        @Override
        public Type responseType() {
            return mAdapter.responseType();
        }

        @Override
        public Object adapt(@NonNull Call<Object> call) {
            // The wrapped adapter picks the reactive type from the declared return type, and the
            // checks below cover Single, Observable, Flowable, Maybe and Completable.
            final Object result = mAdapter.adapt(call);
            if (result instanceof Single) {
                return ((Single<?>) result).onErrorResumeNext(e -> Single.error(parse(e)));
            } else if (result instanceof Observable) {
                // The explicit Throwable parameter picks the Function overload of
                // onErrorResumeNext over the one that takes a source.
                return ((Observable<?>) result).onErrorResumeNext((Throwable e) -> Observable.error(parse(e)));
            } else if (result instanceof Flowable) {
                return ((Flowable<?>) result).onErrorResumeNext((Throwable e) -> Flowable.error(parse(e)));
            } else if (result instanceof Maybe) {
                return ((Maybe<?>) result).onErrorResumeNext((Throwable e) -> Maybe.error(parse(e)));
            } else if (result instanceof Completable) {
                return ((Completable) result).onErrorResumeNext(e -> Completable.error(parse(e)));
            }
            // Any other result is returned untouched.
            return result;
        }

        private Throwable parse(@NonNull Throwable e) {
            // Only HTTP status errors are parsed. Other failures, such as a lost connection, keep
            // their own exception.
            return e instanceof HttpException ? mErrorParser.parseError((HttpException) e) : e;
        }
    }
}
