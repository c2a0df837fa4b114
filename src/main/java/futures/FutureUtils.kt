package futures

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

object FutureUtils {
    @JvmStatic
    fun <I, O> transform(input: ListenableFuture<I>, fn: AsyncFunction<in I, out O>, executor: Executor): ListenableFuture<O> =
        Futures.transformAsync(input, fn, executor)

    @JvmStatic
    fun <V> addCallback(future: ListenableFuture<V>, callback: FutureCallback<in V>, executor: Executor) =
        Futures.addCallback(future, callback, executor)
}
