package com.gd.magic;

public interface AppContext {
    /**
     * Resolves the workspace and upload directories below the application.
     */
    String getRealPath(String path);
}
