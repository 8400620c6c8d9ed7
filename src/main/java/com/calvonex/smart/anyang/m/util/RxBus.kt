package com.calvonex.smart.anyang.m.util

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

/**
 * A PublishSubject delivers posts only to subscribers already listening; earlier posts are not
 * replayed.
 */
object RxBus: AnkoLogger {
    val mBus: Subject<Any>
    var cdHashMap: HashMap<String, CompositeDisposable> = HashMap()

    init {
        mBus = PublishSubject.create()
    }

    fun post(o: Any) {
        mBus.onNext(o)
    }

    private inline fun <reified T> observe(): Observable<T> {
        return mBus.ofType(T::class.java)
    }

    /**
     * Disposables are grouped per key; dispose(key) disposes the whole group and drops the key, so
     * a later subscribe starts a fresh group. Both are synchronized: listeners register from the
     * io threads their doOnSubscribe runs on.
     */
    @Synchronized
    fun subscribe(key: String, disposable: Disposable) {
        if (cdHashMap.get(key) != null) {
            cdHashMap.get(key)?.add(disposable)
            error("subscribe：" + key)
        } else {
            val compositeDisposable = CompositeDisposable()
            compositeDisposable.add(disposable)
            cdHashMap.put(key, compositeDisposable)
            error("subscribe：" + key)
        }
    }

    @Synchronized
    fun dispose(key: String) {
        val disposable = cdHashMap.get(key)
        if (disposable != null) {
            disposable.dispose()
        }
        cdHashMap.remove(key)
        error("dispose：" + key)
    }

    fun subscribe(o: Any, disposable: Disposable) {
        // Keyed by class name, so all instances of one class share one group.
        val key = o.javaClass.name
        subscribe(key, disposable)
    }

    fun dispose(o: Any) {
        val key = o.javaClass.name
        dispose(key)
    }
}
