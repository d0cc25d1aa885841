/*
 * An observer that ignores every event, errors included, so a stream can be subscribed to without
 * handling its results.
 */
package unnamed

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class EmptyObserver : Observer<String>{
    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(s: String) {
    }
}
