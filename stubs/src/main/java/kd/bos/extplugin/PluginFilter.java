// Plain stand-in of the host platform.
package kd.bos.extplugin;

public class PluginFilter {
}
