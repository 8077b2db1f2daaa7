package com.gd.magic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileReceiver {
    /**
     * Resolved when the receiver is built, so a later setAppContext does not affect existing
     * receivers.
     */
    private String uploadDir = MagicFactory.getAppContext().getRealPath("workspace/upload");
    
    protected BufferedOutputStream output;
    protected File file;
    
    public void createFile(String fileName) {
        createFile(this.uploadDir, fileName);
    }
    
    public byte[] getByteArray() {
        throw new MagicException("operation not support!");
    }
    
    /**
     * A null or empty directory falls back to the upload directory.
     */
    public void createFile(String dirName, String fileName) {
        File dir;
        if(dirName == null || "".equals(dirName)) {
            dir = new File(this.uploadDir);
        }else {
            dir = new File(dirName);
        }
        
        if(!dir.exists()) {
            dir.mkdirs();
        }

        // Keeps the last extension with its dot, e.g. "a.tar.gz" gives ".gz". Names without a dot
        // get none.
        int dot = fileName.lastIndexOf(".");
        String ext = "";
        if(dot >= 0) {
            ext = fileName.substring(dot);
        }

        // The name is millis_N+ext with N from 0 to 999, retried until unused. The file itself
        // only appears once getOutput opens it.
        do{
            file = new File(dir, System.currentTimeMillis() + "_" + (int)(Math.random() * 1000) + ext);
        }while(file.exists());
    }

    public File getFile() {
        return file;
    }

    /**
     * Opened once and reused. createFile must run first.
     */
    public OutputStream getOutput() {
        if(output == null) {
            if(file == null) {
                throw new MagicException("file not specified");
            }
            
            try {
                output = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                throw new MagicException(e);
            }
        }
        return output;
    }

    public boolean isReceived() {
        if(file != null && file.exists()) {
            return true;
        }
        return false;
    }

}
