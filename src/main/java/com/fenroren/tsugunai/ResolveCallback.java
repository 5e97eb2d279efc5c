/*
 * Success callback carrying one untyped result, which callers cast as needed.
 */
package com.fenroren.tsugunai;

interface ResolveCallback {
    void invoke(Object arg);
}
