// Stand-in for the game runtime's LocalStorage interface (a Go engine, not rebuilt): the storage
// the app hands the game for its own keys.
package com.fenroren.runtime.mobile;

public interface LocalStorage {
    byte[] get(String key);
    void set(String key, byte[] value);
}
