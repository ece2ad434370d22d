package macromedia.asc;

import java.util.HashMap;

/* 
 *  Marker subclass of HashMap; it has no added methods or members.
 */

class WildcardMap extends HashMap {}
