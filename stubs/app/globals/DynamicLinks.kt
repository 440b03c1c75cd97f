// Stand-in for the dynamic links service: the app receives no links.
package app.globals

class DynamicLinks
