// Stand-in for the tower network plugin: the type of what TowerConnect sends.
package tower.api

interface Packet
