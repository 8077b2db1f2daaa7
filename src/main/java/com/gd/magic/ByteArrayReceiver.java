package com.gd.magic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class ByteArrayReceiver extends FileReceiver{
    
    ByteArrayOutputStream outputBuffer = null;
    byte[] byteArray = null;
    
    /**
     * Data is kept in memory, so the file name is ignored and nothing is written to disk.
     */
    public void createFile(String fileName) {
        this.outputBuffer = new ByteArrayOutputStream();
    }

    /**
     * The array is copied out once and cached, so later writes are not reflected.
     */
    public byte[] getByteArray() {
        if(byteArray == null) {
            byteArray = outputBuffer == null ? null : outputBuffer.toByteArray();
        }
        
        return byteArray;
    }

    public File getFile() {
        throw new MagicException("operation not support!");
    }

    public OutputStream getOutput() {
        return outputBuffer;
    }

    /**
     * True only when a buffer exists and holds at least one byte.
     */
    public boolean isReceived() {
        byte[] bytes = getByteArray();
        if(bytes != null && bytes.length > 0) {
            return true;
        }
        
        return false;
    }
    
}
