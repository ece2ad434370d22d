package macromedia.asc;

import java.util.HashMap;

// maps objects of class AsFeature

class AsFeatureMap extends HashMap
{

}
