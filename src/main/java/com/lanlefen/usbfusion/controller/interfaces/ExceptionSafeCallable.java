/*
 * Wraps a Callable so a thrown Exception is turned into a Deferred.Result with code 1 and a null
 * value, instead of propagating; success gives code 0 with the value.
 */
package com.lanlefen.usbfusion.controller.interfaces;

import com.lanlefen.usbfusion.controller.async.Deferred;

import java.util.concurrent.Callable;

public class ExceptionSafeCallable<T> implements Callable<Deferred.Result<T>> {
    private final Callable<T> callable;

    public ExceptionSafeCallable(Callable<T> callable){
        this.callable = callable;
    }

    @Override
    public Deferred.Result<T> call() throws Exception {
        try{
            T result = callable.call();
            // 0: success
            return new Deferred.Result<>(0,result);
        }catch (Exception e){
            // 1: exception
            return new Deferred.Result<>(1,null);
        }
    }
}
