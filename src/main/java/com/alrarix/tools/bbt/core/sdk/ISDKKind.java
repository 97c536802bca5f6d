package com.alrarix.tools.bbt.core.sdk;

/**
 * The family of an SDK. Its instances are canonical: kinds are compared with {@code ==}.
 */
public interface ISDKKind {
}
