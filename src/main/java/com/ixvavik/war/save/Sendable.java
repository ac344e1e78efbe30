/*
 * Writes an object into bytes and reads it back, returning the next offset.
 */
package com.ixvavik.war.save;

import java.util.List;

public interface Sendable {
    
    public void onSend(List<Byte> data);
    
    public int onReceive(byte[] data, byte dataVersion, int i);
    
}
