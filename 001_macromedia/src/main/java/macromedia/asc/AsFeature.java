package macromedia.asc;

// used for error checking if statements or functions are used on older versions
// of Flash Players.

class AsFeature
{
    static final int kDebugger = 1;
    static final int kOnReleaseOutside = 2;
    static final int kOnDragOver = 3;
    static final int kOnDragOut = 4;
    static final int kDrag = 5;
    static final int kLoadMovie = 6;
    static final int kGetURL = 7;
    static final int kFSCommand = 8;

    int id;
    String name;
    int minimumVersion;
    int errorID;

    public AsFeature(int id, String name, int minimumVersion, int errorID)
    {
        this.id = id;
        this.minimumVersion = minimumVersion;
        this.name = name;
        this.errorID = errorID;
    }

}
