/*
 * Gives SWF tag codes as named int constants, and a names table indexed by code that turns any
 * code from 0 to 91 into readable text. Each constant is also an index into names, so
 * names[stagDefineShape3], that is names[32], reads DefineShape3. Codes with a name but no
 * constant, such as 0 End or 8 JPEGTables, are still covered by the table.
 */
package macromedia.swf;

/**
 * Tag codes of the SWF file format that the code names, and the name of
 * each tag code.
 */
public interface TagValues
{
    /**
     * Interface fields are implicitly public static final, so callers can write
     * TagValues.stagShowFrame or implement the interface and use the bare name.
     */
    int stagShowFrame = 1;
    int stagDefineShape = 2;
    int stagPlaceObject = 4;
    int stagRemoveObject = 5;
    int stagDefineBits = 6;
    int stagDefineButton = 7;
    int stagSetBackgroundColor = 9;
    int stagDefineFont = 10;
    int stagDefineText = 11;
    int stagDoAction = 12;
    int stagDefineFontInfo = 13;
    int stagDefineSound = 14;
    int stagStartSound = 15;
    int stagDefineButtonSound = 17;
    int stagSoundStreamHead = 18;
    /**
     * Codes skipped in this list, such as 19 (SoundStreamBlock) and 24 (Protect), appear only in
     * names.
     */
    int stagDefineBitsLossless = 20;
    int stagDefineBitsJPEG2 = 21;
    int stagDefineShape2 = 22;
    int stagDefineButtonCxform = 23;
    /**
     * Code 28, which names lists as RemoveObject2, has no constant here.
     */
    int stagPlaceObject2 = 26;
    int stagDefineShape3 = 32;
    int stagDefineText2 = 33;
    int stagDefineButton2 = 34;
    int stagDefineBitsJPEG3 = 35;
    int stagDefineBitsLossless2 = 36;
    int stagDefineEditText = 37;
    int stagDefineSprite = 39;
    int stagProductInfo = 41;
    int stagFrameLabel = 43;
    int stagDefineMorphShape = 46;
    int stagDefineFont2 = 48;
    int stagExportAssets = 56;
    int stagImportAssets = 57;
    int stagEnableDebugger = 58;
    int stagDoInitAction = 59;
    /**
     * Differs from code 38, which names lists as DefineVideo.
     */
    int stagDefineVideoStream = 60;
    int stagVideoFrame = 61;
    int stagDefineFontInfo2 = 62;
    int stagDebugID = 63;
    int stagEnableDebugger2 = 64;
    /**
     * The highest constant; names holds 92 entries, indices 0 to 91, so indexing it with a larger
     * code throws ArrayIndexOutOfBoundsException, while unused codes inside the range read
     * Undefined.
     */
    int stagScriptLimits = 65;

    /**
     * The tag name for each code; codes with no tag read "Undefined".
     */
    String[] names = {
        "End", "ShowFrame", "DefineShape", "FreeCharacter",
        "PlaceObject", "RemoveObject", "DefineBits", "DefineButton",
        "JPEGTables", "SetBackgroundColor", "DefineFont", "DefineText",
        "DoAction", "DefineFontInfo", "DefineSound", "StartSound",
        "Undefined", "DefineButtonSound", "SoundStreamHead", "SoundStreamBlock",
        "DefineBitsLossless", "DefineBitsJPEG2", "DefineShape2", "DefineButtonCxform",
        "Protect", "PathsArePostScript", "PlaceObject2", "Undefined",
        "RemoveObject2", "SyncFrame", "Undefined", "FreeAll",
        "DefineShape3", "DefineText2", "DefineButton2", "DefineBitsJPEG3",
        "DefineBitsLossless2", "DefineEditText", "DefineVideo", "DefineSprite",
        "NameCharacter", "ProductInfo", "DefineTextFormat", "FrameLabel",
        "Undefined", "SoundStreamHead2", "DefineMorphShape", "GenerateFrame",
        "DefineFont2", "GeneratorCommand", "DefineCommandObject", "CharacterSet",
        "ExternalFont", "Undefined", "Undefined", "Undefined",
        "ExportAssets", "ImportAssets", "EnableDebugger", "DoInitAction",
        "DefineVideoStream", "VideoFrame", "DefineFontInfo2", "DebugID",
        "EnableDebugger2", "ScriptLimits", "SetTabIndex", "Undefined",
        "Undefined", "FileAttributes", "PlaceObject3", "ImportAssets2",
        "Undefined", "DefineFontAlignZones", "CSMTextSettings", "DefineFont3",
        "SymbolClass", "Metadata", "DefineScalingGrid", "Undefined",
        "Undefined", "Undefined", "DoABC", "DefineShape4",
        "DefineMorphShape2", "Undefined", "DefineSceneAndFrameLabelData", "DefineBinaryData",
        "DefineFontName", "StartSound2", "DefineBitsJPEG4", "DefineFont4"
    };
}
