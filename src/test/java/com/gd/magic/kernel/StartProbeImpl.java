package com.gd.magic.kernel;

/** the impl that magicPlugin.xml names for startProbeService */
public class StartProbeImpl extends StartProbeService {
}
