/*
 * A callback that receives one value of type T.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
    void run(T value);
}
