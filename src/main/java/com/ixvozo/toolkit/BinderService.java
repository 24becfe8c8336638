package com.ixvozo.toolkit;

/**
 * Marker interface with no methods, implemented by ServiceBinder.
 */
public interface BinderService {
}
