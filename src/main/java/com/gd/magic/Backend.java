package com.gd.magic;

import java.util.Properties;

/**
 * A backend service with a name, a port, its own properties and a start/stop lifecycle.
 */
public interface Backend {

    String getName();
    void setName(String name);
    
    int getPort();
    void setPort(int port);
    
    Properties getProperties();
    String getProperty(String name);
    void loadProperties(Properties props);
    void saveProperties();
    void saveProperty(String key,String value);
    
    void start();
    void stop();
    boolean isStop();
}
