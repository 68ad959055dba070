/*
 * Stand-in for the platform's filter of extension plug-ins, the type of the filter argument of
 * the plug-in proxy calls. The module always passes null (no filter), so the type declares no
 * members.
 */
package kd.bos.extplugin;

public interface PluginFilter {
}
