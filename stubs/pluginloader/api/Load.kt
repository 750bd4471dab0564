// Stand-in for the plugin loader: marks the function that the host calls to load the plugin.
package pluginloader.api

annotation class Load
