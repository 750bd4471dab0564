// Stand-in for the host's config plugin: marks the property that the host fills from the
// plugin's config file.
package configs

annotation class Conf
