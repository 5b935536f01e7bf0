/*
 * Declares one execute call that can throw the reflection exceptions callers must handle.
 */
package com.qualato.tianti.cache;

import java.lang.reflect.InvocationTargetException;

public interface MiningTaskQueue {
    void execute() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
