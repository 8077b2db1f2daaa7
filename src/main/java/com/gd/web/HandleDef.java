/*
 * Holds one routing rule from handle.xml and tests URIs against it with a plain string prefix
 * check on the path and a suffix check on the extension.
 */
package com.gd.web;

public class HandleDef {
    private String path;

    private String handler;

    private String ext;

    private boolean noTx = false;
    
    /**
     * With path "/app" and ext ".do", "/app/x.do" matches but "/app/x.html" does not. The prefix
     * test also accepts "/apple.do".
     */
    public boolean match(String uri) {
        if (!path.equals("")) {
            if (!uri.startsWith(path))
                return false;
        }
        if (ext != null) {
            if (!uri.endsWith(ext))
                return false;
        }
        return true;
    }

    /**
     * "do" is stored as ".do"; a null extension accepts any ending.
     */
    public void setExt(String ext) {
        if (ext != null) {
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
        }
        this.ext = ext;
    }

    /**
     * A null path becomes "/", which matches every URI that starts with a slash.
     */
    public void setPath(String path) {
        if (path == null) {
            path = "";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getHandler() {
        return handler;
    }

    public String getExt() {
        return ext;
    }

	public boolean isNoTx() {
		return noTx;
	}

	public void setNoTx(boolean noTx) {
		this.noTx = noTx;
	}
}
