// Stand-in for the maps service's factory: the app shows no map.
package app.map

class MapFactory
