package com.branovik.base.cache;

/**
 * Base cache contract.
 */
public interface ICache<T> {
}
