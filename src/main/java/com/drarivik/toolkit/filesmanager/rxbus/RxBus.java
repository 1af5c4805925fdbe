/*
 * Singleton event bus: post pushes any object into one serialized publish subject, and observe or
 * subscribe return only events of a requested class. subscribe buffers under backpressure and
 * delivers events on the Android main thread. Subscriptions can be grouped under the class name of
 * an owner object with addSubscription and torn down together with removeSubscription, so an owner
 * has to call removeSubscription for its handlers to stop.
 */
package com.drarivik.toolkit.filesmanager.rxbus;

import java.util.HashMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.SerializedSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * RxBus，事件管理类
 */

public class RxBus {

    private static volatile RxBus instance = null;
    private HashMap<String,CompositeSubscription> subscriptions;//事件处理器合集

    /**
     * Wrapping the PublishSubject serializes onNext so post may be called from several threads;
     * subscribers only see events posted after they subscribe.
     */
    private SerializedSubject<Object,Object> subject = new SerializedSubject<>(rx.subjects.PublishSubject.create());

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * ofType filters and casts, so a subscriber for a superclass also receives events of its
     * subclasses.
     */
    public <T> Observable<T> observe(Class<T> eventType) {
        return subject.ofType(eventType);
    }

    public <T> Subscription subscribe(Class<T> eventType, Action1<T> onNext,Action1<Throwable> onError) {
        return observe(eventType)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())//生产事件线程
                .observeOn(AndroidSchedulers.mainThread())//消费事件线程
                .subscribe(onNext,onError);
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public void addSubscription(Object o, Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new HashMap<>();
        }

        // Keyed by class name, so two live instances of the same class share one group, and
        // removing either one unsubscribes both.
        String key = o.getClass().getName();
        if (subscriptions.get(key) != null) {
            subscriptions.get(key).add(subscription);
        } else {
            CompositeSubscription subscriptionGroup = new CompositeSubscription();
            subscriptionGroup.add(subscription);
            subscriptions.put(key,subscriptionGroup);
        }
    }

    public void removeSubscription(Object o) {
        if (subscriptions != null) {
            String key = o.getClass().getName();
            if (subscriptions.containsKey(key)) {
                if (subscriptions.get(key) != null) {
                    subscriptions.get(key).unsubscribe();//解除对应的事件消费者
                }
                // The group is dropped after unsubscribing because an unsubscribed
                // CompositeSubscription would immediately unsubscribe anything added later; the
                // next add for this key starts a fresh group.
                subscriptions.remove(key);//移除列表
            }
        }
    }
}
